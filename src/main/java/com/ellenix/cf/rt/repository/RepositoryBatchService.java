/*
 * Schedules, reschedules and unschedules repository collection tasks through the inherited
 * scheduler, keying each task as "REPOSITORY_" plus its COLLECT_ID. insert and update both go
 * through runReq, which sets the input's STATUS to "C", wraps the map in a RepositoryTask and
 * schedules it for a date derived from the current time; delete removes the same key. isScheduled
 * and getRunningTaskSize read each task's status map to decide whether a task still counts.
 */
package com.ellenix.cf.rt.repository;

import com.ellenix.cf.rt.batch.AbstractBatchService;
import com.ellenix.cf.rt.batch.repository.RepositoryTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;

import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

/**
 * The Class RepositoryBatchService.
 */
public class RepositoryBatchService extends AbstractBatchService {

    /** The key pre fix. */
    public static String keyPreFix = "REPOSITORY_";

    /** The repository batch service. */
    private static RepositoryBatchService repositoryBatchService = null;

    /** The logger pre fix. */
    private static String loggerPreFix = "<REPOSITORY> ";

    /** The logger. */
    private static Logger logger = LogService.getInstance().getLogger("cf.collect.log");

    /**
     * Gets the single instance of RepositoryBatchService.
     *
     * @return single instance of RepositoryBatchService
     */
    public static RepositoryBatchService getInstance() {
        // Lazily creates one shared instance on the first call, and later calls return that same
        // object.
        if (repositoryBatchService == null) {
            repositoryBatchService = new RepositoryBatchService();
        }
        return repositoryBatchService;
    }

    /*
     * (non-Javadoc)
     * @see com.ellenix.cf.rt.batch.AbstractBatchService#insert(java.util.HashMap)
     */
    @Override
    public void insert(HashMap _inHash) throws Exception {
        runReq(true, _inHash);
    }

    /*
     * (non-Javadoc)
     * @see com.ellenix.cf.rt.batch.AbstractBatchService#update(java.util.HashMap)
     */
    @Override
    public void update(HashMap _inHash) throws Exception {
        runReq(false, _inHash);
    }

    /*
     * (non-Javadoc)
     * @see com.ellenix.cf.rt.batch.AbstractBatchService#delete(java.util.HashMap)
     */
    @Override
    public void delete(HashMap _inHash) throws Exception {
        // The key is built the same way as getKey, so a COLLECT_ID of 15 gives "REPOSITORY_15",
        // the key runReq scheduled under.
        String key = keyPreFix + _inHash.get("COLLECT_ID");
        logger.println(128, loggerPreFix + "Repository Delete Batch Key=" + key);

        removeScheduler(key);
        logger.println(4, loggerPreFix + "COLLECT ID=" + _inHash.get("COLLECT_ID") + " is UnScheduled");
    }

    /**
     * Run req.
     *
     * @param _isI true to create the schedule, false to modify it
     * @param _inHash the in hash
     * @throws Exception the exception
     */
    protected void runReq(boolean _isI, HashMap _inHash) throws Exception {
        // The current time, as 14 digits from year down to second, is handed to getScheduleDate to
        // derive the run date.
        String batchDate = DateHelper.currentTime("yyyyMMddHHmmss");

        // STATUS is set before the task is built, so the task starts with "C", which
        // getRunningTaskSize does not count as running.
        _inHash.put("STATUS", "C");

        TimerTask timerTask = new RepositoryTask(_inHash);
        // COLLECT_ID must be present, since toString on a missing id throws before anything is
        // scheduled.
        String key = getKey(_inHash.get("COLLECT_ID").toString());

        logger.println(128, loggerPreFix + "Repository Batch Key=" + key);
        logger.println(4, loggerPreFix + "COLLECT ID=" + _inHash.get("COLLECT_ID") + " is on Scheduling");
        // True, from insert, creates a new schedule entry; false, from update, replaces the one
        // already held under the same key.
        if (_isI) {
            createScheduler(key, timerTask, getScheduleDate(batchDate));
        } else {
            modifyScheduler(key, timerTask, getScheduleDate(batchDate));
        }
        logger.println(4, loggerPreFix + "COLLECT ID=" + _inHash.get("COLLECT_ID") + " is on Scheduled");
    }

    /*
     * (non-Javadoc)
     * @see com.ellenix.cf.rt.batch.AbstractBatchService#isScheduled(java.lang.String)
     */
    @Override
    public boolean isScheduled(String _key) throws Exception {
        // Callers pass the bare collect id, which is prefixed here so that it matches the stored
        // key.
        _key = getKey(_key);
        boolean result = super.isScheduled(_key);

        if (result) {

            // The cast expects the entry under this key to be a RepositoryTask.
            HashMap batchMap = ((RepositoryTask)super.getBatchList().get(_key)).getStatus();

            String batchStatus = StringHelper.evl(batchMap.get("STATUS"), "");
            // A task whose status is "A" is removed and reported as not scheduled; if removal
            // throws, the earlier true result is returned instead.
            if (batchStatus.equals("A")) {
                try {
                    super.removeSchedulerNormal(_key);
                    return false;
                } catch (Exception ex) {
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Gets the running task size.
     *
     * @return the running task size
     */
    public int getRunningTaskSize() {
        int cnt = 0;

        HashMap batchMap = super.getBatchList();
        Iterator itKey = batchMap.keySet().iterator();

        String key;
        Object batchObj;
        HashMap batchInHash;
        String status;

        while (itKey.hasNext()) {
            key = (String)itKey.next();
            batchObj = batchMap.get(key);
            if (batchObj == null || batchObj instanceof RepositoryTask) {

                batchInHash = ((RepositoryTask)batchObj).getStatus();
                status = (String)batchInHash.get("STATUS");
                // A task is counted only when its status is set and is neither "A" nor "C"; for
                // example, statuses "C", "A", null and "X" give a count of 1.
                if (!("A".equals(status) || "C".equals(status) || StringHelper.isNull(status))) {
                    cnt++;
                }
            }

        }

        return cnt;
    }

    /**
     * Gets the key.
     *
     * @param _key the key
     * @return the key
     */
    public String getKey(String _key) {
        return keyPreFix + _key;
    }
}
