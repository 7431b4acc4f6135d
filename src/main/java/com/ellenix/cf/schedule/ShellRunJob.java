/*
 * Runs an external command for a scheduled job. run uses the model's trigger id as both the job
 * name and the command. execute splits that command into tokens, appends TRG_ID= and START_DT=
 * arguments, starts the process and hands its standard output to a StreamGobbler thread, which
 * prints each line. execute returns once the process and reader thread have started, without
 * waiting for the process to end. shellPath is shared state that run sets before each execute.
 */
package com.ellenix.cf.schedule;

import com.ellenix.cf.util.ExceptionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import jspeed.base.log.LogService;
import jspeed.base.log.Logger;

public class ShellRunJob implements IMMJobNode {
	public static final String RCS_ID = "$Id: $";
	private static Logger logger = LogService.getInstance().getLogger();

	/**
	 * Command line to run: run resets it from the model, and execute extends it with the arguments
	 * for the log line.
	 */
	String shellPath;
	
	public String getShellPath() {
		return shellPath;
	}

	public void setShellPath(String shellPath) {
		this.shellPath = shellPath;
	}

	public class RunThread extends Thread {
		String path;

		public RunThread(String path) {
			this.path = path;
		}

		@Override
		public void run() {
			try {
				Runtime oRuntime = Runtime.getRuntime();
				// The single-string form of exec splits path on whitespace, and no shell is
				// involved.
				Process p = oRuntime.exec(path);
   
				// 입력 스트림 읽어들이는 것이 완료되어야 프로세스가 종료된다.
				StreamGobbler g=new StreamGobbler(p.getInputStream());
				g.start() ;
			} catch (Exception ignore) {
				ExceptionHandler.handleException(ignore);
			}
		}
	}

	public class StreamGobbler extends Thread {

		InputStream is=null;

		public StreamGobbler(InputStream is) {
			this.is=is;
		}

		// 입력 스트림을 읽어들이는 역할
		public void run(){
			String line=null;

			try {
				// 한글을 지원하지만 시스템 기본 인코딩 방식을 따름
				InputStreamReader isr=new InputStreamReader(is);

				BufferedReader br=new BufferedReader(isr);

				// Loops until the process closes its output, so this thread lives as long as the
				// child keeps stdout open.
				while((line=br.readLine())!=null){
					System.out.println(line);  
				}
			} catch(IOException ioe){
				System.out.println(ioe);
			}
		}
	}

	private void execute(String jobName, String trgId, String startDt) throws Exception {
		logger.println(2, "");
		logger.println(2, "----------------------------------------------------------------------");
		logger.println(2, "----------------------------------------------------------------------");
		logger.println(2, "NAME : " + jobName);
		logger.println(2, "TIME : " + new Date());

		Process oProcess = null;

		try {
			// 셸 경로 뒤에 TRG_ID, START_DT 인자를 붙인다
			String[] command = buildCommand(String.valueOf(shellPath), trgId, startDt);
			// Rebuilt so that the SHELL log line shows the arguments; the command array was
			// already built from the plain path above.
			shellPath = shellPath + " TRG_ID=" + trgId + " START_DT=" + startDt;
			logger.println(2, "SHELL : " + shellPath);

			// The array form passes each element as one argument, so TRG_ID and START_DT values
			// are not split on spaces.
			oProcess = Runtime.getRuntime().exec(command);
			StreamGobbler g=new StreamGobbler(oProcess.getInputStream());
			g.start() ;

			logger.println(2, "----------------------------------------------------------------------");
			logger.println(2, "");

		} catch(IOException e) {
			logger.println(1, "");
			logger.println(1, "----------------------------------------------------------------------");
			logger.println(1, jobName + " IOException : \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd ["+e.getMessage().trim()+"]");
			logger.println(1, "----------------------------------------------------------------------");
			logger.println(1, "");
			throw e; 
		} catch(Exception e) {
			logger.println(1, "");
			logger.println(1, "----------------------------------------------------------------------");
			logger.println(1, jobName + " Exception : \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd["+e.getMessage().trim()+"]"); 
			logger.println(1, "----------------------------------------------------------------------");
			logger.println(1, "");
			throw e; 
		}
	}

	private static String[] buildCommand(String command, String trgId, String startDt) {
		// Splits on whitespace only, so quoted parts are not kept together; for example, command
		// "run.sh -v" with trgId T1 and startDt S gives run.sh, -v, TRG_ID=T1 and START_DT=S.
		StringTokenizer st = new StringTokenizer(command);
		List<String> args = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			args.add(st.nextToken());
		}
		args.add("TRG_ID=" + trgId);
		args.add("START_DT=" + startDt);
		return args.toArray(new String[args.size()]);
	}

	public long getCheckCount() {
		return 0;
	}

	public void interrupt() {
	}

	public void run(ScheduleModel model) throws Exception {
		String jobName = model.getTrgid();
		this.shellPath = model.getTrgid();
		execute(jobName, model.getTrgid(), model.getLaststartdt());
	}
	
}
