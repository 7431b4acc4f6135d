/*
 * Reads resource, check-in and directory data for a collection through named queries and returns
 * each result as a List. Most methods pass the rows through CFFieldCipherHelper first. The dynamic
 * finder builds a filter string from the input map and renders it into its query template with
 * QueryService before running it. The other finders hand the input map straight to a DAO.
 * findDirTreeByCollectId turns the flat SPATH column into directory nodes with numeric ids and
 * parent links. Methods that create a ResourceDAO, MCommonDAO or CFCommonDAO release it in a
 * finally block, and caught exceptions are rethrown unchanged.
 */
package com.ellenix.cf.rt.resources;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.express.server.dao.MCommonDAO;
import com.ellenix.express.server.dao.MCommonDAOSingle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.query.QueryService;
import jspeed.base.util.StringHelper;

public class ResourceFinder {
	

	public static final String RCS_ID="$Id: $";
	/**
	 * Each ResourceFinder instance creates its own Logger under the name cf.resource.log, and the
	 * methods reach it only through getLogger.
	 */
	private Logger resourceLogger = new Logger("cf.resource.log");
	/**
	 * Prepended to every line this class writes to the log.
	 */
	private String loggerPreFix = "<RESOURCE> ";
	
	public Logger getLogger(){
		return resourceLogger;
	}
	
	/**
	 * Returns resource rows filtered by business id, with optional filters for an exact COLLECT_ID
	 * and substring matches on SPATH and SNAME. The BIZ_ID subselect is never skipped: a missing
	 * value becomes an empty string and the clause is still added. inHash is passed on as the
	 * parameter map as well.
	 */
	public List findResourceListByDynamicParam(HashMap inHash) throws Exception {
		
		ResourceDAO resourceDAO = null;
    	List fileList = null;
    	
    	CacheResultSet crsetFolder = null;
    	
		try {
			
			// Logs the four raw input values at level 128 before they are read into local strings.
			getLogger().println(128, loggerPreFix + "INPUT BIZ_ID=" + inHash.get("BIZ_ID"));
			getLogger().println(128, loggerPreFix + "INPUT COLLECT_ID=" + inHash.get("COLLECT_ID"));
			getLogger().println(128, loggerPreFix + "INPUT SPATH=" + inHash.get("SPATH"));
			getLogger().println(128, loggerPreFix + "INPUT SNAME=" + inHash.get("SNAME"));
			
			// Each input falls back to the empty-string default given to StringHelper.evl, and the
			// isNull checks below decide which optional filters are appended.
			String bizId = StringHelper.evl(inHash.get("BIZ_ID"), "");
			String collectId = StringHelper.evl(inHash.get("COLLECT_ID"), "");
			String spath = StringHelper.evl(inHash.get("SPATH"), "");
	    	String sname = StringHelper.evl(inHash.get("SNAME"), "");
	    	
	    	resourceDAO = new ResourceDAO();
	    	
	    	StringBuffer where = new StringBuffer();
	    	
	    	where.append("A.COLLECT_ID IN (SELECT COLLECT_ID FROM CF_COLLECT_INFO_BIZ_MAP WHERE BIZ_ID='" + bizId.replace("'", "''") + "')");
	    	
	    	// quotes are doubled so the values stay inside their SQL literals
	    	if(!StringHelper.isNull(collectId)) {
	    		where.append("AND A.COLLECT_ID='" + collectId.replace("'", "''") + "'");
	    	}
	    	
	    	// The surrounding % signs make this a contains match, so an SPATH of src matches
	    	// app/src/main.
	    	if(!StringHelper.isNull(spath)) {
	    		where.append("AND A.SPATH LIKE '%" + spath.replace("'", "''") + "%' ");
	    	}
	    	
	    	// Same contains match as SPATH, applied to SNAME.
	    	if(!StringHelper.isNull(sname)) {
	    		where.append("AND SNAME LIKE '%" + sname.replace("'", "''") + "%' ");
	    	}
	    	
	    	HashMap param = new HashMap();
			
			// When getSQL renders the template for the query key, the template takes the assembled
			// filter text from the CONDITION entry.
			param.put("CONDITION", where.toString());
			
			String queryKey = "cf.resources.ResourceFinder.findResourceListByDynamicParam";
			
			// Runs the SQL text rendered just above, under the same key, with inHash as the
			// parameter map.
			crsetFolder = resourceDAO.executeQuery(queryKey,
					QueryService.getInstance().getSQL(queryKey, param), inHash);
	    	
	    	// The cached rows pass through CFFieldCipherHelper and DBHelper then copies them into
	    	// a List.
	    	fileList = DBHelper.cacheResultSet2List(CFFieldCipherHelper.getCacheResultSet(crsetFolder));
	    	
			return fileList;
			
		} catch (Exception e) {
			throw e;
		} 
		finally {
			// Runs on success and on failure; resourceDAO or crsetFolder is still null if the
			// failure came before it was assigned.
			DBHelper.release(resourceDAO ,crsetFolder);
		}
	}
	
	/**
	 * Runs the check-in resource query with inHash as parameters and returns the rows after the
	 * CFFieldCipherHelper step.
	 */
	public List findCheckInResourceList(HashMap inHash) throws Exception {
		
		MCommonDAO resourceDAO = null;
    	List fileList = null;
    	
    	CacheResultSet crsetFolder = null;
    	
		try {
			
			resourceDAO = new MCommonDAO();
	    	
			String queryKey1 = "cf.resources.ResourceFinder.findCheckInResourceList";
			
			fileList = DBHelper.cacheResultSet2List(CFFieldCipherHelper.getCacheResultSet(resourceDAO.executeQuery(queryKey1, inHash)));
			
	    	return fileList;
			
		} catch (Exception e) {
			throw e;
		} 
		finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/**
	 * Same shape as findCheckInResourceList, using the version-list query key instead.
	 */
	public List findCheckInResourceVersionList(HashMap inHash) throws Exception {
		
		MCommonDAO resourceDAO = null;
    	List fileList = null;
    	
    	CacheResultSet crsetFolder = null;
    	
		try {
			
			resourceDAO = new MCommonDAO();
	    	
			String queryKey = "cf.resources.ResourceFinder.findCheckInResourceVersionList";
			
			fileList = DBHelper.cacheResultSet2List(CFFieldCipherHelper.getCacheResultSet(resourceDAO.executeQuery(queryKey, inHash)));
	    	
			return fileList;
			
		} catch (Exception e) {
			throw e;
		} 
		finally {
			DBHelper.release(resourceDAO);
		}
	}
	
	/**
	 * Builds a flat list of directory nodes from every SPATH row the query returns. The first node
	 * stands for the collection, named by COLLECT_NAME, with DIR_ID 0 and PAR_DIR_ID -1. Each new
	 * path prefix gets the next id and a PAR_DIR_ID pointing at its parent prefix. If SPATH a/b
	 * and then a/c split into their segments, the nodes are /a/ (1, parent 0), /a/b/ (2, parent 1)
	 * and /a/c/ (3, parent 1).
	 */
	public List findDirTreeByCollectId(HashMap input) throws Exception {
		ArrayList list = new ArrayList();
		
		CFCommonDAO dao = null;
		
		try {
			
			dao = new CFCommonDAO();
			
			CacheResultSet crs = dao.executeQuery("cf.resources.ResourceFinder.findDirTreeByCollectId", input);
			
			// Maps each full path with a trailing slash, such as /a/b/, to its DIR_ID; it prevents
			// duplicate nodes and supplies parent ids.
			HashMap keyMap = new HashMap();
			
			// Starting at -2, the first pre-increment gives -1 for the ROOT entry and the second
			// gives 0.
			int index = -2;
			keyMap.put("/", ++index);

			Map rootMap = new HashMap();
			
			rootMap.put("DIR_ID", index);
			rootMap.put("PAR_DIR_ID", "");
			rootMap.put("DIR_NAME", "ROOT");
			rootMap.put("DIR_FULL_NAME", "/");
			
			Map parMap = new HashMap();
			
			// Putting / again replaces the -1, so top-level directories get parent 0, the
			// collection node.
			keyMap.put("/", ++index);
			
			parMap.put("DIR_ID", index);
			parMap.put("PAR_DIR_ID", -1);
			parMap.put("DIR_NAME", (String) input.get("COLLECT_NAME"));
			parMap.put("DIR_FULL_NAME", "/");

			list.add(parMap);
			
			String curPath = null;
			String path = null;
			
			// Ids are assigned the first time a prefix is seen, so the row order fixes the
			// numbering but not the parent links.
			while(crs.next()) {
				path = crs.getString("SPATH");
				curPath = "/";
				String[] p = StringHelper.split(path, '/', true);
				int size = p.length;

				String preCurPath = "/";
				
				for(int i=0; i<size; i++) {
					curPath = curPath + p[i] + "/";
					// A prefix already seen, in this row or an earlier one, adds no node but still
					// becomes the parent for the next segment.
					if(keyMap.get(curPath) == null) {
					
						keyMap.put(curPath, ++index);
						
						Map map = new HashMap();
						
						map.put("DIR_ID", index);
						map.put("PAR_DIR_ID", keyMap.get(preCurPath));
						map.put("DIR_NAME", p[i]);
						map.put("DIR_FULL_NAME", curPath);

						list.add(map);
					}
					
					preCurPath = curPath;
				}
			}
			
			// index only grows, so every DIR_ID in the list is unique.
			return list;
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	
	/**
	 * Runs the latest-version query through MCommonDAOSingle and converts the rows directly to a
	 * List, without the CFFieldCipherHelper step the other finders use.
	 */
	public List findLatestResourceVersionBySpath(HashMap input) throws Exception {
		
		try {
				
			MCommonDAOSingle daoSingle = new MCommonDAOSingle();
			
			return DBHelper.cacheResultSet2List(daoSingle.executeQuery("cf.resources.ResourceFinder.findLatestResourceVersionBySpath", input));
			
		} catch (Exception e) {
			throw e;
		}
	}
	
}
