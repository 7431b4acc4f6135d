/*
 * Data access for a script's parameter rows. It offers single and batched inserts, deletion by
 * script, lookups by script ID or build ID, and a query that takes no bind values. The lookup by
 * script ID is serialized on an instance lock, and no other method takes a lock. findObjs runs the
 * same query as that lookup, but without the lock.
 */
package com.ellenix.cf.rt.script;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

/**
 * Query keys are all under com.ellenix.cfclient.script.AllScriptParamDAO.
 */
public class AllScriptParamDAO extends AbstractCFCommonDAO {
    public static final String RCS_ID = "$Id: SrcBuildShell.java,v 1.14 2020/01/23 05:04:40 devuser Exp $";
    private static final String INSERT_KEY = "com.ellenix.cfclient.script.AllScriptParamDAO.insert";
    private static final String SELECT_ALL_KEY = "com.ellenix.cfclient.script.AllScriptParamDAO.getScriptFileParamListByScriptId";
    private static final String DELETE_KEY = "com.ellenix.cfclient.script.AllScriptParamDAO.delete";

    public AllScriptParamDAO(DBAssistant dba) throws Exception {
        super(dba);
    }

    public AllScriptParamDAO() throws Exception {
        super();
    }

    @Override
    public CacheResultSet findObj(HashMap inHash) throws Exception {
        // No single-row lookup is provided: this always returns null.
        return null;
    }

    @Override
    public CacheResultSet findObjs(HashMap inHash) throws Exception {
        return executeQuery("com.ellenix.cfclient.script.AllScriptParamDAO.getScriptFileParamListByScriptId", inHash);
    }

    @Override
    public int insert(HashMap inHash) throws Exception {
        return executeUpdate("com.ellenix.cfclient.script.AllScriptParamDAO.insert", inHash);
    }

    public void insertBatch(HashMap inHash, int size) throws Exception {
        // Passes the list size given by the caller along with each row.
        // AllScriptMgr.createScriptParam calls this once per parameter with the full list length.
        addBatch("com.ellenix.cfclient.script.AllScriptParamDAO.insert", inHash, size);
    }
    
    @Override
    public int update(HashMap inHash) throws Exception {
        // Parameters are never updated in place; this returns -1 without running a query.
        // AllScriptMgr replaces them instead, by deleting and then inserting.
        return -1;
    }

    @Override
    public int delete(HashMap inHash) throws Exception {
        return executeUpdate("com.ellenix.cfclient.script.AllScriptParamDAO.delete", inHash);
    }

    /**
     * The lock belongs to each DAO instance, so only callers sharing one instance are serialized
     * against each other.
     */
    private final Object lockObject = new Object(); 
    public CacheResultSet getScriptFileParamListByScriptId(HashMap inHash) throws Exception {
        CacheResultSet crs=null;
        synchronized (lockObject) {
            crs=executeQuery("com.ellenix.cfclient.script.AllScriptParamDAO.getScriptFileParamListByScriptId", inHash);
        }
        return crs;
    }
    
    /**
     * Desc : 빌드 ID를 이용해서 스트립트 파라메터를 가져온다.
     * @param  : inHash
     * @return : CacheResultSet
     * @throws Exception
     */
    public CacheResultSet getScriptFileParamListByBuildId(HashMap inHash) throws Exception {
        return executeQuery("com.ellenix.cfclient.script.AllScriptParamDAO.getScriptFileParamListByBuildId", inHash); 
    }

    public CacheResultSet getScriptStaticParam() throws Exception {
        // Runs a query with no bind values. AllScriptMgr.getScriptStaticParam returns its result
        // after closing this DAO.
        return executeQuery("com.ellenix.cfclient.script.AllScriptParamDAO.getScriptStaticParam");
    }
}
