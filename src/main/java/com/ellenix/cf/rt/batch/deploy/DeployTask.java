/*
 * Timer task that runs one build/deploy for its parameter map through a run class picked by
 * RunClassFactory. An optional queue class, named in code CLASS_DEPLOY_RUN/GET_DEPLOY_QUEUE,
 * supplies a queue name and a concurrency limit. Before running, the task registers with
 * QueueDeployChecker, and it leaves the queue in finally, both at the end of run and on cancel.
 * When auto rollback applies and the deploy fails, it marks the deploy for rollback and runs it
 * again on a copy with IS_ROLLBACK set to Y.
 */
package com.ellenix.cf.rt.batch.deploy;

import com.ellenix.cf.rt.batch.deploy.queue.AbstractDeployQueueInfo;
import com.ellenix.cf.rt.batch.deploy.queue.QueueDeployChecker;
import com.ellenix.cf.rt.run.IBuildDeployRun;
import com.ellenix.cf.rt.run.RunClassFactory;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.StringUtil;
import com.ellenix.cf.web.services.DeployService;

import java.util.HashMap;
import java.util.TimerTask;

import jspeed.admin.code.CodeService;
import jspeed.base.util.StringHelper;

public class DeployTask extends TimerTask {
    
    private HashMap inHash = null;
    /**
     * Set by exe and read by cancel to stop a run in progress. After a rollback starts, it holds
     * the rollback run.
     */
    IBuildDeployRun run = null;

    private String queueName = null;
    /**
     * Stays 1, and queueName stays null, when no queue class is configured or loading it fails. In
     * either case checkRunnable skips queueing.
     */
    private int conCurrentCount = 1;

    /**
     * taskJob
     *
     * @param inHash
     */
    public DeployTask(HashMap inHash) {
        this.inHash = inHash;

        String className = CodeService.getInstance().getCodeName(
                "CLASS_DEPLOY_RUN", "GET_DEPLOY_QUEUE");
        if (className == null || className.trim().equals("")) return;

        try {
            // The queue class needs a public no-argument constructor. Any reflection or queue
            // error is only logged.
            AbstractDeployQueueInfo queueInfo =
                    (AbstractDeployQueueInfo) Class.forName(className).newInstance();

            queueInfo.run(StringUtil.toBigDecimal(inHash.get("INST_ID")),
                    StringUtil.toBigDecimal(inHash.get("DEPLOY_ID")),
                    StringUtil.toBigDecimal(inHash.get("USER_ID")),
                    (String) inHash.get("SYS_TYPE"));

            this.queueName = queueInfo.getQueueName();
            this.conCurrentCount = queueInfo.getConCurrentCount();
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * get status
     *
     * @return
     */
    public HashMap getStatus() {
        return this.inHash;
    }

    /**
     * cancel Task
     *
     * @return boolean
     */
    public boolean cancel() {
        try {
            boolean result = super.cancel();
            // True means the task was cancelled before it ran.
            if (result) return result;

            // An already finished task reports false. A task still running has its run cancelled
            // and reports true.
            if ("A".equals(inHash.get("STATUS"))) return result;

            if (run != null) run.cancel();

            return true;
        } finally {
            QueueDeployChecker.remove(queueName, this);
        }
    }

    /**
     * run task
     */
    public void run() {
        try {
            this.inHash.put("STATUS", "P");
            this.inHash.put("RESULT", "");
            checkRunnable();

            // This shallow copy is taken after STATUS P and RESULT "" are set, so a rollback
            // starts from that state rather than from the failed one.
            HashMap copyInHash = (HashMap) this.inHash.clone();
            boolean autoRollback = false;

            /*
            자동 롤백 옵션
            1. is_select_for_rollback 가 Y 가 아닐 경우 (배포 롤백이 아닐 경우)
                2. 시스템별로 자동 Rollback 옵션 AUTO_ROLLBACK_WHEN_FAIL_{시스템명} 의 값이 Y 인 경우
             */
            if (!"Y".equals(StringHelper.evl(this.inHash.get("IS_ROLLBACK"), "")) &&
                    "Y".equals(CodeServiceUtil.findCode("CF_OPTIONS",
                    "AUTO_ROLLBACK_WHEN_FAIL_" + this.inHash.get("SYS_TYPE"), "N"))) {

                autoRollback = true;
            }

            exe(autoRollback);

            //Deploy 실패했을 시 is_select_for_rollback이 Y가 아닌경우 rollback 실행
            if (autoRollback) {
                if ("F".equals((String) this.inHash.get("RESULT"))) {

                    try {
                        HashMap paramMap = new HashMap();
                        paramMap.put("DEPLOY_ID", this.inHash.get("DEPLOY_ID"));
                        DeployService.getInstance().updateIsSelectForRollback(paramMap);

                        // From here on getStatus returns this copy, and cancel stops the rollback
                        // run.
                        copyInHash.put("IS_ROLLBACK", "Y");
                        this.inHash = copyInHash;
                        exe(false);
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        } finally {
            QueueDeployChecker.remove(queueName, this);
        }
    }

    /**
     * With autoRollback true, a failure leaves STATUS at P so the task still looks busy while the
     * rollback runs. The rollback call passes false, which lets its failure set A.
     */
    private void exe(boolean autoRollback) {
        try {
            run = RunClassFactory.getInstance().getBuildDeployRun(this.inHash);
            run.execute(StringUtil.toBigDecimal(inHash.get("INST_ID")),
                    StringUtil.toBigDecimal(inHash.get("DEPLOY_ID")),
                    StringUtil.toBigDecimal(inHash.get("USER_ID")),
                    (String) inHash.get("SYS_TYPE"));
            this.inHash.put("STATUS", "A");
        } catch (Exception e) {
            if (!autoRollback) this.inHash.put("STATUS", "A");
            this.inHash.put("RESULT", "F");
            this.inHash.put("MSG", e.getMessage());

            ExceptionHandler.handleException(e);
        }
    }

    private void checkRunnable() {
        if (queueName == null) return;

        try {
            // Gets the limit from the queue class; exceptions are logged and the deploy proceeds.
            QueueDeployChecker.isAddQueue(this.inHash, queueName, conCurrentCount, this);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }
}
