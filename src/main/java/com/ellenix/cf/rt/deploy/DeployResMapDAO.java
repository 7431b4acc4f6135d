/*
 * Data access for deploy mapping rows that tie a deploy to resources, objects, object copy paths,
 * builds, modules, module deploys and resource locks. Every data method hands its HashMap of bind
 * values unchanged to one named query key. Finders return the CacheResultSet from executeQuery,
 * and single writes return the count from executeUpdate. The insert...Batch methods queue the row
 * through the inherited addBatch together with the caller's size. The class keeps no state of its
 * own beyond the parent's, so call order is left to the caller and the query definitions.
 */
package com.ellenix.cf.rt.deploy;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class DeployResMapDAO extends AbstractCFCommonDAO {
	public static final String RCS_ID = "$Id: $";
	
	/**
	 * The no-argument form leaves connection setup to the parent's default constructor.
	 */
	public DeployResMapDAO() throws Exception {
	}
	
	/**
	 * Hands the given DBAssistant to the parent constructor instead of the default setup used by
	 * the no-argument form.
	 */
	public DeployResMapDAO(DBAssistant dba) throws Exception {
		super(dba);
	}
	
	@Override
	public CacheResultSet findObj(HashMap inHash) throws Exception {
		return executeQuery("cf.deploy.DeployResMapDAO.findObj",inHash);
	}
	
	@Override
	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		return executeQuery("cf.deploy.DeployResMapDAO.findObjs",inHash);
	}
	
	@Override
	public int insert(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployResMapDAO.insert",inHash);
	}
	
	/**
	 * Queues one mapping row under the same query key that insert runs at once, instead of writing
	 * it immediately; size goes to addBatch along with the row.
	 */
	public void insertBatch(HashMap inHash,int size) throws Exception {
		addBatch("cf.deploy.DeployResMapDAO.insert",inHash,size);
	}
	
	public void insertObjBatch(HashMap inHash,int size) throws Exception {
		addBatch("cf.deploy.DeployResMapDAO.insertObj",inHash,size);
	}
	
	/**
	 * Build and module mappings are queued under keys from the DeployBuildMapDAO and
	 * DeployModuleMapDAO namespaces, not under DeployResMapDAO keys, so their SQL is looked up
	 * there.
	 */
	public void insertBuildBatch(HashMap inHash,int size) throws Exception {
		addBatch("cf.deploy.DeployBuildMapDAO.insert",inHash,size);
	}
	
	public void insertModuleBatch(HashMap inHash,int size) throws Exception {
		addBatch("cf.deploy.DeployModuleMapDAO.insert",inHash,size);
	}
	
	@Override
	public int update(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployResMapDAO.update",inHash);
	}
	
	/**
	 * 운영배포목록에 목적물조회
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int objInSelect(HashMap inHash) throws Exception {
		// Runs through executeUpdate, so the caller gets an int count rather than a result set;
		// buildjInSelect, moduleInSelect, objCopyInSelect and moduleDeployInSelect below work the
		// same way.
		return executeUpdate("cf.deploy.DeployManager.objIsSelect",inHash);
	}
	
	/**
	 * 운영배포목록에 빌드스크립트조회
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int buildjInSelect(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployManager.buildjInSelect",inHash);
	}
	
	/**
	 * 운영배포목록에 모듈조회
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int moduleInSelect(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployManager.moduleInSelect",inHash);
	}
	
	@Override
	public int delete(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployResMapDAO.delete",inHash);
	}
	
	/**
	 * Runs under its own key, separate from delete; which rows count as not selected is decided by
	 * the query definition and the bind values in inHash.
	 */
	public int deleteNotSelect(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployResMapDAO.deleteNotSelect",inHash);
	}
	
	public int deleteObj(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployResMapDAO.deleteObj",inHash);
	}
	
	public int deleteCopyObj(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployResMapDAO.deleteCopyObj",inHash);
	}
	public int deleteObjNotSelect(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployResMapDAO.deleteObjNotSelect",inHash);
	}
	
	/**
	 * This and the next three finders use keys in the cf.resources.DeployService namespace rather
	 * than cf.deploy, and each returns the executeQuery result as is.
	 */
	public CacheResultSet findDeployResMapByInstId(HashMap inHash) throws Exception {
		return executeQuery("cf.resources.DeployService.findDeployResMapByInstId", inHash);
	}
	
	public CacheResultSet findDeployIdResIdByInstIdSysType(HashMap inHash) throws Exception {
		return executeQuery("cf.resources.DeployService.findDeployIdResIdByInstIdSysType", inHash);
	}
	
	public CacheResultSet findDeployableDeployMapByInstId(HashMap inHash) throws Exception {
		return executeQuery("cf.resources.DeployService.findDeployableDeployMapByInstId", inHash);
	}
	
	public CacheResultSet findDeployableOpFormByDeployId(HashMap inHash) throws Exception {
		return executeQuery("cf.resources.DeployService.findDeployableOpFormByDeployId", inHash);
	}
	
	/**
	 * delete module map data
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int deleteModule(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployResMapDAO.deleteModule",inHash);
	}
	
	/**
	 * delete module not select map data
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int deleteModuleNotSelect(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployResMapDAO.deleteModuleNotSelect",inHash);
	}
	
	/**
	 * delete build not select map data
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int deleteBuildNotSelect(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployResMapDAO.deleteBuildNotSelect",inHash);
	}
	
	/**
	 * 선택된목적물목록 조회
	 * @param deployObjMapHash
	 * @return
	 */
	public int objCopyInSelect(HashMap deployObjMapHash) throws Exception {
		return executeUpdate("cf.deploy.DeployManager.objCopyInSelect",deployObjMapHash);
	}
	
	/**
	 * 목적물관리 복사경로를 목적물매핑정보에 업데이트
	 * @param deployObjMapHash
	 * @param objCopyCnt
	 * @throws Exception
	 */
	public void insertObjCopyBatch(HashMap deployObjMapHash,int objCopyCnt) throws Exception {
		// Queues a row under insertObjCopy with objCopyCnt as the size argument, following the
		// same addBatch pattern as the other batch inserts.
		addBatch("cf.deploy.DeployResMapDAO.insertObjCopy",deployObjMapHash,objCopyCnt);
	}
	
	/**
	 * selected module list
	 * @param moduleMapHash
	 * @return
	 * @throws Exception
	 */
	public int moduleDeployInSelect(HashMap moduleMapHash) throws Exception {
		return executeUpdate("cf.deploy.DeployManager.module.deploy.isSelect",moduleMapHash);
	}
	
	/**
	 * 모듈 배포 매칭 정보
	 * @param moduleMapHash
	 * @param moduleCnt
	 * @throws Exception
	 */
	public void insertModuleDeployBatch(HashMap moduleMapHash,int moduleCnt) throws Exception {
		// Module deploy rows are queued under a cf.deploy.DeployManager key, the same family used
		// by moduleDeployInSelect, deleteModuleDeploy and the two NotSelect deletes below.
		addBatch("cf.deploy.DeployManager.module.deploy.insert",moduleMapHash,moduleCnt);
	}
	
	/**
	 * delete Resource
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int deleteRes(HashMap inHash) throws Exception {
		// Uses the same query key as delete, so both methods remove the same rows for the same
		// inHash, and changing that key changes both.
		return executeUpdate("cf.deploy.DeployResMapDAO.delete",inHash);
	}
	/**
	 * delete module deploy
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int deleteModuleDeploy(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployManager.module.deploy.delete",inHash);
	}
	
	/**
	 * delete copy obj not select
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int deleteCopyObjNotSelect(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployManager.module.deploy.deleteCopyObjNotSelect",inHash);
	}
	
	/**
	 * delete module deploy not select
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public int deleteModuleDeployNotSelect(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployManager.module.deploy.deleteModuleDeployNotSelect",inHash);
	}
	
	
	/**
	 * Queues resource lock rows under insertResLock, while updateResLock below runs its own key
	 * once through executeUpdate and returns the count.
	 */
	public void insertResLockBatch(HashMap inHash,int size) throws Exception {
		addBatch("cf.deploy.DeployResMapDAO.insertResLock",inHash,size);
	}
	
	public int updateResLock(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployResMapDAO.updateResLock", inHash);
	}
}
