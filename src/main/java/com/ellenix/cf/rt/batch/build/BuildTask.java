/*
 * Timer task carrying a caller-supplied parameter map, which getStatus hands back as the same
 * object. getLogger takes its logger from a new DeployManager built on every call.
 */
package com.ellenix.cf.rt.batch.build;

import com.ellenix.cf.rt.deploy.DeployManager;

import java.util.HashMap;
import java.util.TimerTask;

import jspeed.base.log.Logger;

public class BuildTask extends TimerTask {

    public Logger getLogger() {
        return getDeployManager().getLogger();
    }

    public DeployManager getDeployManager() {
        return new DeployManager();
    }

    private static String loggerPreFix = "<BUILD> ";
    private HashMap inHash = null;


    public BuildTask(HashMap inHash) {
        this.inHash = inHash;
    }

    public HashMap getStatus() {
        return this.inHash;
    }

    public void run() {
    }
}
