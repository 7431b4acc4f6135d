/*
 * Runs the audit whose id is the schedule model's trigger id and counts the checks done in idx. An
 * audit with no main record is run as an object audit by AuditObjRun3 or AuditObjRun4. Otherwise
 * each business-location row is health-checked and then audited by a runner chosen per row, while
 * unreachable targets are gathered and reported together at the end. interrupt stops the row loop
 * and cancels whichever runner is current.
 */
package com.ellenix.cf.schedule.impl;

import com.ellenix.cf.rt.audit.AuditManager;
import com.ellenix.cf.rt.audit.AuditObjRun3;
import com.ellenix.cf.rt.audit.AuditObjRun4;
import com.ellenix.cf.rt.audit.AuditRun1;
import com.ellenix.cf.rt.audit.AuditRun2;
import com.ellenix.cf.rt.audit.AuditRun3;
import com.ellenix.cf.schedule.IMMJobNode;
import com.ellenix.cf.schedule.ScheduleModel;
import com.ellenix.cf.util.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;

public class AuditJob2 implements IMMJobNode {
	int idx = 0;
	boolean interrupted = false;
	
	/**
	 * Holds the runner currently at work, so that interrupt can cancel it mid-audit.
	 */
	AuditRun2 runner = null;

	public void run(ScheduleModel model) throws Exception {
		try {
			idx = 0;
			runner = null;
			
			HashMap auditHash = new HashMap();
			auditHash.put("AUDIT_ID", model.getTrgid());
			
			AuditManager mng = new AuditManager();
			HashMap map = DBHelper.cacheResultSet2HashMap(mng.findAudit(auditHash));
			if(map == null || map.isEmpty()) { //Object업무 경우, 업무영향도가 Null 인경우
				map = mng.findAuditObj(auditHash);
				// The object audit's details sit under the INFO key of the lookup result.
				map = (HashMap)map.get("INFO");
				
				String auditType = (String)map.get("AUDIT_TYPE");
				if("OBJ".equals(auditType)) { //기존
					runner = new AuditObjRun3();
					
					AuditObjRun3 objRun = (AuditObjRun3)runner;
					idx += objRun.executeAuditObj(auditHash, model.getLaststartdt());
					
				}  else { //신버젼
					runner = new AuditObjRun4();
					
					AuditObjRun4 objRun = (AuditObjRun4)runner;
					idx += objRun.executeAuditObj(auditHash, model.getLaststartdt());
				}
				
				return;
			}
			
			boolean isBothDiff = "Y".equals((String)map.get("BOTH_DIFF_YN"));

			auditHash.putAll(map);
			auditHash.put("START_DT" , model.getLaststartdt());
			
			CacheResultSet list = mng.findAuditBizMap(auditHash);
			ArrayList<String> failedConnectionList = new ArrayList<String>();
			while(list.next()) {
				// Checked once per row, so an interrupt takes effect before the next target.
				if(interrupted) throw new Exception("Interrupted");
				
				HashMap auditMap = (HashMap)list.getMap();
				
				if(AuditRun2.healthCheck(auditMap)) {
					// AGENT_VERSION is compared as text, not as a number: a v2 agent whose version
					// sorts at or after it uses AuditRun3, and other rows fall back to AuditRun2
					// or AuditRun1 depending on BOTH_DIFF_YN.
					if("v2".equals(auditMap.get("AGENT_VERSION_TYPE").toString()) && AuditRun2.AGENT_VERSION.compareTo(auditMap.get("AGENT_VERSION").toString()) <= 0) {
						runner = new AuditRun3(map);
					} else {
						if(isBothDiff) {
							runner = new AuditRun2(map);
						} else {
							runner = new AuditRun1(map);
						}
					}
					
					auditHash.putAll(auditMap);
					idx += runner.executeAuditByBizLocId(auditHash);
				} else {
					// Each IP:port pair is listed once, even when several rows share it.
					if(!failedConnectionList.contains(auditMap.get("TARGET_IP") + ":" + auditMap.get("TARGET_PORT"))) {
						failedConnectionList.add(auditMap.get("TARGET_IP") + ":" + auditMap.get("TARGET_PORT"));
					}
				}
			}
			
			if(failedConnectionList.size() > 0) {
				String finalMessage = "";
				for(String m : failedConnectionList) {
					finalMessage += "/" + m;
				}
				// For example, failures on hostA:22 and hostB:22 give
				// "hostA:22/hostB:22==>Connection refused: connect"; substring drops the leading
				// slash.
				throw new Exception(finalMessage.substring(1) + "==>Connection refused: connect");
			}
		} catch(Exception e) {
			throw e;
		}
	}

	public void interrupt() {
		interrupted = true;
		if(runner != null) {
			runner.cancelAudit();
		}
	}

	public long getCheckCount() {
		return idx;
	}

}
