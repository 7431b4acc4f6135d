/*
 * Data access for code groups, built the same way as CodeDAO. findObj, findObjs, insert, update
 * and delete each pass the map to the inherited executeQuery or executeUpdate with a statement id
 * of cf.code.CodeGroupDAO followed by the method name.
 */
package com.ellenix.cf.rt.code;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

/**
 * Code Group Manage Class
 * 
 */
public class CodeGroupDAO extends AbstractCFCommonDAO {
	public CodeGroupDAO() throws Exception {
		super();
	}

	/**
	 * Sharing a DBAssistant lets these statements run together with another DAO on the same
	 * assistant, as CollectManager does with its DAOs.
	 */
	public CodeGroupDAO(DBAssistant dba) throws Exception {
		super(dba);
	}

	public CacheResultSet findObj(HashMap inHash) throws Exception {
		return this.executeQuery("cf.code.CodeGroupDAO.findObj", inHash);
	}

	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		return this.executeQuery("cf.code.CodeGroupDAO.findObjs", inHash);
	}

	public int insert(HashMap inHash) throws Exception {
		return this.executeUpdate("cf.code.CodeGroupDAO.insert", inHash);
	}

	public int update(HashMap inHash) throws Exception {
		return this.executeUpdate("cf.code.CodeGroupDAO.update", inHash);
	}

	public int delete(HashMap inHash) throws Exception {
		return this.executeUpdate("cf.code.CodeGroupDAO.delete", inHash);
	}
}
