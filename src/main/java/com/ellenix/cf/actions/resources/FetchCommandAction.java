/*
 * Returns a command stored by NetCommandManager, by CMD_ID, then removes it so each command is
 * read once. Entries listed under RESULT_GRID_KEY_LIST are sent as separate result sets, each
 * named by its key, and removed from the map. Everything else goes out under RESULT. An unknown id
 * yields a null RESULT.
 */
package com.ellenix.cf.actions.resources;

import com.ellenix.cf.actions.CFAction;
import com.ellenix.cf.rt.netcmd.NetCommandManager;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;

public class FetchCommandAction extends CFAction {

	@Override
	public HashMap execute(HashMap inHash) throws Exception {
		HashMap outputHash = new HashMap();
		
		try {
			String cmdId = (String) inHash.get("CMD_ID");
			
			HashMap[] returnHash = new HashMap[1];
			returnHash[0] = NetCommandManager.getInstance().getCommand(cmdId);

			// 결과 데이터에서 리스트 데이터가 있는 경우는 CacheResultSet로 전달한다.
			if(returnHash[0] != null) {
				List<String> gridKeyList = (List<String>) returnHash[0].get("RESULT_GRID_KEY_LIST");
				// A missing key list counts as empty. Listed keys whose value is null are skipped.
				for (String key : gridKeyList == null ? new java.util.ArrayList<String>() : gridKeyList) {
					if (returnHash[0].get(key) != null) {
						genOutputHash(outputHash, (CacheResultSet) returnHash[0].get(key), key);
						returnHash[0].remove(key);
					}
				}
				returnHash[0].remove("RESULT_GRID_KEY_LIST");
			}
			
			genOutputHash(outputHash, returnHash, "RESULT");
			
			try {
				// A failed removal is ignored, because the command has already been read.
				NetCommandManager.getInstance().removeCommand(cmdId);
			}catch(Exception e) {
				;
			}
			
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw new Exception(ExceptionHandler.getErrorMessage4Front(e));
		}

		return outputHash;
	}

	public static final String RCS_ID = "$Id: $";
}
