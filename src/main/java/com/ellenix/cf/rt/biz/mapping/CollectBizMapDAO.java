/*
 * Maps business ids to collect ids through named statements. Each method passes the caller's map
 * unchanged to the inherited executeQuery or executeUpdate with a constant key, and the class
 * holds no state of its own.
 */
package com.ellenix.cf.rt.biz.mapping;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class CollectBizMapDAO extends AbstractCFCommonDAO {
  public CollectBizMapDAO() throws Exception {
    super();
  }

  public CollectBizMapDAO(DBAssistant dba) throws Exception {
    super(dba);
  }

  public CacheResultSet findObj(HashMap inHash) throws Exception {
    return executeQuery("cf.biz.mapping.CollectBizMapDAO.findObj", inHash);
  }

  public CacheResultSet findObjs(HashMap inHash) throws Exception {
    return executeQuery("cf.biz.mapping.CollectBizMapDAO.findObjs", inHash);
  }

  public CacheResultSet getBizList(HashMap inHash) throws Exception {
    return executeQuery("cf.biz.mapping.CollectBizMapDAO.getBizList", inHash);
  }

  public int insert(HashMap inHash) throws Exception {
    return executeUpdate("cf.biz.mapping.CollectBizMapDAO.insert", inHash);
  }

  /**
   * Returns 0 without running any statement, so mapping rows change only through insert and
   * delete.
   */
  public int update(HashMap inHash) throws Exception {
    return 0;
  }

  public int delete(HashMap inHash) throws Exception {
    return executeUpdate("cf.biz.mapping.CollectBizMapDAO.delete", inHash);
  }
}
