/*
 * Starts reserved deploy jobs when the container initializes this servlet, and serves no requests.
 * init runs initialize, which stops when the run-batch option is off and calls loadDeployBatch
 * only when WAS clustering is off. loadDeployBatch queues each reserved deploy not yet run to
 * DeployBatchService as type R, then runs each reserved group deploy not yet run through
 * DeployService.executeMultiDeploy.
 */
package com.ellenix.cf.web.servlet;

import com.ellenix.cf.rt.deploy.DeployBatchService;
import com.ellenix.cf.rt.deploy.DeployDAO;
import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.services.DeployService;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;

public class BatchInitServlet  extends HttpServlet 
{
	private static final long serialVersionUID = 1L;

	/**
     * init
     */
    public void init(ServletConfig config) throws ServletException 
    {
        try {
            // super.init runs first so the config is stored before initialize; any exception is
            // rethrown as ServletException.
            super.init(config);           
            initialize(config);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
    
    public void destroy(){}
    
    /**
     * Empty body, so requests mapped here get no content.
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException 
    {
    }
    
    /**
     * 초기화작업을 진행함.
     */
    protected void initialize(ServletConfig config) throws ServletException
    {
    	if(!CFOptionHelper.isRunBatch()){
    		LogService.getInstance().getLogger().println(4,"run_batch mode off. Never run All Batch Schedule.");
    		return;
    	}
    	// With clustering on, this servlet loads no reserved deploy.
    	if(!CFOptionHelper.isWasClustering()){
    		loadDeployBatch();
    	}

    }
    
    /**
     * 예약작업이 있들을 쓰레드에 올림
     */
    protected void loadDeployBatch()
    {
    	DeployDAO deployDAO = null;
    	CacheResultSet crset = null;
    try {
        	deployDAO = new DeployDAO();
        	crset  = deployDAO.findNotRunRsvDeploy();
    		if(crset!=null){
	    		HashMap inHashMap = null;
				while(crset.next()){
					// Errors are handled per row, so one bad row does not stop the rest from being
					// queued.
					try {
						inHashMap  = new HashMap();
						inHashMap = (HashMap) crset.getMap();
						inHashMap.put("USER_ID", crset.getString("UPD_ID"));
						//예약작업은 DEPLOY_TYPE 이 R
						inHashMap.put("DEPLOY_TYPE", "R");
						DeployBatchService.getInstance().insert(inHashMap);
					} catch (Exception e) {
						ExceptionHandler.handleException(e);
					}
					
				}
    		}
    		// The first result set is released here because crset is reassigned and finally
    		// releases only the last one.
    		DBHelper.release(crset);
    		crset =   deployDAO.findNotRunRsvGroupDeploy();
			if(crset!=null){
				while(crset.next()){
					try {
						HashMap inHash = new HashMap(crset.getMap());
						// A null CRE_ID throws here; the catch below skips only that group.
						inHash.put("USER_ID",inHash.get("CRE_ID").toString());
						// The group starts at its expected deploy time.
						inHash.put("START_DT",inHash.get("EXPECTED_DEPLOY_DT"));
						DeployService.getInstance().executeMultiDeploy(inHash);
					} catch (Exception e) {
						ExceptionHandler.handleException(e);
					}
				}
			}
    	
        } catch (Exception e) {
        	// A failing query ends loading; rows not yet reached are not queued.
        	ExceptionHandler.handleException(e);
        }finally{
        	DBHelper.release(deployDAO,crset);
        }
    }
	
}
