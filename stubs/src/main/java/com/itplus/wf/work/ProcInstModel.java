// Stand-in for the workflow engine's process instance: a row of CF_WF_PROC_INST (no published source used).
package com.itplus.wf.work;

import java.math.BigDecimal;
import java.util.HashMap;

public class ProcInstModel {

	private final HashMap row;

	public ProcInstModel(HashMap row) {
		this.row = row;
	}

	/** ACTIVE, FINISHED or DELETED. */
	public String getInstStatusCd() {
		return (String) row.get("INST_STATUS_CD");
	}

	public BigDecimal getProcId() {
		return (BigDecimal) row.get("PROC_ID");
	}
}
