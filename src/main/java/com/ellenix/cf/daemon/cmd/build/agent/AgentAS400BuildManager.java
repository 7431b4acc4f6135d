/*
 * Compiles AS400 source members by sending create-program commands through a CommandCall on an
 * AS400 connection that the caller has already placed in the input map. build reads parallel lists
 * of service types, program names and load libraries from that map, and derives the source library
 * and file names from the work path. It then runs one compile command for each program whose type
 * is RPG, RPGLE, CBL or CBLLE. The first message text from each compile is gathered into a console
 * string, which is stored back in the same map under BUILD_RESULT_CONSOLE. Any exception is
 * printed and rethrown wrapped in a RuntimeException.
 */
package com.ellenix.cf.daemon.cmd.build.agent;

import com.ellenix.cf.daemon.cmd.build.AbstractBuildManager;
import com.ellenix.cf.daemon.log.AgentLogService;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.CommandCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * AS400 빌드 모듈
 */
public class AgentAS400BuildManager extends AbstractBuildManager{
	Logger logger = AgentLogService.getLogger();

	/**
	 * 입력 맵에 담긴 AS400 연결 객체를 반환한다.
	 * @return AS400
	 * @param inHash HashMap
	 */
	protected AS400 getAS400(HashMap inHash){
		// The key is the fully qualified AS400 class name; a missing entry yields null, and an
		// entry of another type fails the cast.
		return (AS400) inHash.get(AS400.class.getName());
	}
	 
	/**
	 * 서비스 유형별 컴파일 명령을 실행한다.
	 */
	public HashMap build(HashMap inHash) {
		logger.info("AgentAS400BuildManager :process() Started!! ");
		AS400 system = null;
		try {
			// The ip, id and password are only logged below; the connection that is actually used
			// comes from getAS400.
			String ip = (String) inHash.get("ftp.ip");
			String id = (String) inHash.get("ftp.id");
			String password = (String) inHash.get("ftp.password");
			String workPath = (String) inHash.get("ftp.workpath");
	
			// These three collections are parallel, so index i of each describes one program, and
			// serviceTypes and loadlibs need at least as many entries as progNames.
			ArrayList serviceTypes = (ArrayList) inHash.get("ftp.servicetypes");
			ArrayList progNames = (ArrayList) inHash.get("ftp.prognames");
			String[] loadlibs = (String[]) inHash.get("ftp.loadlibs");
	
			logger.info("##########################################################################");
			logger.info("##########################################################################");
			logger.info("AgentAS400BuildManager...... AS400...ip " + ip);
			logger.info("AgentAS400BuildManager...... AS400...id " + id);
			logger.info("AgentAS400BuildManager...... AS400...password " + (password == null ? null : "****"));
			logger.info("AgentAS400BuildManager...... AS400.. workpath " + workPath);
			logger.info("AgentAS400BuildManager...... AS400...progNames " + progNames);
			logger.info("AgentAS400BuildManager...... AS400...serviceTypes " + serviceTypes);
			logger.info("AgentAS400BuildManager...... AS400...loadlibs " + loadlibs);
			logger.info("##########################################################################");
			logger.info("##########################################################################");
	
			system = getAS400(inHash);
			
			// One CommandCall is reused for every program, and each run replaces the message list
			// that is read after it.
			CommandCall command = new CommandCall(system);
			HashMap fileList = new HashMap();
			
			// For workPath "/QSYS.LIB/MYLIB.LIB/QRPGSRC.FILE", the text before the last ".LIB" is
			// "/QSYS.LIB/MYLIB", giving library "MYLIB", and the text before ".FILE" gives file
			// "QRPGSRC". If either suffix is absent, lastIndexOf returns -1 and substring throws.
			String library = workPath.substring(0, workPath.lastIndexOf(".LIB"));
			library = library.substring(library.lastIndexOf("/") + 1, library.length());
			String file = workPath.substring(0, workPath.lastIndexOf(".FILE"));
			file = file.substring(file.lastIndexOf("/") + 1, file.length());
	
			StringBuffer cmdString = null;
			StringBuffer result = new StringBuffer();
			// The loop is bounded by progNames; entries whose type matches none of the four
			// branches are skipped and add nothing to the result.
			for (int i = 0; i < progNames.size(); i++) {
				if (((String) serviceTypes.get(i)).equals("RPG")) {
					String program = (String) progNames.get(i);
					cmdString = new StringBuffer();
					// This produces, for example, "CRTRPGPGM PGM(LOADLIB/PGM1)
					// SRCFILE(MYLIB/QRPGSRC) SRCMBR(PGM1)", where the source member name is the
					// program name.
					cmdString = cmdString.append("CRTRPGPGM PGM(");
					cmdString = cmdString.append(loadlibs[i]);
					cmdString = cmdString.append("/");
					cmdString = cmdString.append(program);
					cmdString = cmdString.append(")");
					cmdString = cmdString.append(" SRCFILE(");
					cmdString = cmdString.append(library);
					cmdString = cmdString.append("/");
					cmdString = cmdString.append(file);
					cmdString = cmdString.append(") SRCMBR(");
					cmdString = cmdString.append(program);
					cmdString = cmdString.append(")");
					logger.info("AgentAS400BuildManager :process() " +cmdString );
					command.run(cmdString.toString());
					// Only the first message is read; an empty list throws
					// ArrayIndexOutOfBoundsException, which the catch wraps and which ends the
					// whole build.
					AS400Message[] messagelist = command.getMessageList();
					logger.info("AgentAS400BuildManager :result " + messagelist[0].getText().toString());
					result.append(program + " COMPILE INFO: " + messagelist[0].getText().toString() + "\n");
				} else if (((String) serviceTypes.get(i)).equals("RPGLE")){
					cmdString = new StringBuffer();
					String program = (String) progNames.get(i);
					cmdString = cmdString.append("CRTBNDRPG PGM(");
					cmdString = cmdString.append(loadlibs[i]);
					cmdString = cmdString.append("/");
					cmdString = cmdString.append(program);
					cmdString = cmdString.append(")");
					cmdString = cmdString.append(" SRCFILE(");
					cmdString = cmdString.append(library);
					cmdString = cmdString.append("/");
					cmdString = cmdString.append(file);
					cmdString = cmdString.append(") SRCMBR(");
					cmdString = cmdString.append(program);
					cmdString = cmdString.append(")");
					logger.info("AgentAS400BuildManager :process() " +cmdString );
					command.run(cmdString.toString());
					AS400Message[] messagelist = command.getMessageList();
					logger.info("AgentAS400BuildManager :result " + messagelist[0].getText().toString());
					result.append(program + " COMPILE INFO: " + messagelist[0].getText().toString() + "\n");
				} else if (((String) serviceTypes.get(i)).equals("CBL")){
					cmdString = new StringBuffer();
					String program = (String) progNames.get(i);
					cmdString = cmdString.append("CRTCBLPGM PGM(");
					cmdString = cmdString.append(loadlibs[i]);
					cmdString = cmdString.append("/");
					cmdString = cmdString.append(program);
					cmdString = cmdString.append(")");
					cmdString = cmdString.append(" SRCFILE(");
					cmdString = cmdString.append(library);
					cmdString = cmdString.append("/");
					cmdString = cmdString.append(file);
					cmdString = cmdString.append(") SRCMBR(");
					cmdString = cmdString.append(program);
					cmdString = cmdString.append(")");
					logger.info("AgentAS400BuildManager :process() " +cmdString );
					command.run(cmdString.toString());
					AS400Message[] messagelist = command.getMessageList();
					logger.info("AgentAS400BuildManager :result " + messagelist[0].getText().toString());
					result.append(program + " COMPILE INFO: " + messagelist[0].getText().toString() + "\n");
				} else if (((String) serviceTypes.get(i)).equals("CBLLE")){
					cmdString = new StringBuffer();
					String program = (String) progNames.get(i);
					cmdString = cmdString.append("CRTBNDCBL PGM(");
					cmdString = cmdString.append(loadlibs[i]);
					cmdString = cmdString.append("/");
					cmdString = cmdString.append(program);
					cmdString = cmdString.append(")");
					cmdString = cmdString.append(" SRCFILE(");
					cmdString = cmdString.append(library);
					cmdString = cmdString.append("/");
					cmdString = cmdString.append(file);
					cmdString = cmdString.append(") SRCMBR(");
					cmdString = cmdString.append(program);
					cmdString = cmdString.append(")");
					logger.info("AgentAS400BuildManager :process() " +cmdString );
					command.run(cmdString.toString());
					AS400Message[] messagelist = command.getMessageList();
					logger.info("AgentAS400BuildManager :result " + messagelist[0].getText().toString());
					result.append(program + " COMPILE INFO: " + messagelist[0].getText().toString() + "\n");
				}
			}
			// The console text is written into the caller's own map, and that same map is
			// returned.
			inHash.put("BUILD_RESULT_CONSOLE", result.toString());
		} catch(Exception e) {
			e.printStackTrace();
			// Wrapping turns every failure into an unchecked exception, and BUILD_RESULT_CONSOLE
			// is not set when this happens.
			throw new RuntimeException(e);
		}
		
		return (inHash);
	}
}
