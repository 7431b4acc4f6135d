/*
 * Audits deployed files on remote targets against the most recent collected source list, and
 * records added, changed, deleted and error entries. executeAuditObj loads the audit definition,
 * health-checks each target, and builds a map from each repository path to its result-set row. It
 * then runs executeAuditByTarget once per reachable target. Each target uses a streamed scan-file
 * comparison (executeDiff/executeDiff1) or a paged file-info comparison
 * (executeDiff_v1/executeDiff1_v1), depending on the agent version. Both paths share the shared
 * auditHash, the repository CacheResultSet (positioned with absolute) and a copy of the key map
 * whose leftovers become deletions.
 */
package com.ellenix.cf.rt.audit;

import com.ellenix.cf.rt.connect.CFConnectException;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.CFAppInit;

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

public class AuditObjRun3 extends AuditRun2 {    
    /**
     * Returns the total number of diff rows saved across all reachable targets. Unreachable
     * targets are skipped rather than aborting the run; their IP:port pairs are raised together in
     * one exception only after every other target has been audited.
     */
    public int executeAuditObj(HashMap auditHash, String lastStartDt) throws Exception {
        int idx = 0;
        try {
            try {
                AuditManager mng = new AuditManager();
                HashMap map = mng.findAuditObj(auditHash);
                // INFO and START_DT must be in auditHash before init is called, since init
                // receives the merged map.
                auditHash.putAll((HashMap)map.get("INFO"));
                auditHash.put("START_DT", lastStartDt);
                init(auditHash);
                List<HashMap> targetList = (List<HashMap>)map.get("TARGET");
                List<HashMap> targetFilterList = (List<HashMap>)map.get("TARGET_FILTER");
                // 1 = v2 agent, 0 = v1 agent, -1 = unreachable
                int[] agentVersion = new int[targetList.size()];
                // Parallel to targetList: slot i holds the version class of the i-th target, and
                // the later loop reads it with its own counter in the same order.
                int agentVersionIndex = 0;
                ArrayList<String> failedConnectionList = new ArrayList<>();
                for (HashMap m : targetList) {
                	 // A failed health check yields -1. A v2 agent type counts as 1 only when
                	 // compareTo shows AGENT_VERSION not above the target's AGENT_VERSION; every
                	 // other reachable target falls back to the v1 path (0).
                	 if (healthCheck(m)) {
	                    if ("v2".equals(m.get("AGENT_VERSION_TYPE").toString())
	                             && AGENT_VERSION.compareTo(m.get("AGENT_VERSION").toString()) <= 0) {
	                        agentVersion[agentVersionIndex++] = 1;
	                    } else {
	                        agentVersion[agentVersionIndex++] = 0;
	                    }
					} else {
						agentVersion[agentVersionIndex++] = -1;
						// Duplicate IP:port pairs are recorded once, so two unreachable targets on
						// the same host and port appear only once in the final message.
						if (!failedConnectionList.contains((m.get("TARGET_IP") + ":" + m.get("TARGET_PORT")))) {
							failedConnectionList.add((m.get("TARGET_IP") + ":" + m.get("TARGET_PORT")));
						}
					}
					// The "java.net.Socket" entry is dropped from the target map here, before the
					// map is merged into auditHash in the target loop below.
					m.remove("java.net.Socket");
                }
                
                // Audit-level filters: a FILTER_CODE of "Y" makes an include pattern, and any
                // other value makes an ignore pattern. These stay relative to the target path and
                // are passed to each target unchanged.
                ArrayList includeFilter = new ArrayList();
                ArrayList ingoreFilter = new ArrayList();
                for (HashMap m : targetFilterList) {
                    if ("Y".equals(m.get("FILTER_CODE").toString())) {
                        includeFilter.add(m.get("FILTER_STRING")); 
                    } else {
                        ingoreFilter.add(m.get("FILTER_STRING"));
                    }
                }
                
                // 수집경로 변경사항을 갱신한다.
                String collectId = auditHash.get("GETHER_COLLECT_ID").toString();
                // The collected source paths are refreshed before getGether and findGetherSrcList
                // read them, so the comparison baseline reflects the current collection paths.
                auditHash.put("COLLECT_ID", collectId);
                CFAppInit.getCollectorManager().updateGetherSrc4Audit(collectId);
                HashMap getherMap = CFAppInit.getCollectorManager().getGether(auditHash);
                ArrayList incFilter = new ArrayList();
                ArrayList excFilter = new ArrayList();
                // Collection-level filters work the same way, keyed by RULE_CODE. When FILTER is
                // absent, both lists stay empty and the collection filter step is skipped.
                if( getherMap.get("FILTER") != null ) {
                    List<HashMap> filterList = (List<HashMap>) getherMap.get("FILTER");
                    for(HashMap m : filterList) {
                        if ("Y".equals(m.get("RULE_CODE").toString())) {
                            incFilter.add(m.get("FILTER_STRING").toString());
                        } else {
                            excFilter.add(m.get("FILTER_STRING").toString());
                        }
                    }
                }
                
                // 최신 버젼 수집 결과의 "수집경로" 가져와서 합치기 
                CacheResultSet crset = CFAppInit.getCollectorManager().findGetherSrcList(auditHash);
                // keyList maps SPATH+SNAME to the 1-based row number in crset. The diff methods
                // later call absolute(row) with this number to reload the repository row for a
                // path.
                HashMap keyList = new HashMap();
                boolean applyGetherFilter = (incFilter.size() > 0 || excFilter.size() > 0);
                String srcPathName = null;
                boolean isAdd = false;
                while (crset.next()) {
                    if (isCanceled) throw new Exception("Interrupted");
                    srcPathName = (String)crset.getString("SPATH") +  (String)crset.getString("SNAME");
                    isAdd = true;
                    // A row must pass the collection filters when any exist. It then must also
                    // pass the audit filters, but only when isBothApplyFilter() is true. Rows that
                    // fail are absent from keyList, so they are neither compared nor reported as
                    // deleted.
                    if ( applyGetherFilter ) {
                        isAdd = FileManager.match(srcPathName, incFilter, excFilter, false);
                    }
                    if ( isAdd && isBothApplyFilter() ) {
                        isAdd = FileManager.match(srcPathName, includeFilter, ingoreFilter, false);
                    }
                    if( isAdd) {
                        // If two rows produce the same SPATH+SNAME, the later row number replaces
                        // the earlier one.
                        keyList.put(srcPathName, new Integer(crset.getRow()));
                    }
                }
                
                // initRow is called after the sequential scan and before any target positions
                // crset with absolute.
                crset.initRow();
                // index numbers only reachable targets, so LOC_SEQ runs 1, 2, 3 … without gaps
                // even when some targets were skipped.
                int index = 1;
                int targetListIndex = 0;
                for (HashMap m : targetList) {
                		if (isCanceled) throw new Exception("Interrupted");
                		// The counter still advances for skipped targets, keeping it aligned with
                		// agentVersion.
                		if (agentVersion[targetListIndex] == -1) {
                			targetListIndex++;
                			continue;
                		}
                		// Each target's map is merged into the same auditHash, so keys set by an
                		// earlier target persist unless this target or a later put overwrites
                		// them.
                		auditHash.putAll(m);
                		auditHash.put("BASE_TARGET_PATH", m.get("TARGET_PATH").toString());
                		auditHash.put("LOC_SEQ", new Integer(index++));
                		// The relative filters are put back for every target, because executeDiff
                		// and executeDiff_v1 replace these keys with absolute, target-prefixed
                		// copies.
                		auditHash.put("INCLUDE_FILTER", includeFilter);
                		auditHash.put("IGNORE_FILTER", ingoreFilter);
                		mng.insertAuditObjTargetLog(auditHash);
                		idx += executeAuditByTarget(auditHash, keyList, crset, agentVersion[targetListIndex++]);
                }
                
                if (failedConnectionList.size() > 0) {
                	String finalMessage = "";
                	for (String m : failedConnectionList) {
						finalMessage += "/" + m;
					}
                	// The leading "/" is dropped. For example, two failures give
                	// "hostA:9000/hostB:9000==>Connection refused: connect".
                	throw new Exception(finalMessage.substring(1) + "==>Connection refused: connect");
                }
            } catch (Exception e) {
                throw e;
            }

        } finally {
        }
        return idx;
    }

		@Override
		protected int saveAuditResult(HashMap auditInfo, ArrayList diffList) throws Exception {
			ResourceDAO resourceDAO = null;
			int batchResultCount = 0; 
	    try {
				resourceDAO = new ResourceDAO();      
	      int size = diffList.size();
	      getLogger().println(4, loggerPreFix + "* DIFF SIZE=" + size );
	      HashMap diffHash = null;
	      int index = 0;
				for( int i = 0; i < size; i++) {      
					diffHash = (HashMap)diffList.get(i);
					// AUDIT_SQ numbers records from 1 in list order within this target, and
					// LOC_SEQ ties them to the target's log row.
					diffHash.put("AUDIT_SQ", new Integer(i + 1));
					diffHash.put("LOC_SEQ",auditInfo.get("LOC_SEQ"));
					// TARGET_PATH is overwritten with the record's SPATHSNAME, so the stored path
					// is the repository-relative name, not the absolute key set during the diff.
					diffHash.put("TARGET_PATH",diffHash.get("SPATHSNAME"));
					diffHash.put("START_DT", auditInfo.get("START_DT"));
					// A missing ERR_MSG is stored as an empty string rather than null.
					if (diffHash.get("ERR_MSG") == null)
						diffHash.put("ERR_MSG", "");
					resourceDAO.addBatch("cf.audit.AuditManager.saveAuditObjResult", diffHash, 100);
					index++;
					// index tracks how many records were queued since the last multiple of 100,
					// matching the size passed to addBatch. For example, 250 records leave index
					// at 50, which triggers the final executeBatch; 200 records leave it at 0.
					if (index%100 == 0)
						index = 0;
		      batchResultCount++;
				}
				if (index > 0)
		    	resourceDAO.executeBatch("cf.audit.AuditManager.saveAuditObjResult");
	    } catch(Exception e) {
	    	DBHelper.rollback(resourceDAO);
	    	throw e;
	    } finally {
	    	DBHelper.release(resourceDAO);
	    }
	    return batchResultCount;
		}
    
    /**
     * Audits one target and saves its diffs. The caller never passes -1, so only 1 (executeDiff)
     * or 0 (executeDiff_v1) arrives here. The shared result set is released in finally once this
     * target finishes.
     */
    public int executeAuditByTarget(HashMap auditHash, HashMap keyList, CacheResultSet crset, int agentVersionNo) throws Exception {
        try {
            Object startDt = auditHash.get("START_DT");
            auditHash.put("USER_ID",  auditHash.get("USER_ID"));
            auditHash.put("START_DT", startDt);
            ArrayList includeFilter = (ArrayList) auditHash.get("INCLUDE_FILTER");
            ArrayList ignoreFilter =(ArrayList) auditHash.get("IGNORE_FILTER");
            
            ArrayList diffList = null;
            if (agentVersionNo == 1)
            	diffList = executeDiff(auditHash, keyList, crset, includeFilter, ignoreFilter);
            else if (agentVersionNo == 0)
            	diffList = executeDiff_v1(auditHash, keyList, crset, includeFilter, ignoreFilter);
            
            return saveAuditResult(auditHash, diffList);
        } catch (Exception e) {
            throw e;
        } finally {
            DBHelper.release(crset);
        }
    }

    @Override
    protected ArrayList executeDiff(HashMap auditHash, HashMap keyList, CacheResultSet repositoryList,
                      ArrayList<String> includeFilter, ArrayList<String> ignoreFilter) throws Exception {
        // br and tempUnzipFile are declared outside the try so that the finally block can close
        // the reader and remove the scan file on every path.
        BufferedReader br = null;
        File tempUnzipFile = null;
        
        try {
            String remoteDir =null;
            Map repositoryHash = null;
            Map diffHash = null;
            int diffIndex = 0;
            
            ArrayList diffList = new ArrayList();
            // Returns every diff record for one target: files added (A), changed (C), unreadable
            // or erroring (X), and repository entries not seen on the target (D). keyList stays
            // untouched, while keyList1 is a working copy from which found paths are removed.
            String collectId = (auditHash.get("GETHER_COLLECT_ID") == null ? "" : auditHash.get("GETHER_COLLECT_ID").toString());
            String targetPath = auditHash.get("TARGET_PATH").toString();
            String startDt = auditHash.get("START_DT").toString();
            HashMap keyList1 = new HashMap();
            keyList1.putAll(keyList);
    
            // The absolute, normalised filter copies go into auditHash for the scan request. The
            // comparison in executeDiff1 still matches against the original relative filters.
            if (includeFilter.size() > 0 || ignoreFilter.size() > 0) {
                ArrayList includeFilterCpy = new ArrayList();
                for (String m : includeFilter ) {
                    includeFilterCpy.add(PathHelper.getNormalizePath(PathHelper.getNormalizePath(targetPath + "/" + m)));
                }
                ArrayList ignoreFilterCpy = new ArrayList();
                for (String m : ignoreFilter ) {
                    ignoreFilterCpy.add(PathHelper.getNormalizePath(PathHelper.getNormalizePath(targetPath + "/" + m)));
                }
                auditHash.put("INCLUDE_FILTER", includeFilterCpy);
                auditHash.put("IGNORE_FILTER", ignoreFilterCpy);
            }
            
            try {
                remoteDir = targetPath;
                // Backslashes become forward slashes, so "C:\app" is scanned as "C:/app". The
                // string length does not change, which executeDiff1 relies on when it cuts the
                // target prefix off each key.
                remoteDir = StringHelper.replaceStr(remoteDir, "\\", "/");
                
                auditHash.put("TARGET_PATH", remoteDir);
                // The scan is asked for CRC checksums and readability flags; these feed the
                // checksum comparison and the CANT_READ_FILE handling.
                auditHash.put("INCLUDE_CHECKSUM", "Y");
                auditHash.put("INCLUDE_CHECKSUM_TYPE", "CRC");
                auditHash.put("CHECK_READ", "Y");
                
                tempUnzipFile = scanFile(auditHash, startDt);
        
                int line = 0;
        
                // scanFile returns a local file of one entry per line. It is read with the
                // encoding detected from the file itself.
                String encoding = getFileEncoding(tempUnzipFile);
                br = new BufferedReader(new InputStreamReader(new FileInputStream(tempUnzipFile), encoding));  
                  
                ArrayList remoteFileList = new ArrayList();
                String lineData = null;
                // compare in chunks of 100 file entries
                while( (lineData = br.readLine()) != null ) {
                	 // A line that is not valid JSON is logged and skipped, and it does not count
                	 // toward the batch of 100.
                	 try {
                      remoteFileList.add(convertFileModel(lineData));
                      line ++;
                	 } catch (JSONException ignore) {
										getLogger().println(1, "ignore line = " + lineData);
                	 }
                  // Every 100 parsed entries are compared and discarded, so memory holds one batch
                  // rather than the whole listing. The check also runs after a skipped line, so a
                  // batch can be empty.
                  if (line % 100 == 0) {
                  	executeDiff1(repositoryList, diffList, auditHash, remoteDir, targetPath, collectId, startDt, keyList, keyList1, includeFilter, ignoreFilter, remoteFileList);
                    remoteFileList.clear();
                    line = 0;
                  }
                }
                // The final partial batch, such as the last 37 entries, is compared here.
                if (remoteFileList.size() > 0)
                	executeDiff1(repositoryList, diffList, auditHash, remoteDir, targetPath, collectId, startDt, keyList, keyList1, includeFilter, ignoreFilter, remoteFileList);
            } catch(CFConnectException e) {
            	// Connection failures are rethrown without the error log line that other
            	// exceptions receive.
            	throw e;
            } catch(Exception e) {
                getLogger().println(4, loggerPreFix + "* ERROR OCCUR : " + e.toString());
                throw e;
            } finally {
                if (br != null) {
                    try {
                        br.close();  
                    } catch (Exception ignore) {
                    }
                }
                try {
                	if (tempUnzipFile != null) {
                		// If the file cannot be deleted now, it is scheduled for deletion at JVM
                		// exit instead.
                		if (!tempUnzipFile.delete()) {
                			tempUnzipFile.deleteOnExit();
                		}
                	}
                } catch (Exception ignore) {
                }
            }
            
            
            // A drive prefix is removed only when the colon sits at index 1. For example, "C:/app"
            // becomes "/app", while "/opt/app" is left unchanged.
            String removeDriveTargetPath = targetPath;
            int pos = removeDriveTargetPath.indexOf(":");
            if (pos == 1) {
            	removeDriveTargetPath = removeDriveTargetPath.substring(pos + 1);
            }
            // entries never seen on the target are reported as deleted
            Iterator it = keyList1.keySet().iterator();

            while(it.hasNext()) {
                String path = (String) it.next();
                
                diffIndex = ((Integer)keyList1.get(path)).intValue();
                // The repository row map is reloaded by row number and used as the deletion record
                // after the audit fields are added.
                repositoryList.absolute(diffIndex);
                repositoryHash = repositoryList.getMap();
                diffHash = repositoryHash;
                diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
                diffHash.put("START_DT", startDt);
    
                // The deleted path is the drive-less target path followed by the
                // repository-relative SPATHSNAME.
                diffHash.put("TARGET_PATH", removeDriveTargetPath + repositoryHash.get("SPATHSNAME"));
                diffHash.put("TARGET_IP", auditHash.get("TARGET_IP"));
                diffHash.put("DIFF_TYPE", "D");
                diffList.add(diffHash);
            };
            return diffList;
        } catch(Exception e) {
            throw e;
        } finally {
        	// All connectors opened for this target are closed, whether the diff succeeded or
        	// failed.
        	ConnectorFactory.getInstance().allConnectorClose(auditHash);
        }
    }
    /**
     * Compares one batch of remote entries against the repository and appends records to diffList.
     * It removes matched paths from keyList1 and returns the batch size.
     */
    protected int executeDiff1(CacheResultSet repositoryList, ArrayList diffList, HashMap auditHash, String remoteDir
        		, String targetPath, String collectId, String startDt, HashMap keyList, HashMap keyList1, ArrayList includeFilter, ArrayList ignoreFilter, List remoteFileList) throws Exception {
        int total = remoteFileList.size();
        FileModel model = null;
        String key = null;
        String filePath = null;
     
        String diffSavePath = null;
    
        for (int ii = 0; ii < total; ii++) {
        	if (isCanceled) throw new Exception("Interrupted");
        		model = (FileModel)remoteFileList.get(ii);
            // The entry whose path equals remoteDir is the scan root itself and is not compared.
            if (!remoteDir.equals(model.getPath())) {
                // For example, with remoteDir "C:/app" and relPath "conf/a.xml", key becomes
                // "/app/conf/a.xml" once the drive is stripped below.
                key = remoteDir + "/" +  model.getRelPath();
                int pos = key.indexOf(":");
                if (pos == 1) {
                	key = key.substring(pos + 1);
                }
		        
		        pos = targetPath.indexOf(":");
		        if (pos == 1) {
		        	targetPath = targetPath.substring(pos + 1);
		        }
                // Both key and targetPath have lost their drive prefix, so cutting targetPath's
                // length off key leaves the repository-style path, "/conf/a.xml" in the example.
                // This matches the SPATH+SNAME form used in keyList.
                filePath = key.substring(targetPath.length(), key.length());
                // Remote entries are filtered with the relative audit filters, and the true flag
                // is passed here, unlike the keyList build, which passes false.
                if (FileManager.match(filePath, includeFilter, ignoreFilter, true)) {
                	if(model.isDirectory()) {
                		// Directories produce a record only when the agent reported an error for
                		// them; they are never compared or counted as deletions.
                		if (model.getErrorMsg() != null) {
                      HashMap diffHash = new HashMap();
                      diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
                      diffHash.put("START_DT", startDt);
                      diffHash.put("TARGET_PATH", key);
                      String baseTargetPath = auditHash.get("BASE_TARGET_PATH").toString(); 
                      int posIndex = baseTargetPath.indexOf(":");
                      if (posIndex == 1) {
                      	baseTargetPath = baseTargetPath.substring(posIndex + 1);
                      }
                      // baseTargetPath is removed from key as literal text.
                      diffHash.put("SPATHSNAME", key.replace(baseTargetPath, ""));
                      diffHash.put("DIFF_TYPE", "X");
                      diffHash.put("ERR_MSG", model.getErrorMsg());
                      diffList.add(diffHash);
                		}
                	} else {
	                    // A known path is removed from keyList1 so that it is not later reported
	                    // as deleted, whether or not its checksum differs.
	                    if (keyList.get(filePath) != null) {
	                        keyList1.remove(filePath);
	                        int diffIndex = ((Integer)keyList.get(filePath)).intValue();
	                        repositoryList.absolute(diffIndex);
	                        Map repositoryHash = repositoryList.getMap();
	                        String currentValue = (String) repositoryHash.get("CHECKSUM");
	                        String remoteValue = model.getChecksum();
	                        // CHECKSUM from the repository must be non-null here. Equal checksums
	                        // produce no record.
	                        if (!currentValue.equals(remoteValue)) {
	                            auditHash.put("TARGET_FILE", model.getPath());
	                            Map diffHash = repositoryHash;
	                            diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
	                            diffHash.put("START_DT", startDt);
	                            diffHash.put("TARGET_PATH", key);
	                            diffHash.put("TARGET_IP", auditHash.get("TARGET_IP"));
	                            // Repository identifiers are zeroed on the change record.
	                            diffHash.put("RES_ID", new BigDecimal(0));
	                            diffHash.put("VERSION_ID", new BigDecimal(0));
	                            diffHash.put("DEV_VERSION_ID", new BigDecimal(0));
	                            diffHash.put("DIFF_TYPE", "C");
	                            
	                            // An agent error message keeps the type C. An unreadable file
	                            // without a message becomes X with the CANT_READ_FILE text.
	                            if (model.getErrorMsg() != null) {
	                                diffHash.put("ERR_MSG", model.getErrorMsg());
																} else if (!model.getCanRead()) {
																	diffHash.put("ERR_MSG", DiffErrMsgType.CANT_READ_FILE.getValue());
																	diffHash.put("DIFF_TYPE", "X");
	                            }
	                            diffList.add(diffHash);
	                        }
	                    } else {
	                        auditHash.put("TARGET_FILE", model.getPath());
	                        HashMap diffHash = new HashMap();
	                        diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
	                        diffHash.put("START_DT", startDt);
	                        diffHash.put("TARGET_PATH", key);
	                        String baseTargetPath = auditHash.get("BASE_TARGET_PATH").toString();
	                        pos = baseTargetPath.indexOf(":");
	                        if (pos == 1) {
	                        	baseTargetPath = baseTargetPath.substring(pos + 1);
	                        }
	                        diffHash.put("SPATHSNAME", key.replace(baseTargetPath, ""));
	                        diffHash.put("DIFF_TYPE", "A");
	                        if (model.getErrorMsg() != null) {
	                        	diffHash.put("ERR_MSG", model.getErrorMsg());
														} else if (!model.getCanRead()) {
															diffHash.put("ERR_MSG", DiffErrMsgType.CANT_READ_FILE.getValue());
	                        }
	                        diffList.add(diffHash);
	                    } 
                	}
                }
            }
        }
        // The returned count includes entries skipped as root, filtered out, or unchanged.
        return remoteFileList.size();
	}
    /**
     * Performs the same comparison as executeDiff for v1 agents. Instead of one scan file, the
     * listing is fetched in pages through executeDiff1_v1, with START_ROW advancing by each page's
     * size.
     */
    protected ArrayList executeDiff_v1(HashMap auditHash, HashMap keyList, CacheResultSet repositoryList,
    		ArrayList<String> includeFilter, ArrayList<String> ignoreFilter) throws Exception {
    	try {
    		String remoteDir =null;
    		Map repositoryHash = null;
    		Map diffHash = null;
    		int diffIndex = 0;
    		
        ArrayList diffList = new ArrayList();
        // Unlike executeDiff, a missing GETHER_COLLECT_ID causes a NullPointerException here
        // instead of becoming an empty string.
        String collectId = auditHash.get("GETHER_COLLECT_ID").toString();
        String targetPath = auditHash.get("TARGET_PATH").toString();
        String startDt = auditHash.get("START_DT").toString();
        
        HashMap keyList1 = new HashMap();
        keyList1.putAll(keyList);
        
        if (includeFilter.size() > 0 || ignoreFilter.size() > 0) {
        	ArrayList includeFilterCpy = new ArrayList();
        	for (String m : includeFilter ) {
        		includeFilterCpy.add(PathHelper.getNormalizePath(PathHelper.getNormalizePath(targetPath + "/" + m)));
        	}
        	ArrayList ignoreFilterCpy = new ArrayList();
        	for (String m : ignoreFilter ) {
        		ignoreFilterCpy.add(PathHelper.getNormalizePath(PathHelper.getNormalizePath(targetPath + "/" + m)));
        	}
        	auditHash.put("INCLUDE_FILTER", includeFilterCpy);
        	auditHash.put("IGNORE_FILTER", ignoreFilterCpy);
        }
        
        try {
        	remoteDir = targetPath;
        	remoteDir = StringHelper.replaceStr(remoteDir, "\\", "/");
        	
        	int defaultFetchSize = 0;

        	int startRow = 0;

        	auditHash.put("TARGET_PATH", remoteDir);
        	auditHash.put("INCLUDE_CHECKSUM", "Y");
        	auditHash.put("INCLUDE_CHECKSUM_TYPE", "CRC");
        	auditHash.put("CHECK_READ", "Y");

        	// The page size comes from the CF_OPTIONS/AUDIT_FETCH_SIZE code. When the code is
        	// absent, defaultFetchSize stays 0 and DEFAULT_GET_ROWS is not sent.
        	if(!StringHelper.isNull(CodeServiceUtil.findCode("CF_OPTIONS", "AUDIT_FETCH_SIZE"))){
        		defaultFetchSize = Integer.parseInt(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "AUDIT_FETCH_SIZE"), "0"));
        		auditHash.put("DEFAULT_GET_ROWS", String.valueOf(defaultFetchSize));
        	}
        	int k =0;
        	// fetch the remote file list page by page until a short or empty page
        	while (true){
        		if(isCanceled) throw new Exception("Interrupted");

        		// START_ROW is the count of entries already received. For example, with a fetch
        		// size of 500 and pages of 500, 500 and 120, it takes the values 0, 500 and 1000.
        		auditHash.put("START_ROW" , ""+(startRow));

        		int row = executeDiff1_v1(repositoryList, diffList, auditHash, remoteDir, targetPath, collectId, startDt, keyList, keyList1, includeFilter, ignoreFilter);

        		startRow = startRow + row;
        		// A page shorter than the fetch size is taken as the last one.
        		if( row<=0 || defaultFetchSize > row){
        			break;
        		}  
        		k++;

        	}
        } catch(CFConnectException e) {
        	// CFConnectException is raised by executeDiff1_v1 for refused connections and
        	// propagates unchanged.
        	throw e;
        } catch(Exception e) {
        	getLogger().println(4, loggerPreFix + "* ERROR OCCUR : " + e.toString());
        	throw e;
        }      
        
        String removeDriveTargetPath = targetPath;
        int pos = removeDriveTargetPath.indexOf(":");
        if (pos == 1) {
        	removeDriveTargetPath = removeDriveTargetPath.substring(pos + 1);
        }
        // Leftover keys are turned into D records exactly as in executeDiff.
        Iterator it = keyList1.keySet().iterator();
        
        while(it.hasNext()) {
        	String path = (String) it.next();
        	
        	diffIndex = ((Integer)keyList1.get(path)).intValue();
        	repositoryList.absolute(diffIndex);
        	repositoryHash = repositoryList.getMap();
        	diffHash = repositoryHash;
        	diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
        	diffHash.put("START_DT", startDt);
        	
        	diffHash.put("TARGET_PATH", removeDriveTargetPath + repositoryHash.get("SPATHSNAME"));
        	diffHash.put("TARGET_IP", auditHash.get("TARGET_IP"));
        	diffHash.put("DIFF_TYPE", "D");
        	diffList.add(diffHash);
        };
        return diffList;
    	} catch(Exception e) {
    		throw e;
    	} finally {
    		// Connectors are closed for this target on every exit path.
    		ConnectorFactory.getInstance().allConnectorClose(auditHash);
    	}
    }
    /**
     * Fetches one page of file info and appends diff records. It returns the number of entries in
     * FILE_LIST, which drives the paging in executeDiff_v1.
     */
    protected int executeDiff1_v1(CacheResultSet repositoryList, ArrayList diffList, HashMap auditHash, String remoteDir
    		, String targetPath, String collectId, String startDt, HashMap keyList, HashMap keyList1, ArrayList includeFilter, ArrayList ignoreFilter) throws Exception {
    	List remoteFileList = null;
    	List cantReadFileList = null;
    	try{
	    	Object fileInfoList = FileTransfer.getInstance().getFilesInfo(auditHash, auditHash);
	    	// The agent reply is either a map carrying FILE_LIST and CANT_READ_FILE_LIST, or a
	    	// bare file list; in the second case, cantReadFileList stays null.
	    	if(fileInfoList instanceof HashMap){
				remoteFileList = (ArrayList)((HashMap)fileInfoList).get("FILE_LIST");
				cantReadFileList = (ArrayList)((HashMap)fileInfoList).get("CANT_READ_FILE_LIST");
	    	}else{
				remoteFileList = (ArrayList)fileInfoList;
	    	}
    	} catch(Exception e) {
    		// Only a "connection refused" message, matched case-insensitively, is escalated so the
    		// caller can abort. Other failures are logged and passed up as well.
    		if (e.getMessage() != null && e.getMessage().toLowerCase().indexOf("connection refused") > -1) {
    			throw new CFConnectException(e.getMessage());
    		} else {
				getLogger().println(4, loggerPreFix + "* FAIL GET_FILES_INFO FROM REMOTE DIRECTORY : " + remoteDir);
				throw e;
    		}
    	}
    	int total = remoteFileList.size();
    	FileModel model = null;
    	String key = null;
    	String filePath = null;
    	// A null unreadable list counts as empty.
    	int ctotal = cantReadFileList == null ? 0 : cantReadFileList.size();
    	
    	// Unreadable entries carrying an error message become X records directly. Here key keeps
    	// any drive prefix, and no filter is applied.
    	for (int ii = 0; ii < ctotal; ii++) {
            	if (isCanceled) throw new Exception("Interrupted");
            	model = (FileModel)cantReadFileList.get(ii);
            if (!remoteDir.equals(model.getPath())) {
          		key = remoteDir + "/" +  model.getRelPath();
            	if (model.getErrorMsg() != null) { 
                  HashMap diffHash = new HashMap();
                  diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
                  diffHash.put("START_DT", startDt);
                  diffHash.put("TARGET_PATH", key);
                  String baseTargetPath = auditHash.get("BASE_TARGET_PATH").toString(); 
                  int pos = baseTargetPath.indexOf(":");
                  if (pos == 1) {
                  	baseTargetPath = baseTargetPath.substring(pos + 1);
                  }
                  diffHash.put("SPATHSNAME", key.replace(baseTargetPath, ""));
                  diffHash.put("DIFF_TYPE", "X");
                  diffHash.put("ERR_MSG", model.getErrorMsg());
                  diffList.add(diffHash);            		
            	} 
            }
        }
		
    	// Regular entries follow the executeDiff1 rules, except that directory errors are recorded
    	// before the path is drive-stripped or filtered.
    	for (int ii = 0; ii < total; ii++) {
    		if (isCanceled) throw new Exception("Interrupted");
    		model = (FileModel)remoteFileList.get(ii);
    		if (!remoteDir.equals(model.getPath())) {
    			key = remoteDir + "/" +  model.getRelPath();
    			if(model.isDirectory()) {
    				if (model.getErrorMsg() != null) { 
    					HashMap diffHash = new HashMap();
    					diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
    					diffHash.put("START_DT", startDt);
    					diffHash.put("TARGET_PATH", key);
    					String baseTargetPath = auditHash.get("BASE_TARGET_PATH").toString(); 
    					int pos = baseTargetPath.indexOf(":");
    					if (pos == 1) {
    						baseTargetPath = baseTargetPath.substring(pos + 1);
    					}
    					diffHash.put("SPATHSNAME", key.replace(baseTargetPath, ""));
    					diffHash.put("DIFF_TYPE", "X");
    					diffHash.put("ERR_MSG", model.getErrorMsg());
    					diffList.add(diffHash);            		
    				} 
    			} else {
    				int pos = key.indexOf(":");
    				if (pos == 1) {
    					key = key.substring(pos + 1);
    				}
    				
    				pos = targetPath.indexOf(":");
    				if (pos == 1) {
    					targetPath = targetPath.substring(pos + 1);
    				}
    				// The cut relies on remoteDir and targetPath having equal length, as in
    				// executeDiff1; for example, "/app/conf/a.xml" minus "/app" gives
    				// "/conf/a.xml".
    				filePath = key.substring(targetPath.length(), key.length());
    				if (FileManager.match(filePath, includeFilter, ignoreFilter, true)) {
    					// A matched path leaves keyList1, and only a checksum mismatch produces a
    					// C or X record.
    					if (keyList.get(filePath) != null) {
    						keyList1.remove(filePath);
    						int diffIndex = ((Integer)keyList.get(filePath)).intValue();
    						repositoryList.absolute(diffIndex);
    						Map repositoryHash = repositoryList.getMap();
    						String currentValue = (String) repositoryHash.get("CHECKSUM");
    						String remoteValue = model.getChecksum();
    						if (!currentValue.equals(remoteValue)) {
    							auditHash.put("TARGET_FILE", model.getPath());
    							Map diffHash = repositoryHash;
    							diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
    							diffHash.put("START_DT", startDt);
    							diffHash.put("TARGET_PATH", key);
    							diffHash.put("TARGET_IP", auditHash.get("TARGET_IP"));
    							diffHash.put("RES_ID", new BigDecimal(0));
    							diffHash.put("VERSION_ID", new BigDecimal(0));
    							diffHash.put("DEV_VERSION_ID", new BigDecimal(0));
    							diffHash.put("DIFF_TYPE", "C");
	                            
    							if (model.getErrorMsg() != null) {
    								diffHash.put("ERR_MSG", model.getErrorMsg());
    							} else if (!model.getCanRead()) {
    								diffHash.put("ERR_MSG", DiffErrMsgType.CANT_READ_FILE.getValue());
    								diffHash.put("DIFF_TYPE", "X");
    							}
    							diffList.add(diffHash);
    						}
    					} else {
    						auditHash.put("TARGET_FILE", model.getPath());
    						HashMap diffHash = new HashMap();
    						diffHash.put("AUDIT_ID", auditHash.get("AUDIT_ID"));
    						diffHash.put("START_DT", startDt);
    						diffHash.put("TARGET_PATH", key);
    						String baseTargetPath = auditHash.get("BASE_TARGET_PATH").toString();
    						pos = baseTargetPath.indexOf(":");
    						if (pos == 1) {
    							baseTargetPath = baseTargetPath.substring(pos + 1);
    						}
    						diffHash.put("SPATHSNAME", key.replace(baseTargetPath, ""));
    						diffHash.put("DIFF_TYPE", "A");
    						if (model.getErrorMsg() != null) {
    							diffHash.put("ERR_MSG", model.getErrorMsg());
    						} else if (!model.getCanRead()) {
    							diffHash.put("ERR_MSG", DiffErrMsgType.CANT_READ_FILE.getValue());
    						}
    						diffList.add(diffHash);
    					} 
    				}
    			}
    		}
    	}
    	// Unreadable entries are not part of this count, so they do not advance START_ROW.
    	return remoteFileList.size();
    }
}
