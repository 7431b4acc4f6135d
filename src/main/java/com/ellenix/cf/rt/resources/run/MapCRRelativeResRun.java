/*
 * Checks out related resources for an instance: each resource is locked through its adaptor,
 * mapped to the instance with the change type, and recorded in row-level checkout history. The
 * four-argument run opens its own ResourceDAO transaction, expands the checked ids with their
 * child resources, calls the six-argument run, and then commits or rolls back. The six-argument
 * run can also be called with a DAO the caller already began. Both runs overwrite the instance's
 * fields with their latest arguments. checkAccess always returns true.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.resources.IResourceAdaptor;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.resources.adaptor.AdaptorFactory;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.express.server.helper.MessageHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import jspeed.base.log.Logger;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

public class MapCRRelativeResRun extends AbstractAccessCheckRun {
	public static final String RCS_ID = "$Id: $";

	private Logger resourceLogger = new Logger("cf.resource.log");
	String loggerPreFix = "<RESOURCE> ";

	String[] checkedResIds;
	String[] groupIds;
	String[] bizIds;
	ResourceDAO resourceDAO;
	String chgType;
	boolean authCheck = true;
	HashMap[] msgMap;
	
	public MapCRRelativeResRun(BigDecimal instId, BigDecimal taskId,
			BigDecimal userId, String locale) throws Exception {
		super(instId, taskId, userId, locale);
	}
	
	public Logger getLogger() {
		return resourceLogger;
	}

	/** 
	 * 관련자원 Check-OUT
	 * @param chgType
	 * @param checkedResIds
	 * @param bizIds
	 * @param groupIds
	 * @throws Exception
	 */
	public void run(String chgType ,String[] checkedResIds,String[] bizIds,String[] groupIds) throws Exception{
		resourceDAO = new ResourceDAO();
		try{
			resourceDAO.begin();
			String[] parentChildResource = CFAppInit.getResourceManager().findChildResource(resourceDAO, checkedResIds);
			run( resourceDAO, chgType, parentChildResource,bizIds,groupIds,true);
			// The hooks receive the original checked ids, not the child-expanded list that was
			// mapped.
			onEndBeforeCommit(resourceDAO.getDBAssistant(),checkedResIds);
			resourceDAO.commit();
			onEndAfterCommit(checkedResIds);
			
		}catch (Exception e) {
			// On failure, the transaction is rolled back before onError and the shared exception
			// handler run, and the exception is then rethrown; the DAO is closed in every case.
			resourceDAO.rollback();
			onError(e);
			ExceptionHandler.handleException(e);
			throw e;
		}finally{
			resourceDAO.close();
		}
	}
	protected void onEndBeforeCommit(DBAssistant dbAssistant, String[] checkInResIds) throws Exception {
		
	}
	
	protected void onEndAfterCommit(String[] resIds)  {
		
	}		
	
	/** 
	 * 관련자원 Check-OUT
	 * @param resourceDAO
	 * @param chgType
	 * @param checkedResIds
	 * @param bizIds
	 * @param groupIds
	 * @param logInsert
	 * @throws Exception
	 */
	public void run(ResourceDAO resourceDAO ,String chgType ,String[] checkedResIds,String[] bizIds,String[] groupIds,boolean logInsert) throws Exception{
		

		this.resourceDAO = resourceDAO;
		this.chgType = chgType;
		this.bizIds = bizIds;
		this.groupIds = groupIds;
		this.checkedResIds = checkedResIds;		
		
		// CHG_TYPE is put into the inherited inHash because that map is what is passed to
		// mappingSelectedResourceToInstanceWithChgType below.
		inHash.put("CHG_TYPE",chgType);
		
		IResourceAdaptor[] adaptors = AdaptorFactory.getInstance().getAdaptors(resourceDAO, checkedResIds);
		
		int adaptorSize = adaptors.length;
		
		ArrayList selectList = new ArrayList();
		// Locking falls back to Y through StringHelper.evl when the CF_OPTIONS code
		// USE_RELATIVE_RESOURCE_LOCK is not set; only the exact value Y enables it.
		boolean useLock = "Y".equals(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS","USE_RELATIVE_RESOURCE_LOCK"),"Y"));
		// The loop runs over the adaptor count and pairs adaptors[i] with checkedResIds[i], so the
		// factory's adaptors must line up with the ids index by index.
		for (int i = 0; i < adaptorSize; i++) {
			HashMap resMap = new HashMap();
			resMap.put("RES_ID",checkedResIds[i]);
			resMap.put("INST_ID",instId);
			resMap.put("USER_ID",userId);

			// A non-null result means the resource is already checked out. Its document number,
			// resource name and checkout user are logged and thrown, which stops the whole batch.
			// Under the four-argument run, this also rolls back locks taken for earlier resources.
			HashMap lockCheck = adaptors[i].isLock(resourceDAO, resMap);
			if (lockCheck != null) {
				String msg = MessageHelper.getInstance().getMessage("B153", locale) + " ["+ lockCheck.get("DOC_NO")+"]["+ lockCheck.get("RES_NAME")+"]"  + "[" + 
							lockCheck.get("CHECKOUT_USER_NM") + "-" + lockCheck.get("CHECKOUT_USER_LOGIN_ID") +"]";
					getLogger().println(2,loggerPreFix+"* "+msg);
					getLogger().println(4,loggerPreFix+"* ADD RELATIVE IS TERMINATED");
					getLogger().println(4,loggerPreFix+"********************************");
				throw new Exception(msg);
			}
			if(useLock){
				// resMap, including IS_LOCK, is the same map later passed to the mapping step and
				// reused as the history row.
				resMap.put("IS_LOCK", "Y");
				adaptors[i].lock(resourceDAO, resMap);
			}
			
			// Mapping Instance and Relative Resource
			selectList.add(resMap);
		}
		
		// 관련자원 Mapping
		CFAppInit.getResourceManager().mappingSelectedResourceToInstanceWithChgType(resourceDAO, inHash, selectList);
		
		// 관련자원 Change history Insert Row Level
		
		if(logInsert){
			insertHistory(selectList);
			onEndMapCRRelativeResRun(selectList);
		
		}
	}

	protected void onEndMapCRRelativeResRun(ArrayList selectList) throws Exception {
		
	}

	/**
	 * Reuses each mapping map as history parameters, adding instance, user, type R and a
	 * yyyyMMddHHmmss timestamp, then queues it with addBatch, passing the list size as the batch
	 * size.
	 */
	protected void insertHistory(ArrayList selectList) throws Exception {
		
		int length = selectList.size();
		for (int i = 0; i < length; i++) {
			HashMap historyHash = (HashMap) selectList.get(i);
			historyHash.put("INST_ID",instId);
			historyHash.put("USER_ID",userId);
			historyHash.put("CHECKOUTIN_TYPE","R");
			historyHash.put("CHECKOUTIN_DT",DateHelper.currentTime("yyyyMMddHHmmss"));
			resourceDAO.addBatch("cf.resources.adaptor.default.insertCheckOutHistory", historyHash, length);
		}
	}

	/**
	 * 추가 정보를 Setting하기 위한 빈 함수
	 * @param resId
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	protected boolean setExtraInfo(String resId, HashMap inHash)throws Exception {
		return true;
	}

	public HashMap[] getMsgMap() {
		return msgMap;
	}

	@Override
	protected boolean checkAccess(AuthHelper helper) throws Exception {
		// This run performs no rights check of its own; any caller passes.
		return true;
	}
}
