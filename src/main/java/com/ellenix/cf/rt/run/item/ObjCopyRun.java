/*
 * Gathers object files from remote target locations into the local object repository and turns
 * them into copy rows for a deploy. getFileCopyToRepoForDeploy walks each extra deploy location.
 * For each one it calls getFileCopyToRepo, which fetches the matching files through FileTransfer
 * and writes them locally, then expands every fetched file into a result row via setRowData.
 * getFileCopyToRepo and initAuthPath write into the shared inHash, so later steps see the last
 * location's columns and the audit path map. History logging, copy-class lookup and the backup key
 * override the source-copy parent.
 */
package com.ellenix.cf.rt.run.item;

import com.ellenix.cf.rt.audit.AuditManager;
import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.deploy.backup.BackUpManager;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.resources.ResourceManager;
import com.ellenix.cf.rt.run.copy.ObjCopy;
import com.ellenix.cf.rt.run.monitor.DefaultFileLogger;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.PathHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.util.StringHelper;

public class ObjCopyRun extends SrcCopyRun {
	public final static String RCS_ID = "$Id: ObjCopyRun.java,v 1.23 2017/09/15 06:10:58 devuser Exp $";
	
	
	public ObjCopyRun(Logger logger, DeployManager deployManager,
			BackUpManager backupManager, ResourceManager resourceMgr,
			DeployHistoryDAO historyDAO, HashMap inHash) {
		super(logger, deployManager, backupManager, resourceMgr, historyDAO, inHash);
		// Marks this run and every subclass as raising events from deploy.
		setEventFrom(FROM_DEPLOY);
	}	
	
	
	@Override
	public void startLog(HashMap newInHash, CacheResultSet rscRs) throws Exception{
		//if buildDeploy Object 가 없으면 Log Skip.
		if(rscRs != null)
		{
			historyDAO.startObjCopyLog(newInHash, rscRs);
		}
	}
	
	@Override
	protected String getBackupKey(HashMap deployHashMap)
	{
		return deployHashMap.get("TARGET_IP") + "." + deployHashMap.get("TARGET_FILE");
	}
	

	
	/**
	 * Fills the current row of rs from one fetched-file map, so the cursor must already be on that
	 * row. Missing map values become empty strings, and the TARGET_-prefixed connection columns
	 * are copied to the plain names that the copy step reads.
	 */
	void setRowData(CacheResultSet rs, Map objMap) throws Exception
	{
		String relativePath = StringHelper.evl(objMap.get("RELATIVE_PATH"), "");
		String fileName = StringHelper.evl(objMap.get("FILE_NAME"), "");

		String fromPath = PathHelper.getFileFullPath(relativePath, fileName);
		// Reads the location's base TARGET_PATH before it is overwritten below; calling this twice
		// on one row would prefix the path twice.
		String targetPath = PathHelper.getFileFullPath(rs.getString("TARGET_PATH") , fromPath);

		rs.setObject("TARGET_PATH", targetPath);
		rs.setObject("FROM_PATH", fromPath);
		
		rs.setObject("RES_PATH", relativePath);
		rs.setObject("RES_NAME", fileName);
		rs.setObject("CONNECT_ID", rs.getObject("TARGET_CONNECT_ID"));
		rs.setObject("CONNECT_TYPE", rs.getObject("TARGET_CONNECT_TYPE"));
		rs.setObject("MACHINE_TYPE", rs.getObject("TARGET_MACHINE_TYPE"));
		rs.setObject("TARGET_IP", rs.getObject("TARGET_TARGET_IP"));
		rs.setObject("TARGET_PORT", rs.getObject("TARGET_TARGET_PORT"));
		rs.setObject("FTP_ID", rs.getObject("TARGET_FTP_ID"));
		rs.setObject("FTP_PASSWORD", rs.getObject("TARGET_FTP_PASSWORD"));
		rs.setObject("CONNECT_ACTIVE_YN", rs.getObject("TARGET_CONNECT_ACTIVE_YN"));
		rs.setObject("IS_NEW", StringHelper.evl(objMap.get("IS_NEW"), ""));
		rs.setObject("RELATED_RES_ID", StringHelper.evl(objMap.get("RELATED_RES_ID"), ""));
		rs.setObject("REMOVE_FILE_ROLLBACK", StringHelper.evl(objMap.get("REMOVE_FILE_ROLLBACK"), ""));
		rs.setObject("CHG_TYPE", StringHelper.evl(objMap.get("CHG_TYPE"), ""));
		//조치대상여부.
		rs.setObject("DISCARD_REMOVE_YN", StringHelper.evl(objMap.get("DISCARD_REMOVE_YN"), ""));
	}

	@Override
	protected boolean isCopyTarget(Map info) throws Exception
	{
		// Every object row counts as a copy target.
		return true;
	}
		
	@Override
	protected String getCopyClass(String machineType)
	{
		return CodeServiceUtil.findCode("CLASS_COPY", "COPY_OBJ_CLASS_"+machineType, ObjCopy.class.getName());
	}
	
	@Override
	protected void updateResult(HashMap deployHashMap) throws Exception {
		historyDAO.finishObjCopyLog(deployHashMap);
	}

	/**
	 * Hook called once per extra-info row before its files are gathered; it does nothing here.
	 */
	protected void setObjectMapValue(CacheResultSet extraInfo) throws Exception
	{
		
	}
	
	
	/**
	 * 배포 위치별로 대상 Object 를 가져와 배포 목록을 생성한다.
	 * @param deployId
	 * @param extraInfo
	 * @param resList
	 * @param discardResList
	 * @return
	 * @throws Exception
	 */
	public CacheResultSet getFileCopyToRepoForDeploy(Object deployId, CacheResultSet extraInfo, CacheResultSet resList, CacheResultSet discardResList) throws Exception
	{
		// A rollback skips the separate fetch of discarded resources further down.
		boolean isRollBack = StringHelper.evl(inHash.get("IS_ROLLBACK"), "").equals("Y");
		// Result rows hold three fixed columns followed by every extraInfo column; for example, 10
		// extraInfo columns give 13 fields.
		int fixedColSize = 3;
		ArrayList data = new ArrayList();
		String[] fields = new String[extraInfo.getColumnCount() + fixedColSize];
		fields[0] = "DEPLOY_ID";
		fields[1] = "CHG_TYPE";
		fields[2] = "DISCARD_REMOVE_YN";
		for(int i = 0; i < extraInfo.getColumnCount(); i++){
			// Column names are read 1-based, so index i maps to column i + 1.
			fields[i + fixedColSize] = extraInfo.getColumnName(i + 1);
		}

		CacheResultSet result = new CacheResultSet(fields, data);
		HashMap extraInfoMap = new HashMap();
		// Holds resList plus the discard rows, used only for locations whose INCLUDE_DISCARD is Y.
		CacheResultSet resListTemp = new CacheResultSet(resList);
		if (discardResList.getRowCount() > 0){
			resListTemp.addAll(discardResList);
		}
		int resListCount = resList.getRowCount();
		int discardResListCount = discardResList.getRowCount();
		while(extraInfo.next()) {
			setObjectMapValue(extraInfo);
			// Files are fetched once per EXTRA_DEPLOY_LOC_ID. A later extraInfo row with the same
			// location reuses the cached list and adds its rows again with that row's columns.
			List objList = (List)extraInfoMap.get(extraInfo.getObject("EXTRA_DEPLOY_LOC_ID"));
			if(objList == null){
				Map extraMap = extraInfo.getMap();
				// Fetches when resList has rows, or when INCLUDE_DISCARD is anything other than N
				// (a missing value counts as N). With an empty resList and INCLUDE_DISCARD N,
				// nothing is fetched here.
				if (resListCount != 0 || !"N".equals(StringHelper.evl(extraInfo.getString("INCLUDE_DISCARD"), "N"))){
					if ("Y".equals(StringHelper.evl(extraInfo.getString("INCLUDE_DISCARD"), "N"))){
						objList = getFileCopyToRepo(inHash, extraMap, resListTemp);
					} else {
						objList = getFileCopyToRepo(inHash, extraMap, resList);
					}
				}
				//discard Log 처리가 있으면 . 
				if (!isRollBack && (discardResListCount > 0) && ("Y".equals(extraMap.get("USE_RES_NAME")))){
					// getFileCopyToRepo reads the plain connection keys and takes OBJECT_PATH as
					// the remote path, so discard files are read from the location's target path
					// over the target connection.
					extraMap.put("CONNECT_ID", extraMap.get("TARGET_CONNECT_ID"));
					extraMap.put("CONNECT_TYPE", extraMap.get("TARGET_CONNECT_TYPE"));
					extraMap.put("MACHINE_TYPE", extraMap.get("TARGET_MACHINE_TYPE"));
					extraMap.put("TARGET_IP", extraMap.get("TARGET_TARGET_IP"));
					extraMap.put("TARGET_PORT", extraMap.get("TARGET_TARGET_PORT"));
					extraMap.put("FTP_ID", extraMap.get("TARGET_FTP_ID"));
					extraMap.put("FTP_PASSWORD", extraMap.get("TARGET_FTP_PASSWORD"));
					extraMap.put("CONNECT_ACTIVE_YN", extraMap.get("TARGET_CONNECT_ACTIVE_YN"));
					String targetPath = (String)extraMap.get("TARGET_PATH");
					extraMap.put("OBJECT_PATH", targetPath);
					// Rewinds the discard list so the fetch starts at its first row.
					discardResList.initRow();
					List discardObjList = getFileCopyToRepo(inHash, extraMap, discardResList);
					extraMap.put("TARGET_PATH", targetPath);
					// When only the discard fetch returned files, they become the location's list;
					// otherwise they are appended to it.
					if ((objList == null) && (discardObjList != null)){
						objList = discardObjList;
					} else if (discardObjList != null){
						objList.addAll(discardObjList);
					}
				}
				// Rewinds both resource lists so the next location's fetch starts from their first
				// row.
				resList.initRow();
				resListTemp.initRow();
				extraInfoMap.put(extraInfo.getObject("EXTRA_DEPLOY_LOC_ID"), objList);
			}
			for(int i = 0; (objList != null) && (i < objList.size()); i++)
			{
				Object[] arr = extraInfo.getObjectArr();
				Object[] newArr = new Object[arr.length + fixedColSize];
				// CHG_TYPE and DISCARD_REMOVE_YN are left empty here and are filled by setRowData.
				newArr[0] = deployId;
				System.arraycopy(arr, 0, newArr, fixedColSize, arr.length);
				result.addRow(newArr);
				// Moves the cursor onto the row just added, which setRowData writes into.
				result.next();
				setRowData(result, (Map)objList.get(i));
			}			
		}
		
		// Rewinds the result so the caller can iterate it from the start.
		result.initRow();
		return result;
	}
	
	@Override
	protected boolean isActiveConnect(String prefix, Map info) throws Exception
	{
		// Only an explicit N in <prefix>CONNECT_ACTIVE_YN makes a connection inactive; a missing
		// value or any other value counts as active.
		if(info.get(prefix + "CONNECT_ACTIVE_YN") != null && "N".equals(info.get(prefix + "CONNECT_ACTIVE_YN")))
			return false;
		return true;
	}
	

	public List getFileCopyToRepo(HashMap inHash, Map buildObjLoc, CacheResultSet resList) throws Exception 
	{
		// An inactive location yields an empty list without contacting the target.
		if(isActiveConnect("", buildObjLoc) == false)
			return new ArrayList();
		
		List objList = null;
		FileTransfer ft = null;
		try{
			String instId = StringHelper.evl(inHash.get("INST_ID"), "");
			String userId = StringHelper.evl(inHash.get("USER_ID"), "");
			String buildObjLocId = StringHelper.evl(buildObjLoc.get("EXTRA_DEPLOY_LOC_ID"), "");
			
			if(StringHelper.isNull(instId))		throw new Exception("INST_ID is null");
			if(StringHelper.isNull(userId))		throw new Exception("USER_ID is null");
			if(StringHelper.isNull(buildObjLocId))  throw new Exception("EXTRA_DEPLOY_LOC_ID is null");


			if(buildObjLoc == null || buildObjLoc.size() == 0)
			{
				throw new Exception("Cannot found Build Object Location Info, EXTRA_DEPLOY_LOC_ID = " + buildObjLocId);
			}
			
			// Every location column is copied into the shared inHash, which FileTransfer and
			// PathHelper read. These entries stay after the call and overwrite those of earlier
			// locations.
			inHash.putAll(buildObjLoc);
			
			//if FILE_NAME_TYPE is 'C' ,  use FILE_CLASS_NAME in connect info 
			if("C".equals(buildObjLoc.get("FILE_NAME_TYPE")))
			{
				inHash.remove("FILE_NAME");
				inHash.remove("TARGET_REGEXP");
				inHash.put("FILE_CLASS_NAME", StringHelper.evl(buildObjLoc.get("FILE_NAME"), ""));
			}
			else if("Y".equals(buildObjLoc.get("USE_REG_EXP")))
			{
				inHash.remove("FILE_NAME");
				inHash.remove("FILE_CLASS_NAME");
				inHash.put("TARGET_REGEXP", StringHelper.evl(buildObjLoc.get("FILE_NAME"), ""));
			}
			else
			{
				inHash.remove("TARGET_REGEXP");
				inHash.remove("FILE_CLASS_NAME");
				inHash.put("FILE_NAME", StringHelper.evl(buildObjLoc.get("FILE_NAME"), ""));
			}
			// Replaces the TARGET_PATH copied by putAll with the location's OBJECT_PATH.
			inHash.put("TARGET_PATH", StringHelper.evl(buildObjLoc.get("OBJECT_PATH"), ""));

			//HashMap {RELATIVE_PATH, FILE_NAME, LAST_MODIFIED, FILE_SOURCE} Map list
			ft = FileTransfer.getInstance();
			objList = ft.getFilesFromRemote( inHash, resList );
			String targetIp = StringHelper.evl(inHash.get("TARGET_IP"), "");
			
			//get 해온 파일들 파일 메니저를 통해서 로컬파일 생성
			for(int i = 0; (objList != null) && (i < objList.size()); i++){
				HashMap objMap = (HashMap)objList.get(i);


				DefaultFileLogger.appendLog(String.format("Get [%s] from target [%s]", objMap.get("TARGET_PATH"), targetIp));
				
				byte[] getByte = (byte[])objMap.get("FILE_SOURCE");

				
				String relativePath = StringHelper.evl(objMap.get("RELATIVE_PATH"), "");
				String fileName = StringHelper.evl(objMap.get("FILE_NAME"), "");
				// The save path is built from the current inHash contents plus this file's
				// relative path and name.
				String savePath = PathHelper.getObjectRepPath(inHash, relativePath, fileName);
				
				//받아온 파일의 크기로 정상적으로 받았는지 체크.
				if(getByte == null || getByte.length == 0) {
					throw new Exception("Object Size is null, ObjectName= " + fileName);
				}
				
				//getByte를 이용해 로컬에 파일을 생성함.lastModified
				FileManager.createFile(getByte, savePath, (String)objMap.get("LAST_MODIFIED"));
			}		
			return objList;
		}
		catch(Exception e)
		{
		    throw e;
		}
	}
	
	/**
	 * Maps BIZ_LOC_ID to its list of audit gather directories and is kept across calls on this
	 * run.
	 */
	HashMap auditGetherPathMap = null;
	/**
	 * 함수 설명 : Audit 대상의 COPY JOB Path를 지정한다.<br>
	 * @param copyFileList
	 * @throws Exception
	 */
	public void initAuthPath(CacheResultSet copyFileList) throws Exception {
	    
	    // For each copy row whose BIZ_LOC_ID is not yet mapped, asks AuditManager for gather ids
	    // and stores one directory per GETHER_COLLECT_ID under the CF source root; for example, id
	    // G01 gives <root>/G01/. Locations with no gather rows are not stored, so they are queried
	    // again for later rows.
	    if(auditGetherPathMap == null) {
	        auditGetherPathMap = new HashMap();
	    }
	    
        AuditManager mng = new AuditManager();
        HashMap deployHashMap = null;
        CommonDAO dao = historyDAO;
        
        while (copyFileList.next()) {
            deployHashMap = (HashMap)copyFileList.getMap();

            // Every row must carry BIZ_LOC_ID; a missing value throws here.
            String bizLocId = deployHashMap.get("BIZ_LOC_ID").toString();
            
            if(auditGetherPathMap.containsKey(bizLocId)) continue;
            
            CacheResultSet crs = mng.getAuditObjGetherId(dao, deployHashMap);
            if(crs.getRowCount() == 0) continue;
            
            ArrayList list = new ArrayList();
            while ( crs.next() ) {      
                list.add(PathHelper.findCFSrcRoot() + "/" + crs.getString("GETHER_COLLECT_ID") + "/");
            }
            
            auditGetherPathMap.put(bizLocId, list);
        }
        
        // Publishes the map through inHash and rewinds the list so the caller can iterate it
        // again.
        inHash.put("AUDIT_COPY_PATH_MAP", auditGetherPathMap);
        copyFileList.initRow();
    }
	
}
