/*
 * Serves as the resource manager: it looks up resources, versions, folders, scripts and
 * authorization rows through named queries, and it writes instance mappings, change types and
 * deletions. Most public methods create a ResourceDAO or ResourceLogDAO, run one query or one
 * transaction, and release it in a finally block. The public methods that take a CommonDAO,
 * ResourceDAO or QueryHelper work on the caller's object instead, and they leave begin, commit and
 * release to the caller. Version lookups first copy RES_ID into SRC_ID, then hand off to an
 * IResourceAdaptor that AdaptorFactory chooses for the resource id. Many methods write keys such
 * as SRC_ID, RES_IDS, WHERE, INST_ID or LAST_ACTION into the maps they receive, so a caller's map
 * may come back changed.
 */
package com.ellenix.cf.rt.resources;

import com.ellenix.cf.rt.biz.BizManager;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.deploy.DeployResMapDAO;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.resources.adaptor.AdaptorFactory;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.rt.resources.type.UserActionType;
import com.ellenix.cf.rt.run.item.SrcCopyRun;
import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ExtraCFUtil;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.util.ValidationHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.cf.web.services.BizService;
import com.ellenix.express.server.helper.MessageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.jdbc.QueryHelper;
import jspeed.base.log.Logger;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

/**
 * Instance state is only the logger and its prefix string; every call builds its own DAOs, maps
 * and result lists, so nothing carries over from one call to the next.
 */
public class ResourceManager implements IResourceManager {
	public static final String RCS_ID = "$Id: ResourceManager.java,v 1.91 2019/08/08 07:00:47 devuser Exp $";
	
	// inner logger
	private Logger resourceLogger 		= new Logger("cf.resource.log");
	/**
	 * Put in front of many log messages in this class so they can be told apart from other output
	 * of the same logger.
	 */
	private String loggerPreFix 		= "<RESOURCE> ";
	
	/**
	 * Values for the includeSource and isSourceInclude arguments, which are handed to
	 * IResourceAdaptor unchanged; within this class only INCLUDE_SOURCE is used, as the default
	 * for the one-argument findLastVersion and findVersion.
	 */
	public static final int EXCLUDE_SOURCE = 0;
	public static final int INCLUDE_SOURCE = 1;
	public static final int INCLUDE_SOURCE_WHEN_CRYPT = 2;
	
	/**
	 * Segment placed after the collect id in keys built by findFoldersAll: COLLECT_ID 7 with
	 * RES_PATH a/b/c gives keys 7/ROOTa/b/ and 7/ROOTa/b/c/.
	 */
	public static final String ROOT = "ROOT";

	public ResourceManager() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#getLogger()
	 */
	@Override
	public Logger getLogger() {
		// Returns the same Logger instance every time; all logging in this class goes through this
		// method.
		return resourceLogger;
	}

	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findResource(java.util.HashMap)
	 */
	@Override
	public CacheResultSet findResource(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			
			// The result set is returned while the finally block releases the DAO, so callers read
			// rows from the CacheResultSet after the DAO that produced it has been released.
			return resourceDAO.findObj(inHash);
		} catch(Exception ex) {
			throw ex;
		} finally {
			// Runs on both the success path and the exception path, so each call releases the DAO
			// it created.
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findResources(java.util.HashMap)
	 */
	@Override
	public CacheResultSet findResources(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			
			// Same create, query and release pattern as findResource, but through findObjs, the
			// DAO's multi-row lookup, with inHash as the conditions.
			return resourceDAO.findObjs(inHash);
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findResourcesByInstId(java.util.HashMap)
	 */
	@Override
	public CacheResultSet findResourcesByInstId(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			// The string is a query key that the DAO resolves, not SQL text; inHash supplies the
			// values the query reads.
			return resourceDAO.executeQuery("cf.resources.ResourceManager.findResourcesByInstId", inHash);
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findResourcesByInstIdNWriter(java.util.HashMap, java.lang.String[])
	 */
	@Override
	public CacheResultSet findResourcesByInstIdNWriter(HashMap inHash, String[] resIds) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			
			// With null resIds, RES_IDS is set to an empty string, so the SQL is built with no id
			// condition; otherwise RES_IDS holds a condition on column B.RES_ID that ResIdHelper
			// builds from the ids.
			if (resIds == null){
				inHash.put("RES_IDS", "");
			}
			else{
				inHash.put("RES_IDS", ResIdHelper.getInConditionCommaResIds( Arrays.asList(resIds), "B.RES_ID", true));
			}
				
			// The SQL text is built first with inHash as its dynamic values, then run under the
			// same key; RES_IDS is left in inHash afterwards, whereas
			// findResourcesByInstIdNWriterForGrid removes it.
			String sql = QueryService.getInstance().getSQL("cf.resources.ResourceManager.findResourcesByInstIdNWriter",inHash);
			
			// The DAO rows pass through CFFieldCipherHelper.getCacheResultSet before they return,
			// so callers get that helper's result set and not the raw query result.
			return CFFieldCipherHelper.getCacheResultSet(resourceDAO.executeQuery("cf.resources.ResourceManager.findResourcesByInstIdNWriter", sql, inHash));
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}

	
	/**
	 * Static-key variant with no id filter; like the other writer queries, its rows pass through
	 * CFFieldCipherHelper before they are returned.
	 */
	@Override
	public  CacheResultSet findResourcesByInstIdNWithoutWriter(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			
			return CFFieldCipherHelper.getCacheResultSet(resourceDAO.executeQuery("cf.resources.ResourceManager.findResourcesByInstIdNWithoutWriter", inHash));
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findResourcesByBizIdNCollectId(java.util.HashMap)
	 */
	@Override
	public CacheResultSet findResourcesByBizIdNCollectId(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			
			// This key sits under the cf.resources.ResourceService prefix, not ResourceManager,
			// and it must match the query store exactly.
			return resourceDAO.executeQuery("cf.resources.ResourceService.findResourcesByBizIdNCollectId", inHash);
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findResourcesByCollectId(java.util.HashMap)
	 */
	@Override
	public CacheResultSet findResourcesByCollectId(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			
			// Returns the raw DAO rows without the CFFieldCipherHelper step that the
			// instance-based writer queries use.
			return resourceDAO.executeQuery("cf.resources.ResourceManager.findResourcesByCollectId", inHash);
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findFoldersExplorerByCollectId(java.util.HashMap)
	 */
	@Override
	public List findFoldersExplorerByCollectId(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		CacheResultSet crsetFolder = null;
		
		try {
			resourceDAO = new ResourceDAO();
			List folderList = new ArrayList();
			// COLLECT_ID must be present and is converted with toString, so either a number or a
			// string works.
			String collectId = inHash.get("COLLECT_ID").toString();
			
			this.getLogger().println(128, loggerPreFix + "INPUT Collect Id=" + collectId);
			// Validates the id, with the given message, before the folder query runs.
			ValidationHelper.validNull(collectId, "Collect Id is Empty");
			
			// Each returned row supplies RES_PATH and COLLECT_ID, which findFolders expands into
			// one directory entry per path level below the first.
			crsetFolder = resourceDAO.executeQuery("cf.resources.ResourceService.findResourcesFolder", inHash);
			folderList = this.findFolders(crsetFolder);

			return folderList;
		} catch(Exception ex) {
			throw ex;
		} finally {
			// Releases both the DAO and the folder result set; the list returned holds maps built
			// in findFolders, not live rows.
			DBHelper.release(resourceDAO, crsetFolder);
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findFoldersExplorerByTagId(java.util.HashMap)
	 */
	@Override
	public List findFoldersExplorerByTagId(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		CacheResultSet crsetFolder = null;
		
		try {
			// TAG_ID is logged and validated before any DAO is created, so a missing tag id fails
			// before a DAO exists.
			this.getLogger().println(128, loggerPreFix + "INPUT TAG Id=" + inHash.get("TAG_ID"));
			ValidationHelper.validNull(inHash.get("TAG_ID"), "TAG Id is Empty");
			
			resourceDAO = new ResourceDAO();
			List folderList = new ArrayList();
			
			// Takes the same folder-building path as the collect variant, but is driven by the
			// rows of the tag query.
			crsetFolder = resourceDAO.executeQuery("cf.resources.ResourceService.findFoldersExplorerByTagId", inHash);
			folderList = this.findFolders(crsetFolder);

			return folderList;
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO, crsetFolder);
		}
	}		
	
	// CACHERESULTSET 을 이용하여 폴더 정보를 보여줌
	private List findBizFolders(CacheResultSet crsetFolder) throws Exception {
		// Turns each row into a folder map, blanks its version, checkout and lock columns, and
		// keeps only the first row for each KEY value, in row order.
		try {
			List folderList = new ArrayList();
			HashMap bizFolderMap = new HashMap();
			HashMap bizFolderKeyMap = new HashMap();
			
			String key = null;
			
			while(crsetFolder.next()) {
				// The map from getMap is changed in place and then stored in the list, so the list
				// holds these row maps themselves.
				bizFolderMap = (HashMap)crsetFolder.getMap();
				key = (String)bizFolderMap.get("KEY");
				// Folder entries carry empty strings in the user, version, lock and selection
				// columns, so they have the same set of keys as file rows.
				bizFolderMap.put("USER_ID", "");
				bizFolderMap.put("CHECKOUT_USER_NM", "");
				bizFolderMap.put("CHECKIN_USER_NM", "");
				bizFolderMap.put("VERSION_ID", "");
				bizFolderMap.put("DEV_VERSION_ID", "");
				bizFolderMap.put("VERSION_INFO", "");
				bizFolderMap.put("IS_LOCK", "");
				bizFolderMap.put("IS_SELECT", "");
							
				// Deduplicates by KEY; bizFolderKeyMap only records keys already seen, and a null
				// KEY counts as one key like any other, because HashMap accepts null.
				if(!bizFolderKeyMap.containsKey(key)) {
					folderList.add(bizFolderMap);
					bizFolderKeyMap.put(key, key);
				}
			}
			
			return folderList;
		} catch(Exception ex) {
			throw ex;
		}
	}	
	
	/**
	 * Expands each row's RES_PATH into directory entries with keys of the form
	 * collectId/ROOT<parent path><segment>/ and a matching PARENT_KEY, deduplicated across all
	 * rows.
	 */
	private List findFoldersAll(CacheResultSet crsetFolder) throws Exception {
		try {
			ArrayList folderList = new ArrayList();
						
			String collectId = null;
			HashMap folderMap = new HashMap();
			HashMap folderKeyMap = new HashMap();
			
			String folderName = null;
			String[] folderSplit = null;
			String parentKey = "";
			String key = "";
			int splitSize = 0;
	
			while(crsetFolder.next()) {
				folderName = crsetFolder.getString("RES_PATH");
				// split("/") keeps a leading empty string but drops trailing ones, so /a/b gives
				// ["", a, b] while a/b/ gives [a, b].
				folderSplit = folderName.split("/");
				splitSize = folderSplit.length;
				
				collectId = crsetFolder.getString("COLLECT_ID");
				
				for(int i = 0; i < splitSize; i++) {
					parentKey = "";
					folderMap = new HashMap();
					
					// COLLECT_ID must be numeric; new BigDecimal throws NumberFormatException for
					// other text and NullPointerException for null.
					folderMap.put("COLLECT_ID", new BigDecimal(collectId));
					folderMap.put("RES_NAME", folderSplit[i]);
					// Directory entries get RES_ID -1 because they come from path segments, not
					// from resource rows.
					folderMap.put("RES_ID", new BigDecimal("-1"));
					   
					// 하위 최종 디렉토리는 INSERT 하지 아니하기 위해
					for(int j = 0; j < i; j++) {
						// parentKey becomes the first i segments, each followed by /; for [a, b,
						// c] and i = 2 it is a/b/.
						parentKey += StringHelper.evl(folderSplit[j], "") + "/";
					}	
				
					// For i = 0 the inner loop does not run, so the first segment never becomes an
					// entry of its own; with a leading / that first segment is the empty string,
					// so /a/b yields 7/ROOT/a/ and 7/ROOT/a/b/.
					if(parentKey.length() == 0) {
						continue;
					}  else {
						// Worked example: COLLECT_ID 7, segments [a, b, c], i = 2 gives key
						// 7/ROOTa/b/c/ with parent 7/ROOTa/b/, and i = 1 gives 7/ROOTa/b/ with
						// parent 7/ROOTa/.
						key = collectId + "/" + ROOT + parentKey + folderSplit[i] + "/";
						parentKey = collectId + "/" + ROOT + parentKey; 
						
						folderMap.put("KEY", key);
						folderMap.put("PARENT_KEY", parentKey);
						folderMap.put("FILE_TYPE", "DIR");
						folderMap.put("RES_PATH", key);
						folderMap.put("USER_ID", "");
						folderMap.put("CHECKOUT_USER_NM", "");
						folderMap.put("CHECKIN_USER_NM", "");
						folderMap.put("VERSION_ID", "");
						folderMap.put("DEV_VERSION_ID", "");
						folderMap.put("VERSION_INFO", "");
						folderMap.put("IS_LOCK", "");
						folderMap.put("IS_SELECT", "");
								
						// A directory shared by many rows appears once, holding the fields of the
						// first row that produced it; later duplicates are dropped.
						if(!folderKeyMap.containsKey(key)) {
							folderList.add(folderMap);
							folderKeyMap.put(key, key);
						}
					}
				}
			}
			
			return folderList;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Does the same expansion as findFoldersAll but without the ROOT segment: KEY and PARENT_KEY
	 * are collectId put directly before the path, and RES_PATH holds the path without the collect
	 * id.
	 */
	private List findFolders(CacheResultSet crsetFolder) throws Exception {
		try {
			ArrayList folderList = new ArrayList();
						
			String collectId = null;
			HashMap folderMap = new HashMap();
			HashMap folderKeyMap = new HashMap();
			
			String folderName = null;
			String[] folderSplit = null;
			String parentKey = "";
			String key = "";
			int splitSize = 0;
	
			while(crsetFolder.next()) {
				folderName = crsetFolder.getString("RES_PATH");
				// Example: COLLECT_ID 7 and RES_PATH /src/com/A.java split into ["", src, com,
				// A.java], which gives KEY 7/src/ (parent 7/), 7/src/com/ (parent 7/src/) and
				// 7/src/com/A.java/ (parent 7/src/com/).
				folderSplit = folderName.split("/");
				splitSize = folderSplit.length;
				
				collectId = crsetFolder.getString("COLLECT_ID");
				
				for(int i = 0; i < splitSize; i++) {
					parentKey = "";
					folderMap = new HashMap();
					
					folderMap.put("COLLECT_ID", new BigDecimal(collectId));
					folderMap.put("RES_NAME", folderSplit[i]);
					folderMap.put("RES_ID", new BigDecimal("-1"));
					   
					// 하위 최종 디렉토리는 INSERT 하지 아니하기 위해
					for(int j = 0; j < i; j++) {
						parentKey += StringHelper.evl(folderSplit[j], "") + "/";
					}	
				
					// The first segment is skipped as in findFoldersAll; for paths with a leading
					// / that segment is the empty string, so every real folder is kept.
					if(parentKey.length() == 0) {
						continue;
					}  else {
						key = parentKey + folderSplit[i] + "/";
						
						// The collect id is joined with no separator, so the path's own leading /
						// separates them; RES_PATH a/b with COLLECT_ID 7 gives KEY 7a/b/.
						folderMap.put("KEY", collectId + key);
						folderMap.put("PARENT_KEY", collectId + parentKey);
						folderMap.put("FILE_TYPE", "DIR");
						folderMap.put("RES_PATH", key);
						folderMap.put("USER_ID", "");
						folderMap.put("CHECKOUT_USER_NM", "");
						folderMap.put("CHECKIN_USER_NM", "");
						folderMap.put("VERSION_ID", "");
						folderMap.put("DEV_VERSION_ID", "");
						folderMap.put("VERSION_INFO", "");
						folderMap.put("IS_LOCK", "");
						folderMap.put("IS_SELECT", "");
								
						// The dedup key is the same string stored in KEY, so two rows produce one
						// entry only when collect id and path prefix both match.
						if(!folderKeyMap.containsKey(collectId + key)) {
							folderList.add(folderMap);
							folderKeyMap.put(collectId + key, collectId + key);
						}
					}
				}
			}
			
			return folderList;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findLastVersionByPolicy(java.util.HashMap, int)
	 */
	@Override
	public HashMap findLastVersionByPolicy(HashMap inHash, int includeSource) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			// RES_ID is required and is converted with toString; it picks the adaptor and is also
			// written into inHash as SRC_ID for the adaptor call.
			String resId = inHash.get("RES_ID").toString();
			
			this.getLogger().println(128, loggerPreFix + "FIND LASTEST VERSION OF RESOURCE ID=" + resId);
			resourceDAO = new ResourceDAO();
			// AdaptorFactory chooses the adaptor for this resource with the DAO just created, so
			// the DAO has to exist before this line.
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, resId);
			inHash.put("SRC_ID", resId);
			// Passes null as the version type, whereas findConflictBaseVersion passes a type read
			// from configuration; both use the same four-argument adaptor method.
			HashMap outHash = adaptor.findLastVersion(resourceDAO, null, includeSource, inHash);
					
			// outHash must not be null, because these log lines read from it before it is
			// returned.
			this.getLogger().println(4, loggerPreFix + "[LASTEST RESOURCE PATH]=" + outHash.get("RES_PATH"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST RESOURCE NAME]=" + outHash.get("RES_NAME"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST VERSION ID]=" + outHash.get("VERSION_ID"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST DEV VERSION ID]=" + outHash.get("DEV_VERSION_ID"));

			return outHash;
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findConflictBaseVersion(java.util.HashMap, int)
	 */
	@Override
	public HashMap findConflictBaseVersion(HashMap inHash, int includeSource) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			String resId = inHash.get("RES_ID").toString();
			
			this.getLogger().println(128, loggerPreFix + "FIND LASTEST VERSION OF RESOURCE ID=" + resId);
			resourceDAO = new ResourceDAO();
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, resId);
			inHash.put("SRC_ID", resId);
			// 충돌발견 기준버전 정책을 선택한다(기준 : CF_OPTIONS - CONFLICT_CHECK_VERSION).
			String versionType = CodeServiceUtil.findCode("CF_OPTIONS","CONFLICT_CHECK_VERSION");
			// When the CONFLICT_CHECK_VERSION entry of the CF_OPTIONS code group is not
			// configured, findCode returns null and the version type falls back to D.
			if ( versionType == null ) versionType = "D"; 
			// The only difference from findLastVersionByPolicy is the version type passed as the
			// second argument.
			HashMap outHash = adaptor.findLastVersion(resourceDAO, versionType, includeSource, inHash); 	
			this.getLogger().println(4, loggerPreFix + "[LASTEST RESOURCE PATH]=" + outHash.get("RES_PATH"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST RESOURCE NAME]=" + outHash.get("RES_NAME"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST VERSION ID]=" + outHash.get("VERSION_ID"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST DEV VERSION ID]=" + outHash.get("DEV_VERSION_ID"));
			return outHash;
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}	
	
	/**
	 * Calls the adaptor's three-argument findLastVersion (DAO, map, flag), a different overload
	 * from the policy variants above, which take a version type before the flag.
	 */
	@Override
	public HashMap findLastVersion(HashMap inHash, int includeSource) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			String resId = inHash.get("RES_ID").toString();
			
			this.getLogger().println(128, loggerPreFix + "FIND LASTEST VERSION OF RESOURCE ID=" + resId);
			resourceDAO = new ResourceDAO();
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, resId);
			inHash.put("SRC_ID", resId);
			// includeSource goes to the adaptor unchanged; the logging that follows expects the
			// returned map to hold RES_PATH, RES_NAME and the two version ids.
			HashMap outHash = adaptor.findLastVersion(resourceDAO, inHash, includeSource); 
			
			this.getLogger().println(4, loggerPreFix + "[LASTEST RESOURCE PATH]=" + outHash.get("RES_PATH"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST RESOURCE NAME]=" + outHash.get("RES_NAME"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST VERSION ID]=" + outHash.get("VERSION_ID"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST DEV VERSION ID]=" + outHash.get("DEV_VERSION_ID"));
				
			return outHash;
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findLastVersion(java.util.HashMap, int, java.lang.String, int)
	 */
	@Override
	public HashMap findLastVersion(HashMap inHash, int includeSource, String versionType, int versionDescSeq) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			String resId = inHash.get("RES_ID").toString();
			
			// versionDescSeq appears in the log as an ordinal, so 2 is logged as VERSION[2th], and
			// it is passed on to the adaptor as its last argument.
			this.getLogger().println(128, loggerPreFix + "FIND LASTEST VERSION[" + versionDescSeq + "th] OF RESOURCE ID=" + resId);
			resourceDAO = new ResourceDAO();
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, resId);
			inHash.put("SRC_ID", resId);
			// Passes the caller's versionType as is, including null; no configuration fallback is
			// applied here, unlike findConflictBaseVersion.
			HashMap outHash = adaptor.findLastVersion(resourceDAO, versionType, includeSource, inHash, versionDescSeq);
			
			this.getLogger().println(4, loggerPreFix + "[LASTEST RESOURCE PATH]=" + outHash.get("RES_PATH"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST RESOURCE NAME]=" + outHash.get("RES_NAME"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST VERSION ID]=" + outHash.get("VERSION_ID"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST DEV VERSION ID]=" + outHash.get("DEV_VERSION_ID"));

			return outHash;
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findLastVersion(java.util.HashMap)
	 */
	@Override
	public HashMap findLastVersion(HashMap inHash) throws Exception {
		// Uses INCLUDE_SOURCE (1) as the default flag.
		return this.findLastVersion(inHash, INCLUDE_SOURCE);
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findVersion(java.util.HashMap)
	 */
	@Override
	public HashMap findVersion(HashMap inHash) throws Exception {
		// Uses INCLUDE_SOURCE (1) as the default flag for the two-argument findVersion.
		return this.findVersion(inHash, INCLUDE_SOURCE);
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findVersion(java.util.HashMap, int)
	 */
	@Override
	public HashMap findVersion(HashMap inHash, int isSourceInclude) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			// RES_ID, VERSION_ID and DEV_VERSION_ID are all required; each is converted with
			// toString for logging before any DAO is created, so a missing key throws
			// NullPointerException here.
			String resId = inHash.get("RES_ID").toString();
			String versionId = inHash.get("VERSION_ID").toString();
			String devVersionId = inHash.get("DEV_VERSION_ID").toString();
			
			this.getLogger().println(4, loggerPreFix + "[FIND VERSION INPUT RESOURCE_ID]=" + resId);
			this.getLogger().println(4, loggerPreFix + "[FIND VERSION INPUT VERSION_ID]=" + versionId);
			this.getLogger().println(4, loggerPreFix + "[FIND VERSION INPUT DEV_VERSION_ID]=" + devVersionId);
			
			resourceDAO = new ResourceDAO();
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, resId);
			inHash.put("SRC_ID", resId);
			// The adaptor's result is returned as is, with no logging, unlike the findLastVersion
			// family.
			HashMap outHash = adaptor.findVersion(resourceDAO, inHash, isSourceInclude); 

			return outHash;
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findVersions(java.util.HashMap)
	 */
	@Override
	public HashMap[] findVersions(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			// RES_ID is cast to String here, so the caller must put a String, while findVersion
			// accepts any object through toString.
			String resId = (String)inHash.get("RES_ID");
			
			this.getLogger().println(128, loggerPreFix + "[FIND VERSIONS INPUT RESOURCE_ID]=" + resId);
			resourceDAO = new ResourceDAO();
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, resId);
			inHash.put("SRC_ID", resId);
			HashMap outHash = adaptor.findVersions(resourceDAO, inHash); 

			// The adaptor returns its rows under GET_LIST as a HashMap array; if that key is
			// absent the method returns null.
			return (HashMap[])outHash.get("GET_LIST");
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findCheckOutVersion(java.util.HashMap)
	 */
	@Override
	public HashMap findCheckOutVersion(HashMap inHash) throws Exception {
		// Uses ResourceLogDAO rather than ResourceDAO, both to choose the adaptor and to run the
		// checkout-version lookup.
		ResourceLogDAO resourceDAO = null;
		
		try {
			String resId = (String)inHash.get("RES_ID");
			
			resourceDAO = new ResourceLogDAO();
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, resId);

			return adaptor.findCheckOutVersion(resourceDAO, inHash);
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#isSynchronized(java.util.HashMap)
	 */
	@Override
	public boolean isSynchronized(HashMap inHash) throws Exception {
		ResourceLogDAO resourceDAO = null;
		
		try {
			String resId = (String)inHash.get("RES_ID");
			
			resourceDAO = new ResourceLogDAO();
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, resId);

			// The checkout lookup supplies LAST_VERSION and USER_VERSION; the result is true only
			// when both are present and equal.
			HashMap map = adaptor.findCheckOutVersion(resourceDAO, inHash);
			String lastVer = StringHelper.evl(map.get("LAST_VERSION"), "");
			String checkVer = StringHelper.evl(map.get("USER_VERSION"), "");

			// Example: LAST_VERSION 5 and USER_VERSION 5 give true; 5 against 4, or a missing
			// USER_VERSION that evl turned into an empty string, give false.
			if (lastVer.equals("") || checkVer.equals("") || !lastVer.equals(checkVer)) {
				return false;
			} 

			return true;
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findRepositoryTypeByResId(java.lang.String)
	 */
	@Override
	public String findRepositoryTypeByResId(String resId) throws Exception {
		ResourceLogDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceLogDAO();
			// Only the adaptor choice is needed; getModType reports that adaptor's mode type,
			// which isOpMode compares with O.
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, resId);
			
			// Returns the adaptor's value unchanged.
			return adaptor.getModType();
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findRepositoryTypeByResIds(java.lang.String[])
	 */
	@Override
	public String[] findRepositoryTypeByResIds(String[] resIds) throws Exception {
		ResourceLogDAO resourceDAO = null;
		
		try {
			try {
				resourceDAO = new ResourceLogDAO();
				// modTypes[i] is read from adaptors[i], so the output order follows the array that
				// the factory returns for resIds.
				IResourceAdaptor[] adaptors = AdaptorFactory.getInstance().getAdaptors(resourceDAO, resIds);
			
				int size = adaptors.length;
				String[] modTypes = new String[size];
			
				for(int i = 0; i < size; i++) {
					// One getModType call per adaptor, with no deduplication; the caller receives
					// one entry for each adaptor.
					modTypes[i] = adaptors[i].getModType();
				}

				return modTypes;
			} catch(Exception ex) {
				throw ex;
			} 
		} finally {
			DBHelper.release(resourceDAO);
		}
	}

	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findRepositoryServerCopyByResId(java.lang.String)
	 */
	@Override
	public String findRepositoryServerCopyByResId(String resId) throws Exception {
		ResourceLogDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceLogDAO();
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, resId);
			
			// getServerCopy reports the server-copy setting of the resource's adaptor;
			// isServerCopy checks it for the value Y.
			return adaptor.getServerCopy();
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}

	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findRepositoryServerCopyByResIds(java.lang.String[])
	 */
	@Override
	public String[] findRepositoryServerCopyByResIds(String[] resIds) throws Exception {
		ResourceLogDAO resourceDAO = null;
		
		try {
			try {
				resourceDAO = new ResourceLogDAO();
				IResourceAdaptor[] adaptors = AdaptorFactory.getInstance().getAdaptors(resourceDAO, resIds);
			
				int size = adaptors.length;
				String[] modTypes = new String[size];
			
				for(int i = 0; i < size; i++) {
					// In this method the modTypes array holds getServerCopy values, one for each
					// adaptor, in the factory's order.
					modTypes[i] = adaptors[i].getServerCopy();
				}

				return modTypes;
			} catch(Exception ex) {
				throw ex;
			} 
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#isOpMode(java.lang.String)
	 */
	@Override
	public boolean isOpMode(String resId) throws Exception {
		// Wraps the single id in a one-element array so both overloads go through one code path.
		return isOpMode( new String[] {resId} );
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#isOpMode(java.lang.String[])
	 */
	@Override
	public boolean isOpMode(String[] resIds) throws Exception {
		// The HashMap only collapses duplicate mode types, and containsValue then checks for O:
		// types [A, O, A] give true, [A, A] give false, and an empty array gives false.
		String[] modTypes = findRepositoryTypeByResIds(resIds);
		
		int size = modTypes.length;
		HashMap modCheck = new HashMap();
		
		for(int i = 0; i < size; i++) {
			modCheck.put(modTypes[i], modTypes[i]);
		}
		
		boolean opMode = false;
		// A single O among the resources is enough to return true.
		if(modCheck.containsValue("O")) {
			opMode = true;
		}
	
		return opMode;		
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#isServerCopy(java.lang.String)
	 */
	@Override
	public boolean isServerCopy(String resId) throws Exception {
		return isServerCopy(new String[] {resId});
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#isServerCopy(java.lang.String[])
	 */
	@Override
	public boolean isServerCopy(String[] resIds) throws Exception {
		// Same scheme as isOpMode: true when any resource's server-copy value is Y, false for an
		// empty array or when no entry equals Y.
		String[] serverCopys = findRepositoryServerCopyByResIds(resIds);

		int size = serverCopys.length;
		HashMap serverCopyCheck = new HashMap();

		for(int i = 0; i < size; i++) {
			serverCopyCheck.put(serverCopys[i], serverCopys[i]);
		}

		boolean isServerCopy = false;
		// A single Y among the resources is enough to return true.
		if(serverCopyCheck.containsValue("Y")) {
			isServerCopy = true;
		}
		
		return isServerCopy;		
	}

	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findChildResource(com.ellenix.cf.rt.resources.ResourceDAO, java.lang.String[])
	 */
	@Override
	public String[] findChildResource(ResourceDAO resourceDAO, String[] checkedResIds) throws Exception {
		// Runs the child query with flag S on the caller's DAO, which this method does not
		// release; only the result set is closed.
		CacheResultSet rs = resourceDAO.findChildResource(checkedResIds, "S");
		String[] childResource = new String[rs.getRowCount()];

		while(rs.next()) {
			// Each SRC_ID goes to index getRow() - 1, the 1-based row number turned into an array
			// index, so the array follows query order and has exactly getRowCount() slots.
			childResource[rs.getRow()-1] = rs.getString("SRC_ID");
		}
		
		rs.close();

		// Returns the original ids followed by the child ids, so [10, 11] with child [20] gives
		// [10, 11, 20]; duplicates are not removed.
		return appendStringArray(checkedResIds, childResource);
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findParentResource(com.ellenix.cf.rt.resources.ResourceDAO, java.lang.String[])
	 */
	@Override
	public String[] findParentResource(ResourceDAO resourceDAO, String[] checkedResIds) throws Exception {
		CacheResultSet rs = resourceDAO.findParentResource(checkedResIds, "S");
		String[] childResource = new String[rs.getRowCount()];

		while(rs.next()) {
			childResource[rs.getRow()-1] = rs.getString("SRC_ID");
		}
		
		rs.close();

		return appendStringArray(checkedResIds, childResource);
	}

	/**
	 * Joins two arrays; the first loop fills slots 0 to size1 - 1, and the second continues from i
	 * = size1 and reads appendResource[i - size1], so sizes 2 and 3 give 5 slots, slot 4 holding
	 * appendResource[2].
	 */
	private String[] appendStringArray(String[] checkedResIds, String[] appendResource) throws Exception {
		String[] icheckedResIds = new String[checkedResIds.length + appendResource.length];

		int i = 0;
		int size1 = checkedResIds.length;
		int size2 = appendResource.length;
		int size3 = size1 + size2;

		for(; i < size1; i++) {
			icheckedResIds[i] = checkedResIds[i];
		}

		// i carries over from the first loop, which is why this loop has no initializer.
		for(; i < size3; i++) {
			icheckedResIds[i] = appendResource[i - size1];
		}
		
		return icheckedResIds;
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#mappingSelectedResourceToInstanceIntoImpactMap(java.util.HashMap)
	 */
	@Override
	public int mappingSelectedResourceToInstanceIntoImpactMap(HashMap inHash) throws Exception {
		String instId = (String) inHash.get("INST_ID");
		String userId = (String) inHash.get("USER_ID");
		String locale = StringHelper.evl((String) inHash.get("LANG"), ICFConstants.LOCALE);
		
		ResourceRunner runner = ResourceRunner.getInstance();
		// Hands the whole mapping to ResourceRunner.mappingImpactCR with null as its second
		// argument and the full inHash; LANG falls back to ICFConstants.LOCALE when it is absent.
		runner.mappingImpactCR(instId, null, userId, locale ,inHash);
		
		// Returns 0 on every path, no matter how many rows the runner mapped.
		return 0;
	}

	
	/**
	 * Queues one deleteBySelect batch entry per selected map, passing the list size to addBatch;
	 * the batch runs and commits through the caller's DAO. Returns the number of entries queued,
	 * not the number of rows deleted.
	 */
	public int deleteSelectedResourceAtInstance(CommonDAO commonDAO, HashMap inputHash, ArrayList selectList) throws Exception {
		try {
			int size = selectList.size();
			
			for ( int i=0; i<size; i++ ) {
				inputHash = new HashMap();
				// The inputHash parameter is replaced by each list element, so only the keys of
				// the selected maps reach the query.
				inputHash = (HashMap) selectList.get(i);
				commonDAO.addBatch("cf.resources.ResourceManager.deleteBySelect", inputHash, size);
			}
			
			return size;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#deleteSelectedResourceAtImpactInstance(jspeed.base.dao.CommonDAO, java.util.HashMap, java.lang.String[])
	 */
	@Override
	public int deleteSelectedResourceAtImpactInstance(CommonDAO commonDAO, HashMap inputHash, String[] selectList) throws Exception {
		try {
			int size = selectList.length;
			
			for ( int i=0; i<size; i++ ) {
				// One map is reused for every id and only RES_ID changes, so when the loop ends
				// the caller's inputHash holds the last id.
				inputHash.put("RES_ID", selectList[i]);

				commonDAO.addBatch("cf.resources.ResourceManager.deleteBySelectAtImpact", inputHash, size);
			}
			
			return size;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Writes INST_ID and USER_ID into each selected map in place and queues an insertBySelect
	 * entry for it; the caller's list maps keep these two keys afterwards.
	 */
	public int mappingSelectedResourceToInstance(CommonDAO commonDAO, String instId, ArrayList selectList, String userId) throws Exception {
		try {
			HashMap inputHash = new HashMap();
			int size = selectList.size();
			
			for ( int i=0; i<size; i++ ) {
				inputHash = new HashMap();
				
				// The element map itself is used and changed; the fresh HashMap on the previous
				// line is dropped at once.
				inputHash = (HashMap) selectList.get(i);
				inputHash.put("INST_ID", instId);
				inputHash.put("USER_ID", userId);
				
				commonDAO.addBatch("cf.resources.ResourceManager.insertBySelect", inputHash, size);
			}
			
			return size;
		} catch(Exception ex) {
			throw ex;
		} 
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#mappingSelectedResourceToImpactInstance(jspeed.base.dao.CommonDAO, java.util.HashMap, java.lang.String[])
	 */
	@Override
	public int mappingSelectedResourceToImpactInstance(CommonDAO commonDAO, HashMap inputHash, String[] selectList) throws Exception {
		// Insert counterpart of deleteSelectedResourceAtImpactInstance: one insertBySelectAtImpact
		// entry per id, using the caller's shared map with RES_ID overwritten each time.
		try {
			int size = selectList.length;
			
			for ( int i=0; i<size; i++ ) {
				inputHash.put("RES_ID", selectList[i]);

				commonDAO.addBatch("cf.resources.ResourceManager.insertBySelectAtImpact", inputHash, size);
			}
			
			return size;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#deleteCheckInResourceAtInstance(java.lang.String, java.util.ArrayList, java.lang.String)
	 */
	@Override
	public int deleteCheckInResourceAtInstance(String instId, ArrayList checkInList, String userId) throws Exception {
		// Wraps the CommonDAO overload in its own transaction: begin on a new ResourceDAO, queue
		// the deletes, commit, and roll back then rethrow on any failure.
		ResourceDAO resourceDAO = null;
		int size = 0;
		
		try {
			resourceDAO = new ResourceDAO();
			resourceDAO.begin();
			
			size = this.deleteCheckInResourceAtInstance(resourceDAO, instId, checkInList, userId);
			
			resourceDAO.commit();

			return size;
		} catch(Exception ex) {
			// Rolls back the queued deletes before the exception is rethrown, and the finally
			// block then releases the DAO.
			DBHelper.rollback(resourceDAO);
			
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#deleteCheckInResourceAtInstance(jspeed.base.dao.CommonDAO, java.lang.String, java.util.ArrayList, java.lang.String)
	 */
	@Override
	public int deleteCheckInResourceAtInstance(CommonDAO commonDAO, String instId, ArrayList checkInList, String userId) throws Exception {
		// Writes INST_ID and USER_ID into each check-in map in place and queues a deleteByCheckIn
		// entry for it; the return value is the list size.
		try {
			HashMap inputHash = new HashMap();
			int size = checkInList.size();
			
			for ( int i=0; i<size; i++ ) {
				inputHash = new HashMap();
				
				inputHash = (HashMap) checkInList.get(i);
				inputHash.put("INST_ID", instId);
				inputHash.put("USER_ID", userId);
				
				commonDAO.addBatch("cf.resources.ResourceManager.deleteByCheckIn", inputHash, size);
			}
			
			return size;
		} catch(Exception ex) {
			throw ex;
		} 
	}

	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#insert(java.util.HashMap)
	 */
	@Override
	public int insert(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			// A single insert on a fresh DAO, with no begin or commit call in this method, unlike
			// delete(String[], HashMap) below, which wraps its loop in one.
			return resourceDAO.insert(inHash);
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#update(java.util.HashMap)
	 */
	@Override
	public int update(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			return resourceDAO.update(inHash);
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#delete(java.lang.String[], java.util.HashMap)
	 */
	@Override
	public int delete(String[] resIDs, HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			resourceDAO.begin();
			
			// One parameter map is reused for every id; CHG_DATE and CHG_TIME are copied from
			// inHash each time, so all deletes carry the same change date and time.
			HashMap input = new HashMap();
			
			for ( int i = 0 ; i < resIDs.length ; i++) {
				input.put("RES_ID", resIDs[i]);
				input.put("CHG_DATE", inHash.get("CHG_DATE"));
				input.put("CHG_TIME", inHash.get("CHG_TIME"));
				resourceDAO.delete(input);	
			}
			
			resourceDAO.commit();
			
			// Returns the number of ids submitted, not the rows affected; an empty array commits
			// an empty transaction and returns 0.
			return resIDs.length;
		} catch(Exception ex) {
			resourceDAO.rollback();
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/**
	 * check-in 된 파일들에 대하여 로직 수행
	 * 
	 * @param commonDAO
	 * @param resIds
	 * @param userId
	 * @param checkInComment
	 * @param instId
	 * @param tagId
	 * @param tagName
	 * @param checkInList
	 * @throws Exception
	 */
	protected void onEndCheckInAtServer(CommonDAO commonDAO, String[] resIds, String userId, String checkInComment, String instId, String tagId, String tagName, ArrayList checkInList) throws Exception {
		
	}

	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#copyFileRepositoryToServer(java.lang.String, java.lang.String, java.lang.String, java.lang.String[], java.util.HashMap)
	 */
	@Override
	public void copyFileRepositoryToServer(String sysType, String instId, String userId, String[] resIds, HashMap verMap) throws Exception {
		// Copies each selected resource from the repository to its business locations through
		// SrcCopyRun, one copy per location row, and stops at the first failure.
		CacheResultSet crset 		= null;
		HashMap inHash 				= new HashMap();
		DeployHistoryDAO historyDAO	= new DeployHistoryDAO();
		
		try {
			HashMap bizLocHashMap 	= null;
			String sourcePath 		= null;
			String targetPath     	= null;
			
			// The same inHash goes to SrcCopyRun, to the location query and to allConnectorClose
			// in the finally block, so all three see the same USER_ID, INST_ID, CHECK_RES_ID and
			// SYS_TYPE.
			inHash.put("USER_ID", userId);
			inHash.put("INST_ID", instId);
			inHash.put("CHECK_RES_ID", resIds);
			inHash.put("SYS_TYPE", sysType);
			
			BizManager bizManager 	= new BizManager();
			// SrcCopyRun receives this manager's logger, the manager itself, the history DAO and
			// inHash; the two nulls are passed as they stand.
			SrcCopyRun copyRun		= new SrcCopyRun(this.getLogger(), null, null, this, historyDAO, inHash);
			copyRun.setEventFrom(SrcCopyRun.FROM_COPY);
			
			// Returns one row per business location of the checked resources; a resource with
			// several location rows is copied once per row.
			crset = bizManager.findBizLocListByResId(inHash);
				
			while(crset.next()) {
				bizLocHashMap = (HashMap)crset.getMap();
				
				// verMap, when given, is keyed by the RES_ID string and holds version fields
				// merged over the row; if a RES_ID has no entry, putAll(null) throws
				// NullPointerException and ends the copy.
				if(verMap != null) {
					bizLocHashMap.putAll((HashMap)verMap.get(crset.getString("RES_ID")));
				}
				
				copyRun.copyOnly(bizLocHashMap);
							
				this.getLogger().println(4, "** PUT FILE TO SERVER END : " + bizLocHashMap.get("RES_NAME"));
			}
		} catch(Exception ex) {
			// Any failure ends the remaining copies; the cause is logged at level 2 and the
			// exception rethrown.
			this.getLogger().println(2, loggerPreFix + "* PUT FILE IS TERMINATED BY FOLLOWING CAUSE=" + ex.getMessage());
			
			throw ex;
		} finally {
			// Runs on both paths: connectors registered under inHash are closed first, then the
			// history DAO is released.
			ConnectorFactory.getInstance().allConnectorClose(inHash);
			DBHelper.release(historyDAO);
		}
	}
	

	/**
	 * Fetches each selected resource from its remote location and returns a map from the RES_ID
	 * string to the fetched file source; a resource that fails is logged and simply left out of
	 * the map.
	 */
	public HashMap copyFileServerToRepository(String instId, String userId, String[] resIds) throws Exception {
		CacheResultSet crset 	= null;
		HashMap inHash 			= new HashMap();
		
		try {
			HashMap bizLocHashMap 	= null;
			String targetPath     	= null;
			String resId            = null;
			HashMap fileSourceHash  = new HashMap();
			
			inHash.put("INST_ID", instId);
			inHash.put("USER_ID", userId);
			inHash.put("CHECK_RES_ID", resIds);
			// SYS_TYPE is fixed to T here, while copyFileRepositoryToServer takes it from its
			// caller.
			inHash.put("SYS_TYPE", "T");	// 조건 비교에  필요하기 때문 
			
			BizManager bizManager 	= new BizManager();
						
			crset = bizManager.findBizLocListByResId(inHash);
				
			while(crset.next()) {
				bizLocHashMap = (HashMap)crset.getMap();
				resId = bizLocHashMap.get("RES_ID").toString();
				
				this.getLogger().println(4, "* GET FILE AT SERVER START : " + bizLocHashMap.get("RES_NAME"));
				
				try {
					// The remote path is built from the location row and stored as TARGET_FILE,
					// which FileTransfer reads from the same row.
					targetPath = PathHelper.getRemoteFilePath(bizLocHashMap);
	
					this.getLogger().println(4, "* [Remote Path]=" + targetPath);
					this.getLogger().println(4, "* [TARGET IP]=" + bizLocHashMap.get("TARGET_IP"));
					this.getLogger().println(4, "* [TARGET PORT]=" + bizLocHashMap.get("TARGET_PORT"));
					
					bizLocHashMap.put("TARGET_FILE", targetPath);
				
					bizLocHashMap.remove("FILE_SOURCE");
					
					// inHash travels with the transfer and is later passed to allConnectorClose in
					// finally.
					FileModel fileModel = FileTransfer.getInstance().getFile(inHash, bizLocHashMap);
										
					// The key is RES_ID.toString(), so callers must look up results with string
					// ids; a resource with several location rows keeps the source from its last
					// successful fetch.
					fileSourceHash.put(resId, fileModel.getFileSource());
					
					this.getLogger().println(4, "* [GET FILE SERVER RESULT]=S");
				} catch(Exception ex) {
					// Per-file failures are only logged at level 1 and not rethrown, so the loop
					// goes on with the next location row.
					this.getLogger().println(1, "* [GET FILE AT SERVER RESULT]=F");
					this.getLogger().println(1, "* [GET FILE AT SERVER FAIL CAUSE]=" + ex.getMessage());
				}
										
				this.getLogger().println(4, "* GET FILE AT SERVER END : " + bizLocHashMap.get("RES_NAME"));
			}
			
			return fileSourceHash;
		} catch(Exception ex) {
			this.getLogger().println(2, loggerPreFix + "* COPY FILE IS TERMINATED BY FOLLOWING CAUSE=" + ex.getMessage());
			
			throw ex;
		} finally {
			ConnectorFactory.getInstance().allConnectorClose(inHash);
			// Runs after the connectors are closed and releases the location result set.
			DBHelper.release(crset);
		}
	}
	
	/**
	 * The ResourceDAO only serves to pick the adaptor; resolve itself gets null as its DAO
	 * argument and a new map that holds nothing but RES_ID.
	 */
	public void resolve(String resId) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			ValidationHelper.validNull(resId, "Can't find Resource ID.");
			
			resourceDAO = new ResourceDAO();
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, resId);
			
			HashMap inHash = new HashMap();
			inHash.put("RES_ID", resId);
			
			// Only RES_ID is passed; no other key from the caller reaches the adaptor.
			adaptor.resolve(null, inHash);
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}		
	}

	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#getCheckOutList(java.util.HashMap)
	 */
	@Override
	public CacheResultSet getCheckOutList(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			
			return resourceDAO.getCheckOutList(inHash);
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/**
	 * Transaction wrapper around delete(CommonDAO, ArrayList): begin, call the delete procedure
	 * for each entry, commit; any failure rolls back and rethrows.
	 */
	public int delete(ArrayList deleteList) throws Exception {
		ResourceDAO resDAO = null;
		int result = 0;
		
		try{
			resDAO = new ResourceDAO();
			resDAO.begin();
			
			result = delete(resDAO, deleteList);
			
			resDAO.commit();
		}catch(Exception ex){
			DBHelper.rollback(resDAO);
			throw ex;
		}finally{
			DBHelper.release(resDAO);
		}
	
		return result;
	}
	
	/**
	 * Calls the DELETE_RESOURCE_BY_RES_ID stored procedure once per map through the DAO's JDBC
	 * connection, bypassing the named-query layer; the return value is the list size.
	 */
	public int delete(CommonDAO commonDAO, ArrayList deleteList) throws Exception {
		try {
			HashMap inputHash = null;
    	
			int size = deleteList.size();
    	
			for ( int i=0; i<size; i++ ) {
				inputHash = (HashMap) deleteList.get(i);
        		// RES_ID is converted to BigDecimal, so a non-numeric id throws
        		// NumberFormatException and stops the deletes that remain; earlier calls stay in
        		// the caller's transaction.
        		BigDecimal resId = new BigDecimal(inputHash.get("RES_ID").toString());
        	
        		// A new statement is prepared for every entry and closed in the inner finally,
        		// even when execute fails.
        		PreparedStatement pstmt = commonDAO.getQueryHelper().getConnection().prepareStatement("CALL DELETE_RESOURCE_BY_RES_ID(?)");
        		try {
        			pstmt.setBigDecimal(1, resId);
        			pstmt.execute();
        		} finally {
        			pstmt.close();
        		}
			}
		
    		return size;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Same procedure loop as the CommonDAO overload, but on a bare QueryHelper connection;
	 * transaction control stays with the caller.
	 */
	public int delete(QueryHelper qHelper, ArrayList deleteList) throws Exception {
		try {
			HashMap inputHash = null;
    	
			int size = deleteList.size();
    	
			for ( int i=0; i<size; i++ ) {
				inputHash = (HashMap) deleteList.get(i);
        		BigDecimal resId = new BigDecimal(inputHash.get("RES_ID").toString());
        		
        		java.sql.PreparedStatement pstmt = qHelper.getConnection().prepareStatement("CALL DELETE_RESOURCE_BY_RES_ID(?)");
        		try {
        			pstmt.setBigDecimal(1, resId);
        			pstmt.execute();
        		} finally {
        			pstmt.close();
        		}
			}
		
    		return size;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#updateChgType(jspeed.base.dao.CommonDAO, java.util.HashMap)
	 */
	@Override
	public void updateChgType(CommonDAO commonDAO, HashMap inHash) throws Exception {
		try {
			// CHG_TYPE must be set; the update is queued through addBatch with 1 as its count
			// argument, so it runs and commits through the caller's DAO.
			ValidationHelper.validNull(inHash.get("CHG_TYPE"), "CHG_TYPE is null");
			commonDAO.addBatch("com.ellenix.cf.rt.resources.ResourceManager.updateChgType", inHash , 1);
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findResourcesByInstIdForGrid(java.util.HashMap)
	 */
	@Override
	public CacheResultSet findResourcesByInstIdForGrid(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			
			return CFFieldCipherHelper.getCacheResultSet(resourceDAO.executeQuery("cf.resources.ResourceManager.findResourcesByInstIdForGrid", inHash));
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findResourceListByInstIdForGrid(java.util.HashMap)
	 */
	@Override
	public List findResourceListByInstIdForGrid(HashMap inHash) throws Exception {
		// Builds grid rows for an instance: every row gets a localized STATUS, code names for its
		// change and complete types, and the comma-joined deploy ids of its resource.
		CacheResultSet crset 	= null;
		ArrayList resources 	= new ArrayList();
		String locale 			= (String)inHash.get("SESS_LANG_TYPE");
		HashMap deployIdMap		= null;
		
		try {
			ResourceDAO resourceDAO = null;
			
			// The DAO is released as soon as the rows and the deploy-id map are read, so the loop
			// below works only on data already fetched.
			try {
				resourceDAO = new ResourceDAO();
				crset = CFFieldCipherHelper.getCacheResultSet(resourceDAO.executeQuery("cf.resources.ResourceManager.findResourcesByInstIdForGrid", inHash));
				
				deployIdMap = getDeployIdsMap(resourceDAO, inHash);
			} catch(Exception ex) {
				throw ex;
			} finally {
				DBHelper.release(resourceDAO);
			}
			
			String resId = null;
			boolean isDeleted = false;
			String isLock = null;
			String versionId = null;
			String devVersionId =null;
			String statusMsg = null;
			String completeType = null;
			String chgType = null;
			
			while(crset.next()) {
				HashMap resourceHash = (HashMap)crset.getMap();				
				resId = StringHelper.evl(resourceHash.get("RES_ID"), "");
				// CHANGE_REASON_CODE must be non-null; a value that starts with 9 chooses the B120
				// message and skips every other status check.
				isDeleted = resourceHash.get("CHANGE_REASON_CODE").toString().startsWith("9");
				isLock = StringHelper.evl(resourceHash.get("IS_LOCK"), "");
				devVersionId = StringHelper.evl(resourceHash.get("DEV_VERSION_ID"), "");
				versionId = StringHelper.evl(resourceHash.get("VERSION_ID"), "");
				completeType = StringHelper.evl(resourceHash.get("COMPLETE_TYPE"), "");
				chgType = StringHelper.evl(resourceHash.get("CHG_TYPE"), "");
				
				// Status order: deleted rows first; then rows whose IS_LOCK is neither Y nor N, or
				// whose COMPLETE_TYPE is UPLOAD, COMPLETE, READY or DISCARD, get a version message
				// or, without a dev version, a message chosen by CHG_TYPE; every other row shows
				// the checkout user and checkout version.
				if(isDeleted) {
					statusMsg = MessageHelper.getInstance().getMessage("B120", locale);
				} else if(	(!"Y".equals(isLock) && !"N".equals(isLock)) ||
							("UPLOAD".equals(completeType) || "COMPLETE".equals(completeType) || "READY".equals(completeType) || "DISCARD".equals(completeType))) {
					if(devVersionId.length() > 0) {
						if("0".equals(devVersionId)) {
							// Example: VERSION_ID 3 and DEV_VERSION_ID 0 give message B114, a
							// space, 3.0, then B118; a non-zero dev version takes B122 instead of
							// B118.
							statusMsg = MessageHelper.getInstance().getMessage("B114", locale) + " " + resourceHash.get("VERSION_ID") + "." + resourceHash.get("DEV_VERSION_ID") + MessageHelper.getInstance().getMessage("B118", locale);
						} else {
							statusMsg = MessageHelper.getInstance().getMessage("B114", locale) + " " + resourceHash.get("VERSION_ID") + "." + resourceHash.get("DEV_VERSION_ID") + MessageHelper.getInstance().getMessage("B122", locale);
						}
					} else {
						if("D".equals(chgType)){
							statusMsg = MessageHelper.getInstance().getMessage("B212", locale);
						}else if("R".equals(chgType)){
							statusMsg = MessageHelper.getInstance().getMessage("B041", locale);
						}else{
							statusMsg = MessageHelper.getInstance().getMessage("B119", locale);
						}
					}
				} else {
					statusMsg = resourceHash.get("CHECKOUT_USER_NM") + MessageHelper.getInstance().getMessage("B116", locale) + " " + resourceHash.get("CHECKOUT_VERSION_ID") + "." + resourceHash.get("CHECKOUT_DEV_VERSION_ID") + MessageHelper.getInstance().getMessage("B117", locale);
				}			
				// A VERSION_ID of 0 forces the change-type name of code N, whatever CHG_TYPE
				// holds.
				if(!StringHelper.isNull(versionId) && "0".equals(versionId)){
					resourceHash.put("CHG_TYPE_NM", CodeServiceUtil.findCode("CHG_TYPE", "N"));
				}else{
					resourceHash.put("CHG_TYPE_NM", CodeServiceUtil.findCode("CHG_TYPE", StringHelper.evl(resourceHash.get("CHG_TYPE"),"")));
				}
				
				resourceHash.put("COMPLETE_TYPE", completeType);
				// If findCode finds no name for the type, nvl puts an empty string in its place,
				// so the name columns are never null.
				resourceHash.put("COMPLETE_TYPE_NAME", StringHelper.nvl(CodeServiceUtil.findCode("COMPLETE_TYPE", completeType),""));
				
				resourceHash.put("CHG_TYPE", chgType);
				resourceHash.put("CHG_TYPE_NAME", StringHelper.nvl(CodeServiceUtil.findCode("CHG_TYPE", chgType),""));
				
				resourceHash.put("STATUS", statusMsg);
				// A resource with no deploy mapping gets DEPLOY_IDS null.
				resourceHash.put("DEPLOY_IDS", deployIdMap.get(resId));

				resources.add(resourceHash);
			}
		} catch(Exception ex) {
			// The exception goes to ExceptionHandler first and is then rethrown, so callers still
			// see it.
			ExceptionHandler.handleException(ex);
			throw ex;
		} finally {
			DBHelper.release(crset);
		}
		
		return resources;
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#mappingSelectedResourceToInstanceWithChgType(java.util.HashMap)
	 */
	@Override
	public int mappingSelectedResourceToInstanceWithChgType(HashMap inHash) throws Exception {
		// Replaces the instance mapping for the selected rows in one transaction: queued deletes,
		// then queued inserts with change types, then one commit; any failure rolls back both.
		ResourceDAO resourceDAO = null;
		int size = 0;
		
		try {
			resourceDAO = new ResourceDAO();
			resourceDAO.begin();
		
			// SELECT_LIST holds the chosen row maps; both steps below read them, and the insert
			// step also merges inHash into each of them.
			ArrayList selectList = (ArrayList)inHash.get("SELECT_LIST");

			// The delete uses only the keys inside each selected map, because
			// deleteSelectedResourceAtInstance does not read the map given as its second argument.
			this.deleteSelectedResourceAtInstance(resourceDAO, inHash, selectList);
			
			size = this.mappingSelectedResourceToInstanceWithChgType(resourceDAO, inHash, selectList);
			
			resourceDAO.commit();

			return size;
		} catch(Exception ex) {
			DBHelper.rollback(resourceDAO);
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}

	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#mappingSelectedResourceToInstanceWithChgType(jspeed.base.dao.CommonDAO, java.util.HashMap, java.util.ArrayList)
	 */
	@Override
	public int mappingSelectedResourceToInstanceWithChgType(CommonDAO commonDAO, HashMap inputHash, ArrayList selectList) throws Exception {
		// Merges inputHash into each selected map and queues one insert entry per map; returns the
		// number of entries queued.
		try {
			int size = selectList.size();
			
			for ( int i=0; i<size; i++ ) {
				HashMap param = (HashMap) selectList.get(i);
				// putAll copies every entry of inputHash into the row map and overwrites keys of
				// the same name, so values from inputHash win over the row's own.
				param.putAll(inputHash);
				// LAST_ACTION is set to ADD for this addBatch call and removed straight after, so
				// the caller's list maps end without it.
				param.put("LAST_ACTION", UserActionType.ADD.getValue());
				
				commonDAO.addBatch("cf.resources.ResourceManager.mappingSelectedResourceToInstanceWithChgType", param, size);
				param.remove("LAST_ACTION");
			}
			
			return size;
		} catch(Exception ex) {
			throw ex;
		} 
	}

	/**
	 * Groups deploy ids by RES_ID into comma-joined strings in query order: rows (10, D1), (10,
	 * D2), (11, D3) give {10: "D1,D2", 11: "D3"}. The DeployResMapDAO is built on the caller's
	 * DBAssistant.
	 */
	protected HashMap getDeployIdsMap(CommonDAO resourceDAO, HashMap inHash) throws Exception {
		DeployResMapDAO ddao = new DeployResMapDAO(resourceDAO.getDBAssistant());
		CacheResultSet rs = ddao.findDeployIdResIdByInstIdSysType(inHash);
		HashMap deployIdMap = new HashMap();
		
		// The keys are RES_ID strings from getString, so callers must look up with string ids.
		while (rs.next()) {
			String deployIds = (String) deployIdMap.get(rs.getString("RES_ID"));
			
			if(deployIds == null) {
				deployIds = rs.getString("DEPLOY_ID");
			} else {
				deployIds += "," + rs.getString("DEPLOY_ID");
			}
			
			deployIdMap.put(rs.getString("RES_ID"), deployIds);
		}
		
		return deployIdMap;
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findResourcesByInstIdNWriterForGrid(java.util.HashMap)
	 */
	@Override
	public CacheResultSet findResourcesByInstIdNWriterForGrid(HashMap inHash) throws Exception {
		try {
			// Passes a null id list, which builds the query with no id filter.
			return this.findResourcesByInstIdNWriterForGrid(inHash, null);
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findResourcesByInstIdNWriterForGrid(java.util.HashMap, java.util.List)
	 */
	@Override
	public CacheResultSet findResourcesByInstIdNWriterForGrid(HashMap inHash, List resIdList) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			
			// A null list sets RES_IDS to an empty string, so there is no filter; otherwise
			// RES_IDS holds a condition on A.SRC_ID built from the list.
			if(resIdList == null){
				inHash.put("RES_IDS", "");
			} else{
				inHash.put("RES_IDS", ResIdHelper.getInConditionCommaResIds( resIdList, "A.SRC_ID", true));
			}
			
			String sql = QueryService.getInstance().getSQL("cf.resources.ResourceManager.findResourcesByInstIdNWriterForGrid",inHash);
			// RES_IDS is needed only to build the SQL text and is removed from the caller's map
			// before the query runs.
			inHash.remove("RES_IDS");
			
			return CFFieldCipherHelper.getCacheResultSet(resourceDAO.executeQuery("cf.resources.ResourceManager.findResourcesByInstIdNWriterForGrid", sql, inHash));
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findResourceListByInstIdNWriterForGrid(java.util.HashMap)
	 */
	@Override
	public List findResourceListByInstIdNWriterForGrid(HashMap inHash) throws Exception {
		// Builds the developer grid in three passes: drop rows of change type R and, outside flat
		// view, gather child rows under their parent; look up which ids cannot be checked out and
		// which can be checked in; then set status, flags and paths on every row and return the
		// top-level rows.
		ResourceDAO resourceDAO	= null;
		CacheResultSet crset 	= null;
		ArrayList resources 	= new ArrayList();
		String locale 			= (String)inHash.get("SESS_LANG_TYPE");
		// VIEW_TYPE defaults to FLAT; any other value enables grouping of rows with a positive
		// PAR_RES_ID under that parent.
		boolean excludeLogicalModel = "FLAT".equals(StringHelper.evl((String)inHash.get("VIEW_TYPE"), "FLAT"));
		String resourceType = StringHelper.evl((String)inHash.get("RESOURCE_TYPE"), "");
		
		try {
			resourceDAO = new ResourceDAO();
			
			crset = this.findResourcesByInstIdNWriterForGrid(inHash);
			List dataList = DBHelper.cacheResultSet2List(crset);
			// The R check goes through the resource manager registered in CFAppInit, not through
			// this instance.
			IResourceManager resourceManager = CFAppInit.getResourceManager();
			
			HashMap deployIdMap = getDeployIdsMap(resourceDAO, inHash);
			HashMap ilHash = new HashMap();
			ArrayList resIdList = new ArrayList();
			HashMap parentMap = new HashMap();
			// PAR_RES_ID is compared with this zero: a value above it means the row has a parent,
			// and 0 or below means it is a top-level row.
			BigDecimal compValue = new BigDecimal(0);
			
			for (int i =0; i< dataList.size();i++){
				HashMap resHash = (HashMap)dataList.get(i);
				
				// Rows of change type R are left out of every later step, including the checkout
				// and check-in lookups.
				if ( resourceManager.isChgTypeR(resHash) ) { // R 리소스는 제외 시키는 작업을 한다.
					// Removing at i and then stepping i back keeps the index on the next row:
					// removing row 2 of 5 makes the old row 3 the new row 2, which is checked
					// next.
					dataList.remove(i);
					i--;
				}
				else{
					// 트리형식이면 로직모델 아닌 데이터로직별로 데이터 추가
					if(!excludeLogicalModel && ((BigDecimal)resHash.get("PAR_RES_ID")).compareTo(compValue) > 0){
						HashMap tempMap = null;
						
						// PAR_RES_ID must be a BigDecimal in non-flat view. parentMap gathers, per
						// parent id, the USER_NM of the last child, counts per COMPLETE_TYPE
						// bucket, the deploy ids of the first child that has some, and the child
						// rows themselves.
						if(parentMap.get(resHash.get("PAR_RES_ID")) == null){
							parentMap.put(resHash.get("PAR_RES_ID"), new HashMap());
						}
						
						tempMap = (HashMap)parentMap.get(resHash.get("PAR_RES_ID")) ;
						tempMap.put("USER_NM", resHash.get("USER_NM"));
						
						String completeType = (String)resHash.get("COMPLETE_TYPE");
						if("UPLOAD".equals(completeType)){
							// Counts are boxed Integers starting at 1, so three UPLOAD children
							// give CHKIN 3; a COMPLETE_TYPE outside the three named values counts
							// toward SELECT.
							int count = tempMap.get("CHKIN") == null ? 1 : ((Integer) tempMap.get("CHKIN")).intValue()+1;
							tempMap.put("CHKIN", count);
						}else if("CHKOUT".equals(completeType)){
							int count = tempMap.get("CHKOUT") == null ? 1 : ((Integer) tempMap.get("CHKOUT")).intValue()+1;
							tempMap.put("CHKOUT", count);
						}else if("DISCARD".equals(completeType)){
							int count = tempMap.get("DISCARD") == null ? 1 : ((Integer) tempMap.get("DISCARD")).intValue()+1;
							tempMap.put("DISCARD", count);
						}else{
							// 데이터 모델중 아무 작업 안한것은 자신으로 선택되므로
							int count = tempMap.get("SELECT") == null ? 1 : ((Integer) tempMap.get("SELECT")).intValue()+1;
							tempMap.put("SELECT", count);
						}
						
						// 배포정보가 하나라도 있으면 UI 표시하기 위해 로직모델에 추가
						if(deployIdMap.get(resHash.get("RES_ID").toString()) != null && tempMap.get("DEPLOY_IDS") == null){
							tempMap.put("DEPLOY_IDS", deployIdMap.get(resHash.get("RES_ID").toString()));
						}

						// 트리형식일때만 데이터 로직 별로 아래 데이터 추가
						if(!excludeLogicalModel){
							if(tempMap.get("CHILD_ITEMS") == null){
								tempMap.put("CHILD_ITEMS", new ArrayList());
							}
							// Child rows also stay in dataList, so they get status fields in the
							// last pass, but they reach the result only through their parent's
							// CHILD_ITEMS.
							ArrayList subList = (ArrayList)tempMap.get("CHILD_ITEMS");
							
							// 데이터 별로 데이터 추가(트리형식일때만)
							subList.add(resHash);
						}
					}
					// The id of every remaining row, parent or child, goes into the list used for
					// the checkout and check-in lookups.
					resIdList.add(StringHelper.evl(resHash.get("RES_ID"), ""));
				}
			}

			// ilHash carries the id list under RES_ID together with USER_ID and INST_ID for both
			// lookups.
			ilHash.put("RES_ID", resIdList);
			ilHash.put("USER_ID", (String)inHash.get("USER_ID"));
			ilHash.put("INST_ID", (String)inHash.get("INST_ID"));
			
			List cochList = new ArrayList();
			List cichList = new ArrayList();
					
			// When every row has been removed, both lookups are skipped and the lists stay empty.
			if(dataList.size() > 0){
				// 체크아웃 할 수 없는 리소스 ID
				cochList = findResourcesCanNotCheckOutByResId(resourceDAO, ilHash);
				// Each result map is replaced in place by its RES_ID string, so contains() below
				// compares strings with the row ids.
				for(int i = 0 ; i < cochList.size() ; i++){
					HashMap tmpMap = (HashMap)cochList.get(i);
					cochList.set(i, StringHelper.evl(tmpMap.get("RES_ID"), ""));
				}
				
				// 체크인 할 수 있는 리소스 ID
				cichList = findResourcesCanCheckInByResId(resourceDAO, ilHash);
				// Converts the check-in list the same way, from row maps to RES_ID strings.
				for(int i = 0 ; i < cichList.size() ; i++){
					HashMap tmpMap = (HashMap)cichList.get(i);
					cichList.set(i, StringHelper.evl(tmpMap.get("RES_ID"), ""));
				}
			}
			
			String resId = null;
			boolean isOtherRepSync = false;
			boolean isDeleted = false;
			boolean isDeleting = false;
			String isLock = null;
			String userId = null;
			String checkOutUserId = null;
			String devVersionId = null;
			String statusMsg = null;			
			String canHandle = null;
			String completeType = null;
			boolean isSameUser = false;
			String parallelYn = null;
			String isLockCheck = null;
			
			String canCheckOutReq = "";
			String canCheckOutCancelReq = "";
			String canCheckInReq = "";
			String canLockCheck = "";
			LinkedHashMap checkMap = new LinkedHashMap();
			
			boolean isModelRep = false;
			
			DeployResMapDAO ddao = new DeployResMapDAO(resourceDAO.getDBAssistant());
			ddao.findDeployIdResIdByInstIdSysType(inHash);
			
			for (int i =0; i< dataList.size();i++){
				canHandle = "";
				HashMap resourceHash = (HashMap)dataList.get(i);				
				resId = StringHelper.evl(resourceHash.get("RES_ID"), "");
				// An id in the cannot-check-out list gets CAN_CHECKOUT_REQ N, all others Y; an id
				// in the can-check-in list gets CAN_CHECKOUT_CANCEL_REQ Y, all others N.
				canCheckOutReq = cochList.contains(resId) ? "N" : "Y";
				canCheckOutCancelReq = cichList.contains(resId) ? "Y" : "N";
				canCheckInReq = canCheckOutCancelReq;
				// Rows whose DSCD is MM take their status from the parentMap counters rather than
				// from their own version state.
				isModelRep = "MM".equals((String)resourceHash.get("DSCD"));
				devVersionId = StringHelper.evl(resourceHash.get("DEV_VERSION_ID"), "");
				String versionId = StringHelper.evl(resourceHash.get("VERSION_ID"), "");
				// CHANGE_REASON_CODE and IS_OTHER_REP_SYNC must be non-null; a CHANGE_REASON_CODE
				// that starts with 9 counts as deleted.
				isDeleted = resourceHash.get("CHANGE_REASON_CODE").toString().startsWith("9");
				isOtherRepSync = resourceHash.get("IS_OTHER_REP_SYNC").toString().equals("Y");
				isLock = StringHelper.evl(resourceHash.get("IS_LOCK"), "");
				userId = StringHelper.evl(resourceHash.get("USER_ID"), "");
				checkOutUserId = StringHelper.evl(resourceHash.get("CHECKOUT_USER_ID"), "");
				devVersionId = StringHelper.evl(resourceHash.get("DEV_VERSION_ID"), "");
				completeType = StringHelper.evl(resourceHash.get("COMPLETE_TYPE"), "");
				parallelYn = StringHelper.evl(resourceHash.get("PARALLEL_YN"), "");
				isLockCheck = StringHelper.evl(resourceHash.get("IS_LOCK_CHECK"), "");
				// Both ids default to empty strings, so a row with neither USER_ID nor
				// CHECKOUT_USER_ID counts as the same user.
				isSameUser = userId.equals(checkOutUserId);
				isDeleting = "D".equals(StringHelper.evl(resourceHash.get("CHG_TYPE"), ""));
				isDeleting = isDeleting && !isDeleted; // 이전 삭제 된것은 제외 시키도록 한다.
				
				// 플랫 형식일때 또는 트리타입이지만 로직모델일 경우
				if(excludeLogicalModel || (!excludeLogicalModel && ((BigDecimal)resourceHash.get("PAR_RES_ID")).compareTo(compValue) <= 0)){
					// Only top-level rows are returned: every row in flat view, and rows with
					// PAR_RES_ID 0 or less otherwise. LinkedHashMap keeps first-seen order, and a
					// repeated RES_ID replaces the earlier value but keeps its position.
					checkMap.put(resId, resourceHash);
				}
				
				// Lock check is offered only when IS_LOCK_CHECK and PARALLEL_YN are both Y.
				if(isLockCheck.equals("Y") && parallelYn.equals("Y")){
					canLockCheck = "Y";
				}else{
					canLockCheck = "N";
				}
				
				this.getLogger().println(4, loggerPreFix + "[res_id]="+resId);
				this.getLogger().println(4, loggerPreFix + "[isDeleted]="+isDeleted);
				this.getLogger().println(4, loggerPreFix + "[isLock]="+isLock);
				this.getLogger().println(4, loggerPreFix + "[isSameUser]="+isSameUser);
				this.getLogger().println(4, loggerPreFix + "[canLockCheck]="+canLockCheck);
				
				// STATUS_CHECK is Y for every row in this method.
				String statusCheck = "Y";
				// Status precedence: other-repository sync shows the checkout version; then
				// deleted; then pending delete; then same user with a checkout user and no dev
				// version; then same user with a dev version; otherwise the B119 message, with the
				// dev version appended when there is one.
				if(isOtherRepSync){
					statusMsg = resourceHash.get("CHECKOUT_VERSION_ID") + "." + resourceHash.get("CHECKOUT_DEV_VERSION_ID");
				}else if(isDeleted) {
					statusMsg = MessageHelper.getInstance().getMessage("B120", locale);
				}else if(isDeleting) {
					statusMsg = MessageHelper.getInstance().getMessage("B212", locale);
				}
				else if(isSameUser && devVersionId.length() == 0 && (!StringHelper.isNull(checkOutUserId))){
					statusMsg = MessageHelper.getInstance().getMessage("B114", locale) + " " + resourceHash.get("CHECKOUT_VERSION_ID") + "." + resourceHash.get("CHECKOUT_DEV_VERSION_ID") + MessageHelper.getInstance().getMessage("B115", locale);
				}else if(isSameUser && (devVersionId.length() > 0)) {
					if(resourceHash.get("CHECKOUT_VERSION_ID") != null) {
						statusMsg  = MessageHelper.getInstance().getMessage("B172", locale) + " [" + resourceHash.get("VERSION_ID") + "." + resourceHash.get("DEV_VERSION_ID") + MessageHelper.getInstance().getMessage("B122", locale) + "]";
					} else {
						statusMsg  =  resourceHash.get("CHECKOUT_VERSION_ID") + "." + resourceHash.get("CHECKOUT_DEV_VERSION_ID") + MessageHelper.getInstance().getMessage("B122", locale);
					}
				}else{
					statusMsg = MessageHelper.getInstance().getMessage("B119", locale);
					if((devVersionId.length() > 0)){
						// Example: VERSION_ID 2 and DEV_VERSION_ID 5 append a space, [2.5, message
						// B122 and a closing bracket.
						statusMsg += " [" + resourceHash.get("VERSION_ID") + "." + resourceHash.get("DEV_VERSION_ID") + MessageHelper.getInstance().getMessage("B122", locale) + "]";
					}
				}
				// MM rows get STATUS as slash-joined counts from their children, so SELECT 2 and
				// CHKIN 1 give /B173-text:2/B221-text:1; an MM row with no entry in parentMap gets
				// no STATUS in this pass.
				if (isModelRep){
					if (parentMap.get(resourceHash.get("RES_ID")) != null){
						HashMap t = (HashMap)parentMap.get(resourceHash.get("RES_ID"));
						String msg = "";
						if(t.get("SELECT") != null){
							msg += "/" + MessageHelper.getInstance().getMessage("B173", locale) + ":" + t.get("SELECT");
						}
						if(t.get("CHKOUT") != null){
							msg += "/" + MessageHelper.getInstance().getMessage("B119", locale) + ":" +t.get("CHKOUT");
						}
						if(t.get("CHKIN") != null){
							msg += "/" + MessageHelper.getInstance().getMessage("B221", locale) + ":" +t.get("CHKIN");
						}
						if(t.get("DISCARD") != null){
							msg += "/" + MessageHelper.getInstance().getMessage("B212", locale) + ":" +t.get("DISCARD");
						}
						if(t.get("CHILD_ITEMS") != null){
							resourceHash.put("CHILD_ITEMS", t.get("CHILD_ITEMS"));
						}
						resourceHash.put("STATUS", msg);
						resourceHash.put("USER_NM", t.get("USER_NM"));
						resourceHash.put("SERVER_EXPORT_YN", "");
						resourceHash.put("DEPLOY_IDS", t.get("DEPLOY_IDS"));
					}
				}else{
					// Same rule as in findResourceListByInstIdForGrid: VERSION_ID 0 forces the
					// change-type name of code N; MM rows get no CHG_TYPE_NM here.
					if(!StringHelper.isNull(versionId) && "0".equals(versionId)){
						resourceHash.put("CHG_TYPE_NM", CodeServiceUtil.findCode("CHG_TYPE", "N"));
					}else{
						resourceHash.put("CHG_TYPE_NM", CodeServiceUtil.findCode("CHG_TYPE", StringHelper.evl(resourceHash.get("CHG_TYPE"),"")));
					}
				}
				resourceHash.put("COMPLETE_TYPE", completeType);
				resourceHash.put("COMPLETE_TYPE_NAME", StringHelper.nvl(CodeServiceUtil.findCode("COMPLETE_TYPE", completeType),""));
				if(isSameUser && !isDeleted){
					canHandle = "Y";
				}
								
				resourceHash.put("STATUS_CHECK", statusCheck);
				if(!isModelRep){
					resourceHash.put("STATUS", statusMsg);
					resourceHash.put("DEPLOY_IDS", deployIdMap.get(resId));
				}
				
				resourceHash.put("CAN_CHECKOUT_REQ", canCheckOutReq);
				resourceHash.put("CAN_CHECKOUT_CANCEL_REQ", canCheckOutCancelReq);
				resourceHash.put("PARALLEL_YN", parallelYn);
				resourceHash.put("CAN_LOCK_CHECK", canLockCheck);
				// Adds the developer latest-file path that PathHelper derives from the row's
				// fields.
				resourceHash.put("DevLastestFilePath", PathHelper.getDevLastestFilePath(resourceHash));
			}
			
			// The result is built from checkMap, so its order follows the first appearance of each
			// top-level RES_ID in dataList.
			Iterator it = checkMap.keySet().iterator();
			while(it.hasNext()){
				String key = (String)it.next();
				resources.add(checkMap.get(key));
			}
			
		} catch(Exception ex) {
			ExceptionHandler.handleException(ex);
			throw ex;
		} finally {
			DBHelper.release(crset);
			DBHelper.release(resourceDAO);
		}
		
		return resources;
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#deleteDevVersionInfoFromDevelopList(jspeed.base.dao.CommonDAO, java.util.HashMap)
	 */
	@Override
	public int deleteDevVersionInfoFromDevelopList(CommonDAO commonDAO, HashMap inHash) throws Exception {
		try {
			// Runs right away on the caller's DAO (executeUpdate, not a batch) and returns the
			// update count; commit is left to the caller.
			return commonDAO.executeUpdate("cf.resources.ResourceManager.deleteDevVersionInfoFromDevelopList", inHash);
		} catch(Exception ex) {
			throw ex;
		} 
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#deleteDevVersionInfoFromDevelopList(jspeed.base.jdbc.QueryHelper, java.util.HashMap)
	 */
	@Override
	public int deleteDevVersionInfoFromDevelopList(QueryHelper qHelper, HashMap inHash) throws Exception {
		try {
			String sqlKey = "cf.resources.ResourceManager.deleteDevVersionInfoFromDevelopList";
			// QueryHelper variant: the SQL text and bind parameters are both built from the same
			// key, for callers that hold a raw query helper instead of a CommonDAO.
			return qHelper.executeUpdate(QueryService.getInstance().getSQL(sqlKey), DBAssistant.createParam(sqlKey, inHash));
		} catch(Exception ex) {
			throw ex;
		} 
	}
	
	@Override
	public int updateIsLastDevVersion(CommonDAO commonDAO, HashMap inHash) throws Exception {
		try {
			// Runs right away on the caller's DAO and returns the update count; transaction
			// control stays with the caller.
			return commonDAO.executeUpdate("cf.resources.ResourceManager.updateIsLastDevVersion", inHash);
		} catch(Exception ex) {
			throw ex;
		} 
	}

	@Override
	public int updateIsLastDevVersion(QueryHelper qHelper, HashMap inHash) throws Exception {
		try {
			String sqlKey = "cf.resources.ResourceManager.updateIsLastDevVersion";
			return qHelper.executeUpdate(QueryService.getInstance().getSQL(sqlKey), DBAssistant.createParam(sqlKey, inHash));
		} catch(Exception ex) {
			throw ex;
		} 
	}
	
	/**
	 * Uses the caller's DAO both to choose the adaptor and to look up the version, and does not
	 * release it; unlike the other findLastVersion overloads, the caller owns the connection.
	 */
	@Override
	public HashMap findLastVersion(CommonDAO commonDAO, HashMap inHash) throws Exception {
		try {
			String resId = inHash.get("RES_ID").toString();
			
			this.getLogger().println(128, loggerPreFix + "FIND LASTEST VERSION OF RESOURCE ID=" + resId);
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(commonDAO, resId);
			inHash.put("SRC_ID", resId);
			HashMap outHash = adaptor.findLastVersion(commonDAO, inHash); 
			
			this.getLogger().println(4, loggerPreFix + "[LASTEST RESOURCE PATH]=" + outHash.get("RES_PATH"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST RESOURCE NAME]=" + outHash.get("RES_NAME"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST VERSION ID]=" + outHash.get("VERSION_ID"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST DEV VERSION ID]=" + outHash.get("DEV_VERSION_ID"));
				
			return outHash;
		} catch(Exception ex) {
			throw ex;
		} 
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#updateCompleteType(jspeed.base.dao.CommonDAO, java.util.HashMap)
	 */
	@Override
	public int updateCompleteType(CommonDAO commonDAO, HashMap inHash) throws Exception {
		// Runs right away on the caller's DAO with inHash as parameters and returns the update
		// count.
		return commonDAO.executeUpdate("cf.resources.ResourceManager.updateCompleteType", inHash);
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#updateLastAction(jspeed.base.dao.CommonDAO, java.util.HashMap)
	 */
	@Override
	public int updateLastAction(CommonDAO commonDAO, HashMap inHash) throws Exception {
		return commonDAO.executeUpdate("cf.resources.ResourceManager.updateLastAction", inHash);
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#updateCompleteType(jspeed.base.dao.CommonDAO, java.util.HashMap, java.lang.String[])
	 */
	@Override
	public int updateCompleteType(CommonDAO commonDAO, HashMap inHash, String[] preClosingResIds) throws Exception {
		// Instance-wide update; when preClosingResIds is given, the SQL gets an extra condition on
		// RES_ID built from those ids, otherwise the placeholder is empty.
		String queryKey = "cf.resources.ResourceManager.updateCompleteTypeByInstId";
		
		HashMap dynaMap = new HashMap();
		dynaMap.put("PRE_CLOSING_RES_IDS", "");
		
		if(preClosingResIds != null){
			dynaMap.put("PRE_CLOSING_RES_IDS", ResIdHelper.getInConditionCommaResIds(Arrays.asList(preClosingResIds), "RES_ID", true));
		}
		
		// Only dynaMap shapes the SQL text; inHash supplies the values bound at execution, so
		// PRE_CLOSING_RES_IDS never enters the caller's map.
		String sql = QueryService.getInstance().getSQL(queryKey, dynaMap);
		
		return commonDAO.executeUpdate(queryKey, sql, inHash);
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#updateCompleteTypeByInstIdNResId(jspeed.base.jdbc.QueryHelper, java.util.HashMap)
	 */
	@Override
	public int updateCompleteTypeByInstIdNResId(QueryHelper qHelper, HashMap inHash) throws Exception {
		String sqlKey = "cf.resources.ResourceManager.updateCompleteTypeByInstIdNResId";
		return qHelper.executeUpdate(QueryService.getInstance().getSQL(sqlKey), DBAssistant.createParam(sqlKey, inHash));
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#updateCompleteTypeForDeleteCancel(jspeed.base.dao.CommonDAO, java.util.HashMap)
	 */
	@Override
	public void updateCompleteTypeForDeleteCancel(CommonDAO commonDAO, HashMap inHash) throws Exception {
		// Queued through addBatch rather than run at once; it executes through the caller's DAO.
		commonDAO.addBatch("cf.resources.ResourceManager.updateCompleteTypeForDeleteCancel", inHash, 1);
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#updateDevVersionId(jspeed.base.dao.CommonDAO, java.util.HashMap)
	 */
	@Override
	public int updateDevVersionId(CommonDAO commonDAO, HashMap inHash) throws Exception {
		return commonDAO.executeUpdate("cf.resources.ResourceManager.updateDevVersionId", inHash);
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#updateDevVersionIdByInstIdNResId(jspeed.base.jdbc.QueryHelper, java.util.HashMap)
	 */
	@Override
	public int updateDevVersionIdByInstIdNResId(QueryHelper qHelper, HashMap inHash) throws Exception {
		String sqlKey = "cf.resources.ResourceManager.updateDevVersionIdByInstIdNResId";
		return qHelper.executeUpdate(QueryService.getInstance().getSQL(sqlKey), DBAssistant.createParam(sqlKey, inHash));
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#updateVersionIdNDevVersionId(jspeed.base.dao.CommonDAO, java.util.HashMap)
	 */
	@Override
	public int updateVersionIdNDevVersionId(CommonDAO commonDAO, HashMap inHash) throws Exception {
		return commonDAO.executeUpdate("cf.resources.ResourceManager.updateVersionIdNDevVersionId", inHash);
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#updateVersionIdNDevVersionIdByInstIdNResId(jspeed.base.jdbc.QueryHelper, java.util.HashMap)
	 */
	@Override
	public int updateVersionIdNDevVersionIdByInstIdNResId(QueryHelper qHelper, HashMap inHash) throws Exception {
		String sqlKey = "cf.resources.ResourceManager.updateVersionIdNDevVersionIdByInstIdNResId";
		return qHelper.executeUpdate(QueryService.getInstance().getSQL(sqlKey), DBAssistant.createParam(sqlKey, inHash));
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findLastMajorNMinorVersionByCollectId(java.util.HashMap)
	 */
	@Override
	public CacheResultSet findLastMajorNMinorVersionByCollectId(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		CacheResultSet crset = null;
		
		try {
			this.getLogger().println(4, loggerPreFix + "[FIND VERSION INPUT RESOURCE_ID]=" + inHash.get("COLLECT_ID").toString());

			resourceDAO = new ResourceDAO();
			
			// Adds the fragment CHANGE_REASON_CODE < 9000 through the WHERE key, which stays in
			// the caller's map afterwards; COLLECT_ID must be present, because it is converted
			// with toString for logging.
			String appendSql = "AND CHANGE_REASON_CODE < 9000";
			inHash.put("WHERE", appendSql);

			String queryKey = "cf.resources.ResourceManager.findLastMajorNMinorVersion";
			// The SQL text is built with inHash as its dynamic values, so the WHERE fragment
			// becomes part of the statement before it runs.
			crset = CFFieldCipherHelper.getCacheResultSet(resourceDAO.executeQuery(queryKey, QueryService.getInstance().getSQL(queryKey, inHash), inHash));
			
			return crset;
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findResourcesCanNotCheckOutByResId(com.ellenix.cf.rt.resources.ResourceDAO, java.util.HashMap)
	 */
	@Override
	public List findResourcesCanNotCheckOutByResId(ResourceDAO dao, HashMap inputHash) throws Exception {
		List resultList = null;
		
		try {
			String queryKey = "cf.resources.ResourceManager.findResourcesCanNotCheckOutByResId";
			// RES_ID must be a List here, so a String[] fails the cast; the column name passed to
			// ResIdHelper is RES_ID, while the check-in variant below uses A.RES_ID.
			resultList = DBHelper.cacheResultSet2List(ResIdHelper.getQueryCommaIds(dao, queryKey, (List)inputHash.get("RES_ID"), "CON1", "RES_ID", null, inputHash));
			return resultList;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findResourcesCanCheckInByResId(jspeed.base.dao.CommonDAO, java.util.HashMap)
	 */
	@Override
	public List findResourcesCanCheckInByResId(CommonDAO dao, HashMap inputHash) throws Exception {
		List resultList = null;
		
		try {
			String queryKey = "cf.resources.ResourceManager.findResourcesCanCheckInByResId";			
			Object temp = inputHash.get("RES_ID");
			
			// Accepts RES_ID either as a String[] or as a List and calls the ResIdHelper overload
			// that matches.
			if(temp instanceof String[]) {
				resultList = DBHelper.cacheResultSet2List(ResIdHelper.getQueryCommaIds(dao, queryKey, (String[])inputHash.get("RES_ID"), "CON1", "A.RES_ID", null, inputHash));
			} else {
				resultList = DBHelper.cacheResultSet2List(ResIdHelper.getQueryCommaIds(dao, queryKey, (List)inputHash.get("RES_ID"), "CON1", "A.RES_ID", null, inputHash));
			}
			
			return resultList;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findResourcesCanVersionRollbackByResId(jspeed.base.dao.CommonDAO, java.util.HashMap)
	 */
	@Override
	public List findResourcesCanVersionRollbackByResId(CommonDAO dao, HashMap inputHash) throws Exception {
		List resultList = null;
		CacheResultSet crset = null;
		
		try {
			String queryKey = "cf.resources.ResourceManager.findResourcesCanVersionRollbackByResId";
			
			Object temp = inputHash.get("RES_ID");
			List l = null;
			
			// Turns a String[] or a List of ids into a List before the condition is built.
			if(temp instanceof String[]) {
				l = Arrays.asList((String[])temp);
			} else {
				l = (List)temp;
			}
			
			// The RES_IDS condition on A.RES_ID is written into the caller's map and stays there
			// after the query.
			inputHash.put("RES_IDS", ResIdHelper.getInConditionCommaResIds(l, "A.RES_ID", true));
			
			String sql = QueryService.getInstance().getSQL(queryKey, inputHash);
			crset = dao.executeQuery(queryKey, sql, inputHash);
			
			resultList = DBHelper.cacheResultSet2List(crset);
			return resultList;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#getServerListDependSrcId(java.util.HashMap)
	 */
	@Override
	public List getServerListDependSrcId(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			
			this.getLogger().println(128, "[INPUT SRC_ID] : " + (String)inHash.get("SRC_ID"));
			String key = "cf.resources.ResourceManager.getServerListDependSrcId";
			// The rows are turned into a List before the finally block releases the DAO.
			return DBHelper.cacheResultSet2List(resourceDAO.executeQuery(key.trim(),inHash));
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}	

	/**
	 * 체크아웃 할 수 없는 리소스 데이터 리스트 조회
	 * 
	 */
	@Override
	public List findResIdCanNotCheckOutToDB(QueryHelper qHelper, HashMap inputHash) throws Exception {
		List resultList = null;
		CacheResultSet crset = null;
		
		try {
			String queryKey = "cf.resources.ResourceManager.findResIdCanNotCheckOutToDB";
			String sql = QueryService.getInstance().getSQL(queryKey);
			Object[] param = DBAssistant.createParam(queryKey, inputHash);
			ArrayList list = new ArrayList();
			
			// RES_ID must be a String[]; it is copied into a modifiable ArrayList before it is
			// passed to ResIdHelper.
			list = new ArrayList(Arrays.asList((String[])inputHash.get("RES_ID")));
			
			// The id condition is appended to the end of the base SQL text, so the stored query
			// has to be written to accept a condition after it.
			sql += ResIdHelper.getInConditionCommaResIds(list, "RES_ID", true);
			// param comes from createParam for the base query key alone and is built before the id
			// condition is appended.
			crset = new CacheResultSet(qHelper.executeQuery(sql, param));
			
			resultList = DBHelper.cacheResultSet2List(crset);
			
		} catch(Exception ex) {
			throw ex;
		} finally {
			// Closes the result set once it has been copied into a list; a failure on close is
			// rethrown and replaces any exception raised earlier.
			if(crset != null) {
				try {
					crset.close();
				} catch(Exception ign) {
					throw ign;
				}
			}
		}
	
		return resultList;
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findCheckOutInResourcenListByInstIdNWriterForGrid(java.util.HashMap)
	 */
	@Override
	public List findCheckOutInResourcenListByInstIdNWriterForGrid(HashMap inHash) throws Exception {
		CacheResultSet crset 	= null;
		CacheResultSet ilset	= null;
		List dataList			= null;
		String locale 			= (String)inHash.get("SESS_LANG_TYPE");
		
		try {
			// The rows pass through CFFieldCipherHelper in
			// findCheckOutInResourcesByInstIdNWriterForGrid and are copied into a list before the
			// loop.
			crset = findCheckOutInResourcesByInstIdNWriterForGrid(inHash);
			dataList = DBHelper.cacheResultSet2List(crset);
								
			String checkOutInType = null;
			String resId = null;
			String collectName = null;
			String resPathName = null;
			String userId = null;
			String checkOutInDt = null;
								
			for (int i =0; i< dataList.size();i++){
				HashMap resourceHash = (HashMap)dataList.get(i);			
				
				checkOutInType = StringHelper.evl(resourceHash.get("CHECKOUTIN_TYPE"), "");
				resId = StringHelper.evl(resourceHash.get("RES_ID"), "");
				collectName = StringHelper.evl(resourceHash.get("COLLECT_NAME"), "");
				resPathName = StringHelper.evl(resourceHash.get("RES_PATH_NAME"), "");
				userId = StringHelper.evl(resourceHash.get("USER_ID"), "");
				checkOutInDt = StringHelper.evl(resourceHash.get("CHECKOUTIN_DT"), "");
				
				// CHECKOUTIN_TYPE O, I, A, D, C, P, R and V each map to a localized message; any
				// other value leaves CHECKOUTIN_TYPE_NM unset.
				if(checkOutInType.equals("O")){
					resourceHash.put("CHECKOUTIN_TYPE_NM", MessageHelper.getInstance().getMessage("B172", locale));
				}else if(checkOutInType.equals("I")){
					resourceHash.put("CHECKOUTIN_TYPE_NM", MessageHelper.getInstance().getMessage("B221", locale));
				}else if(checkOutInType.equals("A")){
					resourceHash.put("CHECKOUTIN_TYPE_NM", MessageHelper.getInstance().getMessage("B173", locale));
				}else if(checkOutInType.equals("D")){
					resourceHash.put("CHECKOUTIN_TYPE_NM", MessageHelper.getInstance().getMessage("B174", locale));
				}else if(checkOutInType.equals("C")){
					resourceHash.put("CHECKOUTIN_TYPE_NM", MessageHelper.getInstance().getMessage("B230", locale));
				}else if(checkOutInType.equals("P")){
					resourceHash.put("CHECKOUTIN_TYPE_NM", MessageHelper.getInstance().getMessage("B231", locale));
				}else if(checkOutInType.equals("R")) {
					resourceHash.put("CHECKOUTIN_TYPE_NM", MessageHelper.getInstance().getMessage("B041", locale));
				}else if(checkOutInType.equals("V")) {
					resourceHash.put("CHECKOUTIN_TYPE_NM", MessageHelper.getInstance().getMessage("B027", locale));
				}
				
				// Writes the evl values back, so these columns hold empty strings rather than
				// null.
				resourceHash.put("RES_ID",resId);
				resourceHash.put("COLLECT_NAME",collectName);
				resourceHash.put("RES_PATH_NAME",resPathName);
				resourceHash.put("USER_ID",userId);
				// Reformats the 14-digit yyyyMMddHHmmss timestamp into yyyy-MM-dd HH:mm:ss for
				// display.
				resourceHash.put("CHECKOUTIN_DT",DateHelper.format(checkOutInDt,"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"));
			}
		} catch(Exception ex) {
			ExceptionHandler.handleException(ex);
			throw ex;
		} finally {
			DBHelper.release(crset);
		}
		
		return dataList;
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findCheckOutInResourcesByInstIdNWriterForGrid(java.util.HashMap)
	 */
	@Override
	public CacheResultSet findCheckOutInResourcesByInstIdNWriterForGrid(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();

			return CFFieldCipherHelper.getCacheResultSet(resourceDAO.executeQuery("cf.resources.ResourceManager.findCheckOutInResourcesByInstIdNWriterForGrid", inHash));
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	private void saveScriptLog(CommonDAO commonDAO, HashMap inHash) throws Exception{
		FileOutputStream fos = null;
		PrintWriter pw = null;
		
		try {
			// Writes BUILD_RESULT_CONSOLE to a text file under the build-result root, in folders
			// by year, day and user, then updates the script log row and commits on the caller's
			// DAO. With no console text no file is written, but the update and the commit still
			// run.
			String parScriptId = StringHelper.evl(inHash.get("PAR_SCRIPT_ID"), "");
			String scriptId = StringHelper.evl(inHash.get("SCRIPT_ID"), "");
			
			// USER_ID is required, because it becomes a folder name in the output path.
			String userId = inHash.get("USER_ID").toString();
			String startDt = (String)inHash.get("START_DT");
			String scriptResult			= StringHelper.evl(inHash.get("BUILD_RESULT_CONSOLE"),"");
			
			// An empty console string takes the else branch, so no file is created and
			// SCRIPT_LOG_LOC is not set.
			if ( scriptResult != null && scriptResult.length() > 0 ) {
				String scriptResultPath 	= PathHelper.findBuildResultRoot() + "/" + DateHelper.currentTime("yyyy") + "/" + DateHelper.currentTime("yyyyMMdd") + "/" + userId + "/";
			    
			    // The folder is created before the file is opened, because FileOutputStream does
			    // not create missing parent folders.
			    FileManager.makeDir(scriptResultPath);
			    scriptResultPath += parScriptId + "_" + scriptId + "_" + startDt + ".txt";
				this.getLogger().println(4, loggerPreFix + "Will be save Build Result At Following File : " + scriptResultPath);
										
				// SCRIPT_LOG_LOC is placed in inHash before the update below, so the update has
				// the file path among its parameters.
				inHash.put("SCRIPT_LOG_LOC", scriptResultPath);
					
				File fileObj = new File(scriptResultPath);
				fos = new FileOutputStream(fileObj);
				pw = new PrintWriter(fos);
				
				pw.println(scriptResult);
				pw.flush();	
			} else {
				this.getLogger().println(2, loggerPreFix + "Script Result Message NULL OR Empty");
			}
			
			// Commits on the caller's DAO, which ends any transaction the caller has open on it.
			commonDAO.executeUpdate("cf.script.log.updateScriptLog", inHash);
			commonDAO.commit();
		} catch(Exception ex) {
			throw ex;
		} finally {
			// Closes the writer and then the stream, ignoring close errors; closing the
			// PrintWriter already closes the stream it wraps.
			if(pw != null) {
				try{
					pw.close();
				}catch(Exception ex){}
			}
		
			if(fos != null) {
				try{
					fos.close(); 
				}catch(Exception ex){}
			}
		}
	}					
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findScriptParam(jspeed.base.dao.CommonDAO, java.util.HashMap)
	 */
	@Override
	public CacheResultSet findScriptParam(CommonDAO commonDAO, HashMap inHash) throws Exception {
		// Builds a ScriptParamDAO on the caller's DBAssistant and returns the rows its findObjs
		// produces.
		ScriptParamDAO scriptParamDAO = new ScriptParamDAO(commonDAO.getDBAssistant());
		return scriptParamDAO.findObjs(inHash);
	}
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findScript(jspeed.base.dao.CommonDAO, java.util.HashMap)
	 */
	@Override
	public CacheResultSet findScript(CommonDAO commonDAO, HashMap inHash) throws Exception {
		// Builds a ScriptDAO on the caller's DBAssistant and returns its single-row lookup.
		ScriptDAO scrDAO = new ScriptDAO(commonDAO.getDBAssistant());
		return scrDAO.findObj(inHash);
	}
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findScriptByCollectId(jspeed.base.dao.CommonDAO, java.util.HashMap)
	 */
	@Override
	public List findScriptByCollectId(CommonDAO dao, HashMap inputHash) throws Exception {
		// Wraps the result of findScriptByCollectIdRs in a new CacheResultSet before turning it
		// into a list.
		CacheResultSet crset = new CacheResultSet(this.findScriptByCollectIdRs(dao, inputHash));
		return DBHelper.cacheResultSet2List(crset);
	}
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#findScriptByCollectIdRs(jspeed.base.dao.CommonDAO, java.util.HashMap)
	 */
	@Override
	public CacheResultSet findScriptByCollectIdRs(CommonDAO dao, HashMap inputHash) throws Exception {
		List resultList = null;
		CacheResultSet rs = null;
		
		try {
			String queryKey = "cf.resources.adaptor.default.findScriptByCollectId";
			String sql = QueryService.getInstance().getSQL(queryKey);

			Object[] param = DBAssistant.createParam(queryKey, inputHash);
			
			// RES_ID is needed only when COLLECT_IDS is null; both must be String arrays if
			// present.
			String[] resId = (String[])inputHash.get("RES_ID");
			String[] collectId = (String[])inputHash.get("COLLECT_IDS");
			StringBuffer condition = new StringBuffer();
			
			// Without COLLECT_IDS, scripts of every collect that owns one of the RES_ID sources
			// are chosen through a sub-select on CF_SRC; with COLLECT_IDS the ids filter
			// A.COLLECT_ID directly. Either way the SQL ends with ORDER BY BUILD_ORDER.
			if(collectId == null){
				condition.append(" AND A.COLLECT_ID IN ( SELECT DISTINCT COLLECT_ID FROM CF_SRC WHERE ").append(ResIdHelper.getInConditionCommaResIds(Arrays.asList(resId), "SRC_ID", false)).append(")");
			}else{
				condition.append(ResIdHelper.getInConditionCommaResIds(Arrays.asList(collectId), "A.COLLECT_ID", true));
			}
			condition.append("\n ORDER BY BUILD_ORDER");
			
			sql += condition.toString();
			// Runs with the param array built for the base query, not with inputHash.
			rs = dao.executeQuery(queryKey,sql,param);
		    
			return rs;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	@Override
	public CacheResultSet OtherDeveloperWorkList(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			
			// This key uses the cf.resource prefix, not cf.resources, and must match the query
			// store exactly.
			return CFFieldCipherHelper.getCacheResultSet(resourceDAO.executeQuery("cf.resource.ResourceManager.OtherDeveloperWorkList", inHash));
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	@Override
	public CacheResultSet deleteDevVersionFileList(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			
			// Runs on a fresh DAO that is released afterwards; the overload below uses the
			// caller's DAO and leaves it open.
			return resourceDAO.executeQuery("cf.resources.ResourceManager.deleteDevVersionFileList", inHash);
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	@Override
	public CacheResultSet deleteDevVersionFileList(HashMap inHash, CommonDAO resourceDAO) throws Exception {
		try {
			// Runs on the caller's DAO and does not release it.
			return resourceDAO.executeQuery("cf.resources.ResourceManager.deleteDevVersionFileList", inHash);
		} catch(Exception ex) {
			throw ex;
		} finally {
		}
	}
	
	@Override
	public CacheResultSet overWriteLastVersionInfo(CommonDAO commonDAO, HashMap inHash) throws Exception {
		try {
			// Runs a query (executeQuery) on the caller's DAO and returns its rows; the DAO stays
			// with the caller.
			return commonDAO.executeQuery("cf.resources.ResourceManager.overWriteLastVersionInfo", inHash);
		} catch(Exception ex) {
			throw ex;
		} finally {
		}
	}
	
	/**
	 * Lastest 버젼 정보를 가져온다..
	 * @param inHash(RES_ID,INST_ID 등)
	 */
	@Override
	public HashMap findLastVersionInfo(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			// RES_ID is cast to String, so a numeric id fails here, unlike findVersionInfo, which
			// accepts any object through toString.
			String resId = (String) inHash.get("RES_ID");
			
			this.getLogger().println(128, loggerPreFix + "FIND LASTEST VERSION OF RESOURCE ID=" + resId);
			resourceDAO = new ResourceDAO();
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, resId);
			inHash.put("SRC_ID", resId);
			HashMap outHash = adaptor.findLastVersionInfo(resourceDAO, inHash); // 리포 타입별 로직을 분리한다.(Lastest 버젼 정보를 가져온다.)
					
			this.getLogger().println(4, loggerPreFix + "[LASTEST RESOURCE PATH]=" + outHash.get("RES_PATH"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST RESOURCE NAME]=" + outHash.get("RES_NAME"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST VERSION ID]=" + outHash.get("VERSION_ID"));
			this.getLogger().println(4, loggerPreFix + "[LASTEST DEV VERSION ID]=" + outHash.get("DEV_VERSION_ID"));

			return outHash;
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}	
	
	/**
	 * 지정한 버전 정보를 가져온다.
	 * @param inHash
	 */
	@Override
	public HashMap findVersionInfo(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			String resId = inHash.get("RES_ID").toString();
			String versionId = inHash.get("VERSION_ID").toString();
			String devVersionId = inHash.get("DEV_VERSION_ID").toString();
			
			this.getLogger().println(4, loggerPreFix + "[FIND VERSION INPUT RESOURCE_ID]=" + resId);
			this.getLogger().println(4, loggerPreFix + "[FIND VERSION INPUT VERSION_ID]=" + versionId);
			this.getLogger().println(4, loggerPreFix + "[FIND VERSION INPUT DEV_VERSION_ID]=" + devVersionId);
			
			resourceDAO = new ResourceDAO();
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, resId);
			inHash.put("SRC_ID", resId);
			// Takes the same inputs and preconditions as findVersion, but calls the adaptor's
			// two-argument findVersion without a source flag.
			HashMap outHash = adaptor.findVersion(resourceDAO, inHash); 

			return outHash;
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	@Override
	public CacheResultSet findServerExportYn(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();
			return resourceDAO.executeQuery("cf.resources.ResourceManager.findServerExportYn", inHash);
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#getServerListByCollectId(java.util.HashMap)
	 */
	@Override
	public List getServerListByCollectId(HashMap inHash) throws Exception {
		ResourceDAO resourceDAO = null;
		
		try {
			resourceDAO = new ResourceDAO();  
			this.getLogger().println(128, "[INPUT BIZ_ID] : " + (String)inHash.get("BIZ_ID"));
			this.getLogger().println(128, "[INPUT COLLECT_ID] : " + (String)inHash.get("COLLECT_ID"));
			String key = "cf.resources.ResourceManager.getServerListByCollectId";
			
			// The query rows pass through BizManager.changeChkoutInInfo together with inHash
			// before they are turned into a list.
			CacheResultSet crs = BizService.getInstance().getBizManager().changeChkoutInInfo(resourceDAO.executeQuery(key.trim(),inHash), inHash);
			return DBHelper.cacheResultSet2List(crs); 	
		} catch(Exception ex) {
			throw ex;
		} finally {
			DBHelper.release(resourceDAO);
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#updateResCompileOrder(java.util.List)
	 */
	@Override
	public void updateResCompileOrder(List updateList) throws Exception {
		ResourceDAO resDAO = null;
		
		try{
			// A null or empty list returns before any DAO is created.
			if ( updateList == null || updateList.size() == 0 ) return;
				
			String key = "cf.resource.ResourceManager.updateResCompileOrder";
			
			resDAO = new ResourceDAO();
			resDAO.begin();
			
			StringBuffer comment = new StringBuffer();
			HashMap map = null;
			
			for ( int i = 0; i < updateList.size(); i++ ) {
				map = (HashMap) updateList.get(i);
				
				String resId = StringHelper.evl(map.get("RES_ID"),"");
				// COMPILE_ORDER must be a String because of the cast; rows with no RES_ID or no
				// COMPILE_ORDER are skipped, the rest are queued with 100 as the addBatch count,
				// and everything commits together.
				String compileOrder = (String) map.get("COMPILE_ORDER");
				if ( !StringHelper.isNull(resId) && compileOrder != null )  resDAO.addBatch(key, map, 100);
			}
				
			resDAO.commit();
		} catch(Exception ex) {
			ExceptionHandler.handleException(ex);
			DBHelper.rollback(resDAO);
			throw ex;
		} finally {
			DBHelper.release(resDAO);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#getCollectBizListByUserAuth(java.lang.String, java.lang.String)
	 */
	@Override
	public CacheResultSet getCollectBizListByUserAuth(String userId, String useYN) throws Exception {		
		try {
			this.getLogger().println(128, loggerPreFix + "Called User Id=" + userId);
			String queryKey = "cf.resources.ResourceManager.getCollectBizListByUserAuth";
			
			HashMap inHash = new HashMap();
			inHash.put("USER_ID", userId);
			
			// Only Y adds the A.USE_YN='Y' filter; null or any other value leaves DYNA_SQL empty,
			// so no USE_YN filter is applied.
			if("Y".equals(useYN)){
				inHash.put("DYNA_SQL", "AND A.USE_YN='Y' ");
			}else{
				inHash.put("DYNA_SQL", "");
			}
			
			String sql = QueryService.getInstance().getSQL(queryKey,inHash);

			return DBHelper.findObjs(queryKey,sql,inHash);			
		} catch(Exception ex) {
			throw ex;
		} finally {
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#getCollectListByUserAuth(java.lang.String, java.lang.String)
	 */
	@Override
	public CacheResultSet getCollectListByUserAuth(String userId, String bizId) throws Exception {
		try {
			this.getLogger().println(128, loggerPreFix + "Called User Id=" + userId);
			this.getLogger().println(128, loggerPreFix + "Called Biz Id=" + bizId);
			
			HashMap inHash = new HashMap();
			inHash.put("USER_ID", userId);
			
			// A null or empty bizId is replaced by an empty string, so BIZ_ID always has a value
			// in the parameter map.
			if(StringHelper.isNull(bizId)) {
				inHash.put("BIZ_ID", "");
			} else {
				inHash.put("BIZ_ID", bizId);
			}
			
			return DBHelper.findObjs("cf.resources.ResourceManager.getCollectListByUserAuth", inHash);			
		} catch(Exception ex) {
			throw ex;
		} finally {
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#getCollectListByUserAuth(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public CacheResultSet getCollectListByUserAuth(String userId, String bizId, String instId) throws Exception {
		try {
			this.getLogger().println(128, loggerPreFix + "Called User Id=" + userId);
			this.getLogger().println(128, loggerPreFix + "Called Biz Id=" + bizId);
			
			HashMap inHash = new HashMap();
			inHash.put("USER_ID", userId);
			
			if(StringHelper.isNull(bizId)) {
				inHash.put("BIZ_ID", "");
			} else {
				inHash.put("BIZ_ID", bizId);
			}
			
			// instId gets the same treatment as bizId, and the query key changes to the NInstId
			// variant.
			if(StringHelper.isNull(instId)) {
				inHash.put("INST_ID", "");
			} else {
				inHash.put("INST_ID", instId);
			}
			
			return DBHelper.findObjs("cf.resources.ResourceManager.getCollectListByUserAuthNInstId", inHash);			
		} catch(Exception ex) {
			throw ex;
		} finally {
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#getChkOutInScriptFilter(java.util.HashMap)
	 */
	@Override
	public CacheResultSet getChkOutInScriptFilter(HashMap inHash) throws Exception {
		try {
			return DBHelper.findObjs("cf.resources.ResourceManager.getChkOutInScriptFilter", inHash);			
		} catch(Exception ex) {
			throw ex;
		} finally {
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#isCheckedOutNotLock(java.util.HashMap) (User task 중 잠금 여부)
	 */
	@Override
	public boolean isCheckedOutNotLock(HashMap inHash) throws Exception{
		CacheResultSet crset = null;
		
		try{
			crset = DBHelper.findObjs("cf.resources.ResourceManager.isCheckedOutNotLock", inHash);			
			
			// Only whether a row exists matters; none of its columns are read.
			if(crset.next()) {
				return true; // 해제하면 안 됨.
			} 
			return false; // 해제 가능
		}catch(Exception ex){
			ExceptionHandler.handleException(ex);
			throw ex;
		}finally{
			DBHelper.release(crset);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#updateSelectedResourceAtImpactInstance(jspeed.base.dao.CommonDAO, java.util.HashMap, java.lang.String[])
	 */
	@Override
	public int updateSelectedResourceAtImpactInstance(CommonDAO commonDAO, HashMap inputHash, String[] selectList) throws Exception {
		try {
			int size = selectList.length;
			
			for ( int i=0; i<size; i++ ) {
				// One map is reused for every id, with only RES_ID overwritten, so the caller's
				// map ends holding the last id.
				inputHash.put("RES_ID", selectList[i]);

				commonDAO.addBatch("cf.resources.ResourceManager.updateSelectedResourceAtImpactInstance", inputHash, size);
			}
			
			return size;
		} catch(Exception ex) {
			throw ex;
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#getAuthSrcListByUserId(java.util.HashMap)
	 */
	@Override
	public CacheResultSet getAuthSrcListByUserId(HashMap inHash) throws Exception {
		CacheResultSet crset = null;
		
		try {
			// The rows are returned directly; on failure, ExceptionHandler runs before the
			// exception is rethrown.
			crset = DBHelper.findObjs("cf.resources.ResourceManager.findAuthSrcListByUserId", inHash);			
		}catch(Exception ex){
			ExceptionHandler.handleException(ex);
			throw ex;
		}
		
		return crset;
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#saveResourceAuthMap(java.lang.String, java.lang.String[])
	 */
	@Override
	public int saveResourceAuthMap(String userId, String[] selectList) throws Exception {
		ResourceDAO dao = null;
		
		try {
			dao = new ResourceDAO();
			
			HashMap inHash = new HashMap();
			// Reuses one map for all ids, setting USER_ID each time; unlike
			// saveResourceAuthReqMap, this method makes no begin or commit call of its own.
			int size = selectList.length;
			
			for ( int i=0; i<size; i++ ) {
				inHash.put("RES_ID", selectList[i]);
				inHash.put("USER_ID", userId);

				dao.addBatch("cf.resources.ResourceManager.insertUpdateResourceAuthMap", inHash, size);
			}
			
			return size;
		} catch(Exception ex) {
			throw ex;
		}finally{
			DBHelper.release(dao);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#deleteResourceAuthMap(java.util.List)
	 */
	@Override
	public int deleteResourceAuthMap(List paramList) throws Exception {
		ResourceDAO dao = null;
		
		try {
			dao = new ResourceDAO();
			
			int size = paramList.size();
			
			for ( int i=0; i<size; i++ ) {
				// Queues one delete per parameter map on a fresh DAO and returns the list size;
				// this method makes no begin or commit call.
				dao.addBatch("cf.resources.ResourceManager.deleteResourceAuthMap", (HashMap) paramList.get(i), size);
			}
			
			return size;
		} catch(Exception ex) {
			throw ex;
		}finally{
			DBHelper.release(dao);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#authMoveCopy(java.util.HashMap)
	 */
	@Override
	public void authMoveCopy(HashMap inHash) throws Exception {
		ResourceDAO dao = null;
		
		try{
			dao = new ResourceDAO();
			dao.begin();
			
			// Runs insertResAuthFormOther and, when TYPE is MOVE, deleteAuthByUserId in one
			// transaction, so a failure rolls back both steps.
			dao.executeUpdate("cf.resources.ResourceManager.insertResAuthFormOther", inHash);
			if("MOVE".equals((String) inHash.get("TYPE"))){
				dao.executeUpdate("cf.resources.ResourceManager.deleteAuthByUserId", inHash);
			}
			
			dao.commit();
		}catch(Exception ex){
			dao.rollback();
			throw ex;
		}finally{
			DBHelper.release(dao);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#saveResourceAuthReqMap(java.lang.String, java.lang.String[])
	 */
	@Override
	public int saveResourceAuthReqMap(String instId, String[] selectList) throws Exception {
		ResourceDAO dao = null;
		
		try {
			dao = new ResourceDAO();
			// Begins a transaction so that all queued rows commit together, or are rolled back on
			// failure.
			dao.begin();
			
			HashMap inHash = new HashMap();
			int size = selectList.length;
			
			for ( int i=0; i<size; i++ ) {
				inHash.put("RES_ID", selectList[i]);
				inHash.put("INST_ID", instId);

				dao.addBatch("cf.resources.ResourceManager.insertUpdateResourceAuthReqMap", inHash, size);
			}
			dao.commit();
			
			return size;
		} catch(Exception ex) {
			dao.rollback();
			throw ex;
		}finally{
			DBHelper.release(dao);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#deleteResourceAuthReqMap(java.util.List)
	 */
	@Override
	public int deleteResourceAuthReqMap(List paramList) throws Exception {
		ResourceDAO dao = null;
		
		try {
			dao = new ResourceDAO();
			// Same transaction pattern as saveResourceAuthReqMap: begin, queue one delete per map,
			// commit, and roll back then rethrow on failure.
			dao.begin();
			
			int size = paramList.size();
			
			for ( int i=0; i<size; i++ ) {
				dao.addBatch("cf.resources.ResourceManager.deleteResourceAuthReqMap", (HashMap) paramList.get(i), size);
			}
			dao.commit();
			
			return size;
		} catch(Exception ex) {
			dao.rollback();
			throw ex;
		}finally{
			DBHelper.release(dao);
		}
	}
	
	@Override
	public CacheResultSet findCollectIdListBySrcIds(HashMap param, String[] checkResId) throws Exception {
		ResourceDAO dao = null;
		
		try {
			dao = new ResourceDAO();
			
			return dao.findCollectIdListBySrcIds(param, checkResId);
		}catch(Exception ex){
			throw ex;
		}finally{
			DBHelper.release(dao);
		}
	}
	
	@Override
	public List findCompareList(HashMap inHash) throws Exception {
		CacheResultSet crset 	= null;
		ArrayList resources 	= new ArrayList();
		ResourceDAO resourceDAO = null;
		
		try {
			// When MAJOR_VERSION_UP_YN is Y, the compare rows come from the instance query on a
			// new DAO; otherwise they come from ResourceVersionViewManager and resourceDAO stays
			// null.
			boolean useMajorVersionUp = "Y".equals(CodeServiceUtil.findCode("CF_OPTIONS", "MAJOR_VERSION_UP_YN"));
			
			if(useMajorVersionUp){
				resourceDAO = new ResourceDAO();
				crset = CFFieldCipherHelper.getCacheResultSet(resourceDAO.executeQuery("cf.resources.ResourceManager.findCompareListByInstId", inHash));
			}else{
				crset = ResourceVersionViewManager.getInstance().findCompareListByInstId(inHash);
			}
				
			while(crset.next()) {
				HashMap map = (HashMap)crset.getMap();
				
				// STATUS is B013 when VERSION_ID is 0 in major mode, or when REAL_CHECK_SUM is
				// missing otherwise; B017 when REAL_CHECK_SUM equals CHECK_SUM (abc and abc); B242
				// for every other row.
				if((useMajorVersionUp && "0".equals(map.get("VERSION_ID").toString())) || (!useMajorVersionUp && map.get("REAL_CHECK_SUM") == null)){
					map.put("STATUS", MessageHelper.getInstance().getMessage("B013", (String)inHash.get("SESS_LANG_TYPE")));
				}else if(map.get("REAL_CHECK_SUM") != null && map.get("CHECK_SUM") != null && map.get("REAL_CHECK_SUM").toString().equals(map.get("CHECK_SUM").toString())){
					map.put("STATUS", MessageHelper.getInstance().getMessage("B017", (String)inHash.get("SESS_LANG_TYPE")));
				}else{
					map.put("STATUS",MessageHelper.getInstance().getMessage("B242", (String)inHash.get("SESS_LANG_TYPE")));
				}
				
				// PREV_STATUS follows the same three rules with PREV_CHECK_SUM in place of
				// REAL_CHECK_SUM.
				if((useMajorVersionUp && "0".equals(map.get("VERSION_ID").toString())) || (!useMajorVersionUp && map.get("PREV_CHECK_SUM") == null)){
					map.put("PREV_STATUS", MessageHelper.getInstance().getMessage("B013", (String)inHash.get("SESS_LANG_TYPE")));
				}else if(map.get("PREV_CHECK_SUM") != null && map.get("CHECK_SUM") != null && map.get("PREV_CHECK_SUM").toString().equals(map.get("CHECK_SUM").toString())){
					map.put("PREV_STATUS", MessageHelper.getInstance().getMessage("B017", (String)inHash.get("SESS_LANG_TYPE")));
				}else{
					map.put("PREV_STATUS",MessageHelper.getInstance().getMessage("B242", (String)inHash.get("SESS_LANG_TYPE")));
				}
				
				// IS_BINARY is Y or N, decided by ExtraCFUtil.isBinary from the row's MIME_TYPE.
				map.put("IS_BINARY", ExtraCFUtil.isBinary((String)map.get("MIME_TYPE")) ? "Y" : "N");
				resources.add(map);
			}
		} catch(Exception ex) {
			ExceptionHandler.handleException(ex);
			throw ex;
		} finally {
			DBHelper.release(crset);
			DBHelper.release(resourceDAO);
		}
		
		return resources;
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#isChgTypeR(java.lang.Object)
	 */
	@Override
	public boolean isChgTypeR(Object obj) throws Exception{
		// Accepts either the change-type string itself or a row map; only an exact, case-sensitive
		// R gives true, so null, other types and maps without CHG_TYPE give false.
		if ( obj instanceof String && "R".equals(obj.toString()) == true ) return true;
		if ( obj instanceof HashMap && "R".equals(((HashMap)obj).get("CHG_TYPE")) == true ) return true;
		
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#isChgTypeD(java.lang.Object)
	 */
	@Override
	public boolean isChgTypeD(Object obj) throws Exception{ 
		// Same test as isChgTypeR, but for D.
		if ( obj instanceof String && "D".equals(obj.toString()) == true ) return true;
		if ( obj instanceof HashMap && "D".equals(((HashMap)obj).get("CHG_TYPE")) == true ) return true;
		
		return false;
	}

	public HashMap merge(String resId, String startVersionId,
			String endVersionId) throws Exception {
		return null;
	}
	
	public HashMap annotation(String resId, String startVersionId,
			String endVersionId) throws Exception {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.ellenix.cf.rt.resources.IResourceManager#mappingSelectedResourceNotCRToInstanceWithChgType(jspeed.base.dao.CommonDAO, java.util.HashMap, java.util.ArrayList)
	 */
	@Override
	public int mappingSelectedResourceNotCRToInstanceWithChgType(CommonDAO commonDAO, HashMap inputHash, ArrayList selectList) throws Exception {
		// Same batch loop as mappingSelectedResourceToInstanceWithChgType, but with its own query
		// key and no LAST_ACTION entry; values from inputHash overwrite keys of the same name in
		// each selected map.
		try {
			int size = selectList.size();
			
			for ( int i=0; i<size; i++ ) {
				HashMap param = (HashMap) selectList.get(i);
				param.putAll(inputHash);
				
				commonDAO.addBatch("cf.resources.ResourceManager.mappingSelectedResourceToNotCRInstanceWithChgType", param, size);
			}
			
			return size;
		} catch(Exception ex) {
			throw ex;
		} 
	}
}
