/*
 * Data access for build object load records: each method runs one named query under
 * com.ellenix.site.dao.BuildObjectLoadDAO, with the caller's HashMap as parameters. The two
 * lookups return a CacheResultSet, while insert, update and delete go through executeUpdate and
 * return nothing.
 */
package com.ellenix.cf.rt.buildobject;

import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.express.server.db.CommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class BuildObjectLoadDAO extends CommonDAO {

    public BuildObjectLoadDAO() throws Exception
    {
    }

    public BuildObjectLoadDAO(DBAssistant dba) throws Exception
    {
        super(dba);
    }

    public CacheResultSet findObj(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLoadDAO.findObj";
        // Only this single-record lookup passes its result through
        // CFFieldCipherHelper.getCacheResultSet; findObjs below returns the query result
        // unchanged.
        return CFFieldCipherHelper.getCacheResultSet(executeQuery(queryId, inHash));
    }

    public CacheResultSet findObjs(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLoadDAO.findObjs";
        return executeQuery(queryId, inHash);
    }

    public void insert(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLoadDAO.insert";
        executeUpdate(queryId, inHash);
    }

    public void update(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLoadDAO.update";
        executeUpdate(queryId, inHash);
    }

    public void delete(HashMap inHash) throws Exception
    {
        String queryId = "com.ellenix.site.dao.BuildObjectLoadDAO.delete";
        executeUpdate(queryId, inHash);
    }
}
