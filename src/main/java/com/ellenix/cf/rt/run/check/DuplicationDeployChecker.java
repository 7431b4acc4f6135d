/*
 * Serializes deploys per system type and turns away a deploy that conflicts with deploys already
 * in progress. The static block maps each configured system type to an array index, and that index
 * selects both a lock object and a list of active DEPLOY_ID values. check runs under that type's
 * lock. With an empty list it registers the deploy at once; otherwise it runs a query over the
 * active ids and registers the deploy only when no row comes back. remove drops the id again, so
 * each registered deploy stays in the list until remove is called with the same SYS_TYPE and
 * DEPLOY_ID.
 */
package com.ellenix.cf.rt.run.check;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.resources.ResIdHelper;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.property.PropertyService;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;

public class DuplicationDeployChecker{
	public static final String RCS_ID = "$Id: RealBuildDeployRun.java,v 1.61 2019/07/15 07:50:27 builduser Exp $";

	private static Object[] object=null;
	private static HashMap sysTypesIndexMap=null;
	private static CopyOnWriteArrayList[] deployIdList=null;
	
	static {
		try {
			sysTypesIndexMap=new HashMap();
			// Each property row holds the system type key in column 0, and the row's position
			// becomes its index. Rows with a null entry are skipped and leave null slots in both
			// arrays; an exception here is only logged.
			String[][] systemList = PropertyService.getInstance().getPropertyList("cf.system.type");
			int propSize=systemList.length;
			object=new Object[propSize];
			deployIdList=new CopyOnWriteArrayList[propSize];
			if (systemList != null) {
				for (int i = 0; i < propSize; i++) {
					if (systemList[i] == null || systemList[i][0]==null || systemList[i][1]==null) {
						continue;
					}
					String key = systemList[i][0];
					sysTypesIndexMap.put(key, i);
					object[i]=new Object();		
					deployIdList[i]=new CopyOnWriteArrayList();		
				}
			}
		}catch(Exception e) {
			LogService.getInstance().getLogger().println(1, "fail to initialize DuplicationDeployChecker class");
		}
	}
	
	public static String check(DBAssistant dba, HashMap inHash) throws Exception {
		// SYS_TYPE must be a key loaded at class init; otherwise the lookup yields null and
		// unboxing it throws.
		int index = (Integer)sysTypesIndexMap.get(inHash.get("SYS_TYPE").toString());
		synchronized(object[index]) {
			if (deployIdList[index].size() > 0) {
				CFCommonDAO dao = new CFCommonDAO(dba);
				HashMap paramMap = new HashMap();
				paramMap.put("DEPLOY_IDS",ResIdHelper.getInConditionCommaResIds(deployIdList[index], "DEPLOY_ID", true));
				// Any returned row counts as a conflict, and the deploy is not registered. The
				// message reports the first row; for example, three rows give "[Doc No.<INST_ID>]
				// <FILE_PATH>(total : 3)".
				CacheResultSet crs = dao.executeQuery("com.ellenix.cf.DuplicationDeployChecker.checkDup" ,QueryService.getInstance().getSQL("com.ellenix.cf.DuplicationDeployChecker.checkDup",paramMap), inHash);
				if (crs.getRowCount() == 0) {
					deployIdList[index].add(inHash.get("DEPLOY_ID").toString());
				}else {
					if(crs.next()){
						return "[Doc No." + crs.getObject("INST_ID") + "] " + crs.getString("FILE_PATH") + "(total : " + crs.getRowCount() + ")";
					}
				}
			}else {
				deployIdList[index].add(inHash.get("DEPLOY_ID").toString());
			}
		}
		// A null result means the deploy was registered and may proceed.
		return null;
	}

	public static void remove(HashMap inHash) {
		// This runs without the type's lock; the copy-on-write list lets it run alongside a
		// concurrent check.
		deployIdList[(Integer)sysTypesIndexMap.get(inHash.get("SYS_TYPE").toString())].remove(inHash.get("DEPLOY_ID").toString());
	}

}
