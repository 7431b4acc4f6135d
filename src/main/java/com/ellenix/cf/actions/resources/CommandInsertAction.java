/*
 * Builds a command description for a client-side tool, registers it with NetCommandManager and
 * returns the new command's id to the caller. The CMD_TYPE input chooses the payload. UPLOAD_V2
 * and LCOMPARE get an upload and compare setup with the instance's resource rows. SETPATH gets the
 * user's collect list and a default local download path. RUN_CFGEAR gets a user auth token. Every
 * payload lists its table-shaped entries under RESULT_GRID_KEY_LIST, which FetchCommandAction uses
 * to return those entries as result sets.
 */
package com.ellenix.cf.actions.resources;

import com.ellenix.cf.rt.netcmd.NetCommandManager;
import com.ellenix.cf.security.TokenManager;
import com.ellenix.cf.util.CheckSumUtil;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ExtraCFUtil;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.express.server.actions.ExpressAction;
import com.ellenix.express.server.util.MessageBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

public class CommandInsertAction extends ExpressAction {

	@Override
	public HashMap execute(HashMap input) throws Exception {
		// output is the map returned to the caller; param collects the scalar results, either
		// CMD_ID or ERROR_MESSAGE, that genParamHash adds at the end whatever the outcome.
		HashMap output = new HashMap();
		HashMap param = new HashMap();
		
		try {
			String cmdType = StringHelper.evl(input.get("CMD_TYPE"), "");
			// jsonObj is the whole stored command. Every branch adds to it, and any CMD_TYPE not
			// matched below is stored with only these base fields and an empty grid key list.
			HashMap jsonObj = new HashMap();
			jsonObj.put("CMD_TYPE", cmdType);
			jsonObj.put("USER_ID",getSessionHelper().getUserId().toString());
			jsonObj.put("SESSION_ID", getSession().getId());

			String locale = StringHelper.evl(input.get("SESS_LANG_TYPE"), "ko-KR");
			// Branches append here the key of each entry holding a CacheResultSet, so the fetch
			// side knows which entries to return as grids and which to leave in the plain RESULT
			// map.
			ArrayList gridKeyList = new ArrayList();
			jsonObj.put("RESULT_GRID_KEY_LIST", gridKeyList);
			if("UPLOAD_V2".equals(cmdType) || "LCOMPARE".equals(cmdType)){
				String instId = StringHelper.evl(input.get("INST_ID"), "");
				String taskId = StringHelper.evl(input.get("TASK_ID"), "");
				String canSelect = StringHelper.evl(input.get("CAN_SELECT"), "Y");
				String canDiscard = StringHelper.evl(input.get("CAN_DISCARD"), "Y");
				String canAdd = StringHelper.evl(input.get("CAN_ADD"), "Y");
				String bizId = StringHelper.evl(input.get("BIZ_ID"), "");
				
				// Fully qualified action class names, column templates and the backquote-separated
				// OptionArgs string below form the uploader's configuration, including option
				// codes that default to N or Y and localized labels with Korean fallbacks.
				jsonObj.put("UploadAction", "com.ellenix.cf.actions.resources.MultiResourceUploadV2Action");
				jsonObj.put("AddResourceToInstanceAction", "com.ellenix.cf.actions.resources.AddResourcesToInstanceAction");
				jsonObj.put("DiscardResourceToInstanceAction", "com.ellenix.cf.actions.resources.DiscardResourcesToInstanceAction");
				jsonObj.put("GetChangeResourceListAction", "com.ellenix.cf.actions.resources.GetChangeResourceListAction");
				jsonObj.put("ActionCount", "20");
				// Template row in NAME|#IN|value|#OUT| form with only instance and task ids filled
				// in. The rows built in the loop below use the same field order and fill in every
				// value.
				jsonObj.put("AddDataColumn", "_RES_ID|#IN||#OUT|_CHG_TYPE|#IN||#OUT|_INST_ID|#IN|"+instId+"|#OUT|_TASK_ID|#IN|"+taskId+"|#OUT|_LOCAL_PATH|#IN||#OUT|FILE_PATH|#IN||#OUT|FILE_NAME|#IN||#OUT|FULLPATH|#IN||#OUT|_IS_LOCK|#IN||#OUT|_COLLECT_ID|#IN||#OUT|_COLLECT_NAME|#IN||#OUT|_IS_SELECT|#IN|");
				jsonObj.put("CompareColumn", "FULLPATH");
				jsonObj.put("UploadResultColumn", "RESULT");
				// Option과 외부로부터 받아오는 Option값들을 하나의 문자열로 전달한다.
				jsonObj.put("OptionArgs", "DEBUG_MODE`"+StringHelper.evl(CodeServiceUtil.findCode("LOCAL_UDOWN_OPTIONS", "DEBUG_MODE"), "N")+"`"+
						"CHECKIN_COMMENT_USE_YN`"+StringHelper.evl(CodeServiceUtil.findCode("LOCAL_UDOWN_OPTIONS", "CHECKIN_COMMENT_USE_YN"), "Y")+"`"+
						"CHECKIN_COMMENT_PARAM_NAME`CHECKIN_COMMENT`"+
						"CHECKIN_COMMENT_TITLE`"+MessageBundle.getInstance().getMessage("resource.list.checkin.message", locale, "")+"`"+
						"CHECKIN_COMMENT_WORDWRAP_YN`"+StringHelper.evl(CodeServiceUtil.findCode("LOCAL_UDOWN_OPTIONS", "CHECKIN_COMMENT_WORDWRAP_YN"),"Y")+"`"+
						"UPLOAD_TITLE`"+MessageBundle.getInstance().getMessage("resource.localupload.title", locale, "")+"`"+
						"CHECKIN_COMMENT_INPUT_MESSAGE`"+MessageBundle.getInstance().getMessage("resource.list.checkin.message.valid", locale, "")+"`"+
						"AFTER_UPLOAD_MESSAGE`"+MessageBundle.getInstance().getMessage("resource.localupload.after.upload.message", locale, "업로드가 완료되었습니다. 리소스 목록을 새로고침하세요.")+"`"+
						"AFTER_UPLOAD_FAIL_MESSAGE`"+MessageBundle.getInstance().getMessage("resource.localupload.after.upload.fail.message", locale, "오류가 발생되었습니다. 리소스 상태를 확인 후 리소스 목록을 새로고침하세요.")+"`"+
						"CLEAR_UPLOAD_MESSAGE`"+MessageBundle.getInstance().getMessage("resource.localupload.clear.upload.message", locale, "삭제 후 추가하시겠습니까?")+"`"+
						"EXPAND_BTN_TITLE`"+MessageBundle.getInstance().getMessage("resource.button.localuploader.expand", locale, "펼치기")+"`"+
						"COLLAPSE_BTN_TITLE`"+MessageBundle.getInstance().getMessage("resource.button.localuploader.collapse", locale, "닫기")+"`"+
						"ADDLOCALFILE_BTN_TITLE`"+MessageBundle.getInstance().getMessage("resource.button.localuploader.addlocalfile", locale, "로컬파일전체추가")+"`"+
						"ADDCHGNEW_BTN_TITLE`"+MessageBundle.getInstance().getMessage("resource.button.localuploader.addchgnew", locale, "신규/변경파일추가")+"`"+
						"ADDCHG_BTN_TITLE`"+MessageBundle.getInstance().getMessage("resource.button.localuploader.addchg", locale, "변경파일추가")+"`"+
						"ADDNEW_BTN_TITLE`"+MessageBundle.getInstance().getMessage("resource.button.localuploader.addnew", locale, "신규파일추가")+"`"+
						"ADDSEL_BTN_TITLE`"+MessageBundle.getInstance().getMessage("resource.button.localuploader.addsel", locale, "선택파일추가")+"`"+
						"UPLOAD_BTN_TITLE`"+MessageBundle.getInstance().getMessage("resource.button.localuploader.checkin", locale, "체크인"));
				jsonObj.put("UseMergeButtonYN", "Y");
				jsonObj.put("LastestResourceDownloadActionInMerge", "com.ellenix.cf.actions.resources.ResourceVersionSourceDownloadAction");
				jsonObj.put("CheckSumType", CheckSumUtil.getCheckSumType());
				jsonObj.put("CAN_SELECT", canSelect);
				jsonObj.put("CAN_DISCARD", canDiscard);
				jsonObj.put("CAN_ADD", canAdd);
				jsonObj.put("INST_ID", instId);
				
				List gridObj = getGridData(input);
				ArrayList selectedResId = new ArrayList();
				// Turns the submitted grid into a list of selected RES_ID strings. A group row
				// with CHILD_ITEMS adds each child's id instead of its own. A row or child without
				// RES_ID throws on toString and ends up in the catch below.
				for(int i = 0; i < gridObj.size(); i++) {
					HashMap oRow = (HashMap)gridObj.get(i);
					// 변경 그룹인 경우는 하위 아이템들의 RES_ID를 선택 목록에 넣는다.
					if(oRow.containsKey("CHILD_ITEMS")) {
						List<HashMap> childItems = (List<HashMap>)oRow.get("CHILD_ITEMS");
						for(HashMap cRow : childItems) {
							selectedResId.add(cRow.get("RES_ID").toString());
						}
					} else {
						selectedResId.add(oRow.get("RES_ID").toString());
					}
				}
				
				HashMap paramMap = new HashMap();
				paramMap.put("INST_ID", instId);
				paramMap.put("USER_ID", sessionHelper.getUserId().toString());
				paramMap.put("SESS_LANG_TYPE", locale);
				paramMap.put("VIEW_TYPE", StringHelper.evl(input.get("VIEW_TYPE"), "FLAT"));
				
				// Loads the instance's resources for the grid, using VIEW_TYPE (default FLAT) and
				// the session locale.
				List dataList = CFAppInit.getResourceManager().findResourceListByInstIdNWriterForGrid(paramMap);
				CacheResultSet crs = new CacheResultSet(new String[] { "AddDataRow" }, new ArrayList());
				int size = dataList.size();
				for (int idx = 0; idx < size; idx++) {
					HashMap oRow = (HashMap) dataList.get(idx);
					// Only rows whose SERVER_EXPORT_YN is not Y and whose REP_TYPE is D become
					// upload rows. A null in either column throws on toString.
					if (!"Y".equals(oRow.get("SERVER_EXPORT_YN").toString()) 
							&& "D".equals(oRow.get("REP_TYPE").toString())) {
						String fullPath = ""+oRow.get("RES_PATH_NAME");
						// Collapses doubled slashes in one pass, so src//Main.java becomes
						// src/Main.java. A null RES_PATH_NAME has already become the text null
						// through the concatenation.
						fullPath = fullPath.replace("//", "/");
						String uploadStr = "_RES_ID|#IN|" + oRow.get("RES_ID") + "|#OUT|_CHG_TYPE|#IN|" + oRow.get("CHG_TYPE") + 
								"|#OUT|_INST_ID|#IN|" + instId + "|#OUT|_TASK_ID|#IN|" + taskId + "|#OUT|_LOCAL_PATH|#IN|" + "|#OUT|FILE_PATH|#IN|" + oRow.get("RES_PATH") + 
								"|#OUT|FILE_NAME|#IN|" + oRow.get("RES_NAME") + "|#OUT|FULLPATH|#IN|" + fullPath + "|#OUT|_IS_LOCK|#IN|" + oRow.get("IS_LOCK")+
								"|#OUT|_COLLECT_ID|#IN|" + oRow.get("COLLECT_ID")+
								"|#OUT|_COLLECT_NAME|#IN|" + oRow.get("COLLECT_NAME");
						// The selection flag compares string forms, which is why the selected ids
						// were stored with toString. A resource picked in the grid, directly or as
						// a child, gets Y and every other resource gets N.
						uploadStr += selectedResId.contains(oRow.get("RES_ID").toString()) ? "|#OUT|_IS_SELECT|#IN|Y":"|#OUT|_IS_SELECT|#IN|N";
						crs.addRow(new Object[] { uploadStr });
					}
				}
				jsonObj.put("RESULT_LIST", crs);			
				gridKeyList.add("RESULT_LIST");
				
				jsonObj.put("SYNC_TYPE", ExtraCFUtil.getEnableVersionViewSysType(locale));
				gridKeyList.add("SYNC_TYPE");

				// Code table for sync results D, N, L and S, with localized names and Korean
				// defaults, stored as its own grid.
				CacheResultSet syncRsCD = new CacheResultSet(new String[] {"CD", "NAME"}, new ArrayList());
				syncRsCD.addRow(new String[] {"D", MessageBundle.getInstance().getMessage("localuploader.sync.result.cd.D", locale, "폐기")});
				syncRsCD.addRow(new String[] {"N", MessageBundle.getInstance().getMessage("localuploader.sync.result.cd.N", locale, "불일치")});
				syncRsCD.addRow(new String[] {"L", MessageBundle.getInstance().getMessage("localuploader.sync.result.cd.L", locale, "신규")});
				syncRsCD.addRow(new String[] {"S", MessageBundle.getInstance().getMessage("localuploader.sync.result.cd.S", locale, "추가")});
				jsonObj.put("SYNC_RESULT_CODE", syncRsCD);
				gridKeyList.add("SYNC_RESULT_CODE");
				
				// Same collect list filter as the SETPATH branch: collects exported to the server
				// are skipped, and null names, project names and IN_DOC values become empty
				// strings.
				List collectInfoList = DBHelper.cacheResultSet2List(CFAppInit.getResourceManager().getCollectListByUserAuth(getSessionHelper().getUserId().toString(), bizId, instId));
				size = collectInfoList.size();
				CacheResultSet crs1 = new CacheResultSet (new String [] { "COLLECT_ID", "COLLECT_NAME", "WS_PRJ_NAME","IN_DOC"}, new ArrayList ());
				for (int idx = 0; idx < size; idx++) {
					HashMap collectInfoMap = (HashMap)collectInfoList.get(idx);
					if(!"Y".equals(collectInfoMap.get("SERVER_EXPORT_YN").toString())){
						crs1.addRow(new Object[] {collectInfoMap.get("COLLECT_ID"), StringHelper.evl(collectInfoMap.get("COLLECT_NAME"),""), StringHelper.evl(collectInfoMap.get("WS_PRJ_NAME"),""), StringHelper.evl(collectInfoMap.get("IN_DOC"), "")});
					}
				}
				jsonObj.put("COLLECT_LIST", crs1);
				gridKeyList.add("COLLECT_LIST");
				
				// Drops the submitted grid from input before input is passed to genOutputHash at
				// the end.
				input.remove("GRID_DATA");

			} else if ("SETPATH".equals(cmdType)) {
				String bizId = StringHelper.evl(input.get("BIZ_ID"), "");
				String instId = StringHelper.evl(input.get("INST_ID"), "");

				List collectInfoList = DBHelper.cacheResultSet2List(CFAppInit.getResourceManager().getCollectListByUserAuth(getSessionHelper().getUserId().toString(), bizId, instId));
				int size = collectInfoList.size();
				
				CacheResultSet crs = new CacheResultSet (new String [] { "COLLECT_ID", "COLLECT_NAME", "WS_PRJ_NAME","IN_DOC"}, new ArrayList ());

				for (int idx = 0; idx < size; idx++) {
					HashMap collectInfoMap = (HashMap)collectInfoList.get(idx);
					if(!"Y".equals(collectInfoMap.get("SERVER_EXPORT_YN").toString())){
						crs.addRow(new Object[] {collectInfoMap.get("COLLECT_ID"), StringHelper.evl(collectInfoMap.get("COLLECT_NAME"),""), StringHelper.evl(collectInfoMap.get("WS_PRJ_NAME"),""), StringHelper.evl(collectInfoMap.get("IN_DOC"), "")});
					}
				}
				
				jsonObj.put("RESULT_LIST", crs);				
				gridKeyList.add("RESULT_LIST");
				
				String strLocalPathCookie = CodeServiceUtil.findCode("CF_OPTIONS", "DEFAULT_LOCALDOWN_PATH");
				if( !StringHelper.isNull(strLocalPathCookie) )
				{
					// Turns a forward-slash path into Windows form. The replacement strings are
					// regex replacements, so each one inserts a single backslash: C:/work/src
					// becomes C:\work/src, and the next line makes it C:\work\src. If the code is
					// unset, the key is left out.
					strLocalPathCookie = strLocalPathCookie.replaceFirst(":/", ":\\\\"); 
					strLocalPathCookie = strLocalPathCookie.replaceAll("/", "\\\\");
					jsonObj.put("DEFAULT_LOCALDOWN_PATH", strLocalPathCookie);
				}
				
			} else if ("RUN_CFGEAR".equals(cmdType)) {
				jsonObj.put("LOGIN_ID", getSessionHelper().getLoginId());
				// Looks up a token using the whole command map, now with LOGIN_ID added. If no row
				// comes back, it generates one and queries again, then takes TOKEN from the first
				// row, if there is one.
				CacheResultSet tokenCrs = TokenManager.getToken(jsonObj);
				
				if( tokenCrs.getRowCount() == 0){
					TokenManager.generate(jsonObj);
					tokenCrs = TokenManager.getToken(jsonObj);
				}
				if( tokenCrs.next() )
				{
					jsonObj.put("USER_AUTH_TOKEN", tokenCrs.getString("TOKEN"));
				}					
				
				// This command has no grids, so the key list is removed and the fetch side skips
				// grid handling.
				jsonObj.remove("RESULT_GRID_KEY_LIST");
			}

			// Stores the finished command. The id returned becomes CMD_ID in the response.
			param.put("CMD_ID", NetCommandManager.getInstance().insertCommand(jsonObj));
			genOutputHash(output, input);
		} catch(Exception e) {
			// Failures do not propagate. The response carries ERROR_MESSAGE and no CMD_ID, and the
			// exception is also passed to the common handler.
			param.put("ERROR_MESSAGE", ExceptionHandler.getErrorMessage4Front(e));
			ExceptionHandler.handleException(e);
		}
		
		genParamHash(output, param);
		return output;
	}
	
	public static final String RCS_ID = "$Id: CommandInsertAction.java,v 1.17 2019/12/05 10:50:08 devuser Exp $";
}
