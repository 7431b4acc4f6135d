/*
 * Specializes the retry run inherited from AuditRetryRun for object audits. Candidates come from
 * findAuditObjResultByDiffType. A file's checksum is the CRC32 of the file under the source root
 * at COLLECT_ID, SPATH and SNAME.
 */
package com.ellenix.cf.rt.audit;

import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.util.PathHelper;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;

public class AuditObjRetryRun extends AuditRetryRun {
	public static final String RCS_ID = "$Id: $";

	public AuditObjRetryRun(HashMap _inHash) {
		super(_inHash);
	}

	@Override
	protected CacheResultSet getTargetList() throws Exception {
		return auditManager.findAuditObjResultByDiffType(inHash);
	}

	@Override
	protected String getBaseChecksum(HashMap map) throws Exception {
		return FileManager.getChecksumCRC32(FileManager.viewFile(PathHelper.findCFSrcRoot() + "/" + map.get("COLLECT_ID") + map.get("SPATH") + map.get("SNAME")));
	}

	@Override
	protected void deleteAuditResult(HashMap map) throws Exception {
		logger.println(4, "AuditRetry Result is same. [" + map + "]");
		// The result row is deleted through the inherited dao.
		auditManager.deleteAuditObjResultByPK(dao, map);
	}
}
