/*
 * Runs a build script against a result set of resources, in one of three ways. With BUILD_EACH_RES
 * "N" it runs once, using the first resource's fields. Otherwise it runs once per resource:
 * sequentially, or through a ParallelShellRun when the factory supplies one. insertHistory writes
 * the build log file and then closes the history record in a matching way.
 */
package com.ellenix.cf.rt.run.shell;

import com.ellenix.cf.util.StringUtil;

import java.net.Socket;
import java.util.HashMap;
import java.util.List;

import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

public class SrcBuildShell extends AbstractShell {
    public static final String RCS_ID = "$Id: SrcBuildShell.java,v 1.13 2019/07/08 04:53:40 devuser Exp $";

    protected void insertHistory(HashMap returnHash) throws Exception {

        makeBuildLogFile(returnHash);

        List sameBuildLogList = (List)scriptInfo.get("__SAME_LOG_SCRIPT_LIST");

        if(historyDAO == null) return;

        // Per-resource runs close their own record. Otherwise one shared record is closed with
        // RES_ID "-1", together with the same-log script list when the script info holds one.
        if("N".equals(scriptInfo.get("BUILD_EACH_RES"))) {
            returnHash.put("RES_ID"
                    , "-1");
            if (sameBuildLogList == null) {
                historyDAO.finishBuildLog(returnHash);
            }else{
                historyDAO.finishBuildLog(returnHash, sameBuildLogList);
            }
       } else {
            historyDAO.finishBuildLog(returnHash);
        }
    }






    public boolean run() throws Exception {

        if("N".equals(scriptInfo.get("BUILD_EACH_RES"))){
            
            if(rscRs != null && rscRs.next()) {
                HashMap rsInfo = (HashMap)rscRs.getMap();
                // Only the first row is copied; the single run then uses that resource's fields.
                StringUtil.setCommonValue(copyFields, rsInfo, getNewParam());
            }
            
            return super.run();
        }

        return runEach(getNewParam());
    }

    /**
     * Keys copied from each resource row into the run's parameters before a command is built or
     * run.
     */
    String[] copyFields = new String[]{
            "DEPLOY_ID", "COLLECT_ID"
            , "RES_ID", "RES_PATH", "RES_NAME", "TARGET_PATH"
            , "VERSION_ID", "DEV_VERSION_ID"
            , "COL1", "COL2", "COL3", "COL4", "COL5", "COL6", "COL7", "COL8", "COL9", "COL10"
    };


    public boolean runEach(HashMap inHash) throws Exception { // 리소스가 각각 존재하는 경우

        ParallelShellRun parallelShellRun =  BuildShellRunFactory.getInstance().getParallelShell(this, getScriptInfo());
        boolean isAllOK = true;

        // With no parallel runner, rows run one by one on the shared parameter map, which is
        // overwritten per row. A failure ends the loop unless PASS_DEPLOY_ERR in that map is "Y",
        // and any failure makes the result false.
        if (parallelShellRun == null) {
            while (rscRs != null && rscRs.next()) {

                HashMap rsInfo = (HashMap) rscRs.getMap();
                inHash.put("RUN_START_DT", DateHelper.currentTime("yyyyMMddHHmmssSSS"));

                StringUtil.setCommonValue(copyFields, rsInfo, inHash);

                String[] cmd = getCommand(inHash);
                boolean isOK = runOne(cmd, inHash);

                if (!isOK) {
                    isAllOK = false;

                    if (!"Y".equals(StringHelper.evl(inHash.get("PASS_DEPLOY_ERR"), ""))) {
                        break;
                    }
                }
            }
            return isAllOK;
        }else {

            // execute either returns true or throws, so a parallel failure surfaces as an
            // exception rather than false.
            isAllOK = parallelShellRun.execute();

            return isAllOK;
        }
    }


    
    public boolean runEachByParam(HashMap rsInfo) throws Exception { // 리소스 하나를 복사한 파라미터로 실행

        // Each call works on its own shallow copy of the parameters, so concurrent workers do not
        // overwrite each other's row fields or start times.
        HashMap inHash = (HashMap)getNewParam().clone();

        inHash.put("RUN_START_DT", DateHelper.currentTime("yyyyMMddHHmmssSSS"));
        StringUtil.setCommonValue(copyFields, rsInfo, inHash);

        boolean isOk = run(inHash);

        // A socket stored in the map under the Socket class name is closed once this row is done.
        if(inHash.containsKey(Socket.class.getName())){
            Socket socket  = (Socket)inHash.get(Socket.class.getName());

            socket.close();
        }


        return isOk;
    }


}
