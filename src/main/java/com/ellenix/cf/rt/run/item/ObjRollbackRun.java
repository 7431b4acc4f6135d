/*
 * Reverses an object deploy. run splits the copy list by isNewVersion: rows it accepts go to the
 * parent's runDelete, and the rest are copied through the rollback copy class by the parent's run.
 * getFileCopyToRepoForDeploy builds the parent's list and then adds files found in earlier copy
 * history for resources that isDeleteTarget accepts. Each added row is marked so that
 * isDeleteTarget accepts it as well.
 */
package com.ellenix.cf.rt.run.item;

import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.deploy.backup.BackUpManager;
import com.ellenix.cf.rt.resources.ResIdHelper;
import com.ellenix.cf.rt.resources.ResourceManager;
import com.ellenix.cf.rt.run.copy.ObjRollback;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.util.StringHelper;

public class ObjRollbackRun extends ObjCopyRun {
		
	public static final String RCS_ID="$Id: $";
	
	public ObjRollbackRun(Logger logger, DeployManager deployManager,
			BackUpManager backupManager, ResourceManager resourceMgr,
			DeployHistoryDAO historyDAO, HashMap inHash) {
		super(logger, deployManager, backupManager, resourceMgr, historyDAO, inHash);
	}

	@Override
	protected String getCopyClass(String machineType)
	{
		// Looks up code ROLLBACK_OBJ_CLASS_<machineType> in group CLASS_COPY, with ObjRollback's
		// class name passed as the default.
		return CodeServiceUtil.findCode("CLASS_COPY", "ROLLBACK_OBJ_CLASS_"+machineType, ObjRollback.class.getName());
	}

	
	@Override
	public void run(CacheResultSet copyFileList) throws Exception {
		copyFileList.initRow();
		// Both batches start with the source list's field names and no rows.
		CacheResultSet crsCopyList = DBHelper.copyOnlyFieldName(copyFileList);
		CacheResultSet crsDeleteList = DBHelper.copyOnlyFieldName(copyFileList);
		while(copyFileList.next()) {
			if(isNewVersion(copyFileList)){
				crsDeleteList.addRow(copyFileList.getObjectArr());
			}else{
				crsCopyList.addRow(copyFileList.getObjectArr());
				}
			}
		
		crsCopyList.initRow();
		crsDeleteList.initRow();
		
		// Copies run before deletes, and a batch with no rows is skipped.
		if(crsCopyList.getRowCount()>0){
			super.run(crsCopyList);
		}
		if(crsDeleteList.getRowCount()>0){
			super.runDelete(crsDeleteList);
		}
		
	}
	
	@Override
	protected boolean isDeleteTarget(Map info) throws Exception
	{
		// True for a new file with REMOVE_FILE_ROLLBACK Y, or for a discarded resource with
		// DISCARD_REMOVE_YN Y. For example, IS_NEW N, DISCARD_REMOVE_YN Y and CHG_TYPE D gives
		// true.
		if((("Y".equals((String)info.get("IS_NEW")) && "Y".equals(info.get("REMOVE_FILE_ROLLBACK")))
				|| ("Y".equals(info.get("DISCARD_REMOVE_YN")) && isDiscard(info))))
			return true;
		return false;
	}
	private boolean isDiscard(Map resMap){
		boolean result = false;
		// A missing CHG_TYPE counts as not discarded.
		if ((resMap.get("CHG_TYPE") != null) && ("D".equals(resMap.get("CHG_TYPE").toString()))){
			result = true;
		}
		return result;
	}
	
	@Override
	public CacheResultSet getFileCopyToRepoForDeploy(Object deployId, CacheResultSet extraInfo, CacheResultSet resList, CacheResultSet discardResList) throws Exception
	{
		CacheResultSet result = super.getFileCopyToRepoForDeploy(deployId, extraInfo, resList, discardResList);

		ArrayList relatedResId = new ArrayList();
		// Collects the non-empty RELATED_RES_ID values from the parent's rows, which are passed to
		// the history query as GET_RES_IDS.
		while(result.next()) {
			if(!StringHelper.isNull(result.getString("RELATED_RES_ID")))
				relatedResId.add(result.getString("RELATED_RES_ID"));
		}

		String _relatedResId = ResIdHelper.getNotInConditionCommaResIds(relatedResId, "RES_ID", true);
		
		ArrayList selectedResId = new ArrayList();
		ArrayList discardResId = new ArrayList();
		// Scans resList from its start, since the parent rewinds it after each location. Resources
		// marked for deletion are collected, and the discarded ones among them are also
		// remembered.
		while(resList.next()){
			Map m = resList.getMap();
			if(isDeleteTarget(m)){
				selectedResId.add(resList.getString("RES_ID"));
				if (isDiscard(m)){
					discardResId.add(m.get("RES_ID"));
				}
			}
		}
		
		String _selectedResId = ResIdHelper.getInConditionCommaResIds(selectedResId, "RES_ID", true);
		
		//---- 과거 COPY 했던 기록에서 omission 파일만 추가 ----
		if(selectedResId.size() > 0)
		{
			// Rewinds extraInfo because the parent consumed it.
			extraInfo.initRow();
			HashMap param = new HashMap();
			param.put("DEPLOY_ID", deployId);
			param.put("GET_RES_IDS", _relatedResId);
			param.put("OMISSION_RES_IDS", _selectedResId);
			
			while(extraInfo.next()) {
				param.put("EXTRA_DEPLOY_LOC_ID", extraInfo.getString("EXTRA_DEPLOY_LOC_ID"));
				param.put("TARGET_PATH", extraInfo.getString("TARGET_PATH"));
				param.put("CONNECT_ID", extraInfo.getString("TARGET_CONNECT_ID"));
				List objList = DBHelper.cacheResultSet2List(historyDAO.findOmissionObjCopyHistory(param));
				for(int i = 0; i < objList.size(); i++)
				{
					Object[] arr = extraInfo.getObjectArr();
					// Uses the same layout as the parent: three fixed columns, then the extraInfo
					// columns.
					Object[] newArr = new Object[arr.length + 3];
					newArr[0] = deployId;
					System.arraycopy(arr, 0, newArr, 3, arr.length);
					result.addRow(newArr);
					result.next();
					Map map = (Map)objList.get(i);
					String fromPath = (String)map.get("FROM_PATH");
					// Splits FROM_PATH at its last slash; for example, lib/sub/a.jar gives
					// relative path lib/sub and file name a.jar. FROM_PATH must contain a slash,
					// or substring(0, -1) throws.
					String fileName = fromPath.substring(fromPath.lastIndexOf("/")+1);
					String relativePath = fromPath.substring(0,fromPath.lastIndexOf("/"));
					// Discarded resources get IS_NEW N and CHG_TYPE D, and the others get IS_NEW
					// Y. With both flags below set to Y, isDeleteTarget accepts either case.
					if (discardResId.contains(map.get("RELATED_RES_ID"))) {
						map.put("IS_NEW", "N");
						map.put("CHG_TYPE", "D");
					} else {
						map.put("IS_NEW", "Y");
						map.put("CHG_TYPE", "");
					}
					map.put("RELATIVE_PATH", relativePath);
					map.put("FILE_NAME", fileName);
					map.put("REMOVE_FILE_ROLLBACK", "Y");
					map.put("DISCARD_REMOVE_YN", "Y");
					super.setRowData(result, map);
				}
			}
		}
		//---- 여기까지 omission 파일추가 ----
		result.initRow();
		return result;
	}
}
