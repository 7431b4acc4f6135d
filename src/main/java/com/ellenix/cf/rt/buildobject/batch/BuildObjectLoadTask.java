/*
 * Timer job that runs one build object load for the map it was scheduled with. run requires
 * INST_ID, EXTRA_DEPLOY_LOC_ID and USER_ID and defaults START_DT to the current time. It copies
 * those four keys into a new map for BuildObjectMgr.executeBuildObjectLoad, then writes END_DT,
 * RESULT and STATUS back into the held map and passes it, with the load result, to
 * saveBuildObjLoadResult. The held map is the one handed in by the batch service, so its STATUS
 * changes are visible through getStatus.
 */
package com.ellenix.cf.rt.buildobject.batch;

import com.ellenix.cf.rt.buildobject.BuildObjectMgr;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;
import java.util.TimerTask;

import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

/**
 * Build Object Batch Task Manager Class
 * 
 */
public class BuildObjectLoadTask extends TimerTask {

	private static String loggerPreFix = "<BUILDOBJ> ";
	private HashMap inHash = null;

	public BuildObjectLoadTask(HashMap inHash) {
		this.inHash = inHash;
	}

	/**
	 * Returns the live map, whose STATUS moves from C to P and then to A as run progresses.
	 */
	public HashMap getStatus() {
		return this.inHash;
	}

	public void run() {
		BuildObjectMgr buildObjMgr = new BuildObjectMgr();

		try {
			String instId = StringHelper.evl(inHash.get("INST_ID"), "");
			String buildObjLocId = StringHelper.evl(inHash.get("EXTRA_DEPLOY_LOC_ID"), "");
			String userId = StringHelper.evl(inHash.get("USER_ID"), "");
			String startDt = StringHelper.evl(inHash.get("START_DT"), "");

			// A missing required key throws here; the catch below hands the exception to
			// ExceptionHandler, so no load is run and no result is saved.
			if (StringHelper.isNull(instId)) {
				throw new Exception("BuildObjectLoadTask.INST_ID is null");
			}

			if (StringHelper.isNull(buildObjLocId)) {
				throw new Exception("BuildObjectLoadTask.EXTRA_DEPLOY_LOC_ID is null");
			}
			
			if (StringHelper.isNull(userId)) {
				throw new Exception("BuildObjectLoadTask.USER_ID is null");
			}
			
			// The default is written before the copy below, so the load always receives a start
			// time.
			if (StringHelper.isNull(startDt)) {
				inHash.put("START_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
			}

			buildObjMgr.getLogger().println(4, loggerPreFix + "*** BUILD OBJECT LOAD BATCH STARTED ***");
			inHash.put("STATUS", "P");
			
			// Only these four keys go to the load; STATUS and any other entries in the held map
			// are not passed on.
			HashMap buildObjLoadHash = new HashMap();
			buildObjLoadHash.put("INST_ID", inHash.get("INST_ID"));
			buildObjLoadHash.put("EXTRA_DEPLOY_LOC_ID", inHash.get("EXTRA_DEPLOY_LOC_ID"));
			buildObjLoadHash.put("START_DT", inHash.get("START_DT"));
			buildObjLoadHash.put("USER_ID", inHash.get("USER_ID"));
			HashMap resultHashMap = buildObjMgr.executeBuildObjectLoad(buildObjLoadHash);

			String endDt = DateHelper.currentTime("yyyyMMddHHmmss");
			inHash.put("END_DT", endDt);
			inHash.put("RESULT", resultHashMap.get("RESULT"));
			inHash.put("STATUS", "A");

			buildObjMgr.saveBuildObjLoadResult(inHash, resultHashMap);
			buildObjMgr.getLogger().println(4, loggerPreFix + "*** BUILD OBJECT LOAD BATCH END ***");
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}
}
