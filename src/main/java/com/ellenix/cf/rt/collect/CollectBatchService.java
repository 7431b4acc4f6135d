/*
 * Schedules collect jobs. Each method builds the key COLLECT_ plus COLLECT_ID, and insert and
 * update wrap the given map in a CollectTask timed by START_DT. CollectManager calls these methods
 * with the same map it has just written to the database. All logging goes through the collect
 * logger of CollectService.
 */
package com.ellenix.cf.rt.collect;

import com.ellenix.cf.rt.batch.AbstractBatchService;
import com.ellenix.cf.rt.batch.collector.CollectTask;
import com.ellenix.cf.util.ValidationHelper;
import com.ellenix.cf.web.services.CollectService;

import java.util.HashMap;
import java.util.TimerTask;

import jspeed.base.util.DateHelper;

/**
 * Collect Batch Service Class
 * 
 */
public class CollectBatchService extends AbstractBatchService {

	private String preFixCollect = "COLLECT_";
	private static CollectBatchService collectBatchManager = null;

	public static CollectBatchService getInstance() {
		if (collectBatchManager == null) {
			collectBatchManager = new CollectBatchService();
		}

		return collectBatchManager;
	}

	public void insert(HashMap inHash) throws Exception {
		if ("I".equals(inHash.get("SCHEDULE_TYPE"))) {
			inHash.put("START_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
		}

		String batchDate = (String) inHash.get("START_DT");

		// START_DT must be 14 characters, the length of a yyyyMMddHHmmss value.
		ValidationHelper.validLength(batchDate, 14);

		// STATUS B is put into the map before the task is built around it.
		inHash.put("STATUS", "B");
		TimerTask timerTask = new CollectTask(inHash);
		// For example, COLLECT_ID 12 gives COLLECT_12, the same key that update and delete use.
		String key = preFixCollect + inHash.get("COLLECT_ID");

		CollectService.getInstance().getCollectLogger().println(128, "Collect Insert Batch Key=" + key);

		// Unlike BuildObjectLoadBatchService.insert, no removal runs before the entry is created.
		this.createScheduler(key, timerTask, this.getScheduleDate(batchDate));

		CollectService.getInstance().getCollectLogger().println(4, "Collect Batch Scheduled");
	}

	public void update(HashMap inHash) throws Exception {
		if ("I".equals(inHash.get("SCHEDULE_TYPE"))) {
			inHash.put("START_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
		}

		String batchDate = (String) inHash.get("START_DT");

		ValidationHelper.validLength(batchDate, 14);

		inHash.put("STATUS", "B");
		String key = preFixCollect + inHash.get("COLLECT_ID");
		TimerTask timerTask = new CollectTask(inHash);

		CollectService.getInstance().getCollectLogger().println(128, "Collect Update Batch Key=" + key);

		// Passes the new task and its date to modifyScheduler for the existing key.
		this.modifyScheduler(key, timerTask, this.getScheduleDate(batchDate));

		CollectService.getInstance().getCollectLogger().println(4, "Collect Batch Scheduled");
	}

	public void delete(HashMap inHash) throws Exception {
		String key = preFixCollect + inHash.get("COLLECT_ID");

		CollectService.getInstance().getCollectLogger().println(128, "Collect Delete Batch Key=" + key);

		this.removeScheduler(key);

		CollectService.getInstance().getCollectLogger().println(4, "Collect Batch UnScheduled");
	}
}
