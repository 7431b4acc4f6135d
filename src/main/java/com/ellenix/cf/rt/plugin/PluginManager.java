/*
 * Serves plugin requests against a change-management work instance. It looks up a user's projects
 * and work items, lists the resources attached to an instance with a derived status code, browses
 * project resources by path while choosing which version columns to expose, and passes checkout,
 * cancel, rollback, discard and unmapping to the shared ResourceRunner. The query methods each
 * open a fresh PluginDAO, run a named query with a HashMap of parameters and close it in finally.
 * Directory browsing merges database rows with subdirectories read from the development repository
 * on disk, then prunes and deduplicates them.
 */
package com.ellenix.cf.rt.plugin;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.file.DirectoryFilter;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.ResourceManager;
import com.ellenix.cf.rt.resources.run.ResourceBean;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.util.WFHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.cf.web.services.ResourceService;
import com.ellenix.express.server.helper.MessageHelper;
import com.itplus.common.server.common.CodeHandler;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

public class PluginManager{
    /**
     * Holds the shared instance, created on the first getInstance call and returned on every later
     * one.
     */
    private static PluginManager singleton = null;
    
    /**
     * Private so that instances come only through getInstance.
     */
    private PluginManager(){
        
    }
    
    public static PluginManager getInstance(){
        if(singleton == null ){
            singleton = new PluginManager();    
        }
        return singleton;
    }
    
    /**
     * Passes the caller's parameters unchanged to the named project query and returns its rows.
     * Failures go to ExceptionHandler and are rethrown, and the DAO is closed in every case.
     */
    public List getProjectByUserId(HashMap inHash) throws Exception{
        PluginDAO dao =   null;
        try {
            dao = new PluginDAO();
            return dao.selectList("Plugin_Project_findByProjectList", inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally{
            dao.close();    
        }        
    }
    
    /**
     * Collects step types from four STEP_FUNC_MAP code values, each a comma-separated list, into
     * one STEP_TYPES list in that order. For example, CHECK_OUT "A,B" and DEV_LIST_SELECT "B" give
     * [A, B, B], so duplicates across codes are kept.
     */
    public List getWorksByUserId(String userId, String instId)  throws Exception{
        PluginDAO dao =   null;
        try {
            dao = new PluginDAO();
            String key = "Plugin_Work_findByApproveId";
            HashMap inHash = new HashMap();
            inHash.put("FOR_DEV", "Y");
            ArrayList stepTypes = new ArrayList();
            String[] tmps;
            // Blank pieces produced by the split, as in "A,,B", are dropped by the isNull test
            // rather than sent to the query.
            tmps = CodeServiceUtil.findCode("STEP_FUNC_MAP", "CHECK_OUT").split(",");
            for (String s: tmps){
                if(!StringHelper.isNull(s)) stepTypes.add(s);
            }
            
            tmps = CodeServiceUtil.findCode("STEP_FUNC_MAP", "DEV_LIST_SELECT").split(",");
            for (String s: tmps){
                if(!StringHelper.isNull(s)) stepTypes.add(s);
            }
            
            tmps = CodeServiceUtil.findCode("STEP_FUNC_MAP", "DEVLIST_SEL_FROM_IMPACT").split(",");
            for (String s: tmps){
                if(!StringHelper.isNull(s)) stepTypes.add(s);
            }

            tmps = CodeServiceUtil.findCode("STEP_FUNC_MAP", "IMPACT_LIST_SELECT").split(",");
            for (String s: tmps){
                if(!StringHelper.isNull(s)) stepTypes.add(s);
            }
            
            // STEP_FUNC_MAP에 매핑된 단계가 없으면 "DEV"를 사용
            if(stepTypes.size() == 0){
                stepTypes.add("DEV");   
            }
            
            // The query gets FOR_DEV=Y, the step list and the user as PARTICIPANT_ID.
            // FOR_DEV_DOC_NO is added only when an instance id is given, so a null instId leaves
            // it out entirely.
            inHash.put("STEP_TYPES", stepTypes);
            inHash.put("PARTICIPANT_ID", userId);
            if (instId != null){
                inHash.put("FOR_DEV_DOC_NO", instId);
            }
            return dao.selectList(key, inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally{
            dao.close();    
        }            
    }
    
    /**
     * Succeeds silently only when INST_ID appears among the user's work items for that instance.
     * Otherwise it throws message B043, localized with LANG_TYPE when present and with
     * ICFConstants.LOCALE when absent.
     */
    public void checkCurrentWorklist(HashMap inHash) throws Exception{
        String instId = (String)inHash.get("INST_ID");
        List list = getWorksByUserId((String)inHash.get("USER_ID"), instId);
        
        int size = list.size();
        for(int i = 0 ; i < size ; i++){
            Map map = (Map)list.get(i);
            // The row value is converted with toString so that a numeric column value compares
            // equal to the string instId, and the loop returns on the first match.
            if(instId.equals(map.get("INST_ID").toString()))   return;
        }
        String locale = StringHelper.evl(inHash.get("LANG_TYPE"),ICFConstants.LOCALE);
        throw new Exception(MessageHelper.getInstance().getMessage("B043", locale));
    }

    /**
     * return 값의 원소는 Map이 아니라 HashMap이다.
     * IS_NEW 값이 없으면 이전 호환성을 위해 IS_LOCK_OLD를 IS_LOCK으로 사용한다.
     * 
     * @param inHash
     * @param resIds
     * @return
     * @throws Exception
     */
    public List findResourcesByInstIdNWriterNResId4Plugin(HashMap inHash, String[] resIds) throws Exception{
        // Builds one HashMap per kept row. A row is skipped when PJT_NAME is null or when the
        // resource manager's isChgTypeR reports true for it.
        List resourceList = new ArrayList();        
        PluginDAO dao = null;
        try{
            // A missing IS_NEW becomes the empty string, which is the condition that selects the
            // IS_LOCK_OLD branch below.
            String isNew = StringHelper.evl(inHash.get("IS_NEW"),""); 
            
            if(resIds != null){
                // RES_IDS is put into the caller's own inHash, so the map still carries the id
                // array after this call returns.
                inHash.put("RES_IDS", resIds);
            }
            
            dao = new PluginDAO();
            CacheResultSet crset = dao.executeQuery("Plugin_WorkResourceList_findResourcesByInstIdNWriter", inHash);

            String isLock = null, userId = null, checkOutUserId = null, devVersionId = null, chgType = null;
            boolean isCheckouted = false;
            String langType = (String) inHash.get("LANG_TYPE");
            IResourceManager resourceManager = CFAppInit.getResourceManager();

            while(crset.next()){
                HashMap resourceHash = (HashMap)crset.getMap();

                if ((resourceHash.get("PJT_NAME") == null) || (resourceManager.isChgTypeR(resourceHash)) ){
                    continue;
                } else {

                    isLock = StringHelper.evl(resourceHash.get("IS_LOCK"),"");
                    if("".equals(isNew)){
                        isLock = StringHelper.evl(resourceHash.get("IS_LOCK_OLD"), "");
                        resourceHash.put("IS_LOCK", isLock);
                    }

                    userId = StringHelper.evl(resourceHash.get("USER_ID"),"");
                    checkOutUserId = StringHelper.evl(resourceHash.get("CHECKOUT_USER_ID"),"");
                    devVersionId = StringHelper.evl(resourceHash.get("DEV_VERSION_ID"),"");
                    chgType = StringHelper.evl(resourceHash.get("CHG_TYPE"), "");

                    // Copies the caller's INST_ID onto each row so that returned rows carry the
                    // instance they were read for.
                    resourceHash.put("INST_ID", inHash.get("INST_ID"));

                    // A row counts as checked out when USER_ID equals CHECKOUT_USER_ID, and two
                    // empty values also count as equal. Status codes: CHG_TYPE "D" gives 3;
                    // otherwise checked out gives 2 with a dev version and 0 without, and not
                    // checked out gives 7 with a dev version and 4 without. For example, USER_ID
                    // "u1", CHECKOUT_USER_ID "" and DEV_VERSION_ID "15" give 7.
                    isCheckouted = userId.equals(checkOutUserId);
                    if (!"D".equals(chgType)) {
                        if (isCheckouted) {
                            if (devVersionId.length() > 0)
                                resourceHash.put("_RESOURCE_STATUS", new Integer(2));
                            else
                                resourceHash.put("_RESOURCE_STATUS", new Integer(0));
                        } else {
                            if (devVersionId.length() > 0)
                                resourceHash.put("_RESOURCE_STATUS", new Integer(7));
                            else
                                resourceHash.put("_RESOURCE_STATUS", new Integer(4));
                        }
                    } else {
                        resourceHash.put("_RESOURCE_STATUS", new Integer(3));
                    }

                    // LAST_ACTION_NM is the display text of LAST_ACTION from code group C000 in
                    // the request language.
                    resourceHash.put("LAST_ACTION_NM", CodeHandler.getInstance().getCodeValue("C000", (String)resourceHash.get("LAST_ACTION"), langType));
                    
                    resourceList.add(resourceHash);
                }
            }
            
        }catch(Exception e){
            throw e;
        }finally{
            // Runs on both the success and the failure path, so the DAO is released before the
            // list is returned or the error propagates.
            dao.close();
        }
        return resourceList;
    }
    
    public List getSrcByCollectId(HashMap inHash) throws Exception{
        PluginDAO dao =   null;
        try {
            dao = new PluginDAO();
            return dao.selectList("Plugin_Resource_findSrcByCollectId", inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally{
            dao.close();
        }                    
    }

    /**
     * Runs the project-collection lookup and returns the CacheResultSet object itself, after the
     * finally block has closed the DAO.
     */
    public CacheResultSet getProjectCollectMap(HashMap inHash) throws Exception {
        PluginDAO dao =   null;
        try {
            dao = new PluginDAO();
            return dao.executeQuery("Plugin_ProjectCollectMap_findByPjtName", inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally{
            dao.close();
        }
    }

    /**
     * Builds a PluginDAO on the caller's connection, then delegates to the single-argument
     * overload to run the query.
     */
    public CacheResultSet getProjectCollectMap(CFCommonDAO cfDao,HashMap inHash) throws Exception {
        PluginDAO dao =  null;
        try {
            dao = new PluginDAO(cfDao.getQueryHelper().getConnection());            
            return getProjectCollectMap(inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        }
    }

    /**
     * Returns a map whose keys are directory paths ending in "/" and whose values are the rows
     * located in that directory. It covers the requested directory and every directory found
     * beneath it. It also sets ALL_RESOURCE_YN=Y on the caller's map before querying.
     */
    public HashMap childAllResourceByProjectAndPath(HashMap paramHash) throws Exception {

        PluginDAO dao =   null;
        try {
            // The option defaults to Y when the code is empty. When it is off, a row that lacks
            // the version chosen below is dropped instead of being returned with its default
            // version columns.
            boolean includeDevVersionWhenNoExist = "Y".equals(StringHelper.evl(CodeServiceUtil.findCode("IDE_OPTION", "INCLUDE_DEV_VERSION_WHEN_SYNC"), "Y"));
            paramHash.put("ALL_RESOURCE_YN", "Y");
            dao = new PluginDAO();

            // Version selection: "B" is the default, "O" and "D" are used as given, and any other
            // value is treated as a system type. That value is stored as SYS_TYPE for the query
            // and later selects the VIEW_ columns in changeVersion.
            String versionType = "B";
            String sysType = null;
            if (paramHash.get("SYNC_VERSION_TYPE") != null) {
                versionType = (String) paramHash.get("SYNC_VERSION_TYPE");
                if (!"O".equals(versionType) && !"D".equals(versionType)) {
                    sysType = versionType;
                    paramHash.put("SYS_TYPE", sysType);
                }
            }
     
            String path = (String) paramHash.get("PATH");
            HashMap resultMap = new HashMap();
     
            // FILE_NAME이 있는 경우 재정의.
            if (!path.endsWith("/")) {
                // A path without a trailing slash is split into directory and file. For example,
                // "/src/a/Foo.java" gives PATH "/src/a/" and FILE_NAME "Foo.java". With no slash
                // at all, pos is -1, so PATH becomes "" and FILE_NAME becomes the whole string.
                int pos = path.lastIndexOf("/");
                String fileName = path.substring(pos + 1);
                path = path.substring(0, pos + 1);
                paramHash.put("PATH", path);
                paramHash.put("FILE_NAME", fileName);
                resultMap.put(path, new ArrayList());
            } else {
                if (!"/".equals(path))
                    resultMap.put(path, new ArrayList());
                else resultMap.put("/", new ArrayList());
            }

            String key = "Plugin_ProjectResource_getchildResource";
            CacheResultSet crs = dao.executeQuery(key, paramHash);
            while (crs.next()) {
                HashMap map = (HashMap) crs.getMap();
                String dirPath = (String) map.get("RES_PATH");

                // Appends each RES_PATH segment plus "/" in turn. Each prefix under the requested
                // path gets an empty list (every prefix when browsing "/"), so intermediate
                // directories appear even when they hold no rows.
                String[] resPath = StringHelper.split(dirPath, '/');
                String curPath = "";
                for (String p: resPath) {
                    curPath += p+"/";
                    if ((path.equals("/") || curPath.startsWith(path)) && !resultMap.containsKey(curPath)) resultMap.put(curPath, new ArrayList());
                }
                
                // In "B" mode, CHECKOUT_VERSION "O" without a REAL_DEV_VERSION_ID keeps the
                // default columns, and "D" keeps the row untouched. Any other value needs
                // VIEW_DEV_VERSION_ID and is passed to changeVersion. A non-null checkoutVersion,
                // including "O" with a real dev version, selects the VIEW_ columns, while a null
                // one selects the REAL_ columns.
                String checkoutVersion = (String)map.get("CHECKOUT_VERSION");
                if ("B".equals(versionType)) {
                    if ("O".equals(checkoutVersion) && (map.get("REAL_DEV_VERSION_ID") == null || StringHelper.isNull(map.get("REAL_DEV_VERSION_ID").toString()))) {
                        if (!includeDevVersionWhenNoExist)
                            continue;
                    } else {
                        if (!"D".equals(checkoutVersion)) {
                            if (map.get("VIEW_DEV_VERSION_ID") == null) {
                                if (!includeDevVersionWhenNoExist)
                                    continue;
                            } else {
                                map = changeVersion(map, checkoutVersion);
                            }
                        }
                    }
                } else if ("O".equals(versionType)) {
                    // For "O", sysType is still null, so changeVersion copies the REAL_ columns.
                    if (map.get("REAL_DEV_VERSION_ID") == null || StringHelper.isNull(map.get("REAL_DEV_VERSION_ID").toString())) {
                        if (!includeDevVersionWhenNoExist)
                            continue;
                    } else {
                        map = changeVersion(map, sysType);
                    }
                }
                else if (!"D".equals(versionType)) {
                    // Any system type needs a view dev version before the VIEW_ columns are
                    // copied. "D" falls through every branch and is added unchanged.
                    if (StringHelper.isNull(""+map.get("VIEW_DEV_VERSION_ID"))) {
                        if (!includeDevVersionWhenNoExist)
                            continue;
                    } else {
                        map = changeVersion(map, sysType);
                    }
                }

                // The list for the row's own directory is expected to exist already, created by
                // the prefix loop above.
                ArrayList rs = (ArrayList) resultMap.get(dirPath);
                rs.add(map);          
                
            }
            return resultMap;
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally{
            dao.close();    
        }
        
    }

    /**
     * Overwrites DEV_VERSION_ID, VERSION_ID, CHECK_SUM and VUID in place. The values come from the
     * REAL_ columns when sysType is null and from the VIEW_ columns otherwise, and the same map is
     * returned.
     */
    private HashMap changeVersion(HashMap map, String sysType) {
        if (sysType == null) {
            map.put("DEV_VERSION_ID", map.get("REAL_DEV_VERSION_ID"));
            map.put("VERSION_ID", map.get("REAL_VERSION_ID"));
            map.put("CHECK_SUM", map.get("REAL_CHECK_SUM"));
            map.put("VUID", map.get("REAL_VUID"));
        } else {
            map.put("DEV_VERSION_ID", map.get("VIEW_DEV_VERSION_ID"));
            map.put("VERSION_ID", map.get("VIEW_VERSION_ID"));
            map.put("CHECK_SUM", map.get("VIEW_CHECK_SUM"));
            map.put("VUID", map.get("VIEW_VUID"));
        }
        return map;
    }

    /**
     * Returns a flat list for one directory level, using the same version rules as
     * childAllResourceByProjectAndPath. A plain directory listing (no FILE_NAME) also gets
     * subdirectories found on disk and virtual folders for collections mapped deeper than the
     * requested path.
     */
    public List childResourceByProjectAndPath(HashMap paramHash) throws Exception {
        PluginDAO dao =   null;
        try {
            boolean includeDevVersionWhenNoExist = "Y".equals(StringHelper.evl(CodeServiceUtil.findCode("IDE_OPTION", "INCLUDE_DEV_VERSION_WHEN_SYNC"), "Y"));
            dao = new PluginDAO();
            
            String versionType = "B";
            String sysType = null;
            if (paramHash.get("SYNC_VERSION_TYPE") != null) {
                versionType = (String) paramHash.get("SYNC_VERSION_TYPE");
                if (!"O".equals(versionType) && !"D".equals(versionType)) {
                    sysType = versionType;
                    paramHash.put("SYS_TYPE", sysType);
                }
            }

            // Passes the MAJOR_VERSION_UP_YN option through to the resource query.
            paramHash.put("MAJOR_VERSION_UP_YN", CodeServiceUtil.findCode("CF_OPTIONS", "MAJOR_VERSION_UP_YN"));
            
            String path = (String) paramHash.get("PATH");
            // FILE_NAME이 있는 경우 재정의.
            if (!path.endsWith("/")) {
                int pos = path.lastIndexOf("/");
                String fileName = path.substring(pos + 1);
                // Only paramHash is rewritten here, and the local path keeps its original value.
                // Because FILE_NAME is now set, the directory-merging block below is skipped for
                // single-file requests.
                paramHash.put("PATH", path.substring(0, pos + 1));
                paramHash.put("FILE_NAME", fileName);
            }
            
            String key = "Plugin_ProjectResource_getchildResource";
            CacheResultSet crs = dao.executeQuery(key, paramHash);
            List rs = new ArrayList();
            while (crs.next()) {
                HashMap map = (HashMap) crs.getMap();
                String checkoutVersion = (String)map.get("CHECKOUT_VERSION");
                if ("B".equals(versionType)) {
                    if ("O".equals(checkoutVersion) && (map.get("REAL_DEV_VERSION_ID") == null || StringHelper.isNull(map.get("REAL_DEV_VERSION_ID").toString()))) {
                        if (!includeDevVersionWhenNoExist) 
                            continue;
                    } else {
                        if (!"D".equals(checkoutVersion)) {
                            if (map.get("VIEW_DEV_VERSION_ID") == null) {
                                if (!includeDevVersionWhenNoExist)
                                    continue;
                            } else {
                                map = changeVersion(map, checkoutVersion);
                            }
                        }
                    }
                    rs.add(map);
                } else if ("O".equals(versionType)) {
                    if (map.get("REAL_DEV_VERSION_ID") == null || StringHelper.isNull(map.get("REAL_DEV_VERSION_ID").toString())) {
                        if (!includeDevVersionWhenNoExist)
                            continue;
                    } else {
                        map = changeVersion(map, sysType);
                    }
                    rs.add(map);
                }
                else if ("D".equals(versionType)) {
                    rs.add(map);
                } else {
                    if (StringHelper.isNull(""+map.get("VIEW_DEV_VERSION_ID"))) {
                        if (!includeDevVersionWhenNoExist)
                            continue;
                    } else {
                        map = changeVersion(map, sysType);
                    }
                    rs.add(map);
                }
            }
            
            // For each collection mapping there are two cases. If the mapping is the root or
            // already contains the requested path, real subdirectories are read from disk.
            // Otherwise the mapping lies deeper and only its first segment below the path becomes
            // a virtual folder; for example, path "/web/" with REL_PATH "/web/app/" yields "app".
            if (paramHash.get("FILE_NAME") == null) {
            	CacheResultSet collectIds = dao.executeQuery("Plugin_ProjectCollectMap_getCollectIdByPath", paramHash);
            	
            	HashSet vPath = new HashSet();
            	while (collectIds.next()) {
            		String collectId = collectIds.getString("COLLECT_ID");
            		String relPath = collectIds.getString("REL_PATH");
            		if (relPath.equals("/") || path.startsWith(relPath)) {
            			addPath(rs, collectId, relPath, path);
            		}
            		else {
            			addPath(vPath, relPath, path);
            		}
            	}
            	// Disk directories are first checked against the database and then deduplicated by
            	// name. The virtual folders are appended afterwards, so neither step can remove
            	// them.
            	removeNotExistDir(dao, paramHash, rs);
                rs = removeDupDir(rs);

                for (Iterator it = vPath.iterator();it.hasNext(); ) {
                	String path1 = (String) it.next();
                	HashMap map = new HashMap();
                	map.put("FILE_TYPE", "DIR");
                	map.put("RES_NAME", path1);
                	rs.add(map);
                }
            }
            
            return rs;
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally{
            dao.close();    
        }
    }

	/**
	 * Takes the part of relPath after orgPath and keeps its first segment. When orgPath is "/",
	 * nothing is stripped, so the leading slash makes pos1 equal 0 and the whole relPath is
	 * stored. The set holds each name once.
	 */
	private void addPath(HashSet rs, String relPath, String orgPath) {
		String temp = relPath;
		if (!orgPath.equals("/"))
			temp = relPath.substring(orgPath.length());
		int pos1 = temp.indexOf("/"); 
		if (pos1 > 0) {
			String s = temp.substring(0, pos1);
			if (!rs.contains(s))
				rs.add(s);
		}
		else {
			if (!rs.contains(temp))
				rs.add(temp);
		}
	}

	/**
	 * Maps the requested path to a directory under the repository root for collectId and adds one
	 * DIR entry per child returned by listFiles. For example, relPath "/web" and orgPath
	 * "/web/css/" search root/collectId + "/css/".
	 */
	protected void addPath(List rs, String collectId, String relPath, String orgPath) {
		String rootPath = PathHelper.findDevRepRoot()+"/"+collectId;
		
		String searchPath = null;
		if (orgPath.equals("/") || orgPath.equals(""))
			searchPath = rootPath;
		else {
			if (relPath.equals("/")) {
				searchPath = rootPath+"/"+orgPath;
			}
			else {
				searchPath = rootPath+"/"+orgPath.substring(relPath.length()+1);
			}
		}
		File file = new File(searchPath);
		// Canonical containment stops a path with ".." segments from listing directories outside
		// the collection's root; in that case no entries are added.
		if (!isInsideDir(new File(rootPath), file))
			return;
        FilenameFilter filter = new DirectoryFilter(null, null);
        
        File[] files = file.listFiles(filter);
        // listFiles returns null when searchPath is not a readable directory, and the null test in
        // the loop treats that as no children.
        for (int i=0; files != null && i < files.length; i++) {
    		// Builds the child's path relative to the collection, with the mapping prefix removed
    		// and a leading slash forced. For example, "/web/css/" with relPath "/web" and child
    		// "img" gives "/css/img/".
    		String resPath = orgPath.substring(("/".equals(relPath)) ? 0 : relPath.length()) + files[i].getName() + "/";
    		if (!resPath.startsWith("/"))
    			resPath = "/"+resPath;
        	HashMap map = new HashMap();
        	map.put("FILE_TYPE", "DIR");
        	map.put("RES_NAME", files[i].getName());
        	map.put("RES_PATH", resPath);
        	map.put("COLLECT_ID", collectId);
        	rs.add(map);
        }
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. Requiring a separator after the
	 * base keeps ".../12" from matching ".../123", and a canonicalization failure yields false.
	 */
	private static boolean isInsideDir(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds one SELECT ... FROM DUAL row per DIR entry, joined with UNION ALL and passed as the
	 * WHERE parameter. A DIR entry is then kept only if the query returns its RES_NAME, while
	 * non-DIR rows are never touched. Any failure is logged and leaves the list as it stood.
	 */
	private void removeNotExistDir(PluginDAO dao, HashMap paramHash, List rs) {
		if (rs != null && rs.size() != 0){
			CacheResultSet crset = null;

			try {
				boolean existDir = false;
	
				StringBuffer sbWhere = new StringBuffer();
				for (int i=0; i < rs.size(); i++) {
					HashMap map = (HashMap) rs.get(i);
					if ("DIR".equals(map.get("FILE_TYPE"))) {
						existDir = true;
						String collectId = (String)map.get("COLLECT_ID");
						// Doubling single quotes keeps a name such as "it's" a single SQL string
						// literal.
						String resName = StringHelper.evl(map.get("RES_NAME"),"").replaceAll("\\'", "''");	// 작은따옴표 이스케이프
						String resPath = StringHelper.evl(map.get("RES_PATH"),"").replaceAll("\\'", "''");	// 작은따옴표 이스케이프
						if (sbWhere.length() > 0)
							sbWhere.append(" UNION ALL\n      ");
						sbWhere.append("SELECT "+collectId+" COLLECT_ID, '"+resName+"' RES_NAME, '"+resPath+"' RES_PATH FROM DUAL");
					}
				}
				if (!existDir) return;
	
				HashMap where = new HashMap();
	
				where.put("WHERE", sbWhere.toString());
	
				crset = dao.executeQuery("Plugin_ProjectResource_getResNameByCollectIdNPath", where);
				HashSet set = new HashSet();
				while (crset.next()) {
					set.add(crset.getString("RES_NAME"));
				}
	
				// Walks backwards so that removing an element does not shift entries still waiting
				// to be visited.
				for (int i=rs.size()-1; i >= 0; i--) {
					HashMap map = (HashMap) rs.get(i);
					if ("DIR".equals(map.get("FILE_TYPE"))) {
						String resName = (String)map.get("RES_NAME");
						if (!set.contains(resName))
							rs.remove(i);
					}
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}
	
	/**
	 * Keeps the first DIR entry for each RES_NAME and removes later ones from the same list, which
	 * is returned. After a removal, i-- revisits the element that shifted into that slot.
	 */
	private List removeDupDir(List rs) {
		if (rs == null || rs.size() == 0)
			return rs;
		
		CacheResultSet crset = null;
		ArrayList uniqueFolderList = new ArrayList();

		
		try {	
			for (int i=0; i < rs.size(); i++) {
				HashMap map = (HashMap) rs.get(i);
				if ("DIR".equals(map.get("FILE_TYPE"))) {
					String resName = StringHelper.evl(map.get("RES_NAME"),"").replaceAll("\\'", "''");	// 작은따옴표 이스케이프
					if(uniqueFolderList.contains(resName)){
						rs.remove(i);
						i--;
					}
					uniqueFolderList.add(resName);
				}
			}
				
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}

		return rs;
	}	
	

    /**
     * PLUGIN에서 리소스가 DB에 존재하는지 여부를 확인함
     * @param resId
     * @param filePath
     * @param langType
     * @throws Exception
     */
    public void checkDeletedRes(Object resId, Object filePath, String langType) throws Exception{
        // Skips null or empty ids. A NullPointerException from findResource is taken to mean the
        // resource is gone and is turned into message B205 prefixed with filePath.
        if(resId != null && !"".equals(resId)){
            try{
                ResourceService.getInstance().findResource(resId.toString());
            }catch(NullPointerException e){
                throw new Exception(filePath + ": " + MessageHelper.getInstance().getMessage("B205", langType));   
            }
        }        
    }
    
    /**
     * Throws B236 only when three things hold: REQUEST_CONF_YN is set and not "N" (an empty value
     * counts as "N"), oldResources is non-empty, and WFHelper reports that the instance uses
     * request confirmation.
     */
    public void checkResourceWhenResourceConfY(String instId, ArrayList oldResources, String langType) throws Exception {
        boolean notUseConf = StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "REQUEST_CONF_YN"),"N").equals("N");
        String[] exceptList = StringHelper.split(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "REQUEST_CONF_EXCEPT_PROC"),""));
        
        if (oldResources.size() != 0 && !notUseConf){
         	if (WFHelper.useRequestConf(instId))
                 throw new Exception(MessageHelper.getInstance().getMessage("B236", langType));
        }         
    }
    
  public void checkAccess(String userId, String instId, String langType) throws Exception {
	  // Both ids are parsed as BigDecimal, so a non-numeric id throws NumberFormatException before
	  // any access check.
	  AuthHelper helper = new AuthHelper(new BigDecimal(instId), new BigDecimal(userId));
      // Without the DEV_LIST_SELECT permission on the instance, message B146 is thrown.
      boolean isOk = helper.isAccessable("DEV_LIST_SELECT");

      if (!isOk)
          throw new Exception(MessageHelper.getInstance().getMessage("B146", langType));
  }

    /**
     * Unmaps the resources from the instance with a null task id. Each result map then has RES_ID,
     * and VERSION_ID and DEV_VERSION_ID when present, replaced by their string forms. RES_ID must
     * be non-null in every result.
     */
    public HashMap[] deleteResourceToInstance(String[] resIds, String instId, String userId, String locale) throws Exception {
        try{
            ResourceRunner runner = ResourceRunner.getInstance();

            HashMap[] result = null;
            HashMap temp = null;
            BigDecimal taskId = null;
            result = runner.cancelMappingCR(instId, taskId, userId, locale, resIds);
            for(int i = 0; i < result.length; i++){
                temp = result[i];
                temp.put("RES_ID", temp.get("RES_ID").toString());
                if(temp.get("VERSION_ID") != null) temp.put("VERSION_ID", temp.get("VERSION_ID").toString());
                if(temp.get("DEV_VERSION_ID") != null) temp.put("DEV_VERSION_ID", temp.get("DEV_VERSION_ID").toString());
            }

            return result;
        }catch(Exception e){
            ExceptionHandler.handleException(e);
            throw e;
        }
    }
    
    /**
     * Checks the resources out through the runner with a null task id and returns its per-resource
     * results.
     */
    public HashMap[] checkout(String[] resIDs, String instId, String userId, String versionType, String isLock, String locale) throws Exception {
        try {
            ResourceManager resourceMgr = (ResourceManager)CFAppInit.getResourceManager();
            ResourceRunner runner = ResourceRunner.getInstance();

            HashMap[] hashCheckoutFiles = null;

            BigDecimal taskId = null;
            
            // Minor에 의한 체크 아웃 시 옵션에 따라 Release로 대체 한다
            if ("O".equals(versionType) && !"Y".equals(CodeServiceUtil.findCode("CF_OPTIONS", "MAJOR_VERSION_UP_YN")))
            	versionType = "R";
            
            hashCheckoutFiles = runner.checkOut(instId, taskId, userId, locale, resIDs, isLock, versionType, 0);
            
            return hashCheckoutFiles;
        } catch(Exception e) {
            throw e; 
        }
    }
    
    /**
     * Builds one ResourceBean per id and has the runner roll them back, then reads the beans'
     * result fields. It reloads the instance's rows for these ids and merges in the outcomes. A
     * bean with no version id produces an added entry with status -1. A bean with an error code
     * gets ERR_CODE and MESSAGE, and otherwise the new version ids and VUID are written into the
     * row.
     */
    public List versionRollback(String[] resIds, String instId, String userId, String locale) throws Exception {
        try {
            ResourceRunner runner = ResourceRunner.getInstance();

            ResourceBean[] beans = new ResourceBean[resIds.length];
            int index = 0;
            for(String resId: resIds) {
            	ResourceBean b = new ResourceBean();
            	b.setResId(resId);
            	b.setUserId(userId);
            	b.setInstId(instId);
            	beans[index++] = b;
            }
            
            BigDecimal taskId = null;
            runner.versionRollback(instId, taskId, userId, locale, beans);
            
            HashMap inHash = new HashMap();
            inHash.put("INST_ID", instId);
            inHash.put("USER_ID", userId);
            inHash.put("LANG_TYPE", locale);
            HashMap resIdKeyMap = new HashMap();
            
            // Limits the reload to the rolled-back ids and indexes the rows by the string form of
            // RES_ID for the merge below.
            List resourceList = getInstance().findResourcesByInstIdNWriterNResId4Plugin(inHash, resIds);
            
            for (Iterator it = resourceList.iterator(); it.hasNext(); ) {
            	HashMap m = (HashMap)it.next();
            	resIdKeyMap.put(m.get("RES_ID").toString(), m);
            }
            
			int size = beans.length;
			for(int i = 0 ; i < size ; i++){
				String resId = beans[i].getResId();
				if(beans[i].getVersionId() == null) {
					HashMap m = new HashMap();
					m.put("RES_ID", resId);
					m.put("_RESOURCE_STATUS", new Integer(-1));
					m.put("RES_NAME", beans[i].getResName());
					m.put("VERSION_ID", beans[i].getVersionId() == null);
					m.put("DEV_VERSION_ID", beans[i].getDevVersionId() == null);
					resourceList.add(m);
				}
				else {
					HashMap m = (HashMap)resIdKeyMap.get(resId);
					if (!StringHelper.isNull(beans[i].getErrCode())) {
						m.put("ERR_CODE", beans[i].getErrCode());
						m.put("MESSAGE", beans[i].getMessage());
					}
					else {
						// Saves the row's pre-rollback version ids as LAST_CHECKIN_* (empty string
						// when absent) before they are overwritten with the bean's values.
						m.put("LAST_CHECKIN_VERSION_ID", (m.get("VERSION_ID")==null)?"":m.get("VERSION_ID"));
						m.put("LAST_CHECKIN_DEV_VERSION_ID", (m.get("DEV_VERSION_ID")==null)?"":m.get("DEV_VERSION_ID"));
						m.put("VERSION_ID", beans[i].getVersionId());
						m.put("DEV_VERSION_ID", beans[i].getDevVersionId());
						m.put("VUID", beans[i].getVuid());
					}
				}
			}
			
            return resourceList;
        } catch(Exception e) {
            throw e; 
        }

    }
    

    /**
     * Cancels the checkout of the given resources through the runner with a null task id.
     */
    public HashMap[] cancelCheckout(String[] resIds, String instId, String userId, String locale) throws Exception {
        try {
            BigDecimal taskId = null;
            
            return ResourceRunner.getInstance().checkInOutCancel(instId, taskId, userId, locale, resIds);
        } catch(Exception e) {
            throw e; 
        }
        
    }

    /**
     * Runs the checkout list query, passes the result set through CFFieldCipherHelper and converts
     * it to a list. The DAO is closed only if it was created.
     */
    public List checkoutList(HashMap inHash) throws Exception{
        PluginDAO dao = null;
        
        try{
            dao = new PluginDAO();
            
            return DBHelper.cacheResultSet2List(
            		CFFieldCipherHelper.getCacheResultSet(
		            		dao.executeQuery("Plugin_findCheckOutListByParam", inHash)));
        }catch(Exception e){
            throw e;
        }finally{
            if(dao != null) dao.close();
        }
    }
    
	/**
	 * Same steps as checkoutList, using the query keyed by project name.
	 */
	public List checkoutListByPjtNm(HashMap inHash) throws Exception{
        PluginDAO dao = null;
        try{
            dao = new PluginDAO();
            return DBHelper.cacheResultSet2List(
            		CFFieldCipherHelper.getCacheResultSet(
		            		dao.executeQuery("Plugin_findCheckOutStatusByPjtNm", inHash)));
        }catch(Exception e){
            throw e;
        }finally{
            if(dao != null) dao.close();
        }
    }

    /**
     * Discards the resources through the runner with a null task id and returns its per-resource
     * results.
     */
    public HashMap[] discardResource(String[] resIds, String instId, String userId, String locale) throws Exception {
        try {
            BigDecimal taskId = null;        
            return ResourceRunner.getInstance().discardResources(instId, taskId, userId, locale, resIds);
            
        } catch(Exception e) {
            throw e; 
        }
        
    }

	/**
	 * Same query, cipher and list-conversion steps as checkoutList, using the checkout-status
	 * query.
	 */
	public List getResourceCheckoutStatus(HashMap inHash) throws Exception {
	    PluginDAO dao = null;
	    
	    try{
	        dao = new PluginDAO();
	        
	        return DBHelper.cacheResultSet2List(
	        		CFFieldCipherHelper.getCacheResultSet(
		            		dao.executeQuery("Plugin_ResourceCheckOutStatus_find", inHash)));
	    }catch(Exception e){
	        throw e;
	    }finally{
	        if(dao != null) dao.close();
	    }
	}
    
    /**
     * Logs and rethrows failures like the other lookups, but releases the DAO through
     * DBHelper.release instead of calling close directly.
     */
    public List getFamilyProjectList(HashMap inHash) throws Exception{
        PluginDAO dao = null;
        try{
            dao = new PluginDAO();            
            return dao.selectList("Plugin_Project_findFamilyProjectList", inHash);            
        }catch(Exception e){
            ExceptionHandler.handleException(e);
            throw e;
        }finally{
            DBHelper.release(dao);
        }
    }   

}
