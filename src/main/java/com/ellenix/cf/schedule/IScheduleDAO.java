/*
 * Persistence contract for schedules, their parameters and run logs. MMJob calls isRunning and
 * startJob before a run, finishJob after it, and close after each. MMJobInfoLoader calls
 * updateLog4Stop, findActiveAll and getParamMap at startup.
 */
package com.ellenix.cf.schedule;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;

public interface IScheduleDAO {

    public int insert(HashMap schdHash) throws Exception;
    public int insertParam(List paramList) throws Exception;
    public int update(HashMap schdHash) throws Exception;
    public int updateActiveYN(HashMap schdHash) throws Exception;
    public int delete(HashMap schdHash) throws Exception;
    public int deleteParam(HashMap schdHash) throws Exception;
    public CacheResultSet findParamObj(HashMap schdHash) throws Exception;
    public HashMap getParamMap(String schdId) throws Exception;
    public void close();

    public boolean isRunning(String scopeTailSeq, String schdTpCd, String schdCd) throws Exception;
    public void startJob(HashMap schdHash) throws Exception;
    /**
     * MMJob passes checkCount -1 and a non-null err for a failed run, and the node's count with
     * null for a successful one.
     */
    public void finishJob(long checkCount, String schdTpCd, String schdCd, String startDt, Exception err) throws Exception;
    public void updateLog4Stop() throws Exception;
    public ResultSet findActiveAll() throws Exception;
}
