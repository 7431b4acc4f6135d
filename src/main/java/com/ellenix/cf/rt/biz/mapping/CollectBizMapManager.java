/*
 * Reads and replaces the collect ids linked to one business id, each call on its own
 * CollectBizMapDAO that is released in a finally block.
 */
package com.ellenix.cf.rt.biz.mapping;

import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;

public class CollectBizMapManager {
    public CacheResultSet findByBizId(String bizId) throws Exception {
        CollectBizMapDAO collectBizMapDAO = null;
        try {
            collectBizMapDAO = new CollectBizMapDAO();
            HashMap inHashMap = new HashMap();
            inHashMap.put("BIZ_ID", bizId);

            return collectBizMapDAO.findObj(inHashMap);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally {
            DBHelper.release(collectBizMapDAO);
        }
    }

    public int insertBizCollectMap(String bizId, List collectIdList) throws Exception {
        CollectBizMapDAO collectBizMapDAO = null;
        int returnCount = 0;
        try {
            collectBizMapDAO = new CollectBizMapDAO();
            collectBizMapDAO.begin();
            int collectSize = collectIdList.size();
            // Builds one map per collect id. For example, bizId B1 with [C1, C2] gives {BIZ_ID=B1,
            // COLLECT_ID=C1} and {BIZ_ID=B1, COLLECT_ID=C2}, and an empty list gives a zero-length
            // array.
            HashMap[] inHash = new HashMap[collectSize];
            for (int i = 0; i < collectSize; i++) {
                inHash[i] = new HashMap();
                inHash[i].put("BIZ_ID", bizId);
                inHash[i].put("COLLECT_ID", collectIdList.get(i));
            }
            HashMap inHashMap = new HashMap();
            inHashMap.put("BIZ_ID", bizId);
            // Deleting every row for BIZ_ID before the batch insert, inside one transaction,
            // replaces the whole mapping set. If the batch fails, the delete is rolled back and
            // the old mappings stay.
            collectBizMapDAO.delete(inHashMap);
            collectBizMapDAO.addBatch("cf.biz.mapping.CollectBizMapDAO.insert", inHash, collectSize);
            collectBizMapDAO.commit();
        } catch (Exception e) {
            DBHelper.rollback(collectBizMapDAO);
            ExceptionHandler.handleException(e);
            throw e;
        } finally {
            DBHelper.release(collectBizMapDAO);
        }

        return returnCount;
    }
}
