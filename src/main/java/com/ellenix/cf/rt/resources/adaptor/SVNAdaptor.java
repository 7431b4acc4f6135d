/*
 * Adaptor mapped to type S by default; its real-file check-in step does nothing and checkInForDev
 * returns null.
 */
package com.ellenix.cf.rt.resources.adaptor;

import java.util.HashMap;

import jspeed.base.dao.CommonDAO;

public class SVNAdaptor extends DefaultAdaptor {

	protected void saveCheckIn4RealFile(CommonDAO commonDAO, byte[] source, String devRepositoryFilePath, HashMap checkInHash) throws Exception {
	}

	@Override
	public HashMap checkInForDev(CommonDAO commonDAO, HashMap inputHashMap, boolean isCR) throws Exception {
		return null;
	}
}
