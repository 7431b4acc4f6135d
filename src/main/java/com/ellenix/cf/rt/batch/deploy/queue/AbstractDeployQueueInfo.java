/*
 * Base type for a named deploy queue that holds a name and a concurrency limit, both set through
 * setters, and leaves the execution itself to subclasses through the abstract run.
 */
package com.ellenix.cf.rt.batch.deploy.queue;

import java.math.BigDecimal;

public abstract class AbstractDeployQueueInfo {

    protected String queueName = null;

    /**
     * Defaults to one, so a queue whose count is never set allows a single run at a time.
     */
    protected int conCurrentCount = 1;

    public void setQueueName(String name)
    {
        queueName = name;
    }

    public void setConCurrentCount(int count)
    {
        conCurrentCount = count;
    }

    abstract public void run(BigDecimal executeId, BigDecimal timeoutPeriod,
            BigDecimal failStopFlag, String pUserId);

    /**
     * 큐이름을 반환한다.
     * @return
     */
    public String getQueueName()
    {
        return queueName;
    }

    /**
     * 동시에 수행할 수를 반환한다.
     * @return
     */
    public int getConCurrentCount()
    {
        return conCurrentCount;
    }
}
