/*
 * Maps build records to named queries: each method passes its parameter map to the inherited
 * executeQuery or executeUpdate under a cf.build.BuildDAO key. The SQL text is looked up by that
 * key, not written here. The insert, update and delete methods return the int that executeUpdate
 * reports.
 */
package com.ellenix.cf.rt.build;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class BuildDAO extends AbstractCFCommonDAO {
  
  public BuildDAO()throws Exception{
    super();
  }
  
  public BuildDAO(DBAssistant dba) throws Exception{
    super(dba);
  }
  
  public CacheResultSet findObj(HashMap inHash) throws Exception{
    return executeQuery("cf.build.BuildDAO.findObj", inHash);
  }
  
  public CacheResultSet findObjs(HashMap inHash) throws Exception{
    return executeQuery("cf.build.BuildDAO.findObjs", inHash);
  }
  
  public int insert(HashMap inHash) throws Exception{
    return executeUpdate("cf.build.BuildDAO.insert", inHash);
  }

  public int update(HashMap inHash) throws Exception{
    return executeUpdate("cf.build.BuildDAO.update", inHash);
  }
  
  public int delete(HashMap inHash) throws Exception{
    return executeUpdate("cf.build.BuildDAO.delete", inHash);
  }
}
