/*
 * Writes deploy-group result rows through two named queries, insert and update, each returning the
 * affected row count.
 */
package com.ellenix.cf.rt.deploy;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class DeployGroupResultDAO  extends AbstractCFCommonDAO {

	public DeployGroupResultDAO() throws Exception {
	}
	
	public DeployGroupResultDAO(DBAssistant dba) throws Exception {
		super(dba);
	}

	@Override
	public int insert(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployGroupResultDAO.insert", inHash);
	}

	@Override
	public int update(HashMap inHash) throws Exception {
		return executeUpdate("cf.deploy.DeployGroupResultDAO.update", inHash);
	}

	
	/**
	 * delete, findObj and findObjs are stubs returning 0 or null, so this class serves no reads or
	 * deletes of group results.
	 */
	@Override
	public int delete(HashMap inHash) throws Exception {
		
		return 0;
	}

	@Override
	public CacheResultSet findObj(HashMap inHash) throws Exception {
		
		return null;
	}

	@Override
	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		
		return null;
	}

}
