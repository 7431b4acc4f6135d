/*
 * Data access for deploy records, with each method mapped to one named query run through the
 * inherited executeQuery or executeUpdate using a HashMap of parameters. Most reads pass their
 * result through CFFieldCipherHelper.getCacheResultSet before returning it. findNotRunRsvDeploy,
 * findNotRunRsvGroupDeploy, findRollbackSuccessListByDeployId,
 * selectDeployUnlockTargetResIdsByDeployIds and getAttach return the result set as the query gives
 * it. The attachment methods instead run through a separately built MCommonDAO on the query
 * helper's connection.
 */
package com.ellenix.cf.rt.deploy;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;
import com.ellenix.cf.rt.resources.ResIdHelper;
import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.express.server.dao.MCommonDAO;

import java.util.Arrays;
import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;

public class DeployDAO  extends AbstractCFCommonDAO{
    public final static String RCS_ID="$Id: DeployServiceImpl.java,v 1.110 2019/07/18 09:23:04 devuser Exp $";

	public DeployDAO() throws Exception {
	}

	public DeployDAO(DBAssistant dba) throws Exception {
		super(dba);
	}

	/**
	 * query key : cf.resources.DeployService.findByInstId
	 */
	public CacheResultSet findByInstId(HashMap param) throws Exception {
		return CFFieldCipherHelper.getCacheResultSet(executeQuery("cf.resources.DeployService.findByInstId", param));
    }
    
    /**
	 * query key : cf.resources.DeployManager.findDeployByInstIdNWriter
	 */
	public CacheResultSet findDeployByInstIdNWriter(HashMap inHash) throws Exception {
		return CFFieldCipherHelper.getCacheResultSet(executeQuery("cf.resources.DeployManager.findDeployByInstIdNWriter", inHash));
    }

	/**
	 * query key : cf.deploy.DeployManager.findDeployList
	 */
	public CacheResultSet findDeployList(HashMap inHash) throws Exception {
		return CFFieldCipherHelper.getCacheResultSet(executeQuery("cf.deploy.DeployManager.findDeployList", inHash));
    }
	
	/**
	 * query key : cf.resources.DeployManager.updateStatusByInstId
	 */
	public int updateStatusByInstId(HashMap inHash) throws Exception {
		return executeUpdate("cf.resources.DeployManager.updateStatusByInstId", inHash);
    }
	
	/**
	 * query key : cf.resources.DeployManager.findDeployByInstIdNWithoutWriter
	 */
	public CacheResultSet findDeployByInstIdNWithoutWriter(HashMap inHash) throws Exception {
		return CFFieldCipherHelper.getCacheResultSet(executeQuery("cf.resources.DeployManager.findDeployByInstIdNWithoutWriter", inHash));
    }
	
	/**
	 * query key : cf.resources.DeployManager.findNotRunRsvDeploy<br>
	 * @ 배포 실행이 필요한 스케쥴 존재 유무
	 */
	public CacheResultSet findNotRunRsvDeploy() throws Exception {
		return executeQuery("cf.resources.DeployManager.findNotRunRsvDeploy");
    }
	
	/**
	 * query key : cf.resources.DeployManager.findNotRunRsvGroupDeploy<br>
	 * @ 배포 실행이 필요한 스케쥴 존재 유무
	 */
	public CacheResultSet findNotRunRsvGroupDeploy() throws Exception {
		return executeQuery("cf.resources.DeployManager.findNotRunRsvGroupDeploy");
    }
	
	/**
	 * Returned directly, without CFFieldCipherHelper wrapping, unlike findObj and findObjs.
	 */
	public CacheResultSet findRollbackSuccessListByDeployId(HashMap inHash) throws Exception
	{
		String key = "cf.deploy.DeployManage.findRollbackSuccessListByDeployId";
		return executeQuery(key, inHash);
	}


	/***************************************************************************
	 * query key : cf.deploy.DeployDAO.findObj<br>
	 ***************************************************************************/	
	public CacheResultSet findObj(HashMap inHash) throws Exception {
		return CFFieldCipherHelper.getCacheResultSet(executeQuery("cf.deploy.DeployDAO.findObj", inHash));
	}
	/***************************************************************************
	 * query key : cf.deploy.DeployDAO.findObjs<br>
	 ***************************************************************************/	
	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		return CFFieldCipherHelper.getCacheResultSet(executeQuery("cf.deploy.DeployDAO.findObjs", inHash));
	}
	
	/**
	 * Each write method returns the row count reported by executeUpdate for its own named query.
	 */
	public int insert(HashMap inHash) throws Exception{
		return executeUpdate("cf.deploy.DeployDAO.insert", inHash);
	}
	
	public int update(HashMap inHash) throws Exception{
		return executeUpdate("cf.deploy.DeployDAO.update", inHash);
	}
	
	public int updateDeployGroupIdToNull(HashMap inHash) throws Exception{
		return executeUpdate("cf.deploy.DeployDAO.updateDeployGroupIdToNull", inHash);
	}
	
	public int updateDeployForGroupDeploy(HashMap inHash) throws Exception{
		return executeUpdate("cf.deploy.DeployDAO.updateDeployForGroupDeploy", inHash);
	}
	
	public int updateResult(HashMap inHash) throws Exception{
		return executeUpdate("cf.deploy.DeployDAO.updateResult", inHash);
	}
	
	public int updateStatus(HashMap inHash) throws Exception{
		return executeUpdate("cf.deploy.DeployDAO.updateStatus", inHash);
	}
	
	/**
	 * Builds a new MCommonDAO on the connection from dba's query helper, so this statement runs
	 * outside this DAO's own executeUpdate; insertAttach does the same, while getAttach takes the
	 * helper from this DAO instead.
	 */
	public int deleteAttach(HashMap inHash) throws Exception {
		MCommonDAO mDao = new MCommonDAO(dba.getQueryHelper().getConnection());
		return mDao.executeUpdate("cf.deploy.DeployDAO.deleteAttachMap", inHash);
	}
	
	public CacheResultSet getAttach(HashMap inHash) throws Exception {
		MCommonDAO mDao = new MCommonDAO(this.getQueryHelper().getConnection());
		return mDao.executeQuery("cf.deploy.DeployDAO.getAttach", inHash);
	}
	
	public int insertAttach(HashMap inHash) throws Exception{
		MCommonDAO mDao = new MCommonDAO(dba.getQueryHelper().getConnection());
		return mDao.executeUpdate("cf.deploy.DeployDAO.insertAttachMap",inHash);
	}
	
	public int delete(HashMap inHash) throws Exception{
		return executeUpdate("cf.deploy.DeployDAO.delete", inHash);
	}
	
	/**
	 * Delegates to the inherited getMaxId with the cf.deploy.getMaxId query and the DEPLOY_ID
	 * column.
	 */
	public int getMaxId() throws Exception{
		return getMaxId("cf.deploy.getMaxId","DEPLOY_ID");
	}
	
	/**
	 * Writes DEPLOY_ID_CONDITION into the caller's inHash, built by ResIdHelper from the deployId
	 * array. It then renders the query text with QueryService from that map and runs the rendered
	 * SQL under the same key. inHash keeps the added entry after the call.
	 */
	public CacheResultSet selectDeployUnlockTargetResIdsByDeployIds( HashMap inHash, String[] deployId) throws Exception {

        String queryKey = "cf.deploy.DeployDAO.select.unlock.target.resids";
        StringBuffer sbResIds = new StringBuffer();
        inHash.put("DEPLOY_ID_CONDITION", ResIdHelper.getInConditionCommaResIds(Arrays.asList(deployId), "DEPLOY_ID", true));
        String sql = QueryService.getInstance().getSQL(queryKey, inHash);
        
        return executeQuery( queryKey , sql, inHash);
    }
	
	/**
	 * updateIsSelect and updateIsSelectForRollback each run their own update query and return the
	 * affected row count.
	 */
	public int updateIsSelect(HashMap inHash) throws Exception{
		return executeUpdate("cf.deploy.DeployDAO.updateIsSelect", inHash);
	}
	
	public int updateIsSelectForRollback(HashMap inHash) throws Exception{
		return executeUpdate("cf.deploy.DeployDAO.updateIsSelectForRollback", inHash);
	}
	
	
	
	
}
