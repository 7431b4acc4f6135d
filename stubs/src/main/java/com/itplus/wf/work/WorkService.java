// Stand-in for the workflow engine's WorkService: process instances and their open work items from the CF_WF_ tables (no published source used).
package com.itplus.wf.work;

import java.util.HashMap;

import com.itplus.wf.inst.ProcessInstService;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;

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
}
