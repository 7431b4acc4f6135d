// Stand-in for the workflow engine's process definition: a row of CF_WF_PROC with its titles (no published source used).
package com.itplus.wf.def.proc;

import java.math.BigDecimal;
import java.util.HashMap;

/** A process definition: its row (CF_WF_PROC, latest version) and titles by language (CF_WF_TITLE). */
public class WfprocModel {

	private final HashMap row;
	private final HashMap titles;

	public WfprocModel(HashMap row, HashMap titles) {
		this.row = row;
		this.titles = titles;
	}

	/** The process column of that name (USE_REQUEST_CONF, ...). */
	public Object getAttribute(String name) {
		return row.get(name);
	}

	public BigDecimal getProcpriority() {
		return (BigDecimal) row.get("PROC_PRIORITY");
	}

	/** The title in the language, else the process name (PROC_NM). */
	public String getFieldTitle(String lang) {
		String title = (String) titles.get(lang);
		return title != null ? title : (String) row.get("PROC_NM");
	}
}
