/*
 * Turns ScheduleModel data into Quartz cron triggers and registers them. When batch mode is on,
 * init calls updateLog4Stop and loads every active schedule with its parameters. It schedules each
 * one, logging and skipping any that throw, then stores prop in MMScheduleUtil.m_prop.
 * getJobSchedulingBundle first validates the model and fills its cron fields according to the term
 * code. It then builds a JobDetail running MMJob with the model in its data map, and a CronTrigger
 * from getCronExpress with an optional start and end window.
 */
package com.ellenix.cf.schedule;

import com.ellenix.cf.util.CFOptionHelper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import jspeed.base.log.LogService;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;
import jspeed.base.util.schedule.IJobInfoLoader;
import jspeed.base.util.schedule.JobIniPlugin;

import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.xml.JobSchedulingBundle;

public class MMJobInfoLoader implements IJobInfoLoader {

	public static final String RCS_ID = "$Id: $";

	ArrayList list = new ArrayList();

	public List getJobsToSchedule(){
		return list;
	}

	public List getTriggerListeners(){
		ArrayList listenerList = new ArrayList();

		return listenerList;
	}
	public List getJobListeners() {
		ArrayList listenerList = new ArrayList();

		return listenerList;
	}

	public void shutdown(){

	}

	/**
	 * Wraps once past December: addMonth(10, 3) gives 13 - 12 = 1. Months 1 to 12 with a step up
	 * to 12 stay within 1 to 12.
	 */
	private int addMonth(int mm, int addmm) {
		int nextmm = mm + addmm;

		if ( nextmm > 12 )
			nextmm = nextmm - 12;

		return nextmm;
	}

	/**
	 * Mutates job in place, so the fields stored in the data map are the normalised ones. The job
	 * name is the schedule id and the group is the trigger type.
	 */
	public JobSchedulingBundle getJobSchedulingBundle(ScheduleModel job,String langType) throws Exception {

	    String today = DateHelper.format(new java.util.Date(), "yyyyMMddHHmmss");

	    if ( "*".equals(job.getSchdyyyy()) && "*".equals(job.getSchddd()) &&
	    		"*".equals(job.getSchdhh()) && "*".equals(job.getSchdmi()) &&
	    		"*".equals(job.getSchdmm()) && "*".equals(job.getSchdww()) )
			throw new Exception(" schedule setting eror");
	    // Dates are fixed-width yyyyMMddHHmmss strings, so string order is time order. An end date
	    // before now is rejected for every term except one-off.
	    if ( ("TERM_CU".equals(job.getSchdterm()) == false) &&
	    		(job.getSchdapplyenddttm() != null) &&
	    		(job.getSchdapplyenddttm().equals("") == false) &&
	    		(job.getSchdapplyenddttm().compareTo(today) < 0) )
	    	throw new Exception(" schedule date(" + job.getSchdapplyenddttm() + ") is past. ");

	    // Daily and weekly terms fire on any day of any month at second 0. Daily also sets weekday
	    // to "*", while weekly keeps the stored weekday.
	    if ( job.getSchdterm().equals("TERM_DD") || 
	    		job.getSchdterm().equals("TERM_WD") ) {
	    	job.setSchdyyyy("*");
	    	job.setSchdmm("*");
	    	job.setSchddd("*");
	    	job.setSchdss("0");

	    	if ( job.getSchdterm().equals("TERM_DD") )
	    		job.setSchdww("*");
	    } else if  ( job.getSchdterm().equals("TERM_MM") ) {
	    	job.setSchdyyyy("*");
	    	job.setSchdmm("*");
	    	job.setSchdww("*");
	    	job.setSchdss("0");
	    } else if  ( job.getSchdterm().equals("TERM_YY") ) {
	    	job.setSchdyyyy("*");
	    	job.setSchdww("*");
	    	job.setSchdss("0");
	    } else if  ( job.getSchdterm().equals("TERM_HY") ) {
	    	
	    	// Half-yearly: start month 3 gives "3,9", and start month 9 gives "9,3" because 15
	    	// wraps to 3.
	    	int cmm = Integer.parseInt(job.getSchdmm());
	    	job.setSchdmm(cmm + "," + addMonth(cmm, 6));
	    	job.setSchdww("*");
	    	job.setSchdss("0");
	    } else if  ( job.getSchdterm().equals("TERM_QT") ) {
	    	job.setSchdww("*");
	    	job.setSchdss("0");

	    	// Quarterly example: 11 then 2, 5 and 8, giving "11,2,5,8".
	    	int cmm = Integer.parseInt(job.getSchdmm());
	    	int mm1 = addMonth(cmm, 3);
	    	int mm2 = addMonth(mm1, 3);
	    	int mm3 = addMonth(mm2, 3);
	    	
	    	job.setSchdmm(cmm + "," + mm1 + "," + mm2 + "," + mm3);
	    } else if  ( job.getSchdterm().equals("TERM_YY") ) {
	    	job.setSchdyyyy("*");
	    	job.setSchdss("0");
	    } else if ( "TERM_CU".equals(job.getSchdterm()) ) { 
	    	// The one-off moment is concatenated as yyyyMMddHHmm00 and must not be earlier than
	    	// now. Weekday becomes "?" because a specific day is set.
	    	if ( today.compareTo(job.getSchdyyyy() + job.getSchdmm() + job.getSchddd() + 
	    			job.getSchdhh() + job.getSchdmi() + "00") > 0)
	    		throw new Exception("It cannot schedule because the time is past. ==> [" + job.getSchdyyyy() + 
	    				job.getSchdmm() + job.getSchddd() + job.getSchdhh() + job.getSchdmi() + "]  ");

	    	job.setSchdww( "?" );
	    	job.setSchdss( "0" );
	    } else if ( "TERM_XX".equals(job.getSchdterm()) ) { 
	    	// Split on spaces, the expression needs at least 6 fields, read as second, minute,
	    	// hour, day, month and weekday. A 7th field is the year; otherwise the year is emptied
	    	// so getCronExpress omits it.
	    	String cronexp[] = StringHelper.split(job.getCronexp(), " ");
	    	if ( cronexp.length < 6)
	    		throw new Exception(" schedule setting eror : invlid cron expression");

	    	job.setSchdss(cronexp[0]);
	    	job.setSchdmi(cronexp[1]);
	    	job.setSchdhh(cronexp[2]);
	    	job.setSchddd(cronexp[3]);
	    	job.setSchdmm(cronexp[4]);
	    	job.setSchdww(cronexp[5]);
	    	if ( cronexp.length == 7 )
	    		job.setSchdyyyy(cronexp[6]);
	    	else
	    		job.setSchdyyyy("");
	    }

        String group = job.getTrgtype();
        String jobName = "" + job.getSchdid();

        JobDetail detail = new JobDetail(jobName,group,MMJob.class);
        JobDataMap dataMap = new JobDataMap();
        dataMap.put(MMScheduleUtil.MMSCHEDULE_MODEL_KEY,job);
        detail.setJobDataMap(dataMap);

        // The trigger name, schedule id plus "Trigger", is the name MMScheduleUtil looks triggers
        // up by.
        CronTrigger trigger = new CronTrigger(job.getSchdid()+"Trigger", group);

        // A 14-character start date later than now is used as given, and an earlier one is
        // replaced by now. A 14-character end date bounds the trigger. One-off schedules get
        // neither.
        if ("TERM_CU".equals(job.getSchdterm()) == false) {
	        if (job.getSchdapplystdttm() != null && job.getSchdapplystdttm()
					.length() == 14) {
				if ( job.getSchdapplystdttm().compareTo(today) > 0 )
					trigger.setStartTime(DateHelper.toUtilDate(
							job.getSchdapplystdttm(), "yyyyMMddHHmmss"));
				else
					trigger.setStartTime(new java.util.Date());
	        }
	
	        if (job.getSchdapplyenddttm() != null && job.getSchdapplyenddttm()
					.length() == 14) {
					trigger.setEndTime(DateHelper.toUtilDate(job
							.getSchdapplyenddttm(), "yyyyMMddHHmmss"));
	        }
        }

        trigger.setCronExpression(getCronExpress(job));
        trigger.setJobName(jobName);
        trigger.setJobGroup(group);

        // The first fire time is only logged.
        Date ft = trigger.computeFirstFireTime(null);

        LogService.getInstance().getLogger().println(jobName + "'s firstFireTime=" + ft);

        Scheduler sch = MMScheduleUtil.getScheduler(job.getTrgtype());
        JobSchedulingBundle bundle = new JobSchedulingBundle();
        bundle.addTrigger(trigger);
        bundle.setJobDetail(detail);

        JobIniPlugin.scheduleJob(sch,bundle,true);

        return bundle;
	}

	/**
	 * A schedule that throws while mapping or scheduling is logged with its id and the loop moves
	 * on. The thread count written into prop comes from getAllThreadCount.
	 */
	public void init(Properties prop) throws Exception {

	    if ( CFOptionHelper.isRunBatch() == false) {
	    	LogService.getInstance().getLogger().println(4,
	    			"run_batch mode off. Never run All Batch Schedule.");
	    	return;
	    }

	    IScheduleDAO jobDao = MMScheduleUtil.getDAO();
	    jobDao.updateLog4Stop();

        ResultSet rs = jobDao.findActiveAll();

        while(rs.next()){
            ScheduleModel model = new ScheduleModel();
            try{
                HashMap paramMap = jobDao.getParamMap(rs.getString("SCHD_ID"));
                model.mapping(rs, paramMap);
                getJobSchedulingBundle(model,prop.getProperty("lang"));
            }catch(Exception e){
                LogService.getInstance().getLogger().println(
                        1, "[ERROR]" + model.getSchdid() + ":" +e.getMessage());
            }
        }

	    rs.close();

	    prop.put("JobIniPlugin.JobThreadPool.Count",
	            ""+MMScheduleUtil.getAllThreadCount());

	    MMScheduleUtil.m_prop = prop;

	    try{
	        if(jobDao != null) jobDao.close();
	    }catch(Exception e){}
	}


	/**
	 * Builds "ss mi hh dd MM ww [yyyy]", keeping "?" in only one of day and weekday. Both "*" sets
	 * weekday to "?", and a specific day with weekday "*" or "?" also sets weekday to "?". Any
	 * other weekday sets day to "?". Example: 0, 30, 2, day "*", month "*", weekday "MON" gives "0
	 * 30 2 ? * MON".
	 */
	private String getCronExpress(ScheduleModel model){


	    StringBuffer result = new StringBuffer("");
	    result.append(model.getSchdss());
	    result.append(" ");
	    result.append(model.getSchdmi());
	    result.append(" ");
	    result.append(model.getSchdhh());
	    result.append(" ");
	    String dd = model.getSchddd();
	    String ww = model.getSchdww();
	    if ( "*".equals(dd) && "*".equals(ww)){
            ww = "?";
	    } else if ("*".equals(ww) || "?".equals(ww)){
	        if("*".equals(dd) == false){
	            ww = "?";
	        }
	    } else {
	        dd = "?";
	    }
	    result.append(dd);
	    result.append(" ");
	    result.append(model.getSchdmm());
	    result.append(" ");
	    result.append(ww);
	    if ( model.getSchdyyyy().length() > 0){
            result.append(" ");
            result.append(model.getSchdyyyy());
	    }

	    LogService.getInstance().getLogger().println(128,
	            "***************"+model.getTrgid()+"."+model.getSchdid()+"'s cron tab : " + result.toString());
	    return result.toString();
	}

	public void afterSchedule() throws Exception {

	}
}
