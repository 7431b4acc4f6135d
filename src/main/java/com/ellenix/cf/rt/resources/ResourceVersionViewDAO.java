/*
 * Groups the queries and updates on the resource version view. These cover lookups by instance id,
 * system type, path, deploy unit and send location, deletes and status updates, and
 * deployed-history maintenance. Nearly every method forwards the caller's map to a named query
 * under the com.ellenix.cf.ResourceVersionView prefix. A few first render the SQL with
 * QueryService.getSQL using the same map and then execute that text under the key. Two methods
 * queue statements with addBatch instead of running them. The generic CRUD overrides do not touch
 * the database.
 */
package com.ellenix.cf.rt.resources;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;

public class ResourceVersionViewDAO extends AbstractCFCommonDAO {

	/**
	 * Version-control keyword string; nothing in the class reads it.
	 */
	public static final String RCS_ID = "$Id: ResourceVersionViewDAO.java,v 1.15 2018/09/28 01:35:39 devuser Exp $";

	public ResourceVersionViewDAO() throws Exception {
		super();
	}

	public ResourceVersionViewDAO(DBAssistant dba) throws Exception {
		super(dba);
	}

	/**
	 * findObj and findObjs return null without querying, so a caller using the generic finders
	 * must check for null.
	 */
	@Override
	public CacheResultSet findObj(HashMap inHash) throws Exception {
		return null;
	}

	@Override
	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		return null;
	}

	/**
	 * insert and update report 0 and delete reports 1, all without running SQL, so row counts from
	 * these calls are constants.
	 */
	@Override
	public int insert(HashMap inHash) throws Exception {
		return 0;
	}

	@Override
	public int update(HashMap inHash) throws Exception {
		return 0;
	}

	@Override
	public int delete(HashMap inHash) throws Exception {
		return 1;
	}

	/**
	 * Like the other finders below, returns the CacheResultSet directly and leaves releasing it to
	 * the caller.
	 */
	public CacheResultSet findResourceCrMapByInstId(HashMap inHash) throws Exception {
		return executeQuery("com.ellenix.cf.ResourceVersionView.findResourceCrMapByInstId", inHash);
	}

	public int deleteByInstIdNSysType(HashMap inHash) throws Exception {
		return executeUpdate("com.ellenix.cf.ResourceVersionView.deleteByInstIdNSysType", inHash);
	}

	public int deleteByInstIdNResId(HashMap inHash) throws Exception {
		return executeUpdate("com.ellenix.cf.ResourceVersionView.deleteByInstIdNResId", inHash);
	}

	public int deleteByInstId(HashMap inHash) throws Exception {
		return executeUpdate("com.ellenix.cf.ResourceVersionView.deleteByInstId", inHash);
	}

	public int deleteResourceVersionViewByInstIdNResIds(HashMap inHash) throws Exception {
		// Renders the template with inHash before executing it, the same way ResourceFinder's
		// dynamic finder does, so the statement text can depend on the map's contents.
		return executeUpdate("com.ellenix.cf.ResourceVersionView.deleteByInstIdNResIds", QueryService.getInstance().getSQL("com.ellenix.cf.ResourceVersionView.deleteByInstIdNResIds", inHash), inHash);
	}
	
	public CacheResultSet findCollectResourceBySysType(HashMap inHash) throws Exception {
		return executeQuery("com.ellenix.cf.ResourceVersionView.findCollectResourceBySysType", inHash);
	}
	
	public CacheResultSet findCollectResourceBySysTypeExceptDiscard(HashMap inHash) throws Exception {
		return executeQuery("com.ellenix.cf.ResourceVersionView.findCollectResourceBySysTypeExceptDiscard", inHash);
	}
	
	public CacheResultSet findCollectResourceBySysTypeNApplyDt(HashMap inHash) throws Exception {
		return executeQuery("com.ellenix.cf.ResourceVersionView.findCollectResourceBySysTypeNApplyDt", inHash);
	}
	
	public int updateChangeReasonByInstId(HashMap map) throws Exception {
		return executeUpdate("com.ellenix.cf.ResourceVersionView.updateChangeReasonByInstId", map);
	}
	
	public CacheResultSet findCollectResourceBySysTypeNSPath(HashMap inHash) throws Exception {
		return executeQuery("com.ellenix.cf.ResourceVersionView.findCollectResourceBySysTypeNSPath", inHash);
	}
	
	public CacheResultSet findCollectResourceBySysTypeNInstId(HashMap map) throws Exception {
		// Same two steps: getSQL with the map, then executeQuery with the key, the rendered text
		// and the map.
		String sql = QueryService.getInstance().getSQL("com.ellenix.cf.ResourceVersionView.findCollectResourceBySysTypeNInstId", map);
		return executeQuery("com.ellenix.cf.ResourceVersionView.findCollectResourceBySysTypeNInstId", sql, map) ;
	}
	
	public CacheResultSet findCollectResourceByInstId(HashMap map) throws Exception {
		String sql = QueryService.getInstance().getSQL("com.ellenix.cf.ResourceVersionView.findCollectResourceByInstId", map);
		return executeQuery("com.ellenix.cf.ResourceVersionView.findCollectResourceByInstId", sql, map) ;
	}
	
	public CacheResultSet findLatestSysTypeResourceForSvnCommit(HashMap map) throws Exception {
		return executeQuery("com.ellenix.cf.ResourceVersionView.findLatestSysTypeResourceForSvnCommit", map);
	}
	
	public CacheResultSet findResourceForCRClose(HashMap inHash) throws Exception {
		String sql = QueryService.getInstance().getSQL("com.ellenix.cf.ResourceVersionView.findResourceForCRClose", inHash);
		return executeQuery("com.ellenix.cf.ResourceVersionView.findResourceForCRClose", sql, inHash);
	}
	
	public CacheResultSet getChangeSetForSend(HashMap inHash) throws Exception {
		return executeQuery("com.ellenix.cf.ResourceVersionView.getChangeSetForSend", inHash);
	}
	
	public int deleteResourceVersionViewByCollectIdNSysType(HashMap map) throws Exception {
		return executeUpdate("com.ellenix.cf.ResourceVersionView.deleteResourceVersionViewByCollectIdNSysType", map);
	}
	
	public CacheResultSet findNotResourceVersinViewResource(HashMap map) throws Exception {
		return executeQuery("com.ellenix.cf.ResourceVersionView.findNotResourceVersinViewResource", map);
	}
	
	/**
	 * The only finder without parameters; it runs its key with no map.
	 */
	public CacheResultSet findVersionViewForBackup() throws Exception {
		return executeQuery("com.ellenix.cf.ResourceVersionView.findVersionViewForBackup");
	}
	
	public int updateStatus(HashMap map) throws Exception {
		return executeUpdate("com.ellenix.cf.ResourceVersionView.updateStatus", map);
	}
	
	/**
	 * Adds the statement to the inherited batch with size instead of executing it, so no row count
	 * comes back from this call.
	 */
	public void insertUpdateVersionDeployedHist(HashMap map, int size) throws Exception {
		this.addBatch("com.ellenix.cf.ResourceVersionView.saveVersionDeployedHist", map, size);
	}
	
	public int deleteUpperVersionDeployedHist(HashMap map) throws Exception {
		return executeUpdate("com.ellenix.cf.ResourceVersionView.deleteUpperVersionDeployedHist", map);
	}
	
	/**
	 * Same batching as insertUpdateVersionDeployedHist, with count as the third addBatch argument.
	 */
	public void deleteVersionRollbackDeployedHist(HashMap map, int count) throws Exception {
		this.addBatch("com.ellenix.cf.ResourceVersionView.deleteVersionRollbackDeployedHist", map, count);
	}
	
	public int deleteVersionRollbackDeployedDiscardHist(HashMap map) throws Exception {
		return executeUpdate("com.ellenix.cf.ResourceVersionView.deleteVersionRollbackDeployedDiscardHist", map);
	}
	
	public CacheResultSet findVirginDeployResList(HashMap inHash) throws Exception {
		return executeQuery("com.ellenix.cf.ResourceVersionView.findVirginDeployResList", inHash);
	}
	
	public CacheResultSet findLastVersionBySysType(HashMap inHash) throws Exception {
		return executeQuery("com.ellenix.cf.ResourceVersionView.findLastVersionBySysType", inHash);
	}
	
	public CacheResultSet findPreviousVersionBySysType(HashMap inHash) throws Exception {
		return executeQuery("com.ellenix.cf.ResourceVersionView.findPreviousVersionBySysType", inHash);
	}
	
	public CacheResultSet getResListByRepSendLocId(HashMap map) throws Exception
	{
		return executeQuery("com.ellenix.cf.ResourceVersionView.getResListByRepSendLocId", map);
	}
	
	public CacheResultSet findCompareListByInstId(HashMap map) throws Exception
	{
		return executeQuery("com.ellenix.cf.ResourceVersionView.findCompareListByInstId",map);
	}
	
	public CacheResultSet findLastVersionsByDeployUnitId(HashMap map) throws Exception
	{
		return executeQuery("com.ellenix.cf.ResourceVersionView.findLastVersionsByDeployUnitId",map);
	}
	
	public CacheResultSet findDeployedUpperVersion(HashMap map) throws Exception {
		return executeQuery("com.ellenix.cf.ResourceVersionView.findDeployedUpperVersion",map);
	}
}
