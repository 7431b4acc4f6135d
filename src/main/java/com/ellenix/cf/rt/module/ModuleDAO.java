/*
 * Maps each module operation onto a named statement run through the executeQuery and executeUpdate
 * inherited from AbstractCFCommonDAO, passing the caller's HashMap unchanged as the statement
 * parameters. Writers return the affected row count from executeUpdate, and findObj returns the
 * query's CacheResultSet. Module basics, module locations, deploy locations and module-resource
 * mappings each have their own insert, update and delete statements, so a caller changing a module
 * runs the matching statement for each of those it touches.
 */
package com.ellenix.cf.rt.module;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class ModuleDAO extends AbstractCFCommonDAO {

	public ModuleDAO() throws Exception {
		super();
	}

	/**
	 * Hands a DBAssistant held by the caller to the parent, so these statements run through that
	 * assistant.
	 */
	public ModuleDAO(DBAssistant dbAssistant) throws Exception {
		super(dbAssistant);
	}

	/**
	 * Every key the findObj statement reads must already be in inHash, since the map is passed on
	 * as is.
	 */
	public CacheResultSet findObj(HashMap inHash) throws Exception {

		return executeQuery("com.ellenix.module.moduleDAO.findObj", inHash);
	}

	public CacheResultSet findObjs(HashMap inHash) throws Exception {

		return null;
	}

	/**
	 * For the update and delete methods below, a return of zero means the statement changed no
	 * row; that case raises no exception here, so callers must check the count themselves.
	 */
	public int insertModuleBasic(HashMap inHash) throws Exception {

		return executeUpdate("com.ellenix.module.moduleDAO.insertModuleBasic",
				inHash);
	}

	public int insertNewModuleLoc(HashMap inHash) throws Exception {

		return executeUpdate("com.ellenix.module.moduleDAO.insertModuleLoc", inHash);
	}

	public int updateModuleLoc(HashMap inHash) throws Exception {

		return executeUpdate("com.ellenix.module.moduleDAO.updateModuleLoc", inHash);
	}

	public int insertNewModuleDeployLoc(HashMap inHash) throws Exception {

		return executeUpdate("com.ellenix.module.moduleDAO.insertModuleDeployLoc",
				inHash);
	}
	
	public int insertNewModuleResMap(HashMap inHash) throws Exception {

		// These two use the com.ellenix.cfclient.module namespace instead of moduleDAO.
		return executeUpdate("com.ellenix.cfclient.module.insertModuleResMap", inHash);
	}

	public int updateModuleResMap(HashMap inHash) throws Exception {

		return executeUpdate("com.ellenix.cfclient.module.updateModuleResMap", inHash);
	}
	

	public int updateModuleDeployLoc(HashMap inHash) throws Exception {

		return executeUpdate("com.ellenix.module.moduleDAO.updateModuleDeployLoc",
				inHash);
	}

	public int updateModuleBasic(HashMap inHash) throws Exception {

		return executeUpdate("com.ellenix.module.moduleDAO.updateModuleBasic",
				inHash);
	}

	public int insert(HashMap inHash) throws Exception {

		return executeUpdate("com.ellenix.module.moduleDAO.insert", inHash);
	}

	public int update(HashMap inHash) throws Exception {

		return executeUpdate("com.ellenix.module.moduleDAO.update", inHash);
	}

	public int delete(HashMap inHash) throws Exception {

		return executeUpdate("com.ellenix.module.moduleDAO.delete", inHash);
	}

	public int deleteDeployLoc(HashMap inHash) throws Exception {

		return executeUpdate("com.ellenix.module.moduleDAO.deleteDeployLoc",
				inHash);
	}

	public int deleteModuleLocModuleId(HashMap inHash) throws Exception {

		return executeUpdate("com.ellenix.module.moduleDAO.deleteModuleLocModuleId",
				inHash);
	}

	public int deleteDeployLocModuleId(HashMap inHash) throws Exception {

		return executeUpdate("com.ellenix.module.moduleDAO.deleteDeployLocModuleId",
				inHash);
	}

	public int deleteModuleResMap(HashMap inHash) throws Exception {

		return executeUpdate("com.ellenix.module.moduleDAO.deleteModuleResMap",
				inHash);
	}

}
