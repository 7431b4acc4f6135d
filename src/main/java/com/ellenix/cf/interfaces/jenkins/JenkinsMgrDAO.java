/*
 * Maps each Jenkins job operation to one named query run through CFCommonDAO. Write methods return
 * the int from executeUpdate.
 */
package com.ellenix.cf.interfaces.jenkins;

import com.ellenix.cf.rt.common.CFCommonDAO;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class JenkinsMgrDAO extends CFCommonDAO {
    public static final String RCS_ID = "$Id: $";
    
	public JenkinsMgrDAO() throws Exception {
		super();
	}
	
	public JenkinsMgrDAO(DBAssistant dba) throws Exception {
		super(dba);
	}
	
	public CacheResultSet findById(HashMap map) throws Exception {
		return executeQuery("com.ellenix.cf.JenkinsMgr.findById", map );
	}

	/**
	 * Picks a separate query for Oracle major version 10, read from the connection's metadata;
	 * every other database or version uses the default query. The product name is lower-cased
	 * first, so any casing of Oracle matches.
	 */
	public CacheResultSet findJenkinsList(HashMap map) throws Exception {
		
	    Connection con = getConnection("com.ellenix.cf.JenkinsMgr.findJenkinsList");
	    
        // Get product info
        DatabaseMetaData dbmeta;
        dbmeta = con.getMetaData();
        
        if ((dbmeta.getDatabaseProductName().toLowerCase()).equals("oracle") && dbmeta.getDatabaseMajorVersion() == 10 ) {
            return executeQuery("com.ellenix.cf.JenkinsMgr.findJenkinsList10", map );
        } else {
            return executeQuery("com.ellenix.cf.JenkinsMgr.findJenkinsList", map ); 
        }	    
	}

	public CacheResultSet findJenkinsConnectList() throws Exception {
		return executeQuery("com.ellenix.cf.JenkinsMgr.findJenkinsConnectList" );
	}

	public int insert(HashMap map) throws Exception {
		return executeUpdate("com.ellenix.cf.JenkinsMgr.insert", map);
	}
	public int insertConnect(HashMap map) throws Exception {
		return executeUpdate("com.ellenix.cf.JenkinsMgr.insertConnect", map);
	}
	
	public int delete(HashMap map) throws Exception {
		return executeUpdate("com.ellenix.cf.JenkinsMgr.delete", map);
	}
	
	public int update(HashMap map) throws Exception {
		return executeUpdate("com.ellenix.cf.JenkinsMgr.update", map);
	}
	
	public int insertCollectMap(HashMap map) throws Exception {
		return executeUpdate("com.ellenix.cf.JenkinsMgr.insertCollectMap", map);
	}

	/**
	 * JenkinsMgr calls this before deleting a job and, with JOBNAME set to the old name, during an
	 * update.
	 */
	public int deleteCollectMap(HashMap map) throws Exception {
		return executeUpdate("com.ellenix.cf.JenkinsMgr.deleteCollectMap", map);
	}
	
}
