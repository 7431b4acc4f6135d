/*
 * Job body that MMJob runs, can interrupt and reads a count from.
 */
package com.ellenix.cf.schedule;

public interface IMMJobNode {

    public void interrupt();

    public void run(ScheduleModel model) throws Exception;

    public long getCheckCount();

}
