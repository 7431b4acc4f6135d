/*
 * Gives read access to script rows: findObj and findObjs run named queries with the caller's map.
 * insert, update and delete return -1 without touching the database, so callers can test for -1 to
 * see that no write was made.
 */
package com.ellenix.cf.rt.resources;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class ScriptDAO extends AbstractCFCommonDAO {

	public ScriptDAO() throws Exception {
		super();
	}

	public ScriptDAO(DBAssistant dba) throws Exception {
		super(dba);
	}

	@Override
	public CacheResultSet findObj(HashMap inHash) throws Exception {
		return executeQuery("cf.resources.ScriptDAO.findObj", inHash);
	}

	@Override
	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		return executeQuery("cf.resources.ScriptDAO.findObjs", inHash);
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
