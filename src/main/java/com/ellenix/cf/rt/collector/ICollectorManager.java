package com.ellenix.cf.rt.collector;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;

/**
 * Spring bean "CollectorManager" (CFAppInit.getCollectorManager): the scheduled collect of
 * rt.batch.collector.CollectTask, and the gathered ("gether") sources that object audits
 * (rt.audit.AuditObjRun3) compare with their targets.
 */
public interface ICollectorManager {

	/** Collects the target of collect row inHash as CollectManager.collectObj does; the count goes to inHash TOTAL_CNT. */
	public void executeCollect(HashMap inHash) throws Exception;

	/** Refreshes the source list of gather collectId from its folder CF_SRC/<collectId>. */
	public void updateGetherSrc4Audit(String collectId) throws Exception;

	/** The gather of inHash COLLECT_ID: "FILTER" is a List of maps RULE_CODE ('Y' include, else exclude), FILTER_STRING. */
	public HashMap getGether(HashMap inHash) throws Exception;

	/** Sources of gather inHash COLLECT_ID: COLLECT_ID, SPATH, SNAME, SPATHSNAME, CHECKSUM (CRC32). */
	public CacheResultSet findGetherSrcList(HashMap inHash) throws Exception;
}
