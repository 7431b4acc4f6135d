/*
 * Runs one shell on its own thread for a hook that supplies the parameter DAO. The constructor
 * builds the shell from the parameter map, run executes it and merges its results back into that
 * map, and getOutput formats a summary from the map afterwards.
 */
package com.ellenix.cf.rt.run.shell;

import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.run.shell.hook.ParallelScriptRunHook;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.express.util.DateUtil;

import java.util.HashMap;

import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.util.DateHelper;

public class ScriptRunTask extends Thread {
    public static final String RCS_ID = "$Id: $";

    Logger logger = LogService.getInstance().getLogger();
    ParallelScriptRunHook run;
    private HashMap inHash;
    private boolean isSuccess = false;
    private IShell shell;

    public AbstractShell getShell(){
        return (AbstractShell)shell;
    }

    public ScriptRunTask(ParallelScriptRunHook run, HashMap inHash) throws Exception {
        this.run = run;
        this.inHash = inHash;

        // A SrcBuildShell is created by reflection and initialised with the same map as both of
        // its parameter arguments; for any other BUILD_TYPE no shell is assigned.
        if(inHash.get("BUILD_TYPE").equals("S")){
            String className ="com.ellenix.cf.rt.run.shell.SrcBuildShell";
            shell = (IShell)Class.forName(className).newInstance();
            shell.init(logger, null, run.getParamDAO(), inHash,inHash, null);
        }
    }

    public HashMap getParam(){
        return inHash;
    }

    /**
     * isSuccess becomes true only when the shell reports success. Any exception instead marks
     * RESULT "F" in the map. Connectors tied to the map are closed in every case.
     */
    public void run() {
        try {
            if(shell.run()){
                this.isSuccess = true;
            }

            // Copies the shell's new parameters into inHash so getOutput and the caller see what
            // the shell recorded.
            inHash.putAll(((AbstractShell)shell).getNewParam());

        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            inHash.put("RESULT","F");
        }finally {

            ConnectorFactory.getInstance().allConnectorClose(inHash);

        }
    }




    public boolean isSuccess() throws Exception{
        return isSuccess;
    }


    /**
     * Needs RUN_START_DT in yyyyMMddHHmmssSSS form. It prints that time and the current time in
     * dotted form, then the console output or a blank line when none is stored.
     */
    public String getOutput() throws Exception {
        String result = "";

        result += "\n" + inHash.get("CONNECT_NAME") + "[" + inHash.get("TARGET_IP") + "]" + " " + inHash.get("BUILD_LOC") + " " + "is" + " " + ((isSuccess) ? "Success" : "Fail");
        result += "\n" + DateHelper.format(inHash.get("RUN_START_DT").toString(), "yyyyMMddHHmmssSSS", "yyyy.MM.dd HH:mm:ss:SSS") + " ~ " + DateUtil.getCurrentTime("yyyy.MM.dd HH:mm:ss:SSS")+"\n";

        result += ((inHash.get("BUILD_RESULT_CONSOLE") == null) ? "\n" : inHash.get("BUILD_RESULT_CONSOLE") + "\n");
        result += "==============================================\n";
        result += "==============================================";

        return result;
    }
}
