/*
 * Rollback variant of the real build-deploy run. It supplies rollback copy runners for sources and
 * objects and flags the deploy's parameter hash with IS_ROLLBACK Y at init. On apply it clears the
 * apply date and records a discard. It keeps only the objects that can be restored, and it queries
 * copy sources once, then reuses them rewound to the first row.
 */
package com.ellenix.cf.rt.run;

import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.resources.ResourceVersionViewManager;
import com.ellenix.cf.rt.run.item.ObjCopyRun;
import com.ellenix.cf.rt.run.item.ObjRollbackRun;
import com.ellenix.cf.rt.run.item.SrcCopyRun;
import com.ellenix.cf.rt.run.item.SrcRollbackRun;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.CFAppInit;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;

public class RollbackDeployRun extends RealBuildDeployRun
{
    public static final String	RCS_ID	= "$Id: $";

    protected ObjCopyRun getObjCopyRun()
    {
        return new ObjRollbackRun(getLogger(),deployManager,backupManager,resourceMgr,historyDAO,inHash);
    }

    protected SrcCopyRun getSrcCopyRun()
    {
        return new SrcRollbackRun(getLogger(),deployManager,backupManager,resourceMgr,historyDAO,inHash);
    }

    protected void updateApplyDt() throws Exception
    {
        // APPLY_DT is set empty; the same map, with a change reason code added, then feeds the
        // discard update and the version history.
        HashMap newHash = new HashMap();
        newHash.put("APPLY_DT","");
        newHash.put("DEPLOY_ID",deployId);
        newHash.put("IS_ROLLBACK","Y");
        newHash.put("SYS_TYPE",inHash.get("SYS_TYPE"));
        newHash.put("INST_ID",instId);
        deployResultDAO.updateApplyByDeployId(newHash);

        newHash.put("CHANGE_REASON_CODE","1000");
        deployResultDAO.updateDiscardByDeployId(newHash);

        // resource list copy
        ResourceVersionViewManager.getInstance().saveResourceVersionViewDeployedHist(deployResultDAO.getDBAssistant(),
                newHash,getCopySources(),getDiscardSources());
    }

    protected void init(BigDecimal instId,BigDecimal deployId,BigDecimal userId,String sysType) throws Exception
    {
        // The flag is added after super.init returns, so inHash carries IS_ROLLBACK Y into the
        // copy runners and queries that receive it later.
        super.init(instId,deployId,userId,sysType);

        // Rollback 설정
        inHash.put("IS_ROLLBACK","Y");
    }
    
    protected void init(DBAssistant dba,BigDecimal groupId,BigDecimal instId,BigDecimal deployId,BigDecimal userId,String sysType)
            throws Exception
    {
        // Same as the other overload, for the group form of init.
        super.init(dba,groupId,instId,deployId,userId,sysType);

        // Rollback 설정
        inHash.put("IS_ROLLBACK","Y");
    }

    /**
     * Filters the parent's rows into a copy that shares only its field names. A row is kept if
     * IS_NEW is Y, if its change type is D, or if the CF_OPTIONS code OBJ_COMPILE_RESULT_ROLLBACK_
     * plus SYS_TYPE is Y. Otherwise it is kept only when FileManager.viewFile on its backup path
     * throws neither FileNotFoundException nor IOException. A null or empty list comes back
     * unchanged.
     */
    protected CacheResultSet getRunTimeCopyObjects() throws Exception
    {
        CacheResultSet copyObjList = super.getRunTimeCopyObjects();
        if(copyObjList == null || copyObjList.getRowCount() == 0)
            return copyObjList;
        CacheResultSet copyObjList1 = DBHelper.copyOnlyFieldName(copyObjList);
        boolean useNewCompileObj = "Y".equals(CodeServiceUtil.findCode("CF_OPTIONS",
                "OBJ_COMPILE_RESULT_ROLLBACK" + "_" + inHash.get("SYS_TYPE")));
        while(copyObjList.next())
        {
            HashMap map = (HashMap)copyObjList.getMap();
            String fromPath = PathHelper.getBackupObjFilePath(map);
            try
            {
                if((copyObjList.getString("IS_NEW") != null && "Y".equals(copyObjList.getString("IS_NEW")))
                        || CFAppInit.getResourceManager().isChgTypeD(copyObjList.getString("CHG_TYPE")))
                {
                    copyObjList1.addRow(copyObjList.getObjectArr());
                }
                else if(useNewCompileObj) // use the newly compiled object
                {
                    copyObjList1.addRow(copyObjList.getObjectArr());
                }
                else
                { // backup obj 있는 경우만 copy 처리한다.
                    FileManager.viewFile(fromPath);
                    copyObjList1.addRow(copyObjList.getObjectArr());
                }
            }
            catch(FileNotFoundException e)
            {
                // object 파일이 없다면 skip...
            }
            catch(IOException e)
            {
                // object 파일이 없다면 skip...
            }
        }

        // The source list had rows when the loop began, so this returns the filtered copy,
        // rewound, even if no row was kept.
        if(copyObjList == null || copyObjList.getRowCount() == 0)
        {
            return copyObjList; // 전체 엄
        }
        else
        {
            copyObjList1.initRow();
            return copyObjList1; // 일부 ...
        }
    }
    
    protected CacheResultSet getCopySources() throws Exception
    {
        // The first call runs the join query with CON1 empty and the deploy's parameters, then
        // marks new resources; later calls rewind the cached list.
        if(copyFileList == null)
        {
            HashMap params = new HashMap();
            params.put("CON1","");
            String queryKey = "cf.deploy.DeployResMapDAO.deployResources.join";

            copyFileList = deployResMapDAO.executeQuery(queryKey,QueryService.getInstance().getSQL(queryKey,params),inHash);
            calcNewResourceYN(copyFileList);
        }
        else
        {
            copyFileList.initRow();
        }
        return copyFileList;
    }
}
