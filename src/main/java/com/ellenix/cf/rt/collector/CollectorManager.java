package com.ellenix.cf.rt.collector;

import com.ellenix.cf.rt.collect.CollectManager;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.PathHelper;

import java.io.File;
import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.util.StringHelper;

/**
 * The class of Spring bean "CollectorManager". The scheduled collect of a row is the on-demand one
 * (CollectManager.collectObj, by MACHINE_TYPE), its count kept in TOTAL_CNT; the gathered sources
 * of a gather are the files under CF_SRC/<COLLECT_ID> (the folder ObjCopyRun and AuditObjRetryRun
 * read), listed with their CRC32 checksum, the checksum the agent reports.
 */
public class CollectorManager implements ICollectorManager {

	private static Logger logger = new Logger("cf.collect.log");
	private static String loggerPreFix = "<COLLECTOR> ";

	public void executeCollect(HashMap inHash) throws Exception {
		// collectObj's count is stored as a String.
		inHash.put("TOTAL_CNT", String.valueOf(new CollectManager().collectObj(inHash)));
	}

	/**
	 * Replaces the gather's source rows with the files now in its folder, in one transaction.
	 */
	public void updateGetherSrc4Audit(String collectId) throws Exception {
		// These checks come before the transaction, so a bad id or a missing folder leaves the old
		// rows as they are.
		if (StringHelper.isNull(collectId)) throw new Exception("COLLECT_ID is null");
		File root = new File(PathHelper.findCFSrcRoot() + "/" + collectId);
		if (!root.isDirectory()) throw new Exception("Gather source folder not found: " + root.getPath());

		CollectDAO dao = null;
		try {
			dao = new CollectDAO();
			// The delete and the inserts share one transaction: any failure restores the previous
			// list.
			dao.begin();
			HashMap inHash = new HashMap();
			inHash.put("COLLECT_ID", collectId);
			dao.deleteGetherSrc(inHash);
			// Files in the root get SPATH "/". A file a/b.txt gets SPATH "/a/" and SNAME "b.txt".
			int count = addGetherSrc(dao, collectId, root, "/");
			// Sends the rows that addBatch still holds. This must come before commit.
			dao.executeBatch("cf.collector.CollectDAO.insertGetherSrc");
			dao.commit();
			logger.println(4, loggerPreFix + "COLLECT ID=" + collectId + " gathered sources=" + count);
		} catch (Exception e) {
			DBHelper.rollback(dao);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}

	/** SPATH begins and ends with "/", as in CF_SRC rows. */
	private int addGetherSrc(CollectDAO dao, String collectId, File dir, String spath) throws Exception {
		File[] files = dir.listFiles();
		// listFiles gives null for a folder that can't be read. It then adds nothing and raises no
		// error.
		if (files == null) return 0;
		int count = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				count += addGetherSrc(dao, collectId, files[i], spath + files[i].getName() + "/");
			} else {
				HashMap row = new HashMap();
				row.put("COLLECT_ID", collectId);
				row.put("SPATH", spath);
				row.put("SNAME", files[i].getName());
				row.put("CHECKSUM", FileManager.getChecksumCRC32(files[i]));
				dao.addGetherSrc(row);
				count++;
			}
		}
		return count;
	}

	public HashMap getGether(HashMap inHash) throws Exception {
		CollectDAO dao = null;
		try {
			dao = new CollectDAO();
			HashMap gether = new HashMap();
			gether.put("FILTER", DBHelper.cacheResultSet2List(dao.findGetherFilter(inHash)));
			return gether;
		} finally {
			DBHelper.release(dao);
		}
	}

	public CacheResultSet findGetherSrcList(HashMap inHash) throws Exception {
		CollectDAO dao = null;
		try {
			dao = new CollectDAO();
			return dao.findGetherSrcList(inHash);
		} finally {
			DBHelper.release(dao);
		}
	}
}
