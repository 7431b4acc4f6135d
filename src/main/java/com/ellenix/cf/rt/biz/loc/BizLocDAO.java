/*
 * Gives business-location data access a fixed set of named statements. Every method passes the
 * caller's map unchanged to the inherited executeQuery or executeUpdate along with a constant key,
 * and returns what that call returns. Queries come back as a CacheResultSet and updates as an int.
 * Besides the location row itself, the keys cover its group code and its filter entries. The class
 * keeps no state of its own, so transactions and connections are whatever the superclass and
 * callers set up.
 */
package com.ellenix.cf.rt.biz.loc;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class BizLocDAO extends AbstractCFCommonDAO {
    public BizLocDAO() throws Exception {
        super();
    }

    /**
     * Builds on an existing DBAssistant, which lets BizLocMgr.deleteWithChild run these statements
     * inside a caller's open transaction.
     */
    public BizLocDAO(DBAssistant dba) throws Exception {
        super(dba);
    }

    public CacheResultSet findObj(HashMap inHash) throws Exception {
        return executeQuery("cf.biz.loc.BizLocDAO.findObj", inHash);
    }

    public CacheResultSet findObjs(HashMap inHash) throws Exception {
        return executeQuery("cf.biz.loc.BizLocDAO.findObjs", inHash);
    }

    public int insert(HashMap inHash) throws Exception {
        return executeUpdate("cf.biz.loc.BizLocDAO.insert", inHash);
    }

    public int insertWithPrimaryKey(HashMap inHash) throws Exception {
        return executeUpdate("cf.biz.loc.BizLocDAO.insertWithPrimaryKey", inHash);
    }

    public int update(HashMap inHash) throws Exception {
        return executeUpdate("cf.biz.loc.BizLocDAO.update", inHash);
    }

    public int delete(HashMap inHash) throws Exception {
        return executeUpdate("cf.biz.loc.BizLocDAO.delete", inHash);
    }

    public int updateBizLocGrpCd(HashMap inHash) throws Exception {
        return executeUpdate("cf.biz.loc.BizLocDAO.updateBizLocGrpCd", inHash);
    }

    /**
     * Used by BizLocMgr.deleteBizLocGrpCd right after deleteBizLocGrpCdInfo, in the same
     * transaction.
     */
    public int updateBizLocGrpCdIsNull(HashMap inHash) throws Exception {
        return executeUpdate("cf.biz.loc.BizLocDAO.updateBizLocGrpCdIsNull", inHash);
    }

    public int insertUpdateBizLocGrpCd(HashMap inHash) throws Exception {
        return executeUpdate("cf.biz.loc.BizLocDAO.insertUpdateBizLocGrpCd", inHash);
    }

    public int deleteBizLocGrpCdInfo(HashMap inHash) throws Exception {
        return executeUpdate("cf.biz.loc.BizLocDAO.deleteBizLocGrpCdInfo", inHash);
    }

    public int insertBizLocFilter(HashMap inHash) throws Exception {
        return executeUpdate("cf.biz.loc.BizLocDAO.insertBizLocFilter", inHash);
    }

    public int deleteBizLocFilter(HashMap inHash) throws Exception {
        return executeUpdate("cf.biz.loc.BizLocDAO.deleteBizLocFilter", inHash);
    }

    public CacheResultSet findBizLocFilter(HashMap inHash) throws Exception {
        return executeQuery("cf.biz.loc.BizLocDAO.findBizLocFilter", inHash);
    }
}
