/*
 * Web-layer facade over the application's resource manager. Each method builds or forwards a
 * parameter map, delegates to the manager, and usually reshapes the result for display: check-in
 * dates are reformatted, comment line breaks become <br>, DB type codes are resolved to names, and
 * file paths are added. Source-returning methods pass the stored bytes through the view-source
 * runner and detect a character set, then either decode the text or return the bytes with an
 * ENCODING entry. Most methods report exceptions through ExceptionHandler before rethrowing them,
 * though some only rethrow.
 */
package com.ellenix.cf.web.services;

import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.ResourceManager;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.rt.resources.run.ViewSourceRun;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.util.incava.diff.FileDiff;
import com.ellenix.cf.web.CFAppInit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

import sinodetect.Encoding;
import sinodetect.SinoDetect;

public class ResourceService {

	public final static String RCS_ID = "$Id: ResourceService.java,v 1.27 2018/10/18 06:59:37 devuser Exp $";
	/**
	 * Created eagerly at class load, so getInstance needs no locking.
	 */
	private static ResourceService singleton = new ResourceService();
	
	/**
	 * This is not the logger that getLogger returns; the methods below log through the resource
	 * manager's logger instead.
	 */
	protected final Logger logger = LogService.getInstance().getLogger("cf.error.trace");

	public static ResourceService getInstance() {
		return singleton;
	}
	

	public Logger getLogger() {
		return this.getResourceManager().getLogger();
	}

	/**
	 * This is looked up on every call rather than cached, so each delegating method uses whichever
	 * manager CFAppInit holds at that moment.
	 */
	public IResourceManager getResourceManager() {
		return CFAppInit.getResourceManager();
	}
	
	private ResourceManager singletonManger = null;
	/**
	 * Creates a ResourceManager of its own, apart from the CFAppInit manager, on the first call
	 * and reuses it afterwards; in this class only the ForCM mapping method uses it.
	 */
	public IResourceManager getResourceManager2() {
		if(singletonManger == null) {
			synchronized(this) {
				singletonManger = new ResourceManager();
			}
		}
		return singletonManger;
	}

	/**
	 * The id is sent as both RES_ID and SRC_ID. In the converted row, RES_PATH and RES_NAME
	 * default to "" so callers can concatenate them, and RES_ID is overwritten with the requested
	 * id.
	 */
	public HashMap findResource(String resId) throws Exception {
		HashMap returnMap = null;
		try {
			HashMap inHash = new HashMap();
			inHash.put("RES_ID", resId);
			inHash.put("SRC_ID", resId);
			returnMap = DBHelper.cacheResultSet2HashMap(getResourceManager()
					.findResource(inHash));
			returnMap.put("RES_PATH", StringHelper.evl(returnMap
					.get("RES_PATH"), ""));
			returnMap.put("RES_NAME", StringHelper.evl(returnMap
					.get("RES_NAME"), ""));
			returnMap.put("RES_ID", resId);
			return returnMap;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	public HashMap findResourceWithPreCheckIn(String resId, String userId)
			throws Exception {
		HashMap returnMap = null;
		try {

			HashMap inHash = new HashMap();
			inHash.put("RES_ID", resId);
			inHash.put("SRC_ID", resId);
			inHash.put("USER_ID", userId);

			returnMap = DBHelper.cacheResultSet2HashMap(getResourceManager()
					.findResource(inHash));
			returnMap.put("RES_PATH", StringHelper.evl(returnMap
					.get("RES_PATH"), ""));
			returnMap.put("RES_NAME", StringHelper.evl(returnMap
					.get("RES_NAME"), ""));
			returnMap.put("RES_ID", resId);

			// The same inHash, which now carries USER_ID, drives the sync check, so RES_SYNC is Y
			// or N for this user's view of the resource.
			if (getResourceManager().isSynchronized(inHash))
				returnMap.put("RES_SYNC", "Y");
			else
				returnMap.put("RES_SYNC", "N");

			return returnMap;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	/**
	 * Runs the query registered under this key with no positional parameters, so all criteria come
	 * from inHash.
	 */
	public HashMap findResources(HashMap inHash) throws Exception {
		String key = "cf.resources.ResourceService.findResources";
		Object oParam[] = {};
		return DBHelper.findObjs(key, inHash, oParam);
	}

	public List findResourcesByInstId(HashMap inHash) throws Exception {
		
		try {
			return DBHelper.cacheResultSet2List(getResourceManager().findResourcesByInstId(inHash));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	public List findResourcesByInstIdNWithoutWriter(HashMap inHash) throws Exception {
		try {
			return DBHelper.cacheResultSet2List(getResourceManager().findResourcesByInstIdNWithoutWriter(inHash));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	public HashMap findLastVersion(HashMap inHash) throws Exception {

		HashMap returnMap = null;
		try {
			returnMap = getResourceManager().findLastVersion(inHash);
			// A yyyyMMddHHmmss value is rewritten as yyyy-MM-dd HH:mm:ss, and the comment's CRLF
			// pairs become HTML breaks for display.
			returnMap.put("CHECKIN_DT", DateHelper
					.format((String) returnMap.get("CHECKIN_DT"),
							"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
			returnMap.put("CHECKIN_COMMENT", StringHelper.evl(returnMap
					.get("CHECKIN_COMMENT"), "").replaceAll("\r\n", "<br>"));
			
            // Resolves the DB type code to its display name through the DB_TYPE code table,
            // defaulting to "" when the code or its name is missing.
            returnMap.put("USE_DB_TYPE_NM", StringHelper.nvl( CodeServiceUtil.findCode("DB_TYPE", StringHelper.evl(returnMap.get("USE_DB_TYPE"),"")),""));
	
			SinoDetect sd = new SinoDetect();
			byte[] file_source_bytes = (byte[])returnMap.get("FILE_SOURCE");
			// The stored bytes, MACHINE_TYPE and the whole row go through the view-source runner,
			// and encoding detection runs on the bytes it returns, not on the stored ones.
			file_source_bytes= ResourceRunner.getInstance().getViewSourceRun().getSource(file_source_bytes,(String)returnMap.get("MACHINE_TYPE"), returnMap);

			
			String encoding = "OTHER";
			// Any exception from detection or from the name lookup is logged at level 1, and the
			// encoding stays OTHER, so the method still returns a decoded source.
			try {
				encoding = Encoding.nicename[sd.detectEncoding(file_source_bytes)];
			} catch (Exception e) {
				getLogger().print(1, e.getMessage());
			}
			
			
			// OTHER decodes with the platform default charset. A detected name that String
			// rejects, for example with UnsupportedEncodingException, also falls back to the
			// default.
			if ("OTHER".equals(encoding)) {
				returnMap.put("FILE_SOURCE", StringHelper.evl(new String(file_source_bytes),""));
			} else {
				try {
					returnMap.put("FILE_SOURCE", StringHelper.evl(new String(file_source_bytes,encoding),""));
				} catch (Exception e) {
					returnMap.put("FILE_SOURCE", StringHelper.evl(new String(file_source_bytes),""));
				}
			}

			returnMap.put("FILE_PATH", PathHelper
					.getDevLastestFilePath(returnMap));
			
			// ENCODING reports the detected name even when the decoding at the fallback above
			// actually used the default charset.
			returnMap.put("ENCODING", encoding);

			return returnMap;

		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	/**
	 * Unlike findLastVersion, detection and decoding are not guarded here, so any failure in
	 * either reaches the outer handler and is rethrown.
	 */
	public HashMap findVersion(HashMap inHash) throws Exception {
		HashMap returnMap = null;
		try {
			returnMap = getResourceManager().findVersion(inHash);
			returnMap.put("CHECKIN_DT", DateHelper
					.format((String) returnMap.get("CHECKIN_DT"),
							"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
			returnMap.put("CHECKIN_COMMENT", StringHelper.evl(returnMap
					.get("CHECKIN_COMMENT"), "").replaceAll("\r\n", "<br>"));

			SinoDetect sd = new SinoDetect();
			byte[] file_source_bytes = (byte[])returnMap.get("FILE_SOURCE");
			
			// As in findLastVersion, detection runs on the bytes returned by the view-source
			// runner.
			file_source_bytes= ResourceRunner.getInstance().getViewSourceRun().getSource(file_source_bytes,(String)returnMap.get("MACHINE_TYPE"),  returnMap);
						
			String encoding = Encoding.nicename[sd.detectEncoding(file_source_bytes)];

			returnMap.put("FILE_SOURCE", StringHelper.evl("OTHER".equals(encoding) ? new String(file_source_bytes) : new String(file_source_bytes,encoding), ""));
			
			
			// Uses the repository path for the chosen version, whereas findLastVersion uses the
			// latest development path.
			returnMap.put("FILE_PATH", PathHelper.getDevRepositoryFilePath(returnMap));
			returnMap.put("ENCODING", encoding);

			return returnMap;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	public List findVersions(HashMap inHash) throws Exception {
		try {
			// The manager returns an array of row maps, which is converted to a List for the
			// caller.
			return DBHelper.hashMapArray2List(getResourceManager().findVersions(inHash));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	public String findRepositoryTypeByResId(String resId) throws Exception {
		try {
			return getResourceManager().findRepositoryTypeByResId(resId);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	/**
	 * This is the array form of findRepositoryTypeByResId and is passed straight to the manager.
	 */
	public String[] findRepositoryTypeByResIds(String[] resId) throws Exception {
		try {
			return getResourceManager().findRepositoryTypeByResIds(resId);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	public String findRepositoryServerCopyByResId(String resId) throws Exception {
		try {
			return getResourceManager().findRepositoryServerCopyByResId(resId);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	public String[] findRepositoryServerCopyByResIds(String[] resId) throws Exception {
		try {
			return getResourceManager().findRepositoryServerCopyByResIds(resId);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	public int mappingSelectedResourceToInstanceIntoImpactMap(HashMap inHash) throws Exception {
		try {
			return getResourceManager().mappingSelectedResourceToInstanceIntoImpactMap(inHash);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	/**
	 * Same delegation as the method above, but through the private manager from
	 * getResourceManager2 instead of the CFAppInit one.
	 */
	public int mappingSelectedResourceToInstanceIntoImpactMapForCM(HashMap inHash) throws Exception {
		try {
			return getResourceManager2().mappingSelectedResourceToInstanceIntoImpactMap(inHash);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
	 * Collects the requested ids whose records show source import with local server export, maps
	 * every requested id to the instance and task, and then checks the collected subset out to the
	 * server. The ids checked out are joined into model as AUTO_CHECKIN_RES.
	 */
	public void mappingSelectedResourceToInstance(String instId, String taskId, String[] reqId, String[] bizNm, String[] groupId, String userId, String langCd, HashMap model ) throws Exception {
		try {
			ResourceRunner runner = ResourceRunner.getInstance();
			// Criteria come only from the reqId array; the empty map adds no further filters.
			CacheResultSet crs = CFAppInit.getResourceManager().findCollectIdListBySrcIds(new HashMap(), reqId);
			List<String> onestopResList = new ArrayList<String>();
			// resources imported from source and exported locally to the server are checked out to the server right away
			while(crs.next()) {
				if("S".equals(crs.getString("IMPORT_TYPE"))
						&& "Y".equals(crs.getString("SERVER_EXPORT_YN"))
						&& "L".equals(crs.getString("EXPORT_TYPE"))
						) {
					onestopResList.add(crs.getString("SRC_ID"));
				}
			}
			
			// The checkout below runs only after mappingCR returns without throwing, so a mapping
			// failure leaves nothing checked out.
			runner.mappingCR(instId, taskId, userId, langCd, reqId, bizNm, groupId);

			// When no resource qualifies, model is left untouched and no AUTO_CHECKIN_RES key is
			// set.
			if(onestopResList.size() > 0) {
				String[] onstopRes = onestopResList.toArray(new String[onestopResList.size()]);
				runner.checkOutToServer(instId, taskId, userId, langCd, onstopRes);
				model.put("AUTO_CHECKIN_RES", StringHelper.join(onstopRes));
			}
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	public int insert(HashMap inHash) throws Exception {
		
		try {
			return getResourceManager().insert(inHash);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	public int update(HashMap inHash) throws Exception {
		
		
		try {
			return getResourceManager().update(inHash);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
	 * Forwards the id array together with the extra parameters; the returned int is whatever count
	 * the manager reports.
	 */
	public int delete(String[] resIds, HashMap inHash) throws Exception {
		
		try {
			return getResourceManager().delete(resIds, inHash);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
		
	}
		

	/**
	 * Returns a map holding only RES_SYNC, which is Y only when both LAST_VERSION and USER_VERSION
	 * are non-empty and equal. For example, last 3 and user 3 give Y, last 4 and user 3 give N,
	 * and a missing user version gives N.
	 */
	public HashMap preCheckIn(String resId, String userId) throws Exception {

		HashMap returnMap = new HashMap();
		try {

			HashMap inHash = new HashMap();
			inHash.put("RES_ID", resId);
			inHash.put("USER_ID", userId);
			HashMap checkVersion = getResourceManager().findCheckOutVersion(
					inHash);

			String lastVer = StringHelper.evl(checkVersion
					.get("LAST_VERSION"), "");
			String checkVer = StringHelper.evl(checkVersion
					.get("USER_VERSION"), "");

			if (lastVer.equals("") || checkVer.equals("")) {
				returnMap.put("RES_SYNC", "N");
			} else if (lastVer.equals(checkVer)) {
				returnMap.put("RES_SYNC", "Y");
			} else {
				returnMap.put("RES_SYNC", "N");
			}

			return returnMap;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	/**
	 * No try block here, so exceptions reach the caller without going through ExceptionHandler.
	 */
	public boolean isSynchronized(String resId, String userId) throws Exception {
		HashMap inHash = new HashMap();
		inHash.put("RES_ID", resId);
		inHash.put("USER_ID", userId);
		return getResourceManager().isSynchronized(inHash);
	}

	public List getServerListBySrcId(HashMap inHash) throws Exception {
		List resultList = null ;
		
		try
		{
			// Missing ids become "", and RES_ID is sent to the manager under the SRC_ID key.
			String instId = StringHelper.evl((String) inHash.get("INST_ID"),"");
			String userId = StringHelper.evl((String) inHash.get("USER_ID"),"");
			String resId = StringHelper.evl((String) inHash.get("RES_ID"),"");
			
			HashMap queryHash = new HashMap();
			queryHash.put("INST_ID", instId);
			queryHash.put("USER_ID", userId);
			queryHash.put("SRC_ID", resId);
			
			resultList = getResourceManager().getServerListDependSrcId(queryHash);
			
			// A null result is replaced with an empty list, so callers can iterate without a null
			// check.
			if ( resultList == null)
			{
				resultList = new ArrayList();
			}
		}
		catch ( Exception e)
		{
			throw e ;
		}
		
		return resultList ;
	}
	
	/**
	 * Like findVersion, but FILE_SOURCE stays as the converted byte array, with no encoding
	 * detection, decoding or FILE_PATH.
	 */
	public HashMap findVersionSource(HashMap inHash) throws Exception {
		HashMap returnMap = null;
		try {
			returnMap = getResourceManager().findVersion(inHash);
			returnMap.put("CHECKIN_DT", DateHelper.format( (String)returnMap.get("CHECKIN_DT"), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
			returnMap.put("CHECKIN_COMMENT", StringHelper.evl(returnMap.get("CHECKIN_COMMENT"),"").replaceAll("\r\n", "<br>"));
			byte[] source = (byte[])returnMap.get("FILE_SOURCE");
			source = ResourceRunner.getInstance().getViewSourceRun().getSource(source,(String)returnMap.get("MACHINE_TYPE"), returnMap);
			returnMap.put("FILE_SOURCE", source );
			return returnMap;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}	
	
	/**
	 * Builds both sides from their maps through the view-source runner and diffs them with a
	 * single encoding. It rejects an OTHER detection with an exception and adds each side's
	 * RES_NAME to a non-null result.
	 */
	public HashMap doDiff(HashMap startSource, HashMap endSource) throws Exception {
		HashMap diffResult = null ;
		String startFileName = null ;
		String endFileName = null ; 
		try {
			ViewSourceRun viewSourceRun =  ResourceRunner.getInstance().getViewSourceRun();
			byte[] startByte = viewSourceRun.getSource(startSource);
			byte[] endByte = viewSourceRun.getSource(endSource);
			
			SinoDetect sd = new SinoDetect();
			
			// the encoding detected from the end source is used for both sides
			String encoding = "OTHER";
			try {
				// If detection throws, euc-kr is assumed; only an OTHER result that detection
				// actually returned leads to the exception below.
				encoding = Encoding.nicename[sd.detectEncoding(endByte)];
			}catch(Exception ex) {
				encoding = "euc-kr";
			}
			
			if ("OTHER".equals(encoding)) throw new Exception("not supported encoding");
			
			diffResult = FileDiff.diff(startByte, endByte, encoding);
			
			if ( diffResult != null ) {
				// String.valueOf turns a missing RES_NAME into the text "null" instead of failing.
				diffResult.put("START_FILE_NAME", String.valueOf( startSource.get("RES_NAME") ) );
				diffResult.put("END_FILE_NAME", String.valueOf( endSource.get("RES_NAME") ) );
			}
			return diffResult ;

		} catch (Exception e) {
			throw e;
		}
	}	

	/**
	 * Counts lines in the source bytes. For a\r\nb\n the count goes 1 at index 0, 2 at the CRLF
	 * (index 2 is skipped), and 3 at the final LF, so a trailing break counts as an extra line.
	 * Empty content gives 0.
	 */
	public int getFileLineCount(HashMap startSource) throws Exception {
		int lineCount = 0;
		String startFileName = null ;
		try {
			ViewSourceRun viewSourceRun =  ResourceRunner.getInstance().getViewSourceRun();
			byte[] startByte = viewSourceRun.getSource(startSource);
			
			int startIndex = 0;
			
			int size = startByte.length;
			int size_1 = startByte.length-1;
			
			// CRLF counts as a single line break; lone CR or LF count as one each
			for (int i = startIndex; i < size; i++) {
			
				// The first byte seeds the count at 1, so non-empty content with no breaks is one
				// line.
				if (i==0) {
					lineCount++;				
				}
				
				// Checking i < size_1 keeps i+1 in bounds, and the extra i++ together with the
				// loop increment skips the LF of a CRLF pair.
				if (i < size_1 && (char)startByte[i] == '\r' && (char)startByte[i+1] == '\n') {
					lineCount++;
					i++;
				} else if ((char)startByte[i] == '\n' || (char)startByte[i] == '\r') {
					lineCount++;
				}
			}
			
			return lineCount; 
			
		} catch (Exception e) {
			throw e;
		}
	}	
	
	/**
	 * Same fetch, conversion and detection as findLastVersion, but FILE_SOURCE is left as bytes
	 * beside ENCODING, with no display formatting and no ExceptionHandler call.
	 */
	private HashMap getLastSourceBytesNEncoding(HashMap inHash) throws Exception {

		HashMap returnMap = null;
		try {
			returnMap = getResourceManager().findLastVersion(inHash);
			
			SinoDetect sd = new SinoDetect();
			byte[] file_source_bytes = (byte[])returnMap.get("FILE_SOURCE");
			file_source_bytes= ResourceRunner.getInstance().getViewSourceRun().getSource(file_source_bytes,(String)returnMap.get("MACHINE_TYPE"), returnMap);

			
			String encoding = "OTHER";
			try {
				encoding = Encoding.nicename[sd.detectEncoding(file_source_bytes)];
			} catch (Exception e) {
				getLogger().print(1, e.getMessage());
			}
			
			returnMap.put("FILE_SOURCE", file_source_bytes);
			returnMap.put("ENCODING", encoding);

			return returnMap;

		} catch (Exception e) {
			throw e;
		}
	}	
	
	
	/**
	 * Same display formatting and latest development path as findLastVersion, but built on the
	 * info query, so no source is fetched or decoded.
	 */
	public HashMap findLastVersionInfo(HashMap inHash) throws Exception {

		HashMap returnMap = null;
		try {
			returnMap = getResourceManager().findLastVersionInfo(inHash);
			returnMap.put("CHECKIN_DT", DateHelper
					.format((String) returnMap.get("CHECKIN_DT"),
							"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
			returnMap.put("CHECKIN_COMMENT", StringHelper.evl(returnMap
					.get("CHECKIN_COMMENT"), "").replaceAll("\r\n", "<br>"));
            returnMap.put("USE_DB_TYPE_NM", StringHelper.nvl( CodeServiceUtil.findCode("DB_TYPE", StringHelper.evl(returnMap.get("USE_DB_TYPE"),"")),""));
			returnMap.put("FILE_PATH", PathHelper.getDevLastestFilePath(returnMap));
			return returnMap;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	/**
	 * Info counterpart of findVersion: the same date and comment formatting and the repository
	 * path, with no source handling.
	 */
	public HashMap findVersionInfo(HashMap inHash) throws Exception {
		HashMap returnMap = null;
		try {
			returnMap = getResourceManager().findVersionInfo(inHash);
			returnMap.put("CHECKIN_DT", DateHelper
					.format((String) returnMap.get("CHECKIN_DT"),
							"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
			returnMap.put("CHECKIN_COMMENT", StringHelper.evl(returnMap
					.get("CHECKIN_COMMENT"), "").replaceAll("\r\n", "<br>"));
			returnMap.put("FILE_PATH", PathHelper.getDevRepositoryFilePath(returnMap));
			return returnMap;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}	
	
	public List getServerListByCollectId(HashMap inHash) throws Exception {
		List<HashMap> resultList = null ;
		
		try
		{
			String bizId =StringHelper.evl((String) inHash.get("BIZ_ID"),"") ;
			String collectId = StringHelper.evl((String) inHash.get("COLLECT_ID"),"");
			
			HashMap queryHash = new HashMap();
			queryHash.put("BIZ_ID", bizId);
			queryHash.put("COLLECT_ID", collectId);
			// putAll runs last, so the caller's values override the "" defaults above; the
			// defaults hold only for keys absent from inHash, and a key present with a null value
			// stays null.
			queryHash.putAll(inHash);
			resultList = getResourceManager().getServerListByCollectId(queryHash);
			
			// A null list from the manager becomes an empty one.
			if ( resultList == null) {
				resultList = new ArrayList();
			}
		}
		catch ( Exception e) {
			throw e ;
		}
		
		return resultList ;
	}
	
}
