/*
 * Stage variant of the real build-deploy run. Applying only saves resource version history, with
 * the run's start date as apply date and IS_ROLLBACK N. Runtime copy objects are loaded once and
 * then reused.
 */
package com.ellenix.cf.rt.run;

import com.ellenix.cf.rt.resources.ResourceVersionViewManager;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;

public class StageBuildDeployRun extends RealBuildDeployRun
{
    public static final String	RCS_ID	= "$Id: $";

    protected void checkRunnable() throws Exception
    {
        super.checkRunnable();
    }

    protected void updateApplyDt() throws Exception
    {
        HashMap newHash = new HashMap();
        newHash.put("APPLY_DT",startDate);
        newHash.put("DEPLOY_ID",deployId);
        newHash.put("IS_ROLLBACK","N");
        newHash.put("SYS_TYPE",inHash.get("SYS_TYPE"));
        newHash.put("INST_ID",instId);

        // resource list copy
        ResourceVersionViewManager.getInstance().saveResourceVersionViewDeployedHist(deployResultDAO.getDBAssistant(),
                newHash,getCopySources(),getDiscardSources());
    }

    /**
     * Loads on the first call and rewinds on every call so callers read from the first row; a null
     * result stays null and is tried again on the next call.
     */
    protected CacheResultSet getCopyObjects() throws Exception
    {
        if(copyObjList == null)
        {
            copyObjList = getRunTimeCopyObjects();
        }
        if(copyObjList != null)
        {
            copyObjList.initRow();
        }
        return copyObjList;
    }
}
