/*
 * Base class for runs that record the instance, task, user and locale of a request and then check
 * the user's access before any other work. Each constructor fills the fields and the shared
 * parameter map `inHash` through `accessCheckRun`, then calls `checkAccess()`. That method hands
 * an `AuthHelper` to the subclass's `checkAccess(AuthHelper)` and throws message B146 when it
 * returns false. The five-argument constructor can skip the check. The helper methods remove
 * duplicate ids, look up parent resources and write a last action for each model resource, reusing
 * the same `inHash`.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.express.server.helper.MessageHelper;
import com.ellenix.cf.util.CodeServiceUtil;
import com.itplus.wf.def.act.WfactModel;
import com.itplus.wf.work.WorkItem;
import com.itplus.wf.work.WorkService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

public abstract  class AbstractAccessCheckRun {
	public final static String RCS_ID="$Id: AbstractAccessCheckRun.java,v 1.14 2019/05/31 06:04:26 devuser Exp $";
	
	protected BigDecimal  instId;
	protected BigDecimal  userId;
	protected BigDecimal  taskId;
	protected String   locale;
	protected HashMap  inHash;
	protected Boolean authCheck = true;
	
	public void accessCheckRun(
			BigDecimal  instId,
			BigDecimal  taskId, 
			BigDecimal  userId,
			String locale
			) throws Exception{
		this.instId=instId;
		this.userId=userId;
		// A null or blank locale falls back to `ICFConstants.LOCALE` through `StringHelper.evl`,
		// and `inHash` carries that resolved value as LANG_CD.
		this.locale= StringHelper.evl(locale, ICFConstants.LOCALE);
		this.taskId=taskId;
		
		// A new map is built on each call, so keys that earlier calls added are dropped.
		// Subclasses and `updateLastActionModelRes` add their own keys to this map.
		inHash = new HashMap();
		inHash.put("INST_ID",instId);
		inHash.put("USER_ID",userId);
		inHash.put("TASK_ID",taskId);
		inHash.put("LANG_CD",this.locale);
	}
	public AbstractAccessCheckRun(
			BigDecimal  instId,
			BigDecimal  taskId, 
			BigDecimal  userId,
			String locale
			) throws Exception{
		// The check runs inside the superclass constructor, so a subclass override runs before
		// that subclass's own field initializers.
		accessCheckRun(instId, taskId, userId, locale);
		checkAccess();
	}
	public AbstractAccessCheckRun(
				BigDecimal  instId,
				BigDecimal  taskId, 
				BigDecimal  userId,
				String locale,
				Boolean authCheck
				) throws Exception{
		accessCheckRun(instId, taskId, userId, locale);
		this.authCheck = authCheck;
		// `authCheck` is unboxed here, so passing null throws a NullPointerException.
		if(authCheck) checkAccess();
	}
	protected abstract boolean checkAccess(AuthHelper helper) throws Exception;
	protected void onError(Exception e){
	}
	
	/**
	 * Order is not kept because a HashSet collects the ids. For example, ["A","B","A"] returns two
	 * elements in an unspecified order.
	 */
	protected String[] removeDuplication(String[] resIds){
		HashSet resIdSet = new HashSet();
		for(int i=0; i<resIds.length; i++) {
			resIdSet.add(resIds[i]);
		}
		String[] newResIds = new String[resIdSet.size()];
		resIdSet.toArray(newResIds);
		return newResIds;
	}
	
	protected void checkAccess() throws Exception {
		BigDecimal _insId = instId;
		// When a task id is given, it takes the place of the instance id for the authorization
		// lookup.
		if( taskId!=null)
			_insId = taskId;
		AuthHelper helper= new AuthHelper(_insId , userId);
		boolean isOk = checkAccess(helper);
		if(!isOk) 
			throw new	Exception(MessageHelper.getInstance().getMessage("B146",locale));
	}
	
	String [] actVersionViewSysType=null;
	/**
	 * `actVersionViewSysType` stays null when there is no instance or when the EXT_WF_USE_YN
	 * option is "Y". Otherwise it holds the split VERSION_SYS_TYPE attribute of the instance's
	 * activity model.
	 */
	protected void setVersionViewSysType() throws Exception {
		if ( instId==null || "Y".equals(CodeServiceUtil.findCode("CF_OPTIONS","EXT_WF_USE_YN"))) {
		} else {
			WorkItem item = WorkService.getInstance().findWorkItemByInstId(instId.intValue());
			WfactModel actModel = item.getActModel();
			if (StringHelper.evl(actModel.getAttribute("VERSION_SYS_TYPE"), null)!=null) {
				actVersionViewSysType = StringHelper.split(actModel.getAttribute("VERSION_SYS_TYPE"), true);
			}
		}
	}
	protected String[] getModelResources(CommonDAO commonDAO, String[] resIds) throws Exception {
		ResourceDAO dao = new ResourceDAO(commonDAO.getDBAssistant());
		CacheResultSet crs = dao.findParentResource(resIds, "S") ;
		// The array is sized from the row count before iterating, so it holds one SRC_ID for each
		// parent row of type "S".
		String[] parentResIds = new String[crs.getRowCount()];
		int index=0;
		while( crs.next() ) {
			parentResIds[index++] = crs.getString("SRC_ID");
		}
		return parentResIds;
	}
	protected void updateLastActionModelRes(CommonDAO commonDAO, IResourceManager resourceMgr, String[] modelResIds, String action) throws Exception {
		// LAST_ACTION is removed afterwards, but RES_ID keeps the last id written, so it remains
		// in `inHash` for later calls.
		inHash.put("LAST_ACTION", action);
		for( String id : modelResIds) {
			inHash.put("RES_ID",id);
			resourceMgr.updateLastAction(commonDAO, inHash);
		}
		inHash.remove("LAST_ACTION");
	}
	

}
