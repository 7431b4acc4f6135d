/*
 * Runs build scripts through IShell implementations named in code tables. run stores the script
 * kind and a start timestamp in the parameter map, then asks getShell for a shell and runs it.
 * getShell reuses or creates the shell cached under ALL_SCRIPT_ID, build type and the scriptKubun
 * field, and initializes it with the current arguments. Because isTarget builds its key from that
 * field, it finds shells under the kind passed to the most recent run.
 */
package com.ellenix.cf.rt.run.item;

import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.run.shell.ClassShell;
import com.ellenix.cf.rt.run.shell.IShell;
import com.ellenix.cf.rt.run.shell.SrcBuildShell;
import com.ellenix.cf.rt.script.AllScriptParamDAO;
import com.ellenix.cf.util.CodeServiceUtil;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

/**
 * Runs build scripts through shell classes, keeping one shell instance per ALL_SCRIPT_ID, build type and script kind.
 */
public class ScriptExecutor {
	HashMap inHash;
	DeployHistoryDAO historyDAO;	
	private Logger logger = LogService.getInstance().getLogger("cf.deploy.log");
	String loggerPreFix = "<BUILD> ";
	AllScriptParamDAO  buildParamDAO = null;
	String scriptKubun;
	public static final String SCRIPT_KUBUN = "SCRIPT_EXE_KUBUN";
	HashMap scriptObjMap ;//** Script 별 객체 재사용하기 위한 Map.
	
	public ScriptExecutor(DeployHistoryDAO historyDAO, AllScriptParamDAO paramDAO, HashMap inHash)
	{
		this.inHash = inHash;
		scriptObjMap = new HashMap();
		this.buildParamDAO = paramDAO;
		this.historyDAO = historyDAO;
	}
	
	
	public boolean isTarget(HashMap scriptInfo, HashMap rscInfo) throws Exception
	{
		// A missing BUILD_TYPE defaults to S.
		String buildType = StringHelper.evl(scriptInfo.get("BUILD_TYPE"), "S");
		return getShell(buildType, scriptInfo,null).isTarget(rscInfo);		
	}
	
	public boolean run(String scriptKubun, HashMap param,  CacheResultSet rscRs) throws Exception{
		try{
			try{
				this.scriptKubun = scriptKubun;
				
				//give value for script check .
				param.put(SCRIPT_KUBUN, scriptKubun);
				
				String buildType = StringHelper.evl(param.get("BUILD_TYPE"), "S");				
				// The start time is recorded to the millisecond, for example 20240101093000123.
				param.put("RUN_START_DT", DateHelper.currentTime("yyyyMMddHHmmssSSS"));
				// execute script
				return executeSchell( buildType, param,  rscRs);
			}
			catch(Exception e){
				throw e;
			}
		}
		catch(Throwable e){
			throw e;
		}
	}
	
	protected boolean executeSchell(String buildType, HashMap param,  CacheResultSet rscRs) throws Exception
	{
		return getShell(buildType, param, rscRs).run();
	}
		
	protected IShell getShell(String buildType, HashMap scriptInfo,  CacheResultSet rscRs) throws Exception{
		String className ;
		// For example, ALL_SCRIPT_ID A1, build type S and kind PRE give key A1|S|PRE.
		String objKey = scriptInfo.get("ALL_SCRIPT_ID") + "|" + buildType + "|" + scriptKubun;
		IShell obj = (IShell)scriptObjMap.get(objKey);
		if(obj == null)
		{
			// Build type S picks the class by SHELL_CLASS_<kind>, and any other type uses
			// SHELL_CLASS_CLASS.
			if(buildType.equals("S"))
				className = CodeServiceUtil.findCode("CLASS_SHELL", "SHELL_CLASS_"+scriptKubun, SrcBuildShell.class.getName());
			else
				className = CodeServiceUtil.findCode("CLASS_SHELL", "SHELL_CLASS_CLASS", ClassShell.class.getName());
			// The named class must have a no-argument constructor reachable by reflection.
			obj = (IShell)Class.forName(className).newInstance();
			scriptObjMap.put(objKey, obj); 			
		}
		// Runs on reused instances too, so the shell always holds the latest parameters and result
		// set.
		obj.init(logger, historyDAO, buildParamDAO, inHash, scriptInfo, rscRs);
		return obj;
	}



}
