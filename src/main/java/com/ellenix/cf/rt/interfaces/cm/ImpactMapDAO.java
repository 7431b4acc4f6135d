package com.ellenix.cf.rt.interfaces.cm;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.ValidationHelper;

import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;
import jspeed.base.util.StringHelper;

public class ImpactMapDAO extends CFCommonDAO {

    /**
     * @throws Exception
     */
    public ImpactMapDAO() throws Exception {
        super();
    }

    /**
     * @param dba
     * @throws Exception
     */
    public ImpactMapDAO(DBAssistant dba) throws Exception {
        super(dba);
    }

    /**
     * 해당형상의 영향파일들을 추출한다.
     * @param inHashMap(INST_ID, PLANNER_ID)
     * @return ImpactMap
     * @throws Exception
     */
    public CacheResultSet findByInstId(HashMap inHashMap) throws Exception {
        ValidationHelper.validNull(inHashMap.get("INST_ID"), "Can't find Instance ID");
        CacheResultSet crs = null;
        String queryKey = "com.ellenix.cfclient.user.map.resinstimpact.findByInstId";
        HashMap dynaMap = new HashMap();
        if (!StringHelper.isNull((String)inHashMap.get("PLANNER_ID"))) {
            // PLANNER_ID may be a comma-separated list; every id is quoted here before it goes
            // into the SQL text.
            dynaMap.put("PLANNER_ID_WHERE", "  AND B.USER_ID IN (" + toQuotedInList(inHashMap.get("PLANNER_ID")) + ")");
        }

        String sql = QueryService.getInstance().getSQL(queryKey, dynaMap);
        // Any value other than "1", null included, turns on the v2 path.
        boolean v2CmInteg = !"1".equals(CFOptionHelper.getCMIntegrationVersion());
        crs = CFFieldCipherHelper.getCacheResultSet(executeQuery(queryKey, sql, inHashMap));
        if(v2CmInteg){
            // Overwrites SEND_ROOT_PATH with SEND_ROOT_PATH_V2 on every row, so callers read one
            // column name in both versions.
            while(crs.next()){
                crs.setObject("SEND_ROOT_PATH", crs.getObject("SEND_ROOT_PATH_V2"));
            }
            // Rewinds the cursor after the copy loop so the caller reads from the first row.
            crs.initRow();
        }
        return crs;
    }

    /**
     * 해당형상의 영향파일들을 추출한다.
     * @param inHashMap(INST_ID, PLANNER_ID)
     * @return ImpactMap
     * @throws Exception
     */
    public CacheResultSet findByInstIdForSelect(HashMap inHashMap) throws Exception {
        CacheResultSet crset = null;
        ValidationHelper.validNull(inHashMap.get("INST_ID"), "Can't find Instance ID");

        String queryKey = "com.ellenix.cfclient.user.map.resinstimpact.findByInstIdForSelect";
        HashMap dynaMap = new HashMap();
        if (!StringHelper.isNull((String)inHashMap.get("PLANNER_ID"))) {
            dynaMap.put("PLANNER_ID_WHERE", "  AND B.USER_ID IN (" + toQuotedInList(inHashMap.get("PLANNER_ID")) + ")");
        }

        String sql = QueryService.getInstance().getSQL(queryKey, dynaMap);
        return CFFieldCipherHelper.getCacheResultSet(executeQuery(queryKey, sql, inHashMap));
    }

    /**
     * 주어진 목록의 영향파일들을 삭제한다.
     * @param list 삭제할 키 목록
     * @return 삭제된 ROW수
     * @throws Exception
     */
    public int deleteByPrimaryKey(List list) throws Exception {
        int result = 0;
        try {
            int size = list.size();
            // Each key map is deleted with its own update call; the result is the sum of rows
            // affected, and 0 for an empty list.
            for (int i = 0; i < size; i++)
            result += executeUpdate("com.ellenix.cfclient.user.map.resinstimpact.deleteByPrimaryKey", (HashMap)list.get(i));
            return result;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 영향분석 임시 IW파일 insert 구문.
     * @param inHash(INST_ID, USER_ID, STEP_TYPE, UPD_DT)
     * @return 처리된 ROW수
     * @throws Exception
     */
    public int insertIWFile(HashMap inHash) throws Exception {
        return executeUpdate("com.ellenix.cf.interfaces.cm.ImpactAnalysis.insertIWFile", inHash);
    }

    /**
     * 영향분석 임시 IW파일 delete 구문.
     * @param inHash(INST_ID, USER_ID, STEP_TYPE, UPD_DT)
     * @return 처리된 ROW수
     * @throws Exception
     */
    public int deleteIWFile(HashMap inHash) throws Exception {
        return executeUpdate("com.ellenix.cf.interfaces.cm.ImpactAnalysis.deleteIWFile", inHash);
    }

    /**
     * 영향분석 임시 IW파일 select 구문.
     * @param inHashMap(INST_ID, USER_ID, STEP_TYPE, UPD_DT)
     * @return IW파일 목록
     * @throws Exception
     */
    public CacheResultSet findIWFile(HashMap inHashMap) throws Exception {
        return executeQuery("com.ellenix.cf.interfaces.cm.ImpactAnalysis.findIWFile", inHashMap);
    }

    /**
     * 영향분석 임시 IW파일 select (다량) 구문.
     * @param inHashMap(INST_ID, USER_ID, STEP_TYPE)
     * @return IW파일 목록
     * @throws Exception
     */
    public CacheResultSet findIWFiles(HashMap inHashMap) throws Exception {
        return executeQuery("com.ellenix.cf.interfaces.cm.ImpactAnalysis.findIWFiles", inHashMap);
    }

    /**
     * Builds the body of an SQL IN list: "a, 'b'" becomes 'a','b'. One pair of quotes already
     * around an id is stripped first, so it is not quoted twice.
     */
    private static String toQuotedInList(Object value) {
        String[] ids = String.valueOf(value).split(",");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i].trim();
            if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
                // Undoes the SQL doubling inside a quoted id before it is escaped again below, so
                // quotes are not doubled twice.
                id = id.substring(1, id.length() - 1).replace("''", "'");
            }
            if (i > 0) {
                sb.append(",");
            }
            // Doubles every single quote so an id cannot end the string literal.
            sb.append("'").append(id.replace("'", "''")).append("'");
        }
        return sb.toString();
    }

}
