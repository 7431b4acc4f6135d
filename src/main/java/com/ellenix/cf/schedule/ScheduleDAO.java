/*
 * Gives data access for schedule definitions, their key/value parameters and their run log. Each
 * method passes a named query id and bind values to executeQuery or executeUpdate from
 * CFCommonDAO. A run is recorded in two steps: startJob inserts the log row, and finishJob later
 * updates it with an S or F status and a result message. insert generates the schedule id itself
 * and writes it back into the caller's map. getParamMap folds the parameter rows into a single
 * key-to-value map.
 */
package com.ellenix.cf.schedule;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.express.server.dao.idgen.UUIDHexGenerator;
import com.ellenix.express.util.DateUtil;

import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.DateHelper;

public class ScheduleDAO extends CFCommonDAO implements IScheduleDAO
{
	public static final String RCS_ID = "$Id: $";
	public ScheduleDAO() throws Exception
	{
	}

	public ScheduleDAO(DBAssistant dba) throws Exception
	{
		super(dba);
	}

	public ResultSet findActiveAll() throws Exception
	{
		// The query takes no bind values, so an empty array is passed.
		return executeRepeatQuery(
			"com.ellenix.cf.schedule.ScheduleDAO.findActiveAll",
			new String[] {
		});
	}

	public CacheResultSet findAll() throws Exception
	{
		return executeQuery("com.ellenix.cf.schedule.ScheduleDAO.findAll");
	}

	public CacheResultSet findLogBySchdId(HashMap inHash) throws Exception
	{
		return executeQuery("com.ellenix.cf.schedule.ScheduleDAO.findLogBySchdId", inHash);
	}
	
	public CacheResultSet findObj(HashMap inHash) throws Exception
	{
		return executeQuery("com.ellenix.cf.schedule.ScheduleDAO.findObj", inHash);
	}
	
	public CacheResultSet findParamObj(HashMap inHash) throws Exception
	{
		return executeQuery("com.ellenix.cf.schedule.ScheduleDAO.findParamObj", inHash);
	}

	public boolean isRunning(String schdId, String trgtype, String trgid) throws Exception {
		// The count query returns one row whose first column is read; any count above zero means
		// the schedule is running.
		CacheResultSet rs = executeQuery("com.ellenix.cf.schedule.ScheduleDAO.nowRunningCountById", new String[] {schdId, trgtype, trgid});
		rs.next();
		int cnt = rs.getInt(1);
		if (cnt > 0)
			return true;
		else
			return false;
	}
	
	public void updateLog4Stop() throws Exception {
		HashMap param = new HashMap();
		// The stop time is written as a 14-digit yyyyMMddHHmmss string, the same format updateLog
		// uses.
		param.put("END_DT", DateHelper.format(new Date(), "yyyyMMddHHmmss"));
		executeUpdate("com.ellenix.cf.schedule.ScheduleDAO.log.updateStop", param);		
	}
	
	public void insertLog(HashMap param) throws Exception {
		executeUpdate("com.ellenix.cf.schedule.ScheduleDAO.log.insert", param);
	}
	
	public void updateLog(HashMap param) throws Exception {
		param.put("END_DT", DateHelper.format(new Date(), "yyyyMMddHHmmss"));
		executeUpdate("com.ellenix.cf.schedule.ScheduleDAO.log.update", param);
	}
	
	/**
	 * Walks the cause chain until it finds a cause with a non-null message. For example, a wrapper
	 * whose cause A has a null message, where A's cause B has the message "timeout", yields
	 * "timeout". Each level visited is also passed to ExceptionHandler. With no cause, e's own
	 * message is returned, and that may be null.
	 */
	private String getErrMsg(Throwable e) {
		ExceptionHandler.handleException(e);
		if (e.getCause() != null) {
			if (e.getCause().getMessage() != null)
				return e.getCause().getMessage();
			else
				return getErrMsg(e.getCause());
		} else {
			return e.getMessage();
		}
	}
	
	/**
	 * On success, status is S and RESULT_MSG holds the count as text, so a count of 42 gives "42".
	 * On failure, status is F and RESULT_MSG holds the message from getErrMsg. Type, id and start
	 * date are sent as bind values with the result.
	 */
	public void finishJob(long count, String type, String id, String startDate, Exception e) throws Exception {
		String status = "S";
		String errMsg = "";
		if (e != null) {
			errMsg = getErrMsg(e);
			status = "F";
		} else {
			errMsg = String.valueOf(count);
		}
		
		HashMap param = new HashMap();
		param.put("RESULT_MSG", errMsg);
		param.put("RUN_STAT_TP_CD", status);
		param.put("TRG_TP_CD", type);
		param.put("TRG_ID", id);
		param.put("START_DT", startDate);
		updateLog(param);		
	}

	public void startJob(HashMap param) throws Exception {
		// The last start date is updated only when SCHD_ID is present; the log row is inserted in
		// both cases.
		if (param.get("SCHD_ID") != null)
			executeUpdate("com.ellenix.cf.schedule.ScheduleDAO.updateLastStartDate", param);
		
		insertLog(param);
	}
	
	public int insert(HashMap param) throws Exception {
		// Changes the caller's map by adding the new SCHD_ID and UPD_DT. ScheduleHelper.register
		// reads SCHD_ID back from that map after this call.
		UUIDHexGenerator idgen = new UUIDHexGenerator();
		String id = idgen.generate().toString();
		param.put("SCHD_ID", id);
		param.put("UPD_DT", DateUtil.getCurrentTime());	
		
		return executeUpdate("com.ellenix.cf.schedule.ScheduleDAO.insert", param);	
	}

	public int update(HashMap param) throws Exception {
		return executeUpdate("com.ellenix.cf.schedule.ScheduleDAO.update", param);	
	}
	
	public int updateActiveYN(HashMap param) throws Exception {
		return executeUpdate("com.ellenix.cf.schedule.ScheduleDAO.updateActiveYN", param);	
	}

	public int delete(HashMap param) throws Exception {
		return executeUpdate("com.ellenix.cf.schedule.ScheduleDAO.delete", param);	
	}
	
	public int deleteLog(HashMap param) throws Exception {
		return executeUpdate("com.ellenix.cf.schedule.ScheduleDAO.log.delete", param);	
	}

	public CacheResultSet getLogList(HashMap param) throws Exception {
		return executeQuery("com.ellenix.cf.schedule.ScheduleDAO.getLogList", param);
	}

	public int deleteParam(HashMap param) throws Exception {
		return executeUpdate("com.ellenix.cf.schedule.ScheduleDAO.deleteParam", param);	
	}

	/**
	 * Returns the sum of affected rows, which is 0 for an empty list; each element must be a
	 * HashMap.
	 */
	public int insertParam(List paramList) throws Exception {
		int r = 0;;
		
		for (int i = 0; i < paramList.size(); i++) {
			r += executeUpdate("com.ellenix.cf.schedule.ScheduleDAO.insertParam", (HashMap)paramList.get(i));
		}
		
		return r;	
	}

	public HashMap getParamMap(String schdId) throws Exception {
		HashMap inHash = new HashMap();
		inHash.put("SCHD_ID", schdId);
		
		CacheResultSet crs = findParamObj(inHash);
		HashMap paramMap = new HashMap();
		// When two rows share a PARAM_KEY, the later row wins. With no rows the result is an empty
		// map, never null.
		while (crs.next()) {
			paramMap.put(crs.getString("PARAM_KEY"), crs.getString("PARAM_VALUE"));
		}
		
		return paramMap;
	}
}
