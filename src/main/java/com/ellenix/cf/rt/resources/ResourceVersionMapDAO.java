/*
 * Handles resource-version mapping rows. It provides the standard CRUD overrides plus lookups by
 * revision number, by CF version and by resource id. Each is a one-line call to a named query with
 * the caller's map. isExist is the only method with its own logic, and it turns a count query into
 * a boolean.
 */
package com.ellenix.cf.rt.resources;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;
import com.ellenix.cf.util.DBHelper;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class ResourceVersionMapDAO extends AbstractCFCommonDAO {

	public ResourceVersionMapDAO() throws Exception {
		super();
	}

	public ResourceVersionMapDAO(DBAssistant dba) throws Exception {
		super(dba);
	}
	
	@Override
	public int delete(HashMap inHash) throws Exception {
		return executeUpdate("cf.resoruces.ResourceVersionMapDAO.delete", inHash);
	}

	@Override
	public CacheResultSet findObj(HashMap inHash) throws Exception {
		return executeQuery("cf.resources.ResourceVersionMapDAO.findObj", inHash);
	}

	public CacheResultSet findObjByRevisionNo(HashMap inHash) throws Exception {
		return executeQuery("cf.resources.ResourceVersionMapDAO.findObjByRevisionNo", inHash);
	}
	
	/**
	 * Runs the query keyed findMinRevisionByResId; the method name and the key differ, so search
	 * by the key when tracing the SQL.
	 */
	public CacheResultSet findFirstObjByResId(HashMap inHash) throws Exception {
		return executeQuery("cf.resources.ResourceVersionMapDAO.findMinRevisionByResId", inHash);
	}

	public CacheResultSet findObjByCFVersion(HashMap inHash) throws Exception {
		return executeQuery("cf.resource.ResourceVersionMapDAO.findObjByCFVersion", inHash);
	}

	@Override
	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		return executeQuery("cf.resources.ResourceVersionMapDAO.findObjs", inHash);
	}

	@Override
	public int insert(HashMap inHash) throws Exception {
		return executeUpdate("cf.resoruces.ResourceVersionMapDAO.insert", inHash);
	}

	@Override
	public int update(HashMap inHash) throws Exception {
		return executeUpdate("cf.resoruces.ResourceVersionMapDAO.update", inHash);
	}
	
	/**
	 * Returns true only when the first row's COUNT column is above zero; a null result or an empty
	 * result gives false. The result set is released in the finally block, the DAO itself is left
	 * open, and any exception is rethrown.
	 */
	public boolean isExist(HashMap inHash) throws Exception {
		
		boolean isExist = false;
		
		CacheResultSet crset = null;
		
		int count = 0;
		
		try {
			
			crset = executeQuery("cf.resource.ResourceVersionMapDAO.isExist", inHash);
			
			if(crset != null && crset.next()) {
				count = crset.getInt("COUNT");
				if(count > 0) {
					isExist = true;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if(crset != null) {
				DBHelper.release(crset);
			}
		}
		
		return isExist;
	}
}
