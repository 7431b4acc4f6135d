/*
 * Data access for collect results: findObjs, insert and delete each hand the caller's map to a
 * named query run by the inherited executeQuery or executeUpdate, and return its result directly.
 */
package com.ellenix.cf.rt.collect;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class CollectResultDAO extends AbstractCFCommonDAO{
	public CollectResultDAO() throws Exception
	{
		super();
	}
	public CollectResultDAO(DBAssistant dba) throws Exception {
		super(dba);
	}
	/**
	 * findObj always returns null and update always returns 0, without running any query.
	 */
	@Override
	public CacheResultSet findObj(HashMap inHash) throws Exception {
		return null;
	}

	@Override
	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		return executeQuery("cf.collect.CollectResultDAO.findObjs",inHash);
	}

	@Override
	public int insert(HashMap inHash) throws Exception {
		return(executeUpdate("cf.collect.CollectResultDAO.insert",inHash));
	}

	@Override
	public int update(HashMap inHash) throws Exception {
		return 0;
	}

	@Override
	public int delete(HashMap inHash) throws Exception {
		return executeUpdate("cf.collect.CollectResultDAO.delete",inHash);
	}
	
	
}
