/*
 * Decides whether a user may reach a resource and, for the source-id check, fills the caller's map
 * with the resource row. Super users pass without a rights check. Other users go through an
 * AuthDAO query whose rows carry folder filter patterns. matched turns these rows into include and
 * exclude lists and tests the path. The DAO is closed in a finally block even when the query
 * throws.
 */
package com.ellenix.cf.auth;

import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.web.CFAppInit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;

public class FileAccessAuthHelper
{
    BigDecimal userId;
    boolean isSuper;
    
    public FileAccessAuthHelper(BigDecimal userId, boolean isSuper)
    {
        this.userId = userId;
        this.isSuper = isSuper;
    }
    
    public boolean isAccessable(BigDecimal srcId, HashMap resInfo) throws Exception
    {
        // resInfo is the caller's map and is changed in place, so SRC_ID and USER_ID stay in it
        // even when access is refused.
        resInfo.put("SRC_ID", srcId);
        resInfo.put("USER_ID", userId);
        
        if (isSuper)
        {
            // A super user skips the rights query but still gets the resource row merged in, so
            // callers see the same keys either way.
            resInfo.putAll(DBHelper.cacheResultSet2HashMap(CFAppInit.getResourceManager().findResource(resInfo)));
            
            return true;
        }
        else
        {
            AuthDAO dao = new AuthDAO();
            
            try
            {
                HashMap row = matched(dao.checkAccessableResource(resInfo));
                
                if (row != null)
                {
                    // Only the last matched row is merged, and its keys overwrite any equal keys
                    // already in resInfo.
                    resInfo.putAll(row);
                    
                    return true;
                }
                else
                {
                    return false;
                }
            }
            finally
            {
                if (dao != null)
                {
                    dao.close();
                }
            }
        }
    }
    
    public boolean isAccessableCP(HashMap resInfo) throws  Exception
    {
        // Unlike the source-id check, this adds no row to resInfo on success for either kind of
        // user.
        resInfo.put("USER_ID", userId);
        
        if (isSuper)
        {
            return true;
        }
        else
        {
            AuthDAO dao = new AuthDAO();
            
            try
            {
                if (matched(dao.checkAccessableCpResource(resInfo)) != null)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            finally
            {
                if (dao != null)
                {
                    dao.close();
                }
            }
        }
    }
    
    /** The last row, when the user's folder rights on the rows (FILTER_STRING patterns, FILTER_CODE Y include, N exclude) take in its FILE_PATH as MapCRResRun reads them; else null. */
    private static HashMap matched(CacheResultSet rs) throws Exception
    {
        ArrayList include = new ArrayList();
        ArrayList exclude = new ArrayList();
        HashMap row = null;
        while (rs.next())
        {
            row = rs.getMap();
            ("Y".equals(rs.getString("FILTER_CODE")) ? include : exclude).add(rs.getString("FILTER_STRING"));
        }
        // An empty result leaves row null, so this returns null. Patterns come from every row, but
        // only the last row's FILE_PATH is tested.
        return row != null && FileManager.match((String) row.get("FILE_PATH"), include, exclude, true) ? row : null;
    }
    
    /** A file of a target server (RemoteSrcView, RemoteFileView): no user keeps a right on a server's files, so a super user only. */
    public boolean isAccessable(String ip, String filePath)
    {
        
        return isSuper;
    }
}
