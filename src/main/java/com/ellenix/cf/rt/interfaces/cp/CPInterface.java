package com.ellenix.cf.rt.interfaces.cp;

import com.ellenix.cf.rt.resources.ResourceManager;
import com.ellenix.cf.util.CodeServiceUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

import jspeed.base.log.Logger;

/**
 * Runs the external CodePrism shell script for one instance and user, and copies its output to the
 * log.
 */
public class CPInterface {

	public CPInterface() {
		super();
	}
	
	public Logger getLogger() {
		return getResourceManager().getLogger();
	}	
	
	public ResourceManager getResourceManager() {
		// A fresh ResourceManager is built on every call, so each log line goes through a new
		// instance.
		return new ResourceManager();
	}	
	
	/**
	 * CodePrism 호출 method 
	 * 
	 */
	public void callCodePrism(HashMap paramMap) throws Exception{
		Process process = null;
		BufferedReader stdInput = null;
		BufferedReader stdError = null;
		String prm1 = null;
		String prm2 = null;
		prm1 = (String) paramMap.get("INST_ID");
		prm2 = (String) paramMap.get("USER_ID");

		String fileName =CodeServiceUtil.getCodesNames("CALL_CODE_PRISM", "FILE_PATH");

		String  cmd = "sh " + fileName + " " + prm1 + " " + prm2;	
		// String.valueOf turns a missing INST_ID or USER_ID into the text "null" rather than
		// failing, so the script receives it as an argument.
		String[] cmdArray = new String[] { "sh", String.valueOf(fileName), String.valueOf(prm1), String.valueOf(prm2) };
		String  s = null;

        getLogger().println(128, "CodePrism RUN Command : " + cmd);
		try {
			
			// The array form passes each value as a single argument, so spaces in the ids are not
			// split. The cmd string above is only logged.
			process = Runtime.getRuntime().exec( cmdArray);
			//입력 스트림을 초기화
			stdInput = new BufferedReader (new InputStreamReader(process.getInputStream()));		
			// Stderr is read to its end on its own thread while stdout is read below, so a script
			// that writes much to stderr does not block on a full pipe.
			final BufferedReader errReader = stdError = new BufferedReader (new InputStreamReader(process.getErrorStream()));
			Thread errThread = new Thread() {
				public void run() {
					String e = null;
					try {
						// 만일 상기 명령어 수행에서 에러가 발생한다면 다음을 수행하면서 참조한다. 
						while ((e = errReader.readLine()) != null) {
							getLogger().println(1, e);
						}
					} catch (Exception ex) {}
				}
			};
			errThread.start();
			//일반 출력 및 오류에 대한 출력 명령어 수행
			while((s = stdInput.readLine()) != null) {
				{
			    	getLogger().println(128, "CodePrism : " + s);
			    }
			}
			errThread.join();
		}
		catch (Exception e) {
			// Failures are logged and swallowed, so callers never see an exception from the
			// process run.
			getLogger().println(1, "CALL CodePrism ERROR="+e);
		}
		finally{
			try {if(stdInput!=null)stdInput.close();} catch (Exception e) {}
			try {if(stdError!=null)stdError.close();} catch (Exception e) {}
		}

	}

}
