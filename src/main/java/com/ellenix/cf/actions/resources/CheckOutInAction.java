/*
 * Routes resource check-out, check-in, discard, rollback, listing and developer-change requests to
 * ResourceRunner, choosing the handler from CALL_TYPE. Each handler reads its values from the
 * input map, the raw HTTP request or grid data. It builds id arrays or ResourceBean arrays and
 * calls the runner. It then turns per-resource results into output rows or a message in param.
 * execute catches every handler exception and writes it to param as ERROR_MESSAGE instead of
 * rethrowing, so the client always gets a normal response. Check-out to the client also queues a
 * DOWNLOAD command, whose id is returned as CMD_ID.
 */
package com.ellenix.cf.actions.resources;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.netcmd.NetCommandManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.resources.run.AddDeleteResource;
import com.ellenix.cf.rt.resources.run.ConnectInfoBean;
import com.ellenix.cf.rt.resources.run.ResourceBean;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.CheckSumUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.express.server.actions.ExpressAction;
import com.itplus.common.server.user.SessionHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

public class CheckOutInAction extends ExpressAction {
	public static final String RCS_ID = "$Id: CheckOutInAction.java,v 1.34 2019/05/15 05:56:22 devuser Exp $";	
	
	/**
	 * Constructor for CheckOutInAction.
	 */
	public CheckOutInAction() {
		super();
	}
	
	/**
	 * 
	 * @see com.ellenix.express.server.actions.ExpressAction#execute(HashMap)
	 */
    public HashMap execute(HashMap input) throws Exception { 
		// Each call gets fresh maps: output carries grid rows, and param gathers the single values
		// that genParamHash merges into output.
		HashMap output = new HashMap();
		HashMap param = new HashMap();
		try {
			// A missing CALL_TYPE becomes an empty string. That value, like any unknown one,
			// matches no branch, so only genParamHash runs and the response holds no rows.
			String callType = StringHelper.evl(input.get("CALL_TYPE"), "");
			
			if("CHECK_OUT".equals(callType) ) 					{ resCheckOut(input, output, param) ; }
			else if("CHECK_OUT_TO_SERVER".equals(callType) )			{ resCheckOutToServer(input, output, param) ; }
			else if("CHECK_OUT_VERSION_TO_SERVER".equals(callType) )			{ resCheckOutVersionToServer(input, output, param) ; }			
			else if("CHECK_OUT_CANCEL".equals(callType) )		{ resCheckOutCancel(input, output, param); }
			else if("VERSION_ROLLBACK".equals(callType) )		{ resVersionRollback(input, output, param); }
			else if("GET_CHECKOUTIN_LIST".equals(callType) )	{ getCheckOutInList(input, output, param); }
			else if("DISCARD".equals(callType) )				{ resDiscard(input, output, param); }
			else if("AUTO_CHECK_OUT_IN".equals(callType) )		{ resSelectNCheckOutNCheckIn(input, output, param) ; }
			else if("CHECKIN_ONE_PATH".equals(callType) )		{ checkinOnePath(input, output, param) ; }
			else if("CHECKIN_AT_SERVER".equals(callType) )		{ checkInAtServer(input, output, param) ; }
			else if("CHECKIN_NEW_AT_SERVER".equals(callType) )	{ checkInNewAtServer(input, output, param) ; }
			else if("PRECHECK_CHECKIN_NEW".equals(callType) )	{ preCheckCheckIn(input, output, param) ; }
			else if("CHG_DEVELOPER".equals(callType) )	     	{ changeDeveloper(input, output, param) ; }
			
		}
		catch(Exception e) {
			// The front-end message is stored before the exception is handled and swallowed, so
			// the caller sees ERROR_MESSAGE in a normal response instead of a failure.
			param.put("ERROR_MESSAGE", ExceptionHandler.getErrorMessage4Front(e));
			ExceptionHandler.handleException(e);
		
		}
		// This runs on both the success and the error path, so ERROR_MESSAGE, CMD_ID, MESSAGE or
		// RES_PATH values that handlers put in param reach the output.
		genParamHash(output, param);
		return output;
	}
    
    /**
     * Asks AddDeleteResource whether a new resource named RES_NAME may be added under the deploy
     * unit base path. Any exception it raises is rethrown with the path and name attached in
     * param.
     */
    private void preCheckCheckIn(HashMap input, HashMap output, HashMap param) throws Exception
    {
    	ResourceDAO dao = null;
    	String spath = null;
    	String resName = null;
    	try {
    		dao = new ResourceDAO();
			String resPath 			 = (String) input.get("RES_PATH") ;
			resName 				 = (String) input.get("RES_NAME") ;     
			String basePath 		 = (String) input.get("DEPLOY_UNIT_BASE_PATH") ;;
			String collectId 		 = (String) input.get("COLLECT_ID") ;
			String physicalCollectId = (String) input.get("PHYSICAL_COLLECT_ID") ;
			AddDeleteResource addDeleteResource = new AddDeleteResource();
			addDeleteResource.locale = getLangCD();
			ResourceBean bean = new ResourceBean();
			bean.setCollectId(collectId);
			// When a physical collect id is supplied, it replaces COLLECT_ID for the check.
			if(!StringHelper.isNull(physicalCollectId))
			{
				bean.setCollectId(physicalCollectId);
			}
			spath = basePath + "/" + resPath  + "/";

        	// replaceAll turns "///" into "//" in one pass, so the loop repeats until no double
        	// slash is left. For example "/app///src/" becomes "/app//src/" and then "/app/src/".
        	while(spath.indexOf("//")>=0) {
        		spath = spath.replaceAll("//", "/");
        	}
			bean.setResPath(spath);
			bean.setResName(resName);
			bean.setUserId(getSessionHelper().getUserId());
			// The bean goes to the check as a map, and the user id comes from the session, not
			// from the input.
			addDeleteResource.preCheckAddResource(dao, bean.toHashMap());
			genParamHash(output, param);
    	}catch(Exception e) {
    		// The failing path and name are recorded so the error response identifies the
    		// resource. The exception is then rethrown for execute to turn into ERROR_MESSAGE.
    		param.put("RES_PATH", spath) ;
    		param.put("RES_NAME", resName) ;
    		throw e;
    	}finally {
    		// The DAO is released on both the success and the failure path.
    		DBHelper.release(dao);
    	}
    }

    
    
    /**
     * Checks in new resources to the server. Bean data comes from parallel request parameters
     * built by makeResourceBean, and each bean's result is returned as one grid row.
     */
    private void checkInNewAtServer(HashMap input, HashMap output, HashMap param) throws Exception
    {
    	
    	try {
    		ResourceBean[] beans = makeResourceBean(input, output, param);

    		HttpServletRequest request = getRequest();
    		String instId = request.getParameter("INST_ID");
	    	String taskId = request.getParameter("TASK_ID");
    		String userId = getSessionHelper().getUserId().toString();
    		
    		
    		ResourceRunner runner = ResourceRunner.getInstance();
     		// The runner records each resource's outcome on its bean, and toList then turns the
     		// beans into maps.
     		runner.checkInNewAtServer(instId, taskId, userId, getLangCD(), beans);
     		List resultList = runner.toList(beans);
     		Iterator iter = resultList.iterator();
     		HashMap map;
     		while(iter.hasNext()) {
     			map = (HashMap) iter.next();
     			// FILE_SOURCE is removed from each row so it is not sent back in the grid. Rows
     			// with an ERR_CODE get an "[Error] " prefix on MESSAGE.
     			map.remove("FILE_SOURCE");
     			if(!StringHelper.isNull((String)map.get("ERR_CODE")))
     				map.put("MESSAGE", "[Error] " + map.get("MESSAGE"));
     		}
     		genOutputHash(output, resultList);

    		// An empty user id adds INVALID_USER to param after the rows have been produced.
    		if(StringHelper.isNull(userId)) {
    			param.put("ERROR_MESSAGE", "INVALID_USER");
    		}
    		genParamHash(output, param);
    	} catch (Exception e) {
			throw e;
    	} finally {
    	}
    }
    
    /**
     * Checks in existing resources named in CHECK_RES_ID and returns one row per resource with
     * RES_ID, MESSAGE and IS_CONFLICT.
     */
    private void checkInAtServer(HashMap input, HashMap output, HashMap param) throws Exception
    {
    	
    	try {
    		String[] resIds = StringHelper.split((String)input.get("CHECK_RES_ID"), true); 
    		
    		String checkInComment = StringHelper.evl(input.get("CHECKIN_COMMENT"), "");
    		String instId = (String)input.get("INST_ID");
	    	String taskId = (String)input.get("TASK_ID");
	    	String tagId = (String)input.get("TAG_ID");
	    	String tagName = (String)input.get("TAG_NAME");
    		String userId = getSessionHelper().getUserId().toString();
    		
    		ResourceRunner runner = ResourceRunner.getInstance();
    		
    		ResourceBean[] beans = new ResourceBean[resIds.length];
    		
    		for(int i = 0 ; i < resIds.length ; i++) {
    			// RES_ID@COLLECT_ID[@IS_MERGED@MERGED_VERSION_ID@MERGED_DEV_VERSION_ID]
    			String[] temp = StringHelper.split(resIds[i], '@', false, true);
    			ResourceBean bean = new ResourceBean();
    			bean.setResId(temp[0]);
    			bean.setCollectId(temp[1]);
    			if(temp.length == 5) {
    				bean.setIsMerged(temp[2]);
    				bean.setMergedVersionId(temp[3]);
    				bean.setMergedDevVersionId(temp[4]);
    			}
    			
    			bean.setUserId(userId);
    			bean.setInstId(instId);
    			bean.setChangeComment(checkInComment);
    			// Every bean is checked in with the lock flag set to "Y".
    			bean.setIsLock("Y");
    			beans[i] = bean;
    		}

    		// The runner sets an error code and a message on each bean it could not process.
    		runner.checkInAtServer(instId, taskId, userId, getLangCD(), beans);
    		
    		ArrayList al = new ArrayList();
    		for(int i = 0 ; i < beans.length ; i++) {
    			HashMap map = new HashMap();
    			map.put("RES_ID",   beans[i].getResId());
    			if(!StringHelper.isNull(beans[i].getErrCode())) {
    				map.put("MESSAGE",  "[Error] " + beans[i].getMessage());
    				// IS_CONFLICT is "Y" only for ERR_VERSION_CONFLICT, which lets the caller tell
    				// a version conflict apart from other failures.
    				map.put("IS_CONFLICT", beans[i].getErrCode().equals(ResourceBean.ERR_VERSION_CONFLICT)?"Y":"N");
    			} else {
    				map.put("MESSAGE", beans[i].getMessage());
    				map.put("IS_CONFLICT", "N");
    			}
    			
    			al.add(map);
    		}

    		genOutputHash(output, al);

    		genParamHash(output, param);
    	} catch (Exception e) {
			throw e;
    	} finally {
    	}
    }
    /**
     * Fetches grid rows through the resource manager, filtered by INST_ID and the session user.
     * The session language is used, and "ko-KR" applies when no language is set. A null result
     * becomes an empty grid.
     */
    private void getDevelopList(HashMap input, HashMap output, HashMap param) throws Exception {
    	try{
    		SessionHelper sessionHelper = getSessionHelper();
    		
    		String instId = StringHelper.evl(input.get("INST_ID"), "");
    		String userId = sessionHelper.getUserId().toString();
 
    		input.put("INST_ID",instId);
    		input.put("USER_ID", userId); 
    		input.put("SESS_LANG_TYPE", StringHelper.nvl(new SessionHelper(getSession()).getLangType(), "ko-KR"));
    		List dataList = CFAppInit.getResourceManager().findResourceListByInstIdNWriterForGrid(input);
    		
    		if(dataList == null ){
    			dataList = new ArrayList() ;
    		}
    		    		
    		HashMap[] returnMap = (HashMap[])dataList.toArray(new HashMap[dataList.size()]);
    		genOutputHash(output, returnMap);
    		
    		genParamHash(output, param);
    	}
    	catch(Exception e) {
    		throw e;
    	}
    	
    }
    
    
	/**
	 * Checks out resources for the session user and queues one DOWNLOAD command. That command
	 * gives the client the chosen version of each resource that may be downloaded.
	 */
	public void resCheckOut(HashMap input, HashMap output, HashMap param) throws Exception {

		HashMap result = null;
		CFCommonDAO coirDao = null;
		
		String userId = ""; 
		try {
		
			SessionHelper sessionHelper = getSessionHelper();
			// Without a session helper, REQ_USER_ID keeps whatever the input held. The checks
			// below still reject an empty value.
			if(sessionHelper != null) {
				userId = sessionHelper.getUserId().toString();
				input.put("REQ_USER_ID", userId);
			}
		
			String instId 	= (String) input.get("INST_ID")			; 
			String taskId 	= (String) input.get("TASK_ID")			; 
			String reqType 	= (String) input.get("REQ_TYPE")		; 	 
			String reqUserId= (String) input.get("REQ_USER_ID")		; 	 
			String opinion 	= (String) input.get("OPINION")			;
			String isLock = (String) input.get("IS_LOCK")			;
			String checkoutVersionType = StringHelper.evl(input.get("CHECKOUT_VERSION_TYPE"), "");
			
			int checkoutVersionSeq = 0;
			// A CHECKOUT_VERSION_SEQ that cannot be parsed is logged and left at 0, and the
			// request continues.
			if(input.get("CHECKOUT_VERSION_SEQ") != null)
			{
				try
				{
					checkoutVersionSeq = Integer.parseInt((String) input.get("CHECKOUT_VERSION_SEQ"));
				}
				catch(Exception e)
				{
					ExceptionHandler.handleException(e);
				}
			}
			
    		// Only the first missing value is reported, checked in the order INST_ID, REQ_TYPE,
    		// REQ_USER_ID.
    		if(StringHelper.isNull(instId)) {
    			throw new Exception("INST_ID is null");
    		}
    		else if(StringHelper.isNull(reqType)) {
    			throw new Exception("REQ_TYPE is null");
    		}
    		else if(StringHelper.isNull(reqUserId)) {
    			throw new Exception("REQ_USER_ID is null");
    		} 
			
			
    		String[] chkedResIdList = null;
    		// resources whose EXPORT_TYPE is not "B" are not downloaded
    		ArrayList noDownloadList = new ArrayList();
    		// When CHECK_RES_ID is absent, ids come from grid rows, and rows whose EXPORT_TYPE is
    		// not "B" are marked as no-download. When ids are passed in CHECK_RES_ID, the list
    		// stays empty, so every checked-out resource is downloaded.
    		if(input.get("CHECK_RES_ID") == null){
	    		List<HashMap> checkResIdList = getGridData(input);
	    		chkedResIdList = new String[checkResIdList.size()];
	    		int index = 0;
	    		for(HashMap m : checkResIdList){
	    			chkedResIdList[index] = m.get("RES_ID").toString();
	    			if(!"B".equals(m.get("EXPORT_TYPE").toString())){
	    				noDownloadList.add(chkedResIdList[index]);
	    			}
	    			index++;
	    		}
    		}
    		else{
	    		String checkResId   = StringHelper.evl(input.get("CHECK_RES_ID"), "") ;
	    		chkedResIdList = StringHelper.split(checkResId);
    		}
    		
    		
    		
    		ResourceRunner runner = ResourceRunner.getInstance(); 
    		HashMap[] returnMap = null;
    		// With no version type, a plain check-out runs. Otherwise the type and sequence select
    		// which version is checked out.
    		if(StringHelper.isNull(checkoutVersionType))
    		{
    			returnMap = runner.checkOut(instId, taskId, reqUserId, getLangCD(), chkedResIdList, isLock);
    		}
    		else
    		{
    			returnMap = runner.checkOut(instId, taskId, reqUserId, getLangCD(), chkedResIdList, isLock, checkoutVersionType, checkoutVersionSeq);	
    		}
    		//AddDataRow DBService 에서 보내주도록 한다.
    		
    		CacheResultSet crsCollect = CFAppInit.getResourceManager().getCollectListByUserAuth(getSessionHelper().getUserId().toString(), null);
    		// Maps each COLLECT_ID the user is authorized for to its WS_PRJ_NAME, with an empty
    		// string when the name is missing. The download row uses this map to fill its project
    		// name.
    		HashMap collectMap = new HashMap();
    		while(crsCollect.next())
    		{
    			collectMap.put(crsCollect.getObject("COLLECT_ID"), StringHelper.evl(crsCollect.getObject("WS_PRJ_NAME"),""));
    		}
					
			//DB Service 통해서 File Download Action 호출하도록 JSON OBJ설정 및 해당 CMD 추가
			HashMap jsonObj = new HashMap();
			jsonObj.put("CMD_TYPE", "DOWNLOAD");
			jsonObj.put("USER_ID", getSessionHelper().getUserId().toString());
			jsonObj.put("SESSION_ID", getSession().getId());
			jsonObj.put("DownloadAction", "com.ellenix.cf.actions.resources.ResourceVersionSourceDownloadAction");
			jsonObj.put("FullPathColumnName", "FULLPATH");			
			jsonObj.put("FileNameColumnName", "RES_NAME");			
			// Column names use the same "NAME|#IN|value|#OUT" layout as the row strings built
			// below, with empty values.
			jsonObj.put("AddDataColumn",  "CHECKOUT_VERSION_TYPE|#IN||#OUT|CHECKOUT_VERSION_SEQ|#IN||#OUT|RES_ID|#IN||#OUT|RES_NAME|#IN||#OUT|COLLECT_ID|#IN||#OUT|COLLECT_NAME|#IN||#OUT|WS_PRJ_NAME|#IN|");
			jsonObj.put("CheckSumType", CheckSumUtil.getCheckSumType());
			CacheResultSet crs = new CacheResultSet(new String[]{"AddDataRow"}, new ArrayList());
			int size = returnMap.length;
			for(int i=0; i < size; i++)
			{
				// Resources marked as no-download are still checked out but get no download row.
				if(!noDownloadList.contains(returnMap[i].get("RES_ID").toString())){

					// Each row is one encoded string. For example, type "" and sequence 0 for
					// resource R1 give
					// "CHECKOUT_VERSION_TYPE|#IN||#OUT|CHECKOUT_VERSION_SEQ|#IN|0|#OUT|RES_ID|#IN|R1|#OUT...".
					// A collect missing from collectMap is concatenated as the text "null".
					crs.addRow(new Object[]{("CHECKOUT_VERSION_TYPE|#IN|" + checkoutVersionType + "|#OUT" +
											 "|CHECKOUT_VERSION_SEQ|#IN|" + checkoutVersionSeq + "|#OUT" +
											 "|RES_ID|#IN|" + returnMap[i].get("RES_ID") + "|#OUT" +
						                     "|RES_NAME|#IN|" + returnMap[i].get("RES_NAME") + "|#OUT" + 
											 "|COLLECT_ID|#IN|" + returnMap[i].get("COLLECT_ID") + "|#OUT" +											
											 "|COLLECT_NAME|#IN|" + returnMap[i].get("COLLECT_NAME") + "|#OUT" +
											 "|WS_PRJ_NAME|#IN|" + collectMap.get(returnMap[i].get("COLLECT_ID")) + "|#OUT" +
											 "|CHECKOUT_TYPE|#IN|")});
				}
			}
			
			// The command is inserted only when at least one row exists, so CMD_ID is absent when
			// every resource is excluded.
			if(crs.getRowCount()>0){
				jsonObj.put("RESULT_LIST", crs);
				ArrayList gridKeyList = new ArrayList();
				gridKeyList.add("RESULT_LIST");
				
				jsonObj.put("RESULT_GRID_KEY_LIST", gridKeyList);
				
				param.put("CMD_ID", NetCommandManager.getInstance().insertCommand(jsonObj));
				
			}
			// The completion notice is set whether or not a download command was queued.
			param.put("MESSAGE_NOTIFY", "DOWNLOAD_COMPLETE");
		} catch (Exception e) {
			DBHelper.rollback(coirDao);
		    throw e;
		} finally {
			DBHelper.release(coirDao);
		}
	}
	
	/**
	 * Discards the resources listed in CHECK_RES_ID for the session user after the same
	 * required-value checks as check-out, and returns an empty MESSAGE.
	 */
	public void resDiscard(HashMap input, HashMap output, HashMap param) throws Exception {
		
		HashMap result = null;
		CFCommonDAO coirDao = null;
		
		String userId = ""; 

		try {
		
			SessionHelper sessionHelper = getSessionHelper();
			if(sessionHelper != null) {
				userId = sessionHelper.getUserId().toString();
				input.put("REQ_USER_ID", userId);
			}
		
			String instId 	= (String) input.get("INST_ID")			; 
			String taskId 	= (String) input.get("TASK_ID")			; 
			String reqType 	= (String) input.get("REQ_TYPE")		; 	 
			String reqUserId= (String) input.get("REQ_USER_ID")		; 	 
			String opinion 	= (String) input.get("OPINION")			;
			String isLock = (String) input.get("IS_LOCK")			;
			
			
    		if(StringHelper.isNull(instId)) {
    			throw new Exception("INST_ID is null");
    		}
    		else if(StringHelper.isNull(reqType)) {
    			throw new Exception("REQ_TYPE is null");
    		}
    		else if(StringHelper.isNull(reqUserId)) {
    			throw new Exception("REQ_USER_ID is null");
    		} 
			
			String checkResId   = StringHelper.evl(input.get("CHECK_RES_ID"), "") ;
			
			ResourceRunner runner = ResourceRunner.getInstance(); 
			runner.discardResources(instId, taskId, reqUserId, getLangCD(), StringHelper.split(checkResId));

			param.put("MESSAGE", "");

		} catch (Exception e) {
			DBHelper.rollback(coirDao);
		    throw e;
		} finally {
			DBHelper.release(coirDao);
		}
	}	
	
	/**
	 * Selects, checks out and checks in resources found by name within one collect. It uses the
	 * session user, not REQ_USER_ID, and returns each resource's path, name and message.
	 */
	public void resSelectNCheckOutNCheckIn(HashMap input, HashMap output, HashMap param) throws Exception {
		
		
		try {
		
			SessionHelper sessionHelper = getSessionHelper();
			String userId = sessionHelper.getUserId().toString();
		
			String instId 	= (String) input.get("INST_ID")			; 
			String taskId 	= (String) input.get("TASK_ID")			; 
			String reqType 	= (String) input.get("REQ_TYPE")		; 	 
			String reqUserId= (String) input.get("REQ_USER_ID")		; 	 
			String opinion 	= (String) input.get("OPINION")			;
			String isLock = (String) input.get("IS_LOCK")			;
			
			
    		if(StringHelper.isNull(instId)) {
    			throw new Exception("INST_ID is null");
    		}
    		else if(StringHelper.isNull(reqType)) {
    			throw new Exception("REQ_TYPE is null");
    		}
			
			String checkResPaths   = StringHelper.evl(input.get("CHECK_RES_PATHS"), "") ;
			String checkResNames   = StringHelper.evl(input.get("CHECK_RES_NAMES"), "") ;
			
			// Names are separated by newlines.
			String[] resNames = StringHelper.split(checkResNames, '\n', true);
			String[] resPaths = null;
			// With no paths given, every name is paired with the root path "/". Otherwise the
			// split paths are matched to names by index.
			if(StringHelper.isNull(checkResPaths)) {
				
				resPaths = new String[resNames.length];
				for(int i = 0 ; i < resNames.length ; i++) {
					resPaths[i] = "/";	
				}
			} else {
				resPaths = StringHelper.split(checkResPaths, true);
			
			}
			// Every name is looked up in the same COLLECT_ID.
			String[] collectIds = new String[resNames.length];
			String collectId   = (String) input.get("COLLECT_ID") ;
			for(int i = 0 ; i < resNames.length ; i++) {
				collectIds[i] = collectId;	
			}
			
			ResourceRunner runner = ResourceRunner.getInstance(); 
			ResourceBean[] beans = runner.selectCheckOutIn(instId, taskId, userId, getLangCD(), collectIds, resPaths, resNames, null);
			
			HashMap[] resultMap = new HashMap[beans.length];
			for(int i = 0 ; i < beans.length ; i++) {
				resultMap[i] = new HashMap();
				resultMap[i].put("RES_PATH", beans[i].getResPath());
				resultMap[i].put("RES_NAME", beans[i].getResName());
				resultMap[i].put("MESSAGE",  beans[i].getMessage());
			}
				
			genOutputHash(output, resultMap);

		} catch (Exception e) {
		    throw e;
		} finally {
		}
	}	
	
	/**
	 * Cancels check-out for the ids in CHECK_RES_ID as the session user. Nothing is written to
	 * output or param.
	 */
	public void resCheckOutCancel(HashMap input, HashMap output, HashMap param) throws Exception {
		SessionHelper sessionHelper = getSessionHelper();
		String userId = sessionHelper.getUserId().toString();
		
		ResourceRunner runner = ResourceRunner.getInstance();
		String instId 	= (String) input.get("INST_ID")			; 
		String checkResId   = StringHelper.evl(input.get("CHECK_RES_ID"), "") ;
		runner.checkInOutCancel(instId, (String) input.get("TASK_ID"), userId, getLangCD() , StringHelper.split(checkResId));	
		
	}

	/**
	 * Rolls back the resources in the grid rows. Every per-resource failure is joined into one
	 * exception message, which execute turns into ERROR_MESSAGE.
	 */
	public void resVersionRollback(HashMap input, HashMap output, HashMap param) throws Exception {

		SessionHelper sessionHelper = getSessionHelper();
		String userId = sessionHelper.getUserId().toString();
		
		ResourceRunner runner = ResourceRunner.getInstance();
    
		String instId 	= (String) input.get("INST_ID")			; 
    	
		List<HashMap> gridList = getGridData(input);
		// Each grid row must carry COLLECT_ID, RES_ID, RES_PATH and RES_NAME. A missing one fails
		// on toString.
		ResourceBean[] beans = new ResourceBean[gridList.size()];
		int index = 0;
    	for(HashMap resId : gridList){
    		HashMap m = gridList.get(index);
			ResourceBean b = new ResourceBean();
			b.setCollectId(m.get("COLLECT_ID").toString());
			b.setResId(m.get("RES_ID").toString());
			b.setResPath(m.get("RES_PATH").toString());
			b.setResName(m.get("RES_NAME").toString());
			b.setUserId(userId);
			b.setInstId(instId);
			beans[index++] = b;    		
    	}
		

		runner.versionRollback(instId, (String) input.get("TASK_ID"), userId, getLangCD(), beans);
		int size = beans.length;
		StringBuffer sb = new StringBuffer();
		for(int i= 0 ; i < size ; i++) {
			// Path and name are joined with no separator, for example "/src/" + "A.java" + ":" +
			// message, with one line per failed resource.
			if(!StringHelper.isNull(beans[i].getErrCode())) {
				sb.append(beans[i].getResPath()  + "" +
						  beans[i].getResName() + ":" + 
						  beans[i].getMessage() + "\r\n");
			}
		}
		if(sb.length() > 0) {
			throw new Exception(sb.toString());
		}
	}
	/**
	 * Lists check-out and check-in rows for INST_ID, the session user and an optional RES_ID,
	 * which defaults to an empty string. A null result becomes an empty grid.
	 */
	private void getCheckOutInList(HashMap input, HashMap output, HashMap param) throws Exception{
		try{
		SessionHelper sessionHelper = getSessionHelper();
		
		String instId = StringHelper.evl(input.get("INST_ID"), "");
		String userId = sessionHelper.getUserId().toString();
		String resId = StringHelper.evl(input.get("RES_ID"), "");

		input.put("INST_ID",instId);
		input.put("USER_ID", userId); 
		input.put("RES_ID", resId); 
		input.put("SESS_LANG_TYPE", StringHelper.nvl(new SessionHelper(getSession()).getLangType(), "ko-KR"));
		List dataList = CFAppInit.getResourceManager().findCheckOutInResourcenListByInstIdNWriterForGrid(input);
		
		if(dataList == null ){
			dataList = new ArrayList() ;
		}
		
		HashMap[] returnMap = (HashMap[])dataList.toArray(new HashMap[dataList.size()]);
		genOutputHash(output, returnMap);
		
		genParamHash(output, param);
	}catch(Exception e) {
		throw e;
	}
	}
	
	/**
	 * Checks out the CHECK_RES_ID resources to the server. It reports either the collected
	 * per-resource messages or a completion notice.
	 */
	public void resCheckOutToServer(HashMap input, HashMap output, HashMap param) throws Exception {

		HashMap result = null;
		
		try {
		
			SessionHelper sessionHelper = getSessionHelper();
			String userId = sessionHelper.getUserId().toString();
			input.put("REQ_USER_ID", userId);
		
			String instId 	= (String) input.get("INST_ID")					; 
			String taskId 	= (String) input.get("TASK_ID")					; 
			String reqType 	= (String) input.get("REQ_TYPE")				; 	 
			String reqUserId= (String) input.get("REQ_USER_ID")				; 	 
			String opinion 	= (String) input.get("OPINION")					;
			String isLock	= (String) input.get("IS_LOCK")					;
			// A missing OPTION_COPY_YN counts as "Y", so server copy is on. Any other supplied
			// value except "Y" turns it off.
			boolean isServerCopy = "Y".equals(input.get("OPTION_COPY_YN")==null? "Y" : (String) input.get("OPTION_COPY_YN"));
    		if(StringHelper.isNull(instId)) {
    			throw new Exception("INST_ID is null");
    		}
    		else if(StringHelper.isNull(reqType)) {
    			throw new Exception("REQ_TYPE is null");
    		}
    		else if(StringHelper.isNull(reqUserId)) {
    			throw new Exception("REQ_USER_ID is null");
    		} 
			
			String checkResId   = StringHelper.evl(input.get("CHECK_RES_ID"), "") ;
			ResourceRunner runner = ResourceRunner.getInstance(); 
			HashMap[] resultMap = runner.checkOutToServer(instId, taskId, reqUserId, getLangCD(), StringHelper.split(checkResId), isLock, isServerCopy);
			
			StringBuffer sb = new StringBuffer();
			for(int i = 0 ; i < resultMap.length ; i++) {
				// Any non-empty MESSAGE counts as something to report, and rows without one are
				// skipped.
				if(!StringHelper.isNull((String)resultMap[i].get("MESSAGE"))) {
					sb.append(resultMap[i].get("RES_PATH") + "" +
							  resultMap[i].get("RES_NAME") + ":" + 
							  resultMap[i].get("MESSAGE") + "\r\n");
				}
			}
			String msg = "DOWNLOAD_COMPLETE";

			// MESSAGE and MESSAGE_NOTIFY are alternatives: the notice appears only when no
			// resource returned a message.
			if(sb.length() > 0) {
				param.put("MESSAGE", sb.toString());
			} else {
				param.put("MESSAGE_NOTIFY", "DOWNLOAD_COMPLETE");				
			}

		} catch (Exception e) {
		    throw e;
		} finally {
		}
	}
	
	/**
	 * Checks out one specific version of one resource to the server. RES_ID, VERSION_ID and
	 * DEV_VERSION_ID must be present, and both version values must be numeric for BigDecimal.
	 */
	public void resCheckOutVersionToServer(HashMap input, HashMap output, HashMap param) throws Exception {

		HashMap result = null;
		
		try {
			SessionHelper sessionHelper = getSessionHelper();
			String userId = sessionHelper.getUserId().toString();

			String instId 	= (String) input.get("INST_ID")					; 
	    	String taskId 	= (String) input.get("TASK_ID")					; 

	    	String resId = input.get("RES_ID").toString();
	    	String versionId = input.get("VERSION_ID").toString();
	    	String devVersionId = input.get("DEV_VERSION_ID").toString();
	    	
			
	    	ResourceBean[] beans = new ResourceBean[1];
	    	for(int i = 0 ; i < 1 ; i++) {
	    		beans[i] = new ResourceBean();
	    		beans[i].setResId(resId);
	    		beans[i].setVersionId(new BigDecimal(versionId));
	    		beans[i].setDevVersionId(new BigDecimal(devVersionId));
	    	}
	    	
			ResourceRunner runner = ResourceRunner.getInstance(); 
			// The task argument is passed as null, and a successful run sets nothing in param.
			HashMap[] resultMap = runner.checkOutVersionToServer(instId, null, userId, getLangCD(), beans);
			
			StringBuffer sb = new StringBuffer();
			for(int i = 0 ; i < resultMap.length ; i++) {
				if(!StringHelper.isNull((String)resultMap[i].get("MESSAGE"))) {
					sb.append(resultMap[i].get("RES_PATH") + "" +
							  resultMap[i].get("RES_NAME") + ":" + 
							  resultMap[i].get("MESSAGE") + "\r\n");
				}
			}
			if(sb.length() > 0) {
				param.put("MESSAGE", sb.toString());
			}

		} catch (Exception e) {
		    throw e;
		} finally {
		}
	}
	
	/**
	 * Builds one bean per COLLECT_ID value from parallel request parameter arrays read by the same
	 * index. Every array except EXTRA_INFO must have at least as many entries as COLLECT_ID.
	 */
	private ResourceBean[] makeResourceBean(HashMap input, HashMap output, HashMap param) throws Exception
    {
    	HttpServletRequest request = getRequest();
    	
    	String[] resIds 	   = request.getParameterValues("CHECK_RES_ID");
    	String[] collentNames  = request.getParameterValues("COLLECT_NAME");
    	String[] resPaths 	   = request.getParameterValues("RES_PATH");
    	String[] resNames 	   = request.getParameterValues("RES_NAME");     
    	String[] remotePaths   = request.getParameterValues("REMOTE_PATH");
    	String[] collectIds    = request.getParameterValues("COLLECT_ID");
    	String[] physicalCollectIds = request.getParameterValues("PHYSICAL_COLLECT_ID");
    	
    	String[] targetIps     = request.getParameterValues("TARGET_IP");    	
    	String[] targetPorts   = request.getParameterValues("TARGET_PORT");
    	String[] machineTypes  = request.getParameterValues("MACHINE_TYPE");
    	String[] connectTypes  = request.getParameterValues("CONNECT_TYPE");
    	String[] ftpIds        = request.getParameterValues("FTP_ID");
    	String[] ftpPasss      = request.getParameterValues("FTP_PASSWORD");
    	String[] targetPaths   = request.getParameterValues("CHKOUT_TARGET_PATH");
    	String[] bizId         = request.getParameterValues("BIZ_ID");
    	String[] deployUnitId  = request.getParameterValues("DEPLOY_UNIT_ID");
    	String[] basePath      = request.getParameterValues("DEPLOY_UNIT_BASE_PATH");
    	String[] groupId       = request.getParameterValues("GROUP_ID");
    	String[] extraInfoParam = request.getParameterValues("EXTRA_INFO");
    	
		String instId   = request.getParameter("INST_ID");
    	String taskId   = request.getParameter("TASK_ID");
    	String userId   = getSessionHelper().getUserId().toString();

    	ResourceRunner runner = ResourceRunner.getInstance();
    	
		ResourceBean[] beans = new ResourceBean[collectIds.length];
		for(int i = 0 ; i < collectIds.length ; i++) {
			
			// spath includes the deploy unit base path, and deploySpath is relative to the root.
			// Both have double slashes collapsed, the same way as in preCheckCheckIn.
			String spath =  basePath[i] + "/" + resPaths[i] + "/";
			String deploySpath = "/" + resPaths[i] + "/";
        	while(spath.indexOf("//")>=0) {
        		spath = spath.replaceAll("//", "/");
        	}
        	while(deploySpath.indexOf("//")>=0) {
        		deploySpath = deploySpath.replaceAll("//", "/");
        	}
			ResourceBean bean = new ResourceBean();
			HashMap extraInfo = new HashMap();
			extraInfo.put("COLLECT_NAME", collentNames[i]);
			// Extra info, COLLECT_NAME included, is attached only when EXTRA_INFO was sent.
			if(extraInfoParam != null)
			{
				extraInfo.put("INTERFACE_NAME", extraInfoParam[i]);	
				bean.setExtraInfo(extraInfo);
			}
		
			bean.setChgType("N");
			
			bean.setCollectId(collectIds[i]);
			// The parent resource is set only when both a physical collect id and a GROUP_ID are
			// present.
			if(!StringHelper.isNull(physicalCollectIds[i])){
				bean.setCollectId(physicalCollectIds[i]);
				if(!StringHelper.isNull(groupId[i])){
					// GROUP_ID holds the parent resource as path + name
					int index = groupId[i].lastIndexOf("/");
					// Splits at the last slash. For example "/app/src/Parent.java" gives path
					// "/app/src/" and name "Parent.java". A value with no slash gives path "" and
					// the whole value as the name.
					bean.setParResPath(groupId[i].substring(0, index+1));
					bean.setParResName(groupId[i].substring(index+1));
					bean.setParCollectId(collectIds[i]);
				}
			}
			
			ConnectInfoBean connBean = new ConnectInfoBean();
			connBean.setMachineType(machineTypes[i]);
			connBean.setConnectType(connectTypes[i]);
			connBean.setIp(targetIps[i]);
			connBean.setFtpId(ftpIds[i]);
			connBean.setFtpPwd(ftpPasss[i]);
			// A non-numeric TARGET_PORT throws NumberFormatException and aborts the whole request.
			connBean.setPort(Integer.parseInt(targetPorts[i]));
			connBean.setRemotePath(remotePaths[i]);
			
			bean.setResPath(spath);
			bean.setResName(resNames[i]);
			bean.setBizId(bizId[i]);
			
			bean.setConnectInfoForNew(connBean);
			bean.setInstId(instId);
			bean.setUserId(userId);
			bean.setDeployUnitId(deployUnitId[i]);
			bean.setDeploySpath(deploySpath);
			// Every bean is new (change type "N"), gets an empty group id, and is locked.
			bean.setGroupId("");
			bean.setIsLock("Y");
			
			beans[i] = bean;
		}
		return beans;
    }
	

	
	/**
	 * Runs select, check-out and check-in for new resources built from request parameters, then
	 * returns one grid row per bean.
	 */
	private void checkinOnePath(HashMap input, HashMap output, HashMap param) throws Exception
    {
    	
    	try {
    		ResourceBean[] beans = makeResourceBean(input, output, param);

    		HttpServletRequest request = getRequest();
    		String instId = request.getParameter("INST_ID");
	    	String taskId = request.getParameter("TASK_ID");
    		String userId = getSessionHelper().getUserId().toString();
    		
    		
    		ResourceRunner runner = ResourceRunner.getInstance();
    		runner.selectCheckOutIn(instId, taskId, userId, getLangCD(), beans);
     		List resultList = runner.toList(beans);
     		Iterator iter = resultList.iterator();
     		HashMap map;
     		while(iter.hasNext()) {
     			map = (HashMap) iter.next();
     			if(!StringHelper.isNull((String)map.get("ERR_CODE")))
     				map.put("MESSAGE", "[Error] " + map.get("MESSAGE"));
     			// FILE_SOURCE and the "java.net.Socket" entry are removed from each row so they
     			// are not returned in the grid.
     			map.remove("FILE_SOURCE");
     			map.remove("java.net.Socket");
     		}
     		   
     		genOutputHash(output, resultList);

    		genParamHash(output, param);
    	} catch (Exception e) {
			throw e;
    	} finally {
    	}
    }

	/**
	 * Moves the CR mappings of the grid's resources from their current developers to
	 * CHANGE_USER_ID.
	 */
	public void changeDeveloper(HashMap input, HashMap output, HashMap param) throws Exception {
		ResourceDAO dao = null;
		
		try {
			List gridData = getGridData(input);
			int size = gridData.size();
			HashMap inUserMap = new HashMap();
			// Groups RES_ID values by the USER_ID of each row, so each current developer is
			// handled in one pass.
			for(int i = 0 ; i < size ; i++) {
				HashMap map = (HashMap)gridData.get(i);
				String userId = (String)map.get("USER_ID");
				if ( inUserMap.get(userId) == null ) {
					inUserMap.put(userId, new ArrayList());
				}
				
				ArrayList resIdsList = (ArrayList)inUserMap.get(userId);
				resIdsList.add((map.get("RES_ID")).toString());
			}
    		
			ResourceRunner runner = ResourceRunner.getInstance();
			String instId = (String)input.get("INST_ID");
			String taskId = "";
			String locale = this.getLangCD();
			String changeUserId = (String)input.get("CHANGE_USER_ID");
			
			// HashMap key order is not defined, so the order in which developers are processed can
			// vary.
			Iterator itor = inUserMap.keySet().iterator();
			dao = new ResourceDAO();
			dao.begin();
			while( itor.hasNext() ) {
				String userId = (String)itor.next();
				ArrayList resIdsList = (ArrayList)inUserMap.get(userId);
				String[] resIds = (String[])resIdsList.toArray(new String[resIdsList.size()]);

				// CR Mapping 해제/재생성
				runner.cancelMappingCR(dao, instId, taskId, userId, locale, resIds, false);
				runner.mappingCR(dao.getDBAssistant(), instId, taskId, changeUserId, locale, "M", resIds, new String[0], false);
				// The commit happens per developer, so developers already processed stay committed
				// if a later one fails.
				dao.commit();
			}
			
		} catch (Exception e) {
			DBHelper.release(dao);			
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}	


}
