/*
 * Repository adaptor that builds a collection's base directory from the CF source root and the
 * input map's CM_COLLECT_ID value, and returns null for master/child sources.
 */
package com.ellenix.cf.rt.repository.adaptor;

import com.ellenix.cf.rt.repository.IRepositoryAdaptor;
import com.ellenix.cf.util.PathHelper;

import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;

public class CfRepositoryAdaptor implements IRepositoryAdaptor {
	
	public String getBaseDir(CommonDAO dao, HashMap inHash)	throws Exception {
		
		// If CM_COLLECT_ID is absent, string concatenation makes the last path segment the text
		// "null".
		return PathHelper.findCFSrcRoot() + "/" + inHash.get("CM_COLLECT_ID");
	}

	public List getMasterChildSources(CommonDAO dao, String collectId,
			String physicalCollectId) throws Exception {
		return null;
	}
	

}
