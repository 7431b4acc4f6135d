/*
 * Compares the files found on a remote target with the deployed repository resources during an
 * audit, and builds a list of diff records. executeDiff first prepares the audit map: it makes the
 * filters absolute against the target path, turns the path into Unix style and sets the CRC
 * checksum flags. It then scans the remote listing into a temporary file and reads it line by
 * line, passing batches of 100 entries to executeRemoteDiff. keyList maps paths to row indexes in
 * repositoryList, and keyList1 is a copy that loses each path matched on the remote. Any
 * repository entry still left in keyList1 after the last batch is recorded as deleted ("D").
 */
package com.ellenix.cf.rt.audit;

import com.ellenix.cf.rt.connect.CFConnectException;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.rt.resources.run.ViewSourceRun;
import com.ellenix.cf.util.PathHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

import net.sf.json.JSONException;

/**
 * Overrides executeDiff to stream the remote listing in fixed-size batches instead of comparing it
 * all at once.
 */
public class AuditRun3 extends AuditRun2 {

	public AuditRun3(HashMap auditInfo) {
		super(auditInfo);
	}
	
	/**
	 * Returns a list of maps, each tagged with DIFF_TYPE "C", "A", "X" (from executeRemoteDiff) or
	 * "D" (added here for missing entries); connectors are closed whether it returns or throws.
	 */
	@Override
	protected ArrayList executeDiff(HashMap auditHash, HashMap keyList, CacheResultSet repositoryList, ArrayList<String> includeFilter, ArrayList<String> ignoreFilter) throws Exception {
		
		BufferedReader br = null;
		File tempUnzipFile = null;
		
		try {
			String remoteDir = null;
			String key = null;
			Map repositoryHash = null;
			Map diffHash = null; 
			int diffIndex = 0;
			
			PathHelper.findDiffRoot();
			
			ArrayList diffList = new ArrayList();
			String collectId = auditHash.get("DEPLOY_UNIT_ID").toString();
			String targetPath = auditHash.get("TARGET_PATH").toString();
			
			String startDt = auditHash.get("START_DT").toString();
			
			// Removals go to this copy so that keyList stays complete for lookups in every later
			// batch.
			HashMap keyList1 =  new HashMap();		//제거 되었는지 확인하기 위한 Map
			keyList1.putAll(keyList);
			
			if(includeFilter.size() > 0 || ignoreFilter.size() > 0) {
			
				ArrayList includeFilterCpy = new ArrayList();
				
				for(String m : includeFilter) {
					includeFilterCpy.add(PathHelper.getNormalizePath(PathHelper.getNormalizePath(targetPath + "/" + m))); 
				}
				
				ArrayList ignoreFilterCpy = new ArrayList();
				
				for(String m : ignoreFilter) {
					ignoreFilterCpy.add(PathHelper.getNormalizePath(PathHelper.getNormalizePath(targetPath + "/" + m)));
				}
				
				auditHash.put("INCLUDE_FILTER", includeFilterCpy);
				auditHash.put("IGNORE_FILTER", ignoreFilterCpy);
				
			}
			
			try {
				remoteDir = targetPath;
				// For example "C:\app" becomes "C:/app"; this normalized value also replaces
				// TARGET_PATH in auditHash.
				remoteDir = StringHelper.replaceStr(remoteDir, "\\", "/");			//Remote 경로를 unix 기준으로
				auditHash.put("TARGET_PATH", remoteDir);
				
				//CRC를 수집 해와야 diff 가능
				auditHash.put("INCLUDE_CHECKSUM", "Y");
				auditHash.put("INCLUDE_CHECKSUM_TYPE", "CRC");
				auditHash.put("CHECK_READ", "Y");
				
				ViewSourceRun viewSource = ResourceRunner.getInstance().getViewSourceRun();
				
				//파일 목록을 한 줄씩 읽어 100개 단위로 비교
				tempUnzipFile = scanFile(auditHash, startDt);
				
				// The detected encoding is used to build the reader, so lines are decoded the way
				// the scan wrote them.
				String encoding = getFileEncoding(tempUnzipFile);
				br = new  BufferedReader(new InputStreamReader(new FileInputStream(tempUnzipFile), encoding ));
				ArrayList  remoteFileList = new ArrayList();
				String line = null;
				int index = 0;
				
				// A line that fails to parse as JSON is logged and skipped and does not advance
				// index.
				while((line = br.readLine()) != null ) {
					try {
						remoteFileList.add(convertFileModel(line));
						index++;
					} catch (JSONException ignore) {
						this.getLogger().println(1, "ignore line = " + line);
					}
					
					// After the 100th parsed entry the batch is compared, cleared and the counter
					// reset, so at most 100 models are held in memory.
					if(index % 100 == 0) {
						executeRemoteDiff(repositoryList, diffList, auditHash, remoteDir, targetPath, collectId, startDt, keyList, keyList1, viewSource, includeFilter, ignoreFilter, remoteFileList);
						
						remoteFileList.clear();
						
						index = 0;
					}
				}
				
				
				// Flushes the partial last batch; for example, 250 parsed lines give batches of
				// 100, 100 and then 50 here.
				if(remoteFileList.size() > 0) {
					executeRemoteDiff(repositoryList, diffList, auditHash, remoteDir, targetPath, collectId, startDt, keyList, keyList1, viewSource, includeFilter, ignoreFilter, remoteFileList);
				}
				

	        } catch (CFConnectException e) {
	        	throw e;
	        } catch (Exception e) {
	        	this.getLogger().println(4, loggerPreFix + "* ERROR OCCUR : " + e.toString());
	        	throw e;
	        } finally {
	        	// Runs on success and on failure, so the reader is closed and the temporary
	        	// listing is removed; if delete fails, removal is deferred to JVM exit.
	        	if(br != null ) {
	        		try {br.close();}catch(Exception ignore){}
	        	}
	        	try {
	        		if(tempUnzipFile != null) {
	        			if(!tempUnzipFile.delete()) {
	        				tempUnzipFile.deleteOnExit();
	        			}
	        		}
	        	}catch(Exception ignore){ }
	        }
	        
			
	        //삭제된 배포리스트 ChangeList에 기록
	        Iterator it =  keyList1.keySet().iterator(); 
	        // Entries still in keyList1 had no matching remote path in any batch.
	        while(it.hasNext())    {
	        	
	        	key = (String)it.next();
	            
	        	diffIndex = ((Integer)keyList1.get(key)).intValue();
	            
	            repositoryList.absolute(diffIndex);
	            repositoryHash = repositoryList.getMap();
	            
	            // A row already discarded in the repository is expected to be absent from the
	            // remote, so it is not reported.
	            if(repositoryHash.get("CHG_TYPE") != null && "D".equals(repositoryHash.get("CHG_TYPE").toString())) continue;

	            // The record is the repository row map itself, with the audit fields added to it.
	            diffHash = repositoryHash;
	            
	            diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
	            diffHash.put("START_DT", startDt);
	            diffHash.put("TARGET_PATH", "");					//삭제된 배포 리스트의 경우엔 없기 때문에.. 빈값
	            diffHash.put("TARGET_IP", auditHash.get("TARGET_IP"));
	            
	            diffHash.put("DIFF_TYPE", "D");
	            
	            diffList.add(diffHash);
	        }
	        
	        return diffList;
		} finally {
			// Runs after every return or exception path, including those of the inner try.
			ConnectorFactory.getInstance().allConnectorClose(auditHash);
		}
	}
	
	/**
	 * Classifies one batch of remote entries, adds records to diffList, removes matched paths from
	 * keyList1, then saves any collected changed files; it returns the batch size, counting
	 * skipped entries too.
	 */
	protected int executeRemoteDiff(CacheResultSet repositoryList, ArrayList diffList, HashMap auditHash, String remoteDir  , String targetPath , String collectId ,
			   String startDt, HashMap keyList, HashMap keyList1, ViewSourceRun viewSource, ArrayList includeFilter, ArrayList ignoreFilter, List remoteFileList ) throws Exception {

		int total = remoteFileList.size();
		
		Map repositoryHash = null;
		Map diffHash = null; 

		String key = null;
		String filePath = null;
		String diffSavePath = null;
		
		List getRemoteFileList = new ArrayList();
		List localSaveFileList = new ArrayList();
		FileModel model = null;;
		int pos = -1;
		int diffIndex = 0;
		String currentValue = null;
		String remoteValue = null;

		
		for(int i = 0 ; i < total ; i++) {
			// Cancellation is checked once per entry, so a cancel stops the batch midway with an
			// exception.
			if(isCanceled) throw new Exception("Interrupted");	//cancel check
			
			model = (FileModel)remoteFileList.get(i);
			
			// The entry for the target directory itself has nothing to compare.
			if(remoteDir.equals(model.getPath())) continue;
			
			//relPath - 배포with,without상관없이 path 정보는 local에서는 path self, remote는 target path가 자식으로 포함된다.
			key = remoteDir + "/" + model.getRelPath(); 
			
			// A colon at index 1 marks a drive letter, e.g. "c:/app/a.txt" becomes "/app/a.txt".
			pos = key.indexOf(":");
			
			if(pos == 1) {
				key = key.substring(pos + 1);			//remote system이 windows인 경우에는 remoteDir인 target path가 fullpath(ex c:/abd)로 수집되기 때문에 (디스크정보 제외) 
			}
			
			// The local location where a changed remote file would be saved: the audit's directory
			// for this start time and deploy unit, followed by key.
			diffSavePath = AuditManager.getPath(auditHash.get("AUDIT_ID"), startDt, collectId) + key;
			
			pos = targetPath.indexOf(":");
			// targetPath is reassigned, so after the first entry it keeps its drive-less form for
			// the rest of the batch.
			if(pos == 1) targetPath = targetPath.substring(pos+1);			//if Win, "c:/"는 drive로 간주, Unix는 "/"
        	
			// Only the length of targetPath is used here; key "/app/conf/a.xml" with targetPath
			// "/app" gives "/conf/a.xml", which is the form looked up in keyList.
			filePath = key.substring(targetPath.length(), key.length());			//remoteDir이 생략된 key
			
			if(FileManager.match(filePath, includeFilter, ignoreFilter, true)) {
            	
				// In both-way mode a directory produces a record only when the scan reported an
				// error; otherwise it adds nothing.
				if(isBothDiff() && model.isDirectory()) {
					//both 비교 일때만 처리
					//디렉터리인 경우 error msg만 충분히 내려오기 때문에... Empty folder
					if(model.getErrorMsg() != null) {
						// There is no repository row for this entry, so the IDs are zero and
						// DIFF_TYPE "X" marks an error record.
						HashMap diffHash1 = new HashMap();
						
						diffHash1.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
						diffHash1.put("START_DT", startDt);
	                	diffHash1.put("TARGET_PATH", key);
	                	diffHash1.put("TARGET_IP", auditHash.get("TARGET_IP"));
	                	
	                	diffHash1.put("RES_ID", new BigDecimal(0));
	                	diffHash1.put("VERSION_ID", new BigDecimal(0));
	                	diffHash1.put("DEV_VERSION_ID", new BigDecimal(0));
	                	
	                	diffHash1.put("DIFF_TYPE", "X");
	                	
	                	if(model.getErrorMsg() != null) {
	                		diffHash1.put("ERR_MSG", model.getErrorMsg());
	                	} else if(!model.getCanRead()) {
	                		diffHash1.put("ERR_MSG", DiffErrMsgType.CANT_READ_DIR.getValue());
	    				}
	                	
	                	diffHash1.put("REMOTE_CHECKSUM", "");
	                	
	                	diffList.add(diffHash1);
					}
					
				} else if(keyList.get(filePath) != null) {
                	// The removal happens before the discard check, so a discarded file that still
                	// exists on the remote is never reported again as "D".
                	keyList1.remove(filePath);			//해당 key가 없으면 없앤 놈으로 간주
                	diffIndex = ((Integer)keyList.get(filePath)).intValue();
                    
                	repositoryList.absolute(diffIndex);
                    repositoryHash = repositoryList.getMap();
                    
                    boolean isDiscard = false;
                	// With ignoreDiscard the entry is skipped entirely; otherwise it is reported
                	// below as "A".
                	if(repositoryHash.get("CHG_TYPE") != null && "D".equals(repositoryHash.get("CHG_TYPE").toString())) {
	                    //예외처리 Change Type 이 "D"인 경우, 즉, 배포파일이 repository에서 DIscard처리되었는데 Remote에 남아 있는경우
                		if(ignoreDiscard) {
	                			continue;
	                	} else {
	                		isDiscard = true;
	                	}
	                }
                	
                	//repository source bytes
                	byte[] repositorySourceBytes = viewSource.getSource(PathHelper.getDevRepositoryFilePath((HashMap)repositoryHash), (String)auditHash.get("MACHINE_TYPE"), (HashMap)repositoryHash);
                	
                	// A length mismatch decides the result without comparing checksums; for
                	// example, a remote length of 120 against 118 repository bytes gives "C".
                	if(model.getLength() != repositorySourceBytes.length || isDiscard) {
                		currentValue = "";
                		
                		// The repository CRC is computed only when the remote entry was readable
                		// without error, and is left empty otherwise.
                		if(model.getErrorMsg() == null && model.getCanRead()) {
                			currentValue = FileManager.getChecksumCRC32(repositorySourceBytes);
                		} 
                		
    					diffHash = repositoryHash;
                        
                        diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
                        diffHash.put("START_DT", startDt);
                    	diffHash.put("TARGET_PATH", key);
                    	diffHash.put("TARGET_IP", auditHash.get("TARGET_IP"));
                    	
                    	if(isDiscard) {
                    		diffHash.put("DIFF_TYPE", "A");
                    	} else {
                    		diffHash.put("DIFF_TYPE", "C");
                    	}
                    	
                    	if(model.getErrorMsg() != null) {
                    		diffHash.put("ERR_MSG", model.getErrorMsg());
                    	} else if(!model.getCanRead()) {
                    		diffHash.put("ERR_MSG", "can't read file");
                    	} else {
                    		// For example "[Discard] Remote:<crc>, Repo:<crc>" for a discarded
                    		// file, and without the prefix for a changed one.
                    		diffHash.put("ERR_MSG", (isDiscard ? "[Discard] " : "") + "Remote:" + model.getChecksum() + ", Repo:" + currentValue);
                    	}
                    	
                    	diffHash.put("REMOTE_CHECKSUM", model.getChecksum());
                                
                        diffList.add(diffHash);
                        
                        //save changed file option
                        if(isSaveChangeFile()) {
                     		// The two lists are paired by index: a remote path and its local save
                     		// path.
                     		getRemoteFileList.add(model.getPath());
                     		localSaveFileList.add(diffSavePath);
                     	}
                    } else {
                    	//정밀 비교
                    	currentValue = FileManager.getChecksumCRC32(repositorySourceBytes);
                    	remoteValue = model.getChecksum();
                    	
                    	if(!currentValue.equals(remoteValue)) {
                    		
                    		diffHash = repositoryHash;
                            
                            diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
                            diffHash.put("START_DT", startDt);
                        	diffHash.put("TARGET_PATH", key);
                        	diffHash.put("TARGET_IP", auditHash.get("TARGET_IP"));
                        	
                        	diffHash.put("DIFF_TYPE", "C");
                                    
                        	if(model.getErrorMsg() != null) {
                        		diffHash.put("ERR_MSG", model.getErrorMsg());
                        	} else if(!model.getCanRead()) {
                        		// An unreadable file turns the record into an error type ("X")
                        		// instead of "C".
                        		diffHash.put("ERR_MSG", DiffErrMsgType.CANT_READ_FILE.getValue());
                        		diffHash.put("DIFF_TYPE", "X");
                        	} else {
                        		diffHash.put("ERR_MSG", "Remote:" + remoteValue + ", Repo:" + currentValue);
                        	}
                        	
                        	diffHash.put("REMOTE_CHECKSUM", "");
                        	
                        	diffList.add(diffHash);
                        	
                        	//save changed file option
                        	if(isSaveChangeFile()) {
                        		getRemoteFileList.add(model.getPath());
                        		localSaveFileList.add(diffSavePath);
                        	}
                    	}
                    }
                    
                } else if(isBothDiff()) {
                	HashMap diffHash1 = new HashMap();
					
					diffHash1.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
					diffHash1.put("START_DT", startDt);
                	diffHash1.put("TARGET_PATH", key);
                	diffHash1.put("TARGET_IP", auditHash.get("TARGET_IP"));
                	
                	diffHash1.put("RES_ID", new BigDecimal(0));
                	diffHash1.put("VERSION_ID", new BigDecimal(0));
                	diffHash1.put("DEV_VERSION_ID", new BigDecimal(0));
                	
                	diffHash1.put("DIFF_TYPE", "A");
                	
                	if(model.getErrorMsg() != null) {
                		diffHash1.put("ERR_MSG", model.getErrorMsg());
                	} else if(!model.getCanRead()) {
                		diffHash1.put("ERR_MSG", DiffErrMsgType.CANT_READ_FILE.getValue());
    				}
                	
                	diffHash1.put("REMOTE_CHECKSUM", "");
                	
                	diffList.add(diffHash1);
                	
                	//save changed file option
                	if(isSaveChangeFile()) {
                		getRemoteFileList.add(model.getPath());
                		localSaveFileList.add(diffSavePath);
                	}
                }
			}
		}
		
		
		//save changed file..
     	saveFileFromRemote(auditHash, getRemoteFileList, localSaveFileList);
     	
     	
     	return remoteFileList.size();
	}
}
