/*
 * Service layer for collect definitions that keeps database rows and timer schedules together.
 * Each method opens its own DAO and releases it in finally. insert, update and delete write the
 * collect row and then pass the same map to CollectBatchService, so the schedule follows the row.
 * delete and saveCollectResult run several DAOs on one DBAssistant between begin and commit and
 * roll back on failure. collectObj and collectChangedObj choose an ICollectObj through
 * CollectFactory by MACHINE_TYPE.
 */
package com.ellenix.cf.rt.collect;

import com.ellenix.cf.rt.biz.mapping.CollectBizMapDAO;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ValidationHelper;
import com.ellenix.cf.web.services.CollectService;

import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

/**
 * Collect Manage Class
 * 
 */
public class CollectManager {

	/**
	 * The DAO is released in finally after findObjs has produced the result set that is returned.
	 */
	public CacheResultSet findCollects(HashMap inHash) throws Exception {
		CollectDAO collectDAO = null;
		try {
			collectDAO = new CollectDAO();

			return collectDAO.findObjs(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(collectDAO);
		}
	}

	public CacheResultSet findByPrimaryKey(HashMap inHash) throws Exception {
		CollectDAO collectDAO = null;
		try {
			collectDAO = new CollectDAO();

			return collectDAO.findObj(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(collectDAO);
		}
	}

	public int insert(HashMap inHash) throws Exception {

		CollectDAO collectDAO = null;
		int retCnt = 0;

		try {
			collectDAO = new CollectDAO();

			// The new id comes from getMaxId over COLLECT_ID and is stored as a string, so the
			// batch key becomes, for example, COLLECT_12.
			int collectId = collectDAO.getMaxId("cf.collect.getMaxId", "COLLECT_ID");
			CollectService.getInstance().getCollectLogger().println(128, "NEW Collect Id=" + collectId);

			inHash.put("COLLECT_ID", String.valueOf(collectId));
			// A new collect starts with TOTAL_CNT set to 0.
			inHash.put("TOTAL_CNT", String.valueOf(0));

			String scheduleType = (String) inHash.get("SCHEDULE_TYPE");
			if ("I".equals(scheduleType)) {
				inHash.put("START_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
			}

			retCnt = collectDAO.insert(inHash);

			// Scheduling uses the same map, so the new COLLECT_ID and START_DT reach
			// CollectBatchService.
			CollectBatchService.getInstance().insert(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(collectDAO);
		}

		return retCnt;
	}

	public int update(HashMap inHash) throws Exception {

		CollectDAO collectDAO = null;
		int retCnt = 0;

		try {
			collectDAO = new CollectDAO();

			String scheduleType = (String) inHash.get("SCHEDULE_TYPE");
			if ("I".equals(scheduleType)) {
				inHash.put("START_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
			}

			// A missing IS_COLLECT counts as N.
			String isCollect = StringHelper.evl(inHash.get("IS_COLLECT"), "N");

			CollectService.getInstance().getCollectLogger().println(128, "IS_COLLECT=" + isCollect);

			// Only Y updates the full row and reschedules; any other value runs the notCollect
			// statement and leaves the schedule as it was.
			if ("Y".equals(isCollect)) {
				retCnt = collectDAO.update(inHash);
				CollectBatchService.getInstance().update(inHash);
			} else {
				retCnt = collectDAO.executeUpdate("cf.collect.CollectDAO.notCollect", inHash);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(collectDAO);
		}

		return retCnt;
	}

	/* 수집 */
	public int collectObj(HashMap inHash) throws Exception {
		int totalCnt = 0;

		try {
			String machineType = (String) inHash.get("MACHINE_TYPE"); // I: IBM,
			// A: AS/400
			ValidationHelper.validNull(machineType, "Machine Type is not defined");

			// For example, MACHINE_TYPE A gives AS400Collect, whose collectObj closes the
			// connectors and returns 0.
			ICollectObj collectObj = CollectFactory.getInstance().getCollectObj(machineType);
			totalCnt = collectObj.collectObj(inHash);

			CollectService.getInstance().getCollectLogger().println(128, "Collected Count=" + totalCnt);
		} catch (Exception e) {
			throw e;
		}

		return totalCnt;
	}

	public int collectChangedObj(HashMap inHash) throws Exception {
		int totalCnt = 0;

		try {
			String machineType = (String) inHash.get("MACHINE_TYPE"); // I: IBM,
			// A: AS/400
			ValidationHelper.validNull(machineType, "Machine Type is not defined");

			ICollectObj collectObj = CollectFactory.getInstance().getCollectObj(machineType);
			totalCnt = collectObj.collectChangedObj(inHash);

		} catch (Exception e) {
			throw e;
		}

		return totalCnt;
	}

	public int delete(HashMap inHash) throws Exception {
		CollectResultDAO collectResultDAO = null;
		CollectBizMapDAO collectBizMapDAO = null;
		CollectDAO collectDAO = null;
		int retCnt = 0;

		try {
			String collectId = (String) inHash.get("COLLECT_ID");
			collectDAO = new CollectDAO();

			CollectService.getInstance().getCollectLogger().println(128, "Delete Collect Id=" + collectId);

			// One transaction covers all three deletes, because the result DAO and the mapping DAO
			// are built on this DAO's DBAssistant.
			collectDAO.begin();
			collectResultDAO = new CollectResultDAO(collectDAO.getDBAssistant());
			collectBizMapDAO = new CollectBizMapDAO(collectDAO.getDBAssistant());

			// Results and business mappings for the COLLECT_ID are deleted first, then the collect
			// row itself.
			collectResultDAO.delete(inHash);
			collectBizMapDAO.delete(inHash);
			retCnt = collectDAO.delete(inHash);

			// Unscheduling runs before commit, so an exception from it rolls back all three
			// deletes.
			CollectBatchService.getInstance().delete(inHash);

			collectDAO.commit();
		} catch (Exception e) {
			DBHelper.rollback(collectDAO);
			throw e;
		} finally {
			DBHelper.release(collectDAO);
		}

		return retCnt;
	}

	public int createBizCollectMap(String bizId, List collectIdList) throws Exception {
		CollectBizMapDAO collectBizMapDAO = null;

		int returnCount = 0;

		try {
			collectBizMapDAO = new CollectBizMapDAO();
			collectBizMapDAO.begin();

			CollectService.getInstance().getCollectLogger().println(128, "Biz Id=" + bizId);
			CollectService.getInstance().getCollectLogger().println(128, "Collect Ids=" + collectIdList);

			HashMap inHash = new HashMap();
			inHash.put("BIZ_ID", bizId);

			// All existing mappings for the business are removed first, so the list replaces them;
			// an empty list only clears them and returns 0.
			collectBizMapDAO.delete(inHash);

			int collectIdSize = collectIdList.size();
			for (int i = 0; i < collectIdSize; i++) {
				inHash = new HashMap();
				// Each batched row carries BIZ_ID and COLLECT_ID.
				inHash.put("BIZ_ID", bizId);
				inHash.put("COLLECT_ID", collectIdList.get(i));

				collectBizMapDAO.addBatch("cf.biz.mapping.CollectBizMapDAO.insert", inHash, collectIdSize);
			}

			// The returned count is the list size, not a figure reported by the database.
			returnCount = collectIdSize;

			collectBizMapDAO.commit();
		} catch (Exception e) {
			DBHelper.rollback(collectBizMapDAO);
			throw e;
		} finally {
			DBHelper.release(collectBizMapDAO);
		}

		return returnCount;
	}

	/**
	 * Inserts a result row and updates the collect row from the same map in one transaction on a
	 * shared DBAssistant; a failure in either step rolls back both.
	 */
	public void saveCollectResult(HashMap inHash) throws Exception {
		CollectResultDAO collectResultDAO = null;
		CollectDAO collectDAO = null;

		try {
			collectDAO = new CollectDAO();

			collectDAO.begin();

			collectResultDAO = new CollectResultDAO(collectDAO.getDBAssistant());

			collectResultDAO.insert(inHash);
			collectDAO.update(inHash);

			collectDAO.commit();
		} catch (Exception e) {
			DBHelper.rollback(collectDAO);
			throw e;
		} finally {
			DBHelper.release(collectDAO);
		}
	}

	/**
	 * Lists the result rows for one collect id by querying with a map that holds only COLLECT_ID.
	 */
	public CacheResultSet getCollectResultHistorys(String collectId) throws Exception {
		CollectResultDAO collectResultDAO = null;
		try {
			collectResultDAO = new CollectResultDAO();
			CollectService.getInstance().getCollectLogger().println(128, "Called Collect Id=" + collectId);

			HashMap inHash = new HashMap();
			inHash.put("COLLECT_ID", collectId);

			return collectResultDAO.findObjs(inHash);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(collectResultDAO);
		}
	}
}
