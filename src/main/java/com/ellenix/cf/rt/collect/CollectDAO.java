/*
 * Data access for collect definitions. Each method hands the map to the inherited executeQuery or
 * executeUpdate with a cf.collect.CollectDAO statement id named after the method. CollectManager
 * also calls the inherited getMaxId, begin, commit and executeUpdate with the notCollect id
 * directly on instances of this class.
 */
package com.ellenix.cf.rt.collect;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

/**
 * Collect
 */

public class CollectDAO extends AbstractCFCommonDAO {
	public CollectDAO() throws Exception {
		super();
	}

	/**
	 * Joins an existing DBAssistant so this DAO's statements can share that assistant's work.
	 */
	public CollectDAO(DBAssistant dba) throws Exception {
		super(dba);
	}

	public CacheResultSet findObj(HashMap inHash) throws Exception {
		return this.executeQuery("cf.collect.CollectDAO.findObj", inHash);
	}

	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		return this.executeQuery("cf.collect.CollectDAO.findObjs", inHash);
	}

	public int insert(HashMap inHash) throws Exception {
		return this.executeUpdate("cf.collect.CollectDAO.insert", inHash);
	}

	public int update(HashMap inHash) throws Exception {
		return this.executeUpdate("cf.collect.CollectDAO.update", inHash);
	}

	public int delete(HashMap inHash) throws Exception {
		return this.executeUpdate("cf.collect.CollectDAO.delete", inHash);
	}
}
