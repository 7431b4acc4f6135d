/*
 * Schedules, reschedules and cancels timer-driven build tasks, one per build id, through the
 * scheduler methods inherited from the base batch service. insert and update both take START_DT,
 * or the current time when SCHEDULE_TYPE is I, and check its length. They set STATUS to B and wrap
 * the map in a BuildTask under the key BUILD_ plus BUILD_ID. insert creates the schedule and
 * update modifies it. delete removes the schedule under the same key, so all three must build that
 * key the same way.
 */
package com.ellenix.cf.rt.build;

import com.ellenix.cf.rt.batch.AbstractBatchService;
import com.ellenix.cf.rt.batch.build.BuildTask;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.util.ValidationHelper;

import java.util.HashMap;
import java.util.TimerTask;

import jspeed.base.log.Logger;
import jspeed.base.util.DateHelper;

public class BuildBatchService extends AbstractBatchService {

  /**
   * Joined with BUILD_ID to form the scheduler key; for example, build 42 is scheduled under
   * BUILD_42.
   */
  private String preFixDeploy = "BUILD_";

  private static BuildBatchService buildBatchManager = null;
  private static String loggerPreFix = "<BUILD> ";

  /**
   * Lazily creates the shared instance on first call and returns that same instance on later
   * calls.
   */
  public static BuildBatchService getInstance() {
    if (buildBatchManager == null) {
      buildBatchManager = new BuildBatchService();
    }
    return buildBatchManager;
  }

  public Logger getLogger() {
    return getDeployManager().getLogger();
  }
  
  /**
   * Each call builds a new DeployManager, which this class uses only to reach its logger.
   */
  public DeployManager getDeployManager(){
    return new DeployManager();
  }
  
  public void insert(HashMap inHash) throws Exception {
    ValidationHelper.validNull(inHash);
    // For immediate runs the start date is the current time, so the task is scheduled for now
    // rather than for a supplied date.
    if("I".equals(inHash.get("SCHEDULE_TYPE"))) inHash.put("START_DT",DateHelper.currentTime("yyyyMMddHHmmss"));
    
    String batchDate = (String)inHash.get("START_DT");
    
    // Checks START_DT against the 14 characters of the yyyyMMddHHmmss pattern before
    // getScheduleDate converts it.
    ValidationHelper.validLength(batchDate,14,"build start date is not valid");
    
    // STATUS B is written into the same map that the BuildTask below receives.
    inHash.put("STATUS", "B");
    
    TimerTask timerTask = new BuildTask(inHash);
    String key = preFixDeploy + inHash.get("BUILD_ID");

    getLogger().println(128, loggerPreFix + "Build Insert Batch Key="+ key);
    getLogger().println(4, loggerPreFix + "BUILD ID=" + inHash.get("BUILD_ID") + " is on Scheduling");
    createScheduler(key, timerTask, getScheduleDate(batchDate));
    getLogger().println(4, loggerPreFix + "BUILD ID=" + inHash.get("BUILD_ID") + " is on Scheduled");
  }

  public void update(HashMap inHash) throws Exception {
    if("I".equals(inHash.get("SCHEDULE_TYPE"))) inHash.put("START_DT",DateHelper.currentTime("yyyyMMddHHmmss"));
    
    String batchDate = (String)inHash.get("START_DT");
    
    ValidationHelper.validLength(batchDate,14,"build day is not valid");
    
    inHash.put("STATUS", "B");
    
    TimerTask timerTask = new BuildTask(inHash);
    String key = preFixDeploy + inHash.get("BUILD_ID");

    getLogger().println(128, loggerPreFix + "Build Update Batch Key="+ key);
    getLogger().println(4, loggerPreFix + "BUILD ID=" + inHash.get("BUILD_ID") + " is on Scheduling");
    modifyScheduler(key, timerTask, getScheduleDate(batchDate));
    getLogger().println(4, loggerPreFix + "BUILD ID=" + inHash.get("BUILD_ID") + " is on Scheduled");
  }
  
  public void delete(HashMap inHash) throws Exception {

    // Must match the key built in insert and update, or the scheduled task is not found.
    String key = preFixDeploy + inHash.get("BUILD_ID");

    getLogger().println(128, loggerPreFix + "Build Delete Batch Key="+ key);
    removeScheduler(key);
    getLogger().println(4, loggerPreFix + "BUILD ID=" + inHash.get("BUILD_ID") + " is UnScheduled");
  }
}
