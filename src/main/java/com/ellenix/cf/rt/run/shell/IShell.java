/*
 * The contract for build shells. init supplies the logger, DAOs, input map, script information and
 * resources before isTarget or run is used, and run returns true when the step succeeded.
 */
package com.ellenix.cf.rt.run.shell;

import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.script.AllScriptParamDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;

/**
 * <p>Description : IShell.java</p>
 *
 */
public interface IShell {
	public void init(Logger logger, DeployHistoryDAO historyDAO, AllScriptParamDAO buildParamDAO, HashMap inHash, HashMap scriptInfo, CacheResultSet rscRs) throws Exception;
	public boolean isTarget(HashMap rscInfo) throws Exception;
	public boolean run() throws Exception;
}
