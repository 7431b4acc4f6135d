package com.ellenix.cf.auth;

import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.web.CFAppInit;

import java.math.BigDecimal;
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
        resInfo.put("SRC_ID", srcId);
        resInfo.put("USER_ID", userId);
        
        if (isSuper)
        {
            resInfo.putAll(DBHelper.cacheResultSet2HashMap(CFAppInit.getResourceManager().findResource(resInfo)));
            
            return true;
        }
        else
        {
            AuthDAO dao = new AuthDAO();
            
            try
            {
                CacheResultSet rs = dao.checkAccessableResource(resInfo);
                
                if (rs.next())
                {
                    resInfo.putAll(rs.getMap());
                    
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
                CacheResultSet rs = dao.checkAccessableCpResource(resInfo);
                
                if (rs.next())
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
    
    
    public boolean isAccessable(String ip, String filePath)
    {
        
        return true;
    }
}
