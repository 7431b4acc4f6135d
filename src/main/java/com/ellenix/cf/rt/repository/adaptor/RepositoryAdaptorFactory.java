/*
 * Singleton factory that turns a data source code into an IRepositoryAdaptor instance by
 * reflection. The class name is looked up in order: the CLASS_REP_ADAPTOR code table, then the
 * built-in default map, then a class name the caller supplies. getAdaptorByCollectId first reads
 * the collection row to get DSCD and REP_CREATE_CLASS, then delegates. On failure the factory
 * returns null rather than throwing.
 */
package com.ellenix.cf.rt.repository.adaptor;

import com.ellenix.cf.rt.repository.IRepositoryAdaptor;
import com.ellenix.cf.rt.repository.RepositoryDAO;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.CodeServiceUtil;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;

/**
 * 저장소 어댑터 생성 처리 
 */
public class RepositoryAdaptorFactory {
	public static final String RCS_ID = "$Id: RepositoryAdaptorFactory.java,v 1.5 2017/08/14 08:48:43 devuser Exp $";
    private static RepositoryAdaptorFactory m_singleton = null;
    private static HashMap defaultAdaptor = null;
    
    /**
     * Creates the instance on the first call; the second check inside the lock stops two threads
     * from both constructing it.
     */
    public static RepositoryAdaptorFactory getInstance() throws Exception {
        if (m_singleton == null) {
            synchronized (RepositoryAdaptorFactory.class) {
                if (m_singleton == null) {
                    m_singleton = new RepositoryAdaptorFactory();
                }
            }
        }
        return m_singleton;
    }
    
    /**
     * constructor
     * @throws Exception
     */
    private RepositoryAdaptorFactory() throws Exception {
    	// defaultAdaptor is static but filled here, so it holds entries only after getInstance has
    	// run once; both CF and BR map to the CF adaptor.
    	defaultAdaptor = new HashMap();
    	defaultAdaptor.put("CM", "com.ellenix.cf.rt.repository.adaptor.CmRepositoryAdaptor");
    	defaultAdaptor.put("CF", "com.ellenix.cf.rt.repository.adaptor.CfRepositoryAdaptor");
    	defaultAdaptor.put("BR", "com.ellenix.cf.rt.repository.adaptor.CfRepositoryAdaptor");
    }
    
    /**
     * 데이터 소스 코드에 맞는 저장소 어댑터 생성 (코드 설정 -> 기본 어댑터 -> repCreateClass 순)
     * @param dsCd
     * @param repCreateClass
     * @return 생성 실패 시 null
     * @throws Exception
     */
    public IRepositoryAdaptor getAdaptorByDsCd(String dsCd, String repCreateClass) throws Exception {
    	try {
        	// A code-table entry overrides the defaults. For example, "BR" with no entry resolves
        	// to CfRepositoryAdaptor.
        	String adaptorClassName = CodeServiceUtil.findCode("CLASS_REP_ADAPTOR", dsCd);
        	if(adaptorClassName == null) {
        		adaptorClassName = (String)defaultAdaptor.get(dsCd);
        	}
	    	try {
	    		if(adaptorClassName == null) {
		    		adaptorClassName = repCreateClass;
	    		}
	    		// If all three sources are null, forName throws; the inner catch swallows it and
	    		// the method returns null.
	    		Class adaptorClass = Class.forName(adaptorClassName);
	    		// The class must implement IRepositoryAdaptor and have an accessible no-arg
	    		// constructor. Otherwise the exception is swallowed and null is returned.
	    		IRepositoryAdaptor adaptor = (IRepositoryAdaptor)adaptorClass.newInstance();
	    		return adaptor;
	    	}catch(Exception ex) {
	    	}
    	}catch(Exception e){		
	    }
    	return null;
    }
    
    public IRepositoryAdaptor getAdaptorByCollectId(String collectId) throws Exception {
    	String dsCd = null;
    	RepositoryDAO dao = null;
		CacheResultSet crset = null;
    	try {
        	dao = new RepositoryDAO();
    		HashMap map = new HashMap();
    		map.put("COLLECT_ID",collectId);
        	crset = dao.findObj(map);
        	// The query result is reduced to one map of column values, so DSCD and
        	// REP_CREATE_CLASS come from that row.
        	HashMap collectInfo = DBHelper.cacheResultSet2HashMap(crset);
        	
    		dsCd = (String)collectInfo.get("DSCD");
    		return getAdaptorByDsCd(dsCd, (String)collectInfo.get("REP_CREATE_CLASS"));
    	}catch(Exception e){
    		ExceptionHandler.handleException(e);
    		return null;
	    }finally {
	    	// Runs on both the success and the error path, so the result set and DAO are released
	    	// even when null is returned.
	    	DBHelper.release(crset);
	    	DBHelper.release(dao);
	    }
    }
}
