/*
 * Holds one schedule definition: id, target id and type, time fields, cron expression, active
 * flag, apply window, job class name, parameter map and run user. Three mapping overloads fill it
 * from a CacheResultSet, a JDBC ResultSet or a Map, all using the same column names. Only the
 * ResultSet and Map forms set the parameter map, and only when one is given. getJobNode builds the
 * runnable job once and caches it. It either instantiates className by reflection or falls back to
 * a ShellRunJob that uses the target id as its shell path. RunNowJobMgr builds one of these per
 * immediate run.
 */
package com.ellenix.cf.schedule;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import jspeed.base.dao.BaseModel;
import jspeed.base.jdbc.CacheResultSet;

public class ScheduleModel extends BaseModel
{
	public static final String RCS_ID =
		"$Id: $";

	// for serialize
	private static final long serialVersionUID = -8811590089149728818L;

	private String schd_id; 
	private String trg_id;
	private String trg_type;
	private String schd_term;
	private String schd_yyyy;
	private String schd_mm;
	private String schd_dd;
	private String schd_hh;
	private String schd_mi;
	private String schd_ss;
	private String schd_ww;
	/**
	 * Stays "BATCH" unless set; RunNowJobMgr replaces it with the executing user's id.
	 */
	private String run_user = "BATCH";
	private String className;
	private String cron_exp;
	
	/**
	 * Null until set; no mapping overload clears it, and none sets it when no map is supplied.
	 */
	private HashMap paramMap;
	
	/**
	 * No mapping overload fills this field; only setLaststartdt sets it.
	 */
	private String last_start_dt;
	String active_yn;
	String schd_apply_st_dttm;
	String schd_apply_end_dttm;
	/**
	 * Cached job node. A value given through setRunJobNode is returned by getJobNode as is, with
	 * no reflection.
	 */
	IMMJobNode runJobNode;
	
	public HashMap getParamMap() {
		return paramMap;
	}

	public void setParamMap(HashMap paramMap) {
		this.paramMap = paramMap;
	}

	public String getCronexp() {
		return cron_exp;
	}

	public void setCronexp(String cronexp) {
		this.cron_exp = cronexp;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getRun_user() {
		return run_user;
	}

	public void setRun_user(String run_user) {
		this.run_user = run_user;
	}

	public IMMJobNode getRunJobNode() {
		return runJobNode;
	}

	public void setRunJobNode(IMMJobNode runJobNode) {
		this.runJobNode = runJobNode;
	}

	public IMMJobNode getJobNode() throws Exception {
		// Only the first call builds the node; later calls return the cached one, even if
		// className or trg_id changed since.
		if (runJobNode == null) {
			// The class must have a public no-argument constructor and implement IMMJobNode, or a
			// reflection or cast exception is thrown. A null or empty className instead gives a
			// ShellRunJob whose shell path is the target id.
			if (className != null && !"".equals(className))
				runJobNode = (IMMJobNode)Class.forName(className).newInstance();
			else {
				runJobNode = new ShellRunJob();
				((ShellRunJob)runJobNode).setShellPath(getTrgid());
			}
		}
		
		return runJobNode;
	}

	/**
	 * Reads only schedule columns; paramMap and last_start_dt are left as they were.
	 */
	public void mapping(CacheResultSet rs) throws Exception {
		setSchdyyyy(rs.getString("SCHD_YYYY"));
		setSchdmm(rs.getString("SCHD_MM"));
		setSchddd(rs.getString("SCHD_DD"));
		setSchdid(rs.getString("SCHD_ID"));
		setTrgid(rs.getString("TRG_ID"));
		setSchdhh(rs.getString("SCHD_HH"));
		setSchdmi(rs.getString("SCHD_MI"));
		setSchdss(rs.getString("SCHD_SS"));
		setSchdww(rs.getString("SCHD_WW"));		
		setSchdapplystdttm(rs.getString("SCHD_APPLY_START_DT"));
		setSchdapplyenddttm(rs.getString("SCHD_APPLY_END_DT"));
		setSchdterm(rs.getString("SCHD_TERM"));
		setActiveyn(rs.getString("ACTIVE_YN"));
		setTrgtype(rs.getString("TRG_TP_CD"));
		setClassName(rs.getString("CLASS_NM"));
		setCronexp(rs.getString("CRON_EXP"));	
	}
	
	public void mapping(ResultSet rs, HashMap paramMap) throws Exception {
		setSchdyyyy(rs.getString("SCHD_YYYY"));
		setSchdmm(rs.getString("SCHD_MM"));
		setSchddd(rs.getString("SCHD_DD"));
		setSchdid(rs.getString("SCHD_ID"));
		setTrgid(rs.getString("TRG_ID"));
		setSchdhh(rs.getString("SCHD_HH"));
		setSchdmi(rs.getString("SCHD_MI"));
		setSchdss(rs.getString("SCHD_SS"));
		setSchdww(rs.getString("SCHD_WW"));		
		setSchdapplystdttm(rs.getString("SCHD_APPLY_START_DT"));
		setSchdapplyenddttm(rs.getString("SCHD_APPLY_END_DT"));
		setSchdterm(rs.getString("SCHD_TERM"));
		setActiveyn(rs.getString("ACTIVE_YN"));
		setTrgtype(rs.getString("TRG_TP_CD"));
		setClassName(rs.getString("CLASS_NM"));
		setCronexp(rs.getString("CRON_EXP"));
		
		// A null paramMap keeps any map already set instead of clearing it.
		if (paramMap != null) {
			setParamMap(paramMap);
		}
	}
	
	/**
	 * Every column value must be a String or null, or the cast throws ClassCastException;
	 * PARAM_MAP, when present, must be a HashMap.
	 */
	public void mapping(Map rs) throws Exception {
		setSchdyyyy((String)rs.get("SCHD_YYYY"));
		setSchdmm((String)rs.get("SCHD_MM"));
		setSchddd((String)rs.get("SCHD_DD"));
		setSchdhh((String)rs.get("SCHD_HH"));
		setSchdmi((String)rs.get("SCHD_MI"));
		setSchdss((String)rs.get("SCHD_SS"));
		setSchdww((String)rs.get("SCHD_WW"));
		setSchdapplystdttm((String)rs.get("SCHD_APPLY_START_DT"));
		setSchdapplyenddttm((String)rs.get("SCHD_APPLY_END_DT"));
		setSchdterm((String)rs.get("SCHD_TERM"));
		setActiveyn((String)rs.get("ACTIVE_YN"));
		setSchdid((String)rs.get("SCHD_ID"));
		setTrgid((String)rs.get("TRG_ID"));
		setTrgtype((String)rs.get("TRG_TP_CD"));
		setClassName((String)rs.get("CLASS_NM"));
		setCronexp((String)rs.get("CRON_EXP"));
		
		// With PARAM_MAP absent or null, the current parameter map is kept.
		if (rs.get("PARAM_MAP") != null) {
			setParamMap((HashMap)rs.get("PARAM_MAP"));
		}
	}
	
	public String getActiveyn() {
		return active_yn;
	}

	public void setActiveyn(String active_yn) {
		this.active_yn = active_yn;
	}
	
	public String getSchdapplystdttm() {
		return schd_apply_st_dttm;
	}
	
	public void setSchdapplystdttm(String schd_apply_st_dttm) {
		this.schd_apply_st_dttm = schd_apply_st_dttm;
	}
	
	public String getSchdapplyenddttm() {
		return schd_apply_end_dttm;
	}
	
	public void setSchdapplyenddttm(String schd_apply_end_dttm) {
		this.schd_apply_end_dttm = schd_apply_end_dttm;
	}
	
	public String getSchdid() {
		return schd_id;
	}
	
	public void setSchdid(String schd_id) {
		this.schd_id = schd_id;
	}

	public String getTrgid() {
		return trg_id;
	}

	public void setTrgid(String trg_id) {
		this.trg_id = trg_id;
	}

	public String getSchdterm() {
		return schd_term;
	}

	public void setSchdterm(String schd_term) {
		this.schd_term = schd_term;
	}

	public String getSchdyyyy() {
		return schd_yyyy;
	}

	public void setSchdyyyy(String schd_yyyy) {
		this.schd_yyyy = schd_yyyy;
	}

	public String getSchdmm() {
		return schd_mm;
	}

	public void setSchdmm(String schd_mm) {
		this.schd_mm = schd_mm;
	}

	public String getSchddd() {
		return schd_dd;
	}

	public void setSchddd(String schd_dd) {
		this.schd_dd = schd_dd;
	}

	public String getSchdhh() {
		return schd_hh;
	}

	public void setSchdhh(String schd_hh) {
		this.schd_hh = schd_hh;
	}

	public String getSchdmi() {
		return schd_mi;
	}

	public String getSchdss() {
		return schd_ss;
	}
	
	public void setSchdmi(String schd_mi) {
		this.schd_mi = schd_mi;
	}

	public void setSchdss(String schd_ss) {
		this.schd_ss = schd_ss;
	}

	public String getSchdww() {
		return schd_ww;
	}

	public void setSchdww(String schd_ww) {
		this.schd_ww = schd_ww;
	}
	
	public String getLaststartdt() {
		return last_start_dt;
	}
	
	public void setLaststartdt(String last_start_dt) {
		this.last_start_dt = last_start_dt;
	}
	
	public String getTrgtype() {
		return trg_type;
	}

	public void setTrgtype(String trg_type) {
		this.trg_type = trg_type;
	}
}
