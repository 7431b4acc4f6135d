/*
 * Runs the deploy-group update queries: the group insert-or-update, the deletes and insert of the
 * deploy-info parameter map, and the group status and result updates, each returning
 * executeUpdate's row count. The five generic CRUD overrides do no database work.
 */
package com.ellenix.cf.rt.deploy;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class DeployGroupDAO  extends AbstractCFCommonDAO {

	public DeployGroupDAO() throws Exception {
	}
	
	public DeployGroupDAO(DBAssistant dba) throws Exception {
		super(dba);
	}
	
	/** 
	 * query key : cf.deploy.DeployGroupDAO.insertUpdateDeployGroup
	 */	
	public int insertUpdateDeployGroup(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployGroupDAO.insertUpdateDeployGroup", inHash);
	}
	
	/** 
	 * query key : cf.deploy.DeployGroupDAO.deleteDeployInfoParMap
	 */	
	public int deleteDeployInfoParMap(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployGroupDAO.deleteDeployInfoParMap", inHash);
	}
	
	/** 
	 * query key : cf.deploy.DeployGroupDAO.deleteDeployInfoParMapByDeploId
	 */	
	public int deleteDeployInfoParMapByDeploId(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployGroupDAO.deleteDeployInfoParMapByDeploId", inHash);
	}
	
	/** 
	 * query key : cf.deploy.DeployGroupDAO.insertDeployInfoParMap
	 */	
	public int insertDeployInfoParMap(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployGroupDAO.insertDeployInfoParMap", inHash);
	}
	
	/**
	 * Status and result are written by separate queries, so the map must carry the parameters each
	 * named query binds.
	 */
	public int updateStatus(HashMap inHash) throws Exception{
		return executeUpdate("cf.deploy.DeployGroupDAO.updateStatus", inHash);
	}
	
	public int updateResult(HashMap inHash) throws Exception{
		return executeUpdate("cf.deploy.DeployGroupDAO.updateResult", inHash);
	}

	/**
	 * delete, insert and update return 0, and findObj and findObjs return null, without touching
	 * the database; callers going through the generic DAO methods must handle a null result.
	 */
	@Override
	public int delete(HashMap inHash) throws Exception {
		
		return 0;
	}

	@Override
	public CacheResultSet findObj(HashMap inHash) throws Exception {
	
		return null;
	}

	@Override
	public CacheResultSet findObjs(HashMap inHash) throws Exception {

		return null;
	}

	@Override
	public int insert(HashMap inHash) throws Exception {

		return 0;
	}

	@Override
	public int update(HashMap inHash) throws Exception {

		return 0;
	}

}
