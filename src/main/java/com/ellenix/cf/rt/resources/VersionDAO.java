/*
 * Maps each AbstractCFCommonDAO operation for version rows to its own named query, passing the
 * caller's map unchanged. Finders hand the CacheResultSet back for the caller to release, and
 * write methods return the count from executeUpdate.
 */
package com.ellenix.cf.rt.resources;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class VersionDAO extends AbstractCFCommonDAO {

	public VersionDAO() throws Exception {
		super();
	}

	public VersionDAO(DBAssistant dba) throws Exception {
		super(dba);
	}

	@Override
	public CacheResultSet findObj(HashMap inHash) throws Exception {
		return executeQuery("cf.resources.VersionDAO.findObj", inHash);
	}

	@Override
	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		return executeQuery("cf.resources.VersionDAO.findObjs", inHash);
	}

	@Override
	public int insert(HashMap inHash) throws Exception {
		// The write keys sit under cf.resoruces and the finders under cf.resources; a renamed key
		// must match its entry in the query definitions.
		return executeUpdate("cf.resoruces.VersionDAO.insert", inHash);
	}

	@Override
	public int update(HashMap inHash) throws Exception {
		return executeUpdate("cf.resoruces.VersionDAO.update", inHash);
	}

	@Override
	public int delete(HashMap inHash) throws Exception {
		return executeUpdate("cf.resoruces.VersionDAO.delete", inHash);
	}

}
