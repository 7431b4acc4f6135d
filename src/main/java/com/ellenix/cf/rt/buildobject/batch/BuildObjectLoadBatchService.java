/*
 * Schedules, reschedules and unschedules build object load runs, one timer entry per institution
 * and deploy location. Each call builds its scheduler key from INST_ID and EXTRA_DEPLOY_LOC_ID in
 * the given map. insert and update wrap that same map in a BuildObjectLoadTask, which reads and
 * writes it when the timer fires. The inherited createScheduler, modifyScheduler and
 * removeScheduler hold the entries, and insert calls delete first to clear any schedule under the
 * same key before creating one.
 */
package com.ellenix.cf.rt.buildobject.batch;

import com.ellenix.cf.rt.batch.AbstractBatchService;
import com.ellenix.cf.rt.buildobject.BuildObjectMgr;
import com.ellenix.cf.util.ValidationHelper;

import java.util.HashMap;
import java.util.TimerTask;

import jspeed.base.log.Logger;

/**
 * BO Loader Batch Manager Class
 * 
 */
public class BuildObjectLoadBatchService extends AbstractBatchService {

	private String preFixKey = "BUILDOBJ_";
	private static BuildObjectLoadBatchService buildObjectLoadBatchManager = null;
	private static String loggerPreFix = "<BUILDOBJ> ";

	/**
	 * Lazily creates the shared instance on the first call; later calls return that same instance.
	 */
	public static BuildObjectLoadBatchService getInstance() {
		if (buildObjectLoadBatchManager == null) {
			buildObjectLoadBatchManager = new BuildObjectLoadBatchService();
		}

		return buildObjectLoadBatchManager;
	}

	/**
	 * Each call goes through a new BuildObjectMgr, because getBuildObjectMgr constructs a fresh
	 * manager every time it is called.
	 */
	public Logger getLogger() {
		return this.getBuildObjectMgr().getLogger();
	}

	public BuildObjectMgr getBuildObjectMgr() {
		return new BuildObjectMgr();
	}

	public void insert(HashMap inHash) throws Exception {

		ValidationHelper.validNull(inHash);

		String batchDate = (String) inHash.get("START_DT");
		// START_DT must be 14 characters long, which is the length of a yyyyMMddHHmmss value like
		// the one the task writes when START_DT is absent.
		ValidationHelper.validLength(batchDate, 14, "build object load start date is not valid");

		// STATUS C is set before the task receives the map; the task later sets P while the load
		// runs and A once it has finished.
		inHash.put("STATUS", "C");
		TimerTask timerTask = new BuildObjectLoadTask(inHash);
		// For example, INST_ID 7 and EXTRA_DEPLOY_LOC_ID 3 give the key BUILDOBJ_7_3; update and
		// delete build the same string, so all three methods address one entry.
		String key = preFixKey + inHash.get("INST_ID") + "_" + inHash.get("EXTRA_DEPLOY_LOC_ID");
		this.delete(inHash);

		this.getLogger().println(128, loggerPreFix + "Build Object Load Insert Batch Key=" + key);
		this.getLogger().println(4,
				loggerPreFix + "INST_ID / EXTRA_DEPLOY_LOC_ID=" + inHash.get("INST_ID") + " / "
						+ inHash.get("EXTRA_DEPLOY_LOC_ID") + " is on Scheduling");

		this.createScheduler(key, timerTask, this.getScheduleDate(batchDate));

		this.getLogger().println(4,
				loggerPreFix + "INST_ID / EXTRA_DEPLOY_LOC_ID=" + inHash.get("INST_ID") + " / "
						+ inHash.get("EXTRA_DEPLOY_LOC_ID") + " is on Scheduled");
	}

	/**
	 * Replaces the entry under the same key through modifyScheduler instead of removing it first
	 * as insert does; START_DT must again be 14 characters.
	 */
	public void update(HashMap inHash) throws Exception {

		String batchDate = (String) inHash.get("START_DT");
		ValidationHelper.validLength(batchDate, 14, "build object load day is not valid");

		inHash.put("STATUS", "C");
		TimerTask timerTask = new BuildObjectLoadTask(inHash);
		String key = preFixKey + inHash.get("INST_ID") + "_" + inHash.get("EXTRA_DEPLOY_LOC_ID");

		this.getLogger().println(128, loggerPreFix + "Build Object Load Update Batch Key=" + key);
		this.getLogger().println(4,
				loggerPreFix + "INST_ID / EXTRA_DEPLOY_LOC_ID=" + inHash.get("INST_ID") + " / "
						+ inHash.get("EXTRA_DEPLOY_LOC_ID") + " is on Scheduling");

		this.modifyScheduler(key, timerTask, this.getScheduleDate(batchDate));

		this.getLogger().println(4,
				loggerPreFix + "INST_ID / EXTRA_DEPLOY_LOC_ID=" + inHash.get("INST_ID") + " / "
						+ inHash.get("EXTRA_DEPLOY_LOC_ID") + " is on Scheduled");
	}

	public void delete(HashMap inHash) throws Exception {
		String key = preFixKey + inHash.get("INST_ID") + "_" + inHash.get("EXTRA_DEPLOY_LOC_ID");

		this.getLogger().println(128, loggerPreFix + "Build Object Load Delete Batch Key=" + key);
		this.removeScheduler(key);

		this.getLogger().println(4,
				loggerPreFix + "INST_ID / EXTRA_DEPLOY_LOC_ID=" + inHash.get("INST_ID") + " / "
						+ inHash.get("EXTRA_DEPLOY_LOC_ID") + " is UnScheduled");
	}
}
