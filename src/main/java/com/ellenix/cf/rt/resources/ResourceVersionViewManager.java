/*
 * Records, per system type, which version of each resource of an instance (INST_ID) is in view,
 * and reads those version-view rows back for collection, synchronization, comparison and
 * deployment history. Write methods place the chosen system types under the key
 * __VERSION_VIEW_SYS_TYPE in the caller's HashMap, private helpers read that array and loop over
 * each type, and the public method removes the key afterwards. Methods taking a DBAssistant run on
 * the caller's connection and do not commit here, while createResourceVersionView opens its own
 * DAO and commits and rolls back itself. Before rows are deleted, validVersionView and
 * validExistLowerVersionView query for blocking rows and throw an Exception whose message lists
 * them.
 */
package com.ellenix.cf.rt.resources;

import com.ellenix.cf.rt.repository.RepositoryDAO;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.express.server.dao.MCommonDAOSingle;
import com.ellenix.express.server.helper.MessageHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.property.PropertyService;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;
import jspeed.base.util.StringHelper;

/**
 * Holds no state beyond the singleton; methods work on the caller's HashMap and write keys into it
 * (SYS_TYPE, LANG, RES_ID_IN, PATH, SLASH_COUNT and others), so after a call those keys hold the
 * values the method last set.
 */
public class ResourceVersionViewManager
{
	public static final String RCS_ID = "$Id: ResourceVersionViewManager.java,v 1.23 2019/03/15 05:56:40 devuser Exp $";

	/**
	 * Created eagerly when the class loads; synchronizeByVersionView also reaches the finder
	 * methods through getInstance.
	 */
	private static ResourceVersionViewManager singleton = new ResourceVersionViewManager();

	public static ResourceVersionViewManager getInstance()
	{
		return singleton;
	}

	/**
	 * Expands each resource row that findResourceCrMapByInstId returns for the instance into one
	 * insert per system type listed under __VERSION_VIEW_SYS_TYPE, all queued with addBatch. The
	 * count given to addBatch is the total number of inserts queued: 5 rows and 2 system types
	 * give 10.
	 */
	private void insertByInstIdNSysType(ResourceVersionViewDAO dao, HashMap inHash) throws Exception
	{
		try
		{
			String[] sysType = (String[]) inHash.get("__VERSION_VIEW_SYS_TYPE");
			ResourceDAO resDAO = new ResourceDAO(dao.getDBAssistant());

			CacheResultSet crs = dao.findResourceCrMapByInstId(inHash);
			int count = crs.getRowCount() * sysType.length;

			IResourceManager resourceMgr = CFAppInit.getResourceManager();
			while (crs.next())
			{
				HashMap m = (HashMap) crs.getMap();
				// CHG_TYPE is kept only when isChgTypeD or isChgTypeR accepts the row; any other
				// value is blanked, so the inserted row carries an empty change type.
				if (!(resourceMgr.isChgTypeD(m) || resourceMgr.isChgTypeR(m)))
				{
					m.put("CHG_TYPE", "");
				}
				for (String s : sysType)
				{
					// A shallow copy per system type, so each queued insert gets its own SYS_TYPE
					// and the inner loop does not modify the row map.
					HashMap clone = (HashMap) m.clone();
					clone.put("SYS_TYPE", s);
					dao.addBatch("com.ellenix.cf.ResourceVersionView.insert", clone, count);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	/**
	 * Writes the version-view row of the single resource described by inHash for each listed
	 * system type, executing each statement at once instead of batching. The change type is
	 * decided once, before the loop, with the same D/R rule as the batch insert.
	 */
	private void insertByInstIdNResId(ResourceVersionViewDAO dao, HashMap inHash) throws Exception
	{
		try
		{
			String[] sysType = (String[]) inHash.get("__VERSION_VIEW_SYS_TYPE");

			IResourceManager resourceMgr = CFAppInit.getResourceManager();
			String chgType = (String) inHash.get("CHG_TYPE");
			if (!(resourceMgr.isChgTypeD(inHash) || resourceMgr.isChgTypeR(inHash)))
			{
				chgType = "";
			}

			for (String s : sysType)
			{
				HashMap clone = (HashMap) inHash.clone();
				clone.put("CHG_TYPE", chgType);
				clone.put("SYS_TYPE", s);

				// An empty change type uses the plain insert statement; a kept D or R change type
				// uses insertBySelVuid with the same copied parameters.
				if (StringHelper.isNull(chgType))
				{
					dao.executeUpdate("com.ellenix.cf.ResourceVersionView.insert", clone);
				}
				else
				{
					dao.executeUpdate("com.ellenix.cf.ResourceVersionView.insertBySelVuid", clone);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	/**
	 * Validates and then deletes the instance's rows one system type at a time. With
	 * checkVersionValid true (cancel path) validVersionView runs for every type; with false (save
	 * path) it runs only for type T, while validExistLowerVersionView runs for every type. A
	 * failure for a later type throws after the deletes for earlier types were already issued on
	 * the caller's connection.
	 */
	private void deleteByInstIdNSysType(ResourceVersionViewDAO dao, HashMap inHash, boolean checkVersionValid) throws Exception
	{
		try
		{
			String[] sysType = (String[]) inHash.get("__VERSION_VIEW_SYS_TYPE");

			// One copy is reused for all types, so SYS_TYPE, RES_ID_IN and the other keys set
			// during validation stay out of the caller's map.
			HashMap m = (HashMap) inHash.clone();
			for (String s : sysType)
			{
				m.put("SYS_TYPE", s);

				if (checkVersionValid || "T".equals(s))
				{
					validVersionView(dao, m, null);
				}
				if (!checkVersionValid)
				{
					validExistLowerVersionView(dao, m);
				}
				dao.deleteByInstIdNSysType(m);
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	// Throws when upper versions exist or resources are still checked out.
	private void validVersionView(ResourceVersionViewDAO dao, HashMap m, String[] resId) throws Exception
	{
		// Offending rows become lines such as "[DocNo.12] /src/A.java 3" for upper versions and
		// "[DocNo.12] /src/A.java" for checked-out resources.
		StringBuffer invalidResource = new StringBuffer();
		StringBuffer chkoutResource = new StringBuffer();
		// RES_ID_IN narrows the check to the given resources; with null resId it is reset to an
		// empty string, which also clears a value left on the same map by an earlier call.
		if (resId != null)
		{
			m.put("RES_ID_IN", ResIdHelper.getInConditionCommaResIds(Arrays.asList(resId), "A.RES_ID", true));
		}
		else
		{
			m.put("RES_ID_IN", "");
		}
		// The SQL text is generated from m by QueryService before execution, so RES_ID_IN shapes
		// the statement itself, not only its bound values.
		CacheResultSet crs = dao.executeQuery("com.ellenix.cf.ResourceVersionView.validVersionView"
				, QueryService.getInstance().getSQL("com.ellenix.cf.ResourceVersionView.validVersionView", m)
				, m);

		while (crs.next())
		{
			// A TYPE of UPPER goes to the upper-version list; any other TYPE value is treated as a
			// checked-out resource.
			if (crs.getString("TYPE").equals("UPPER"))
			{
				invalidResource.append("[DocNo." + crs.getString("INST_ID") + "] " + crs.getString("RES_PATH_NAME") + " " + crs.getString("VERSION") + "\n");
			}
			else
			{				
				chkoutResource.append("[DocNo." + crs.getString("INST_ID") + "] " + crs.getString("RES_PATH_NAME") + "\n");
			}
		}

		String returnStr = "";
		if (invalidResource.length() > 0)
		{
			// The message for the key is resolved in the language under LANG and followed by a
			// blank line and the collected lines.
			returnStr = MessageHelper.getInstance().getMessage("B108", (String) m.get("LANG")) + "\n\n" + invalidResource.toString();
		}

		if (chkoutResource.length() > 0)
		{
			// Appended after the upper-version section, so one exception can report both kinds of
			// rows.
			returnStr = returnStr + MessageHelper.getInstance().getMessage("B037", (String) m.get("LANG")) + "\n\n" + chkoutResource.toString();
		}

		if (!StringHelper.isNull(returnStr))
		{
			throw new Exception(returnStr);
		}
	}
	
	/**
	 * Throws when the validExistLowerVersionView query returns any row, listing each with its
	 * version under the message for key B056; an empty result passes. Only the save path of
	 * deleteByInstIdNSysType calls it.
	 */
	private void validExistLowerVersionView(ResourceVersionViewDAO dao, HashMap m) throws Exception
	{
		StringBuffer notExistLowerVersionView = new StringBuffer();
		CacheResultSet crs = dao.executeQuery("com.ellenix.cf.ResourceVersionView.validExistLowerVersionView"
				, QueryService.getInstance().getSQL("com.ellenix.cf.ResourceVersionView.validExistLowerVersionView", m)
				, m);

		while (crs.next())
		{
			notExistLowerVersionView.append("[DocNo." + crs.getString("INST_ID") + "] " + crs.getString("RES_PATH_NAME") + " " + crs.getString("VERSION") + "\n");
		}

		String returnStr = "";
		if (notExistLowerVersionView.length() > 0)
		{
			returnStr = MessageHelper.getInstance().getMessage("B056", (String) m.get("LANG")) + "\n\n" + notExistLowerVersionView.toString();
		}

		if (!StringHelper.isNull(returnStr))
		{
			throw new Exception(returnStr);
		}
	}
	/**
	 * Deletes the single resource's rows for each listed system type, reusing one copy so the
	 * caller's SYS_TYPE is left untouched.
	 */
	private void deleteByInstIdNResId(ResourceVersionViewDAO dao, HashMap inHash) throws Exception
	{
		try
		{
			String[] sysType = (String[]) inHash.get("__VERSION_VIEW_SYS_TYPE");

			HashMap m = (HashMap) inHash.clone();
			for (String s : sysType)
			{
				m.put("SYS_TYPE", s);
				dao.deleteByInstIdNResId(m);
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	/**
	 * Checks every configured system type (the first column of each cf.system.type property row)
	 * before deleting anything, so a failing check for any type leaves all rows in place. The one
	 * deleteByInstId call then runs with the caller's map, where SYS_TYPE holds the last
	 * configured type. Messages use the session language from SESS_LANG_TYPE.
	 */
	public void deleteByInstId(DBAssistant dba, HashMap inHash) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO(dba);

			String[][] properties = PropertyService.getInstance().getPropertyList("cf.system.type");

			ArrayList<String> validResId = new ArrayList<String>();
			for (int i = 0; i < properties.length; ++i)
			{
				inHash.put("SYS_TYPE", properties[i][0]);
				inHash.put("LANG", inHash.get("SESS_LANG_TYPE"));
				validVersionView(dao, inHash, null);
			}
			dao.deleteByInstId(inHash);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	/**
	 * With no system types given, every configured type is validated and its rows deleted, and
	 * nothing is inserted. With types given, their rows are validated, deleted and rebuilt from
	 * the instance's resource mapping, and when R is among them the instance's change reason is
	 * set to code 9000 through a temporary CHANGE_REASON_CODE key.
	 */
	public void saveResourceVersionView(DBAssistant dba, HashMap inHash, String[] actVersonViewSysType) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO(dba);

			if (actVersonViewSysType == null || actVersonViewSysType.length == 0)
			{
				String[][] properties = PropertyService.getInstance().getPropertyList("cf.system.type");

				String[] sysTypeList = new String[properties.length];
				for (int i = 0; i < properties.length; ++i)
				{
					sysTypeList[i] = properties[i][0];
				}
				inHash.put("__VERSION_VIEW_SYS_TYPE", sysTypeList);
				deleteByInstIdNSysType(dao, inHash, false);
			}
			else
			{
				inHash.put("__VERSION_VIEW_SYS_TYPE", actVersonViewSysType);

				deleteByInstIdNSysType(dao, inHash, false);
				insertByInstIdNSysType(dao, inHash);

				if (Arrays.asList(actVersonViewSysType).contains("R"))
				{
					inHash.put("CHANGE_REASON_CODE", "9000");
					dao.updateChangeReasonByInstId(inHash);
					inHash.remove("CHANGE_REASON_CODE");
				}
			}

			// Removal happens on the success path only; when an exception propagates, the array
			// stays under __VERSION_VIEW_SYS_TYPE in the caller's map.
			inHash.remove("__VERSION_VIEW_SYS_TYPE");
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
	}


	/**
	 * Sets the change reason to code 1000 when R is listed, then validates and deletes each listed
	 * type with full validation. The reason update is issued before validation, so after a
	 * validation failure it remains for the caller's transaction to keep or roll back. An empty
	 * array does nothing; a null array fails with NullPointerException at the length check.
	 */
	public void cancelResourceVersionView(DBAssistant dba, HashMap inHash, String[] actVersonViewSysType) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			if (actVersonViewSysType.length > 0)
			{
				inHash.put("__VERSION_VIEW_SYS_TYPE", actVersonViewSysType);
				dao = new ResourceVersionViewDAO(dba);

				if (Arrays.asList(actVersonViewSysType).contains("R"))
				{
					inHash.put("CHANGE_REASON_CODE", "1000");
					dao.updateChangeReasonByInstId(inHash);
					inHash.remove("CHANGE_REASON_CODE");					
				}

				deleteByInstIdNSysType(dao, inHash, true);
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
		finally
		{
			// Done in finally, so the marker key is cleared even when validation throws.
			inHash.remove("__VERSION_VIEW_SYS_TYPE");
		}
	}

	/**
	 * Validates the given resources for every configured system type, then deletes their
	 * version-view rows for the instance in one statement; the first failing type throws before
	 * the delete.
	 */
	public void cancelResourceVersionViewByInstIdNResIds(DBAssistant dba, String instId, String[] resId, String lang) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO(dba);

			HashMap inHash = new HashMap();
			inHash.put("INST_ID", instId);

			String[][] properties = PropertyService.getInstance().getPropertyList("cf.system.type");

			ArrayList<String> validResId = new ArrayList<String>();
			for (int i = 0; i < properties.length; ++i)
			{
				inHash.put("SYS_TYPE", properties[i][0]);
				inHash.put("LANG", lang);
				validVersionView(dao, inHash, resId);
			}
			// validVersionView left an A.RES_ID condition in RES_ID_IN; the delete gets a RES_ID
			// condition built with the other helper flag, so this overwrite must follow the
			// validation loop.
			inHash.put("RES_ID_IN", ResIdHelper.getInConditionCommaResIds(Arrays.asList(resId), "RES_ID", false));
			dao.deleteResourceVersionViewByInstIdNResIds(inHash);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	/**
	 * Finders in this pattern open their own ResourceVersionViewDAO, return its CacheResultSet
	 * directly and release the DAO in finally once the result is obtained.
	 */
	public CacheResultSet findCollectResourceBySysType(HashMap inHash) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO();
			return dao.findCollectResourceBySysType(inHash);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
		finally
		{
			DBHelper.release(dao);
		}
	}

	/**
	 * Called by synchronizeByVersionView with the normalized PATH and the SLASH_COUNT it puts into
	 * the map.
	 */
	public CacheResultSet findCollectResourceBySysTypeNSPath(HashMap inHash) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO();
			return dao.findCollectResourceBySysTypeNSPath(inHash);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
		finally
		{
			DBHelper.release(dao);
		}
	}

	public CacheResultSet findCollectResourceBySysTypeNApplyDt(HashMap inHash) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO();
			return dao.findCollectResourceBySysTypeNApplyDt(inHash);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
		finally
		{
			DBHelper.release(dao);
		}
	}

	/**
	 * Called by synchronizeByVersionView with INST_IDS already joined into a comma list.
	 */
	public CacheResultSet findCollectResourceBySysTypeNInstId(HashMap inHash) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO();
			return dao.findCollectResourceBySysTypeNInstId(inHash);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
		finally
		{
			DBHelper.release(dao);
		}
	}

	/**
	 * Called by synchronizeByDevVersion in its INST_IDS mode.
	 */
	public CacheResultSet findCollectResourceByInstId(HashMap inHash) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO();
			return dao.findCollectResourceByInstId(inHash);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
		finally
		{
			DBHelper.release(dao);
		}
	}
	
	/**
	 * Fills version-view rows for a collection in its own transaction: for each system type in the
	 * SYS_TYPE array it clears existing rows first when CLEAN is Y, then batch-inserts each
	 * resource that findNotResourceVersinViewResource returns, with 100 as the addBatch count.
	 * SYS_TYPE must hold a String[] on entry; the loop replaces it with single strings, leaving
	 * the last type in the map.
	 */
	public void createResourceVersionView(HashMap inHash) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			String clean = (String) inHash.get("CLEAN");
			String[] sysType = (String[]) inHash.get("SYS_TYPE");
			// COLLECT_ID must be present, as toString on a missing value throws
			// NullPointerException.
			String collectId = inHash.get("COLLECT_ID").toString();

			ArrayList tempSysType = new ArrayList();
			for (String m : sysType)
			{
				tempSysType.add(m);
			}
			sysType = (String[]) tempSysType.toArray(new String[tempSysType.size()]);

			dao = new ResourceVersionViewDAO();

			dao.begin();
			for (String s : sysType)
			{
				inHash.put("SYS_TYPE", s);
				if ("Y".equals(clean))
				{
					dao.deleteResourceVersionViewByCollectIdNSysType(inHash);
				}

				CacheResultSet crs = dao.findNotResourceVersinViewResource(inHash);
				while (crs.next())
				{
					HashMap m = (HashMap) crs.getMap();
					dao.addBatch("com.ellenix.cf.ResourceVersionView.insert", m, 100);
				}
				// Commits once per system type, so the rollback below can undo only work issued
				// after the last commit; finished types stay committed.
				dao.commit();
				crs.close();
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			if (dao != null)
			{
				dao.rollback();
			}
			throw e;
		}
		finally
		{
			DBHelper.release(dao);
		}
	}

	/**
	 * Runs RepositoryDAO.findNotVersioningResources on the same DBAssistant as the given DAO and
	 * returns the rows as a list.
	 */
	private List findNotVersioningResources(CommonDAO dao, HashMap inHash) throws Exception
	{
		RepositoryDAO repDAO = new RepositoryDAO(dao.getDBAssistant());
		return DBHelper.cacheResultSet2List(repDAO.findNotVersioningResources(inHash));
	}

	/**
	 * With isValidCheck, validates system type T for just this RES_ID, writing SYS_TYPE T and
	 * RES_ID_IN into the caller's map; then replaces the resource's rows for each given type by
	 * deleting and reinserting them. A missing RES_ID becomes the string "null" through the
	 * concatenation.
	 */
	public void saveResourceVersionViewByResId(DBAssistant dba, HashMap inHash, String[] actVersonViewSysType, boolean isValidCheck) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO(dba);
			if (isValidCheck)
			{
				inHash.put("SYS_TYPE", "T");
				validVersionView(dao, inHash, new String[]
				{"" + inHash.get("RES_ID")});
			}

			inHash.put("__VERSION_VIEW_SYS_TYPE", actVersonViewSysType);

			deleteByInstIdNResId(dao, inHash);
			insertByInstIdNResId(dao, inHash);

			inHash.remove("__VERSION_VIEW_SYS_TYPE");
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	/**
	 * Queues one SYS_TYPE O insert for each row of findResourceForCRClose, with the row count as
	 * the addBatch count. Rows whose EXIST_UPPER_RES_ID is null are also returned; the list holds
	 * the same map objects, so returned entries carry SYS_TYPE O too.
	 */
	public List saveVersionViewBackByCRClose(DBAssistant dba, HashMap inHash) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		ArrayList cmSendList = new ArrayList();
		try
		{
			dao = new ResourceVersionViewDAO(dba);

			CacheResultSet crs = dao.findResourceForCRClose(inHash);
			int count = crs.getRowCount();
			while (crs.next())
			{
				HashMap m = (HashMap) crs.getMap();
				if (crs.getObject("EXIST_UPPER_RES_ID") == null)
				{
					cmSendList.add(m);					
				}
				m.put("SYS_TYPE", "O");
				dao.addBatch("com.ellenix.cf.ResourceVersionView.insert", m, count);
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
		return cmSendList;
	}

	public List getChangeSetForSend(DBAssistant dba, HashMap inHash) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO(dba);
			return DBHelper.cacheResultSet2List(dao.getChangeSetForSend(inHash));
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	/**
	 * Builds an unaliased RES_ID condition from resIds, generates the SQL text from it and returns
	 * the rows as a list; a null resIds array fails in Arrays.asList with NullPointerException.
	 */
	public List findResourceByResIds(String[] resIds, String sysType) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO();

			HashMap inHash = new HashMap();
			inHash.put("RES_IDS", ResIdHelper.getInConditionCommaResIds(new ArrayList(Arrays.asList(resIds)), "RES_ID", false));
			inHash.put("SYS_TYPE", sysType);

			String sql = QueryService.getInstance().getSQL("com.ellenix.cf.ResourceVersionView.findResourceByResIds", inHash);
			return DBHelper.cacheResultSet2List(dao.executeQuery("com.ellenix.cf.ResourceVersionView.findResourceByResIds", sql, inHash));
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
		finally
		{
			DBHelper.release(dao);
		}
	}

	/**
	 * Unlike findResourceByResIds, passes only the query id and parameters, with no SQL text
	 * generated by QueryService.
	 */
	public CacheResultSet findResourceByCollectIdNSysTypeNChgType(HashMap inHash) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO();
			return dao.executeQuery("com.ellenix.cf.ResourceVersionView.findResourceByCollectIdNSysTypeNChgType", inHash);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
		finally
		{
			DBHelper.release(dao);
		}
	}
	/**
	 * Returns resources for synchronization either by instance ids or by folder. With INST_IDS,
	 * the value is split and joined back as a comma list before the query. Otherwise PATH is
	 * normalized and given a trailing slash ("/src/main" becomes "/src/main/", "/" stays), and the
	 * number of split segments is stored as SLASH_COUNT for the query.
	 */
	public List synchronizeByVersionView(HashMap param) throws Exception
	{
		List resultList = new ArrayList();
		try
		{
			if (param.get("INST_IDS") != null)
			{
				String[] instIdArr = StringHelper.split(param.get("INST_IDS").toString());
				param.put("INST_IDS", ResIdHelper.getCommaResIds(instIdArr));
				resultList = DBHelper.cacheResultSet2List(getInstance().findCollectResourceBySysTypeNInstId(param));
			}
			else 
			{
				String path = (String) param.get("PATH");
				path = PathHelper.getNormalizePath(path);
				if (!path.equals("/") && !path.endsWith("/"))
				{
					path += "/";
				}
				int slashCount = StringHelper.split(path, "/").length;
				param.put("PATH", path);
				param.put("SLASH_COUNT", String.valueOf(slashCount));

				List keyList = new ArrayList();
				CacheResultSet crs = getInstance().findCollectResourceBySysTypeNSPath(param);
				// FILE rows are deduplicated by RES_NAME alone: the first row with a name is kept
				// and later ones skipped, while rows of other FILE_TYPE values are all kept. Names
				// a, a, b give two FILE rows.
				while (crs.next())
				{
					HashMap map = (HashMap) crs.getMap();
					if ("FILE".equals((String)map.get("FILE_TYPE")))
					{
						String resName = (String) map.get("RES_NAME");
						if (keyList.contains(resName)) 
						{
							continue;
						}
						keyList.add(map.get("RES_NAME"));
					}
					resultList.add(map);
				}
			}
			return resultList;
		}
		catch (Exception e)
		{
			throw e;
		}	
	}
	/**
	 * Same two modes as synchronizeByVersionView, but the INST_IDS mode ignores system type and
	 * the folder mode runs the SynchronizeCheckAction query through MCommonDAOSingle. In folder
	 * mode SYS_TYPE must be set, since equals is called on it.
	 */
	public List synchronizeByDevVersion(HashMap inHash) throws Exception
	{
		List rs = new ArrayList();

		try
		{
			if (inHash.get("INST_IDS") != null)
			{
				String[] instIdArr = StringHelper.split(inHash.get("INST_IDS").toString());
				inHash.put("INST_IDS", ResIdHelper.getCommaResIds(instIdArr));
				rs = DBHelper.cacheResultSet2List(findCollectResourceByInstId(inHash));
			}
			else 
			{

				boolean includeDevVersionWhenNoExist = true;
				String collectId = (String) inHash.get("COLLECT_ID");
				String path = (String) inHash.get("PATH");
				String sysType = (String) inHash.get("SYS_TYPE");
				path = PathHelper.getNormalizePath(path);
				if (!path.equals("/") && !path.endsWith("/"))
				{
					path += "/";
				}
				int slashCount = StringHelper.split(path, "/").length;
				inHash.put("PATH", path);
				inHash.put("SLASH_COUNT", String.valueOf(slashCount));

				// For D and O the key is removed from the caller's map, so the query gets no
				// system type; the local sysType still drives the row handling below.
				if (sysType.equals("D") || sysType.equals("O"))
				{
					inHash.remove("SYS_TYPE");					
				}

				CacheResultSet crs = (new MCommonDAOSingle()).executeQuery("com.ellenix.cf.actions.resources.SynchronizeCheckAction", inHash);

				List keyList = new ArrayList();
				while (crs.next())
				{
					HashMap map = (HashMap) crs.getMap();
					if ("FILE".equals((String)map.get("FILE_TYPE")))
					{
						String resName = (String) map.get("RES_NAME");
						if (keyList.contains(resName)) 
						{
							continue;
						}
						keyList.add(map.get("RES_NAME"));						
					}

					// For O, rows with a REAL_DEV_VERSION_ID take the REAL_* version fields; for
					// other types except D, rows with a VIEW_DEV_VERSION_ID take the VIEW_*
					// fields; D rows are added as returned. With includeDevVersionWhenNoExist
					// true, rows without a version id are still added with their own values.
					if ("O".equals(sysType))
					{
						// A null REAL_DEV_VERSION_ID is treated as empty; the branch below uses
						// string concatenation instead, which gives "null".
						if (map.get("REAL_DEV_VERSION_ID") == null || StringHelper.isNull(map.get("REAL_DEV_VERSION_ID").toString()))
						{
							if (!includeDevVersionWhenNoExist)
							{
								continue;
							}
						}
						else
						{
							map = changeVersion(map, null);
						}
						rs.add(map);
					}
					else if (!"D".equals(sysType))
					{
				
						if (StringHelper.isNull(""+map.get("VIEW_DEV_VERSION_ID")))
						{
							if (!includeDevVersionWhenNoExist)
							{
								continue;
							}
						}
						else
						{
							map = changeVersion(map, sysType);
						}
						rs.add(map);
					}
					else
					{
						rs.add(map);
					}
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}

		return rs;
	}
	/**
	 * Overwrites DEV_VERSION_ID, VERSION_ID and CHECK_SUM in place from the REAL_* columns when
	 * sysType is null, or from the VIEW_* columns otherwise, and returns the same map. In the VIEW
	 * case CHG_TYPE is replaced only when VIEW_CHG_TYPE is D.
	 */
	private HashMap changeVersion(HashMap map, String sysType)
	{
		if (sysType == null)
		{
			map.put("DEV_VERSION_ID", map.get("REAL_DEV_VERSION_ID"));
			map.put("VERSION_ID", map.get("REAL_VERSION_ID"));
			map.put("CHECK_SUM", map.get("REAL_CHECK_SUM"));
		}
		else
		{
			map.put("DEV_VERSION_ID", map.get("VIEW_DEV_VERSION_ID"));
			map.put("VERSION_ID", map.get("VIEW_VERSION_ID"));
			map.put("CHECK_SUM", map.get("VIEW_CHECK_SUM"));
			if ("D".equals((String)map.get("VIEW_CHG_TYPE")))
			{
				map.put("CHG_TYPE", map.get("VIEW_CHG_TYPE"));
			}
		}
		return map;
	}
	/**
	 * Merges two result sets into one map keyed by RES_ID and writes deployment history for each
	 * entry. Copy rows come first, skipping CHG_TYPE R and repeated RES_IDs; discard rows fill
	 * only RES_IDs still absent and are flagged DB_TRS_TYPE Y. Copy rows A(R), B, B and discard
	 * rows A, C give B from copy, A and C from discard, so size is 3.
	 */
	public void saveResourceVersionViewDeployedHist(DBAssistant dba, HashMap inHash, CacheResultSet copySource, CacheResultSet discardSource) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO(dba);
			HashMap resMap = new HashMap();
			while (copySource.next())
			{
				HashMap src = (HashMap) copySource.getMap();

				if ((src.get("CHG_TYPE") != null && "R".equals(src.get("CHG_TYPE").toString())) 
						|| resMap.containsKey(src.get("RES_ID")))
				{
					continue;
				}

				resMap.put(src.get("RES_ID"), src);
			}

			while (discardSource.next())
			{
				HashMap src = (HashMap) discardSource.getMap();
				if (!resMap.containsKey(src.get("RES_ID")))
				{
					src.put("DB_TRS_TYPE", "Y");
					resMap.put(src.get("RES_ID"), src);					
				}
			}

			Set keySet = resMap.keySet();
			int size = keySet.size();
			Iterator it = keySet.iterator();
			// IS_ROLLBACK defaults to N when absent; Y sends each entry to the rollback delete,
			// anything else to insert-or-update. Each entry is stamped with the caller's INST_ID,
			// SYS_TYPE and APPLY_DT, and calls follow HashMap iteration order, not source order.
			if ("Y".equals(StringHelper.evl((String) inHash.get("IS_ROLLBACK"), "N")))
			{
				while (it.hasNext())
				{
					Object resId = it.next();
					HashMap src = (HashMap) resMap.get(resId);
					src.put("INST_ID", inHash.get("INST_ID"));
					src.put("SYS_TYPE", inHash.get("SYS_TYPE"));
					src.put("APPLY_DT", inHash.get("APPLY_DT"));

					dao.deleteVersionRollbackDeployedHist(src, size);
				}
			}
			else
			{
				while (it.hasNext())
				{
					Object resId = it.next();
					HashMap src = (HashMap) resMap.get(resId);
					src.put("INST_ID", inHash.get("INST_ID"));
					src.put("SYS_TYPE", inHash.get("SYS_TYPE"));
					src.put("APPLY_DT", inHash.get("APPLY_DT"));

					dao.insertUpdateVersionDeployedHist(src, size);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	/**
	 * 신규 배포버전인 자원을 구한다.
	 */
	public List findVirginDeployResList(DBAssistant dba, HashMap inHash) throws Exception
	{
		// Returns the RES_ID values in result order, or an empty list when there are none, and
		// releases the result set in finally; the DAO runs on the caller's DBAssistant.
		CacheResultSet crs = null;
		ArrayList returnList = new ArrayList();
		try
		{
			ResourceVersionViewDAO dao = new ResourceVersionViewDAO(dba);
			crs = dao.findVirginDeployResList(inHash);
			while (crs.next())
			{
				returnList.add(crs.getObject("RES_ID"));
			}
			return returnList;
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
		finally
		{
			DBHelper.release(crs);
		}
	}
	/**
	 * 뷰버전 배포 시 이전 버전을 구한다.
	 */
	public HashMap findPreviousVersionBySysType(DBAssistant dba, HashMap inHash) throws Exception
	{
		// Without VERSION_ID the last version for the system type is looked up, with one the
		// version before it; either result is converted to a HashMap.
		try
		{
			ResourceVersionViewDAO dao = new ResourceVersionViewDAO(dba);
			if (inHash.get("VERSION_ID") == null)
			{
				return DBHelper.cacheResultSet2HashMap(dao.findLastVersionBySysType(inHash));
			}
			else
			{
				return DBHelper.cacheResultSet2HashMap(dao.findPreviousVersionBySysType(inHash));
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	public CacheResultSet getResListByRepSendLocId(HashMap inHash) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO();
			return dao.getResListByRepSendLocId(inHash);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;			
		}
		finally 
		{
			DBHelper.release(dao);
		}
	}

	public CacheResultSet findCompareListByInstId(HashMap inHash) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO();
			return dao.findCompareListByInstId(inHash);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;			
		}
		finally 
		{
			DBHelper.release(dao);
		}
	}

	public CacheResultSet findLastVersionsByDeployUnitId(HashMap inHash) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO();
			return dao.findLastVersionsByDeployUnitId(inHash);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;			
		}
		finally 
		{
			DBHelper.release(dao);
		}
	}

	/**
	 * 자원에 대해서 사용자가 배포한 상위버전을 검사한다.
	 */
	public String existDeployedUpperVersion(DBAssistant dba, HashMap inHash, boolean isAll) throws Exception
	{
		// With isAll false, the first row is returned at once with the total row count appended,
		// e.g. "[Doc No.12] /src/A.java(total : 3)"; with isAll true, all rows are joined with
		// <br> after each. Null means the query returned no rows.
		try
		{
			ResourceVersionViewDAO dao = new ResourceVersionViewDAO(dba);
			CacheResultSet crs = dao.findDeployedUpperVersion(inHash);
			StringBuffer sb = new StringBuffer();
			while (crs.next())
			{
				if (!isAll)
				{
					return "[Doc No." + crs.getObject("INST_ID") + "] " + crs.getString("FILE_PATH") + 
								 "(total : " + crs.getRowCount() + ")";
				}
				else
				{
					sb.append("[Doc No." + crs.getObject("INST_ID") + "] " + crs.getString("FILE_PATH") + "<br>");
				}
			}
			return (sb.length() == 0)? null : sb.toString();
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;			
		}
	}
	
	public CacheResultSet findLatestSysTypeResourceForSvnCommit(HashMap inHash) throws Exception
	{
		ResourceVersionViewDAO dao = null;
		try
		{
			dao = new ResourceVersionViewDAO();
			return dao.findLatestSysTypeResourceForSvnCommit(inHash);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw e;
		}
		finally
		{
			DBHelper.release(dao);
		}	
	}
}
