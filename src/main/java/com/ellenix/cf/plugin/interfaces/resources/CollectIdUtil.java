/*
 * Finds which collection of a project a file path belongs to. getCollectId loads the project's
 * collection map for a project name and user. It keeps every collection whose REL_PATH, after
 * normalising it to start and end with "/", is a prefix of the file path. For each candidate it
 * strips that prefix and tests the rest against the collection's include and ignore filters,
 * returning the first match and keeping its relative path in resPath for getRelativePath; when
 * nothing matches, both are null.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.plugin.PluginDAO;
import com.ellenix.cf.rt.plugin.PluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jspeed.base.jdbc.CacheResultSet;

/**
 * 한 파일의 상대경로(Prefix으로부터 경로) 와 작업중(예, 어느 Project)에 collection의 prefix를 비교하여 실제 상대경로를 구한다.
 */
public class CollectIdUtil{
    /**
     * Written by getCollectId and read by getRelativePath, so it reflects the most recent lookup
     * and is null after a miss.
     */
    String resPath;
    // filePath 앞뒤에 '/' 가 붙는다.
    private String getPath(String path) throws Exception{
		// For example, "web/app" becomes "/web/app/", while "/" stays "/".
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (!path.endsWith("/")) {
			path = path + "/";
		}
        return path;
    }
    /**
     * /ProjectName/index.jsp   라는 Input parameter 가 들어왔을때에,
     * Repository측에 등록되어있는 정보와 일치하는 Collection id 경로를 제외한  상대경로를 return한다. <br>getCollectId 작업
     */
    public String getRelativePath(){
    	return resPath;
    }

    public Object getCollectId(CFCommonDAO jdao, String filePath, String prjName, String userId) throws Exception{
        PluginDAO dao = new PluginDAO(jdao.getQueryHelper().getConnection());
        HashMap param = new HashMap();

        param.put("PJT_NAME", prjName);
        param.put("USER_ID", userId);
        HashMap collectIds = new HashMap();

        CacheResultSet rs = PluginManager.getInstance().getProjectCollectMap(jdao, param);
        
        String relPath;
        // Because of the trailing "/", the prefix "/web/" matches "/web/index.jsp" but not
        // "/website/a.jsp".
        while (rs.next()) {
            relPath = getPath(rs.getString("REL_PATH"));
            if (filePath.startsWith(relPath)) {
                // Candidates are keyed by COLLECT_ID, so a duplicate ID keeps the last REL_PATH
                // seen. Because a HashMap is used, candidates are tried in no fixed order.
                collectIds.put(rs.getObject("COLLECT_ID"), relPath);
            }
        }


        int i = 0;
        for (Iterator it = collectIds.keySet().iterator(); it.hasNext();) {
            Object collectId = it.next();
            param.put("COLLECT_ID", collectId);
            // For example, filePath "/Proj/web/index.jsp" with prefix "/Proj/web/" gives
            // "index.jsp", which the check below turns into "/index.jsp".
            resPath = getRelativeFilePath(filePath, (String) collectIds.get(collectId));
    		if (!resPath.startsWith("/")) {
    			resPath = "/" + resPath;
    		}
            CacheResultSet rs1 = getFilterInfo(jdao, collectId);
            if (match(resPath, rs1)) {
                return collectId;
            }
        	i++;
        }
    	resPath = null;
        return null;
    }

    /**
     * Runs the named filter query for a single collection ID and returns its rows.
     */
    public CacheResultSet getFilterInfo(CFCommonDAO jdao, Object collectId) throws Exception {
       return jdao.executeQuery("cf.repository.CollectIdUtil.getFilterInfo", new Object[]{collectId});
    }

    public boolean match(String resPath, CacheResultSet rs1) throws Exception{
        String addPrefix = null;
        String removePrefix = null;
		ArrayList filter_include = new ArrayList();
		ArrayList filter_ignore = new ArrayList();

		// A FILTER_CODE of "Y" marks an include pattern; any other code, including null, puts the
		// pattern in the ignore list.
		while(rs1.next()){
		    String filterString = rs1.getString("FILTER_STRING");
		    if( "Y".equals(rs1.getString("FILTER_CODE")) ){
		        filter_include.add(filterString);
		    }else{
		        filter_ignore.add(filterString);
		    }
		}
		return FileManager.match(resPath, filter_include, filter_ignore, true);
    }

    /**
     * Returns the part of filePath after prefix, or null when filePath does not start with it.
     * getCollectId only passes prefixes it has already checked with startsWith.
     */
    protected String getRelativeFilePath(String filePath, String prefix ){
         if(filePath.startsWith(prefix)){
        	 String result = filePath.substring(prefix.length());
            return result;
         }else{return null;}
    }
}
