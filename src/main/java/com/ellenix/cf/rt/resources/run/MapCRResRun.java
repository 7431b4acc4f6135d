/*
 * Maps a set of checked resources onto the current instance with a change type, all inside one DAO
 * transaction. The id-based public run opens a ResourceDAO, expands the ids with their child
 * resources through the resource manager, and delegates to the six-argument run. That run stores
 * its arguments in fields and checks writability. It then builds the select list and hands it to
 * the resource manager's mapping call. chkWritable, getSelectList and insertHistory read those
 * fields and the inherited inHash, so they rely on run having set them first. Checked resources
 * the DAO already lists for the instance are reported through getMsgMap instead of being mapped.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.express.server.helper.MessageHelper;
import com.ellenix.cf.util.CodeServiceUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

public class MapCRResRun extends AbstractAccessCheckRun{
    public static final String RCS_ID = "$Id: MapCRResRun.java,v 1.18 2017/09/21 01:16:51 devuser Exp $";
	
	/**
	 * Per-run state set by the six-argument run and read by chkWritable, getSelectList and
	 * insertHistory, so an instance holds the state of one run at a time.
	 */
	String[] checkedResIds ;
    String[] groupIds;
    String[] bizIds ;
    ResourceDAO resourceDAO;
    String chgType;
    boolean authCheck = true;
    /**
     * Stays null until getSelectList finds a checked resource already listed for the instance; it
     * then holds one info map per such resource, each carrying the B150 message.
     */
    HashMap[] msgMap;
    
    public MapCRResRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale) throws Exception {
		super(instId, taskId, userId, locale);
	}
    public MapCRResRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale, Boolean authCheck) throws Exception {
        super(instId, taskId, userId, locale,  authCheck);
    }

    /**
     * Splits the checked ids into those the DAO already returns for the instance and the rest;
     * only the rest become entries of RES_ID plus an empty GROUP_ID. Example: with A, B and C
     * checked and A already listed, msgMap gets one entry and the list holds B and C.
     */
    protected ArrayList getSelectList() throws Exception {
        ArrayList selectResList = new ArrayList();
        CacheResultSet rs = resourceDAO.findByInstId(inHash);

        // A set lookup keeps the scan over the instance rows to one pass.
        HashSet checkedResSet = new HashSet();
        for (int i = 0; i < checkedResIds.length; i++) {
            checkedResSet.add(checkedResIds[i]);
        }
        
        HashMap alreadyMapped = new HashMap();
        while (rs.next()) {
            if (checkedResSet.contains(rs.getString("RES_ID"))) {
                HashMap info = new HashMap();
                info.put("RES_NAME", rs.getString("RES_NAME"));
                info.put("RES_ID", rs.getString("RES_NAME"));
                info.put("RES_PATH", rs.getString("RES_PATH"));
                info.put("MESSAGE", MessageHelper.getInstance().getMessage("B150", locale));
                alreadyMapped.put(rs.getString("RES_ID"),info);
            }
        }
        // When nothing is already mapped, msgMap is not assigned here.
        if (alreadyMapped.size() > 0) {
        	msgMap = new HashMap[alreadyMapped.size()];
        	alreadyMapped.values().toArray(msgMap);
        }

        for (int i = 0; i < checkedResIds.length; i++) {
            if (alreadyMapped == null || alreadyMapped.containsKey(checkedResIds[i]) == false) {
                HashMap inHash1 = new HashMap();
                inHash1.put("RES_ID", checkedResIds[i]);
                inHash1.put("GROUP_ID", "");

                // setExtraInfo returns true in this class; subclasses can add keys to the entry or
                // return false to drop the resource.
                if (setExtraInfo(checkedResIds[i], inHash1)) {
                    selectResList.add(inHash1);
                }
            }
        }

        return selectResList;
    }

    /**
     * Single-resource variant: wraps the ids in one-element arrays, passes no biz ids and uses the
     * caller's DAO, so no transaction is opened here.
     */
    public void run(ResourceDAO resourceDAO, String chgType, String resId, String groupId, boolean logInsert) throws Exception {
        run(resourceDAO, chgType, new String[]{resId},null, new String[]{groupId}, logInsert);
    }
    
    
    /**
     * Throws one exception that lists every blocking resource, grouped by the AUTH_TYPE of the
     * returned rows (BIZ, BIZ_CR, RES, RESD) under a localized heading per group. Rows of any
     * other type are ignored. Only when that query returns no rows are the directory filters
     * applied; a file path that fails its collection's filters is reported under B226.
     */
    protected void chkWritable(String[] checkedResIds) throws Exception{
    	// The RESTRICT_BIZ_IN_CR flag sits in inHash only for this one query and is removed right
    	// after, so later DAO calls built from inHash do not see it; a missing code counts as N.
    	if("Y".contentEquals(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS","RESTRICT_BIZ_IN_CR"),"N"))){
    		inHash.put("RESTRICT_BIZ_IN_CR", "Y");
    	}		
	    CacheResultSet rs = resourceDAO.findNotWritableResourceList(inHash, checkedResIds);
	    inHash.remove("RESTRICT_BIZ_IN_CR");
		StringBuffer sbRes = new StringBuffer();
		if(rs.getRowCount() > 0){
			//권한이 없는 업무가 있음./요청서에 없는 리소스가 있음.
			StringBuffer sbBiz = new StringBuffer();
			StringBuffer sbBizCr = new StringBuffer();
			StringBuffer sbResd = new StringBuffer();
			while(rs.next()){
				
				if("BIZ".equals(rs.getString("AUTH_TYPE"))){
					sbBiz.append(rs.getString("SPATH") + rs.getString("SNAME") + "\n");
				}else if("BIZ_CR".equals(rs.getString("AUTH_TYPE"))){
					sbBizCr.append(rs.getString("SPATH") + rs.getString("SNAME") + "\n");
				}else if("RES".equals(rs.getString("AUTH_TYPE"))){
					sbRes.append(rs.getString("SPATH") + rs.getString("SNAME") + "\n");
				}else if("RESD".equals(rs.getString("AUTH_TYPE"))){
					sbResd.append(rs.getString("SPATH") + rs.getString("SNAME") + "\n");
				}
			}
			
			String result = "";
			
			if(sbBiz.length() > 0){
				 result = MessageHelper.getInstance().getMessage("B225", locale) + "\n\n" + sbBiz.toString();
			}
			

			if(sbBizCr.length() > 0){
				 result += MessageHelper.getInstance().getMessage("B019", locale)  + "\n\n" + sbBizCr.toString();
			}
			
			if(sbRes.length() > 0){
				 result += MessageHelper.getInstance().getMessage("B226", locale) + "\n\n" + sbRes.toString();
			}
			if(sbResd.length() > 0){
				 result += MessageHelper.getInstance().getMessage("B229", locale) + "\n\n" +  sbResd.toString();
			}
			
			throw new Exception(result);
		}else{
			/* 디렉토리 제한까지 있는 경우 */
			HashMap filterMap = resourceDAO.findRepDirAuthFilterList(inHash,checkedResIds);
		    rs = resourceDAO.findCollectIdListBySrcIds(inHash,checkedResIds);
		    while(rs.next()){
		    	// A collection with no _EXIST entry has no directory restriction, so its files
		    	// pass.
		    	if( filterMap.get(rs.getString("COLLECT_ID")+"_EXIST") == null ){
		    		continue;
		    	}
		    	// A restricted collection with neither an include (_Y) nor an exclude (_N) list
		    	// rejects the file outright.
		    	if( filterMap.get(rs.getString("COLLECT_ID")+"_Y") == null 
		    			&& filterMap.get(rs.getString("COLLECT_ID")+"_N") ==  null ){
		    		sbRes.append(rs.getString("FILE_PATH")+"\n");
		    		continue;
		    	}
		    	// A missing side is filled with an empty list so FileManager.match always gets
		    	// both lists; the list is stored in filterMap and reused for later rows of the
		    	// same collection.
		    	if( filterMap.get(rs.getString("COLLECT_ID")+"_Y") ==  null  ){
		    		filterMap.put(rs.getString("COLLECT_ID")+"_Y", new ArrayList());
		    	}
		    	if( filterMap.get(rs.getString("COLLECT_ID")+"_N") ==  null  ){
		    		filterMap.put(rs.getString("COLLECT_ID")+"_N", new ArrayList());
		    	}
				if( !FileManager.match(rs.getString("FILE_PATH"),(ArrayList)filterMap.get(rs.getString("COLLECT_ID")+"_Y"),(ArrayList)filterMap.get(rs.getString("COLLECT_ID")+"_N"),true)){
		    		sbRes.append(rs.getString("FILE_PATH")+"\n");
		    	}
		    }
			if(sbRes.length() > 0){
				throw new Exception(MessageHelper.getInstance().getMessage("B226", locale) + "\n\n" + sbRes.toString());	
			}
		}
	
    }
	/**
	 * Transactional entry point: begin, expand to children, map, run the before-commit hook inside
	 * the transaction, commit, then run the after-commit hook. Both hooks receive the caller's
	 * ids, not the expanded array. Any failure rolls back, calls onError and the exception
	 * handler, and rethrows; the DAO is closed in every case.
	 */
	public void run(String chgType, String[] checkedResIds, String[] bizIds, String[] groupIds) throws Exception {
		resourceDAO = new ResourceDAO();
		
	    try {
	    	resourceDAO.begin();

			String[] parentChildResource = CFAppInit.getResourceManager().findChildResource(resourceDAO,checkedResIds);

            run(resourceDAO, chgType, parentChildResource,bizIds, groupIds, true);
            onEndBeforeCommit(resourceDAO.getDBAssistant(), checkedResIds);
    	    resourceDAO.commit();
    	    onEndAfterCommit(checkedResIds);
    	}catch (Exception e) {
    		resourceDAO.rollback();
    		onError(e);
    		ExceptionHandler.handleException(e);//CF로그 관련 로직
    		throw e;
    	}finally{
    		resourceDAO.close();
    	}
    	
    }
	
	

	
	/**
	 * Empty hook for subclasses that runs inside the transaction, so work done here commits or
	 * rolls back with the mapping.
	 */
	protected void onEndBeforeCommit(DBAssistant dbAssistant, String[] checkInResIds) throws Exception{
	}
	
	/**
	 * Empty hook that runs after the commit, when the mapping is already stored.
	 */
	protected void onEndAfterCommit(String[] resIds){
	}
	
    /**
     * Works inside the caller's transaction. It stores the arguments, puts CHG_TYPE into inHash,
     * and lets chkWritable abort with an exception before anything is mapped. History rows and the
     * onEndMapCRResRun hook follow only when logInsert is true.
     */
    public void run(ResourceDAO resourceDAO, String chgType, String[] checkedResIds,String[] bizIds, String[] groupIds, boolean logInsert) throws Exception {
    	
        this.resourceDAO = resourceDAO ;
        this.chgType = chgType;
        this.bizIds = bizIds;
        this.groupIds = groupIds;
        this.checkedResIds = checkedResIds;
        inHash.put("CHG_TYPE",chgType);

		chkWritable(checkedResIds);

		ArrayList selectList = getSelectList();

		IResourceManager resourceMgr = CFAppInit.getResourceManager();
        
        resourceMgr.mappingSelectedResourceToInstanceWithChgType(resourceDAO, inHash, selectList);

        if (logInsert) {
        	insertHistory(selectList);
        	onEndMapCRResRun(selectList);
        }
    }

    protected void onEndMapCRResRun(ArrayList selectList) throws Exception{
	}

	/**
	 * Stamps each select entry in place with instance, user, type A and the current time, then
	 * queues the insertCheckOutHistory statement, passing the list size to addBatch with each
	 * entry.
	 */
	protected void insertHistory(ArrayList selectList) throws Exception {
        int length = selectList.size();
        for (int i = 0; i < length; i++) {
            HashMap historyHash = (HashMap)selectList.get(i);
            historyHash.put("INST_ID", instId);
            historyHash.put("USER_ID", userId);
            historyHash.put("CHECKOUTIN_TYPE", "A");
            historyHash.put("CHECKOUTIN_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
    		resourceDAO.addBatch("cf.resources.adaptor.default.insertCheckOutHistory", historyHash, length);
        }
    }
    
    protected boolean setExtraInfo(String resId, HashMap inHash) throws Exception { return true; }
	public HashMap[] getMsgMap() {
		return msgMap;
	}

    @Override
    protected boolean checkAccess(AuthHelper helper) throws Exception {
       // Either of the two permissions grants access.
       return 	helper.isAccessable("DEV_LIST_SELECT") || helper.isAccessable("DEVLIST_SEL_FROM_IMPACT") ;
    }
}
