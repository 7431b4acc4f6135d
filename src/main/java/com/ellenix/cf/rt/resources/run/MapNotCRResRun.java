/*
 * Maps resources onto the instance from parallel arrays of resource id, version id, dev version id
 * and upload date. It skips the parent's select-list step, so there is no child expansion, no
 * already-mapped check and no setExtraInfo call. After the writability check, it passes the list
 * to the resource manager's not-CR mapping call. It then queues check-out and history rows, runs
 * the hooks and commits.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.CFAppInit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class MapNotCRResRun extends MapCRResRun {
    public static final String RCS_ID = "$Id: $";

    public MapNotCRResRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale) throws Exception {
        super(instId, taskId, userId, locale);
    }

    public MapNotCRResRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale, Boolean authCheck) throws Exception {
        super(instId, taskId, userId, locale, authCheck);
    }

    /**
     * The four arrays are parallel: entry i of each describes one resource, and each must be at
     * least as long as checkedResIds.
     */
    public void run(String chgType, String[] checkedResIds, String[] versionIds, String[] devVersionIds, String[] uploadDts) throws Exception {
        resourceDAO = new ResourceDAO();
        
        try {
            resourceDAO.begin();
            this.resourceDAO = resourceDAO ;
            this.chgType = chgType;
            this.bizIds = bizIds;
            this.groupIds = groupIds;
            this.checkedResIds = checkedResIds;
            inHash.put("CHG_TYPE",chgType);

            chkWritable(checkedResIds);

            ArrayList selectList = new ArrayList();
            for (int i = 0; i < checkedResIds.length; i++) {
                HashMap resInfo = new HashMap();
                resInfo.put("RES_ID", checkedResIds[i]);
                resInfo.put("VERSION_ID", versionIds[i]);
                resInfo.put("DEV_VERSION_ID", devVersionIds[i]);
                resInfo.put("UPLOAD_DT", uploadDts[i]);
                selectList.add(resInfo);
            }

            IResourceManager resourceMgr = CFAppInit.getResourceManager();
            resourceMgr.mappingSelectedResourceNotCRToInstanceWithChgType(resourceDAO, inHash, selectList);

        	// insertlog queues a check-out row per entry before the history rows; both stamp
        	// instance and user ids on the same entry maps.
        	insertlog(selectList);
        	insertHistory(selectList);
        	onEndMapCRResRun(selectList);
            onEndBeforeCommit(resourceDAO.getDBAssistant(), checkedResIds);
            resourceDAO.commit();
            onEndAfterCommit(checkedResIds);
        
        } catch (Exception e) {
        	resourceDAO.rollback();
        	onError(e);
            ExceptionHandler.handleException(e);//CF로그 관련 로직
            throw e;
        } finally {
            resourceDAO.close();
        }
    }

	/**
	 * Stamps instance and user ids onto each entry and queues the checkOutWithInstId statement,
	 * passing the list size to addBatch with each entry.
	 */
	protected void insertlog(ArrayList selectList) throws Exception {
        int length = selectList.size();
        for (int i = 0; i < length; i++) {
            HashMap historyHash = (HashMap)selectList.get(i);
            historyHash.put("INST_ID", instId);
            historyHash.put("USER_ID", userId);
    		resourceDAO.addBatch("cf.resources.adaptor.default.checkOutWithInstId", historyHash, length);
        }
    }
	
    @Override
    protected boolean checkAccess(AuthHelper helper) throws Exception {
        // Uses the external sync permission instead of the parent's two permissions.
        return   helper.isAccessable("OTHER_REP_SYNC_LIST_SELECT") ;
    }
}
