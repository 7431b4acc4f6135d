/*
 * Static helpers over Quartz schedulers chosen by trigger type. Most resolve "QuartzScheduler"
 * plus the type, falling back to "QuartzScheduler". They address a trigger as schedule id plus
 * "Trigger" in a group equal to the type, matching MMJobInfoLoader. The helpers add, delete,
 * pause, resume, interrupt and inspect jobs, pass immediate runs to RunNowJobMgr and create
 * ScheduleDAO instances behind IScheduleDAO.
 */
package com.ellenix.cf.schedule;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jspeed.base.log.LogService;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.schedule.JobIniPlugin;
import jspeed.base.util.schedule.SchedulerUtil;

import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.Trigger;

public class MMScheduleUtil {

    public static final String MMJOBGROUP = "MMJob";
	public static final String MMSCHEDULE_MODEL_KEY = "ScheduleInfo";

	/**
	 * Null until assigned, as MMJobInfoLoader.init does.
	 */
	public static Properties m_prop;


	/**
	 * Example: type "A" looks up "QuartzSchedulerA" first and returns the default scheduler only
	 * when that lookup gives null.
	 */
	public static Scheduler getScheduler(String scheduleName) throws Exception {

	    Scheduler sch = SchedulerUtil.getScheduler("QuartzScheduler"+scheduleName);
	    if(sch == null){
	        return SchedulerUtil.getScheduler("QuartzScheduler");
	    }else{
	        return sch;
	    }
	}

	/**
	 * MMJobInfoLoader.init writes this value into JobIniPlugin.JobThreadPool.Count.
	 */
	public static int getAllThreadCount(){
	    return 10;
	}


	/**
	 * Returns true only when a running context is found for the trigger and its job is
	 * interrupted. The job instance is cast to InterruptableJob, which MMJob implements.
	 */
	public static boolean interrupt(String trgId, String trgTpCd) throws Exception {
        JobExecutionContext jobContext =
            (JobExecutionContext)getCurrentlyExecutingJobNames(trgTpCd).get(trgId + "Trigger");
        if(jobContext != null){
            ((InterruptableJob)jobContext.getJobInstance()).interrupt();
            return true;
        }else{
            return false;
        }
	}

	public static int getTriggerState(String trgId, String trgGroupId) throws Exception {
	    return getScheduler(trgGroupId).getTriggerState(trgId + "Trigger", trgGroupId);
	}

	public static void pauseTrigger(String trgId, String trgGroupId) throws Exception {
	    getScheduler(trgGroupId).pauseTrigger(trgId + "Trigger", trgGroupId);
	}

	public static void resumeTrigger(String trgId, String trgGroupId) throws Exception {
	    getScheduler(trgGroupId).resumeTrigger(trgId + "Trigger", trgGroupId);
	}

	public static boolean isRunning(String trgId, String trgTpCd) throws Exception {
        JobExecutionContext jobContext =
            (JobExecutionContext)getCurrentlyExecutingJobNames(trgTpCd).get(trgId + "Trigger");
        if(jobContext != null){
            return true;
        }else{
            return false;
        }
	}

	/**
	 * Keys running contexts by trigger name only. If two contexts share a name, the later one in
	 * the list wins.
	 */
	public static HashMap getCurrentlyExecutingJobNames(String trgTpCd) throws Exception {
	    HashMap result = new HashMap();
	    List list = getScheduler(trgTpCd).getCurrentlyExecutingJobs();
	    for(int i = 0 ; i < list.size() ; i++){
	        JobExecutionContext context = (JobExecutionContext)list.get(i);
	        result.put(context.getTrigger().getName(),context);
	    }
	    return result;
	}

	/**
	 * Keyed by each trigger's full name, collected across every trigger group of the scheduler.
	 */
	public static Map getAllTriggers(String trgTpCd) throws Exception {
        HashMap result = new HashMap();

        Scheduler scheduler = getScheduler(trgTpCd);
        String[] groups = scheduler.getTriggerGroupNames();
        for (int i = 0; i < groups.length; i++) {
            String[] triggers = scheduler.getTriggerNames(groups[i]);

            for (int j = 0; j < triggers.length; j++) {
              Trigger trigger = scheduler.getTrigger(triggers[j], groups[i]);
              result.put(trigger.getFullName(),trigger);
            }
        }

        return result;
	}


	/**
	 * Logs and returns without scheduling when no scheduler resolves.
	 */
	public static void addJobSchedule(ScheduleModel job,String lang) throws Exception {

	    MMJobInfoLoader loader = new MMJobInfoLoader();
	    Scheduler sch = MMScheduleUtil.getScheduler(job.getTrgtype());
	    if(sch == null){
	        LogService.getInstance().getLogger().println(4,
	                "Schedule is null");
	        return;
	    }
	    JobIniPlugin.scheduleJob(sch, loader.getJobSchedulingBundle(job,lang), true);
	}

    /**
     * Missing keys in jobInfo reach RunNowJobMgr as null.
     */
    public static void runJob(Map jobInfo) throws Exception {
        RunNowJobMgr.getInstance().runNowJob((String)jobInfo.get("TRG_TP_CD"),
                (String)jobInfo.get("TRG_ID"),(String)jobInfo.get("CLASS_NM"),
                (String)jobInfo.get("SCHD_ID"), (String)jobInfo.get("SESS_USER_ID"),
                (String)jobInfo.get("SESS_LANG_TYPE"));
    }

	public static void addJobSchedule(Map jobInfo,String lang) throws Exception {
	    ScheduleModel job = new ScheduleModel();
	    job.mapping(jobInfo);
	    addJobSchedule(job,lang);
	}

	public static void deleteJob(Map jobInfo) throws Exception {
	    ScheduleModel job = new ScheduleModel();
	    job.mapping(jobInfo);
	    deleteJob(job);
	}

	/**
	 * Deletes the job named by the schedule id in the group equal to the trigger type, the same
	 * pair MMJobInfoLoader uses to create it.
	 */
	public static void deleteJob(ScheduleModel job) throws Exception {

	    Scheduler scheduler = MMScheduleUtil.getScheduler(job.getTrgtype());
	    if(scheduler == null){
	        LogService.getInstance().getLogger().println(4,
	                "Schedule is null");
	        return;
	    }
	    scheduler.deleteJob(job.getSchdid(),job.getTrgtype());
	}

	public static Date getNextFireDate(String scheduleId, String trgType) throws Exception {
	    Scheduler scheduler = getScheduler(trgType);
	    return SchedulerUtil.getNextFireTime(scheduler,scheduleId, trgType);
	}

	public static IScheduleDAO getDAO() throws Exception {
		return new ScheduleDAO();
	}

	public static IScheduleDAO getDAO(DBAssistant dba) throws Exception {
		return new ScheduleDAO(dba);
	}

	/**
	 * State codes map to labels, with -1 as "unscheduled", 4 as "running" and any other unlisted
	 * code as "unknown".
	 */
	public static String getJobStatusNm(String schdId, String trgTpCd) throws Exception{

        int jobState = MMScheduleUtil.getTriggerState(schdId, trgTpCd);
        if(jobState == Trigger.STATE_NORMAL){
            return "scheduled";
        }else if(jobState == Trigger.STATE_PAUSED){
            return "paused";
        }else if(jobState == Trigger.STATE_COMPLETE){
            return "complete";
        }else if(jobState == Trigger.STATE_ERROR){
            return "error";
        }else if(jobState == -1){
            return "unscheduled";
        } else if(jobState == 4){
            return "running";
        }else{
            return "unknown";
        }
	}
}
