/*
 * Starts a schedule job at once, outside its timed trigger, and tracks which schedule ids are
 * running that way. One shared instance keeps a map from schedule id to the running MMJob.
 * runNowJob builds a ScheduleModel and loads its parameters through the DAO. It refuses to start
 * if the id is already running, either locally or as reported by MMScheduleUtil, then registers
 * the job and runs it on a new thread or on the caller's thread. The id leaves the map when the
 * job ends, whether normally or by exception, or when interrupt is called.
 */
package com.ellenix.cf.schedule;

import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.express.server.helper.MessageHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jspeed.base.util.thread.IThreadPool;

import org.quartz.JobDataMap;

/**
 * 스케줄 job을 즉시 실행하고, 실행 중인 job 목록을 관리한다.
 */
public class RunNowJobMgr
{
	public static final String RCS_ID =
			        "$Id: $";
	/**
	 * Maps schedule id to the MMJob started for it here; puts and removes happen inside
	 * synchronized (jobList).
	 */
	HashMap jobList = new HashMap();
	private static RunNowJobMgr mm_instance;

	private RunNowJobMgr()
	{		
	};

	/**
	 * Lazy singleton; the method lock stops two first callers from each creating an instance.
	 */
	public static synchronized RunNowJobMgr getInstance()
	{
		if (mm_instance == null)
			mm_instance = new RunNowJobMgr();

		return mm_instance;
	}

	/**
	 * 즉시 실행 목록에 있는 job이면 해당 job에 interrupt를 걸고 목록에서 제거한다.
	 * 목록에 없으면 MMScheduleUtil을 통해 interrupt 한다.
	 */
	public void interrupt(String jobId) throws Exception {
		MMJob job = (MMJob)jobList.get(jobId);

		// An id not started through this manager is handed to MMScheduleUtil with a null second
		// argument.
		if (job == null) {
			MMScheduleUtil.interrupt(jobId, null);
		} else {
			job.interrupt();
			// Removing right after the interrupt frees the id for a new run, even before the job
			// thread's own finally clears it.
			removeJob(jobId);
		}
	}
	
	public void runNowJob(String type, String id, String className, String jobId, String exeUserId,
			String langType) throws Exception {
		// Defaults isThread to true, so the job runs asynchronously and this call returns at once.
		runNowJob(type, id, className, jobId, exeUserId, langType, true);
	}
	
	public void runNowJob(String type, String id, String className, String jobId, String exeUserId,
			String langType, boolean isThread) throws Exception {
		ScheduleModel sm = new ScheduleModel();
		sm.setSchdid(jobId);
		sm.setTrgid(id);
		sm.setClassName(className);
		sm.setRun_user(exeUserId);
		sm.setTrgtype(type);
		
		IScheduleDAO jDao = null;
		
		HashMap paramMap = null;
		
		try {
			jDao = MMScheduleUtil.getDAO();
			paramMap = jDao.getParamMap(jobId);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		} finally {
			// The DAO is closed even when the lookup throws.
			if (jDao != null)
				jDao.close();
		}
		
		sm.setParamMap(paramMap);
		runNowJob(sm, langType, isThread);
	}
	
	public void removeJob(String id) {
		synchronized (jobList) {
			this.jobList.remove(id);
		}
	}

	public void runNowJob(ScheduleModel sm, String langType, boolean isThread) throws Exception {
		MMJob job = new MMJob();
		JobDataMap jobDataMap = new JobDataMap();
		jobDataMap.put("ScheduleInfo", sm);
		// The check and the put share one lock, so two callers with the same schedule id cannot
		// both pass the check.
		synchronized (jobList) {
			if (isRunning(sm.getSchdid(), sm.getTrgtype()))
				throw new Exception(MessageHelper.getInstance().getMessage("B220", langType));

			jobList.put(sm.getSchdid(), job);
		}

		// With isThread false, run() executes on the caller's thread, and the id is already
		// removed from the map when this method returns.
		JobNowRunThread t = new JobNowRunThread(job, jobDataMap);
		if (isThread)
			t.start();
		else
			t.run();
	}

	public boolean isRunning(String schdId, String trgTpCd) throws Exception {
		// True if the id is in the local map or MMScheduleUtil reports it running; false only when
		// neither holds.
		if (jobList.get(schdId) == null && !MMScheduleUtil.isRunning(schdId, trgTpCd))
			return false;
		else 
			return true;
	}
	
	class JobNowRunThread extends Thread {
		MMJob job;
		Map info;
		IThreadPool pool;
		Date fireDate;

		public JobNowRunThread(MMJob job, Map jobDataMap) {
			this.job = job;
			this.info = jobDataMap;
		}

		public void run() {
			try {
				job.execute(info);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			} finally {
				// Runs in finally so the id is freed even when execute throws; that exception is
				// logged, not passed on.
				RunNowJobMgr.getInstance().removeJob(((ScheduleModel)info.get(
						"ScheduleInfo")).getSchdid());
			}

		}

	}
}
