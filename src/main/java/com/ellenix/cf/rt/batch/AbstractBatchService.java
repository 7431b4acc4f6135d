/*
 * Base for batch services that keep one static map from a string key to the TimerTask scheduled
 * under that key, shared by every instance and subclass. createScheduler and modifyScheduler give
 * each task its own non-daemon Timer and record it in the map. removeScheduler cancels a task and
 * forgets it, while removeSchedulerNormal only forgets it. getScheduleDate turns a 14-digit
 * timestamp string into the Date these schedulers take.
 */
package com.ellenix.cf.rt.batch;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import jspeed.base.util.DateHelper;

public abstract  class  AbstractBatchService {
    /**
     * Static, so keys are global across all subclasses, and two services using the same key
     * overwrite each other's entry.
     */
    private static HashMap batchMap = new HashMap();

    public HashMap getBatchList() {
        return batchMap;
    }

    public abstract void insert(HashMap hashMap) throws Exception;

    public abstract void update(HashMap hashMap) throws Exception;

    public abstract void delete(HashMap hashMap) throws Exception;

    public boolean isScheduled(String key) throws Exception {
        return batchMap.containsKey(key);
    }

    /**
     * The task goes into the map before it is scheduled. An earlier task under the same key is
     * replaced in the map but not cancelled, so it still fires.
     */
    public void createScheduler(String key, TimerTask timerTask, Date scheduleDate) throws Exception {
        try {
            // A non-daemon timer thread can keep the JVM from exiting while its task is pending.
            Timer tm = new Timer(false);
            batchMap.put(key, timerTask);
            tm.schedule(timerTask, scheduleDate);
        } catch (Exception e) {
            throw e;
        }
    }

    public void modifyScheduler(String key, TimerTask timerTask, Date scheduleDate) throws Exception {
        try {

            Timer timer = new Timer(false);

            // A pending task under this key is cancelled before the new one takes its place, so
            // only the new task fires.
            if (batchMap.containsKey(key)) {
                TimerTask cancelTimerTask = (TimerTask) batchMap.get(key);
                cancelTimerTask.cancel();
            }

            batchMap.put(key, timerTask);

            timer.schedule(timerTask, scheduleDate);

        } catch (Exception e) {
            throw e;
        }
    }

    public void removeScheduler(String key) throws Exception {
        try {
            if (batchMap.containsKey(key)) {
                TimerTask cancelTimerTask = (TimerTask) batchMap.get(key);
                cancelTimerTask.cancel();
                batchMap.remove(key);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Removes the entry without calling cancel, so a task that is still pending will still run.
     */
    public void removeSchedulerNormal(String key) throws Exception {
        try {
            if (batchMap.containsKey(key)) {
                TimerTask cancelTimerTask = (TimerTask) batchMap.get(key);
                batchMap.remove(key);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public Iterator getKeyIterator() {
        // This is a live view of the shared keys, so changing the map while iterating makes the
        // iterator throw ConcurrentModificationException.
        return batchMap.keySet().iterator();    
    }

    public Date getScheduleDate(String batchDate) {
        // Fixed positions of a yyyyMMddHHmmss string: characters 0-3 are the year and 4-5 the
        // month, then two each for day, hour, minute and second. Input shorter than 14 characters
        // throws StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        int year = Integer.parseInt(batchDate.substring(0, 4));
        int month = Integer.parseInt(batchDate.substring(4, 6));
        int day = Integer.parseInt(batchDate.substring(6, 8));
        int hour = Integer.parseInt(batchDate.substring(8, 10));
        int minute = Integer.parseInt(batchDate.substring(10, 12));
        int second = Integer.parseInt(batchDate.substring(12, 14));

        return DateHelper.toUtilDate(year, month, day, hour, minute, second);
    }
}
