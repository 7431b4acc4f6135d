/*
 * Customizes CommonLogin so that each user lookup runs a named DAO query and passes the resulting
 * CacheResultSet through CFFieldCipherHelper.getCacheResultSet before returning it, and so the
 * login user id can be recovered from the HTTP session.
 */
package com.ellenix.cf.auth;

import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.cf.util.DBHelper;
import com.itplus.common.dao.CuserDAO;
import com.itplus.common.server.user.impl.CommonLogin;

import java.util.HashMap;

import javax.servlet.http.HttpSession;

import jspeed.base.jdbc.CacheResultSet;

public class CFLoginImpl extends CommonLogin
{
    public CFLoginImpl() throws Exception
    {
        super();
    }

    public CFLoginImpl(HttpSession session) throws Exception
    {
        super(session);
    }

    protected CacheResultSet getCUserInfo(CuserDAO dao, HashMap param) throws  Exception
    {
        // Uses the caller's DAO; unlike getClusterLoginInfo, this method neither creates nor
        // releases it.
        CacheResultSet crs = dao.executeQuery("com.ellenix.cfclient.user.login", param);

        return CFFieldCipherHelper.getCacheResultSet(crs);
    }

    public Object getLoginUserId() throws Exception
    {
        Object obj = super.getLoginUserId();

        // Falls back to the session attribute LoginUserId only when the inherited lookup yields
        // null; getSession must return a session here.
        if (obj == null)
        {
            HttpSession session = getSession();
            return session.getAttribute("LoginUserId");
        }
        else
        {
            return obj;
        }
    }

    protected CacheResultSet getClusterLoginInfo(HashMap param) throws Exception {
        CuserDAO dao = null;

        try
        {
            dao = new CuserDAO();

            CacheResultSet crs = dao.executeQuery("com.ellenix.cfclient.user.login.byUserid", param);

            return CFFieldCipherHelper.getCacheResultSet(crs);

        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            // Releases the DAO this method opened, whether the query succeeds or throws.
            DBHelper.release(dao);
        }

    }
}
