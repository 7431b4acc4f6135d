// Stand-in for the workflow engine's ProcessInstService: process and activity definitions and instance ids from the CF_WF_ tables (no published source used).
package com.itplus.wf.inst;

import java.util.HashMap;

import com.itplus.wf.def.act.WfactModel;
import com.itplus.wf.def.proc.WfprocModel;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;

/** Reads definitions on each call, so changes to the tables are seen at once. */
public class ProcessInstService {

	private static final ProcessInstService instance = new ProcessInstService();

	public static ProcessInstService getInstance() {
		return instance;
	}

	private static HashMap key(String name, int id) {
		HashMap map = new HashMap();
		map.put(name, Integer.valueOf(id));
		return map;
	}

	/** The activity with its attributes and titles; an exception when there is no such activity. */
	public WfactModel getActivity(int actId) throws Exception {
		CommonDAO dao = new CommonDAO();
		try {
			HashMap key = key("ACT_ID", actId);
			CacheResultSet act = dao.executeQuery("itplus.wf.getActivity", key);
			if (!act.next()) {
				throw new Exception("No workflow activity " + actId);
			}
			HashMap attributes = new HashMap();
			CacheResultSet attrs = dao.executeQuery("itplus.wf.getActAttrs", key);
			while (attrs.next()) {
				attributes.put(attrs.getString("ACT_ATTR_NAME"), attrs.getString("ACT_ATTR_VALUE"));
			}
			key.put("OBJ_TYPE", "ACT");
			key.put("OBJ_ID", key.get("ACT_ID"));
			return new WfactModel(act.getMap(), attributes, titles(dao, key));
		} finally {
			dao.close();
		}
	}

	/** The latest version of the process with its titles; an exception when there is no such process. */
	public WfprocModel getProc(int procId) throws Exception {
		CommonDAO dao = new CommonDAO();
		try {
			HashMap key = key("PROC_ID", procId);
			CacheResultSet proc = dao.executeQuery("itplus.wf.getProc", key);
			if (!proc.next()) {
				throw new Exception("No workflow process " + procId);
			}
			key.put("OBJ_TYPE", "PROC");
			key.put("OBJ_ID", key.get("PROC_ID"));
			return new WfprocModel(proc.getMap(), titles(dao, key));
		} finally {
			dao.close();
		}
	}

	/** The next process-instance id (sequence CF_WF_PROC_INST_SEQ). */
	public int getProcInstSeq() throws Exception {
		CommonDAO dao = new CommonDAO();
		try {
			CacheResultSet crs = dao.executeQuery("itplus.wf.getProcInstSeq");
			crs.next();
			return crs.getInt("INST_ID");
		} finally {
			dao.close();
		}
	}

	private static HashMap titles(CommonDAO dao, HashMap key) throws Exception {
		HashMap titles = new HashMap();
		CacheResultSet crs = dao.executeQuery("itplus.wf.getTitles", key);
		while (crs.next()) {
			titles.put(crs.getString("LANG_CD"), crs.getString("TITLE"));
		}
		return titles;
	}
}
