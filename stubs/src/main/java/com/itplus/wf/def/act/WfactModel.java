// Stand-in for the workflow engine's activity definition: a row of CF_WF_ACT with its attributes and titles (no published source used).
package com.itplus.wf.def.act;

import java.util.HashMap;

/** An activity: its row (CF_WF_ACT), attributes (CF_WF_ACT_ATTR) and titles by language (CF_WF_TITLE). */
public class WfactModel {

	private final HashMap row;
	private final HashMap attributes;
	private final HashMap titles;

	public WfactModel(HashMap row, HashMap attributes, HashMap titles) {
		this.row = row;
		this.attributes = attributes;
		this.titles = titles;
	}

	/** The attribute's value (STEP_TYPE, VERSION_SYS_TYPE, ...); else the activity column of that name (ACT_SEQ, ...) as text. */
	public String getAttribute(String name) {
		Object value = attributes.containsKey(name) ? attributes.get(name) : row.get(name);
		return value == null ? null : value.toString();
	}

	public WfactconfModel getActconf() {
		return new WfactconfModel((String) row.get("ACT_INVK_TP_CD"));
	}

	/** The title in the language, else the activity's name (ACT_NM). */
	public String getFieldTitle(String lang) {
		String title = (String) titles.get(lang);
		return title != null ? title : (String) row.get("ACT_NM");
	}
}
