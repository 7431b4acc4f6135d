package com.ellenix.cf.rt.batch.deploy.queue;

import com.ellenix.cf.util.CodeServiceUtil;

import java.math.BigDecimal;

/**
 * One deploy queue a system type: DeployTask hands run the request's INST_ID, DEPLOY_ID, USER_ID
 * and SYS_TYPE; the queue is named DEPLOY_QUEUE_<SYS_TYPE> and runs as many deploys at once as
 * Code(CF_OPTIONS, DEPLOY_QUEUE_COUNT_<SYS_TYPE>) says (1 without it). Named by
 * Code(CLASS_DEPLOY_RUN, GET_DEPLOY_QUEUE).
 */
public class SysTypeDeployQueueInfo extends AbstractDeployQueueInfo {

    public void run(BigDecimal instId, BigDecimal deployId, BigDecimal userId, String sysType) {
        setQueueName("DEPLOY_QUEUE_" + sysType);
        // The count is trimmed, so " 2 " gives 2. A value that is not a number throws
        // NumberFormatException. Example: SYS_TYPE "A" gives the queue DEPLOY_QUEUE_A.
        setConCurrentCount(Integer.parseInt(CodeServiceUtil.findCode("CF_OPTIONS", "DEPLOY_QUEUE_COUNT_" + sysType, "1").trim()));
    }
}
