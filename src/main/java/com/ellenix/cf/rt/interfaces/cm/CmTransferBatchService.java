package com.ellenix.cf.rt.interfaces.cm;

import com.ellenix.cf.rt.batch.AbstractBatchService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;

import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

/**
 * AbstractBatchService를 상속 받아서 인터페이스를 구현한다.
 * CmTransferBatchService 에서는 AbstractBatchService에서 구현한 멤버를 오버라이딩 하여 사용한다.
 */
public class CmTransferBatchService extends AbstractBatchService {

    public static String keyPreFix = "CM_TRAN_";
    /**
     * Set lazily by getInstance; runReq schedules through this instance, so runReq needs
     * getInstance to have been called before.
     */
    private static CmTransferBatchService service = null;
    private static String loggerPreFix = "<CM_TRANSFER> ";
    private static Logger logger = LogService.getInstance().getLogger("cf.user.log");

    public CmTransferBatchService() {
    }

    public static synchronized CmTransferBatchService getInstance() {
        if (service == null) {
            service = new CmTransferBatchService();
        }
        return service;
    }

    @Override
    public void delete(HashMap inHash) throws Exception {
        // The raw key is REP_SEND_LOC_ID + "_" + COLLECT_ID, so for location 3 and collect 7 the
        // stored key is "CM_TRAN_3_7".
        String key = getKey(inHash.get("REP_SEND_LOC_ID") + "_" + inHash.get("COLLECT_ID"));
        logger.println(128, loggerPreFix + "Repository Delete Batch Key=" + key);
        removeScheduler(key);
        logger.println(4, loggerPreFix + "COLLECT ID=" + inHash.get("COLLECT_ID") + " is UnScheduled");
    }

    protected void runReq(HashMap inHash) throws Exception {
        String batchDate = DateHelper.currentTime("yyyyMMddHHmmss");
        // Status "C" is among the states getRunningTaskSize never counts as running.
        inHash.put("STATUS", "C");
        TimerTask timerTask = new CMTransferTask(inHash);
        String key = getKey(inHash.get("REP_SEND_LOC_ID") + "_" + inHash.get("COLLECT_ID"));
        logger.println(128, loggerPreFix + "Repository Batch Key=" + key);
        logger.println(4, loggerPreFix + "COLLECT ID=" + inHash.get("COLLECT_ID") + " is on Scheduling");
        // isScheduled adds the prefix itself, so it gets the raw key; passing the prefixed key
        // would look up "CM_TRAN_CM_TRAN_...".
        if (isScheduled(inHash.get("REP_SEND_LOC_ID") + "_" + inHash.get("COLLECT_ID"))) {
            // An existing schedule for the same location and collect is replaced, not duplicated.
            service.modifyScheduler(key, timerTask, getScheduleDate(batchDate));
        } else {
            service.createScheduler (key, timerTask, getScheduleDate(batchDate));
        }
        logger.println(4, loggerPreFix + "COLLECT ID=" + inHash.get("COLLECT_ID") + " is on Scheduled");
    }

    /**
     * 해당 Task가 Scheduling 되었는지 확인한다.
     * @param pKey 해당 Task의 Key
     * @return 해당 Task가 Scheduling 되었는지 여부
     * @throws Exception
     */
    @Override
    public boolean isScheduled(String pKey) throws Exception {
        // Callers pass the raw key; the prefix is added only here.
        String key =getKey(pKey);
        boolean result = super.isScheduled(key);
        if(result) {
            // Assumes every scheduled entry under this prefix is a CMTransferTask; any other type
            // gives a ClassCastException.
            HashMap batchMap = ((CMTransferTask)super.getBatchList().get(key)).getStatus();
            String batchStatus = StringHelper.evl(batchMap.get("STATUS"),"");
            // A task in status "A" is removed here, so the caller sees it as not scheduled and
            // creates a new one.
            if(batchStatus.equals("A")) {
                try {
                    super.removeSchedulerNormal(key);
                    result = false;
                }catch(Exception e) {
                    // If removal fails, the old task is still reported as scheduled, so runReq
                    // modifies it instead of creating a new one.
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 실행중인 TaskDetail의 상태를 리턴한다.
     * @param key
     * @return
     * @throws Exception
     */
    public String getTaskDetailStatus(String key)throws Exception {
        CMTransferTask task = (CMTransferTask)super.getBatchList().get(getKey(key));
        if(task==null) {
            // An unknown key returns an empty string, not null.
            return "";
        }
        return task.getCountStatus();
    }

    @Override
    public void insert(HashMap inHash) throws Exception {
        runReq(inHash);
    }

    @Override
    public void update(HashMap inHash) throws Exception {
        runReq(inHash);
    }

    /**
     * 현재 동작 중인(running) Batch의 전체 개수를 추출한다.
     * 상태정보가 'A', 'C'가 아니고, null이 아닌 경우 실행되는 것으로 계산한다.
     * @return 동작 중인 Batch 개수
     */
    public int getRunningTaskSize() {
        int cnt = 0;
        HashMap batchMap = super.getBatchList();
        Iterator itKey = batchMap.keySet().iterator();
        while (itKey.hasNext()) {
            String key = (String) itKey.next();
            Object batchObj = batchMap.get(key);
            // A null entry passes this test and then throws NullPointerException on the getStatus
            // call below.
            if (batchObj == null || (batchObj instanceof CMTransferTask)) {
                HashMap batchInHash = ((CMTransferTask) batchObj).getStatus();
                String status = (String) batchInHash.get("STATUS");
                // 상태가 'A', 'C'가 아니면서 상태정보가 있는 경우에 실행되는 것임.
                if (!"A".equals(status) && !"C".equals(status) && !StringHelper.isNull(status)) {
                    cnt++;
                }
            }
        }
        return cnt;
    }

    /**
     * 주어진 키 값에 CmTransferBatchService에서 사용하는 Prefix를 붙여서 리턴한다.
     * @param key
     * @return CmTransferBatchService에서 사용하는 Prefix가 붙여진 키값
     */
    public String getKey(String key) {
        // Adds no separator, so the key given has to carry its own id parts.
        return keyPreFix + key;
    }
}
