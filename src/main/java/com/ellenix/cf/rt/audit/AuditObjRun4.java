/*
 * Audits each configured target of an audit object by comparing the target's files with the scan
 * result archived by the previous day's audit, and runs a full scan instead when no such result
 * exists. executeAuditObj loads targets and filters through AuditManager, probes every target's
 * connection first, and then for each reachable target builds a baseline with getBaseList, which
 * uses scanTheDayBeforeAuditFile and convertStringArray. That baseline goes to
 * executeAuditByTarget, which picks a diff routine by agent version, drops files recorded as
 * deployed through removeDeployedFileFromAuditResult, and saves the rest. auditHash is one mutable
 * map passed through every step, so keys written for one target stay until the next target
 * overwrites them.
 */
package com.ellenix.cf.rt.audit;

import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.express.server.dao.MCommonDAOSingle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.DateHelper;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class AuditObjRun4 extends AuditObjRun3 {
	@Override
	public int executeAuditObj(HashMap auditHash, String lastStartDt)
			throws Exception {
		int idx = 0;
		try {
			AuditManager mng = new AuditManager();
			//운영서버 목록과 기타 설정정보 조회
			HashMap map = mng.findAuditObj(auditHash);
			// The INFO settings and START_DT must be in auditHash before init runs, because init
			// reads its configuration from that map.
			auditHash.putAll((HashMap)map.get("INFO"));
			auditHash.put("START_DT", lastStartDt);
			init(auditHash);
			//TARGET_PATH 떼서 Loop 돌아야함.
			List<HashMap> targetList = (List<HashMap>)map.get("TARGET");
			List<HashMap> targetFilterList = (List<HashMap>)map.get("TARGET_FILTER");
			// Holds one code per target, in targetList order: 1 for a v2 agent at or above
			// AuditRun2.AGENT_VERSION, 0 for any other reachable agent, -1 for a failed health
			// check; the second loop reads it back with targetListIndex in the same order.
			int[] agentVersion = new int[targetList.size()];
			int agentVersionIndex = 0;
			ArrayList<String> failedConnectionList = new ArrayList<String>();
			for(HashMap m: targetList){
				//Audit IP 연결상태 및 포트 상태를 확인한다. 
				if(AuditRun2.healthCheck(m)){
					// The versions are compared as Strings, character by character, not as
					// numbers.
					if("v2".equals(m.get("AGENT_VERSION_TYPE").toString()) && AuditRun2.AGENT_VERSION.compareTo(m.get("AGENT_VERSION").toString()) <= 0){
						agentVersion[agentVersionIndex++] = 1;
					}else{
						agentVersion[agentVersionIndex++] = 0;
					}
				}else{
					agentVersion[agentVersionIndex++] = -1;
					// Each failed IP:port pair is added once, so a host shared by several targets
					// appears only once in the final error.
					if(failedConnectionList.contains(m.get("TARGET_IP") + ":" + m.get("TARGET_PORT"))==false){
						failedConnectionList.add(m.get("TARGET_IP") + ":" + m.get("TARGET_PORT"));
					}
				}
				//healthCheck에서 등록된 java.net.Socket 항목을 지운다.
				m.remove("java.net.Socket");
			}
			ArrayList<String> includeFilter = new ArrayList<String>();
			ArrayList<String> ignoreFilter = new ArrayList<String>();
			
			// FILTER_CODE "Y" marks an include pattern, and every other code is treated as an
			// ignore pattern.
			for(HashMap m: targetFilterList){
				if("Y".equals(m.get("FILTER_CODE").toString())){
					includeFilter.add((String)m.get("FILTER_STRING"));
				}else{
					ignoreFilter.add((String)m.get("FILTER_STRING"));
				}
			}
			int index = 1;
            int targetListIndex = 0;
			for(HashMap m: targetList){
				if(isCanceled)throw new Exception("Interrupted");
				int agentVersionNo = agentVersion[targetListIndex++];
				// Unreachable targets get no scan and no LOC_SEQ here; they are reported together
				// after the loop.
				if(agentVersionNo == -1) continue;
				// The target's columns, such as TARGET_PATH and TARGET_IP, overwrite the values
				// left in auditHash by the previous target.
				auditHash.putAll(m);
				auditHash.put("BASE_TARGET_PATH", m.get("TARGET_PATH").toString()); 
                // LOC_SEQ counts only the targets actually processed, starting at 1, because
                // skipped targets never reach this line.
                auditHash.put("LOC_SEQ", new Integer(index++));
                // The relative filter lists are put back for every target, which undoes the
                // absolute copies a previous full-scan target may have stored.
                auditHash.put("INCLUDE_FILTER", includeFilter);
                auditHash.put("IGNORE_FILTER", ignoreFilter);
                HashMap keyList = new HashMap();
                // keyList is filled with path-to-row entries for baseline rows that pass the
                // filters; a null result means no archive from the previous day was found.
                CacheResultSet crset = getBaseList(auditHash, keyList, includeFilter, ignoreFilter, lastStartDt);
                mng.insertAuditObjTargetLog(auditHash);
                // With no baseline, a full scan with CRC checksums and read checks is run instead
                // of a diff.
                if(crset == null || crset.getRowCount() == 0){
                	auditHash.put("INCLUDE_CHECKSUM", "Y");
                	auditHash.put("INCLUDE_CHECKSUM_TYPE", "CRC");
                	auditHash.put("CHECK_READ", "Y");
                	if((includeFilter.size() > 0) || (ignoreFilter.size() > 0)){
                		ArrayList includeFilterCpy = new ArrayList();
                		for(String s: includeFilter){
                			// Each relative pattern is rebased onto the target path, for example
                			// "/app" + "/" + "conf/a.xml" becomes "/app/conf/a.xml" after
                			// normalization.
                			includeFilterCpy.add(PathHelper.getNormalizePath(PathHelper.getNormalizePath(auditHash.get("BASE_TARGET_PATH").toString() + "/" + s)));
                		}
                		ArrayList ignoreFilterCpy = new ArrayList();
                		for(String s: ignoreFilter){
                			ignoreFilterCpy.add(PathHelper.getNormalizePath(PathHelper.getNormalizePath(auditHash.get("BASE_TARGET_PATH").toString() + "/" + s)));
                		}
                		auditHash.put("INCLUDE_FILTER", includeFilterCpy);
                		auditHash.put("IGNORE_FILTER", ignoreFilterCpy);
                	}
                	getScanFile(auditHash, lastStartDt);
                }else{
                //Audit Scan Result 파일을 스캔해 수집하고, 수집된 Checksum 결과값과 baseList와 비교한다.
                    idx += executeAuditByTarget(auditHash, keyList, crset, agentVersionNo);
                }
			}
			// The failures are raised only after every reachable target is done, for example
			// "hostA:22/hostB:22==>Connection refused: connect"; substring(1) drops the leading
			// slash.
			if(failedConnectionList.size()>0){
				String finalMessage = "";
				for(String m: failedConnectionList){
					finalMessage += "/" + m;
				}
				throw new Exception(finalMessage.substring(1) + "==>" + "Connection refused: connect");
			}
		} catch (Exception e) {
			throw e;
		}
		return idx;
	}
	/**
	 * Uses the diff routine for v2 agents when agentVersionNo is 1 and the v1 routine when it is
	 * 0. It then strips deployed files from the result and returns the count from saveAuditResult.
	 * The baseline result set is released in finally, whether the diff succeeds or throws.
	 */
	@Override
	public int executeAuditByTarget(HashMap auditHash, HashMap keyList, CacheResultSet crset, int agentVersionNo) throws Exception{
		try{
            Object startDt = auditHash.get("START_DT");
            auditHash.put("USER_ID", auditHash.get("USER_ID"));
            auditHash.put("START_DT", startDt);
            ArrayList includeFilter = (ArrayList)auditHash.get("INCLUDE_FILTER");
            ArrayList ignoreFilter = (ArrayList)auditHash.get("IGNORE_FILTER");
            ArrayList diffList = null;
			if(agentVersionNo==1){//v2
				diffList = executeDiff(auditHash, keyList, crset, includeFilter, ignoreFilter);
			}else if(agentVersionNo==0){//v1
				diffList = executeDiff_v1(auditHash, keyList, crset, includeFilter, ignoreFilter);
			}
			diffList = removeDeployedFileFromAuditResult(startDt, auditHash, diffList);
			return saveAuditResult(auditHash, diffList);
		}catch(Exception e){
			throw e;
		}finally{
            DBHelper.release(crset);
		}
	}
	/**
	 * Drops from diffList every entry whose TARGET_PATH matches a TARGET_FILE returned by
	 * Audit.findDeployedFile for the span from yesterday's date to START_DT's date. Any exception
	 * goes to ExceptionHandler, and diffList is returned in whatever state it had reached.
	 */
	public ArrayList removeDeployedFileFromAuditResult(Object startDt, HashMap auditHash, ArrayList diffList) throws Exception{
		try{
			int i, size = diffList.size();
			if(size == 0) return diffList;
			// Maps each TARGET_PATH to its list index; if a path occurs twice, only its last index
			// is kept.
			HashMap keyList = new HashMap();
			for(i = 0 ; i < size; i++){
				HashMap map = (HashMap)diffList.get(i);
				keyList.put(map.get("TARGET_PATH"), new Integer(i));
			}
			Date beforeDay = DateHelper.addDate(new Date(), -1);
            String bDayStr = DateHelper.format(beforeDay, "yyyyMMddHHmmss").substring(0, 8);             

			auditHash.get("TARGET_PATH").toString();
			auditHash.get("TARGET_IP").toString();
			auditHash.put("ST", bDayStr);
			// ST and ET are both the first eight characters, yyyyMMdd, of the formatted yesterday
			// date and of START_DT.
			auditHash.put("ET", startDt.toString().substring(0, 8));
	        CacheResultSet crs = new MCommonDAOSingle().executeQuery("Audit.findDeployedFile", auditHash);
            ArrayList indexList = new ArrayList();
            while (crs.next()){
            	String key = crs.getString("TARGET_FILE");
    			int pos = key.indexOf(":");
    			// A colon at position 1 means a drive prefix, so "C:/app/a.jsp" becomes
    			// "/app/a.jsp" and can match diff keys stored without a drive.
    			if(pos == 1){
    				key = key.substring(pos + 1);
    			}
            	// Each index is added at most once, so no entry is removed twice.
            	if(keyList.containsKey(key) && !indexList.contains(keyList.get(key))){
            		indexList.add(keyList.get(key));
            	}
            }
            
            // Removal must run from the highest index down. With indices 2 and 5, removing 5 first
            // leaves 2 in place, but removing 2 first would shift the old element 6 into position
            // 5 and remove the wrong entry.
            Collections.sort(indexList, new Comparator(){//내림차순으로 정렬!!
				@Override
				public int compare(Object o1, Object o2) {
					return -1 * ((Integer)o1).compareTo((Integer)o2);
				} 
            });
            
            size = indexList.size();
			for(i = 0 ; i < size; i++){
					// intValue() makes this call remove(int index) rather than remove(Object),
					// which would search for an Integer element.
					diffList.remove(((Integer)indexList.get(i)).intValue());
			}
		}catch(Exception e){
			ExceptionHandler.handleException(e);
		}
		return diffList;
	}
    /**
     * Column names for the baseline result set, in the order that convertStringArray fills each
     * row.
     */
    protected String[] cols = {"SPATH", "SNAME", "SPATHSNAME", "CHECKSUM"};
    /**
     * Reads the unzipped scan file line by line, with one JSON object per file, into a result set.
     * Lines that throw JSONException are logged and skipped, and directory entries are skipped
     * too. The temp file is always closed and deleted. The result set keeps every row, but keyList
     * gets only rows that pass the filters, when filtering applies.
     */
    protected  CacheResultSet getBaseList(HashMap auditHash, HashMap keyList, ArrayList includeFilter, ArrayList ignoreFilter, String lastStartDt) throws Exception {
        BufferedReader br = null;
        File tempUnzipFile = null;
        try {
            Date beforeDay = DateHelper.addDate(new Date(), -1);
            String bDayStr = DateHelper.format(beforeDay, "yyyyMMddHHmmss").substring(0, 8);
            tempUnzipFile = scanTheDayBeforeAuditFile(auditHash, bDayStr);
            if(tempUnzipFile == null) return null;
            //1.Audit Scan Result 파일을 읽고, 해당 값들을 CacheResultSet로 생성한다.
			CacheResultSet crset = new CacheResultSet(cols, new ArrayList());
	        String encoding = getFileEncoding(tempUnzipFile);
			br = new BufferedReader(new InputStreamReader(new FileInputStream(tempUnzipFile), encoding));
			String line;
			while((line = br.readLine()) != null){
                try{
                    String[] obj = convertStringArray(line);
                    if(obj!=null)
                        crset.addRow(obj);
                }catch(JSONException ignore){
                    getLogger().println(1, "ignore line = " + line);
                }
			}
            String srcPathName = null;
            boolean isAdd = false;
            while (crset.next()) {
            	if(isCanceled)throw new Exception("Interrupted");
            	srcPathName = crset.getString("SPATH") + crset.getString("SNAME");
                isAdd = true;
                // Filters are applied only when isBothApplyFilter is true; otherwise every
                // baseline row is keyed.
                if (isBothApplyFilter()) {
                    isAdd = FileManager.match(srcPathName, includeFilter, ignoreFilter, false);
                }

                if (isAdd)
                    keyList.put(srcPathName, new Integer(crset.getRow()));
            }
            // Rewinds the cursor, because the loop above consumed it and the caller walks the rows
            // again.
            crset.initRow();
            return crset;
        } catch (Exception e) {
            throw e;
        }finally{
            if(br != null){
                try{br.close();}catch(Exception ignore){}
            }
            try{
                // If the delete fails, for example because the file is still held open, deletion
                // is put off until the JVM exits.
                if(tempUnzipFile!=null && !tempUnzipFile.delete()){
                    tempUnzipFile.deleteOnExit();
                }
            }catch(Exception ignore){}
        }
	}
	/**
	 * Turns one JSON line into SPATH, SNAME, SPATHSNAME and CHECKSUM, or null for a directory.
	 * RELPATH "web/a/b.jsp" with NAME "b.jsp" gives SPATH "/web/a/" and SPATHSNAME "/web/a/b.jsp";
	 * a RELPATH with no slash gives SPATH "/".
	 */
	protected String[] convertStringArray(String fileInfo) throws Exception{
		JSONObject fileObj = JSONObject.fromObject(fileInfo);
		if(fileObj.getBoolean("ISDIR")) return null;
        String[] cols = new String[4];
		String relPath = fileObj.getString("RELPATH");
		int pos = relPath.lastIndexOf("/");
		String spath = "";
		if (pos > -1)
			spath = relPath.substring(0, pos + 1);
		spath = "/" + spath;
		String name = fileObj.getString("NAME");
		cols[0] = spath;
        cols[1] = name;
		cols[2] = spath + name;
		cols[3] = fileObj.getString("CHECKSUM");
		return cols;
	}
	/**
	 * Finds the target's scan archive from the given day under the diff root for this audit and
	 * unzips it into a new temp file, which the caller must delete. Returns null if no directory
	 * or archive matches.
	 */
	protected File scanTheDayBeforeAuditFile(HashMap auditHash, final String bDayStr) throws Exception{
		File tempUnzipFile = null;
		try{
			// The target path is flattened into the archive name, so "/app/web" becomes
			// "_app_web", and "C:/app" becomes "C:_app" and then "C_app".
			String targetPath = ((String)auditHash.get("TARGET_PATH")).replaceAll("/", "_");
			int pos = targetPath.indexOf(":");
			if(pos > -1){
				targetPath = targetPath.replaceFirst(":", "");
			}
			String targetIp = (String)auditHash.get("TARGET_IP");
	        String auditId = auditHash.get("AUDIT_ID").toString();
			File auditLogRoot = new File(PathHelper.findDiffRoot() + "/" + auditId);
			// Only subdirectories whose names begin with the yyyyMMdd string are candidates.
			File[] auditLogFile = auditLogRoot.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if(pathname.isDirectory() && pathname.getName().startsWith(bDayStr)){
						return true;
					}
					return false;
				}
			});
			// listFiles returns null when the audit's directory does not exist or cannot be
			// listed.
			if(auditLogFile == null) return null;//scan 파일이 존재하지 않는다. 아직 Audit이 진행된 적이 없음.
			//1. TargetPath, TargetIP값으로 해당 파일이름 찾기
			final String logFileName = AuditRun2.AUDIT_SCAN_RESULT + "_" + targetIp + targetPath + ".zip";
			File previousLogFile = null;
			// Sorts the day's directories by absolute path in descending order, ignoring case, so
			// the first match found is in the directory whose path sorts highest.
			Arrays.sort(auditLogFile, new Comparator(){
				@Override
				public int compare(Object f1, Object f2) {
					return -1 * ((File)f1).getAbsolutePath().toUpperCase().compareTo(((File)f2).getAbsolutePath().toUpperCase());//마지막 내역부터 찾기 위해서 역순으로 비교한다.
				}
			});
			for(File f: auditLogFile){
				File[] child = f.listFiles(new FileFilter(){
					@Override
					public boolean accept(File pathname) {
						if(pathname.getName().equals(logFileName)){
							return true;
						}
						return false;
					}
				});
				for(File ff: child){
					if(ff.exists()){
						previousLogFile = ff;
						break;
					}
				}
				if(previousLogFile != null) break;
			}
			if(previousLogFile == null) return null;//전일 Audit 스캔 파일이 없음 
			//2. 해당 파일 압축 해제
			tempUnzipFile = File.createTempFile(AuditRun2.AUDIT_SCAN_RESULT + "_" + auditHash.get("AUDIT_ID") + "_" + bDayStr + "_", ".info");
			unzip(previousLogFile.getAbsolutePath(), tempUnzipFile);
		}catch(Exception e){
			throw e;
		}
		return tempUnzipFile;
	}
}
