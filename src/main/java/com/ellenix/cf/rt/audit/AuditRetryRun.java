/*
 * Rechecks stored audit results. Each result row is turned into a single-file request whose remote
 * CRC, fetched through FileTransfer, is compared with the CRC32 of the repository source; rows
 * that now match are deleted. The constructor presets request options in inHash, and run calls
 * init before reading rows. Connections opened by getFilesInfo are tracked in globalMap and closed
 * in finally, along with the DAO.
 */
package com.ellenix.cf.rt.audit;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.rt.resources.run.ViewSourceRun;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;

import java.util.ArrayList;
import java.util.HashMap;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;

public class AuditRetryRun {
    public static final String RCS_ID    = 
        "$Id: $";

    protected Logger logger = LogService.getInstance().getLogger(
            "cf.audit.log");
    protected AuditManager auditManager = new AuditManager();
    protected CommonDAO dao = null;
    protected HashMap inHash = null;
    protected ResourceRunner runner = null;
    protected ViewSourceRun viewSource = null;

	/**
	 * Writes these options into the caller's map, and run merges them into every result row, so
	 * each remote request asks for CRC checksums.
	 */
	public AuditRetryRun(HashMap _inHash) {
		inHash = _inHash;
		inHash.put("INCLUDE_CHECKSUM", "Y");
		inHash.put("INCLUDE_CHECKSUM_TYPE", "CRC");
		inHash.put("DEFAULT_GET_ROWS", "1");
		inHash.put("DIFF_TYPE", "C");
	}

	public void init() throws Exception {
		auditManager = new AuditManager();
		dao = new CFCommonDAO();
        runner = ResourceRunner.getInstance();
        viewSource = runner.getViewSourceRun();
	}

    protected CacheResultSet getTargetList() throws Exception {
        return auditManager.findAuditResultByDiffType(inHash);
    }
    public int run() throws Exception {
		//1. 진단했던 목록을 읽어서 가져옴.
		//2. 가져온 목록의 TARGET_PATH+TARGET_FILE에 connection 맺고, 원격 CRC와 저장소 CRC를 비교
		//3. 비교한 CRC 값이 동일하면 PK를 사용해서 DELETE
    	HashMap globalMap = new HashMap();
		int retrySameResult = 0;
		try{
			init();
			CacheResultSet crs =  getTargetList();
			ArrayList includeFilter = new ArrayList();
			ArrayList ignoreFilter = new ArrayList();
			while(crs.next()){
    			try{
					HashMap map = (HashMap)crs.getMap();
					// inHash is merged last, so its values override any row column with the same
					// key.
					map.putAll(inHash);
					//TARGET_PATH+TARGET_FILE의 상위 디렉토리를 TARGET_PATH에 넣고, include필터에 TARGET_PATH+TARGET_FILE을 넣은 후 다시 getFilesInfo 한다.
					includeFilter.clear();
					String targetFilePath = PathHelper.getNormalizePath("" + map.get("TARGET_PATH") + map.get("TARGET_FILE"));
					// For TARGET_PATH "/app" and TARGET_FILE "/web/a.jsp", the path is normalized
					// to "/app/web/a.jsp", TARGET_PATH becomes "/app/web", and the full path is
					// the only include filter.
					map.put("TARGET_PATH", targetFilePath.substring(0, targetFilePath.lastIndexOf("/")));
					includeFilter.add(targetFilePath);
					map.put("INCLUDE_FILTER", includeFilter);
					map.put("IGNORE_FILTER", ignoreFilter);
					Object fileInfoList = FileTransfer.getInstance().getFilesInfo(globalMap, map);//connection을 생성한다.
					ArrayList remoteFileList = null;
					// getFilesInfo can return either a map carrying FILE_LIST or the list itself.
					if(fileInfoList instanceof HashMap){
						remoteFileList = (ArrayList)((HashMap)fileInfoList).get("FILE_LIST");
					}else{
						remoteFileList = (ArrayList)fileInfoList;
					}
					for(int i = 0; i < remoteFileList.size(); i++){
						FileModel model = (FileModel)remoteFileList.get(i);
						// Models that report an error are not compared, so their stored results
						// stay in place.
						if(model.getErrorMsg() == null){
							String currentValue = getBaseChecksum(map);
							String remoteValue = model.getChecksum();
							if(currentValue.equals(remoteValue)){
								deleteAuditResult(map);
								retrySameResult ++;
							}
						}
					}
    			}catch(Exception e){
    				logger.println(1, e.getMessage());
    			}
			}
			
		}catch(Exception e){
			ExceptionHandler.handleException(e);
			throw e;
		}finally{			
			DBHelper.release(dao);
			ConnectorFactory.getInstance().allConnectorClose(globalMap);
		}
		// Returns how many stored results were deleted because the remote file now matches the
		// repository.
		return retrySameResult;
	}
    protected String getBaseChecksum(HashMap map) throws Exception{
		return FileManager.getChecksumCRC32(viewSource.getSource(PathHelper.getDevRepositoryFilePath(map), 
    			(String)map.get("MACHINE_TYPE"), map));
    }
    protected void deleteAuditResult(HashMap map) throws Exception{
    	logger.println(4, "AuditRetry Result is same. [" + map + "]");
		auditManager.deleteAuditResultByPK(dao, map);
    }
}
