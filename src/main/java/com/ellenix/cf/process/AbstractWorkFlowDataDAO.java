/*
 * Base for workflow data objects built on CommonDAO and a DBAssistant. setData stores the object
 * that a controller later reads back through getData and passes to insert, update or delete.
 * findObj and findObjs validate the query key, run the named query and convert the cached rows. In
 * their finally blocks they release both the result set and this DAO through DBHelper.
 */
package com.ellenix.cf.process;

import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ValidationHelper;

import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.jdbc.QueryHelper;
import jspeed.base.query.DBAssistant;

/**
 * IWorkFlowData를 구현하는 추상클래스이다<br>
 */

public abstract class AbstractWorkFlowDataDAO extends CommonDAO implements IWorkFlowData {
	private Object objData;

	public AbstractWorkFlowDataDAO() throws Exception {
	}

	public AbstractWorkFlowDataDAO(DBAssistant dba) throws Exception {
		super(dba);
	}

	/**
	 * Returns the helper that dba resolves for one fixed SQL id, so every subclass gets that same
	 * id unless it overrides this method.
	 */
	@Override
	public QueryHelper getQueryHelper() throws Exception {
		return dba.getQueryHelperBySqlId("common.CuserDAO.findByLoginId");
	}

	/* (non-Javadoc)
	 * @see com.ellenix.cf.process.IWorkFlowData#setData(java.lang.Object)
	 */

	@Override
	public void setData(Object obj) throws Exception {
		this.objData = obj;
	}

	/* (non-Javadoc)
	 * @see com.ellenix.cf.process.IWorkFlowData#getData()
	 */

	@Override
	public Object getData() throws Exception {
		return this.objData;
	}

	public HashMap findObj(String queryKey, HashMap inHashMap) throws Exception {
		CacheResultSet crset = null;
		try {
			// queryKey에 대한 유효성 체크
			ValidationHelper.validNull(queryKey, "Input Query Key is Empty");

			crset = executeQuery(queryKey, inHashMap);
			return DBHelper.cacheResultSet2HashMap(crset);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(crset);
			// Runs after the result set is released, on both normal return and exception.
			DBHelper.release(this);
		}
	}

	public List findObjs(String queryKey, HashMap inHashMap) throws Exception {
		CacheResultSet crset = null;
		try {
			// queryKey에 대한 유효성 체크
			ValidationHelper.validNull(queryKey, "Input Query Key is Empty");

			crset = executeQuery(queryKey, inHashMap);
			return DBHelper.cacheResultSet2List(crset);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(crset);
			DBHelper.release(this);
		}
	}
}
