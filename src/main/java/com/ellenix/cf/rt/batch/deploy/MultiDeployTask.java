/*
 * Timer task wrapping a MultiBuildDeployRun, which RunClassFactory creates in the constructor, so
 * a factory error stops the task from being built. run records STATUS P, then A, with RESULT F and
 * MSG on failure. Cancelling a task that has already started stops the wrapped run.
 */
package com.ellenix.cf.rt.batch.deploy;

import com.ellenix.cf.rt.run.MultiBuildDeployRun;
import com.ellenix.cf.rt.run.RunClassFactory;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

public class MultiDeployTask extends TimerTask {
    public static final String RCS_ID = "$Id: $";

    private HashMap inHash = null;
    MultiBuildDeployRun run = null;

    /**
     * taskJob
     *
     * @param inHash
     */
    public MultiDeployTask(HashMap inHash) throws Exception {
        this.inHash = inHash;
        this.run = RunClassFactory.getInstance().getMultiBuildDeployRun(this.inHash);
    }

    /**
     * Delegates to the run, so it reflects the run's current list.
     */
    public List getDeployList() {
        return run.getDeployList();
    }

    /**
     * get status
     *
     * @return
     */
    public HashMap getStatus() {
        return this.inHash;
    }

    public MultiBuildDeployRun getRun() {
        return run;
    }

    /**
     * cancel Task
     *
     * @return boolean
     */
    public boolean cancel() {
        // False means the task had already started, so the run in progress is cancelled, and true
        // is returned in every case.
        boolean result = super.cancel();

        if (result) return result;

        if (run != null) run.cancel();

        return true;
    }

    /**
     * run task
     */
    public void run() {

        this.inHash.put("STATUS", "P");
        this.inHash.put("RESULT", "");

        try {
            run.execute();
            this.inHash.put("STATUS", "A");
        } catch (Exception e) {
            this.inHash.put("STATUS", "A");
            this.inHash.put("RESULT", "F");
            this.inHash.put("MSG", e.getMessage());

            ExceptionHandler.handleException(e);
        }
    }

}
