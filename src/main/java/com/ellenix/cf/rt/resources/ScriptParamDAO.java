/*
 * Exposes only the list query for script parameters. findObjs runs a named query with the caller's
 * map, findObj returns null, and insert, update and delete return -1 without running SQL.
 */
package com.ellenix.cf.rt.resources;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class ScriptParamDAO extends AbstractCFCommonDAO {

	public ScriptParamDAO() throws Exception {
		super();
	}

	public ScriptParamDAO(DBAssistant dba) throws Exception {
		super(dba);
	}

	/**
	 * A null result here means no query was run, not that no row matched.
	 */
	@Override
	public CacheResultSet findObj(HashMap inHash) throws Exception {
		return null;
	}

	@Override
	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		return executeQuery("cf.resources.ScriptParamDAO.findObjs", inHash);
	}

	@Override
	public int insert(HashMap inHash) throws Exception {
		return -1;
	}

	@Override
	public int update(HashMap inHash) throws Exception {
		return -1;
	}

	@Override
	public int delete(HashMap inHash) throws Exception {
		return -1;
	}

}
