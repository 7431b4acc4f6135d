/*
 * Keeps schedule rows in the database and the live scheduler in step. Each operation has a
 * DBAssistant form that works through the caller's connection. Most also have a HashMap-only form
 * that gets its own DAO, delegates through that DAO's DBAssistant, logs and rethrows any error,
 * and releases the DAO. After writing rows, register and update add the job to the scheduler when
 * ACTIVE_YN is "Y"; update deletes it otherwise. delete removes the scheduled job but ignores a
 * failure to do so.
 */
package com.ellenix.cf.schedule;

import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.DBHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jspeed.base.query.DBAssistant;

public class ScheduleHelper {
	public static final String RCS_ID = "$Id: $";

	public int register(DBAssistant dba, HashMap param) throws Exception {
		IScheduleDAO dao = null;
		dao = MMScheduleUtil.getDAO(dba);
		
		// Must run first: insert stores the generated SCHD_ID in param, and the loop below copies
		// that id into each parameter entry.
		int row = dao.insert(param);
		List paramList = (List)param.get("PARAM_LIST");
		if (paramList != null) {
			for (int i = 0; i < paramList.size(); i++) {
				Map map = (Map)paramList.get(i);
				map.put("SCHD_ID", param.get("SCHD_ID"));
			}
			
			// Receives the same list whose entries were just stamped with SCHD_ID.
			dao.insertParam((List)param.get("PARAM_LIST"));
		}
		
		// Only the exact string "Y" schedules the job; null or any other value leaves it
		// unscheduled.
		if ("Y".equals(param.get("ACTIVE_YN")))
			MMScheduleUtil.addJobSchedule(param, (String)param.get("SESS_LANG_TYPE"));
		return row;
	}

	/**
	 * 신청등록시 값을 디비에 인서트
	 */
	public int register(HashMap param) throws Exception {
		ScheduleDAO dao = null;
		try {
			dao = (ScheduleDAO)MMScheduleUtil.getDAO();
			return register(dao.getDBAssistant(), param);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	
	public int delete(DBAssistant dba, HashMap param) throws Exception {
		ScheduleModel sm = new ScheduleModel();
		IScheduleDAO dao = null;
		dao = MMScheduleUtil.getDAO(dba);
		
		int row = dao.delete(param);
		// Parameter rows are deleted after the schedule row, using the same param map.
		dao.deleteParam(param);
		
		sm.mapping(param);
		
		// A scheduler failure is only logged, so the deleted row count is still returned.
		try {
			MMScheduleUtil.deleteJob(param);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}

		return row;
	}
	
	public int delete(HashMap param) throws Exception {
		ScheduleDAO dao = null;
		try {
			dao = (ScheduleDAO)MMScheduleUtil.getDAO();
			return delete(dao.getDBAssistant(), param);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}

	public int update(DBAssistant dba, HashMap param) throws Exception {
		IScheduleDAO dao = null;
		dao = MMScheduleUtil.getDAO(dba);
		
		int row = dao.update(param);
		// Parameters are replaced as a whole: all are deleted, then PARAM_LIST is inserted.
		// Without PARAM_LIST, the schedule ends with no parameters. Entries are passed as given,
		// without the SCHD_ID stamping that register does.
		dao.deleteParam(param);
		if (param.get("PARAM_LIST") != null)
			dao.insertParam((List)param.get("PARAM_LIST"));
		
		// Any value other than "Y", null included, removes the job from the scheduler.
		if ("Y".equals(param.get("ACTIVE_YN")))
			MMScheduleUtil.addJobSchedule(param, (String)param.get("SESS_LANG_TYPE"));
		else 
			MMScheduleUtil.deleteJob(param);

		return row;	
	}
	
	/**
	 * Changes only the flag column; unlike update, it neither adds nor deletes the scheduled job.
	 */
	public int updateActiveYn(DBAssistant dba, HashMap param) throws Exception {
		IScheduleDAO dao = null;
		dao = MMScheduleUtil.getDAO(dba);
		int row = dao.updateActiveYN(param);

		return row;	
	}
	
	public int update(HashMap param) throws Exception {
		ScheduleDAO dao = null;
		try {
			dao = (ScheduleDAO)MMScheduleUtil.getDAO();
			return update(dao.getDBAssistant(), param);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}
	
	public HashMap select(HashMap param) throws Exception {
		ScheduleDAO dao = null;
		try {
			dao = (ScheduleDAO)MMScheduleUtil.getDAO();
			// The schedule's own columns and its parameter rows are read with the same param map;
			// the rows are attached under PARAM_LIST.
			HashMap batchMap = DBHelper.cacheResultSet2HashMap(dao.findObj(param));
			List paramList = DBHelper.cacheResultSet2List(dao.findParamObj(param));
			batchMap.put("PARAM_LIST", paramList);
			return batchMap;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}

}
