/*
 * Data access for build object load map records: each method runs one named query under
 * com.ellenix.site.dao.BuildObjectLoadMapDAO, with the caller's HashMap as parameters. The two
 * lookups return a CacheResultSet, and the four write methods return nothing.
 */
package com.ellenix.cf.rt.buildobject;

import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.express.server.db.CommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class BuildObjectLoadMapDAO extends CommonDAO {

    public BuildObjectLoadMapDAO() throws Exception
    {
    }

    public BuildObjectLoadMapDAO(DBAssistant dba) throws Exception
    {
        super(dba);
    }

    public CacheResultSet findObj(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLoadMapDAO.findObj";
        return executeQuery(queryId, inHash);
    }

    public CacheResultSet findObjs(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLoadMapDAO.findObjs";
        // Here the list lookup, not findObj, goes through CFFieldCipherHelper.getCacheResultSet,
        // the reverse of BuildObjectLoadDAO, where only findObj does.
        return CFFieldCipherHelper.getCacheResultSet(executeQuery(queryId, inHash));
    }

    public void insert(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLoadMapDAO.insert";
        executeUpdate(queryId, inHash);
    }

    public void update(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLoadMapDAO.update";
        executeUpdate(queryId, inHash);
    }

    public void delete(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLoadMapDAO.delete";
        executeUpdate(queryId, inHash);
    }

    public void deleteByUserId(HashMap inHash) throws Exception
    {
        // A separate deletion query keyed by user ID, alongside the generic delete above.
        String queryId = "com.ellenix.site.dao.BuildObjectLoadMapDAO.deleteByUserId";
        executeUpdate(queryId, inHash);
    }

}
