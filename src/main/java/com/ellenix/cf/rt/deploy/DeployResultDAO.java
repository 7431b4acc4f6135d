/*
 * Reads and writes deploy result rows by handing the caller's HashMap to named query keys. Lookups
 * return a CacheResultSet and writes return the executeUpdate count. Results from findObj and
 * findObjs go through CFFieldCipherHelper.getCacheResultSet before the caller sees them.
 */
package com.ellenix.cf.rt.deploy;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;
import com.ellenix.cf.util.CFFieldCipherHelper;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

/**
 * 운영배포 결과 다오
 */
public class DeployResultDAO extends AbstractCFCommonDAO {
	
	public DeployResultDAO() throws Exception {
	}
	
	public DeployResultDAO(DBAssistant dba) throws Exception{
		super(dba);
	}
	
	/**
	 * (배포이력)상세정보 작업배정시 적용으로 수정
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int updateApplyByDeployId(HashMap inHash) throws Exception {
		// The apply and discard updates use keys in the cf.resources namespace, while the other
		// queries here use cf.deploy keys.
		return executeUpdate("cf.resources.DeployResultDAO.updateApplyByDeployId",inHash);
	}
	
	/**
	 * 
	 * (배포이력)상세정보 작업배정취소시 폐기로 수정
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int updateDiscardByDeployId(HashMap inHash) throws Exception {
		return executeUpdate("cf.resources.DeployResultDAO.updateDiscardByDeployId",inHash);
	}
	
	@Override
	public CacheResultSet findObj(HashMap inHash) throws Exception {
		return CFFieldCipherHelper.getCacheResultSet(executeQuery("cf.deploy.DeployResultDAO.findObj",inHash));
	}
	
	@Override
	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		return CFFieldCipherHelper.getCacheResultSet(executeQuery("cf.deploy.DeployResultDAO.findObjs",inHash));
	}
	/**
	 * Returned straight from executeQuery, without the CFFieldCipherHelper pass that findObj and
	 * findObjs apply.
	 */
	public CacheResultSet findRollbackedMajorVersion(HashMap inHash) throws Exception {
		return executeQuery("cf.deploy.DeployResultDAO.findRollbackedMajorVersion",inHash);
	}
	
	
	@Override
	public int insert(HashMap inHash) throws Exception {		
		// Returns the executeUpdate count unchanged, so it is up to the caller to treat a count
		// other than one as an error.
		int row = executeUpdate("cf.deploy.DeployResultDAO.insert", inHash);
		return row;
	}
	
	@Override
	public int update(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployResultDAO.update",inHash);
	}
	
	@Override
	public int delete(HashMap inHash) throws Exception {
		return 0;
	}
}
