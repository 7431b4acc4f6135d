/*
 * Runs named SQL statements for deploy units and the rows that hang off them. Every public method
 * hands its HashMap to the inherited executeQuery, which yields a CacheResultSet, or
 * executeUpdate, whose int is returned unchanged. Each statement key is cf.deploy.DeployUnitDAO
 * plus a suffix, so the query definitions decide the columns, the conditions and which map entries
 * are read. Some methods first fetch the SQL text from QueryService with the same key and map,
 * then pass text, key and map to the three-argument overloads. The class keeps no fields and
 * enforces no order between calls, so callers sequence related updates such as the copy-related
 * ones themselves.
 */
package com.ellenix.cf.rt.deploy;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;

/**
 * Adds no state of its own; every method below is a thin call into the execute methods of
 * AbstractCFCommonDAO.
 */
public class DeployUnitDAO extends AbstractCFCommonDAO {

    /**
     * Relies on the superclass's implicit no-argument constructor; use the other form when a
     * DBAssistant is already at hand.
     */
    public DeployUnitDAO() throws Exception {
    }

    /**
     * Hands the given DBAssistant to the superclass, so statements run through that assistant
     * rather than through whatever the no-argument form sets up.
     */
    public DeployUnitDAO(DBAssistant dba) throws Exception {
        super( dba );
    }

    /* ********************************************************************** */
    /* 기본 함수 */
    /* ********************************************************************** */

    @Override
    public CacheResultSet findObj(HashMap inHash) throws Exception {
        // The key suffix matches the method name here and for most methods below, which is how to
        // find the statement definition. The single-object and list variants differ only in key,
        // and both return a CacheResultSet for the caller to iterate.
        return executeQuery("cf.deploy.DeployUnitDAO.findObj", inHash);
    }

    @Override
    public CacheResultSet findObjs(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.findObjs", inHash);
    }

    /**
     * Runs its own statement key; the collect id entry that statement expects must be put into
     * inHash by the caller.
     */
    public CacheResultSet findObjsByCollectId(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.findObjsByCollectId", inHash);
    }

    /**
     * Collect map rows and collect filter rows come from separate statements, each returning its
     * own CacheResultSet.
     */
    public CacheResultSet findCollectMap(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.findCollectMap", inHash);
    }

    public CacheResultSet findCollectFilter(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.findCollectFilter", inHash);
    }

    /* ********************************************************************** */
    /* 기타 조회함수 */
    /* ********************************************************************** */

    public CacheResultSet findCollectMapWithFilter(HashMap inHash) throws Exception {
        // This key and the ByCollectId key below are distinct statements, so editing one query
        // leaves the other unchanged.
        return executeQuery("cf.deploy.DeployUnitDAO.findCollectMapWithFilter", inHash);
    }

    public CacheResultSet findCollectMapWithFilterByCollectId(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.findCollectMapWithFilterByCollectId", inHash);
    }


    /* ********************************************************************** */
    /* insert / update / delete 함수 */
    /* ********************************************************************** */

    @Override
    public int insert(HashMap inHash) throws Exception {
        int iRetCode;

        // The value from executeUpdate is stored in iRetCode and returned as is; update and delete
        // below use the same two-step form, which behaves exactly like returning the call
        // directly.
        iRetCode = executeUpdate("cf.deploy.DeployUnitDAO.insert", inHash);

        return iRetCode;
    }

    @Override
    public int update(HashMap inHash) throws Exception {
        int iRetCode;

        iRetCode = executeUpdate("cf.deploy.DeployUnitDAO.update", inHash);

        return iRetCode;
    }

    @Override
    public int delete(HashMap inHash) throws Exception {
        int iRetCode;

        iRetCode = executeUpdate("cf.deploy.DeployUnitDAO.delete", inHash);

        return iRetCode;
    }

    /**
     * Collect maps and collect filters have insert and delete statements here but no update, so
     * changing one through this DAO means deleting and re-inserting it.
     */
    public int insertCollectMap(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.insertCollectMap", inHash);
    }

    public int insertCollectFilter(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.insertCollectFilter", inHash);
    }

    public int deleteCollectMap(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.deleteCollectMap", inHash);
    }

    public int deleteCollectFilter(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.deleteCollectFilter", inHash);
    }

    /* ********************************************************************** */
    /* 배포유닛 복사시 사용하기 위함. */
    /* ********************************************************************** */

    public int resetSrcDeployUnitIdNPath(HashMap inHash) throws Exception {
        // Reset and update of the source deploy unit id and path are separate statements with
        // their own keys, and neither method calls the other.
        return executeUpdate("cf.deploy.DeployUnitDAO.resetSrcDeployUnitIdNPath", inHash);
    }

    public int updateSrcDeployUnitIdNPath(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.updateSrcDeployUnitIdNPath", inHash);
    }

    /**
     * Uses a key separate from update above, so this statement can change independently of the
     * full-row update.
     */
    public int updateDeployUnitUpdDt(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.updateDeployUnitUpdDt", inHash);
    }

    /* ********************************************************************** */
    /* Audit Filter */
    /* ********************************************************************** */
    public int insertAuditFilter(HashMap inHash) throws Exception {
        // Audit filters, like collect filters, have only insert and delete statements in this
        // class, with two distinct find keys below.
        return executeUpdate("cf.deploy.DeployUnitDAO.insertAuditFilter", inHash);
    }

    public int deleteAuditFilter(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.deleteAuditFilter", inHash);
    }

    public CacheResultSet findAuditFilter(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.findAuditFilter", inHash);
    }

    public CacheResultSet findAuditFilterByBizLocId(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.findAuditFilterByBizLocId", inHash);
    }



    /* ********************************************************************** */
    /* BuildScript Filter */
    /* ********************************************************************** */
    public CacheResultSet findBuildScriptFilterByBuildIds(HashMap inHash) throws Exception {
        // Fetches the SQL text from QueryService with the same key and inHash, then passes text,
        // key and map to the three-argument executeQuery. Because getSQL also receives the map,
        // the text it returns can depend on it; the single-build-id variant below skips this step.
        return executeQuery("cf.deploy.DeployUnitDAO.findBuildScriptFilterByBuildIds", QueryService.getInstance().getSQL("cf.deploy.DeployUnitDAO.findBuildScriptFilterByBuildIds", inHash), inHash);
    }

    public CacheResultSet findBuildScriptFilterByBuildId(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.findBuildScriptFilterByBuildId", inHash);
    }

    /**
     * Build script filters likewise have only delete and insert here, so a change means removing
     * and re-adding rows through this DAO.
     */
    public int deleteBuildScriptFilter(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.deleteBuildScriptFilter", inHash);
    }

    public int insertBuildScriptFilter(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.insertBuildScriptFilter", inHash);
    }



    /* ********************************************************************** */
    /* 배포이력관리 */
    /* ********************************************************************** */

    /*
     * 다음 배포유닛 버전을 조회한다.
     */
    public CacheResultSet getNextDeployUnitVer(HashMap inHash) throws Exception {
        // Returns a CacheResultSet rather than a number, so the caller must advance it and read
        // the value; the calculation lives entirely in the statement.
        return executeQuery("cf.deploy.DeployUnitDAO.getNextDeployUnitVer", inHash);
    }

    /* ********************************************************************** */
    /* 테이블 데이터 조회 */
    /* ********************************************************************** */

    public CacheResultSet selectTableContent_CF_BIZ_LOC_GRP(HashMap inHash) throws Exception {
        // Table-content keys put a dot before the table name (getTableContent.TABLE) while the
        // method names use selectTableContent_TABLE, so search by key to find the query.
        // CF_BIZ_LOC_GRP is read here but has no delete-by-key or insert method in this class.
        return executeQuery("cf.deploy.DeployUnitDAO.getTableContent.CF_BIZ_LOC_GRP", inHash);
    }

    public CacheResultSet selectTableContent_CF_DEPLOY_UNIT(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.getTableContent.CF_DEPLOY_UNIT", inHash);
    }

    public CacheResultSet selectTableContent_CF_DEPLOY_UNIT_COLLECT_MAP(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.getTableContent.CF_DEPLOY_UNIT_COLLECT_MAP", inHash);
    }

    public CacheResultSet selectTableContent_CF_DEPLOY_UNIT_FILTER(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.getTableContent.CF_DEPLOY_UNIT_FILTER", inHash);
    }

    public CacheResultSet selectTableContent_CF_AUDIT_FILTER(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.getTableContent.CF_AUDIT_FILTER", inHash);
    }


    public CacheResultSet selectTableContent_CF_BIZ_LOC(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.getTableContent.CF_BIZ_LOC", inHash);
    }

    public CacheResultSet selectTableContent_CF_BIZ_LOC_FILTER(HashMap inHash) throws Exception {
        // From this table through CF_ALL_SCRIPT_BIZ_LOC_MAP, the SQL text is fetched through
        // QueryService.getSQL before executing, unlike the six select methods above, which pass
        // only the key.
        return executeQuery("cf.deploy.DeployUnitDAO.getTableContent.CF_BIZ_LOC_FILTER", QueryService.getInstance().getSQL("cf.deploy.DeployUnitDAO.getTableContent.CF_BIZ_LOC_FILTER", inHash), inHash);
    }

    public CacheResultSet selectTableContent_CF_EXTRA_DEPLOY_LOC(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.getTableContent.CF_EXTRA_DEPLOY_LOC", QueryService.getInstance().getSQL("cf.deploy.DeployUnitDAO.getTableContent.CF_EXTRA_DEPLOY_LOC", inHash), inHash);
    }

    public CacheResultSet selectTableContent_CF_EXTRA_DEPLOY_TARGET(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.getTableContent.CF_EXTRA_DEPLOY_TARGET", QueryService.getInstance().getSQL("cf.deploy.DeployUnitDAO.getTableContent.CF_EXTRA_DEPLOY_TARGET", inHash), inHash);
    }

    public CacheResultSet selectTableContent_CF_BUILD(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.getTableContent.CF_BUILD", QueryService.getInstance().getSQL("cf.deploy.DeployUnitDAO.getTableContent.CF_BUILD", inHash), inHash);
    }

    public CacheResultSet selectTableContent_CF_BUILD_FILTER(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.getTableContent.CF_BUILD_FILTER", QueryService.getInstance().getSQL("cf.deploy.DeployUnitDAO.getTableContent.CF_BUILD_FILTER", inHash), inHash);
    }


    public CacheResultSet selectTableContent_CF_ALL_SCRIPT_BIZ_LOC_MAP(HashMap inHash) throws Exception {
        return executeQuery("cf.deploy.DeployUnitDAO.getTableContent.CF_ALL_SCRIPT_BIZ_LOC_MAP", QueryService.getInstance().getSQL("cf.deploy.DeployUnitDAO.getTableContent.CF_ALL_SCRIPT_BIZ_LOC_MAP", inHash), inHash);
    }

    /* ********************************************************************** */

    public int insertDeployUnitVerHist(HashMap inHash) throws Exception {
        // The key is setDeployUnitVerHist.insert, not the method name, so look the statement up
        // under that name.
        return executeUpdate("cf.deploy.DeployUnitDAO.setDeployUnitVerHist.insert", inHash);
    }


    /* ********************************************************************** */
    /* 테이블 데이터 Key 기준 삭제 */
    /* ********************************************************************** */

    public int deleteTableContentByKey_CF_DEPLOY_UNIT(HashMap inHash) throws Exception {
        // Delete-by-key statements use the suffix deleteTableContentByKey.TABLE; each statement
        // sets which columns form the key, and those entries must be present in inHash.
        return executeUpdate("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_DEPLOY_UNIT", inHash);
    }

    public int deleteTableContentByKey_CF_DEPLOY_UNIT_COLLECT_MAP(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_DEPLOY_UNIT_COLLECT_MAP", inHash);
    }

    public int deleteTableContentByKey_CF_DEPLOY_UNIT_FILTER(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_DEPLOY_UNIT_FILTER", inHash);
    }

    public int deleteTableContentByKey_CF_AUDIT_FILTER(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_AUDIT_FILTER", inHash);
    }

    public int deleteTableContentByKey_CF_BIZ_LOC(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_BIZ_LOC", inHash);
    }

    public int deleteTableContentByKey_CF_ALL_SCRIPT_BIZ_LOC_MAP(HashMap inHash) throws Exception {
        // From here through CF_BUILD_FILTER, the delete methods fetch their SQL from QueryService
        // first and call the three-argument executeUpdate, whereas the five deletes above run by
        // key alone.
        return executeUpdate("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_ALL_SCRIPT_BIZ_LOC_MAP", QueryService.getInstance().getSQL("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_ALL_SCRIPT_BIZ_LOC_MAP", inHash), inHash);
    }

    public int deleteTableContentByKey_CF_BIZ_LOC_FILTER(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_BIZ_LOC_FILTER", QueryService.getInstance().getSQL("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_BIZ_LOC_FILTER", inHash), inHash);
    }

    public int deleteTableContentByKey_CF_EXTRA_DEPLOY_LOC(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_EXTRA_DEPLOY_LOC", QueryService.getInstance().getSQL("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_EXTRA_DEPLOY_LOC", inHash), inHash);
    }

    public int deleteTableContentByKey_CF_EXTRA_DEPLOY_TARGET(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_EXTRA_DEPLOY_TARGET", QueryService.getInstance().getSQL("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_EXTRA_DEPLOY_TARGET", inHash), inHash);
    }

    public int deleteTableContentByKey_CF_BUILD(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_BUILD", QueryService.getInstance().getSQL("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_BUILD", inHash), inHash);
    }

    public int deleteTableContentByKey_CF_BUILD_FILTER(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_BUILD_FILTER", QueryService.getInstance().getSQL("cf.deploy.DeployUnitDAO.deleteTableContentByKey.CF_BUILD_FILTER", inHash), inHash);
    }








    /* ********************************************************************** */
    /* 이력 데이터를 가져오는 부분 */
    /* ********************************************************************** */

    public CacheResultSet getDeployUnitHistByKey(HashMap inHash) throws Exception {
        // The only history read in this class; its rows come back as a CacheResultSet with no
        // processing here.
        return executeQuery("cf.deploy.DeployUnitDAO.getDeployUnitHistByKey", inHash);
    }



    /* ********************************************************************** */
    /* 각 테이블 별 insert */
    /* ********************************************************************** */

    public int insertTableContent_CF_DEPLOY_UNIT(HashMap inHash) throws Exception {
        // Insert keys join insertTableContent and the table name with an underscore, unlike the
        // dotted select and delete keys. None of the eleven inserts fetch SQL through
        // QueryService, even for tables whose select and delete do.
        return executeUpdate("cf.deploy.DeployUnitDAO.insertTableContent_CF_DEPLOY_UNIT",  inHash);
    }
    public int insertTableContent_CF_DEPLOY_UNIT_COLLECT_MAP(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.insertTableContent_CF_DEPLOY_UNIT_COLLECT_MAP",  inHash);
    }
    public int insertTableContent_CF_DEPLOY_UNIT_FILTER(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.insertTableContent_CF_DEPLOY_UNIT_FILTER",  inHash);
    }
    public int insertTableContent_CF_AUDIT_FILTER(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.insertTableContent_CF_AUDIT_FILTER",  inHash);
    }
    public int insertTableContent_CF_BIZ_LOC(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.insertTableContent_CF_BIZ_LOC",  inHash);
    }
    public int insertTableContent_CF_BIZ_LOC_FILTER(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.insertTableContent_CF_BIZ_LOC_FILTER",  inHash);
    }
    public int insertTableContent_CF_ALL_SCRIPT_BIZ_LOC_MAP(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.insertTableContent_CF_ALL_SCRIPT_BIZ_LOC_MAP",  inHash);
    }

    public int insertTableContent_CF_EXTRA_DEPLOY_LOC(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.insertTableContent_CF_EXTRA_DEPLOY_LOC",  inHash);
    }
    public int insertTableContent_CF_EXTRA_DEPLOY_TARGET(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.insertTableContent_CF_EXTRA_DEPLOY_TARGET",  inHash);
    }

    public int insertTableContent_CF_BUILD(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.DeployUnitDAO.insertTableContent_CF_BUILD",  inHash);
    }

    public int insertTableContent_CF_BUILD_FILTER(HashMap inHash) throws Exception {
        // Like every insert above, it returns executeUpdate's int unchanged.
        return executeUpdate("cf.deploy.DeployUnitDAO.insertTableContent_CF_BUILD_FILTER",  inHash);
    }


}
