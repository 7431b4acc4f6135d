package com.ellenix.cf.actions.interfaces;

import com.ellenix.cf.actions.CFAction;
import com.ellenix.cf.rt.interfaces.cm.CMInterface;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.services.ResourceService;
import com.itplus.common.actions.common.util.ArrayHelper;

import java.util.HashMap;

/**
 * Resolves the selected program list and selection list to source IDs with CMInterface. It then
 * asks ResourceService to map the selected resources to the instance in the impact map, and RESULT
 * is set to "success".
 */
public class ResourceMappingImpactAction extends CFAction{
	public static final String RCS_ID = "$Id: $";

	public HashMap execute(HashMap inHash) throws Exception {
		HashMap outputHash = new HashMap();
		try {
			ArrayHelper ah = new ArrayHelper();
			Object[] pgmList = ah.fetchArrayOfArray(inHash.get("SELECT_PGM_LIST"));
			Object[] selectList = ah.fetchArrayOfArray(inHash.get("SELECT_LIST"));
			CMInterface cmInf = new CMInterface();
			// Both lists in inHash are overwritten with the resolved IDs before the service call.
			// The service therefore receives IDs, not the submitted entries.
			inHash.put("SELECT_PGM_LIST", cmInf.getCfSrcIdByAbsPath(pgmList));
			inHash.put("SELECT_LIST", cmInf.getCfSrcIdByAbsPath(selectList));
			ResourceService.getInstance().mappingSelectedResourceToInstanceIntoImpactMap(inHash);
			genOutputHash(outputHash, getReturnMessage(RESULT, "success"), RESULT);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} 
		return outputHash;
	}
}
