/*
 * Maps the five CRUD operations of AbstractCFCommonDAO for resource log rows onto named queries,
 * passing the caller's map unchanged as parameters. One constructor lets the parent set up its own
 * database access, and the other builds on a supplied DBAssistant.
 */
package com.ellenix.cf.rt.resources;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class ResourceLogDAO extends AbstractCFCommonDAO {

	public ResourceLogDAO() throws Exception {
		super();
	}

	public ResourceLogDAO(DBAssistant dba) throws Exception {
		super(dba);
	}

	@Override
	public CacheResultSet findObj(HashMap inHash) throws Exception {
		// Finders return the CacheResultSet as is, and releasing it is left to the caller.
		return executeQuery("cf.resoruces.ResourceLogDAO.findObj", inHash);
	}

	@Override
	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		return executeQuery("cf.resoruces.ResourceLogDAO.findObjs", inHash);
	}

	@Override
	public int insert(HashMap inHash) throws Exception {
		// Write methods return the int from executeUpdate unchecked.
		return executeUpdate("cf.resoruces.ResourceLogDAO.insert", inHash);
	}

	@Override
	public int update(HashMap inHash) throws Exception {
		return executeUpdate("cf.resoruces.ResourceLogDAO.update", inHash);
	}

	@Override
	public int delete(HashMap inHash) throws Exception {
		return executeUpdate("cf.resoruces.ResourceLogDAO.delete", inHash);
	}

}
