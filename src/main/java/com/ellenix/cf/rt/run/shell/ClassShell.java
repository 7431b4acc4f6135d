/*
 * Runs a build step through an IDeployHook loaded by the class name in BUILD_LOC, instead of
 * sending a remote command. The hook decides which resources are targets and produces the result
 * map. Success is judged solely by RESULT being "S".
 */
package com.ellenix.cf.rt.run.shell;

import com.ellenix.cf.rt.deploy.IDeployHook;

import java.util.HashMap;

/**
 * <p>Description : ClassShell.java</p>
 *
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ClassShell extends SrcBuildShell {
	public static final String RCS_ID = "$Id: ParallelScriptRunHook.java,v 1.1 2018/08/01 00:57:42 devuser Exp $";
	
	// Created lazily once per shell by getDeployObj and reused for isTarget and every call.
	IDeployHook iDeployHook;

	@Override
	public HashMap callRemoteBuild(String[] cmdStr, HashMap newParam) throws Exception {
		
		IDeployHook iDeployHook = getDeployObj();
		/*
		 * 빌드단위가 RESOURCES_EACH에서만 처리가능하다
		 */
		if("Y".equals(scriptInfo.get("BUILD_EACH_RES"))){
			String[] cmdStr1 = (String[])newParam.get("EXEC_CMD");
			String[] cmdStr2 = new String[cmdStr1.length + 1];
			System.arraycopy(cmdStr1, 0, cmdStr2, 0, cmdStr1.length);
			cmdStr2[cmdStr1.length] = newParam.get("RES_PATH") + "" + newParam.get("RES_NAME");
			newParam.put("EXEC_CMD", cmdStr2);
			
		}
		
		HashMap returnHash
			= iDeployHook.executeHook(this.historyDAO, newParam);
		
		
		
		 return returnHash;
	}
	
	
	@Override
	public boolean isTarget(HashMap rscInfo) throws Exception {
		return getDeployObj().isTarget(this.historyDAO, rscInfo);
	}
	
	protected IDeployHook getDeployObj() throws Exception{
		if(iDeployHook==null){
			String className = (String)scriptInfo.get("BUILD_LOC");
			this.logger.println( 4, this.loggerPreFix + "Invoke Hook Class Name : "+className);
			iDeployHook = (IDeployHook)Class.forName(className).newInstance();
		}
		return iDeployHook ;
	}
	
	/**
	 * 빌드 성공유무 판단 
	 * @return
	 */
	@Override
	protected boolean checkSuccess(HashMap returnHash) throws Exception {
		// The output, return-value and parser checks of the base class are bypassed. Any value
		// other than "S", including a missing one, means failure.
		if("S".equals(returnHash.get("RESULT"))){
			return true;
		}
		else{
			return false;
		}
	}
	
}
