/*
 * Discards the checkouts of a list of resources inside one database transaction and returns one
 * result map per discarded resource. run removes duplicate ids, gets one adaptor per id from
 * AdaptorFactory, and for each id rejects the whole batch when the resource is locked, has a
 * change reason code starting with 9, or passes resourceMgr.isCheckedOutNotLock. It then calls the
 * adaptor's discard and records a version view. After the loop, onAfterDiscard updates the parent
 * model resources, the transaction commits, and the hook methods let subclasses act at fixed
 * points. Any exception rolls back the whole batch and is rethrown, and the DAO is closed in every
 * case.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.resources.IResourceAdaptor;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.resources.ResourceVersionViewManager;
import com.ellenix.cf.rt.resources.adaptor.AdaptorFactory;
import com.ellenix.cf.rt.resources.type.UserActionType;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ValidationHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.express.server.helper.MessageHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.query.DBAssistant;

public class ResourceDiscardRun extends AbstractAccessCheckRun {

    
    public static final String RCS_ID="$Id: ResourceDiscardRun.java,v 1.7 2019/06/28 07:52:55 devuser Exp $";
    private Logger resourceLogger = new Logger("cf.resource.log");
    protected ResourceVersionViewManager resourceVersionViewMgr;
    
	protected String loggerPreFix="<RESOURCE> ";

	/**
	 * Set by run and shared with the hook methods and insertVersionView, so the hooks can rely on
	 * them only while run is in progress.
	 */
	protected CommonDAO commonDAO; 
	protected String[] resIds;
	protected IResourceManager resourceMgr;
	public Logger getLogger() {
		return resourceLogger;
	}	    
    
    public ResourceDiscardRun(BigDecimal instId, BigDecimal taskId,
            BigDecimal userId, String locale) throws Exception {
        super(instId, taskId, userId, locale);
    }

    public ResourceDiscardRun(BigDecimal instId, BigDecimal taskId,
            BigDecimal userId, String locale, Boolean authCheck) throws Exception {
        super(instId, taskId, userId, locale, authCheck);
    }
    
    public HashMap[] run(String[] resIdList) throws Exception{
        CacheResultSet crset = null;
        try{
            resourceMgr = CFAppInit.getResourceManager();
            resourceVersionViewMgr = ResourceVersionViewManager.getInstance();
            setVersionViewSysType();
            commonDAO = new CFCommonDAO();
            // Everything from here to commit, including the hooks that receive commonDAO or its
            // DBAssistant, runs in this one transaction.
            commonDAO.begin();
            resIds = removeDuplication(resIdList);
            ArrayList discardList = new ArrayList();
            HashMap tempResMap = new HashMap();
            
            getLogger().println(4, loggerPreFix+"********************************");
            getLogger().println(4, loggerPreFix+"* DISCARD START");
            // The factory also fills tempResMap, which the loop reads under resId plus
            // _CHANGE_REASON_CODE and _RES_PATH_NAME. The loop pairs adaptors[i] with resIds[i] by
            // position, so the array must follow resIds order.
            IResourceAdaptor[] adaptors = AdaptorFactory.getInstance().getAdaptors(commonDAO, resIds, tempResMap);
            int discardSize = adaptors.length;
            getLogger().println(4, loggerPreFix+"* DISCARD SIZE = " + discardSize);
            onBeforeDiscard();
            for (int i = 0; i < discardSize; i++) {
                ValidationHelper.validNull(resIds[i], "DISCARD RESOURCE ID IS NULL");
                // inHash is reused for every resource, so RES_ID is overwritten on each pass while
                // keys such as SRC_ID and IS_LOCK stay from the previous pass.
                inHash.put("RES_ID", resIds[i]);
                HashMap lockCheck = adaptors[i].isLock(commonDAO, inHash);
                // A non-null result means the resource is locked. The message names its document
                // number, resource name and checkout user, and throwing here rolls back the
                // discards already done earlier in this batch.
                if (lockCheck != null){
                	String msg = MessageHelper.getInstance().getMessage("B153", locale) + " [" + lockCheck.get("DOC_NO") + "]" + "[" + lockCheck.get("RES_NAME") + "]" + "[" + lockCheck.get("CHECKOUT_USER_NM") + "-" + lockCheck.get("CHECKOUT_USER_LOGIN_ID") + "]";
                	getLogger().println(2, loggerPreFix+"* "+msg);
                	getLogger().println(4, loggerPreFix+"* DISCARD IS TERMINATED");
                	getLogger().println(4, loggerPreFix+"********************************");
                    throw new Exception(msg);
                }
                
				// A missing code entry for this id ends the run with a NullPointerException and a
				// rollback.
				if(((String)tempResMap.get(resIds[i]+"_CHANGE_REASON_CODE")).startsWith("9")){
					 String msg = "[" + (String)tempResMap.get(resIds[i]+"_RES_PATH_NAME") + "]" + MessageHelper.getInstance().getMessage("B229", locale);
					 getLogger().println(2, loggerPreFix+"* "+ msg);
					 getLogger().println(4, loggerPreFix+"* CHECKOUT IS TERMINATED");
					 getLogger().println(4, loggerPreFix+"********************************");
				    throw new Exception(msg);
				}
				
                inHash.put("SRC_ID", resIds[i]);
                inHash.put("IS_LOCK", "Y");
                getLogger().println(4, loggerPreFix+"* CHECKOUT RESOURCE ID="+ resIds[i]);
                getLogger().println(4, loggerPreFix+"* CHECKOUT USER="+ userId);
                // A snapshot of inHash, so that the adaptor and insertVersionView keep this
                // resource's values after inHash is overwritten on the next pass.
                HashMap newHash = new HashMap();
                newHash.putAll(inHash);
                // When this check is true, the message takes the resource name from findResource
                // with the current inHash, and the batch is rejected.
                if (resourceMgr.isCheckedOutNotLock(newHash)){
                	String msg = "[" + DBHelper.cacheResultSet2HashMap(resourceMgr.findResource(inHash)).get("RES_NAME") + "]" + MessageHelper.getInstance().getMessage("B213", locale);
                	getLogger().println(2, loggerPreFix+"* "+msg);
                	getLogger().println(4, loggerPreFix+"* DISCARD IS TERMINATED");
                	getLogger().println(4, loggerPreFix+"********************************");
                    throw new Exception(msg);
                }
                // Results are collected in loop order, so the returned array matches the order of
                // the processed ids.
                discardList.add(adaptors[i].discard(commonDAO, newHash));
                insertVersionView(newHash);
            }
            onAfterDiscard();
            HashMap[] returnHashMap = new HashMap[discardList.size()];
            discardList.toArray(returnHashMap);
            getLogger().println(4, loggerPreFix+"* DISCARD END");
            getLogger().println(4, loggerPreFix+"********************************");
            // onEndBeforeCommit still runs inside the transaction, while onEndAfterCommit runs
            // only after the commit succeeds.
            onEndBeforeCommit(commonDAO.getDBAssistant(), returnHashMap);
            commonDAO.commit();
            onEndAfterCommit(returnHashMap);
            return returnHashMap;
        } catch (Exception e) {
        	// Rolls back every discard in the batch; onError runs after the rollback, and the
        	// original exception is rethrown.
        	commonDAO.rollback();
            ExceptionHandler.handleException(e);
            onError(e);
            getLogger().println(2, loggerPreFix+"* DISCARD IS TERMINATED BY FOLLOWING CAUSE="+e.getMessage());
            getLogger().println(4, loggerPreFix+"********************************");
            throw e;
        } finally{
            if (crset != null){
            	try{
            		crset.close();
            	}catch (Exception e) {
				}
            }
            commonDAO.close();
        }
    }

    
    protected void insertVersionView(HashMap map) throws Exception{
        // When no version-view system type is set, no version view is recorded.
        if (actVersionViewSysType == null) return;
        resourceVersionViewMgr.saveResourceVersionViewByResId(commonDAO.getDBAssistant(), map, actVersionViewSysType, false);
    }
    
    protected void onEndAfterCommit(HashMap[] returnHashMap) {
        
    }
    
    protected void onEndBeforeCommit(DBAssistant dbAssistant, HashMap[] returnHashMap) {
        
    }

    /**
     * For each model (parent) resource of the discarded ids, records DISCARD as the last action
     * and writes back an emptied upload date and version ids with change type D. It reuses inHash,
     * so afterwards RES_ID holds the last parent id.
     */
    protected void onAfterDiscard() throws Exception {
        String[] parResIds = getModelResources(commonDAO, resIds);
        updateLastActionModelRes(commonDAO, resourceMgr, parResIds, UserActionType.DISCARD.getValue());
        inHash.put("COMPLETE_TYPE", "DISCARD");
        inHash.put("CHG_TYPE", "D");
        inHash.put("LAST_ACTION", UserActionType.DISCARD.getValue());
        inHash.put("UPLOAD_DT", "");
        inHash.put("VERSION_ID", "");
        inHash.put("DEV_VERSION_ID", "");
        ResourceDAO resDAO = new ResourceDAO(commonDAO.getDBAssistant());
        for (String parResId : parResIds){
            inHash.put("RES_ID", parResId);
            resDAO.updateCheckInResourceToInstance(inHash);
            CFAppInit.getResourceManager().updateChgType(commonDAO, inHash);
        }
        // LAST_ACTION is removed so it does not carry into later uses of inHash; the other keys
        // set here remain.
        inHash.remove("LAST_ACTION");
    }

    protected void onBeforeDiscard() throws Exception {
        
    }

    /**
     * Discarding requires the same CHECK_OUT permission as checkout.
     */
    @Override
    protected boolean checkAccess(AuthHelper helper) throws Exception {
        return helper.isAccessable("CHECK_OUT");
    }
    
}
