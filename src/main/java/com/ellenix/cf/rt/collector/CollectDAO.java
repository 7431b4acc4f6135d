package com.ellenix.cf.rt.collector;

import com.ellenix.cf.rt.repository.RepositoryDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;

/**
 * The repository DAO (updateCollectResult and the rest) plus the gathered sources of object
 * audits (queries in sql/collector.xml).
 */
public class CollectDAO extends RepositoryDAO {

	public CollectDAO() throws Exception {
		super();
	}

	/**
	 * Called before addGetherSrc, so a gather's list is rewritten in full rather than merged.
	 */
	public int deleteGetherSrc(HashMap inHash) throws Exception {
		return executeUpdate("cf.collector.CollectDAO.deleteGetherSrc", inHash);
	}

	/** Queues one source row (COLLECT_ID, SPATH, SNAME, CHECKSUM); executeBatch sends the rest. */
	public void addGetherSrc(HashMap inHash) throws Exception {
		addBatch("cf.collector.CollectDAO.insertGetherSrc", inHash, 100);
	}

	public CacheResultSet findGetherSrcList(HashMap inHash) throws Exception {
		return executeQuery("cf.collector.CollectDAO.findGetherSrcList", inHash);
	}

	public CacheResultSet findGetherFilter(HashMap inHash) throws Exception {
		return executeQuery("cf.collector.CollectDAO.findGetherFilter", inHash);
	}
}
