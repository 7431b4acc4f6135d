// Stand-in for the workflow engine's activity configuration (type of WfactModel.getActconf(); name chosen here): the activity's invoke type (no published source used).
package com.itplus.wf.def.act;

public class WfactconfModel {

	private final String actinvktpcd;

	public WfactconfModel(String actinvktpcd) {
		this.actinvktpcd = actinvktpcd;
	}

	/** How the activity is invoked (column ACT_INVK_TP_CD), e.g. WAITING for a waiting activity. */
	public String getActinvktpcd() {
		return actinvktpcd;
	}
}
