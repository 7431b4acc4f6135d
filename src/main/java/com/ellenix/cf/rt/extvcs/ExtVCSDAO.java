/*
 * Data access object for external VCS records: each method runs one named query or update from the
 * ExtVCSManager query set, with the caller's map as its parameters. Updates return the int from
 * executeUpdate. The DBAssistant constructor lets the DAO be built on an assistant that another
 * object already holds.
 */
package com.ellenix.cf.rt.extvcs;

import com.ellenix.cf.rt.common.CFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class ExtVCSDAO extends CFCommonDAO {

	public static final String RCS_ID = "$Id: ExtVCSDAO.java,v 1.2 2019/12/13 00:47:31 devuser Exp $";

	public ExtVCSDAO() throws Exception {
		super();
	}
	
	public ExtVCSDAO(DBAssistant dba) throws Exception {
		super(dba);
	}
	
	public CacheResultSet getExtVCSList(HashMap param) throws Exception {
		return executeQuery("com.ellenix.cf.ExtVCSManager.findExtVCSList", param);
	}
	
	public int insert(HashMap param) throws Exception {
		return executeUpdate("com.ellenix.cf.ExtVCSManager.insert", param);
	}
	
	public int insertExtVCSMap(HashMap param) throws Exception {
		return executeUpdate("com.ellenix.cf.ExtVCSManager.insertExtVCSMap", param);
	}
	
	public int update(HashMap param) throws Exception {
		return executeUpdate("com.ellenix.cf.ExtVCSManager.update", param);
	}
	
	public int updateExtVCSMap(HashMap param) throws Exception {
		return executeUpdate("com.ellenix.cf.ExtVCSManager.updateExtVCSMap", param);
	}
	
	public int delete(HashMap param) throws Exception {
		return executeUpdate("com.ellenix.cf.ExtVCSManager.delete", param);
	}
	
	public int deleteExtVCSMap(HashMap param) throws Exception {
		return executeUpdate("com.ellenix.cf.ExtVCSManager.deleteExtVCSMap", param);
	}
	
	/**
	 * The four delete statements are separate methods so a caller can order them; ExtVCSManager
	 * removes version maps, versions and maps before the main record.
	 */
	public int deleteExtVCSVersion(HashMap param) throws Exception {
		return executeUpdate("com.ellenix.cf.ExtVCSManager.deleteExtVCSVersion", param);
	}
	
	public int deleteExtVCSVersionMap(HashMap param) throws Exception {
		return executeUpdate("com.ellenix.cf.ExtVCSManager.deleteExtVCSVersionMap", param);
	}
	


}
