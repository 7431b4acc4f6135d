/*
 * Runs one scripted build step on a remote target and records its outcome. init must be called
 * first: it stores the DAOs and maps, and it derives newParam from scriptInfo. A run goes through
 * getCommand, which resolves parameters; then runOne, which either calls callRemoteBuild or marks
 * the step as skipped; then checkSuccess, which sets RESULT; then insertHistory when saveHistory
 * is on. The parameter definitions and the StaticDynaParam helper are cached per instance after
 * first use. Subclasses override callRemoteBuild, checkSuccess, isTarget or insertHistory to
 * change single stages.
 */
package com.ellenix.cf.rt.run.shell;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.rt.build.BuildManager;
import com.ellenix.cf.rt.build.IBuildResultParse;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.deploy.IDynaParam;
import com.ellenix.cf.rt.deploy.StaticDynaParam;
import com.ellenix.cf.rt.file.FileDeployCommand;
import com.ellenix.cf.rt.run.monitor.DefaultFileLogger;
import com.ellenix.cf.rt.script.AllScriptParamDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.util.StringHelper;

/**
 * <p>Description : AbstractShell.java</p>
 *
 */
@SuppressWarnings({ "unchecked" })
public class AbstractShell implements IShell {
	public static final String RCS_ID = "$Id: AbstractShell.java,v 1.16 2018/09/27 02:14:13 devuser Exp $";
	
	AllScriptParamDAO buildParamDAO;
	DeployHistoryDAO historyDAO;
	HashMap inHash;
	HashMap scriptInfo;
	CacheResultSet rscRs;
	String buildLoc; 
	HashMap newParam;
	Logger logger;
	String loggerPreFix="<BUILD>";
	BuildManager buildMgr;
	boolean saveHistory = true;
	// Passed to setMultiple on each remote command. init turns it off when PARALLEL_YN is "Y".
	boolean isReuseSocket = true;
	
	protected HashMap getScriptInfo() {
		return scriptInfo;
	}
	
	protected CacheResultSet getResources() {
		return rscRs;
	}
	
	public void setSaveHistory(boolean is) {
		this.saveHistory = is;
	}
	
	@Override
	public void init(Logger logger, DeployHistoryDAO historyDAO, AllScriptParamDAO buildParamDAO, HashMap inHash, HashMap scriptInfo, CacheResultSet rscRs) throws Exception {
		this.buildParamDAO = buildParamDAO;
		this.historyDAO = historyDAO;
		this.inHash = inHash;
		this.scriptInfo = scriptInfo;
		this.rscRs = rscRs;
		this.logger = logger;
		// BUILD_LOC becomes element 0 of every command that getCommand builds.
		this.buildLoc = (String)scriptInfo.get("BUILD_LOC");
		newParam = new HashMap();
		// newParam is a copy, so keys that runs add do not leak back into scriptInfo. The same-log
		// list is dropped from the copy only; insertHistory still reads it from scriptInfo.
		newParam.putAll(this.scriptInfo);
		newParam.remove("__SAME_LOG_SCRIPT_LIST");
		newParam.put("ALL_RESOURCE_RS", this.rscRs);
		buildMgr = new BuildManager();
		
		// A missing PARALLEL_YN defaults to "N", which keeps socket reuse on.
		if("Y".equals(
				StringHelper.evl(scriptInfo.get("PARALLEL_YN"), "N")
				)){
			this.isReuseSocket = false; //기본은 TRUE
		}
	}
	
	@Override
	public boolean isTarget(HashMap rscInfo) throws Exception {
		// The base shell accepts every resource. ClassShell delegates this decision to its hook.
		return true;
	}

	public HashMap getNewParam(){
		return this.newParam;
	}
	protected Logger getLogger(){
		return logger;
	}
	

	
	// Builds buildLoc followed by one argument per parameter definition, in the order they are
	// listed. A "D" row calls its IDynaParam instance. A row with no REAL_PARAM_VALUE resolves
	// PARAM_VALUE through getDynaValue. Otherwise the stored value is used as is. For example,
	// BUILD_LOC "make" with two definitions yields a three-element array.
	protected String[] getCommand(HashMap newParam) throws Exception{
		ArrayList sb = new ArrayList();
		sb.add(this.buildLoc);
		List paramList = this.getParamDef();
		
		for (int i = 0; i < paramList.size(); i++) {
			Map paramInfo = (Map)paramList.get(i);
			Object paramObj = paramInfo.get("REAL_PARAM_VALUE");
			String param;
			if("D".equals(
					paramInfo.get("PARAM_TYPE")
					)){
				param = ((IDynaParam)paramObj).getParam(buildParamDAO, newParam);
			}
			else if( paramObj == null ){
				param = getDynaValue(newParam, (String)paramInfo.get("PARAM_VALUE"));
			}
			else{
				param =  (String)paramObj;
			}
			
			sb.add(param);
		}
		String[] sbArr = new String[sb.size()];
		sb.toArray(sbArr);
		return sbArr;
	}
	
	// EXEC_CMD keeps the full array and BUILD_PARAM keeps only the arguments. For example,
	// {"make","all"} gives BUILD_PARAM {"all"}. A command with no arguments sets no BUILD_PARAM.
	protected boolean runOne(String[] cmd, HashMap inHash) throws Exception{

		inHash.put("EXEC_CMD", cmd);
		
		if(cmd.length > 1){
			String[] param = new String[cmd.length-1];
			System.arraycopy(cmd, 1, param, 0, param.length);
			inHash.put("BUILD_PARAM", param);
		}
		
		HashMap returnHash = null;
		boolean result = false;
		// The build runs remotely only when the connection is active and the script is not
		// skipped. Otherwise RESULT is "K" with an empty console, and the step counts as a
		// success.
		if( isActiveConnect() && notSkippedScript() ){
			returnHash = callRemoteBuild(cmd, inHash);
			// The returned keys are merged into the run map so that checkSuccess and the history
			// record see the console, return value and success type.
			inHash.putAll(returnHash);
			result = checkSuccess(inHash);
		}
		else{
			returnHash = new HashMap();
			returnHash.put("BUILD_RESULT_CONSOLE", "");
			returnHash.put("RESULT", "K"); //스킵
			
			inHash.putAll(returnHash);
			
			result = true;
			DefaultFileLogger.appendLog( String.format("Build CMD = %s was skiped on target [%s]",
					StringHelper.join(cmd, ' '),
					inHash.get("TARGET_IP")
					)
			);
		}
		
		// History is written for skipped and executed steps alike.
		if(saveHistory) insertHistory(inHash);
		
		
		DefaultFileLogger.appendLog( String.format("Build CMD result = %s",
				result
				)
		);
		
		return result;
	}
	

	// SKIPPED is compared via toString, so non-String values are handled. Only "Y" skips.
	protected boolean notSkippedScript(){
		if(scriptInfo.get("SKIPPED")!=null &&  "Y".equals(scriptInfo.get("SKIPPED").toString()) ){
			return false;
		}
		return true;
	}
	
	// Only an explicit "N" disables the connection. A missing value counts as active.
	protected boolean isActiveConnect(){
		if(scriptInfo.get("CONNECT_ACTIVE_YN")!=null && "N".equals((String)scriptInfo.get("CONNECT_ACTIVE_YN")) ){
			return false;
		}
		return true;
	}
	
	// cmdStr is used only for logging. The command itself travels inside the map under EXEC_CMD,
	// set by runOne. The connector also receives the map given to init.
	public HashMap callRemoteBuild(String[] cmdStr, HashMap newParam) throws Exception{
		
		BaseCommand resultCmd = null;
		
		BaseCommand cmd = new FileDeployCommand(BaseCommand.CMD_BUILD);
		cmd.setCommandType("BUILD");
		cmd.setValue("HASHMAP", newParam);
		cmd.setMultiple(isReuseSocket);
		
		String joinStr = StringHelper.join(cmdStr, ' ');
		getLogger().println(4, this.loggerPreFix + "  Build CMD = "+ joinStr);
		
		DefaultFileLogger.appendLog(String.format("Build CMD = %s is executing on target [%s]",
				joinStr,
				newParam.get("TARGET_IP")
				)
		);
		resultCmd = ConnectorFactory.getInstance().remoteCmdRun(this.inHash, newParam, cmd);
		
		getLogger().println( 4, this.loggerPreFix + "  Build resultCmd.getResultData() = "+ resultCmd.getResultData());
		getLogger().println(4, this.loggerPreFix + "  Build resultCmd.getErrorMessage() = "+resultCmd.getErrorMessage());
		Object obj = resultCmd.getResultData();
		HashMap returnHash;
		
		// 결과 데이터가 문자열이면 오류 메시지로 보고 예외를 던진다.
		if(obj instanceof String){
			throw new Exception((String)resultCmd.getResultData());
		}

		returnHash = (HashMap)resultCmd.getResultData();
		
		// When the target returns no map, one is built: a failed call puts the error message in
		// the console, and a successful one gets an empty string because the result data is null
		// here.
		if(returnHash == null) {
			returnHash = new HashMap();
			if(!resultCmd.isSuccess()) {
				returnHash.put("BUILD_RESULT_CONSOLE",
						resultCmd.getErrorMessage()
				);
			}else {
				returnHash.put("BUILD_RESULT_CONSOLE",
						StringHelper.evl(resultCmd.getResultData(),"")
				);
			}
		}

		DefaultFileLogger.appendLog( "Build ConsoleMessage = \n"+ 
				returnHash.get("BUILD_RESULT_CONSOLE")
		);
		
		return returnHash; 
	}
	
	/**
	 * 빌드 수행
	 * 리턴값 true: 빌드 성공, false: 빌드 실패
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean run() throws Exception{
		// Both the command and the execution use newParam, so result keys from one run stay in it
		// for the next.
		String[] cmd = getCommand(getNewParam());
		return runOne(cmd, getNewParam());
	}
	
	
	public boolean run(String[] cmd) throws Exception{
		return runOne(cmd, getNewParam());
	}
	
	// The caller's map is used both for resolving dynamic parameters and for receiving the
	// results.
	public boolean run(HashMap inHash) throws Exception{
		String[] cmd = getCommand(inHash);
		return runOne(cmd, inHash);
	}
	
	public boolean run(String[] cmd, HashMap inHash) throws Exception{
		return runOne(cmd, inHash);
	}
	
	protected void insertHistory(HashMap returnHash) throws Exception{
		
		// The log file is written before the DAO check, so BUILD_LOG_LOC is already in the map
		// when finishScriptLog records it. The file is also written when there is no DAO.
		makeBuildLogFile(returnHash);
		/**
		 * HistoryDAO가 null이면 히스토리를 저장하지 않음.
		 */
		if(this.historyDAO ==null) return;
		
		this.historyDAO.finishScriptLog(returnHash);
		
		/**
		 * 로그재사용 스크립트 처리
		 */
		List sameBuildLogList = (List)this.scriptInfo.get("__SAME_LOG_SCRIPT_LIST");
		// Scripts that share this build's log each get their own finishScriptLog call.
		if(sameBuildLogList!=null){
			int size = sameBuildLogList.size();
			for(int i=0; i< size; i++){
				HashMap map =  (HashMap)sameBuildLogList.get(i);
				// Each same-log entry is recorded with this build's result and its own entry values.
				HashMap logMap = new HashMap(returnHash);
				logMap.putAll(map);
				this.historyDAO.finishScriptLog(logMap);
			}
		}
	}
	
	/**
	 * 빌드 성공유무 판단 
	 * @return
	 */
	protected boolean checkSuccess(HashMap returnHash) throws Exception {
 
		// The checks run in a fixed order. SUCCESS_YN_TYPE "O" or "P" from the result map comes
		// first, then an exact RETURN_VALUE match, then a LOG_PARSE_CLASS. If none applies, RESULT
		// is "N".
		if ("O".equals(returnHash.get("SUCCESS_YN_TYPE"))) {// 같은 해당문자열이 있어야 하면 S
			checkSucessByOutput(returnHash, true);
		}
		else if ("P".equals(returnHash.get("SUCCESS_YN_TYPE"))) {// 해당문자열이 없어야 S
			checkSucessByOutput(returnHash, false);
		}
		else if(!StringHelper.isNull(StringHelper.evl(scriptInfo.get("RETURN_VALUE"), ""))) {
			checkSucessByReturnValue(returnHash);
		}
		else if(!"".equals(StringHelper.evl(scriptInfo.get("LOG_PARSE_CLASS"), ""))) {
			checkSuccessByLogClass(returnHash);
		}else{
			getLogger().println(4, loggerPreFix+ "   Build Result Set 'N' because no RETURN_VALUE and LOG_PARSE_CLASS" );
			returnHash.put("RESULT",  "N"); // 결과 없음.
		}
		
		// A RESULT that is still missing becomes "F". Only "S" yields true, so "N" also counts as
		// a failure.
		if(returnHash.get("RESULT") == null) {
			returnHash.put("RESULT", "F");
		}
		if(!returnHash.get("RESULT").equals("S")){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * 빌드실행 결과에 Output에서 성공 결과 판단하기
	 * @return
	 */
	protected void checkSucessByOutput(HashMap returnHash, boolean whenMatchIsTrue) {

		String returnValue   = StringHelper.evl(scriptInfo.get("RETURN_VALUE"), "");
		String agentReturnValue = StringHelper.evl(returnHash.get("BUILD_RESULT_CONSOLE"), "");
		getLogger().println(4, loggerPreFix + "  Build Result Check By Output");
		getLogger().println(4, loggerPreFix + "  Build Success Value = " + returnValue);
		getLogger().println(4, loggerPreFix + "  Build Result Return Value = "+ agentReturnValue);
		
		//\r\n경우가 있어서 DOTALL이 필요하다. 아니었으면 생략해도 될텐데.
		Pattern p = Pattern.compile(".*"+returnValue+".*", Pattern.DOTALL); //지금 regex값이. .*를 넣어주면  안됨 필요하면 고쳐줄수 있게.
        Matcher m =p.matcher(agentReturnValue);
        if (m.matches()){
        	 if (whenMatchIsTrue){
                 returnHash.put("RESULT", "S");
        	 } else{
        		 returnHash.put("RESULT", "F");
        	 }
        }
        else
        {
       	 if (whenMatchIsTrue){
       		 returnHash.put("RESULT", "F");
        	 } else{
        		 returnHash.put("RESULT", "S");
        	 }
        }
	}
	
	
	/**
	 * 컨슬에 결과를 빌드로그 디렉토리에 파일로 만든다. ,
	 * INHASH에 BUILD_LOG_LOC => 만들어진 빌드path를 전달한다.
	 *
	 * @param inHash
	 * @throws Exception
	 */
	protected void makeBuildLogFile(HashMap inHash) throws Exception {
		
		// When the manager returns no path, BUILD_LOG_LOC is left unset.
		String buildResultPath = this.buildMgr.makeBuildLogFile(inHash);
		
		//DB에 담을 수 있도록 key-> value 형태로 변경해 준다.
		if(buildResultPath != null)
			inHash.put("BUILD_LOG_LOC", buildResultPath);
	}
	
	
	/**
	 * 빌드실행 결과에 Return 값으로 성공 결과 판단하기
	 * @return
	 */
	protected void checkSucessByReturnValue(HashMap returnHash) throws Exception {
		
		String returnValue = StringHelper.evl(scriptInfo.get("RETURN_VALUE"), "");
		String agentReturnValue = StringHelper.evl(returnHash.get("BUILD_RESULT_RETURN"), "");
	 
		getLogger().println(4, loggerPreFix + "  Build Result Check By Return Value");
		getLogger().println(4, loggerPreFix + "  Build Success Value = "+ returnValue);
		getLogger().println(4, loggerPreFix + "  Build Result Return Value = "+ agentReturnValue);
		
		// Both values default to an empty string when null and are compared exactly. For example,
		// "0" against "0" gives "S", and "0" against "1" gives "F".
		if(returnValue.equals(agentReturnValue)) {
			returnHash.put("RESULT", "S");
		}
		else {
			returnHash.put("RESULT", "F");
		}
	}
	
	protected void checkSuccessByLogClass(HashMap returnHash) throws Exception {
		
		String className = StringHelper.evl(scriptInfo.get("LOG_PARSE_CLASS"), "");
		
		getLogger().println( 4, this.loggerPreFix + "   Build Result Parse:ClassName: "+className);
		
		// A new parser is created by class name on every check, which requires an accessible
		// no-argument constructor.
		IBuildResultParse iBuildResultParse = (IBuildResultParse)Class.forName(className).newInstance();
		boolean result = iBuildResultParse.execute(returnHash);
		returnHash.put("RESULT", result?"S":"F");
		
	}
	
	// Loaded once per shell from the DAO. Later changes to the definitions are not seen by this
	// instance.
	List paramList = null;
	public List getParamDef() throws Exception{
		
		if(this.paramList == null){
			this.paramList = new ArrayList();
			
			CacheResultSet crset = this.buildParamDAO.getScriptFileParamListByScriptId(this.scriptInfo);
			while(crset.next()){
				Map temp = crset.getMap();
				String paramValue = crset.getString("PARAM_VALUE");
				if("D".equals(
						crset.getString("PARAM_TYPE")
						)){
					// For "D" rows, PARAM_VALUE is a class name. It is instantiated once at load
					// time and stored as REAL_PARAM_VALUE for getCommand.
					IDynaParam iMakeParam = (IDynaParam)Class.forName(paramValue).newInstance();
					temp.put("REAL_PARAM_VALUE", iMakeParam);
				}
				
				paramList.add(temp);
			}
		}
		return this.paramList;
		
	}
	
	// RES_NAME_NOT_EXT strips only the last extension. For example, "app.war" becomes "app" and
	// "a.tar.gz" becomes "a.tar". A name whose only dot is at position 0, such as ".profile", is
	// returned unchanged. Other fields fall back to the map from init when the given map lacks
	// them.
	protected Object getDynaValueFromParam(HashMap param, String field){
		if(field.equals("RES_NAME_NOT_EXT")){
			String temp = (String)getDynaValueFromParam(param, "RES_NAME");
			int pos = temp.lastIndexOf(".");
			if(pos > 0){
				return temp.substring(0, pos);
			}
			else{
				return temp;
			}
		}
		else{
			Object temp = param.get(field);
			if(temp == null && inHash != null){
				temp = inHash.get(field);	
			}
			return temp;
		}
	}
	
	StaticDynaParam staticParamObj = null;
	// The key is passed to StaticDynaParam inside the map, under that class's name. The caller's
	// map therefore keeps this entry after the call.
	protected String getDynaValue(HashMap param, String key) throws Exception{
		if(staticParamObj == null){
			staticParamObj = new StaticDynaParam();
		}
		param.put(staticParamObj.getClass().getName(), key);
		return staticParamObj.getParam(this.buildParamDAO, param);
	}
}
