/*
 * Overrides the remote diff. For each repository file that passes the filters, it fetches the
 * remote copy and compares it with the repository source, adding a diff row to diffList for each
 * mismatch and saving the remote file when isSaveChangeFile is set. A size mismatch or a discarded
 * file is always recorded; files of equal size are recorded only when their CRC32 differs. Results
 * go out through diffList, and the method always returns -1.
 */
package com.ellenix.cf.rt.audit;

import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.resources.run.ViewSourceRun;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jspeed.base.jdbc.CacheResultSet;

public class AuditRun1 extends AuditRun2 {
    public AuditRun1(HashMap auditInfo){
        super(auditInfo);
    }

    @Override
    protected int executeRemoteDiff(CacheResultSet repositoryList,
                                     ArrayList diffList,
                                     HashMap auditHash,
                                     String remoteDir,
                                     String targetPath,
                                     String diffSaveRoot,
                                     String collectId,
                                     String startDt,
                                     HashMap keyList,
                                     HashMap keyList1,
                                     ViewSourceRun viewSource,
                                     ArrayList includeFilter,
                                     ArrayList ignoreFilter)
        throws Exception {

        FileModel model=null;
        String key=null;
        String filePath=null;
        String diffSavePath=null;
        // Rewinds the repository rows so the scan starts at the first row even if the caller
        // already iterated them.
        repositoryList.initRow();
        int ii=0;
        while (repositoryList.next()) {
        	if(isCanceled)throw new Exception("Interrupted");
            /***************************************************************
             * filePath = RES_PATH + RES_NAME
             * repositoryList에서만 사용
             */
            filePath = repositoryList.getString("RES_PATH") + repositoryList.getString("RES_NAME").toString();
            if (!FileManager.match(filePath, includeFilter, ignoreFilter, true)) continue;

            try {
                /**
                 * --------------------------------------
                 * FileTransfer에서 읽어올 대상 파일 경로
                 * --------------------------------------
                 */
                auditHash.put("TARGET_FILE",auditHash.get("TARGET_PATH")+filePath);
                // The same map is passed as both arguments; it carries the TARGET_FILE set just
                // above.
                model = FileTransfer.getInstance().getFile(auditHash, auditHash);
                if (model != null) {
                	// The key is the normalized remote path with any drive prefix removed, for
                	// example "C:/app/web/a.jsp" becomes "/app/web/a.jsp". It becomes the diff
                	// row's TARGET_PATH and the suffix of the save path.
                	key = PathHelper.getNormalizePath(remoteDir + "/" + model.getRelPath());
        			int pos = key.indexOf(":");
        			if(pos == 1){
        				key = key.substring(pos + 1);
        			}
                    diffSavePath = AuditManager.getPath(auditHash.get("AUDIT_ID"),startDt,collectId) + key;
                }
                else continue;

                byte[] remoteSourceBytes = model.getFileSource();

                // Each file whose remote copy came back is removed from keyList1, even if a
                // discard skip follows.
                keyList1.remove(filePath);
                Map repositoryHash = repositoryList.getMap();
                boolean isDiscard = false;
                // CHG_TYPE "D" marks a file discarded in the repository; when ignoreDiscard is
                // set, it is skipped with no diff row.
                if(repositoryHash.get("CHG_TYPE") != null && "D".equals(repositoryHash.get("CHG_TYPE").toString())){//discard된 파일
                	if(ignoreDiscard)continue;
                	isDiscard = true;
                }
                String repositoryDir = PathHelper.getDevRepositoryFilePath((HashMap)repositoryHash);
                byte[] repositorySourceBytes = viewSource.getSource(
                     repositoryDir, (String)auditHash.get("MACHINE_TYPE"), (HashMap)repositoryHash);//저장소의 개발 소스를 읽는 부분.

                // A length mismatch already proves a difference, so no checksum comparison decides
                // this branch. remoteValue stays null when the remote file has an error or cannot
                // be read.
                if (remoteSourceBytes.length != repositorySourceBytes.length
                		|| isDiscard) {//remote파일과 저장소 파일의 사이즈가 다르거나 discard된 파일일 때 진입
                    String currentValue = FileManager.getChecksumCRC32(repositorySourceBytes);
                	String remoteValue = null;
                	if (model.getErrorMsg() == null && model.getCanRead()){
                        remoteValue = FileManager.getChecksumCRC32(remoteSourceBytes);
                    }

                	// diffHash is the same object as repositoryHash, so these puts change the map
                	// returned by getMap.
                	Map  diffHash = repositoryHash;
                	diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
                	diffHash.put("START_DT", startDt);
    	            diffHash.put("TARGET_PATH", key);
    	            diffHash.put("TARGET_IP", auditHash.get("TARGET_IP"));

    	            if (isDiscard)
    		            diffHash.put("DIFF_TYPE", "A");//개발쪽에서 Discard되었지만, 파일이 아직 살아있는 상태.
    	            else
    	            	diffHash.put("DIFF_TYPE", "C");

                    // ERR_MSG takes the transfer error first, then the unreadable notice, and
                    // otherwise both checksums, with a "[Discard] " prefix for discarded files.
                    if(model.getErrorMsg() != null){
                    	diffHash.put("ERR_MSG",
                             		model.getErrorMsg());
                    }else if (! model.getCanRead()){
                    	diffHash.put("ERR_MSG",
                          		DiffErrMsgType.CANT_READ_FILE.getValue());
                    }else{
                        diffHash.put("ERR_MSG",
                        		  (isDiscard?"[Discard] ":"") + "Remote:" + remoteValue + ", Repo:" + currentValue);
                    }
                    diffHash.put("REMOTE_CHECKSUM", remoteValue);
                    diffList.add(diffHash);

                    if (isSaveChangeFile()){
                    	FileManager.createFile(model.getFileSource()   , diffSavePath);
                    }

                } else {
                    // For equal lengths, both CRC32 values are computed, and a row is added only
                    // when they differ.
                    String currentValue = FileManager.getChecksumCRC32(repositorySourceBytes);
                	String remoteValue = FileManager.getChecksumCRC32(remoteSourceBytes);

                    if(!currentValue.equals(remoteValue)) {
                    	Map  diffHash = repositoryHash;
                    	diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
                    	diffHash.put("START_DT", startDt);
        	            diffHash.put("TARGET_PATH", key);
        	            diffHash.put("TARGET_IP", auditHash.get("TARGET_IP"));

                        diffHash.put("DIFF_TYPE", "C");
                        if (model.getErrorMsg() != null) {
                            diffHash.put("ERR_MSG", model.getErrorMsg());
                        } else if (!model.getCanRead()) {
                            diffHash.put("ERR_MSG", DiffErrMsgType.CANT_READ_FILE.getValue());
                            diffHash.put("DIFF_TYPE", "X");
                        } else {
                            diffHash.put("ERR_MSG", "Remote:" + remoteValue + ", Repo:" + currentValue);
                        }
                        diffHash.put("REMOTE_CHECKSUM", remoteValue);
                        diffList.add(diffHash);
                        if(isSaveChangeFile()){
                            FileManager.createFile(model.getFileSource(), diffSavePath );
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on one file is logged and the scan moves on to the next repository
                // row.
                ExceptionHandler.handleException(e, getLogger());
            }

        }

        return -1;
    }
}
