/*
 * Data access for single codes. Each method hands the map as parameters to the inherited
 * executeQuery or executeUpdate under a statement id made of cf.code.CodeDAO and the method name.
 * The find methods return a CacheResultSet, while insert, update and delete return the int from
 * executeUpdate.
 */
package com.ellenix.cf.rt.code;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

/**
 * Code Manage Class
 * 
 */
public class CodeDAO extends AbstractCFCommonDAO {
	public CodeDAO() throws Exception {
		super();
	}

	/**
	 * Takes an existing DBAssistant so this DAO's statements run on another DAO's assistant.
	 */
	public CodeDAO(DBAssistant dba) throws Exception {
		super(dba);
	}

	public CacheResultSet findObj(HashMap inHash) throws Exception {
		return this.executeQuery("cf.code.CodeDAO.findObj", inHash);
	}

	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		return this.executeQuery("cf.code.CodeDAO.findObjs", inHash);
	}

	public int insert(HashMap inHash) throws Exception {
		return this.executeUpdate("cf.code.CodeDAO.insert", inHash);
	}

	public int update(HashMap inHash) throws Exception {
		return this.executeUpdate("cf.code.CodeDAO.update", inHash);
	}

	public int delete(HashMap inHash) throws Exception {
		return this.executeUpdate("cf.code.CodeDAO.delete", inHash);
	}
}
