/*
 * Passes each version-view row found for backup to updateStatus, committing after every row and
 * counting the rows in idx. On an error the transaction is rolled back, and the result set and DAO
 * are released in every case.
 */
package com.ellenix.cf.schedule.impl;

import com.ellenix.cf.rt.resources.ResourceVersionViewDAO;
import com.ellenix.cf.schedule.IMMJobNode;
import com.ellenix.cf.schedule.ScheduleModel;
import com.ellenix.cf.util.DBHelper;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;

public class VersionViewMoveJob implements IMMJobNode {
	public static final String RCS_ID = "$Id: $";
	
	int idx = 0;
	boolean interrupted = false;
	
	public void run(ScheduleModel model) throws Exception {
		ResourceVersionViewDAO dao = null;
		CacheResultSet crs = null;
		
		try {
			idx = 0;
			dao = new ResourceVersionViewDAO();
			
			crs = dao.findVersionViewForBackup();
			
			dao.begin();
			// interrupted is tested after crs.next, so an interrupt moves the cursor once more but
			// processes no further row.
			while(crs.next() && !interrupted) {
				HashMap map = (HashMap)crs.getMap();
				dao.updateStatus(map);
				dao.commit();
				idx++;
			}
			
		} catch(Exception e) {
			DBHelper.rollback(dao);
			throw e;
		} finally {
			DBHelper.release(crs);
			DBHelper.release(dao);
		}
	}

	public void interrupt() {
		interrupted = true;
	}

	public long getCheckCount() {
		return idx;
	}

}
