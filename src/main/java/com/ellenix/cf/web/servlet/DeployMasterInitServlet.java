package com.ellenix.cf.web.servlet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * 배포 BatchInit 서블릿 
 */
public class DeployMasterInitServlet extends BatchInitServlet
{
	private static final long serialVersionUID = 1L;

	/**
     * 옵션 확인 없이 예약 배포작업을 올린다.
     * @exception ServletException
     * @return void 
     */
    protected void initialize(ServletConfig config) throws ServletException
    {
    	// Skips the run_batch and clustering checks, so reserved deployments are always loaded at
    	// startup here.
    	loadDeployBatch();
    }
	
}
