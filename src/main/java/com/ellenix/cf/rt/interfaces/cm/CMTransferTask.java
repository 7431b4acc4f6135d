/*
 * TimerTask that runs one CM send for a send location and tracks it in the inHash map, which
 * getStatus returns to callers. run sets STATUS to C while waiting for a free slot, to P after
 * writing the batch log, then to A with RESULT S or F, and its finally block tries to update the
 * batch log with END_DT. Failures while writing the log are ignored, so they never change the send
 * result.
 */
package com.ellenix.cf.rt.interfaces.cm;

import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;
import java.util.TimerTask;

import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

/**
 * <p>Title: CMTransferTask class</p>
 */
public class CMTransferTask  extends TimerTask {
	public static final String RCS_ID = "$Id: $";
	private HashMap inHash = null;
	private SendSourceToCM transfer = null;

    public CMTransferTask(HashMap inHash) {
        this.inHash = inHash;
    }

    public HashMap getStatus() {
        return inHash;
    }

	@Override
	public void run() {
		inHash.put("START_DT", DateHelper.currentTime("yyyyMMddHHmmss"));

		try {
			inHash.put("STATUS", "C");
			inHash.put("RESULT", "");
			inHash.put("COLLECT_MSG", "");
			// wait until a running slot is free
			checkRunningTask();
			inHash.put("STATUS", "P");
			inHash.put("RESULT", "");
			CMTransferDAO dao = null;
			// No commit is issued here; the only commit in run follows updateBatchLog in finally.
			try {
				dao = new CMTransferDAO();
		        dao.insertBatchLog(inHash);
	        } catch(Exception e){

            }finally{
                DBHelper.release(dao);
            }
 
            transfer = new SendSourceToCM();
            transfer.sendByRepSendLocId(inHash);
            
			inHash.put("STATUS", "A");
			inHash.put("RESULT", "S");

		} catch(Exception e) {
			// record the failure so it ends up in the batch log
			inHash.put("STATUS", "A");
			inHash.put("RESULT", "F");
			inHash.put("MESSAGE", e.getMessage());
			ExceptionHandler.handleException(e);

		} finally {
			CMTransferDAO dao = null;
			try {
				dao = new CMTransferDAO();
				inHash.put("END_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
		        dao.updateBatchLog(inHash);
				dao.commit();
	        } catch(Exception e){

            } finally{
                DBHelper.release(dao);
            }
		}
	}

	private static void checkRunningTask() throws Exception {
		CmTransferBatchService trfBatch = CmTransferBatchService.getInstance();
		// The limit MAX_REP_RUN_SIZE (default 3) is read again on every pass; with a limit of 3
		// and 3 tasks running, it sleeps 10 seconds and checks again. A value that is not a number
		// throws, which run records as RESULT F.
		while(Integer.parseInt(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "MAX_REP_RUN_SIZE"),"3")) <= trfBatch.getRunningTaskSize()) {
			Thread.sleep(10000);
		}
	}

	/**
	 * Empty until the transfer object exists, which is during the wait for a slot and before it.
	 */
	public String getCountStatus() {
		if ( transfer == null )
			return "";
		else
			return transfer.getCountStatus();
	}
}
