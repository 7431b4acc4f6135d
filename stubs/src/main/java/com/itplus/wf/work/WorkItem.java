// Stand-in for the workflow engine's work item: an open row of CF_WF_WORK with its activity (no published source used).
package com.itplus.wf.work;

import com.itplus.wf.def.act.WfactModel;

public class WorkItem {

	private final WfactModel actModel;

	public WorkItem(WfactModel actModel) {
		this.actModel = actModel;
	}

	/** The activity this work item is at. */
	public WfactModel getActModel() {
		return actModel;
	}
}
