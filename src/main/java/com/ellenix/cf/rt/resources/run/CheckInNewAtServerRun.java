/*
 * Checks in resources that are new on the server by copying each bean's file from its deploy
 * source path into the repository before check-in. A bean without an id gets a temporary negative
 * id for the length of onBeforeCheckIn, so before-scripts and the copy can refer to it. When such
 * a bean belongs to a parent collection, a child/parent pair of temporary ids is recorded in
 * modelResIds. Collection ids returned to the superclass are widened with the beans' parent
 * collection ids.
 */
package com.ellenix.cf.rt.resources.run;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;

import jspeed.base.util.StringHelper;

public class CheckInNewAtServerRun extends CheckInAtServerRun {

	public static final String RCS_ID = "$Id: $";

	protected void onStartCheckIn(String[] resIds) throws Exception {
		getResourceInfo(resIds);
	}

	protected void onBeforeCheckIn(ResourceBean resourceBean) throws Exception {
		boolean isNew = false;
		if (StringHelper.isNull(resourceBean.getResId())) {
			isNew = true;
			// newResIdx is shared across beans, so temporary ids run -1, -2 and so on; with a
			// parent collection the counter moves twice, e.g. from 0 the child gets -1 and the
			// parent -2.
			resourceBean.setResId("-" + (++newResIdx));

			if (!StringHelper.isNull(resourceBean.getParCollectId())) {
				HashMap _newTempResMap = new HashMap();
				modelResIds.put("-" + newResIdx, _newTempResMap);
				_newTempResMap.put("CHILD_SRC_ID", "-" + newResIdx);
				_newTempResMap.put("PARENT_SRC_ID", "-" + (++newResIdx));
				_newTempResMap.put("COLLECT_ID", resourceBean
						.getParCollectId());
				_newTempResMap.put("GROUP_ID", resourceBean.getParResPath()
						+ resourceBean.getParResName());
			}
		}

		executeScript("Y", resourceBean);

		HashMap resInfo = new HashMap();
		resInfo.putAll(resourceBean.toHashMap());
		// The copy reads RES_PATH, so it is pointed at the deploy source path.
		resInfo.put("RES_PATH", resInfo.get("DEPLOY_SPATH"));
		copyFileServerToRepository(resInfo, resourceBean);

		if (isNew) {
			// The temporary id lives only inside this hook; the bean leaves with the null id it
			// came in with.
			resourceBean.setResId(null);
		}
	}

	protected void onEndCheckIn(String[] resIds) throws Exception {
	}

	public CheckInNewAtServerRun(BigDecimal instId, BigDecimal taskId,
			BigDecimal userId, String locale) throws Exception {
		super(instId, taskId, userId, locale);
	}

	protected void getResourceInfo(String[] resIds) throws Exception {
		if (beans != null && beans.length > 0) {
			for (int i = 0; i < beans.length; i++) {
				// when checkIn must be set orgResPath
				beans[i].setOrgResPath(beans[i].getResPath());
			}
		}
	}

	protected String[] getCollectIds() throws Exception {
		String[] result = super.getCollectIds();
		// The set removes duplicates, so each collection id appears once, but the result's order
		// is not fixed.
		HashSet list = new HashSet();
		for (String s : result)
			list.add(s);

		for (int i = 0; i < beans.length; i++) {
			if (!StringHelper.isNull(beans[i].getParCollectId())
					&& !list.contains(beans[i].getParCollectId()))
				list.add(beans[i].getParCollectId());
		}
		result = new String[list.size()];
		list.toArray(result);
		return result;
	}

}
