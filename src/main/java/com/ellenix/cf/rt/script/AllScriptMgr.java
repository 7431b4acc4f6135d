/*
 * Service layer for scripts: creating, updating and deleting a script together with its
 * parameters, child links, business locations and an optional schedule, plus read helpers for
 * lists, logs and edit rights. Each write method creates its own AllScriptDAO, begins a
 * transaction, and builds an AllScriptParamDAO on the same DBAssistant. It then runs its steps in
 * a fixed order, commits, rolls back and rethrows on any exception, and releases the DAOs at the
 * end. The schedule helpers reconcile the script's SERVICE_RESTART_YN flag with its SCHD_ID by
 * registering or deleting a ScheduleHelper entry.
 */
package com.ellenix.cf.rt.script;

import com.ellenix.cf.schedule.ScheduleHelper;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.itplus.common.server.user.SessionHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.property.PropertyService;
import jspeed.base.util.StringHelper;

public class AllScriptMgr {
    protected final Logger logger = LogService.getInstance().getLogger();
    
    /**
     * Desc : createScriptFile
     * @param  : scriptHash
     * @param  : paramList
     * @return : void
     * @throws Exception
     */
    public void createScriptFile(HashMap scriptHash, List paramList) throws Exception {
        AllScriptDAO dao = null;
        AllScriptParamDAO paramDAO = null;
        CacheResultSet crset = null;
        try {
            dao = new AllScriptDAO();
            // The ID is fetched, and the script, its parameters and its schedule are written, all
            // after begin. A failure at any step therefore rolls back every earlier insert in this
            // call.
            dao.begin();
            paramDAO = new AllScriptParamDAO(dao.getDBAssistant());
            String scriptId = dao.getNextId();
            createScript(dao, scriptId, scriptHash);
            createScriptParam(paramDAO, scriptId, paramList);

            // A schedule is registered only when SERVICE_RESTART_YN is Y, and it is done after the
            // script row exists so that the schedule can refer to the new ID.
            insertScheduleForScript(dao, scriptId, scriptHash);

            dao.commit();
        } catch (Exception e) {
            DBHelper.rollback(dao);
            throw e;
        } finally {
            DBHelper.release(crset);
            DBHelper.release(dao);
        }
    }
    
    /**
     * Desc : createScriptParam
     * @param  : dao
     * @param  : scriptId
     * @param  : paramList
     * @return : void
     * @throws Exception
     */
    private void createScriptParam(AllScriptParamDAO dao, String scriptId, List paramList) throws Exception {
        // The map created here is replaced by the first list element. With an empty list, nothing
        // is inserted.
        HashMap inHash = new HashMap();
        int size = paramList.size();
        for (int i = 0; i < size; i++) {
            inHash = (HashMap) paramList.get(i);
            // The caller's parameter maps are changed in place: each one gets the new script ID
            // before it is batched, and the list's total size is passed along with it.
            inHash.put("ALL_SCRIPT_ID", scriptId);
            dao.insertBatch(inHash, size);
        }
    }
    
    /**
     * Desc : createScript
     * @param  : dao
     * @param  : scriptId
     * @param  : inHash
     * @return : void
     * @throws Exception
     */
    private void createScript(AllScriptDAO dao, String scriptId, HashMap inHash) throws Exception {
        // Writes the new ID into the caller's scriptHash, which insertScheduleForScript reads
        // afterwards.
        inHash.put("ALL_SCRIPT_ID", scriptId);
        dao.insert(inHash);
    }
    
    /**
     * Desc : updateScriptFile
     * @param  : scriptHash
     * @param  : paramList
     * @return : void
     * @throws Exception
     */
    public void updateScriptFile(HashMap scriptHash, List paramList) throws Exception {
        AllScriptDAO dao = null;
        AllScriptParamDAO paramDao = null;
        try {
            dao = new AllScriptDAO();
            dao.begin();
            // The script ID comes from the incoming map. Parameters are replaced as a whole, by
            // deleting all of them and inserting the new list, so any parameter left out of
            // paramList is gone after the commit.
            String scriptId = (String) scriptHash.get("ALL_SCRIPT_ID");
            paramDao = new AllScriptParamDAO(dao.getDBAssistant());
            updateScript(dao, scriptHash);
            deleteScriptParam(paramDao, scriptId);
            createScriptParam(paramDao, scriptId, paramList);

            // Runs after updateScript because it re-reads the stored row to decide whether a
            // schedule should be added or removed.
            updateScheduleForScript(dao, scriptId, scriptHash);
            dao.commit();
        } catch (Exception e) {
            DBHelper.rollback(dao);
            throw e;
        } finally {
            DBHelper.release(paramDao);
            DBHelper.release(dao);
        }
    }
    
    /**
     * Desc : deleteScriptFile
     * @param  : scriptId
     * @return : void
     * @throws Exception
     */
    public void deleteScriptFile(String scriptId) throws Exception {
        AllScriptDAO dao = null;
        AllScriptParamDAO repositoryParamDao = null;
        try {
            dao = new AllScriptDAO();
            dao.begin();
            repositoryParamDao = new AllScriptParamDAO(dao.getDBAssistant());
            HashMap scriptMap = new HashMap();
            scriptMap.put("ALL_SCRIPT_ID", scriptId);
            // The script row is read before anything is deleted, so that its columns are still
            // there for removeScheduleForScript at the end.
            scriptMap = DBHelper.cacheResultSet2HashMap(dao.getScriptFileInfoById(scriptMap));
            // The order is parameters, child links, business locations and then the script row, so
            // each dependent record is removed before the script it refers to.
            deleteScriptParam(repositoryParamDao, scriptId);
            dao.deleteChild(scriptMap);
            dao.deleteBizLoc(scriptMap);
            deleteScript(dao, scriptId);

            removeScheduleForScript(dao, scriptId, scriptMap);
            dao.commit();
        } catch (Exception e) {
            DBHelper.rollback(dao);
            throw e;
        } finally {
            DBHelper.release(repositoryParamDao);
            DBHelper.release(dao);
        }
    }
    
    /**
     * Desc : saveChildScript
     * @param  : scriptList
     * @param  : inHash
     * @return : void
     * @throws Exception
     */
    public void saveChildScript(List<HashMap> scriptList, HashMap inHash) throws Exception{
        AllScriptDAO dao = null;
        try {
            dao = new AllScriptDAO();
            dao.begin();
            // inHash must carry ALL_SCRIPT_ID. The existing child links are deleted first, so an
            // empty scriptList leaves the script with no children, and each new row is tagged with
            // the parent ID before it is inserted.
            String parScriptId = inHash.get("ALL_SCRIPT_ID").toString();
            dao.deleteChild(inHash);
            for (HashMap m : scriptList) {
                m.put("PAR_ALL_SCRIPT_ID", parScriptId);
                dao.insertChild(m);
            } 
            dao.commit();
        } catch (Exception e) {
            DBHelper.rollback(dao);
            throw e;
        } finally {
            DBHelper.release(dao);
        }
    }
    
    /**
     * Desc : updateScript
     * @param  : dao
     * @param  : inHash
     * @return : void
     * @throws Exception
     */
    private void updateScript(AllScriptDAO dao, HashMap inHash) throws Exception {
        dao.update(inHash);
    }
    
    /**
     * Desc : deleteScript
     * @param  : dao
     * @param  : scriptId
     * @return : void
     * @throws Exception
     */
    private void deleteScript(AllScriptDAO dao, String scriptId) throws Exception {
        HashMap inHash = new HashMap();
        inHash.put("ALL_SCRIPT_ID", scriptId);
        dao.delete(inHash);
    }
    
    /**
     * Desc : deleteScriptParam
     * @param  : dao
     * @param  : scriptId
     * @return : void
     * @throws Exception
     */
    private void deleteScriptParam(AllScriptParamDAO dao, String scriptId) throws Exception {
        HashMap inHash = new HashMap();
        inHash.put("ALL_SCRIPT_ID", scriptId);
        dao.delete(inHash);
    }
    
    /**
     * Desc : getScriptFileList
     * @param  : inHash
     * @return : CacheResultSet
     * @throws Exception
     */
    public CacheResultSet getScriptFileList(HashMap inHash) throws Exception {
        AllScriptDAO dao = null;
        try {
            dao = new AllScriptDAO();
            // The result set from findObjs is returned while the finally block releases the DAO,
            // so the release happens before the caller reads the rows.
            return dao.findObjs(inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally {
            DBHelper.release(dao);
        }
    }
    
    /**
     * Desc : 스크립트 실행로그 목록을 반환한다.
     * @param  : inHash
     * @return : List
     * @throws Exception
     */
    public List getScriptFileLogList(HashMap inHash) throws Exception {
        ArrayList list = new ArrayList();
        try{
            CacheResultSet crs = DBHelper.findObjs("com.ellenix.cf.rt.script.AllScriptMgr.selectScriptLogs", inHash);
            while (crs.next()) {
                Map map = crs.getMap();
                // Adds a display label for each row by looking up its RESULT code in the
                // cf.success.type property group, with evl falling back to "" when the lookup
                // gives nothing.
                map.put("RESULT_NM", StringHelper.evl(PropertyService.getInstance().getProperty("cf.success.type", crs.getString("RESULT")), ""));
                list.add(map);
            }
            return list;
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        }
    }
    
    /**
     * Desc : getScriptFileLogListByInstId
     * @param  : inHash
     * @return : List
     * @throws Exception
     */
    public List getScriptFileLogListByInstId(HashMap inHash) throws Exception {
        ArrayList list = new ArrayList();
        try{
            // Same labelling as getScriptFileLogList, but the rows come from the query keyed by
            // instance and user ID.
            CacheResultSet crs = DBHelper.findObjs("com.ellenix.cf.rt.script.AllScriptMgr.getScriptFileLogListByInstIdNUserId", inHash);
            while (crs.next()) {
                Map map = crs.getMap();
                map.put("RESULT_NM", StringHelper.evl(PropertyService.getInstance().getProperty("cf.success.type", crs.getString("RESULT")), ""));
                list.add(map);
            }
            return list;
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        }
    }

    /**
     * Desc : getChildScriptListByParScriptId
     * @param  : inHash
     * @return : CacheResultSet
     * @throws Exception
     */
    public CacheResultSet getChildScriptListByParScriptId(HashMap inHash) throws Exception {
        AllScriptDAO dao = null;
        try {
            dao = new AllScriptDAO();
            return dao.getChildScriptListByParScriptId(inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally {
            dao.close();
        }
    }
    
    /**
     * Desc : getScriptFileInfoById
     * @param  : inHash
     * @return : HashMap
     * @throws Exception
     */
    public HashMap getScriptFileInfoById(HashMap inHash) throws Exception {
        HashMap scriptFileInfo = null;
        AllScriptDAO dao = null;
        try {
            dao = new AllScriptDAO();
            CacheResultSet rs = dao.getScriptFileInfoById(inHash);
            // The result set is converted to a HashMap by DBHelper before the DAO is closed in
            // finally.
            scriptFileInfo = DBHelper.cacheResultSet2HashMap(rs);
        } catch (Exception e) {
            throw e;
        } finally {
            dao.close();
        }
        return scriptFileInfo;
    }
    
    /**
     * Desc : getScriptFileParamListByScriptId
     * @param  : inHash
     * @return : List
     * @throws Exception
     */
    public List getScriptFileParamListByScriptId(HashMap inHash) throws Exception {
        List paramList = null;
        AllScriptParamDAO dao = new AllScriptParamDAO();
        try {
            CacheResultSet rs = dao.getScriptFileParamListByScriptId(inHash);
            paramList = DBHelper.cacheResultSet2List(rs);
        } catch (Exception e) {
            throw e;
        } finally {
            dao.close();
        }
        return paramList;
    }

    /**
     * Desc : getScriptStaticParam
     * @return : CacheResultSet
     * @throws Exception
     */
    public CacheResultSet getScriptStaticParam() throws Exception {
        CacheResultSet rs = null;
        AllScriptParamDAO dao = new AllScriptParamDAO();
        try {
            rs = dao.getScriptStaticParam();
        } catch (Exception e) {
            throw e;
        } finally {
            dao.close();
        }
        return rs;
    }
    
    /**
     * Desc : checkEditAuth
     * @param  : request
     * @param  : input
     * @return : boolean
     * @throws Exception
     */
    public boolean checkEditAuth(HttpServletRequest request, HashMap input) throws Exception {
        boolean result = false;
        SessionHelper sessionHelper = new SessionHelper(request.getSession());

        // A super user may always edit. Anyone else may edit only when their session user ID
        // matches the script's CRE_ID, which is read as a BigDecimal and converted to a string.
        if (sessionHelper.isSuperUser()) {
            result = true;
        }
        else {
            HashMap scriptInfo = getScriptFileInfoById(input);
            String userId = sessionHelper.getUserId().toString();
            String creId = null;
            // When CRE_ID is null, creId stays null and equals returns false. For example, user
            // "15" with a CRE_ID of 15 gives "15".equals("15"), so the result is true.
            if (scriptInfo.get("CRE_ID") != null) {
                creId = ((BigDecimal) scriptInfo.get("CRE_ID")).toString();
            }
            if (userId.equals(creId)) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Desc : insertScheduleForScript
     * @param  : dao
     * @param  : scriptId
     * @param  : scriptHash
     * @return : void
     * @throws Exception
     */
    private void insertScheduleForScript(AllScriptDAO dao, String scriptId, HashMap scriptHash) throws Exception {
        try {
            // The flag is read from whichever map is passed in. createScriptFile passes the
            // request map, while updateScheduleForScript passes the row it has just re-read.
            if ("Y".equals(scriptHash.get("SERVICE_RESTART_YN"))) {
                scriptHash.put("ALL_SCRIPT_ID", scriptId);

                // The schedule gets a single parameter, ALL_SCRIPT_ID set to the script ID, and
                // uses the script ID as TRG_ID as well. Job name and description both come from
                // BUILD_DESC, and the schedule is created with ACTIVE_YN set to N.
                List params = new ArrayList();
                HashMap param = new HashMap();
                param.put("PARAM_KEY", "ALL_SCRIPT_ID");
                param.put("PARAM_VALUE", scriptId);
                params.add(param);

                scriptHash.put("TRG_ID", scriptId);
                scriptHash.put("PARAM_LIST", params);
                scriptHash.put("ACTIVE_YN", "N");
                scriptHash.put("TRG_TP_CD", "EXE_SCRIPT2");
                scriptHash.put("SCHD_TERM", "TERM_XX");
                scriptHash.put("JOB_DESC", scriptHash.get("BUILD_DESC"));
                scriptHash.put("JOB_NAME", scriptHash.get("BUILD_DESC"));
                scriptHash.put("DISPLAY_ORDER", "1");

                ScheduleHelper helper = new ScheduleHelper();
                helper.register(dao.getDBAssistant(), scriptHash);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Desc : updateScheduleForScript
     * @param  : dao
     * @param  : scriptId
     * @param  : scriptHash
     * @return : void
     * @throws Exception
     */
    private void updateScheduleForScript(AllScriptDAO dao, String scriptId, HashMap scriptHash) throws Exception {
        try {
            int insertMode = 0;
            // The row is read after the update, and SESS_USER_ID is copied from the request so the
            // schedule calls below still carry the session user.
            HashMap instanceMap = DBHelper.cacheResultSet2HashMap(dao.getScriptFileInfoById(scriptHash));
            instanceMap.put("SESS_USER_ID", scriptHash.get("SESS_USER_ID"));

            // If there is no SCHD_ID and the flag is not Y, nothing happens. No SCHD_ID with the
            // flag Y inserts a schedule. SCHD_ID with the flag Y keeps the existing one. SCHD_ID
            // with any other flag removes it, through insertMode 2.
            if (StringHelper.evl(instanceMap.get("SCHD_ID"), null) == null) {
                if (!"Y".equals(scriptHash.get("SERVICE_RESTART_YN"))) {
                    return;
                }
            }
            else {
                if ("Y".equals(scriptHash.get("SERVICE_RESTART_YN"))) {
                    return;
                }
                else {
                    insertMode = 2;
                }
            }

            if (insertMode == 0) {
                insertScheduleForScript(dao, scriptId, instanceMap);
            }
            else if (insertMode == 2) {
                removeScheduleForScript(dao, scriptId, instanceMap);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Desc : removeScheduleForScript
     * @param  : dao
     * @param  : scriptId
     * @param  : scriptHash
     * @return : void
     * @throws Exception
     */
    private void removeScheduleForScript(AllScriptDAO dao, String scriptId, HashMap scriptHash) throws Exception {
        try {
            // Sets ALL_SCRIPT_ID on the given map before passing that map to
            // ScheduleHelper.delete, so the caller's map is changed too.
            scriptHash.put("ALL_SCRIPT_ID", scriptId);
            ScheduleHelper helper = new ScheduleHelper();
            helper.delete(dao.getDBAssistant(), scriptHash);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Desc : saveBizLoc
     * @param  : scriptList
     * @param  : inHash
     * @return : void
     * @throws Exception
     */
    public void saveBizLoc(List<HashMap> scriptList, HashMap inHash) throws Exception{
        AllScriptDAO dao = null;
        try {
            dao = new AllScriptDAO();
            dao.begin();
            // Same replace pattern as saveChildScript: the existing business locations are deleted
            // and then each row is inserted, tagged with ALL_SCRIPT_ID rather than
            // PAR_ALL_SCRIPT_ID.
            String parScriptId = inHash.get("ALL_SCRIPT_ID").toString();
            dao.deleteBizLoc(inHash);
            for (HashMap m : scriptList) {
                m.put("ALL_SCRIPT_ID", parScriptId);
                dao.insertBizLoc(m);
            } 
            dao.commit();
        } catch (Exception e) {
            DBHelper.rollback(dao);
            throw e;
        } finally {
            DBHelper.release(dao);
        }
    }
}
