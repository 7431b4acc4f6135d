/*
 * DAO for development source version records. Each method runs a named query, with the input map
 * as its parameters, through the base class's executeQuery or executeUpdate. The query ids are
 * used verbatim with the "cf.resoruces.DevVersionDAO" prefix. The second constructor passes a
 * given DBAssistant to the base class.
 */
package com.ellenix.cf.rt.resources;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

/**
 * 개발 소스 버전 정보 DAO
 */
public class DevVersionDAO extends AbstractCFCommonDAO {
	public DevVersionDAO() throws Exception {
		super();
	}
	
	public DevVersionDAO(DBAssistant dba) throws Exception {
		super(dba);
	}
	
	public CacheResultSet findObj(HashMap inHash) throws Exception {
		return executeQuery("cf.resoruces.DevVersionDAO.findObj", inHash);
	}

	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		return executeQuery("cf.resoruces.DevVersionDAO.findObjs", inHash);
	}

	public int insert(HashMap inHash) throws Exception {
		return executeUpdate("cf.resoruces.DevVersionDAO.insert", inHash);
	}

	public int update(HashMap inHash) throws Exception {
		return executeUpdate("cf.resoruces.DevVersionDAO.update", inHash);
	}

	public int delete(HashMap inHash) throws Exception {
		return executeUpdate("cf.resoruces.DevVersionDAO.delete", inHash);
	}

}
