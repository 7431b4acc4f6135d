/*
 * Runs named queries for repository detail rows through the inherited executeQuery and
 * executeUpdate, passing each input map straight to one statement id. Only selectDetail,
 * selectDetails, deleteAll and insert reach the database. The generic findObj, findObjs, update
 * and delete overrides do nothing and return null or 0, so callers must use the specific methods.
 */
package com.ellenix.cf.rt.repository;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class RepositoryDetailDAO extends AbstractCFCommonDAO {
    public RepositoryDetailDAO() throws Exception {
        super();
    }
    public RepositoryDetailDAO(DBAssistant _dba) throws Exception {
        super(_dba);
    }
    public CacheResultSet selectDetail(HashMap _input) throws Exception {
        return executeQuery("cf.repository.RepositoryDetailDAO.selectDetail", _input);
    }
    public CacheResultSet selectDetails(HashMap _input) throws Exception {
        return executeQuery("cf.repository.RepositoryDetailDAO.selectDetails", _input);
    }
    /**
     * Runs the plural deleteDetails statement and returns the number of rows it affected.
     */
    public int deleteAll(HashMap _input) throws Exception {
        return executeUpdate("cf.repository.RepositoryDetailDAO.deleteDetails", _input);
    } @Override
    public int insert(HashMap _input) throws Exception {
        return executeUpdate("cf.repository.RepositoryDetailDAO.insertDetail", _input);
    } @Override
    public CacheResultSet findObj(HashMap _input) throws Exception {
        return null;
    } @Override
    public CacheResultSet findObjs(HashMap _input) throws Exception {
        return null;
    } @Override
    public int update(HashMap _input) throws Exception {
        return 0;
    } @Override
    public int delete(HashMap _input) throws Exception {
        return 0;
    }
}
