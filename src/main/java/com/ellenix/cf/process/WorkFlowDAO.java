/*
 * Reads work records. findObj and findObjs each pass the caller's HashMap of parameters to
 * executeQuery under their own fixed query key. They return the CacheResultSet unconverted and do
 * not release it here.
 */
package com.ellenix.cf.process;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class WorkFlowDAO extends AbstractCFCommonDAO {
    public WorkFlowDAO() throws Exception {
    }

    /**
     * Use this constructor to run the DAO on an existing DBAssistant; the no-argument form passes
     * nothing to the parent class.
     */
    public WorkFlowDAO(DBAssistant dba) throws Exception {
        super(dba);
    }

    /* (non-Javadoc)
     * @see com.ellenix.cf.rt.common.AbstractCFCommonDAO#findObj(java.util.HashMap)
     */

    @Override
    public CacheResultSet findObj(HashMap inHash) throws Exception {
        // Single-record lookup by name only; how many rows come back depends on the mapped query,
        // not on this method.
        return executeQuery("cf.process.WorkDAO.findObj", inHash);
    }

    /* (non-Javadoc)
     * @see com.ellenix.cf.rt.common.AbstractCFCommonDAO#findObjs(java.util.HashMap)
     */

    @Override
    public CacheResultSet findObjs(HashMap inHash) throws Exception {
        return executeQuery("cf.process.WorkDAO.findObjs", inHash);
    }

    /* (non-Javadoc)
     * @see com.ellenix.cf.rt.common.AbstractCFCommonDAO#insert(java.util.HashMap)
     */

    @Override
    public int insert(HashMap inHash) throws Exception {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.ellenix.cf.rt.common.AbstractCFCommonDAO#update(java.util.HashMap)
     */

    @Override
    public int update(HashMap inHash) throws Exception {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.ellenix.cf.rt.common.AbstractCFCommonDAO#delete(java.util.HashMap)
     */

    @Override
    public int delete(HashMap inHash) throws Exception {
        return 0;
    }

}
