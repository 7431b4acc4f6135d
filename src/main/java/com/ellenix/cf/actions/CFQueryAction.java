/*
 * Runs the SQL named by QUERY_KEY through a CFCommonDAO with the request map as parameters. When
 * SELECT_YN is "Y" the rows go under RESULT; otherwise the update count goes there as a string.
 */
package com.ellenix.cf.actions;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;

import jspeed.base.dao.CommonDAO;

public class CFQueryAction extends CFAction {

	@Override
	public HashMap execute(HashMap inHash) throws Exception {
		HashMap outputHash = new HashMap();
		CommonDAO dao = null;
		try{
			dao = new CFCommonDAO();
			// RES_ID is copied under SRC_ID before the query runs, so both keys carry the same
			// value.
			inHash.put("SRC_ID", inHash.get("RES_ID"));
			if("Y".equals(inHash.get("SELECT_YN"))){
				genOutputHash(outputHash,  dao.executeQuery((String)inHash.get("QUERY_KEY"), inHash), RESULT);
			}else{
				outputHash.put(RESULT, dao.executeUpdate((String)inHash.get("QUERY_KEY"), inHash) +"");
			}
		}catch(Exception e){
			ExceptionHandler.handleException(e);
			throw e;
		}finally{			
			// Runs on success and failure alike; dao is still null if the constructor threw.
			DBHelper.release(dao);
		}
		return outputHash;
	}

}
