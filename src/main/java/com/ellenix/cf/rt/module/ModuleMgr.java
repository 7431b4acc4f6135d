/*
 * Manages modules and their make locations, deploy locations and resource mappings through SQL
 * named by query keys: it reads rows, creates them, updates them and deletes them. Reads go
 * through DBHelper.findObjs or a DAO the caller supplies, and results are converted to a HashMap
 * or a List. Three lookup methods accept a null DAO, so the same code runs alone or inside a
 * caller's transaction. Write methods that create their own DAO log, roll back and rethrow on
 * failure, and release the DAO in finally. createModule and modifyModuleUnit run the info,
 * location and resource-map writers in one ModuleDAO transaction and hand MODULE_ID between them
 * through the input map, while several queries splice digit-only ids into SQL text with at most
 * 1000 per IN list.
 */
package com.ellenix.cf.rt.module;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ValidationHelper;
import com.ellenix.cf.web.CFAppInit;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.query.QueryService;
import jspeed.base.util.StringHelper;

/**
 * Holds no mutable state besides the logger. insertLoc_Link is an empty hook that subclasses can
 * override to write location rows inside insertNewModule's transaction.
 */
public class ModuleMgr implements IModuleMgr {

    /** Comment for <code>RCS_ID</code> */
    public static final String RCS_ID = "$Id: $";

    /** Defines a Instance of Log */
    protected final Logger log =  LogService.getInstance().getLogger("cf.user.log");

    /**
     * <PRE>
     * getLogger
     * </PRE>
     * 
     * @return Logger Instance of Log
     */
    @Override
    public Logger getLogger() {
        return log;
    }

    /**
     * Looks a module up through DBHelper without a caller DAO and converts the result to a
     * HashMap. Any exception is only logged at level 1 and becomes a null return, so callers must
     * check for null rather than catch.
     */
    @Override
    public HashMap getModuleInfoByModuleId(HashMap inHash) throws Exception {
        CFCommonDAO commonDAO = null;

        try {
            String queryKey = "com.ellenix.cfclient.module.getModuleInfoByModuleId";            
            HashMap returnHash = DBHelper.cacheResultSet2HashMap(DBHelper
                    .findObjs(queryKey, inHash));
            return returnHash;
        } catch (Exception e) {
            log.print(1, e.getMessage());
            // Returns null instead of rethrowing, even though the method declares throws
            // Exception.
            return null;
        } finally {
            DBHelper.release(commonDAO);
        }

    }

    /**
     * Same shape as getModuleInfoByModuleId, using the business-info query key. A failure is
     * logged and yields null instead of an exception.
     */
    @Override
    public HashMap getModuleInfoBizByModuleId(HashMap inHash) throws Exception {
        CFCommonDAO commonDAO = null;

        try {
            String queryKey = "com.ellenix.cfclient.module.getModuleInfoBizByModuleId";            
            HashMap returnHash = DBHelper.cacheResultSet2HashMap(DBHelper
                    .findObjs(queryKey, inHash));
            return returnHash;
        } catch (Exception e) {
            log.print(1, e.getMessage());
            return null;
        } finally {
            DBHelper.release(commonDAO);
        }

    }

    /**
     * Returns the resource mappings of one module. MODULE_ID is checked with
     * ValidationHelper.validNull first. Any exception from that check or from the query is only
     * logged, so the method returns null on failure instead of throwing.
     */
    @Override
    public List getResListByModuleId(HashMap inHash) throws Exception {

        List returnList = null;

        try {
            ValidationHelper.validNull(inHash.get("MODULE_ID"), "Module Id is null");
            String queryKey = "com.ellenix.cfclient.module.getModuleResMapList";
            returnList = DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey,
                    inHash));

        } catch (Exception e) {
            log.print(1, e.getMessage());

        } finally {
        }
        return returnList;
    }

    /**
     * Same check and null-on-failure behaviour as getResListByModuleId, but runs the
     * getModuleResMapListByRelatCd query with the same inHash.
     */
    @Override
    public List getResListByModuleIdNRelatCd(HashMap inHash) throws Exception {

        List returnList = null;

        try {
            ValidationHelper.validNull(inHash.get("MODULE_ID"), "Module Id is null");
            String queryKey = "com.ellenix.cfclient.module.getModuleResMapListByRelatCd";
            returnList = DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey,
                    inHash));

        } catch (Exception e) {
            log.print(1, e.getMessage());

        } finally {
        }
        return returnList;
    }

    /**
     * Runs on the caller's DAO and leaves it open, so the connection's lifetime and its
     * transaction stay with the caller. Exceptions propagate unchanged.
     */
    @Override
    public List getModuleListByResId(CommonDAO dao, HashMap inHash)
            throws Exception {

        String queryKey = "com.ellenix.cfclient.module.getModuleListByResId";
        return DBHelper.cacheResultSet2List(dao.executeQuery(queryKey, inHash));
    }

    /**
     * Opens its own CFCommonDAO and delegates to the DAO overload. It passes any failure to
     * ExceptionHandler before rethrowing it, and always releases the DAO.
     */
    @Override
    public List getModuleListByResId(HashMap inHash)
            throws Exception {

        CFCommonDAO commonDAO = null;
        try {
            commonDAO = new CFCommonDAO();
            return getModuleListByResId(commonDAO, inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;

        } finally {
            DBHelper.release(commonDAO);
        }
    }

    /**
     * Uses the connected-resource query keyed on the parent resource. Exceptions propagate, and
     * makeSubResModuleMap relies on that to fall back to getDepthRestrictSubResListByResId.
     */
    @Override
    public List getSubResListByResId(HashMap inHash)
            throws Exception {

        String queryKey = "com.ellenix.cfclient.module.getConnectedResListByParResId";
        return DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, inHash));
    }

    /**
     * Alternative sub-resource lookup with a different query key. makeSubResModuleMap calls it
     * only after getSubResListByResId throws.
     */
    @Override
    public List getDepthRestrictSubResListByResId(HashMap inHash)
            throws Exception {

        String queryKey = "com.ellenix.cfclient.module.getResListByParResId";
        return DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, inHash));
    }

    /**
     * Assigns the next module id and inserts the module row on the caller's DAO. The id is written
     * into model as a String under MODULE_ID, so later steps in the same transaction can read it.
     */
    @Override
    public void insertModule(CommonDAO dao, HashMap model) throws Exception {
        // Stays -1 when the id query returns no row. In that case "-1" is stored as MODULE_ID and
        // the insert is still attempted.
        int nextModuleId = -1;
        CacheResultSet crs = null;
        try {
            crs = dao.executeQuery("com.ellenix.cfclient.module.selectNextModuleId");
            if (crs.next()) {
                nextModuleId = crs.getInt("MODULE_ID");
            }
        } finally {
            // The id result set is released before the insert runs, even when reading it fails.
            DBHelper.release(crs);
        }

        model.put("MODULE_ID", String.valueOf(nextModuleId));

        // A zero row count counts as failure. The exception is left to the caller, which owns the
        // transaction.
        if (dao.executeUpdate("com.ellenix.cfclient.module.insertModule", model) == 0) {
            throw new Exception("Can't insert new Module");
        }
    }

    /**
     * Runs without an explicit begin on a fresh DAO. The zero-row check throws inside the try, so
     * an update that matches no row is logged and rolled back like a SQL error, then rethrown.
     */
    @Override
    public void updateModule(HashMap model) throws Exception {
        CFCommonDAO commonDAO = null;
        try {
            commonDAO = new CFCommonDAO();
            if (commonDAO.executeUpdate("com.ellenix.cfclient.module.updateModule", model) == 0) {
                throw new Exception("Can't update Module");
            }
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            commonDAO.rollback();
            throw e;
        } finally {
            DBHelper.release(commonDAO);
        }
    }

    /**
     * Same flow as updateModule, with the updateModuleBasic query.
     */
    @Override
    public void updateModuleBasic(HashMap model) throws Exception {
        CFCommonDAO commonDAO = null;
        try {
            commonDAO = new CFCommonDAO();
            if (commonDAO.executeUpdate("com.ellenix.cfclient.module.updateModuleBasic", model) == 0) {
                throw new Exception("Can't update Module");
            }
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            commonDAO.rollback();
            throw e;
        } finally {
            DBHelper.release(commonDAO);
        }
    }

    /**
     * The row count is ignored, so an insert that writes nothing raises no error. The caller's DAO
     * owns the transaction.
     */
    @Override
    public void insertModuleDeployLoc(CommonDAO dao, HashMap model) throws Exception {

        dao.executeUpdate("com.ellenix.cfclient.module.insertModuleDeployLoc", model);
    }

    /**
     * Not to be confused with the HashMap overload insertModuleLoc further down, whose body is
     * empty. This one runs the insertModuleLoc query on the caller's DAO and ignores the row
     * count.
     */
    public void insertModuleLoc(CommonDAO dao, HashMap model) throws Exception {

        dao.executeUpdate("com.ellenix.cfclient.module.insertModuleLoc", model);
    }

    /**
     * Wraps the DAO overload in its own CFCommonDAO. A failure is logged, rolled back and
     * rethrown.
     */
    @Override
    public void deleteModule(HashMap model) throws Exception {
        CFCommonDAO commonDAO = null;
        try {
            commonDAO = new CFCommonDAO();
            deleteModule(commonDAO, model);
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            commonDAO.rollback();
            throw e;
        } finally {
            DBHelper.release(commonDAO);
        }
    }

    /**
     * Deletes on the caller's DAO and discards the affected row count, so deleting an unknown
     * module does not throw.
     */
    @Override
    public void deleteModule(CommonDAO dao, HashMap model) throws Exception {

        dao.executeUpdate("com.ellenix.cfclient.module.deleteModule", model);
    }

    /**
     * Builds SRC_IDS as plain SQL text rather than as bind values. It starts directly with the
     * first id and ends with the last, with no enclosing parentheses of its own. Example with 1001
     * ids: ids 0 to 999 are comma separated, and index 1000 is preceded by the separator that
     * closes the group and opens "OR C.SRC_ID IN (", giving IN groups of 1000 and 1.
     */
    @Override
    public List getModuleInfoByResIds(HashMap inHash) throws Exception {
        List resultList = null;
        StringBuffer condition = null;
        try {
            String sysType = StringHelper.evl(inHash.get("SYS_TYPE"), "");
            String queryKey = "com.ellenix.cfclient.module.ModuleMgr.getModuleInfoByResIds";
            
            // A null CHECK_RES_ID makes the loop throw NullPointerException, which is rethrown. An
            // empty array leaves SRC_IDS empty.
            String[] checkResId = (String[]) inHash.get("CHECK_RES_ID");
            condition = new StringBuffer();
            for (int i = 0; i < checkResId.length; i++) {
                if (i > 0) {
                    // Every 1000th element closes the current IN group and opens a new one, so no
                    // single IN list holds more than 1000 ids.
                    if ((i % 1000) == 0) {
                        condition.append(")\n   OR  C.SRC_ID IN (");
                    } else {
                        condition.append(",");
                    }
                }
                // numericId throws on any id that is blank or has a non-digit character, which
                // aborts the whole lookup before any SQL runs.
                condition.append(numericId(checkResId[i]));
            }
            // inHash is modified in place, so the caller sees SRC_IDS afterwards.
            inHash.put("SRC_IDS", condition.toString());

            // The template is expanded with the current inHash, which now includes SRC_IDS. The
            // resulting text is run with inHash as parameters.
            String sql = QueryService.getInstance().getSQL(queryKey, inHash);

            resultList = DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey,
                    sql, inHash));
        } catch (Exception e) {
            throw e;
        }
        return resultList;
    }

    /**
     * A null or empty CHECK_RES_ID returns null without querying. Otherwise the same ids go into
     * two fragments, CONDITION1 on B.RES_ID and CONDITION2 on C.SRC_ID, each prefixed with AND and
     * fully parenthesised. Example with ids 7 and 9: CONDITION1 ends as "AND (B.RES_ID IN (7,9)) "
     * and CONDITION2 as "AND (C.SRC_ID IN (7,9)) ". With a null commonDAO, DBHelper runs the query
     * itself; a given DAO is passed through to DBHelper.findObjs.
     */
    @Override
    public List getModuleInfoWithAddDeployByInstIdResIds(
            CommonDAO commonDAO, HashMap inHash) throws Exception {
        List resultList = null;
        StringBuffer condition1 = null;
        StringBuffer condition2 = null;

        try {
            String[] checkResId = (String[]) inHash.get("CHECK_RES_ID");

            if (checkResId == null || checkResId.length == 0) {
                return null;
            }

            condition1 = new StringBuffer();
            condition2 = new StringBuffer();
            condition1.append("               AND (B.RES_ID IN (");
            condition2.append("  AND (C.SRC_ID IN (");

            // Both fragments get their group breaks at the same indexes, so they hold identical id
            // sets split at 1000, 2000 and so on.
            for (int i = 0; i < checkResId.length; i++) {
                if (i > 0) {
                    if ((i % 1000) == 0) {
                        condition1.append(")\n                OR  B.RES_ID IN (");
                        condition2.append(")\n   OR  C.SRC_ID IN (");
                    } else {
                        condition1.append(",");
                        condition2.append(",");
                    }
                }
                // Each id is validated once and appended to both fragments.
                String resId = numericId(checkResId[i]);
                condition1.append(resId);
                condition2.append(resId);
            }
            // Closes the last IN group and the outer parenthesis opened after AND.
            condition1.append(")) ");
            condition2.append(")) ");

            inHash.put("CONDITION1", condition1.toString());
            inHash.put("CONDITION2", condition2.toString());

            String queryKey = "com.ellenix.cfclient.module.ModuleMgr.getModuleInfoWithAddDeployByInstIdResIds";
            String sql = QueryService.getInstance().getSQL(queryKey, inHash);

            if (commonDAO == null) {
                resultList = DBHelper.cacheResultSet2List(DBHelper.findObjs(
                        queryKey, sql, inHash));
            } else {
                resultList = DBHelper.cacheResultSet2List(DBHelper.findObjs(
                        commonDAO, queryKey, sql, inHash));
            }
        } catch (Exception e) {
            throw e;
        }
        return resultList;
    }

    /**
     * Builds CONDITION1 and CONDITION2 the same way as getModuleInfoWithAddDeployByInstIdResIds,
     * but runs the deploy-info query. A null or empty CHECK_RES_ID also returns null here.
     */
    @Override
    public List getModuleDeployInfoByInstIdResIds(
            CommonDAO commonDAO, HashMap inHash) throws Exception {
        List resultList = null;
        StringBuffer condition1 = null;
        StringBuffer condition2 = null;

        try {
            String[] checkResId = (String[]) inHash.get("CHECK_RES_ID");

            if (checkResId == null || checkResId.length == 0) {
                return null;
            }

            condition1 = new StringBuffer();
            condition2 = new StringBuffer();
            condition1.append("               AND (B.RES_ID IN (");
            condition2.append("  AND (C.SRC_ID IN (");

            for (int i = 0; i < checkResId.length; i++) {
                if (i > 0) {
                    if ((i % 1000) == 0) {
                        condition1.append(")\n                OR  B.RES_ID IN (");
                        condition2.append(")\n   OR  C.SRC_ID IN (");
                    } else {
                        condition1.append(",");
                        condition2.append(",");
                    }
                }
                String resId = numericId(checkResId[i]);
                condition1.append(resId);
                condition2.append(resId);
            }
            condition1.append(")) ");
            condition2.append(")) ");

            inHash.put("CONDITION1", condition1.toString());
            inHash.put("CONDITION2", condition2.toString());

            String queryKey = "com.ellenix.cfclient.module.ModuleMgr.getModuleDeployInfoByInstIdResIds";
            String sql = QueryService.getInstance().getSQL(queryKey, inHash);

            if (commonDAO == null) {
                resultList = DBHelper.cacheResultSet2List(DBHelper.findObjs(
                        queryKey, sql, inHash));
            } else {
                resultList = DBHelper.cacheResultSet2List(DBHelper.findObjs(
                        commonDAO, queryKey, sql, inHash));
            }
        } catch (Exception e) {
            throw e;
        }
        return resultList;

    }

    /**
     * Passes a null DAO, so the lookup goes through DBHelper without a caller connection.
     */
    @Override
    public List getModuleInfoWithAddDeployByInstIdResIds(HashMap inHash)
            throws Exception {

        return getModuleInfoWithAddDeployByInstIdResIds(null, inHash);
    }

    /**
     * Admits only ids that may be spliced into SQL text. The value is trimmed and must then
     * consist of one or more characters from 0 to 9; null, blank, signs, decimals and letters all
     * throw. Example: " 42 " returns "42", while "4a" and "-1" throw. Leading zeros are kept, so
     * "007" passes unchanged.
     */
    private static String numericId(Object value) throws Exception {
        String id = (value == null) ? "" : value.toString().trim();
        if (id.length() == 0) {
            throw new Exception("Invalid id value");
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (c < '0' || c > '9') {
                throw new Exception("Invalid id value");
            }
        }
        return id;
    }

    /**
     * <PRE>
     * findSelectedModuleByDeployId
     * </PRE>
     * 
     * @param commonDAO
     * @param inHash
     *            DEPLOY_ID VARCHAR
     * @return List
     * @throws Exception
     */
    @Override
    public List findSelectedModuleByDeployId(CommonDAO commonDAO, HashMap inHash)
            throws Exception {
        // Runs on the caller's DAO. Errors are logged at level 1 with the stack trace and then
        // rethrown.
        List dataList = null;
        try {
            String key = "com.ellenix.cfclient.module.ModuleMgr.findSelectedModuleByDeployId";

            dataList = DBHelper.cacheResultSet2List(commonDAO.executeQuery(key,
                    inHash));
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            throw e;
        }
        return dataList;
    }

    /**
     * <PRE>
     * findSelectedMakeLocByDeployId
     * </PRE>
     * 
     * @param commonDAO
     * @param inHash
     *            DEPLOY_ID VARCHAR
     * @return CacheResultSet
     * @throws Exception
     */
    @Override
    public CacheResultSet findSelectedMakeLocByDeployId(CommonDAO commonDAO,
            HashMap inHash) throws Exception {
        // The result set is returned as is, neither converted to a list nor released here.
        try {
            String key = "com.ellenix.cfclient.module.ModuleMgr.findSelectedMakeLocByDeployId";

            return  commonDAO.executeQuery(key,
                    inHash);
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * <PRE>
     * findSelectedDeployLocByDeployId
     * </PRE>
     * 
     * @param commonDAO
     * @param inHash
     *            DEPLOY_ID VARCHAR
     * @return List
     * @throws Exception
     */
    @Override
    public List findSelectedDeployLocByDeployId(CommonDAO commonDAO,
            HashMap inHash) throws Exception {
        // Same flow as findSelectedModuleByDeployId, with the deploy-location query key.
        List dataList = null;
        try {
            String key = "com.ellenix.cfclient.module.ModuleMgr.findSelectedDeployLocByDeployId";

            dataList = DBHelper.cacheResultSet2List(commonDAO.executeQuery(key,
                    inHash));
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            throw e;
        }
        return dataList;
    }

    /**
     *  MODULE_LOC search
     * @param HashMap MODULE_ID
     * @return CacheResultSet 
     * @throws Exception
     */
    @Override
    public CacheResultSet findModuleLocListByModuleId(HashMap param) throws Exception {
        // Returns the raw CacheResultSet from DBHelper without a caller DAO. getModuleUnit
        // converts it to a list.
        String queryKey = "com.ellenix.cfclient.module.ModuleMgr.findModuleLocListByModuleId";
        return DBHelper.findObjs(queryKey, param);
    }
    
    /**
     *  DEPLOY_LOC search
     * @param HashMap MODULE_ID
     * @return CacheResultSet 
     * @throws Exception
     */
    @Override
    public CacheResultSet findModuleDeployLocListByModuleId(HashMap param) throws Exception {
        // Deploy-location counterpart of findModuleLocListByModuleId. getModuleUnit also converts
        // this one to a list.
        String queryKey = "com.ellenix.cfclient.module.ModuleMgr.findModuleDeployLocListByModuleId";
        return DBHelper.findObjs(queryKey, param);
    }

    /**
     *  Connect_Id로 MODUlE_LOC search
     * @param HashMap MODULE_ID
     * @return CacheResultSet 
     * @throws Exception
     */
    public CacheResultSet findModuleLocInfoByValue(HashMap param) throws Exception {
        // Returns the raw result set for the keys in param and leaves conversion and release to
        // the caller.
        String queryKey = "com.ellenix.cfclient.module.ModuleMgr.findModuleLocInfoByValue";
        return DBHelper.findObjs(queryKey, param);
    }
    
    /**
     *  Connect_Id로 DEPLOY_LOC search
     * @param HashMap MODULE_ID
     * @return CacheResultSet 
     * @throws Exception
     */
    public CacheResultSet findModuleDeployLocInfoByValue(HashMap param) throws Exception {
        // Deploy-location counterpart of findModuleLocInfoByValue, with the same raw return.
        String queryKey = "com.ellenix.cfclient.module.ModuleMgr.findModuleDeployLocInfoByValue";
        return DBHelper.findObjs(queryKey, param);
    }

    /**
     * <PRE>
     * findSelectedMakeLocForRollbackByDeployId
     * </PRE>
     * 
     * @param commonDAO
     * @param inHash
     *            MODULE_LIST List
     *            MODULE_ID
     * @return List
     * @throws Exception
     */
    @Override
    public List findSelectedMakeLocForRollbackByDeployId(CommonDAO commonDAO,
            HashMap inHash) throws Exception {
        // Collects MODULE_ID from each map in MODULE_LIST into a WHERE fragment. A null or empty
        // MODULE_LIST returns null without querying. A map that lacks MODULE_ID yields an empty
        // string, which numericId rejects, so the whole call fails.
        List dataList = null;
        try {
            
            List moduleList = (List)inHash.get("MODULE_LIST");
            if (moduleList == null || moduleList.size() == 0) {
                return null;
            }
            
            String key = "com.ellenix.cfclient.module.ModuleMgr.findSelectedMakeLocForRollbackByDeployId";
            
            StringBuffer sbWhere = new StringBuffer();
            sbWhere.append("  AND (B.MODULE_ID IN (");
            
            for (int i = 0; i < moduleList.size(); ++i) {
                HashMap map = (HashMap)moduleList.get(i);
                String moduleId = StringHelper.evl(map.get("MODULE_ID"), "");
                
                if (i > 0) {
                    if ((i % 1000) == 0) {
                        // Splits the list into IN groups of at most 1000 module ids, the same way
                        // the resource-id builders do.
                        sbWhere.append(") OR\n       B.MODULE_ID IN (");
                    } else {
                        sbWhere.append(",");
                    }
                }
                
                sbWhere.append(numericId(moduleId));
            }
            
            sbWhere.append("))");
            // The template is expanded from a separate map that holds only WHERE, while execution
            // binds inHash. The fragment therefore affects only the SQL text, and the query's
            // other parameters come from inHash.
            HashMap where = new HashMap();
            where.put("WHERE", sbWhere.toString());

            String sql = QueryService.getInstance().getSQL(key, where);

            dataList = DBHelper.cacheResultSet2List(commonDAO.executeQuery(key, sql,
                    inHash));
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            throw e;
        }
        return dataList;
    }

    /**
     * Runs on the caller's DAO. The error is logged and rethrown.
     */
    @Override
    public List findMakeLocByInstIdNSysType(CommonDAO commonDAO, HashMap inHash)
            throws Exception {
        List dataList = null;
        try {
            String key = "com.ellenix.cfclient.module.ModuleMgr.findMakeLocByInstIdNSysType";

            dataList = DBHelper.cacheResultSet2List(commonDAO.executeQuery(key,
                    inHash));
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            throw e;
        }
        return dataList;
    }

    /**
     * Builds optional filters as bind parameters rather than spliced text: BIZ_ID becomes an
     * equality test and MODULE_NAME a case-insensitive contains match. paramList receives its
     * values in the same branches that append each "?", so the order always matches. Example: with
     * both set, params are [bizId, moduleName]; with neither set, CONDITION is empty and there are
     * no params.
     */
    @Override
    public List findModuleListByBizIdNModuleName(HashMap inHash)
            throws Exception {
        List moduleList = null;

        try {
            String bizId = StringHelper.evl(inHash.get("BIZ_ID"), "");
            String moduleName = StringHelper.evl(inHash.get("MODULE_NAME"), "");
            
            String queryKey = "com.ellenix.cfclient.module.ModuleMgr.findModuleListByBizIdNModuleName";
            List paramList = new ArrayList();
            
            StringBuffer condition = new StringBuffer();
            
            if (!StringHelper.isNull(bizId)) {
                condition.append(" AND\n      B.BIZ_ID = ?");
                paramList.add(bizId);
            }
            
            if (!StringHelper.isNull(moduleName)) {
                condition.append(" AND\n      UPPER(A.MODULE_NAME) LIKE UPPER('%'||?||'%')");
                paramList.add(moduleName);
            }

            inHash.put("CONDITION", condition.toString());
            String sql = QueryService.getInstance().getSQL(queryKey, inHash);

            // An empty array is passed when no filter applies, never null.
            Object[] param = null;

            if (paramList.size() > 0) {
                param = paramList.toArray(new Object[paramList.size()]);
            } else {
                param = new Object[0];
            }
            
            // The result set goes through CFFieldCipherHelper.getCacheResultSet before it is
            // converted to a list.
            moduleList = DBHelper.cacheResultSet2List(
                         CFFieldCipherHelper.getCacheResultSet(DBHelper.findObjs(queryKey, sql, param)));
            
            // Guarantees a non-null list on success.
            if (moduleList == null) {
                moduleList = new ArrayList();
            }
            return moduleList;
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * <PRE>
     * deleteDuplicatedAddRelativeRes
     * </PRE>
     * 
     * @param commonDAO
     * @param inHash
     *            MODULE_ID
     * @return int
     * @throws Exception
     */
    @Override
    public int deleteDuplicatedAddRelativeRes(CommonDAO commonDAO, HashMap inHash)
            throws Exception {
        // Returns the affected row count from the caller's DAO. A failure is logged and rethrown.
        try {
            String key = "com.ellenix.cfclient.module.ModuleMgr.deleteDuplicatedAddRelativeRes";

            return commonDAO.executeUpdate(key, inHash);
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * <PRE>
     * deleteDuplicatedAddDeployModule
     * </PRE>
     * 
     * @param commonDAO
     * @param inHash
     * @return int
     * @throws Exception
     */
    @Override
    public int deleteDuplicatedAddDeployModule(CommonDAO commonDAO, HashMap inHash)
            throws Exception {
        // Same flow as deleteDuplicatedAddRelativeRes, with the deploy-module query key.
        try {
            String key = "com.ellenix.cfclient.module.ModuleMgr.deleteDuplicatedAddDeployModule";

            return commonDAO.executeUpdate(key, inHash);
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            throw e;
        }
    }
    
    @Override
    public List getModuleInfoWithAddDeployByDeployId(HashMap inHash) throws Exception {
        // Runs without a caller DAO. The catch only rethrows, so exceptions reach the caller
        // unchanged.
        List resultList = null;
        try {
            String queryKey = "com.ellenix.cfclient.module.ModuleMgr.getModuleInfoWithAddDeployByDeployId";
            resultList = DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, inHash));
        } catch (Exception e) {
            throw e;
        }
        return resultList;
    }
    
    
    /**
     * <PRE>
     * findModuleDeployListByDeployId
     * </PRE>
     * 
     * @param commonDAO
     * @param inHash
     * @return CacheResultSet
     * @throws Exception
     */
    @Override
    public CacheResultSet findModuleDeployListByDeployId(CommonDAO commonDAO, HashMap inHash) throws Exception {
        // Passes the caller's DAO to DBHelper.findObjs and returns the raw result set.
        try {
            String queryKey = "com.ellenix.cfclient.module.ModuleMgr.findModuleDeployListByDeployId";            
            return DBHelper.findObjs(commonDAO, queryKey, inHash);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * <PRE>
     * findModuleDeployBeforeListByDeployId
     * </PRE>
     * 
     * @param commonDAO
     * @param inHash
     * @return CacheResultSet
     * @throws Exception
     */
    @Override
    public CacheResultSet findModuleDeployBeforeListByDeployId(CommonDAO commonDAO, HashMap inHash) throws Exception {
        try {
            // Same flow as findModuleDeployListByDeployId, with the before-deploy query key.
            String queryKey = "com.ellenix.cfclient.module.ModuleMgr.findModuleBeforeDeployListByDeployId";
            
            return DBHelper.findObjs(commonDAO, queryKey, inHash);
        } catch (Exception e) {
            throw e;
        }
    }

    
    
    
    
    
    /**
     * 모듈 리소스 매핑 저장
     * 
     * @param model
     * @throws Exception
     */
    @Override
    public void saveAddModuleResMap(HashMap model) throws Exception {
        // Upserts every pairing of RES_IDS with MODULE_ID in one transaction. Only the part of
        // each MODULE_ID entry before its first comma is used. Example: RES_IDS [10, 11] and
        // MODULE_ID ["5,A", "6,B"] give four upserts, (10,5), (10,6), (11,5) and (11,6), committed
        // together.
        CFCommonDAO commonDAO = null;
        try {
            commonDAO = new CFCommonDAO();
            String[] resId = (String[]) model.get("RES_IDS");
            String[] moduleIdNType = (String[]) model.get("MODULE_ID");
            int size = moduleIdNType.length;
            int resSize = resId.length;

            commonDAO.begin();
            String[] moduleIds = new String[size];
            String[] data = null;
            // One map is reused for every pair. RES_ID, MODULE_ID and RELATCD are overwritten on
            // each pass before the map is used.
            HashMap infoMap = new HashMap();
            HashMap mMap = null;
            for (int a = 0; a < resSize; a++) {
            	infoMap.put("RES_ID", resId[a]);
            	for (int i = 0; i < size; i++) {
                    data = moduleIdNType[i].split(",");
                    moduleIds[i] = data[0];
                    infoMap.put("MODULE_ID", moduleIds[i]);
                    // This lookup goes through the HashMap overload, outside commonDAO's
                    // transaction, and yields null on any failure.
                    mMap = getModuleInfoByModuleId(infoMap);
                    
                    try {
                        // Module type "03" gets relation code "2"; every other type gets "1".
                        if ("03".equals(mMap.get("MODULE_TYPE").toString())) { //MSVCR시는 영향 파급만 가능
                        	infoMap.put("RELATCD", "2");
                        } else {
                            infoMap.put("RELATCD", "1");
                        }
                    	// Updates first and inserts a new mapping only when no row matches, so
                    	// repeated saves of the same pair touch the existing row.
                    	if (commonDAO.executeUpdate("com.ellenix.cfclient.module.updateModuleResMap", infoMap) == 0) {
                            commonDAO.executeUpdate("com.ellenix.cfclient.module.insertModuleResMap", infoMap);
                        }
                    } catch (SQLException e) {
                        // A SQLException with error code 1 is logged and skipped. Any other
                        // SQLException becomes a generic exception, which the outer catch rolls
                        // back.
                        if (e.getErrorCode() == 1) {
                            log.print(1, "[MODULE_MNAGER]already exist module resource map. will skip and continue. " +
                               "==> MODULE_ID: " + infoMap.get("MODULE_ID") +
                               ", RES_ID :" + infoMap.get("RES_ID"));
                        } else {
                            throw new Exception("Can't insert Module Resource Map");
                        }
                    }
                }
            }
            // One commit covers all pairs, and any exception before it rolls everything back.
            commonDAO.commit();

        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            commonDAO.rollback();
            throw e;
        } finally {
            DBHelper.release(commonDAO);
        }
    }

    /**
     * @param model
     * @throws Exception
     */
    @Override
    public void saveDelModuleResMap(HashMap model) throws Exception {
        // Deletes the mappings of one RES_ID. Each MODULE_ID entry must have the form
        // "moduleId,relateCd", and the part after the comma becomes RELATE_CD. An entry without a
        // comma throws ArrayIndexOutOfBoundsException, which rolls back the whole call.
        CFCommonDAO commonDAO = null;
        try {
            commonDAO = new CFCommonDAO();
            String resId = (String) model.get("RES_ID");
            String[] moduleIds = (String[]) model.get("MODULE_ID");
            int size = moduleIds.length;

            commonDAO.begin();
            String[] data = null;
            HashMap infoMap = new HashMap();
            infoMap.put("RES_ID", resId);
            for (int i = 0; i < size; i++) {
                data = moduleIds[i].split(",");
                infoMap.put("MODULE_ID", data[0]);
                infoMap.put("RELATE_CD", data[1]);
                try {
                    commonDAO.executeUpdate(
                            "com.ellenix.cfclient.module.deleteModuleResMapByResIdNModuleId",
                            infoMap);
                } catch (SQLException e) {
                    // The SQLException is replaced by a generic message, and the outer catch then
                    // rolls back.
                    throw new Exception("Can't delete-update Module Resource Map");
                }
            }
            commonDAO.commit();

        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            commonDAO.rollback();
            throw e;
        } finally {
            DBHelper.release(commonDAO);
        }
    }

    /**
     * Each list element is already a parameter map for the delete query and is passed unchanged.
     * All deletes run inside one transaction.
     */
    @Override
    public void saveDelModuleResMap(List list) throws Exception {
        CFCommonDAO commonDAO = null;
        try {
            commonDAO = new CFCommonDAO();
            commonDAO.begin();

            int size = list.size();
            for (int i = 0; i < size; i++) {
                HashMap infoMap = (HashMap) list.get(i);
                commonDAO.executeUpdate(
                        "com.ellenix.cfclient.module.deleteModuleResMapByResIdNModuleId",
                        infoMap);
            }
            commonDAO.commit();

        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            commonDAO.rollback();
            throw e;
        } finally {
            DBHelper.release(commonDAO);
        }
    }

    /**
     * Runs on the caller's DAO and converts the result to a single HashMap. Nothing is released
     * here.
     */
    @Override
    public HashMap getGroupCodeByBizId(CommonDAO dao, HashMap inMap)
            throws Exception {

        return DBHelper
                .cacheResultSet2HashMap(dao.executeQuery("com.ellenix.cfclient.module.getGroupCodeByBizId",
                        inMap));
    }

    /**
     * @param model
     * @throws Exception
     */
    @Override
    public void insertNewModule(HashMap model) throws Exception {
        // Inserts the module, then lets insertLoc_Link add dependent rows on the same DAO, and
        // commits both together. With the empty base hook only the module row is written, and a
        // failure in either step rolls both back.
        CFCommonDAO commonDAO = null;
        try {
            commonDAO = new CFCommonDAO();
            commonDAO.begin();

            insertModule(commonDAO, model);

            insertLoc_Link(commonDAO, model);

            commonDAO.commit();

        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            commonDAO.rollback();
            throw e;
        } finally {
            DBHelper.release(commonDAO);
        }
    }

    /**
     * @param inHash
     */
    @Override
    public void saveAddModuleLoc(HashMap inHash) throws Exception {
        // Wraps ModuleDAO.insertNewModuleLoc in a single-step transaction that is rolled back and
        // rethrown on failure.
        ModuleDAO moduleDAO = null;
        try {
            moduleDAO = new ModuleDAO();
            moduleDAO.begin();

            moduleDAO.insertNewModuleLoc(inHash);

            moduleDAO.commit();

        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            moduleDAO.rollback();
            throw e;
        } finally {
            DBHelper.release(moduleDAO);
        }
    }

    /**
     * @param inHash
     * @throws Exception
     */
    @Override
    public void saveModifyModuleLoc(HashMap inHash) throws Exception {
        // Single-step transaction around ModuleDAO.updateModuleLoc, with the same rollback and
        // rethrow as saveAddModuleLoc.
        ModuleDAO moduleDAO = null;
        try {
            moduleDAO = new ModuleDAO();

            moduleDAO.begin();
            moduleDAO.updateModuleLoc(inHash);
            moduleDAO.commit();

        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            moduleDAO.rollback();
            throw e;
        } finally {
            DBHelper.release(moduleDAO);
        }
    }

    /**
     * @param inHash
     * @throws Exception
     */
    @Override
    public void saveAddModuleDeployLoc(HashMap inHash) throws Exception {
        // Single-step transaction around ModuleDAO.insertNewModuleDeployLoc.
        ModuleDAO moduleDAO = null;
        try {
            moduleDAO = new ModuleDAO();
            moduleDAO.begin();

            moduleDAO.insertNewModuleDeployLoc(inHash);

            moduleDAO.commit();

        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            moduleDAO.rollback();
            throw e;
        } finally {
            DBHelper.release(moduleDAO);
        }
    }

    /**
     * @param inHash
     */
    @Override
    public void saveModifyModuleDeployLoc(HashMap inHash) throws Exception {
        // Single-step transaction around ModuleDAO.updateModuleDeployLoc.
        ModuleDAO moduleDAO = null;
        try {
            moduleDAO = new ModuleDAO();

            moduleDAO.begin();

            moduleDAO.updateModuleDeployLoc(inHash);
            moduleDAO.commit();

        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            moduleDAO.rollback();
            throw e;
        } finally {
            DBHelper.release(moduleDAO);
        }
    }

    /**
     * Module 정보 삽입 시 하위 Loc정보 삽입 (하위 클래스에서 구현)
     * @param commonDAO
     * @param model
     * @throws Exception
     */
    protected void insertLoc_Link(CFCommonDAO commonDAO, HashMap model) throws Exception {}

    /**
     * 상위 자원의 하위 자원을 모듈 리소스 매핑에 추가 또는 갱신한다.
     * @param commonDAO
     * @param moduleId
     * @param parResMap
     */
    public void makeSubResModuleMap(CFCommonDAO commonDAO, String moduleId, HashMap parResMap) throws Exception {
        // Fetches the sub-resources of parResMap and queues MODULE_RES_MAP changes for moduleId as
        // batches on the caller's DAO. Rows with no MAP_MODULE_ID are inserted with RES_ID taken
        // from ANA_RES_ID and RELATCD "5". Rows marked MAP_DEL_YN "Y" that have a MAP_RES_ID are
        // updated and keep their MAP_RELATE_CD. All other rows are left alone.
        List subResList = null;
        try {
            subResList = getSubResListByResId(parResMap);
        } catch (Exception e) {
            getLogger().println(1, e.getMessage());
            // Reached only when the first lookup throws. An exception here propagates to the
            // caller.
            subResList = getDepthRestrictSubResListByResId(parResMap); //조회 실패 시 깊이 제한 조회로 대체
        }
        
        int size = subResList.size();
        
        HashMap map = null;
        ArrayList insertList = new ArrayList();
        ArrayList updateList = new ArrayList();
        
        for (int a = 0; a < size; a++) {
            // The row map itself is mutated and queued, so the listed rows end up carrying
            // MODULE_ID, RES_ID and RELATCD.
            map = (HashMap) subResList.get(a);
            
            if (map.get("MAP_MODULE_ID") == null) { //NULL이면 MODULE_RES_MAP에 없는 하위자원임 INSERT후보
                map.put("MODULE_ID", moduleId);
                map.put("RES_ID", map.get("ANA_RES_ID"));
                map.put("RELATCD", "5");
                insertList.add(map);
            } else if ("Y".equals((String) map.get("MAP_DEL_YN"))) { //삭제된 자원 UPDATE후보
                if (map.get("MAP_RES_ID") != null) {
                    map.put("MODULE_ID", moduleId);
                    map.put("RES_ID", map.get("MAP_RES_ID"));
                    map.put("RELATCD", map.get("MAP_RELATE_CD"));
                    updateList.add(map);
                }
            }

        }
        getLogger().println(128, "I WILL INSERT,UPDATE,DELETE MODULE_RES_MAP BY PAR_RES_ID=" + parResMap.get("RES_ID"));
        int aSize = insertList.size();
        if (aSize > 0) {
            for (int a = 0; a < aSize; a++) {
                // Every addBatch call passes the total count of queued inserts as its third
                // argument.
                commonDAO.addBatch("com.ellenix.cfclient.module.insertModuleResMap", (HashMap) insertList.get(a), aSize);
            }
        }
        int bSize = updateList.size();
        if (bSize > 0) {
            for (int a = 0; a < bSize; a++) {
                commonDAO.addBatch("com.ellenix.cfclient.module.updateModuleResMap", (HashMap) updateList.get(a), bSize);
            }
        }
        // The batch runs and commits on the caller's DAO only when something was queued. A parent
        // with no new or deleted sub-resources therefore issues no writes and no commit.
        if (aSize > 0 || bSize > 0) {
            commonDAO.executeBatchAll(); 
            commonDAO.commit();
            getLogger().println(128, "FINISHED INSERT,UPDATE,DELETE MODULE_RES_MAP BY PAR_RES_ID=" + parResMap.get("RES_ID"));
        }        
    }
    
    /**
     * <PRE>
     * Module 정보 조회
     * </PRE>
     * 
     * @param commonDAO
     * @param inHash
     * @return
     */
    @Override
    public HashMap getModuleInfoByModuleId(CommonDAO commonDAO, HashMap inHash) throws Exception {
        // Uses the caller's DAO when one is given, otherwise opens a CFCommonDAO. In finally the
        // result set is always released, but the DAO only when this method created it. Unlike the
        // HashMap-only overload, it uses a different query key and rethrows errors instead of
        // returning null.
        CommonDAO newCommonDAO = null;
        CacheResultSet crset = null;
        HashMap returnHash = null;
        
        try {
            if (commonDAO == null) {
                newCommonDAO = new CFCommonDAO();
            } else {
                newCommonDAO = commonDAO;
            }
        
            String key = "com.ellenix.cfclient.module.ModuleMgr.getModuleInfoByModuleId";
            
            crset = newCommonDAO.executeQuery(key, inHash);
            returnHash = DBHelper.cacheResultSet2HashMap(crset);
            return returnHash;
            
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            throw e;
        } finally {
            DBHelper.release(crset);
            
            if (commonDAO == null) {
                DBHelper.release(newCommonDAO);
            }
        }
    }
    
    /**
     * @param model
     */
    @Override
    public void insertModuleLoc(HashMap model) throws Exception {
        
    }
    
    
    /**
     * 모듈 데이터 종합 조회
     */
    @Override
    public HashMap getModuleUnit(HashMap inHash) throws Exception {
        
        // Assembles four sections under INFO, MODULE_LOC, DEPLOY_LOC and RES_MAP. Each comes from
        // the manager registered in CFAppInit rather than from this instance, so a subclass
        // installed there answers these calls. INFO and RES_MAP can be null, because those lookups
        // log errors and return null.
        ModuleDAO dao = null;
        HashMap map = new HashMap();
        
        try {
            dao = new ModuleDAO();
                       
            map.put("INFO", CFAppInit.getModuleMgr().getModuleInfoByModuleId(inHash));
            map.put("MODULE_LOC", DBHelper.cacheResultSet2List(CFAppInit.getModuleMgr().findModuleLocListByModuleId(inHash)));
            map.put("DEPLOY_LOC", DBHelper.cacheResultSet2List(CFAppInit.getModuleMgr().findModuleDeployLocListByModuleId(inHash)));
            map.put("RES_MAP", CFAppInit.getModuleMgr().getResListByModuleId(inHash));
        } catch (Exception e) {
            throw e;
        } finally {
            DBHelper.release(dao);
        }
        
        return map;
    }
    
    /**
     * 모듈 데이터 종합 변경
     */
    @Override
    public void modifyModuleUnit(HashMap inHash) throws Exception {
        
        // SAVE_TYPE picks which sections are rewritten inside one transaction. ALL does every
        // section and INFO only the basic fields, while MOD_LOC, DEP_LOC and RES_MAP replace their
        // rows by deleting and reinserting. Any other value, including null, begins and commits
        // without changes.
        ModuleDAO dao = null;
        String moduletId = (String) inHash.get("MODULE_ID");
        String saveType = (String)inHash.get("SAVE_TYPE");

        try {
            
            dao = new ModuleDAO();
            
            
            
            dao.begin();
            
            boolean saveAll = "ALL".equals(saveType);
            
            if (saveAll || "INFO".equals(saveType)) {
              //기본정보 저장
                dao.updateModuleBasic(inHash);
            }
            
            // Deleting before reinserting leaves the section exactly as the arrays in inHash
            // describe. A failed insert rolls the delete back with it.
            if (saveAll || "MOD_LOC".equals(saveType)) {
              //모듈위치 저장
                dao.deleteModuleLocModuleId(inHash);
                saveModuleInfoLoc(dao, inHash);
            }
            
            if (saveAll || "DEP_LOC".equals(saveType)) {
              //배포위치 저장
                dao.deleteDeployLocModuleId(inHash);
                saveModuleDeployLoc(dao, inHash);
            }

            // saveModuleResMap reads MODULE_TYPE from inHash, so that key must be present whenever
            // RES_ID holds entries.
            if (saveAll || "RES_MAP".equals(saveType)) {
              //리소스 매핑 저장
                dao.deleteModuleResMap(inHash);
                saveModuleResMap(dao, inHash);
            }

            dao.commit();
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            DBHelper.rollback(dao);
            throw e;
        } finally {
            DBHelper.release(dao);
        }
    }
    /**
     * 모듈 데이터 종합 추가(생성)
     */
    @Override
    public String createModule(HashMap inHash) throws Exception {
                
        // Creates a module and all its dependent rows in one ModuleDAO transaction and returns the
        // new id.
        ModuleDAO dao = null;
        String moduletId = null;
        
        try {
            dao = new ModuleDAO();
            dao.begin();
            
            //MODULE_INFO 저장
            moduletId = insertModuleInfo(dao, inHash);

            // The generated id is written back into inHash because the three save methods below
            // read MODULE_ID from it and throw when it is missing.
            inHash.put("MODULE_ID", moduletId);
            
            //MODULE_LOC 저장
            saveModuleInfoLoc(dao, inHash);
            
            //MODULE_DEPLOY_LOC 저장
            saveModuleDeployLoc(dao, inHash);
            
            //MODULE_RES_MAP 저장
            saveModuleResMap(dao, inHash);
            
            
            dao.commit();
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            DBHelper.rollback(dao);
            throw e;
        } finally {
            DBHelper.release(dao);
        }
        
        return moduletId;
    }
    
    
    
    /**
     * insert module info 정보 입력
     * @param dao
     * @param inHash
     * @return
     * @throws Exception
     */
    public String insertModuleInfo(ModuleDAO dao, HashMap inHash) throws Exception {
        // Same id assignment as insertModule, but on a ModuleDAO and returning the id. A missing
        // id row still yields "-1".
        int nextModuleId = -1;
        CacheResultSet crs = null;
        try {
            crs = dao.executeQuery("com.ellenix.cfclient.module.selectNextModuleId");
            if (crs.next()) {
                nextModuleId = crs.getInt("MODULE_ID");
            }
        } finally {
            DBHelper.release(crs);
        }
        
        inHash.put("MODULE_ID", String.valueOf(nextModuleId));
        
        if (dao.executeUpdate("com.ellenix.cfclient.module.insertModule", inHash) == 0) {
            throw new Exception("Can't insert new Module");
        }
        
        return String.valueOf(nextModuleId);
    }
    
    
    /**
     * 모듈 위치 정보 입력
     * @param dao
     * @param inHash
     * @throws Exception
     */
    public void saveModuleInfoLoc(ModuleDAO dao, HashMap inHash) throws Exception {
        // Inserts one MODULE_LOC row per LOC_CONNECT_ID entry. The other LOC_* arrays are read in
        // parallel by index and must be at least as long as LOC_CONNECT_ID. A null LOC_CONNECT_ID
        // inserts nothing.
        String moduleId = (String) inHash.get("MODULE_ID");
        
        // A blank MODULE_ID fails before any array is read.
        if (StringHelper.isNull(moduleId)) {
            throw new Exception("MODULE_ID is null");
        }
        
        // Built from dao's DB assistant, so these inserts go through the same assistant as the
        // caller's transaction.
        ModuleDAO mDAO = new ModuleDAO(dao.getDBAssistant());
        
        try {
            String[] connectId = (String[]) inHash.get("LOC_CONNECT_ID");
            String[] sysType = (String[]) inHash.get("LOC_SYS_TYPE");
            String[] modulePath = (String[]) inHash.get("LOC_MODULE_PATH");
            String[] makeFile = (String[]) inHash.get("LOC_MAKE_FILE");
            String[] allScriptId = (String[]) inHash.get("LOC_ALL_SCRIPT_ID");
            String[] makePath = (String[]) inHash.get("LOC_MAKE_PATH");
            
            if (connectId != null) {
                for (int i = 0; i < connectId.length; i++) {
                    HashMap map = new HashMap();
                    map.put("MODULE_ID", moduleId);
                    map.put("CONNECT_ID", connectId[i]);
                    map.put("SYS_TYPE", sysType[i]);
                    map.put("MODULE_PATH", modulePath[i]);
                    map.put("MAKE_FILE", makeFile[i]);
                    map.put("MAKE_PATH", makePath[i]);
                    // New rows are always stored with DEL_YN "N".
                    map.put("DEL_YN", "N");
                    map.put("ALL_SCRIPT_ID", allScriptId[i]);
                    mDAO.insertNewModuleLoc(map);
                }
            }
            
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            throw e;
        }
    }
    
    //배포 위치 정보 입력
    public void saveModuleDeployLoc(ModuleDAO dao, HashMap inHash) throws Exception {
        // Same pattern for deploy locations: one row per DEP_CONNECT_ID entry, with the other
        // DEP_* arrays read in parallel by index.
        String moduleId = (String) inHash.get("MODULE_ID");
        
        if (StringHelper.isNull(moduleId)) {
            throw new Exception("MODULE_ID is null");
        }
        
        ModuleDAO mDAO = new ModuleDAO(dao.getDBAssistant());
            
        try {
            String[] dep_connectId = (String[]) inHash.get("DEP_CONNECT_ID");
            String[] dep_sysType = (String[]) inHash.get("DEP_SYS_TYPE");
            String[] dep_deploypath = (String[]) inHash.get("DEP_DEPLOY_PATH");
            String[] dep_allScriptId = (String[]) inHash.get("DEP_ALL_SCRIPT_ID_AFTER");
            String[] dep_allScriptIdBefore = (String[]) inHash.get("DEP_ALL_SCRIPT_ID_BEFORE");
            String[] dep_BackupDeployPath = (String[]) inHash.get("DEP_BACKUP_DEPLOY_PATH");
            String[] dep_BackupConnectId = (String[]) inHash.get("DEP_BACKUP_CONNECT_ID");
            
            if (dep_connectId != null) {
                for (int i = 0; i < dep_connectId.length; i++) {
                    HashMap map = new HashMap();
                    map.put("MODULE_ID", moduleId);
                    map.put("CONNECT_ID", dep_connectId[i]);
                    map.put("DEPLOY_PATH", dep_deploypath[i]);
                    map.put("SYS_TYPE", dep_sysType[i]);
                    map.put("DEL_YN", "N");
                    
                    if ((!"".equals(dep_allScriptId[i])|dep_allScriptId[i]!=null)||dep_allScriptId.length > 0){
                    	map.put("ALL_SCRIPT_ID", dep_allScriptId[i]);
                    }else{
                    	map.put("ALL_SCRIPT_ID", "");	
                    }
                    if (("".equals(dep_allScriptIdBefore[i])|dep_allScriptIdBefore[i]!=null)||dep_allScriptId.length > 0){
                    	map.put("ALL_SCRIPT_ID_BEFORE", dep_allScriptIdBefore[i]);
                    }else{
                    	map.put("ALL_SCRIPT_ID_BEFORE", "");
                    }
                    // A null backup path or backup connect id is stored as an empty string.
                    if (dep_BackupDeployPath[i] != null){
                    	map.put("BACKUP_DEPLOY_PATH", dep_BackupDeployPath[i]);
                    }else{
                    	map.put("BACKUP_DEPLOY_PATH", "");
                    }
                    if (dep_BackupConnectId[i] != null){
                    	map.put("BACKUP_CONNECT_ID", dep_BackupConnectId[i]);
                    }else{
                    	map.put("BACKUP_CONNECT_ID", "");
                    }
                    
                    mDAO.insertNewModuleDeployLoc(map);
                }
            }
            
        } catch (Exception e) {
            getLogger().println(1, this, e.getMessage(), e);
            throw e;
        }
    }
    
    
    
    /**
     * Inserts one mapping per RES_ID entry, with a relation code chosen from MODULE_TYPE. Unlike
     * saveAddModuleResMap it does a plain insert with no update first. In modifyModuleUnit the old
     * mappings are deleted just before this runs.
     */
    public void saveModuleResMap(ModuleDAO dao, HashMap inHash) throws Exception {
        String moduleId = (String) inHash.get("MODULE_ID");
        
        if (StringHelper.isNull(moduleId)) {
            throw new Exception("MODULE_ID is null");
        }
        
        ModuleDAO mDAO = new ModuleDAO(dao.getDBAssistant());
        
        try {
            String[] res_id = (String[]) inHash.get("RES_ID");
            
            if (res_id != null) {
                for (int i = 0; i < res_id.length; i++) {
                    HashMap map = new HashMap();
                    map.put("MODULE_ID", moduleId);
                    map.put("RES_ID", res_id[i]);
                    // MODULE_TYPE comes from inHash, not from the stored module, and a null value
                    // throws.
                    if ("03".equals(inHash.get("MODULE_TYPE").toString())) { //MSVCR시는 영향 파급만 가능
                        map.put("RELATCD", "2");
                    } else {
                        map.put("RELATCD", "1");
                    }
                    mDAO.insertNewModuleResMap(map);
                }
            }
            
        } catch (Exception e) {
            // Errors go to ExceptionHandler and are then rethrown, so the caller's catch can roll
            // the transaction back.
            ExceptionHandler.handleException(e);
            throw e;
        }
    }
    
    
    
}
