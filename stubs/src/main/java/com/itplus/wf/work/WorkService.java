// Stand-in for the workflow engine's WorkService: process instances and their open work items from the CF_WF_ tables (no published source used).
package com.itplus.wf.work;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.ellenix.cf.process.IWorkFlowData;
import com.ellenix.cf.process.IWorkFlowData2;
import com.ellenix.cf.process.ProcessCheck;
import com.ellenix.cf.process.WorkFlowDataController;
import com.ellenix.cf.process.WorkFlowDataController2;
import com.ellenix.express.server.dao.MCommonDAO;
import com.itplus.wf.inst.ProcessInstService;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.jdbc.QueryHelper;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.DateHelper;

public class WorkService {

	private static final WorkService instance = new WorkService();

	public static WorkService getInstance() {
		return instance;
	}

	private static HashMap key(int instId) {
		HashMap map = new HashMap();
		map.put("INST_ID", Integer.valueOf(instId));
		return map;
	}

	/** The process instance; an exception when there is no such instance. */
	public ProcInstModel getProcInst(int instId) throws Exception {
		CommonDAO dao = new CommonDAO();
		try {
			CacheResultSet crs = dao.executeQuery("itplus.wf.getProcInst", key(instId));
			if (!crs.next()) {
				throw new Exception("No process instance " + instId);
			}
			return new ProcInstModel(crs.getMap());
		} finally {
			dao.close();
		}
	}

	/**
	 * The instance's open work item (no END_DT; the latest started when several are open); an
	 * exception when the instance has none.
	 */
	public WorkItem findWorkItemByInstId(int instId) throws Exception {
		int actId;
		CommonDAO dao = new CommonDAO();
		try {
			CacheResultSet crs = dao.executeQuery("itplus.wf.findWorkItemByInstId", key(instId));
			if (!crs.next()) {
				throw new Exception("No open work item in process instance " + instId);
			}
			actId = crs.getInt("ACT_ID");
		} finally {
			dao.close();
		}
		return new WorkItem(ProcessInstService.getInstance().getActivity(actId));
	}

	/**
	 * Completes the instance's open work item at the activity, on one connection: the host's
	 * ProcessCheck must find the activity executable; the data hooks the activity enlists (attribute
	 * DATA_HOOKS: class names, comma separated, each an IWorkFlowData or IWorkFlowData2 made with no
	 * arguments and given the data) run their update through WorkFlowDataController, then
	 * WorkFlowDataController2; then the work item is closed. An exception rolls all of it back.
	 */
	public void completeWorkItem(int instId, int actId, Object data) throws Exception {
		List hooks = new ArrayList();
		List hooks2 = new ArrayList();
		String names = ProcessInstService.getInstance().getActivity(actId).getAttribute("DATA_HOOKS");
		String[] classes = names == null ? new String[0] : names.split(",");
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].trim().length() == 0) continue;
			Object hook = Class.forName(classes[i].trim()).getDeclaredConstructor().newInstance();
			if (hook instanceof IWorkFlowData) {
				((IWorkFlowData) hook).setData(data);
				hooks.add(hook);
			} else {
				((IWorkFlowData2) hook).setData(data);
				hooks2.add(hook);
			}
		}
		DBAssistant dba = new DBAssistant();
		CommonDAO dao = new CommonDAO(dba);
		try {
			dao.begin();
			QueryHelper qHelper = dba.getQueryHelper();
			if (!new ProcessCheck().isExcutableActivity(qHelper, String.valueOf(instId), String.valueOf(actId))) {
				throw new Exception("Activity " + actId + " is not the open work of process instance " + instId);
			}
			new WorkFlowDataController().update(qHelper, hooks);
			new WorkFlowDataController2().update(new MCommonDAO(qHelper.getConnection()), hooks2);
			HashMap map = key(instId);
			map.put("ACT_ID", Integer.valueOf(actId));
			map.put("END_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
			dao.executeUpdate("itplus.wf.closeWorkItem", map);
			dao.commit();
		} catch (Exception e) {
			dao.rollback();
			throw e;
		} finally {
			dba.close();
		}
	}
}
