/*
 * Reads rows of the repository detail table for one collect id through RepositoryDetailDAO, either
 * a single DETAIL_VALUE picked by detail code or the whole cached list. Each method builds its own
 * DAO, rethrows any failure unchanged, and hands the DAO to DBHelper.release in a finally block.
 */
package com.ellenix.cf.util;

import com.ellenix.cf.rt.repository.RepositoryDetailDAO;

import java.util.HashMap;
import java.util.List;

public class RepositoryDetailHelper {

    /**
     * desc : 리파짓터리 디테일 테이블에서 collect_id 와 detail_cd를 통해 detail_value를 얻는다.
     * @param collectId
     * @param detailCd
     * @return 
     */
    public static String getDetailValue(String collectId, String detailCd) throws Exception {
        // Stays "" when no row matches, but becomes null if a row exists with a null DETAIL_VALUE.
        String detailValue = "";
        RepositoryDetailDAO dao = null;
        try {
            dao = new RepositoryDetailDAO();
            HashMap<String, Object> param = new HashMap<>();
            param.put("COLLECT_ID", collectId);
            param.put("DETAIL_CD", detailCd);
            HashMap detailMap = DBHelper.cacheResultSet2HashMap(dao.selectDetail(param));
            if (detailMap != null) {
                detailValue = (String) detailMap.get("DETAIL_VALUE");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBHelper.release(dao);
        }

        return detailValue;
    }

    /**
     * Returns the cached list built from every detail row of the collect id.
     */
    public static List getDetailList(String collectId) throws Exception {
        List list = null;
        RepositoryDetailDAO dao = null;
        try {
            dao = new RepositoryDetailDAO();
            HashMap<String, Object> param = new HashMap<>();
            param.put("COLLECT_ID", collectId);
            list = DBHelper.cacheResultSet2List(dao.selectDetails(param));
        } catch (Exception e) {
            throw e;
        } finally {
            DBHelper.release(dao);
        }
        return list;
    }
}
