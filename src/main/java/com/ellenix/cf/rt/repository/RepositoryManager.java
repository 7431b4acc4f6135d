/*
 * Manages source repositories keyed by COLLECT_ID. It creates, edits and deletes their database
 * rows: collect info, collect maps and filters, and biz and artifact maps. It also fills a dev
 * repository directory tree with source files, resource rows and version rows. Request methods
 * open a RepositoryDAO, begin a transaction and pass that DAO to private helpers, which build
 * further DAOs on its DB assistant; the request method then commits or rolls back and releases the
 * DAO. requestCollectNVersioning queues a run in RepositoryBatchService, and
 * executeCollectNVersioning later picks a path by COLLECT_TYPE and DSCD: physical, branch or
 * logical collection, an INIT_ rebuild, a MAJORUP_ forced version up, or MIGRATION from listing
 * files. Send locations, repository groups, directory authorities and whole-tree encryption or
 * decryption are handled here as well.
 */
package com.ellenix.cf.rt.repository;

import com.ellenix.cf.rt.batch.repository.RepositoryTask;
import com.ellenix.cf.rt.biz.BizManager;
import com.ellenix.cf.rt.deploy.DeployUnitDAO;
import com.ellenix.cf.rt.deploy.DeployUnitManager;
import com.ellenix.cf.rt.deploy.IBuildScriptFilter;
import com.ellenix.cf.rt.deploy.IDeployUnitManager;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.repository.adaptor.RepositoryAdaptorFactory;
import com.ellenix.cf.rt.resources.IResourceAdaptor;
import com.ellenix.cf.rt.resources.ResourceArchiveHelper;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.resources.ResourceVersionViewDAO;
import com.ellenix.cf.rt.resources.ResourceVersionViewManager;
import com.ellenix.cf.rt.resources.adaptor.AdaptorFactory;
import com.ellenix.cf.rt.resources.run.ViewSourceRun;
import com.ellenix.cf.rt.run.RunClassFactory;
import com.ellenix.cf.util.Crypt;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ExtraCFUtil;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.express.server.helper.MessageHelper;
import com.ellenix.cf.util.CodeServiceUtil;
import com.itplus.common.server.user.SessionHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.http.HttpServletRequest;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.property.PropertyService;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

public class RepositoryManager implements IRepositoryManager {

	public static final String RCS_ID = "$Id: RepositoryManager.java,v 1.59 2019/12/16 08:35:21 devuser Exp $";
	/**
	 * Static and shared by every instance; messages carry loggerPreFix, go to the "cf.collect.log"
	 * logger and take the level number as the first argument.
	 */
	private static Logger logger = new Logger("cf.collect.log");
	private static String loggerPreFix = "<REPOSITORY> ";

	/**
	 * Passed as the second parameter of the DELETE_CF_COLLECT_N_VERSION procedure in
	 * deleteCollectNVersioning.
	 */
	private final int DELETE_ONLY_VERSION = 1;
	private final int DELETE_ALL = 2;
	/**
	 * Listing files read from each collect map's base directory in a MIGRATION collect; doSrc4Mig
	 * and doVersining4Mig also add them to the exclude filters, so they are not registered as
	 * sources.
	 */
	private final String MIG_CF_SRC ="CF_SRC.txt";
	private final String MIG_CF_VERSION ="CF_VERSION.txt";
	public Logger getLogger() {
		return logger;
	}

	/**
	 * Opens its own RepositoryDAO for one lookup of the collect row and releases it in finally,
	 * after the result set has been obtained.
	 */
	public CacheResultSet findObj(HashMap inHash) throws Exception {
		RepositoryDAO dao = null;
		try {
			dao = new RepositoryDAO();
			return dao.findObj(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}

	/**
	 * Runs the lookup on the caller's DAO and leaves releasing it to the caller, as getRepository
	 * does.
	 */
	public CacheResultSet findObj(RepositoryDAO dao, HashMap inHash) throws Exception {
		return dao.findObj(inHash);
	}
	
	/**
	 * Same open, query and release pattern as findObj, for a list of collect rows.
	 */
	public CacheResultSet findObjs(HashMap inHash) throws Exception {
		RepositoryDAO dao = null;
		try {
			dao = new RepositoryDAO();
			return dao.findObjs(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	

	/**
	 * Builds an id from the current time to the second, giving a 14-digit string. The method is
	 * static and synchronized and sleeps one second while it holds the class lock, so the next
	 * caller reads the clock at least one second later and gets a different string. Each call
	 * therefore costs at least one second, both in createRepository and in saveRepositoryGroup.
	 */
	private static synchronized String getNewCollectId() throws Exception {
		String collectId = DateHelper.currentTime("yyyyMMddHHmmss");
		Thread.sleep(1000);
		logger.println(4, loggerPreFix + "New Collect ID = " + collectId);
		return collectId;
	}

	/**
	 * Inserts the collect row and its collect maps, filters, biz maps and artifact maps in one
	 * transaction and returns the new COLLECT_ID. When MAKE_BASELINE_YN is "Y", it then queues an
	 * ADD collect for the new repository. The caller's inHash is changed: COLLECT_ID is written
	 * into it, COLLECT_TYPE is written for a baseline, and requestCollectNVersioning may add
	 * status keys.
	 */
	public String createRepository(HashMap inHash) throws Exception {
		logger.println(128, loggerPreFix + "Create Repository");

		RepositoryDAO dao = null;
		String collectId  = null;
		try {
			dao = new RepositoryDAO();
			dao.begin();
			
			// Generated inside the open transaction, so the transaction stays open through the
			// one-second wait in getNewCollectId.
			collectId = getNewCollectId();
			
			// The insert and every save helper below read COLLECT_ID from inHash, so it must be
			// stored before they run.
			inHash.put("COLLECT_ID", collectId);
			dao.insert(inHash);
			saveRepositoryMap(dao, inHash);
			saveBizMap(dao, inHash);
			saveArtifactMap(dao, inHash);
			
			// Committed before the collect is queued, because the queued run reads the collect row
			// again through a new RepositoryDAO in executeCollectNVersioning.
			dao.commit();
			
			if("Y".equals(inHash.get("MAKE_BASELINE_YN"))) {
				inHash.put("COLLECT_TYPE", "ADD");
				requestCollectNVersioning(inHash);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			DBHelper.rollback(dao);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
		
		return collectId;
	}

	/**
	 * Updates parts of an existing collect chosen by SAVE_TYPE, then queues a collect when
	 * COLLECT_TYPE names one. "ALL" runs every part. "INFO" and "FILTER_MAP" are matched as
	 * substrings, while "OPTION" and "BIZ_MAP" must equal SAVE_TYPE exactly. Example:
	 * "INFO,FILTER_MAP" updates the info and the collect maps but not options or biz maps, and
	 * "INFO,OPTION" updates the info only.
	 */
	public void modifyRepository(HashMap inHash) throws Exception {
		logger.println(128, loggerPreFix + "Modify Repository");

		String collectId = inHash.get("COLLECT_ID").toString();
		String saveType = StringHelper.evl((String) inHash.get("SAVE_TYPE"), "");
		String collectType = (String) inHash.get("COLLECT_TYPE");
		// At least one of the two must be set. With only COLLECT_TYPE set, SAVE_TYPE is "", so no
		// section matches, yet the update date is still written and the collect is queued.
		if (StringHelper.isNull(collectId)) {
			throw new Exception("COLLECT_ID is null");
		} else if (StringHelper.isNull(saveType) && StringHelper.isNull(collectType)) {
			throw new Exception("SAVE_TYPE and COLLECT_TYPE is null");
		}

		RepositoryDAO dao = null;
		try {		
			dao = new RepositoryDAO();
			dao.begin();
			boolean saveAll = "ALL".equals(saveType);
			if (saveAll || saveType.indexOf("INFO") > -1) {
				dao.updateCollectInfo(inHash);;
			}
			if (saveAll || "OPTION".equals(saveType)) {
				dao.updateCollectOption(inHash);
				// Artifact maps are replaced as a whole: every row for the collect is deleted and
				// the ARTIFACT_TYPE array is inserted again.
				dao.deleteArtifactMap(inHash);
				saveArtifactMap(dao, inHash);
			}
			if (saveAll || saveType.indexOf("FILTER_MAP") > -1) {
				// deleteRepositoryMap removes the collect filters and collect maps;
				// saveRepositoryMap then reinserts the collect maps, their filters and the
				// repository filters from inHash.
				deleteRepositoryMap(dao, inHash);
				saveRepositoryMap(dao, inHash);
			}
			if (saveAll || "BIZ_MAP".equals(saveType)) {
				dao.deleteBizMap(inHash);
				saveBizMap(dao, inHash);
			}
			
			// Runs on every call, including one where no section matched.
			dao.updateCollectInfoUpdDt(inHash);
			
			dao.commit();
			
			// Runs only after the commit, so the adaptor for this collect is reset once the new
			// options are stored.
			if (saveAll || "OPTION".equals(saveType)) {
				AdaptorFactory.getInstance().resetAdaptor(inHash.get("COLLECT_ID").toString());
			}
			
			// Only these collect types queue a run. A locked collect throws here, after the edits
			// above have already been committed.
			if(collectType != null && ("CLEAN".equals(collectType) || "ADD".equals(collectType) || "CHANGE".equals(collectType) || "ALLUP".equals(collectType) || collectType.startsWith("MAJORUP_") || collectType.startsWith("INIT_") || "MIGRATION".equals(collectType))) {
				checkLock(dao, inHash);
				requestCollectNVersioning(inHash);
			}
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			DBHelper.rollback(dao);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	
	/**
	 * Throws the localized B237 message when the collect row has LOCK_YN "Y"; no row, or any other
	 * value, passes. LANG_CD must be present in inHash, since toString is called on it.
	 */
	private void checkLock(RepositoryDAO dao, HashMap inHash) throws Exception {
		CacheResultSet crs = dao.findObj(inHash);
		if(crs.next() &&  "Y".equals(crs.getString("LOCK_YN"))) {
			throw new Exception(MessageHelper.getInstance().getMessage("B237", inHash.get("LANG_CD").toString(), "It was locked. please unlock first."));
		}
	}

	/**
	 * Always clears collected data with DELETE_ALL and moves the repository directory aside. When
	 * DEL_ONLY_DATA is "N", it also removes extra info, deploy units, biz maps, artifact maps,
	 * collect maps and the collect row, and drops the collect's adaptor from AdaptorFactory after
	 * the commit. A locked collect is rejected before any change.
	 */
	public void deleteRepository(HashMap inHash) throws Exception {
		logger.println(128, loggerPreFix + "Delete Repository");
		
		String collectId 	= inHash.get("COLLECT_ID").toString();
		String delOnlyData 	= (String) inHash.get("DEL_ONLY_DATA"); //Y N
		
		if(StringHelper.isNull(collectId))  throw new Exception("COLLECT_ID is null"); 
		if(StringHelper.isNull(delOnlyData)) throw new Exception("DEL_ONLY_DATA is null");
		
		RepositoryDAO dao = null;
		
		try {
			dao = new RepositoryDAO();

			// checkLock runs on the same DAO before begin, so a locked collect causes no writes at
			// all.
			checkLock(dao, inHash);
			dao.begin();
			
			
			// Runs in both modes; in the "N" mode the dependent rows below are deleted before
			// dao.delete removes the collect row itself.
			deleteCollectNVersioning(dao, inHash, this.DELETE_ALL);
			if("N".equals(delOnlyData)) {
				
				dao.deleteExtInfoByCollectId(inHash);
				new DeployUnitManager().deleteDeployUnitsByCollectId(dao, inHash);
				dao.deleteBizMap(inHash);
				dao.deleteArtifactMap(inHash);
				deleteRepositoryMap(dao, inHash);
				dao.delete(inHash);
			}
			// The directory is renamed with a "_removed_" and millisecond suffix rather than
			// deleted; see renameRepositoryRoot.
			renameRepositoryRoot(inHash);
			
			dao.commit();
			
			if("N".equals(delOnlyData)) {
				AdaptorFactory.getInstance().removeAdaptor(inHash.get("COLLECT_ID").toString());
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			DBHelper.rollback(dao);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	

	
	/**
	 * Writes one biz map row for each BIZ_IDS entry and, when MAIN_BIZ_ID is set, updates the main
	 * biz from inHash. A null or empty BIZ_IDS inserts nothing. The RepositoryDAO is built on the
	 * caller's DB assistant instead of opening a new connection.
	 */
	private void saveBizMap(CommonDAO dao, HashMap inHash) throws Exception {
		RepositoryDAO repDAO = new RepositoryDAO(dao.getDBAssistant());
		String collectId = inHash.get("COLLECT_ID").toString();
		String[] bizIds = (String[]) inHash.get("BIZ_IDS");
		String mainBizId = (String) inHash.get("MAIN_BIZ_ID");
		
		if (StringHelper.isNull(collectId)) throw new Exception("COLLECT_ID is null");
		
		try {
			if(bizIds != null && bizIds.length > 0) {
				for(int i = 0 ; i < bizIds.length ; i++){
					HashMap map = new HashMap();
					map.put("COLLECT_ID", collectId);
					map.put("BIZ_ID", bizIds[i]);
					repDAO.insertBizMap(map);
				}
			}
			if(!StringHelper.isNull(mainBizId)) {
				repDAO.updateMainBizId(inHash);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
		
	}
	/**
	 * Inserts one artifact map row, keyed by ARTIFACT_CD, for each ARTIFACT_TYPE entry; a null or
	 * empty array inserts nothing. Uses the caller's DB assistant, like saveBizMap.
	 */
	private void saveArtifactMap(CommonDAO dao, HashMap inHash) throws Exception {
		RepositoryDAO repDAO = new RepositoryDAO(dao.getDBAssistant());
		String collectId = inHash.get("COLLECT_ID").toString();
		String[] artifactTypeIds = (String[])inHash.get("ARTIFACT_TYPE");

		if (StringHelper.isNull(collectId)) throw new Exception("COLLECT_ID is null");
		
		try {
			if(artifactTypeIds != null && artifactTypeIds.length > 0) {
				for(int i = 0 ; i < artifactTypeIds.length ; i++){
					HashMap map = new HashMap();
					map.put("COLLECT_ID", collectId);
					map.put("ARTIFACT_CD", artifactTypeIds[i]);
					repDAO.insertArtifactMap(map);
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
		
	}
	/**
	 * Queues a collect run in RepositoryBatchService unless one is already scheduled for this
	 * collect with a non-empty status other than "A". In that case nothing is queued; the task's
	 * STATUS, RESULT, COLLECT_MSG and COLLECT_CNT are copied into inHash, so the caller reads the
	 * current state from its own map.
	 */
	public void requestCollectNVersioning(HashMap inHash) throws Exception {
		String collectId = inHash.get("COLLECT_ID").toString();
		String collectType = (String) inHash.get("COLLECT_TYPE");
		
		if(StringHelper.isNull(collectId)) throw new Exception("COLLECT_ID is null");
		if(StringHelper.isNull(collectType)) throw new Exception("COLLECT_TYPE is null");

		try {
			// Batch tasks are keyed by keyPreFix followed by the collect id, while isScheduled is
			// given the bare id.
			String key = RepositoryBatchService.keyPreFix + collectId;
			RepositoryBatchService batchService = RepositoryBatchService.getInstance();
			
			if (batchService.isScheduled(collectId)) {
				// Relies on isScheduled being true only when getBatchList holds a RepositoryTask
				// under this key.
				HashMap batchMap = ((RepositoryTask)batchService.getBatchList().get(key)).getStatus();
				String batchStatus = (String) batchMap.get("STATUS");
				// An empty status or "A" falls through to insert, as does any collect that is not
				// scheduled.
				if (!"A".equals(batchStatus) && !StringHelper.isNull(batchStatus)) {
					inHash.put("STATUS",batchMap.get("STATUS"));
					inHash.put("RESULT",batchMap.get("RESULT"));
					inHash.put("COLLECT_MSG",batchMap.get("COLLECT_MSG"));
					inHash.put("COLLECT_CNT",batchMap.get("COLLECT_CNT"));
					return;
				}
			}
			RepositoryBatchService.getInstance().insert(inHash);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
	 * Collect Query
	 * 1. Resource Table
	 * 2. Version Table
	 * 3. 실제 Source 생성
	 */

	public void executeCollectNVersioning(HashMap inHash) throws Exception {
		// Runs a queued collect. It loads the collect row, then within one transaction applies the
		// step chosen by COLLECT_TYPE, creates first versions and refreshes deploy-unit source
		// mappings where they apply, and commits. The adaptor is reset in finally whatever the
		// outcome, and the version view is built after the commit.
		RepositoryDAO dao = null;
		DeployUnitDAO duDAO = null;
		CacheResultSet crset = null;

		String collectType = (String) inHash.get("COLLECT_TYPE");
		String collectId = inHash.get("COLLECT_ID").toString();
		try {
			if(StringHelper.isNull(collectId)) throw new Exception("COLLECT_ID is null");
			if(StringHelper.isNull(collectType)) throw new Exception("COLLECT_TYPE is null");
			dao = new RepositoryDAO();
			// The branches below read USE_COM_CRYPT, PAR_COLLECT_ID and BASE_VERSION from inHash;
			// if no row is found, these keys keep whatever the caller passed.
			CacheResultSet crs = dao.findObj(inHash);
			if (crs.next()) {
				inHash.put("USE_COM_CRYPT", crs.getString("USE_COM_CRYPT"));
				inHash.put("PAR_COLLECT_ID", (crs.getObject("PAR_COLLECT_ID")));
				inHash.put("BASE_VERSION",crs.getObject("BASE_VERSION"));
			}
			
			duDAO = new DeployUnitDAO(dao.getDBAssistant());
			dao.begin();

			// CLEAN wipes the collect's data with DELETE_ALL, moves the directory aside and
			// commits at once. It then falls through to doCollect below, like any plain collect.
			if("CLEAN".equals(collectType)) {
				deleteCollectNVersioning(dao, inHash, this.DELETE_ALL);
				renameRepositoryRoot(inHash);
				dao.commit();
			}
			
			// For MAJORUP_ and INIT_, the text after the first underscore selects the resource
			// set, so "MAJORUP_D" gives "D"; see majorVersinUpByVersionType and doMakeRepFile.
			if(collectType.startsWith("MAJORUP_")) {
				//버젼 업이 됩니다.내용은 초기화 Additional 처럼 동작
				majorVersinUpByVersionType(dao, inHash);

			} else if(collectType.startsWith("INIT_")){
                // 기존 리파지토리로 부터 신규 리파지토리 생성
				if (!doMakeRepFile(dao, inHash)) {
					// doMakeRepFile returns false when either directory rename fails; that result
					// becomes this exception and rolls the transaction back.
					throw new Exception("Fail to make create new repository file from old repository id = " + collectId);
				}
				// Only version rows are deleted and resource rows stay, so doVersioning below can
				// rebuild first versions from the copied files through findNotVersioningResources.
				deleteCollectNVersioning(dao, inHash, this.DELETE_ONLY_VERSION);
			} else if ("MIGRATION".equals(collectType)) { // Only Migration
				// Registers resource rows from CF_SRC.txt, then version rows and files from
				// CF_VERSION.txt.
				doSrc4Mig(dao, inHash);
				doVersining4Mig(dao,inHash);
			} else {
				// Collect
				doCollect(dao, inHash);
			}
			// For DSCD "MM", neither first versions nor deploy-unit mappings are written. DSCD
			// must be present, since doCollect and the migration helpers call equals on it.
			if("MM".equals((String)inHash.get("DSCD"))) {
				
			} else {
				// First versions are skipped for MIGRATION and MAJORUP_, which write their own
				// version data. They are also skipped for branch collects (PAR_COLLECT_ID set),
				// because createBranchRepository calls addVersioningData for new resources itself.
				if(!"MIGRATION".equals(collectType) && !collectType.startsWith("MAJORUP_") && StringHelper.evl(inHash.get("PAR_COLLECT_ID"),null) == null) 
					doVersioning(dao, inHash);
				
				//INIT, MAJORUP 일때는 Deploy Unit 소스 매핑 갱신 안 함
				if(collectType.startsWith("INIT_") || collectType.startsWith("MAJORUP_")) {
					
				} else {
					// Each deploy unit of the collect gets its source deploy-unit ids and paths
					// updated through the IDeployUnitManager from CFAppInit, using this
					// transaction's DAO; DEPLOY_UNIT_ID is converted to a String first.
					HashMap duInHash = new HashMap();
					duInHash.put("COLLECT_ID", inHash.get("COLLECT_ID"));

					crset = duDAO.findObjsByCollectId(duInHash);
					List duList = DBHelper.cacheResultSet2List(crset);
					IDeployUnitManager duMgr = CFAppInit.getDeployUnitManager();
					//update dev_unit_id, src_map_dev_unit_id 
					for(int i = 0 ; i < duList.size() ; i++) {
						HashMap duMap = (HashMap)duList.get(i);
						duMap.put("DEPLOY_UNIT_ID", duMap.get("DEPLOY_UNIT_ID").toString());
						duMgr.updateSrcDeployUnitIdNPath(dao, duMap);
					}
				}
			}

			// For CLEAN this is the second commit; the first one covered only the deletion.
			dao.commit();
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			DBHelper.rollback(dao);
			throw e;
		} finally {
			DBHelper.release(crset);
			DBHelper.release(dao);
			
			// Runs on both success and failure, so the adaptor for this collect is reset after
			// every run.
			AdaptorFactory.getInstance().resetAdaptor(collectId);
		}
		
		try {
			// Skipped for DSCD "MM" and for MAJORUP_. It runs outside the transaction, so a
			// failure here is rethrown after the collect has already been committed.
			if(!"MM".equals((String)inHash.get("DSCD")) && !collectType.startsWith("MAJORUP_")) {
				makeVersionView(inHash);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	/**
	 * Builds the system type list from the first column of each "cf.system.type" property row and
	 * asks ResourceVersionViewManager to create the collect's version view with CLEAN "N". A row
	 * with a null entry leaves a null at the same index, so the array keeps one slot per property
	 * row.
	 */
	private void makeVersionView(HashMap inHash) throws Exception {
		PropertyService.getInstance().getPropertyList("cf.system.type");
		String[][] properties = PropertyService.getInstance().getPropertyList("cf.system.type");
		String[] sysTypes = new String[properties.length];
		for (int i = 0; i < properties.length; i++) {
			if(properties[i] == null || properties[i][0] == null || properties[i][1] == null) {
				continue;
			}
			sysTypes[i]=properties[i][0];
		}
		HashMap versionViewMap = new HashMap();
		versionViewMap.put("CLEAN", "N");
		versionViewMap.put("SYS_TYPE", sysTypes);
		versionViewMap.put("COLLECT_ID", inHash.get("COLLECT_ID"));
		ResourceVersionViewManager.getInstance().createResourceVersionView(versionViewMap);
	}
	/**
	 * Forces a new major version for the selected resources without reading any source directory.
	 * After the underscore, "D" or "O" takes every resource of the collect; any other value is
	 * used as SYS_TYPE with findCollectResourceBySysTypeExceptDiscard. A first pass gathers every
	 * missing dev repository file and throws once, listing them all, so no check-in happens unless
	 * all the files exist. initRow then rewinds the result set for the second pass.
	 */
	private void majorVersinUpByVersionType(CommonDAO dao, HashMap inHash) throws Exception {
		try {
			String collectType = (String) inHash.get("COLLECT_TYPE");
			String collectId = inHash.get("COLLECT_ID").toString();
			String[] splits = StringHelper.split(collectType,"_");
			String version = splits[1];
			boolean useCompCrypt = false;
			String userId = (String) inHash.get("USER_ID");

			ResourceDAO resDAO = new ResourceDAO(dao.getDBAssistant());
			CacheResultSet crs = null;
			if ("D".equals(version) || "O".equals(version)) {
				RepositoryDAO repDao = new RepositoryDAO(dao.getDBAssistant());
				crs = repDao.findResources(inHash);				
			} else {
				ResourceVersionViewDAO repDao = new ResourceVersionViewDAO(dao.getDBAssistant());
				// SYS_TYPE is written into the caller's inHash and stays there after the run.
				inHash.put("SYS_TYPE", version);
				crs = repDao.findCollectResourceBySysTypeExceptDiscard(inHash);
			}
			
			StringBuffer msg = new StringBuffer();
			while (crs.next()) {
				HashMap map = (HashMap) crs.getMap();
				String versionFile = PathHelper.getDevRepositoryFilePath(map);
				if (!FileManager.exists(versionFile)) {
                    msg.append(versionFile + "\n");
				}
			}
			if (msg.length() > 0) {
				throw new Exception("Not exist version file\n" + msg.toString());
			}

			crs.initRow();
			 IResourceAdaptor resourceAdaptor = AdaptorFactory.getInstance().getAdaptorByType(collectId);
			// The next major version is computed once, so every resource in this run gets the same
			// value, or null (see getNextMajorVersion).
			String nextMajorVersion = getNextMajorVersion(resourceAdaptor);

			int versionUpSize =0;
			// One check-in timestamp is shared by every resource in the run.
			String currentDateTime= DateHelper.currentTime("yyyyMMddHHmmss");
			while (crs.next()) {
				HashMap map = (HashMap) crs.getMap();
				map.put("CHECKIN_COMMENT", "Forced Version Up");
				map.put("USER_ID",userId);
				// GETHER_SRC_PATH is set to the existing dev repository file rather than to a
				// collected source file.
				map.put("GETHER_SRC_PATH", PathHelper.getDevRepositoryFilePath(map));
				resourceAdaptor.checkInForReal4RepoChange(resDAO, map, 100, useCompCrypt, currentDateTime, nextMajorVersion);
				versionUpSize++;
				// Batches are flushed and cleared every 100 check-ins, and the counter is reset
				// after each flush: counts 1 to 100 flush at 100, then counting restarts at 1.
				if (versionUpSize % 100 == 0) {
					versionUpSize = 0;
					resDAO.executeBatchAll();
					resDAO.clearBatchAll();
				}
			}
			// Flushes whatever remains after the last full group of 100: first the resource insert
			// batch, then every other batch.
			resDAO.executeBatch("cf.resoruces.ResourceDAO.insert");
			resDAO.executeBatchAll();
		} catch(Exception e) {
			throw e;
		}
	}

	/**
	 * Builds a fresh copy of the collect's latest files from the stored version files and swaps it
	 * in as the repository directory. "O" marks a major rebuild: for rows whose VERSION_ID is not
	 * "0", DEV_VERSION_ID is set to "0" before any path is built. Files are copied into a
	 * temporary root named collectId + "_INITREP_" + current milliseconds, so collect "123" uses
	 * "123_INITREP_" plus the time. Returns whether both renames succeeded.
	 */
	private boolean doMakeRepFile(CommonDAO dao, HashMap inHash) throws Exception {
		String collectType = (String) inHash.get("COLLECT_TYPE");
		String collectId = inHash.get("COLLECT_ID").toString();
		String[] splits = StringHelper.split(collectType,"_");
		String version = splits[1];
		boolean isMajor = "O".equals(version);
		
		CacheResultSet crs = null;
		if ("D".equals(version) || "O".equals(version)) {
			RepositoryDAO repDao = new RepositoryDAO(dao.getDBAssistant());
			crs = repDao.findResources(inHash);				
		} else {
			ResourceVersionViewDAO repDao = new ResourceVersionViewDAO(dao.getDBAssistant());
			inHash.put("SYS_TYPE", version);
			crs = repDao.findCollectResourceBySysTypeExceptDiscard(inHash);
		}
		
		long currentTime = System.currentTimeMillis();
		String toCollectId = collectId + "_INITREP_" + currentTime;
		StringBuffer msg = new StringBuffer();
		// The first pass only checks that each version file exists and throws once with the full
		// list, before any copy starts.
		while (crs.next()) {
			HashMap map = (HashMap) crs.getMap();
			if(isMajor  && ! "0".equals(map.get("VERSION_ID").toString())) {
				map.put("DEV_VERSION_ID","0");
			}
			String versionFile = PathHelper.getDevRepositoryFilePath(map);
			if (!FileManager.exists(versionFile)) {
                msg.append(versionFile + "\n");
			}
		}
		if (msg.length() > 0) {
			throw new Exception("Not exist version file\n" + msg.toString());
		}

		crs.initRow();

		while (crs.next()) {
			HashMap map = (HashMap) crs.getMap();
			if(isMajor  && ! "0".equals(map.get("VERSION_ID").toString())) {
				map.put("DEV_VERSION_ID","0");
			}
			String versionFile = PathHelper.getDevRepositoryFilePath(map);
			String toFile = PathHelper.getDevLastestFilePath(map);
			// Moves the target into the temporary root by replacing collectId with toCollectId in
			// the latest-file path.
			toFile = toFile.replaceAll(collectId, toCollectId);
			if (!FileManager.copyFile(versionFile, toFile)) {
				throw new Exception("Fail to copy file from old repository id = " + collectId + ", file=" + versionFile);
			}
		}
		String devRoot = PathHelper.findDevRepRoot() + "/";
		// Any earlier "_OLD" directory is deleted, so the live root can be renamed to that name.
		if (FileManager.exists(devRoot + collectId + "_OLD")) {
			FileManager.deleteDir(devRoot + collectId + "_OLD");
		}
		// The live root is renamed to "_OLD" first, and only if that succeeds is the temporary
		// root renamed into its place. If the first rename fails, the copy stays under its
		// "_INITREP_" name and false is returned.
		boolean rename = FileManager.renameFile(devRoot + collectId, devRoot + collectId + "_OLD"); 

		if (rename) {
			rename = FileManager.renameFile(devRoot + toCollectId, devRoot + collectId);
			return rename;
		} else {
			return rename;
		}
		
	}
	
	/**
	 * Returns the collect's highest major version plus one as a string, so 3 gives "4". When the
	 * CF_OPTIONS code MAJOR_VERSION_UP_YN is "Y", it returns null instead, and callers pass that
	 * null on to checkInForReal4RepoChange. getMaxMajorVersion is called in both cases.
	 */
	private String getNextMajorVersion(IResourceAdaptor resourceAdaptor) throws Exception {
		 try {
			 BigDecimal currentMajorVersion = resourceAdaptor.getMaxMajorVersion();
			 if("Y".equals(CodeServiceUtil.findCode("CF_OPTIONS", "MAJOR_VERSION_UP_YN"))) {
				 currentMajorVersion= null;
			 } else {
				 currentMajorVersion = currentMajorVersion.add(new BigDecimal(1));
			 }
			 String nextMajorVersion = currentMajorVersion == null ? null : currentMajorVersion.toString();
			 return nextMajorVersion;
		 } catch (Exception e) {
			 throw e;
		 }
	
	}

	
	/**
	 * Collects files for an ordinary repository. For each collect map it walks the base directory
	 * breadth first, maps each file to a repository path with ADD_PREFIX or REMOVE_PREFIX, and
	 * keeps files that pass the map's class filter or its include and exclude lists. A path not
	 * yet in the repository gets a new resource row and a written latest file. An existing path is
	 * checked in again only for CHANGE, when its content differs, or for ALLUP, in every case;
	 * other types such as ADD or CLEAN leave existing resources alone.
	 */
	private void createPhysicalRepository(CommonDAO dao, HashMap inHash, IRepositoryAdaptor adaptor) throws Exception {
		String collectId = inHash.get("COLLECT_ID").toString();
		String collectType = (String) inHash.get("COLLECT_TYPE");
		String userId = (String) inHash.get("USER_ID");
		// When "Y", new latest files are archived with their resource id and then encrypted before
		// being written.
		boolean useCompCrypt = "Y".equals((String) inHash.get("USE_COM_CRYPT"));
		Crypt crypt = new Crypt();
		ViewSourceRun viewSource = RunClassFactory.getInstance().getViewSourceRun();			
		List collectMapList = findCollectMapNFilter(dao, inHash);
		if (collectMapList != null && collectMapList.size() > 0) {
			ResourceDAO resDAO = new ResourceDAO(dao.getDBAssistant());
			// Two DAOs on the same DB assistant keep the resource insert batch apart from the
			// check-in batches, so the flush every 100 check-ins on resDAO1 does not run or clear
			// inserts still queued on resDAO.
			ResourceDAO resDAO1 = new ResourceDAO(dao.getDBAssistant());
			resDAO.clearBatchAll();
			List oldResPathNameList = findResources(dao, inHash);
			HashSet oldResPathName = new HashSet();
			HashMap oldResPathNameMap = new HashMap();
			for (int i = 0; i < oldResPathNameList.size(); i++) {
				HashMap map = (HashMap) oldResPathNameList.get(i);
				// Keys get one leading slash and single separators so they compare with
				// trgPathName. Example: SPATH "/src/" and SNAME "A.java" give "//src//A.java",
				// then "/src/A.java". The loop is needed because one replaceAll turns "///" into
				// "//".
				String key = "/" + map.get("SPATH") + "/" + map.get("SNAME");
				while (key.indexOf("//") >= 0) {
					key = key.replaceAll("//", "/");
				}
				oldResPathName.add(key);
				oldResPathNameMap.put(key, map);
			}
			int collectCnt = 0;
			int versionUpSize =0;
			IResourceAdaptor resourceAdaptor = AdaptorFactory.getInstance().getAdaptorByType(collectId);
			// Computed once per run and used only by the ALLUP branch below.
			String nextMajorVersion = getNextMajorVersion(resourceAdaptor);
			
			String currentDateTime= DateHelper.currentTime("yyyyMMddHHmmss");
  			for (int i = 0; i < collectMapList.size(); i++) {
				HashMap collectMap = (HashMap) collectMapList.get(i);
				ArrayList includeFilter = null;
				ArrayList excludeFilter = null;
				IFilterAdaptor repFilterClass = null;
				// When present, a class filter replaces the include and exclude lists;
				// findCollectMapNFilter stores only one of the two forms per map.
				if (collectMap.get("CLASS_FILTER") != null) {
					repFilterClass = (IFilterAdaptor) collectMap.get("CLASS_FILTER");
				} else {
					includeFilter = (ArrayList) collectMap.get("INCLUDE_FILTER");
					excludeFilter = (ArrayList) collectMap.get("EXCLUDE_FILTER");
				}
				// absolute, as the file paths below are cut by its length
				String baseDir = new File(adaptor.getBaseDir(dao,collectMap)).getAbsolutePath();
				String addPrefix = (String) collectMap.get("ADD_PREFIX");
				String removePrefix = (String) collectMap.get("REMOVE_PREFIX");
				// Work list for a breadth-first walk: found directories are appended and the head
				// is taken each round, until the list is empty.
				List<String> dirList = new ArrayList();
				dirList.add(baseDir);
				while (dirList.size() > 0) {
					// Backslashes become forward slashes before the existence check and listing.
					String curPath = StringHelper.evl(dirList.remove(0), "").replaceAll("\\\\", "/");
					// Missing paths, and directories whose listing is null or empty, are skipped.
					if (!FileManager.exists(curPath)) {
						continue;
					}
					File dir = new File(curPath);
					File[] files = dir.listFiles();
					if (files == null || files.length <= 0) {
						continue;
					}
					for (int k = 0; k < files.length; k++) {
						if (files[k].isDirectory()) {
							dirList.add(files[k].getAbsolutePath());
							continue;
						}
						// The path relative to the base directory: base "/data/src" and file
						// "/data/src/com/A.java" give "/com/A.java".
						String srcPathName = files[k].getAbsolutePath().substring(baseDir.length()).replaceAll("\\\\", "/");
						String trgPathName = srcPathName;
						// ADD_PREFIX wins over REMOVE_PREFIX. A remove prefix applies only when
						// the path starts with it, and a path equal to it becomes "/"; with
						// "/com", "/com/A.java" becomes "/A.java".
						if (!StringHelper.isNull(addPrefix)) {
							trgPathName = addPrefix + trgPathName;
						} else if (!StringHelper.isNull(removePrefix) && trgPathName.startsWith(removePrefix)) {
							trgPathName = trgPathName.substring(removePrefix.length());
							if ("".equals(trgPathName)) {
								trgPathName = "/";
							}
						}
						// The filters test the source-relative path before any prefix change,
						// while the existence check below uses the target path. && binds tighter
						// than ||, so the two filter forms are alternatives.
						if (repFilterClass == null && FileManager.match(srcPathName, includeFilter, excludeFilter, true)
								|| repFilterClass != null && repFilterClass.isMatched(dao, collectId, srcPathName)) {
							if (!oldResPathName.contains(trgPathName)) {
								// The new id also serves as the archive id for this file's content
								// below.
								String srcId   = String.valueOf(resDAO.getMaxId("cf.resource.getMaxId", "RES_ID"));
								// The path part keeps its trailing slash: "/com/A.java" gives
								// SPATH "/com/" and SNAME "A.java".
								String spath = trgPathName.substring(0, trgPathName.lastIndexOf("/") + 1);
								String sname = trgPathName.substring(trgPathName.lastIndexOf("/") + 1);
								HashMap map = new HashMap(); // Info
								map.put("SRC_ID", srcId);
								map.put("COLLECT_ID", collectId);
								map.put("SPATH", spath);
								map.put("SNAME", sname);
								map.put("CHANGE_REASON_CODE", new BigDecimal(1000));
								map.put("MIME_TYPE", ExtraCFUtil.getMimeType(files[k]));
 								resDAO.addBatch("cf.resoruces.ResourceDAO.insert", map, 100);

 								// Read as raw bytes. With compression and encryption on, they are
 								// archived and then encrypted; addVersioningData reverses this
 								// (decrypt, then extract) to compute the checksum.
 								byte[] source = FileManager.viewFile(files[k].getAbsolutePath());
								if (useCompCrypt) {
									source = ResourceArchiveHelper.archiveResource(source, srcId);
									source = crypt.encrypt(source);
								}
								// These keys are set just before getDevLastestFilePath is called
								// with this map to pick the target file.
								map.put("ORG_RES_PATH", spath);
								map.put("RES_NAME", sname);
								FileManager.createFile(source, PathHelper.getDevLastestFilePath(map));
								collectCnt++;
								// COLLECT_CNT counts new files only and is updated in inHash after
								// each one.
								inHash.put("COLLECT_CNT", String.valueOf(collectCnt));
								
							} else {
								// Only CHANGE and ALLUP touch existing resources.
								if(collectType.equals("CHANGE")) {
									byte[] newSource = FileManager.viewFile(files[k].getAbsolutePath());
									
									HashMap map = (HashMap) oldResPathNameMap.get(trgPathName);
									map.put("RES_NAME", map.get("SNAME"));
									map.put("RES_PATH", map.get("SPATH"));
									map.put("ORG_RES_PATH", map.get("SPATH"));
									
									// The old content comes from ViewSourceRun using the stored
									// resource's path and name. The file is checked in when the
									// lengths differ, or when the lengths match but the checksums
									// differ.
									byte[] oldsource = viewSource.getSource(map);
									String newCheckSum = FileManager.getChecksumValue(newSource);
									if (newSource.length != oldsource.length || !newCheckSum.equals(FileManager.getChecksumValue(oldsource))){
										HashMap resMap = (HashMap) oldResPathNameMap.get(trgPathName);
										resMap.put("GETHER_SRC_PATH", files[k].getAbsolutePath());
										resMap.put("CHECK_SUM", newCheckSum);
										resMap.put("CHECKIN_COMMENT", "Repository change");
										resMap.put("USER_ID",userId);
										resMap.put("INST_ID","");
										// CHANGE passes null as the major version, while ALLUP
										// below passes nextMajorVersion.
										resourceAdaptor.checkInForReal4RepoChange(resDAO1, resMap, 100, useCompCrypt, currentDateTime, null);
										versionUpSize++;
										if (versionUpSize % 100 == 0) {
											versionUpSize = 0;
											resDAO1.executeBatchAll();
											resDAO1.clearBatchAll();
										}
									}
								}  else if(collectType.equals("ALLUP")) {  // 변경 여부와 관계없이 전체 버젼 업
									// ALLUP checks in every matching existing file with the forced
									// comment, whether or not its content changed.
									byte[] newSource = FileManager.viewFile(files[k].getAbsolutePath());
									String newCheckSum = FileManager.getChecksumValue(newSource);
									HashMap resMap = (HashMap) oldResPathNameMap.get(trgPathName);
									resMap.put("GETHER_SRC_PATH", files[k].getAbsolutePath());
									resMap.put("CHECK_SUM", newCheckSum);
									String checkinComment = "Forced Version Up";
									resMap.put("CHECKIN_COMMENT", checkinComment);
									resMap.put("USER_ID",userId);
									resMap.put("INST_ID","");
									resourceAdaptor.checkInForReal4RepoChange(resDAO1, resMap, 100, useCompCrypt, currentDateTime, nextMajorVersion);
									versionUpSize++;
									if (versionUpSize % 100 == 0) {
										versionUpSize = 0;
										resDAO1.executeBatchAll();
										resDAO1.clearBatchAll();
									}
								}
							}
						}
					}
				}
			}
			// Queued inserts run first, then the remaining check-ins.
			resDAO.executeBatch("cf.resoruces.ResourceDAO.insert");
			resDAO1.executeBatchAll();
		}
	}

	
	/**
	 * Builds a repository whose resources come from adaptor.getMasterChildSources for
	 * PHYSICAL_COLLECT_ID; no files are copied. Each returned resource not yet in this collect
	 * gets a new resource row, and existing ones reuse their SRC_ID. Every id in its
	 * CHILD_RESOURCE_LIST is then mapped to that SRC_ID as an "S" source map. An SQLException on
	 * one mapping is skipped, with a log line only for error code 1. A null or empty source list
	 * returns without changes.
	 */
	private void createLogicalRepository(CommonDAO dao, HashMap inHash, IRepositoryAdaptor adaptor) throws Exception {
		String collectId = inHash.get("COLLECT_ID").toString();
		String physicalCollectId = inHash.get("PHYSICAL_COLLECT_ID").toString();

		List<HashMap> resourceList = adaptor.getMasterChildSources(dao, collectId, physicalCollectId);
		if (resourceList == null || resourceList.size() == 0) {
			return;
		}
		ResourceDAO resDAO = new ResourceDAO(dao.getDBAssistant());
		resDAO.clearBatchAll();
		
		List oldResPathNameList = findResources(dao, inHash); //기존 리파지토리 소스 목록 조회
		HashSet oldResPathName = new HashSet();
		HashMap oldResMap = new HashMap();
		String key;
		for (int i = 0; i < oldResPathNameList.size(); i++) {
			HashMap map = (HashMap) oldResPathNameList.get(i);
			key = "/" + map.get("SPATH") + "/" + map.get("SNAME");
			while (key.indexOf("//") >= 0) {
				key = key.replaceAll("//", "/");
			}
			oldResPathName.add(key);
			// Only the SRC_ID is kept per key, since existing resources need nothing else here.
			oldResMap.put(key, map.get("SRC_ID"));
		}
		
		for(HashMap map : resourceList) {
			String srcId =null;
			// Incoming keys are SPATH and SNAME joined as given, without the slash cleanup applied
			// to existing keys above; "/a/" and "b.xml" give "/a/b.xml".
			key = (String)map.get("SPATH") + map.get("SNAME");
			if (!oldResPathName.contains(key)) {
				srcId = String.valueOf(resDAO.getMaxId("cf.resource.getMaxId", "RES_ID"));
				map.put("SRC_ID", srcId);
				map.put("COLLECT_ID", collectId);
				map.put("CHANGE_REASON_CODE", new BigDecimal(1000));
				// MIME_TYPE is left empty, as no file is read.
				map.put("MIME_TYPE", "");
				resDAO.addBatch("cf.resoruces.ResourceDAO.insert", map, 100);
			} else {
				srcId = String.valueOf(oldResMap.get(key));
			}
			
			List<Object> childResource = (List<Object>) map.get("CHILD_RESOURCE_LIST");
			if(childResource != null) {
				for(Object childResId : childResource ) {
					HashMap childMap = new HashMap();
					childMap.put("SRC_ID", childResId);
					childMap.put("MAP_SRC_ID",srcId);
					childMap.put("MAP_TYPE","S"); //Src map 추가
					try {
						resDAO.addRelatedResMap(childMap);
					} catch (SQLException e) {
						if(e.getErrorCode() == 1) { //DUP 일 경우 로그 남김
							logger.println(2, "Already Exist Src_Map...I will skip...");
						}
					}
				}
			}
		}

		// Only the resource inserts are batched; the source maps were written one by one above.
		resDAO.executeBatch("cf.resoruces.ResourceDAO.insert");
	}

	/**
	 * Builds a branch collect from the parent given by PAR_COLLECT_ID, as seen at BASE_VERSION. It
	 * walks the parent tree breadth first from "/" through synchronizeByDevVersion. Entries with
	 * CHG_TYPE "D" and entries whose dev repository file is missing are skipped; every other file
	 * is copied into this collect's tree. New paths get a resource row, a copy keeping the source
	 * file's modification time, and first version data whose PAR_VUID points at the parent
	 * version. Existing paths are refreshed for CHANGE when the parent's CHECK_SUM differs from
	 * the stored content, and for ALLUP in every case.
	 */
	private void createBranchRepository(CommonDAO dao, HashMap inHash, IRepositoryAdaptor adaptor) throws Exception {
		String collectId = inHash.get("COLLECT_ID").toString();
		String collectType = (String) inHash.get("COLLECT_TYPE");
		String parCollectId = inHash.get("PAR_COLLECT_ID").toString();
		String baseVersion = (String) inHash.get("BASE_VERSION");
		String userId =   (String) inHash.get("USER_ID");
		boolean useCompCrypt = "Y".equals((String) inHash.get("USE_COM_CRYPT"));
		ViewSourceRun viewSource = RunClassFactory.getInstance().getViewSourceRun();	
			
		ResourceDAO resDAO = new ResourceDAO(dao.getDBAssistant());
		resDAO.clearBatchAll();

		//기존 리파지토리 소스 목록 조회 
		List oldResPathNameList = findResources(dao, inHash);
		HashSet oldResPathName = new HashSet();
		HashMap oldResPathNameMap = new HashMap();
		for (int i = 0; i < oldResPathNameList.size(); i++) {
			HashMap map = (HashMap) oldResPathNameList.get(i);
			// Same key cleanup as in createPhysicalRepository; parent entries are looked up as
			// RES_PATH + RES_NAME.
			String key = "/" + map.get("SPATH") + "/" + map.get("SNAME");
			while (key.indexOf("//") >= 0) {
				key = key.replaceAll("//", "/");
			}
			oldResPathName.add(key);
			oldResPathNameMap.put(key, map);
		}
		int collectCnt = 0;
		IResourceAdaptor resourceAdaptor = AdaptorFactory.getInstance().getAdaptorByType(collectId);
		String nextMajorVersion = getNextMajorVersion(resourceAdaptor);
		
		ResourceVersionViewManager resourceVersionViewManager = ResourceVersionViewManager.getInstance();
		ArrayList parResDir = new ArrayList();
		parResDir.add("/");
		HashMap parCollectInHash =  new HashMap();
		// A single check-in date for the whole branch run, used for both first versions and
		// check-ins.
		String checkinDt = DateHelper.currentTime("yyyyMMddHHmmss");
		while(parResDir.size() > 0) {
			String currentPath = (String) parResDir.remove(0);  			
			// The same input map is reused, and each round overwrites COLLECT_ID, PATH and
			// SYS_TYPE.
			parCollectInHash.put("COLLECT_ID",parCollectId);
			parCollectInHash.put("PATH", currentPath); 
			parCollectInHash.put("SYS_TYPE", baseVersion);
			List<HashMap> parentDirFileList = resourceVersionViewManager.synchronizeByDevVersion(parCollectInHash);
			for (HashMap curMap : parentDirFileList) {   				    				
				// Directories are queued by RES_PATH and listed in a later round.
				if("DIR".equals(curMap.get("FILE_TYPE").toString())) {
					parResDir.add(curMap.get("RES_PATH"));
				} else {
					if ("D".equals(curMap.get("CHG_TYPE").toString())) {
						continue;
					}
					String srcPath = PathHelper.getDevRepositoryFilePath(curMap);
					if(FileManager.exists(srcPath)) {
						// The target is the latest-file path with its first occurrence of the
						// parent id replaced by this collect's id.
						String toPath = PathHelper.getDevLastestFilePath(curMap).replaceFirst(parCollectId, collectId); 
						// This collect's USE_COM_CRYPT is put into the parent entry before
						// viewSource.getSource reads that entry.
						curMap.put("USE_COM_CRYPT",inHash.get("USE_COM_CRYPT"));
						String trgPathName =""+ curMap.get("RES_PATH")+curMap.get("RES_NAME");
						if(!oldResPathName.contains(trgPathName)) { //New
							String srcId   = String.valueOf(resDAO.getMaxId("cf.resource.getMaxId", "RES_ID"));
							String spath = String.valueOf(curMap.get("RES_PATH"));								
							String sname = String.valueOf(curMap.get("RES_NAME"));
							HashMap map = new HashMap(); // Info
							map.put("SRC_ID", srcId);
							map.put("COLLECT_ID", collectId);
							map.put("SPATH", spath);
							map.put("SNAME", sname);
							map.put("CHANGE_REASON_CODE", new BigDecimal(1000));
							map.put("MIME_TYPE", curMap.get("MIME_TYPE"));
 							resDAO.addBatch("cf.resoruces.ResourceDAO.insert", map, 100);
 							map.put("ORG_RES_PATH",spath);
							map.put("RES_NAME",sname);
							map.put("USE_COM_CRYPT",inHash.get("USE_COM_CRYPT"));
							String lastModifyDate = DateHelper.format(new Date(new File(srcPath).lastModified()),"yyyyMMddHHmmss");
							// New files copy the stored bytes as they are, whereas the CHANGE and
							// ALLUP cases below write viewSource.getSource output instead.
							FileManager.createFile(FileManager.viewFile(srcPath), toPath, lastModifyDate);
							collectCnt++;
							inHash.put("COLLECT_CNT", String.valueOf(collectCnt));
							
							map.put("PAR_VUID", curMap.get("VUID"));
			 				// With SRC_ID, SPATH and SNAME set, addVersioningData queues version
			 				// 1.0 and reads the latest file back for its checksum.
			 				addVersioningData(resDAO, map, userId, useCompCrypt, checkinDt);
			 				continue;
						} else {
							if(collectType.equals("CHANGE")) {
				 				HashMap map = (HashMap) oldResPathNameMap.get(trgPathName);
								map.put("RES_NAME", map.get("SNAME"));
								map.put("RES_PATH", map.get("SPATH"));
								map.put("ORG_RES_PATH", map.get("SPATH"));
								
								byte[] oldsource = viewSource.getSource(map);
								// The parent's CHECK_SUM is compared with the checksum of this
								// collect's current content; no bytes are compared.
								String newCheckSum = curMap.get("CHECK_SUM").toString();
								if (!newCheckSum.equals(FileManager.getChecksumValue(oldsource))){								
									String lastModifyDate = DateHelper.format(new Date(new File(srcPath).lastModified()),"yyyyMMddHHmmss");
									FileManager.createFile(viewSource.getSource(srcPath, "", curMap), toPath, lastModifyDate);
									HashMap resMap = (HashMap) oldResPathNameMap.get(trgPathName);
									resMap.put("GETHER_SRC_PATH", toPath);
									resMap.put("CHECK_SUM", newCheckSum);
									resMap.put("CHECKIN_COMMENT", "Repository change");
									resMap.put("USER_ID",userId);
									resMap.put("INST_ID","");
									resMap.put("PAR_VUID", curMap.get("VUID"));
									// CHANGE passes null as the major version, while ALLUP below
									// passes nextMajorVersion; GETHER_SRC_PATH points at the file
									// just written to toPath.
									resourceAdaptor.checkInForReal4RepoChange(resDAO, resMap, 100, useCompCrypt, checkinDt, null);
								}
							}  else if(collectType.equals("ALLUP")) {  // 변경 여부와 관계없이 전체 버젼 업
			    				String lastModifyDate = DateHelper.format(new Date(new File(srcPath).lastModified()),"yyyyMMddHHmmss");
								FileManager.createFile(viewSource.getSource(srcPath, "", curMap), toPath, lastModifyDate);
								String newCheckSum = curMap.get("CHECK_SUM").toString();
								HashMap resMap = (HashMap) oldResPathNameMap.get(trgPathName);
								resMap.put("GETHER_SRC_PATH", toPath);
								resMap.put("CHECK_SUM", newCheckSum);
			    				String checkinComment = "Forced Version Up";
								resMap.put("CHECKIN_COMMENT", checkinComment);
								resMap.put("USER_ID",userId);
								resMap.put("INST_ID","");
								resMap.put("PAR_VUID", curMap.get("VUID"));
								resourceAdaptor.checkInForReal4RepoChange(resDAO, resMap, 100, useCompCrypt, checkinDt, nextMajorVersion);
			    			}
						}
					}
				}
			}
		}
		// Every queued statement (inserts, first versions and check-ins) runs here at the end.
		resDAO.executeBatchAll();
	}

	/**
	 * Picks the collection strategy: DSCD "MM" builds a logical repository, a non-empty
	 * PAR_COLLECT_ID builds a branch, and anything else builds a physical one. The collect must
	 * have a repository adaptor, otherwise an exception is thrown before any change.
	 */
	private void doCollect(CommonDAO dao, HashMap inHash) throws Exception {
		String collectId 		= inHash.get("COLLECT_ID").toString();
		Object parCollectId		= inHash.get("PAR_COLLECT_ID");
		boolean isModelRep 		= ((String) inHash.get("DSCD")).equals("MM"); //Deployment Machine
		boolean isBranchRep		= StringHelper.evl(inHash.get("PAR_COLLECT_ID"),null) != null;

		IRepositoryAdaptor adaptor = RepositoryAdaptorFactory.getInstance().getAdaptorByCollectId(collectId);
		if (adaptor == null) {
			throw new Exception("Can't find Repository Adaptor Class");
		}

		if (isModelRep){
			createLogicalRepository(dao, inHash, adaptor);
		} else if (isBranchRep) {
			createBranchRepository(dao, inHash, adaptor);
		} else {
			createPhysicalRepository(dao, inHash, adaptor);
		}
	}

	/**
	 * Returns the collect's existing resources as HashMaps; callers build path sets from SPATH and
	 * SNAME.
	 */
	private List findResources(CommonDAO dao, HashMap inHash) throws Exception {
		RepositoryDAO repDAO = new RepositoryDAO(dao.getDBAssistant());
		return DBHelper.cacheResultSet2List(repDAO.findResources(inHash));
	}

	/**
	 * Returns the resources that doVersioning must version, as HashMaps.
	 */
	private List findNotVersioningResources(CommonDAO dao, HashMap inHash) throws Exception {
		RepositoryDAO repDAO = new RepositoryDAO(dao.getDBAssistant());
		return DBHelper.cacheResultSet2List(repDAO.findNotVersioningResources(inHash));
	}

	/**
	 * 아직 버젼이 없는 리소스에 최초 버젼 데이터를 생성한다.
	 * @param dao
	 * @param inHash
	 * @throws Exception
	 */
	private void doVersioning(CommonDAO dao, HashMap inHash) throws Exception {
		// Writes version 1.0 for each resource from findNotVersioningResources, then runs the
		// deploy-version insert batch before the dev-version batch. clearBatchAll first drops
		// anything still queued on the shared DAO. The catch blocks only report through
		// ExceptionHandler and rethrow; the OutOfMemoryError one is needed because a plain
		// Exception catch does not see errors.
		String collectId = inHash.get("COLLECT_ID").toString();

		if (StringHelper.isNull(collectId)) throw new Exception("COLLECT_ID is null");

		boolean useCompCrypt = "Y".equals((String) inHash.get("USE_COM_CRYPT"));
		// USER_ID is required, since toString is called on it.
		String userId 		 = inHash.get("USER_ID").toString();
		try {
			dao.clearBatchAll();			
			String checkinDt = DateHelper.currentTime("yyyyMMddHHmmss");

			List resList = findNotVersioningResources(dao, inHash);
			for (int i = 0; i < resList.size(); i++) {
				HashMap map = (HashMap) resList.get(i);
 				addVersioningData(dao, map, userId, useCompCrypt, checkinDt);
 			}
  			dao.executeBatch("cf.resources.ResourceService.deploy.version.insert");
 			dao.executeBatch("cf.resources.ResourceService.dev.version.insert");
		} catch (OutOfMemoryError e) {
			ExceptionHandler.handleException(e);
			throw e;
		} catch (IOException e) {
			ExceptionHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	/**
	 * Fills the first-version fields of a resource map (VERSION_ID 1, DEV_VERSION_ID 0, IS_APPLY
	 * and IS_LAST "Y", VUID 1), queues it into both version tables and writes the same bytes to
	 * the versioned repository path. The latest file must already exist, because it is read back
	 * here. With compression and encryption on, the bytes are decrypted and extracted before the
	 * checksum, so it matches a checksum of the plain source. The map passed in is changed in
	 * place.
	 */
	void addVersioningData(CommonDAO dao, HashMap  map, String userId, boolean useCompCrypt, String checkinDt) throws Exception {
		 map.put("RES_ID",   		map.get("SRC_ID") 			);
		 map.put("IS_APPLY", 		"Y" 						);
		 map.put("IS_LAST", 		"Y" 						);
		 map.put("USER_ID",  		userId							);
		 map.put("VERSION_ID", 		"1" 						);
		 map.put("DEV_VERSION_ID", 	"0" 						);
		 map.put("CHECKIN_COMMENT", "Repository creation" 		);
		 map.put("ORG_RES_PATH",  	map.get("SPATH")			 );
		 map.put("RES_NAME",  		map.get("SNAME") 			 );
		 map.put("CHECKIN_DT",  	checkinDt)       			 ;
		 map.put("VUID", new BigDecimal(1));			 
   		String filepath = PathHelper.getDevLastestFilePath(map);
   		byte[] file = FileManager.viewFile(filepath);
   		logger.println(128, filepath);
   		if (useCompCrypt) {
   			Crypt crypt = new Crypt();
   			byte[] source = crypt.decrypt(file);
   			source = ResourceArchiveHelper.extractResource(source);
   			map.put("CHECK_SUM",FileManager.getChecksumValue(source));
   		} else {
   			map.put("CHECK_SUM",FileManager.getChecksumValue(file));
   		}
   		// Both inserts use the same map; doVersioning later runs them table by table.
   		dao.addBatch("cf.resources.ResourceService.deploy.version.insert", map, 100); //currently View
   		dao.addBatch("cf.resources.ResourceService.dev.version.insert", 	map, 100);  //For History
  		map.put("ORG_RES_PATH", map.get("SPATH")); //copyFile type
   		map.put("RES_NAME",  map.get("SNAME"));
   		// The stored version file keeps the latest file's bytes, encrypted or not.
   		FileManager.createFile(file,  PathHelper.getDevRepositoryFilePath(map)); //versioning 파일 생성 
  	}


	/**
	 * Calls the DELETE_CF_COLLECT_N_VERSION stored procedure on the DAO's own connection, inside
	 * the caller's open transaction. COLLECT_ID must be numeric, because it is sent as a
	 * BigDecimal: "123" is sent as 123.
	 */
	private void deleteCollectNVersioning(CommonDAO dao, HashMap inHash, int deleteType) throws Exception {
		try {
			String collectId = inHash.get("COLLECT_ID").toString();
			if(StringHelper.isNull(collectId)) throw new Exception("COLLECT_ID is null");
			PreparedStatement pstmt = dao.getQueryHelper().getConnection().prepareStatement("CALL DELETE_CF_COLLECT_N_VERSION(?, ?)");
			pstmt.setBigDecimal(1, new BigDecimal(collectId));
			pstmt.setInt(2, deleteType); // 1 : Delete only version data, 2 : delete all(metadata + version)
			pstmt.execute();
			pstmt.close();
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}

	/**
	 * Moves the collect's repository directory to collectId + "_removed_" + current milliseconds.
	 * Nothing happens when the directory does not exist, and the rename result is not checked.
	 */
	private void renameRepositoryRoot(HashMap inHash) throws Exception {
		try {
			String collectId = inHash.get("COLLECT_ID").toString();
			if(StringHelper.isNull(collectId)) throw new Exception("COLLECT_ID is null");
			String collectPath = PathHelper.findDevRepRoot() + "/" +collectId;
			String collectToPath = PathHelper.findDevRepRoot() + "/" +collectId+"_removed_"+ System.currentTimeMillis();
			if (FileManager.exists(collectPath)) {
				FileManager.renameFile(collectPath, collectToPath);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
	 * Deletes the collect's repository directory outright when it exists, unlike
	 * renameRepositoryRoot.
	 */
	private void deleteRepositoryFiles(HashMap inHash) throws Exception {
		try {
			String collectId = inHash.get("COLLECT_ID").toString();
			if(StringHelper.isNull(collectId)) throw new Exception("COLLECT_ID is null");
			String collectPath = PathHelper.findDevRepRoot() + "/" +collectId;
			if (FileManager.exists(collectPath)) {
				FileManager.deleteDir(collectPath);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
		

	/**
	 * Replaces the collect maps and their filters from inHash on a new RepositoryDAO, with no
	 * begin or commit here. It removes rows with deleteCollectFilterOnly rather than
	 * deleteCollectFilter and reinserts only through saveCollectorMap, so the REPOSITORY_FILTER
	 * arrays are not written by this method.
	 */
	public void saveGetherFilterMap(HashMap inHash) throws Exception {
		getLogger().println(128, loggerPreFix + "saveRepositoryMap\ninHash=" + inHash);

		RepositoryDAO repDAO = new RepositoryDAO();
		String collectId = inHash.get("COLLECT_ID").toString();
		if (StringHelper.isNull(collectId)) throw new Exception("COLLECT_ID is null");

		try {
			repDAO.deleteCollectFilterOnly(inHash);
			repDAO.deleteCollectMap(inHash);
			saveCollectorMap(repDAO, inHash);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(repDAO);
		}
	}

	/** Map To Collect
	 	1. TN_CF_COLLECT_MAP -> CF_SRC->repository
	    2. TN_CF_COLLECT_FILTER -> include, exclude, class Filter
	 	3. CF_REPOSIOTRY FILTER : include, exclude filter
		4. Multi SCM Collect
	*/
	public void saveRepositoryMap(CommonDAO dao, HashMap inHash) throws Exception {
		// Writes collect maps with their filters, then the repository filters, all through a
		// RepositoryDAO on the caller's DB assistant.
		getLogger().println(128, loggerPreFix + "saveRepositoryMap\ninHash=" + inHash);
		
		RepositoryDAO repDAO = new RepositoryDAO(dao.getDBAssistant());
		try {
			saveCollectorMap(repDAO, inHash);
			saveRepositoryFilterMap(repDAO, inHash);  //CF_REPOSITY Filter
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} 
	}
	
	/** Map To Collect 
	 	1. TN_CF_COLLECT_MAP -> CF_SRC->repository
	    2. TN_CF_COLLECT_FILTER -> include, exclude, class Filter
	 	3. Multi SCM Collect
	*/
	private void saveCollectorMap(RepositoryDAO dao, HashMap inHash) throws Exception {
		// Inserts collect maps from the parallel arrays CM_COLLECT_ID, ADD_PREFIX and
		// REMOVE_PREFIX, then collect filters from FILTER_CODE, FILTER_STRING and
		// FILTER_CM_COLLECT_ID. Each group is written only when its arrays are all non-empty and
		// of equal length. An invalid map group returns before the filters are read, while an
		// invalid filter group still leaves the maps inserted.
		String collectId = inHash.get("COLLECT_ID").toString();
		if (StringHelper.isNull(collectId)) throw new Exception("COLLECT_ID is null");

		try {
			//Mapping Data
			String[] cmCollectId = (String[])inHash.get("CM_COLLECT_ID");
			String[] addPrefix   = (String[])inHash.get("ADD_PREFIX");
			String[] removePrefix= (String[])inHash.get("REMOVE_PREFIX");

			if (cmCollectId == null || cmCollectId.length == 0 || addPrefix == null || addPrefix.length == 0 ||
					removePrefix == null || removePrefix.length == 0 || cmCollectId.length != addPrefix.length ||
					cmCollectId.length != removePrefix.length) {
				return;
			}
			for (int i = 0; i < cmCollectId.length; i++) {
				// Prefixes are trimmed, made to start with "/" and stripped of one trailing "/",
				// so "src/main/" becomes "/src/main" and "/" becomes "". The normalized values are
				// also written back into the caller's arrays.
				addPrefix[i] = PathHelper.replacePathCharacter(addPrefix[i]).trim();
				if (!StringHelper.isNull(addPrefix[i])) {
					if (!addPrefix[i].startsWith("/")) {
						 addPrefix[i] = "/" + addPrefix[i];
					}
					if (addPrefix[i].endsWith("/")) {
						 addPrefix[i] = addPrefix[i].substring(0, addPrefix[i].length() - 1);
					}
				}
				removePrefix[i] = PathHelper.replacePathCharacter(removePrefix[i]).trim();
				if (!StringHelper.isNull(removePrefix[i])) {
					if (!removePrefix[i].startsWith("/")) {
						 removePrefix[i] = "/" + removePrefix[i];
					}
					if (removePrefix[i].endsWith("/")) {
						 removePrefix[i] = removePrefix[i].substring(0, removePrefix[i].length() - 1);
					}
				}
				HashMap map = new HashMap();
				map.put("COLLECT_ID", collectId);
				map.put("ADD_PREFIX", addPrefix[i]);
				map.put("REMOVE_PREFIX", removePrefix[i]);
				map.put("CM_COLLECT_ID", cmCollectId[i]);
				dao.insertCollectMap(map);
			}
			//Filter Data
			String[] filterCode  		= (String[])inHash.get("FILTER_CODE");
			String[] filterString 		= (String[])inHash.get("FILTER_STRING");
			String[] filterCmCollectId  = (String[])inHash.get("FILTER_CM_COLLECT_ID");

			if (filterCode == null || filterCode.length <= 0 || filterString == null ||
					filterString.length <= 0 || filterCmCollectId == null || filterCmCollectId.length <= 0  ||
					filterCode.length != filterString.length ||  filterCode.length != filterCmCollectId.length) {
				return;
			}
			for (int i = 0; i < filterCode.length; i++) {
				HashMap map = new HashMap();
				map.put("COLLECT_ID", collectId);
				// PRIORITY is the 1-based array position, so filters are stored in the order they
				// were submitted.
				map.put("PRIORITY", String.valueOf(i + 1));
				map.put("FILTER_CODE", filterCode[i]);
				map.put("FILTER_STRING", filterString[i]);
				map.put("CM_COLLECT_ID", filterCmCollectId[i]);
				dao.insertCollectFilter(map);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
	 * Stores repository-level filters in the collect filter table with negative CM_COLLECT_ID
	 * values counting down from -1, one per row: three filters get -1, -2 and -3 with priorities
	 * 1, 2 and 3. The arrays must be non-empty and of equal length, otherwise nothing is written.
	 */
	private void saveRepositoryFilterMap(RepositoryDAO dao, HashMap inHash) throws Exception {
		String collectId = inHash.get("COLLECT_ID").toString();
		if (StringHelper.isNull(collectId)) throw new Exception("COLLECT_ID is null");

		try {
			
			String[] filterCode  		= (String[])inHash.get("REPOSITORY_FILTER_CODE");
			String[] filterString 		= (String[])inHash.get("REPOSITORY_FILTER_STRING");
			
			if (filterCode == null || filterCode.length <= 0 || filterString == null ||
					filterString.length <= 0 || filterCode.length != filterString.length) {
				return;
			}
			
			int tempCmCollectId = 0;
			for (int i = 0; i < filterCode.length; i++) {
				tempCmCollectId--;
				HashMap map = new HashMap();
				map.put("COLLECT_ID", collectId);
				map.put("PRIORITY", String.valueOf(i + 1));
				map.put("FILTER_CODE", filterCode[i]);
				map.put("FILTER_STRING", filterString[i]);
				map.put("CM_COLLECT_ID", tempCmCollectId);
				dao.insertCollectFilter(map);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
	 * Deletes the collect's filters and collect maps through a RepositoryDAO on the caller's DB
	 * assistant.
	 */
	public void deleteRepositoryMap(CommonDAO dao, HashMap inHash) throws Exception {
		getLogger().println(128, loggerPreFix + "deleteRepositoryMap\ninHash=" + inHash);

		RepositoryDAO repDAO = new RepositoryDAO(dao.getDBAssistant());
		String collectId = inHash.get("COLLECT_ID").toString();
		if (StringHelper.isNull(collectId)) throw new Exception("COLLECT_ID is null");

		try {
			repDAO.deleteCollectFilter(inHash);
			repDAO.deleteCollectMap(inHash);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} 
	}
	
	/**
	 * Loads the collect's maps and attaches each map's filters. "Y" rows become include patterns,
	 * "N" rows exclude patterns, and a "C" row a class filter created by reflection from
	 * FILTER_STRING, with a later "C" replacing an earlier one. Rows with an empty FILTER_STRING
	 * and rows with other codes are ignored. A map with a class filter gets only CLASS_FILTER;
	 * otherwise it gets INCLUDE_FILTER and EXCLUDE_FILTER lists, possibly empty.
	 */
	public List findCollectMapNFilter(CommonDAO dao, HashMap inHash) throws Exception {
		CacheResultSet crset = null;

		try {
			RepositoryDAO repDAO = new RepositoryDAO(dao.getDBAssistant());
			crset = repDAO.findCollectMap(inHash); 
			List mapList = DBHelper.cacheResultSet2List(crset);
			// Released right after conversion, so the same variable can hold each map's filter
			// query.
			DBHelper.release(crset);

			for (int i = 0; i < mapList.size(); i++) {
				List includeFilter = new ArrayList();
				List excludeFilter = new ArrayList();
				IFilterAdaptor classFilter = null;
				HashMap map = (HashMap) mapList.get(i);
				crset = repDAO.findCollectFilterByCmCollectId(map); 
				List filterList = DBHelper.cacheResultSet2List(crset);
				DBHelper.release(crset);

				for (int j = 0; j < filterList.size(); j++) {
					HashMap filter = (HashMap) filterList.get(j);
					String filterCode = (String) filter.get("FILTER_CODE");
					String filterString = (String) filter.get("FILTER_STRING");
					if (!StringHelper.isNull(filterString)) {
						if ("Y".equals(filterCode)) {
							includeFilter.add(filterString);
						} else if ("N".equals(filterCode)) {
							excludeFilter.add(filterString);
						} else if ("C".equals(filterCode)) {
							classFilter = (IFilterAdaptor) (Class.forName(filterString).newInstance());
						}
					}
				}
				if (classFilter != null) {
					map.put("CLASS_FILTER", classFilter);
				} else {
					map.put("INCLUDE_FILTER", includeFilter);
					map.put("EXCLUDE_FILTER", excludeFilter);
				}
			}
			return mapList;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	
	/**
	 * Gathers a repository's data into one map: INFO (the collect row), COLLECT, FILTER, BIZ,
	 * REP_FILTER and the ARTIFACT codes. The collect row must exist, because DSCD is read from it.
	 * DB_FUNC_NAME in inHash selects the database function the map queries use.
	 */
	public HashMap getRepository(HashMap inHash) throws Exception {
		RepositoryDAO dao = null;
		HashMap map = new HashMap();
		try {
			dao = new RepositoryDAO();
			HashMap info = DBHelper.cacheResultSet2HashMap(findObj(dao, inHash));
			map.put("INFO", info);
			inHash.put("DB_FUNC_NAME","GET_COLLECT_NAME"); // 신규 DB Function
			// "GET_GETHER_NAME" is chosen when DSCD occurs in the text "CF,BR" (so "CF" or "BR"),
			// or when DSCD is "MM" and CF_DSCD has no "CM" code; otherwise "GET_COLLECT_NAME"
			// stays.
			if("CF,BR".indexOf(info.get("DSCD").toString()) > -1 || ("MM".equals(info.get("DSCD")) && CodeServiceUtil.getCodesNames("CF_DSCD", "CM")==null)) {  //CF, BR 또는 CM 코드가 없는 MM 은 구 DB Function 호출
				inHash.put("DB_FUNC_NAME","GET_GETHER_NAME"); // 구 DB Function		
			} 
			map.put("COLLECT", DBHelper.cacheResultSet2List(dao.findCollectMap(inHash)));
			map.put("FILTER", DBHelper.cacheResultSet2List(dao.findCollectFilter(inHash)));
			map.put("BIZ", DBHelper.cacheResultSet2List(dao.findCollectBizMap(inHash)));
			map.put("REP_FILTER", DBHelper.cacheResultSet2List(dao.findRepositoryCollectFilter(inHash)));
			
			ArrayList list = new ArrayList();
			CacheResultSet crs = dao.findCollectArtifactMap(inHash);
			while (crs.next()) {
				list.add(crs.getObject("ARTIFACT_CD"));
			}
			map.put("ARTIFACT", list);
			
			
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
		return map;
	}
	
	
	/**
	 * 리파지토리 필터(include, exclude, class)를 조회한다. 필터가 없거나 오류 시 null.
	 * @param inHash
	 * @return
	 * @throws Exception
	 */
	public CommonFilter findRepositoryCollectFilter(CommonDAO commonDAO, HashMap inHash) throws Exception {
		// Builds a CommonFilter from the collect's repository filter rows: "Y" include, "N"
		// exclude, and "C" a class filter made by reflection, a later "C" replacing an earlier
		// one. Unlike findCollectMapNFilter, empty strings are not skipped and both forms are
		// kept. Returns null when there are no rows, and also when any exception occurs, after
		// reporting it.
		RepositoryDAO dao = null;
		IFilterAdaptor classFilter = null;
		HashMap filterMap = null;
		try {
			dao = new RepositoryDAO(commonDAO.getDBAssistant());
			List repositoryFilterList = DBHelper.cacheResultSet2List(dao.findRepositoryCollectFilter(inHash));
			
			if(repositoryFilterList ==null || repositoryFilterList.size() <= 0) {
				return null;
			}
			
			ArrayList includeFilter = new ArrayList();
			ArrayList excludeFilter = new ArrayList();
			classFilter	= null;
			
			for(int i = 0; i < repositoryFilterList.size();i++) {
				
						
				HashMap collectMap = (HashMap) repositoryFilterList.get(i);
				String filterCode = ((String) collectMap.get("FILTER_CODE"));
					
				if ("Y".equals(filterCode)) {
					includeFilter.add((String) collectMap.get("FILTER_STRING"));
				} else if ("N".equals(filterCode)) {
					excludeFilter.add((String) collectMap.get("FILTER_STRING"));
				} else if ("C".equals(filterCode)) {
					classFilter = (IFilterAdaptor) (Class.forName((String) collectMap.get("FILTER_STRING")).newInstance());
				}
				
			
			} 
				
			return new CommonFilter(includeFilter, excludeFilter, classFilter);
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			return null;
		}
	}
	
	/**
	 * Checks RES_PATH + RES_NAME from inHash (for example "/src/" + "A.java") against the
	 * repository filters. No filters, or an exception while checking, gives true.
	 */
	public boolean isMatchedRepositoryFilter(CommonDAO commonDAO, HashMap inHash) throws Exception {
		try {
			CommonFilter filter = findRepositoryCollectFilter(commonDAO, inHash);
			if (filter == null) {
				return true;
			}
			return isMatchedRepositoryFilter(commonDAO, (String)inHash.get("RES_PATH")+(String)inHash.get("RES_NAME"), filter, inHash.get("COLLECT_ID").toString()); //Only file
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			return true;
		}
	}
	
	//FilePath : 해당 파일 이름 , filter : findRepositoryCollectFilter(commonDAO, inHash) result
	public boolean isMatchedRepositoryFilter(CommonDAO dao, String filePath, CommonFilter filter, String collectId) throws Exception {
		// Returns true when the filter has no include, exclude or class rules. Otherwise a class
		// filter decides alone; without one, FileManager.match applies the include and exclude
		// lists. Any exception also yields true.
		try {
			ArrayList includeFilter = filter.getIncludeFilter();
			ArrayList excludeFilter = filter.getExcludeFilter();
			IFilterAdaptor classFilter	= filter.getClassFilter();
			if (includeFilter.size() == 0 && excludeFilter.size() == 0 && classFilter == null) {
				return true;
			} else if ((classFilter == null && FileManager.match(filePath, includeFilter, excludeFilter, true)) || 
					(classFilter != null && classFilter.isMatched(dao, collectId, filePath)) ) {
				return true;
			} 
			return false;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			return true;
		} 
	}
	
	
	/**
	 * Inserts a send location under a new id from getMaxId, written into inHash as a String, then
	 * its filters; no transaction is begun here.
	 */
	public void createRepSendLoc(HashMap inHash) throws Exception{
		RepositoryDAO dao = null;
		try {
			dao = new RepositoryDAO();
			inHash.put("REP_SEND_LOC_ID", String.valueOf(dao.getMaxId("cf.repository.RepositoryDAO.getMaxRepSendLocId", "REP_SEND_LOC_ID")));
			dao.insertRepSendLoc(inHash);
			saveRepSendLocFilter(dao, inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	/**
	 * Updates the send location and replaces its filters: all are deleted, then reinserted from
	 * inHash.
	 */
	public void modifyRepSendLoc(HashMap inHash) throws Exception{
		RepositoryDAO dao = null;
		try {
			dao = new RepositoryDAO();
			dao.updateRepSendLoc(inHash);
			dao.deleteRepSendLocFilter(inHash);
			saveRepSendLocFilter(dao, inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	
	/**
	 * Inserts one filter per FILTER_CODE entry with its 1-based position as PRIORITY, reading
	 * FILTER_STRING at the same index. If either array is missing or empty, nothing is written.
	 */
	private void saveRepSendLocFilter(RepositoryDAO dao, HashMap inHash) throws Exception {
		String[] filterCode 	=  (String[])inHash.get("FILTER_CODE");
		String[] filterString 	=  (String[])inHash.get("FILTER_STRING");
		String repSendLocId 	=  (String)inHash.get("REP_SEND_LOC_ID");
		
		if (filterCode == null || filterCode.length == 0 ||
			filterString == null || filterString.length == 0) {
			return;
		} else{
			for (int i = 0; i < filterCode.length; i++) {
				HashMap map = new HashMap();
				map.put("REP_SEND_LOC_ID", repSendLocId);
				map.put("PRIORITY", String.valueOf(i + 1));
				map.put("FILTER_CODE", filterCode[i]);
				map.put("FILTER_STRING", filterString[i]);
				dao.insertRepSendLocFilter(map);
			}
		}
		return;
	}
	/**
	 * Deletes each listed send location with one DAO; no transaction is begun here.
	 */
	public void deleteRepSendLoc(List<HashMap> inList) throws Exception{
		RepositoryDAO dao = null;
		try {
			dao = new RepositoryDAO();
			
			for(HashMap m : inList){
				dao.deleteRepSendLoc(m);
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	/**
	 * Returns the send location row under INFO and its filter rows under FILTER.
	 */
	public HashMap getRepSendLoc(HashMap inHash)	throws Exception {
		RepositoryDAO dao = null;
		HashMap map = new HashMap();
		try {
			dao = new RepositoryDAO();
			map.put("INFO", DBHelper.cacheResultSet2HashMap(dao.findRepSendLoc(inHash)));
			map.put("FILTER", DBHelper.cacheResultSet2List(dao.findRepSendLocFilter(inHash)));
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
		return map;
	}
	public CacheResultSet findRepSendLocs(HashMap inHash) throws Exception {
		RepositoryDAO dao = null;
		try {
			dao = new RepositoryDAO();
			return dao.findRepSendLocs(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}

	/**
	 * Splits send location filters into INCLUDE and EXCLUDE lists: a "Y" code is an include, and
	 * every other code goes to EXCLUDE.
	 */
	public HashMap findSendLocFilter(HashMap inHash)
			throws Exception {
		RepositoryDAO dao = null;
		HashMap map = new HashMap();
		try {
			dao = new RepositoryDAO();
			CacheResultSet crset = dao.findRepSendLocFilter(inHash);
			ArrayList includeFilter = new ArrayList();
			ArrayList excludeFilter = new ArrayList();
			while(crset.next()){
				if("Y".equals(crset.getString("FILTER_CODE"))){
					includeFilter.add(crset.getString("FILTER_STRING"));
				}else{
					excludeFilter.add(crset.getString("FILTER_STRING"));
				}
			}
			map.put("INCLUDE", includeFilter);
			map.put("EXCLUDE", excludeFilter);
			
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
		return map;
	}

	/**
	 * Maps COLLECT_ID to SEND_ROOT_PATH for the instance; when a collect appears in several rows,
	 * the last one wins.
	 */
	public HashMap findRepSendLocsByInstId(HashMap inHash) throws Exception {
		HashMap map = new HashMap();
		CacheResultSet crs = null;
		try {
			crs = DBHelper.findObjs("cf.repository.RepositoryManager.findRepSendLocsByInstId",inHash);
			while(crs.next()){
				map.put(crs.getString("COLLECT_ID"),crs.getString("SEND_ROOT_PATH"));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(crs);
		}
		return map;
	}

	public List findAllRepGroupList(HashMap inHash) throws Exception {
		return DBHelper.cacheResultSet2List(DBHelper.findObjs("cf.repository.RepositoryManager.findAllRepGroupList",inHash));
	}

	/**
	 * Adds collects to a repository group, first creating the group when REP_GROUP_ID is empty.
	 * New group ids come from getNewCollectId, so they share the collect id format and its
	 * one-second wait. A map insert that fails with SQL error code 1 (the code
	 * createLogicalRepository logs as an existing mapping) is skipped; any other SQL error stops
	 * the loop and propagates.
	 */
	public void saveRepositoryGroup(HashMap inHash,	ArrayList<HashMap> collectIdsList) throws Exception{
		RepositoryDAO dao = null;
		try {
			dao = new RepositoryDAO();
			String repGroupId = (String)inHash.get("REP_GROUP_ID");
			String repGroupNm = (String)inHash.get("REP_GROUP_NM");
			
			dao.begin();
			if(StringHelper.isNull(repGroupId)) {
				repGroupId = getNewCollectId();
				inHash.put("REP_GROUP_ID",repGroupId);
				dao.insertRepositoryGroup(inHash);
			}
			for(HashMap m : collectIdsList){
				try{
					m.put("REP_GROUP_ID",repGroupId);
					dao.insertRepositoryGroupMap(m);
				}catch(SQLException e){
					if(e.getErrorCode() == 1 ){
						continue;
					}else{
						throw e;
					}
				}
			}
			dao.commit();
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	
	/**
	 * Deletes map rows before group rows inside one transaction, so no map row is left for a
	 * removed group; on failure the transaction is rolled back.
	 */
	public void deletRepositoryGroup(ArrayList<HashMap> groupList, ArrayList<HashMap> mapList) throws Exception{
		RepositoryDAO dao = null;
		try {
			dao = new RepositoryDAO();
			dao.begin();
			for(HashMap m : mapList){
				dao.deleteRepositoryGroupMap(m);
			}
			
			for(HashMap m : groupList){
				dao.deleteRepositoryGroup(m);
			}
			
			dao.commit();
		}catch(Exception e){
			dao.rollback();
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}

	/**
	 * Converts a collect's whole repository tree. TYPE "E" archives and encrypts every file, and
	 * "D" decrypts and extracts every file; each result is written under collectId + "_JOB" at the
	 * same relative path. The live root is then renamed to "_OLDREP_" plus a timestamp and the
	 * "_JOB" tree takes its place; a failed rename throws.
	 */
	public void transRepositoryFile(HashMap inHash) throws Exception {
		try {
			String chgOption = (String) inHash.get("TYPE");
			String collectId = StringHelper.evl(inHash.get("COLLECT_ID"),"");
			
			String collectRootFromPath = PathHelper.findDevRepRoot() + "/" + collectId;
			String collectRootToPath = PathHelper.findDevRepRoot() + "/" + collectId + "_JOB";
			Crypt crypt = new Crypt();
			if("E".equals(chgOption)) {

				// Breadth-first walk over a queue: directories are queued and files converted as
				// they are found; a null listing adds nothing.
				Queue<File> jobQueue = new ConcurrentLinkedQueue<File>();
				jobQueue.add(new File(collectRootFromPath));
				// Every file is archived with the same resource id "1".
				String resId = "1";
				while(!jobQueue.isEmpty()){
					File data = jobQueue.remove();
					File[] files = data.listFiles();
					for(int i = 0 ; files != null && i < files.length ; i++) {
						if(files[i].isDirectory()) {
							jobQueue.add(files[i]);
						}else{
							if(!this.encryptFile(crypt, files[i], collectRootFromPath,collectRootToPath, resId)){
								throw new Exception("Fail to Decrypt File. [" + files[i].getAbsolutePath() + "]");
							}
						}
					}
				}
			} else if("D".equals(chgOption)) {
				Queue<File> jobQueue = new ConcurrentLinkedQueue<File>();
				jobQueue.add(new File(collectRootFromPath));
				
				while(!jobQueue.isEmpty()){
					File data = jobQueue.remove();
					File[] files = data.listFiles();
					for(int i = 0 ; files != null && i < files.length ; i++) {
						if(files[i].isDirectory()) {
							jobQueue.add(files[i]);
						}else{
							if(!this.decryptFile(crypt, files[i], collectRootFromPath, collectRootToPath)){
								throw new Exception("Fail to Decrypt File. [" + files[i].getAbsolutePath() + "]");
							}
						}
					}
				}
			}
			
			File from = new File(collectRootFromPath);
			File to   = new File(collectRootToPath);
			
			File frombackup = new File(collectRootFromPath+"_OLDREP_"+DateHelper.currentTime("yyyyMMddHHmmss"));
			// The live root is moved aside first so the converted tree can take its name, and the
			// old tree stays under the backup name.
			if(!from.renameTo(frombackup)) {
				throw new Exception("Fail to Rename Old Repository Dir From ["+from.getAbsolutePath()+"] to ["+frombackup.getAbsolutePath()+"]");
			}
			if(!to.renameTo(new File(collectRootFromPath))){
				throw new Exception("Fail to Rename New Repository Dir From ["+to.getAbsolutePath()+"] to ["+from.getAbsolutePath()+"]");
			}
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		}
	}
	/**
	 * Reads a file, archives it with resId, encrypts it and writes it to the same relative path
	 * under the target root. Backslashes become slashes first, so the root prefix, built with "/",
	 * matches. Returns the result of createFile.
	 */
	private boolean encryptFile(Crypt crypt, File file, String collectRootFromPath, String collectRootToPath, String resId) throws Exception {
		byte[] source = FileManager.viewFile(file.getAbsolutePath());
		String filePath = file.getAbsolutePath().replaceAll("\\\\", "/");
		source = ResourceArchiveHelper.archiveResource(source, resId);
		source = crypt.encrypt(source);
		filePath = filePath.replaceAll(collectRootFromPath, collectRootToPath);
		return FileManager.createFile(source, filePath);
	}
	/**
	 * Inverse of encryptFile: decrypts first, then extracts the archive, and writes the result
	 * under the target root.
	 */
	private boolean decryptFile(Crypt crypt, File file, String collectRootFromPath, String collectRootToPath) throws Exception {
		byte[] source = FileManager.viewFile(file.getAbsolutePath());
		String filePath = file.getAbsolutePath().replaceAll("\\\\", "/");
		source = crypt.decrypt(source);
		source = ResourceArchiveHelper.extractResource(source);
		filePath = filePath.replaceAll(collectRootFromPath, collectRootToPath);
		return FileManager.createFile(source, filePath);
	}

	/**
	 * Opens a DAO, reads the directory authority rows and releases the DAO.
	 */
	public CacheResultSet findRepDirAuthList(HashMap inHash) throws Exception {
		RepositoryDAO dao = null;
		try {
			dao = new RepositoryDAO();
			return dao.findRepDirAuthObjs(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}

	/**
	 * Inserts directory authority rows on a new DAO, with no transaction begun here.
	 */
	public void saveRepDirAuth(HashMap inHash) throws Exception {
		RepositoryDAO dao = null;
		try {
			dao = new RepositoryDAO();
			dao.insertRepDirAuthObjs(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	/**
	 * Deletes directory authority rows on a new DAO, with no transaction begun here.
	 */
	public void deleteRepDirAuth(HashMap inHash) throws Exception {
		RepositoryDAO dao = null;
		try {
			dao = new RepositoryDAO();
			dao.deleteRepDirAuthObjs(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}

	/**
	 * 이관용 CF_SRC 를 List에 담아주는 함수
	 * @param baseDir
	 * @return
	 * @throws Exception
	 */
	private ArrayList getMigSrcList(String baseDir) throws Exception {
		// Reads CF_SRC.txt under baseDir and returns its trimmed lines, one source path each;
		// blank lines become empty strings. A missing file throws.
		ArrayList srcList = new ArrayList();
		String filePath= baseDir + "/" +MIG_CF_SRC;
		if(!FileManager.exists(filePath)) {
			throw new Exception("Not Exist CF_SRC.txt for migration.");
		} else {
			FileReader fr = new FileReader(filePath);
			BufferedReader br = new BufferedReader(fr); 
			String fileName = "";
			while((fileName = br.readLine()) != null){
				srcList.add(fileName.trim());
			}
		}
		return srcList;
	}

	/**
	 * 이관용  CF_VERSION 를 List에 담아주는 함수
	 * @param baseDir
	 * @return
	 * @throws Exception
	 */
	private ArrayList getMigSrcVersionList(String baseDir) throws Exception {
		// Reads CF_VERSION.txt under baseDir and returns each trimmed line split on tabs;
		// doVersining4Mig reads the fields as version, path, check-in time, check-in user and
		// comment.
		ArrayList srcList = new ArrayList();
		String filePath= baseDir + "/" +MIG_CF_VERSION;
		if(!FileManager.exists(filePath)) {
			throw new Exception("Not Exist CF_VERSION.txt for migration.");
		} else {
			FileReader fr = new FileReader(new File(filePath));
			BufferedReader br = new BufferedReader(fr); 
			String fileName = "";
			while((fileName = br.readLine()) != null){
				srcList.add(fileName.trim().split("\t"));
			}
		}
		return srcList;
	}

	/**
	 * First step of a MIGRATION collect. For each collect map it reads the CF_SRC.txt listing from
	 * the base directory and adds a resource row for each listed path that passes the filters and
	 * is not already in the collect. No file content is read or written here; doVersining4Mig does
	 * that. DSCD "MM" returns at once.
	 */
	private void doSrc4Mig(CommonDAO dao, HashMap inHash) throws Exception {
		boolean isModelRep = ((String) inHash.get("DSCD")).equals("MM"); //Deployment Machine
		if(isModelRep) {
			return ;
		}
		String collectId = inHash.get("COLLECT_ID").toString();
		IRepositoryAdaptor adaptor = RepositoryAdaptorFactory.getInstance().getAdaptorByCollectId(collectId);
		if (adaptor == null) {
			throw new Exception("Can't find Repository Adaptor Class");
		}
		String collectType = (String) inHash.get("COLLECT_TYPE");
		String userId = inHash.get("USER_ID").toString();
		boolean useCompCrypt = "Y".equals((String) inHash.get("USE_COM_CRYPT"));
		Crypt crypt = new Crypt();
		ViewSourceRun viewSource = RunClassFactory.getInstance().getViewSourceRun();			
		List collectMapList = findCollectMapNFilter(dao, inHash);
		if (collectMapList != null && collectMapList.size() > 0) {
			ResourceDAO resDAO = new ResourceDAO(dao.getDBAssistant());
			resDAO.clearBatchAll();
			List oldResPathNameList = findResources(dao, inHash);
			HashSet oldResPathName = new HashSet();
			HashMap oldResPathNameMap = new HashMap();
			for (int i = 0; i < oldResPathNameList.size(); i++) {
				HashMap map = (HashMap) oldResPathNameList.get(i);
				String key = "/" + map.get("SPATH") + "/" + map.get("SNAME");
				while (key.indexOf("//") >= 0) {
					key = key.replaceAll("//", "/");
				}
				oldResPathName.add(key);
				oldResPathNameMap.put(key, map);
			}
			int collectCnt = 0;
  			for (int i = 0; i < collectMapList.size(); i++) {
				HashMap collectMap = (HashMap) collectMapList.get(i);
				ArrayList includeFilter = null;
				ArrayList excludeFilter = null;
				IFilterAdaptor repFilterClass = null;
				if (collectMap.get("CLASS_FILTER") != null) {
					repFilterClass = (IFilterAdaptor) collectMap.get("CLASS_FILTER");
				} else {
					includeFilter = (ArrayList) collectMap.get("INCLUDE_FILTER");
					excludeFilter = (ArrayList) collectMap.get("EXCLUDE_FILTER");
					// The two listing files are excluded only when the map has no class filter;
					// the lists are fresh ones built by findCollectMapNFilter.
					excludeFilter.add("/"+MIG_CF_SRC);
					excludeFilter.add("/"+MIG_CF_VERSION);
				}
				String baseDir = adaptor.getBaseDir(dao,collectMap); 
				String addPrefix = (String) collectMap.get("ADD_PREFIX");
				String removePrefix = (String) collectMap.get("REMOVE_PREFIX");
				List files =new ArrayList();
				files =	getMigSrcList(baseDir);	
				int fileSize = files.size();
				for (int j = 0; j < fileSize; j++) {
					String curPath = StringHelper.evl(files.get(j), "").replaceAll("\\\\","/");	
					String srcPathName = (files.get(j)).toString().replaceAll("\\\\", "/");
					String trgPathName = srcPathName;
					// Same ADD_PREFIX and REMOVE_PREFIX rules as in createPhysicalRepository.
					if (!StringHelper.isNull(addPrefix)) {
						trgPathName = addPrefix + trgPathName;
					} else if (!StringHelper.isNull(removePrefix) && trgPathName.startsWith(removePrefix)) {
						trgPathName = trgPathName.substring(removePrefix.length());
						if ("".equals(trgPathName)) {
							trgPathName = "/";
						}
					}
					if (repFilterClass == null && FileManager.match(srcPathName, includeFilter, excludeFilter, true)
							|| repFilterClass != null && repFilterClass.isMatched(dao, collectId, srcPathName)) {
						if (!oldResPathName.contains(trgPathName)) {
							String srcId   = String.valueOf(resDAO.getMaxId("cf.resource.getMaxId", "RES_ID"));
							String spath = trgPathName.substring(0, trgPathName.lastIndexOf("/") + 1);
							String sname = trgPathName.substring(trgPathName.lastIndexOf("/") + 1);
							HashMap map = new HashMap(); // Info
							map.put("SRC_ID", srcId);
							map.put("COLLECT_ID", collectId);
							map.put("SPATH", spath);
							map.put("SNAME", sname);
							map.put("CHANGE_REASON_CODE", new BigDecimal(1000));
							map.put("MIME_TYPE", ExtraCFUtil.getMimeType(new File(files.get(j).toString())));
							resDAO.addBatch("cf.resoruces.ResourceDAO.insert", map, 100);
							collectCnt++;
							inHash.put("COLLECT_CNT", String.valueOf(collectCnt));
						}
					}
				}				
			}
			// Inserts are executed and committed through resDAO before doVersining4Mig looks the
			// resources up by collect id.
			resDAO.executeBatch("cf.resoruces.ResourceDAO.insert");
			resDAO.clearBatchAll();
			resDAO.commit();
		} 
	}
	
	/**
	 * Second step of a MIGRATION collect: reads CF_VERSION.txt line by line. For each line whose
	 * versioned file exists and whose path is already a resource of the collect, it queues version
	 * rows and writes the versioned file; the last line of a path also writes the latest file.
	 * Lines must be grouped by path with the newest version last, since isLast depends on the next
	 * line.
	 */
	private void doVersining4Mig(CommonDAO dao, HashMap inHash) throws Exception {
		boolean isModelRep = ((String) inHash.get("DSCD")).equals("MM"); //Deployment Machine
		if (isModelRep){
			return;
		}
		String collectId = inHash.get("COLLECT_ID").toString();
		IRepositoryAdaptor adaptor = RepositoryAdaptorFactory.getInstance().getAdaptorByCollectId(collectId);
		if (adaptor == null) {
			throw new Exception("Can't find Repository Adaptor Class");
		}
		String collectType = (String) inHash.get("COLLECT_TYPE");
		String userId = (String) inHash.get("USER_ID");
		boolean useCompCrypt = "Y".equals((String) inHash.get("USE_COM_CRYPT"));
		Crypt crypt = new Crypt();
	
		ViewSourceRun viewSource = RunClassFactory.getInstance().getViewSourceRun();			
		List collectMapList = findCollectMapNFilter(dao, inHash);
		if (collectMapList != null && collectMapList.size() > 0) {
			// Existing resources come from ResourceDAO.findObjsByCollectId and are keyed by
			// ORG_RES_PATH and RES_NAME, with the same slash cleanup as other path keys.
			List oldResPathNameList = DBHelper.cacheResultSet2List(new ResourceDAO(dao.getDBAssistant()).findObjsByCollectId(inHash));
			HashSet oldResPathName = new HashSet();
			HashMap oldResPathNameMap = new HashMap();
			String key;
			HashMap map;
			int size = oldResPathNameList.size();
			for (int i = 0; i < size; i++) {
				 map = (HashMap) oldResPathNameList.get(i);
				if (!"9999".equals(map.get("CHANGE_REASON_CODE").toString())) { //삭제된 파일 제외
					key = "/" + map.get("ORG_RES_PATH") + "/" + map.get("RES_NAME");
					while (key.indexOf("//") >= 0) {
						key = key.replaceAll("//", "/");
					}
					oldResPathName.add(key);
					oldResPathNameMap.put(key, map);
				}
			}
			size = collectMapList.size();
			for (int i = 0; i < size; i++) {
				HashMap collectMap = (HashMap) collectMapList.get(i);
				ArrayList includeFilter = null;
				ArrayList excludeFilter = null;
				IFilterAdaptor repFilterClass = null;
				if (collectMap.get("CLASS_FILTER") != null) {
					repFilterClass = (IFilterAdaptor) collectMap.get("CLASS_FILTER");
				} else {
					includeFilter = (ArrayList) collectMap.get("INCLUDE_FILTER");
					excludeFilter = (ArrayList) collectMap.get("EXCLUDE_FILTER");
					excludeFilter.add("/"+MIG_CF_SRC);
					excludeFilter.add("/"+MIG_CF_VERSION);
				}
				String baseDir = adaptor.getBaseDir(dao,collectMap); 
				String addPrefix = (String) collectMap.get("ADD_PREFIX");
				String removePrefix = (String) collectMap.get("REMOVE_PREFIX");
				List files =new ArrayList();
				files =	getMigSrcVersionList(baseDir);		
				int fileSize = files.size(); 
				
				for (int j = 0; j < fileSize; j++) {
					String[] fileInfo = (String[])files.get(j);
					String fileVersion			=	"";
					String filePath				=	"";
					String checkinTime			=	"";
					String checkinUser			=   "";
					String checkinComment		=   "";
					for(int fieldIndex=0; fieldIndex<fileInfo.length ;fieldIndex++){
						if(fieldIndex == 0){
							fileVersion = fileInfo[fieldIndex];
						} else if(fieldIndex == 1){
							filePath = fileInfo[fieldIndex];
						} else if(fieldIndex ==2 ){
							checkinTime = fileInfo[fieldIndex];
						} else if(fieldIndex ==3 ){
							checkinUser = fileInfo[fieldIndex];
						} else if(fieldIndex ==4 ){
							checkinComment = fileInfo[fieldIndex];
						}
					}
					// A version "3.2" gives VERSION_ID "3" and DEV_VERSION_ID "2", and the file
					// read is baseDir + path + ".3.2"; the version must contain a dot.
					String versionId			= fileVersion.substring(0,fileVersion.indexOf("."));
					String devVersionId			= fileVersion.substring(fileVersion.indexOf(".")+1);
					String collectFilePath = baseDir+ filePath + "."+ fileVersion;
					if(!FileManager.exists(collectFilePath)){
						continue;
					}
					boolean isLast = false;
					try{
						// isLast is true on the final line or when the next line has a different
						// path: "/a" 1.0, "/a" 1.1, "/b" 1.0 give N, Y, Y. An exception while
						// reading the next line, such as one with no path field, is ignored and
						// leaves isLast false.
						if(j==fileSize-1) {
							isLast = true;
						} else {
							String[] nextFileInfo = (String[])files.get(j+1);
							String nextFilePath = nextFileInfo[1];
							if(!filePath.equals(nextFilePath)){
								isLast =true;
							}
						} 
					}catch(Exception e){
						
					}
					String curPath = StringHelper.evl(filePath, "").replaceAll("\\\\","/");	
					String srcPathName = filePath.replaceAll("\\\\", "/");
					String trgPathName = srcPathName;
					if (!StringHelper.isNull(addPrefix)) {
						trgPathName = addPrefix + trgPathName;
					} else if (!StringHelper.isNull(removePrefix) && trgPathName.startsWith(removePrefix)) {
						trgPathName = trgPathName.substring(removePrefix.length());
						if ("".equals(trgPathName)) {
							trgPathName = "/";
						}
					}
					// Lines whose path is not an existing resource are skipped.
					if(oldResPathName.contains(trgPathName)) {
						HashMap srcMap = (HashMap) oldResPathNameMap.get(trgPathName);
						String srcId = srcMap.get("RES_ID").toString();
 						map = new HashMap();
						// A copy, so the cached row in oldResPathNameMap is left unchanged.
						map.putAll(srcMap);
						map.put("IS_APPLY", "Y");
						map.put("IS_LAST", 	isLast ? "Y" : "N");
						// USER_ID is the requesting user; the line's user goes into the comment
						// instead, so user "u1" with comment "fix" gives "u1 fix", and no user
						// gives "Repository migration ".
						map.put("USER_ID",  	userId);
						map.put("VERSION_ID",	versionId);
						map.put("DEV_VERSION_ID", devVersionId);
						map.put("CHECKIN_COMMENT", (checkinUser ==null || "".equals(checkinUser)) ? "Repository migration "  : checkinUser+" "+StringHelper.evl(checkinComment, "") );
						map.put("CHECKIN_DT",  	checkinTime)   ;
						map.put("ORG_RES_PATH",srcMap.get("ORG_RES_PATH"));
						map.put("RES_NAME",srcMap.get("RES_NAME"));
						map.put("SPATH",srcMap.get("ORG_RES_PATH")); // Migration 작업을 위해 RES_NAME AND SPATH 값 세팅
						map.put("SNAME",srcMap.get("RES_NAME"));
						
						byte[] file = FileManager.viewFile(collectFilePath);
						// The checksum is taken from the plain file, before archiving and
						// encryption.
						map.put("CHECK_SUM",FileManager.getChecksumValue(file));
						if (useCompCrypt) {
							byte[] source = ResourceArchiveHelper.archiveResource(file, srcId);
							file = crypt.encrypt(source);
						}
						// Only development version 0 goes to the deploy version table, while every
						// version goes to the dev version table, with 200 passed as the batch
						// size.
						if("0".equals(devVersionId)) {
							dao.addBatch("cf.resources.ResourceService.deploy.version.insert", map, 200); //currently View
						}
				 		dao.addBatch("cf.resources.ResourceService.dev.version.insert", 	map, 200);  //For History
				  		FileManager.createFile(file,  PathHelper.getDevRepositoryFilePath(map));  //versioning 파일 생성
				  		// Only the newest line of each path also writes the latest file.
				  		if(isLast) {
				  			FileManager.createFile(file,  PathHelper.getDevLastestFilePath(map));
				  		}
					}
				}
			}
			// Pending version rows run at the end, deploy table first.
			dao.executeBatch("cf.resources.ResourceService.deploy.version.insert");
			dao.executeBatch("cf.resources.ResourceService.dev.version.insert");
		}
	}

	/**
	 * Groups script filter rows by SCRIPT_ID into maps holding INCLUDE_FILTER and EXCLUDE_FILTER
	 * lists, plus, for a "C" row, a CLASS_FILTER instance created by reflection, a later "C"
	 * replacing an earlier one. Rows with an empty FILTER_STRING are ignored. Returns an empty map
	 * when no rows match.
	 */
	public HashMap getRepositoryScriptFilter(HashMap inHash) throws Exception {
		RepositoryDAO dao = null;
		HashMap returnMap = new HashMap();
		
		try {
			dao = new RepositoryDAO();
			
						
			CacheResultSet crs = dao.findRepositoryScriptFilterByScriptIds(inHash);
			
			while(crs.next()) {
				HashMap map = (HashMap)crs.getMap();
				
				String filterCode = (String) map.get("FILTER_CODE");
				String filterString = (String)map.get("FILTER_STRING");
				String buildId = map.get("SCRIPT_ID").toString();
				
				HashMap filterMap = null;
				if(returnMap.get(buildId) == null) {
					filterMap = new HashMap();
					filterMap.put("INCLUDE_FILTER", new ArrayList());
					filterMap.put("EXCLUDE_FILTER", new ArrayList());
					returnMap.put(buildId, filterMap);
				} else {
					filterMap = (HashMap) returnMap.get(buildId);
				}
				ArrayList includeFilter = (ArrayList) filterMap.get("INCLUDE_FILTER");
				ArrayList excludeFilter = (ArrayList) filterMap.get("EXCLUDE_FILTER");
				IBuildScriptFilter scriptFilter	= filterMap.get("CLASS_FILTER") == null ? null :  (IBuildScriptFilter) filterMap.get("CLASS_FILTER");
				
				if(filterMap.get("CLASS_FILTER") != null) {
					scriptFilter = (IBuildScriptFilter) filterMap.get("CLASS_FILTER");
				}
				
				if(!StringHelper.isNull(filterString)) {
					if("Y".equals(filterCode)) {
						includeFilter.add(filterString);
					} else if("N".equals(filterCode)) {
						excludeFilter.add(filterString);
					}
					
					if("C".equals(filterCode)) {
						scriptFilter = (IBuildScriptFilter)(Class.forName(filterString).newInstance());
						filterMap.put("CLASS_FILTER", scriptFilter);
					}
				}
			}
			
			
		} catch(Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
		
		return returnMap;

	}

	/**
	 * Super users always pass. Otherwise each biz mapped to the collect is checked through
	 * BizManager.checkEditAuth, stopping at the first that grants edit rights; a collect with no
	 * biz rows gives false. BIZ_ID is written into the caller's input map and keeps the last
	 * checked value.
	 */
	public boolean checkEditAuth(HttpServletRequest request, HashMap input)
			throws Exception {
		boolean result = false;
		RepositoryDAO dao = null;
		CacheResultSet bizRs = null;
		
		SessionHelper sessionHelper = new SessionHelper(request.getSession());
		if(sessionHelper.isSuperUser()) {
			result = true;
		} else {
			try {
				BizManager bizManager = new BizManager();
				String authTpCd = "3102"; //기본 수정 권한
				if(null != input.get("AUTH_TP_CD")) {
					authTpCd = (String)input.get("AUTH_TP_CD");
				}
				
				dao = new RepositoryDAO();
				bizRs = dao.findCollectBizMap(input);
				
				while(bizRs.next()) {
					input.put("BIZ_ID", bizRs.getString("BIZ_ID"));
					
					result = bizManager.checkEditAuth(request, input);
					if(result == true) {
						//권한 조건 하나만 체크해도 충분하여서 한번 true 나오면 더 검사 하지 않습니다.
						break;
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				DBHelper.release(bizRs);
				DBHelper.release(dao);
			}
		}
		
		return result;
		
	}
	
	/**
	 * Opens a DAO, reads the collect family rows and releases the DAO.
	 */
	public CacheResultSet findCollectFamilyList(HashMap inHash) throws Exception {
		RepositoryDAO dao = null;
		try {
			dao = new RepositoryDAO();
			return dao.findCollectFamily(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
}
