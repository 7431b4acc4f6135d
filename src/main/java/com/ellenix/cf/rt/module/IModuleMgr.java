package com.ellenix.cf.rt.module;

import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;

/**
 * @Description IModuleMgr Interface 입니다.
 */
public interface IModuleMgr {

    /**
     * Module manager contract. Methods taking a CommonDAO run on the caller's connection, and the
     * others obtain their own.
     */
    public Logger getLogger();

    /**
     * 배포이전 Module 배포 조회
     * @param dao      CommonDAO
     * @param inHash   호출자가 설정한 값등을 가지고있는 HashMap
     * @throws Exception   DAO Exception.
     * @return CacheResultSet
    */
	public CacheResultSet findModuleDeployBeforeListByDeployId(CommonDAO dao, HashMap inHash) throws Exception;
    
	/**
	 * Counterpart of the deploy-before lookup. Both read by the deploy id carried in inHash.
	 */
	public CacheResultSet findModuleDeployListByDeployId(CommonDAO dao, HashMap inHash) throws Exception;
    
    
    /**
     * Find Module Deploy List By Module ID
     *
     * @param inHash
     * @return CacheResultSet
     * @throws Exception
     */
    public jspeed.base.jdbc.CacheResultSet findModuleDeployLocListByModuleId(HashMap inHash) throws Exception;

    /**
     * Find Module List By Module ID
     *
     * @param inHash
     * @return CacheResultSet
     * @throws Exception
     */
    public jspeed.base.jdbc.CacheResultSet findModuleLocListByModuleId(HashMap inHash) throws Exception;
	
    /**
     * Find Resource List By Module ID
     *
     * @param inHash
     * @return List
     * @throws Exception
     */
    public List getResListByModuleId(HashMap inHash) throws Exception;
    
    /**
     * Like getResListByModuleId, but also filtered by the relation code in inHash.
     */
    public List getResListByModuleIdNRelatCd(HashMap inHash) throws Exception;
        
    /**
     * Find Module By Resource ID
     *
     * @param inHash
     * @return List
     * @throws Exception
     */
    public List getModuleListByResId(jspeed.base.dao.CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * Find Module By Resource ID
     *
     * @param inHash
     * @return List
     * @throws Exception
     */
    public List getModuleListByResId(HashMap inHash) throws Exception;
    
    /**
     * Find Module List By InstId & Resource ID
     *
     * @param inHash
     * @return List
     * @throws Exception
     */
    public List getModuleDeployInfoByInstIdResIds(CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * Returns the sub-resources of the resource id in inHash.
     */
    public List getSubResListByResId(HashMap inHash) throws Exception;

    /**
     * Variant of getSubResListByResId whose result is limited by depth.
     */
    public List getDepthRestrictSubResListByResId(HashMap inHash) throws Exception;
    
    /**
     * Takes the caller's DAO so the insert joins the caller's transaction.
     */
    public void insertModule(CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * The DAO-less update and delete methods manage their own DAO.
     */
    public void updateModule(HashMap inHash) throws Exception;

    public void updateModuleBasic(HashMap inHash) throws Exception;

    /**
     * Takes the caller's DAO, like insertModule, so both can share one transaction.
     */
    public void insertModuleDeployLoc(CommonDAO dao, HashMap inHash) throws Exception;

    public void insertModuleLoc(HashMap inHash) throws Exception;

    public void deleteModule(HashMap inHash) throws Exception;
    /**
     * Overload that runs the delete on the caller's DAO, so it can be committed together with
     * other changes.
     */
    public void deleteModule(CommonDAO dao, HashMap inHash) throws Exception;
    
    /**
     * Get the list of ModuleInfo by Resource IDs.
     * 
     * @param inHash
     *            Resource ID list
     * @return List
     * @throws Exception
     */
    public List getModuleInfoByResIds(HashMap inHash) throws Exception;

    /**
     * Get Module Information having additional deploy resources
     * 
     * @param inHash
     * @return List
     * @throws Exception
     */
    public List getModuleInfoWithAddDeployByInstIdResIds(HashMap inHash) throws Exception;

    /**
     * Same lookup as the DAO-less overload, but on the caller's connection.
     */
    public List getModuleInfoWithAddDeployByInstIdResIds(CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * Retrieve deploy module list by Deploy_ID
     * 
     * @param inHash
     * @return List
     * @throws Exception
     */
    public List findSelectedModuleByDeployId(CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * Returns a result set, while the rollback variant below returns a List.
     */
    public CacheResultSet findSelectedMakeLocByDeployId(CommonDAO dao, HashMap inHash) throws Exception;

    public List findSelectedMakeLocForRollbackByDeployId(CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * find Make Location Information by Inst_Id & Sys_Type_Cd
     * 
     * @param inHash
     * @return List
     * @throws Exception
     */
    public List findMakeLocByInstIdNSysType(CommonDAO dao, HashMap inHash) throws Exception;

    public List findModuleListByBizIdNModuleName(HashMap inHash) throws Exception;

    /**
     * Returns the number of duplicate rows removed.
     */
    public int deleteDuplicatedAddRelativeRes(CommonDAO dao, HashMap inHash) throws Exception;

    /**
     * Returns the number of duplicate add-deploy module rows removed.
     */
    public int deleteDuplicatedAddDeployModule(CommonDAO dao, HashMap inHash) throws Exception;

    public List getModuleInfoWithAddDeployByDeployId(HashMap inHash) throws Exception;

    public void saveAddModuleResMap(HashMap inHash) throws Exception;

    public void saveAddModuleLoc(HashMap inHash) throws Exception;

    public void saveAddModuleDeployLoc(HashMap inHash) throws Exception;

    public void saveModifyModuleDeployLoc(HashMap inHash) throws Exception;

    public void saveModifyModuleLoc(HashMap inHash) throws Exception;

    public void saveDelModuleResMap(HashMap inHash) throws Exception;

    /**
     * List overload for removing several module-resource mappings in one call.
     */
    public void saveDelModuleResMap(List inList) throws Exception;

    public HashMap getGroupCodeByBizId(CommonDAO dao, HashMap inHash) throws Exception;

    public void insertNewModule(HashMap inHash) throws Exception;

    public List findSelectedDeployLocByDeployId(CommonDAO dao, HashMap inHash) throws Exception;

    public HashMap getModuleInfoByModuleId(CommonDAO dao, HashMap inHash) throws Exception;

    public HashMap getModuleInfoBizByModuleId(HashMap inHash) throws Exception;

    public HashMap getModuleInfoByModuleId(HashMap inHash) throws Exception;

    public HashMap getModuleUnit(HashMap inHash) throws Exception;

    /**
     * Returns the id of the created module as a String.
     */
    public String createModule(HashMap inHash) throws Exception;

    public void modifyModuleUnit(HashMap inHash) throws Exception;


}
