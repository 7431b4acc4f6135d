/*
 * Timer task that runs one collection for the parameter map it was built with, recording progress
 * in that map as STATUS C (waiting), P (running) and A (done), with RESULT S or F. Before running
 * it polls until fewer collections are running than the configured limit. Whatever the outcome, it
 * finally writes the map back through CollectDAO.
 */
package com.ellenix.cf.rt.batch.collector;

import com.ellenix.cf.rt.collector.CollectDAO;
import com.ellenix.cf.rt.collector.CollectorBatchService;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.CFAppInit;

import java.util.HashMap;
import java.util.TimerTask;

import jspeed.base.util.StringHelper;

public class CollectTask extends TimerTask
{
	public static final String RCS_ID = "$Id: $";

	private HashMap inHash = null;

    /**
     * taskJob
     * @param inHash
     */
    public CollectTask(HashMap inHash)
    {
        this.inHash = inHash;
    }
		
    /**
     * get status
     * @return
     */
    public HashMap getStatus()
    {
        return this.inHash;
    }
    
    public void run()
    {	    
    	try {
    		//initialize
    		inHash.put("STATUS", "C");
    		inHash.put("RESULT", "");
    		inHash.put("COLLECT_MSG", "");
    		
            checkRunningTask();
    		
    		//execute
    		inHash.put("STATUS", "P");
    		CFAppInit.getCollectorManager().executeCollect(inHash);
    		inHash.put("STATUS", "A");
    		inHash.put("RESULT", "S");
    		
    	} catch (Exception e) {
            inHash.put("STATUS", "A");
    		inHash.put("RESULT", "F");    		
    		inHash.put("COLLECT_MSG", e.getMessage());
    		
            // This path also catches a non-numeric MAX_REP_RUN_SIZE and an interrupted sleep, both
            // of which end as RESULT F.
            ExceptionHandler.handleException(e);    		
    	} finally {    		
        	CollectDAO collectDAO = null;
    		// Failures while saving the result are swallowed, and the DAO is released either way.
    		try {
    			collectDAO = new CollectDAO();	
    			collectDAO.updateCollectResult(inHash);
    		} catch (Exception e2) {
    		} finally {
    			DBHelper.release(collectDAO);
    		}        	
    	}
    }
    
    private static void checkRunningTask()  throws Exception {	
        // Both the limit and the running count are read again on each pass. For example, with a
        // limit of 3 and 3 tasks running, the loop sleeps; when the count drops to 2, it returns.
        while(Integer.parseInt(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS",
                "MAX_REP_RUN_SIZE"), "3"))
                <= CollectorBatchService.getInstance().getRunningTaskSize()) { 
			Thread.sleep(3000);
		}
    }
}
