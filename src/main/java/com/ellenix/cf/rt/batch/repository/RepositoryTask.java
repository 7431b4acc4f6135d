/*
 * Runs one repository collect-and-versioning job as a TimerTask and records its progress in the
 * inHash map that getStatus returns. The job first waits for a free run slot. Afterwards, whether
 * it succeeded or failed, the task tries to write the final status and result to the database
 * through RepositoryDAO.
 */
package com.ellenix.cf.rt.batch.repository;

import com.ellenix.cf.rt.repository.RepositoryBatchService;
import com.ellenix.cf.rt.repository.RepositoryDAO;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.CFAppInit;

import java.util.HashMap;
import java.util.TimerTask;

import jspeed.base.util.StringHelper;

public class RepositoryTask extends TimerTask {

	public static final String RCS_ID = "$Id: $";
    private HashMap inHash = null;

    public RepositoryTask(HashMap inHash){
		this.inHash = inHash;
	}
    
    public HashMap getStatus(){
    	return this.inHash;
    }
 
	public void run()
	{
		try{
			inHash.put("STATUS", "C");
			inHash.put("RESULT", "");
			inHash.put("COLLECT_MSG", "");
			
			//실행 중인 TASK 수가 MAX_REP_RUN_SIZE(default : 3)보다 작아질 때까지 대기
			checkRunningTask();
			
			// STATUS moves from C while waiting for a slot, to P while running, to A when
			// finished. RESULT is S on success, or F with the exception message on failure.
			inHash.put("STATUS", "P");
			CFAppInit.getRepositoryManager().executeCollectNVersioning(inHash);
			inHash.put("STATUS", "A");
			inHash.put("RESULT", "S");
		}catch(Exception e){
			inHash.put("STATUS", "A");
			inHash.put("RESULT", "F");
			inHash.put("COLLECT_MSG", e.getMessage());
			ExceptionHandler.handleException(e);
		}finally{
			RepositoryDAO dao = null;
			try{
				dao = new RepositoryDAO();
				dao.updateCollectResult(inHash);
			}catch(Exception e){
			}finally{
				DBHelper.release(dao);
			}
		}
	}
	
	/**
	 * Polls every three seconds and re-reads the limit each time, continuing once fewer tasks are
	 * running than MAX_REP_RUN_SIZE allows. With the default of 3 and three tasks running it
	 * sleeps, and it returns once two remain.
	 */
	private static void checkRunningTask()
		throws Exception
	{
		int maxSize = Integer.parseInt(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "MAX_REP_RUN_SIZE"), "3"));
		int runDeploySize = RepositoryBatchService.getInstance().getRunningTaskSize();		
		while(maxSize<=runDeploySize){
			Thread.sleep(3000);
			maxSize = Integer.parseInt(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "MAX_REP_RUN_SIZE"), "3"));
			runDeploySize = RepositoryBatchService.getInstance().getRunningTaskSize();
		}
	}
}
