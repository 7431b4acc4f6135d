/*
 * Wraps ImpactMapDAO calls for temporary IW file rows and impact-map queries behind one shared
 * instance. Each method opens its own DAO, builds a parameter map, makes one DAO call, passes any
 * exception to ExceptionHandler and rethrows it, and releases the DAO in finally. deleteIWFile
 * also removes the IW.mapx file on disk before deleting the row. getImpactMapForSelect reuses the
 * DAO's DBAssistant for a ResourceDAO so it can drop impact rows whose resource already belongs to
 * the instance.
 */
package com.ellenix.cf.rt.interfaces.cm;

import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.util.StringHelper;

public final class ImpactMapMgr {

    public static final String RCS_ID = "$Id: $";
    private Logger logger = LogService.getInstance().getLogger();
    /**
     * Created eagerly when the class loads; with the private constructor this is the only instance
     * getInstance hands out.
     */
    private static ImpactMapMgr singleton = new ImpactMapMgr();

    public static ImpactMapMgr getInstance() {
        return singleton;
    }

    private ImpactMapMgr() {
    }

    public int saveIWFile(String instId, String userId, String stepType, String saveTime) throws Exception {
        ImpactMapDAO dao = null;
        try {
            dao = new ImpactMapDAO();
            HashMap inHash = new HashMap();
            inHash.put("INST_ID", instId);
            inHash.put("USER_ID", userId);
            inHash.put("UPD_DT", saveTime);
            // A null or empty step type falls back to "PLAN", so saveIWFile("7", "u1", null, t)
            // stores STEP_TYPE "PLAN". The return value is the inserted row count.
            if (stepType == null || stepType.equals("")) {
                stepType = "PLAN";
            }
            inHash.put("STEP_TYPE", stepType);
            return dao.insertIWFile(inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally {
            // Runs on success and on failure, so a DAO created here is always handed back to
            // DBHelper.
            DBHelper.release(dao);
        }
    }

    public HashMap findIWFile(String instId, String userId, String stepType, String updDt) throws Exception {
        ImpactMapDAO dao = null;
        try {
            dao = new ImpactMapDAO();
            HashMap inHash = new HashMap();
            inHash.put("INST_ID", instId);
            inHash.put("USER_ID", userId);
            inHash.put("STEP_TYPE", stepType);
            inHash.put("UPD_DT", updDt);
            // DBHelper turns the result set into a single HashMap.
            return DBHelper.cacheResultSet2HashMap(dao.findIWFile(inHash));
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally {
            DBHelper.release(dao);
        }
    }

    /**
     * UPD_DT is not set here, so the query can return IW rows from every save time for the
     * instance, user and step.
     */
    public List findIWFiles(String instId, String userId, String stepType) throws Exception {
        ImpactMapDAO dao = null;
        CacheResultSet crset = null;
        try {
            dao = new ImpactMapDAO();
            HashMap inHash = new HashMap();
            inHash.put("INST_ID", instId);
            inHash.put("USER_ID", userId);
            inHash.put("STEP_TYPE", stepType);
            return DBHelper.cacheResultSet2List(dao.findIWFiles(inHash));
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally {
            DBHelper.release(dao);
        }
    }

    public int deleteIWFile(String instId, String userId, String stepType, String updDt) throws Exception {
        ImpactMapDAO dao = null;
        try {
            // All four keys are required and are checked in this order. The first missing one is
            // named in the thrown message, and nothing is deleted.
            if (StringHelper.isNull(instId)) {
                throw new Exception("INST_ID is empty");
            } else if (StringHelper.isNull(userId)) {
                throw new Exception("USER_ID is empty");
            } else if (StringHelper.isNull(stepType)) {
                throw new Exception("STEP_TYPE is empty");
            } else if (StringHelper.isNull(updDt)) {
                throw new Exception("UPD_DT is empty");
            }

            HashMap inHash = new HashMap();
            inHash.put("INST_ID", instId);
            inHash.put("USER_ID", userId);
            inHash.put("STEP_TYPE", stepType);
            inHash.put("UPD_DT", updDt);
            // A failed file removal is only reported, not rethrown, so the database row is still
            // deleted.
            try {
                String iwPath = PathHelper.findImpactWebRoot();
                // The file sits at root/updDt/instId/userId/IW.mapx; updDt "T1", instId "7" and
                // userId "u1" give root/T1/7/u1/IW.mapx.
                iwPath =  iwPath + "/" + updDt + "/" + instId + "/" + userId;
                String fileName = iwPath + "/IW.mapx";
                FileManager.deleteFile(fileName);
            } catch (Exception ignore) {
                ExceptionHandler.handleException(ignore);
            }
            dao = new ImpactMapDAO();
            return dao.deleteIWFile(inHash);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally {
            DBHelper.release(dao);
        }
    }

    /**
     * 전달받은 절대경로 정보로 영향 리소스 목록을 검색하여 결과를 리턴한다.
     * @param absPath 절대경로 정보
     * @return 절대경로 리스트
     * @throws Exception
     */
    public String[] getImpactResourceListByDepth(Object[] absPath) throws Exception {
        CMInterface cmInf = new CMInterface();
        // The result of getImpactResourceList is passed straight to getCfSrcIdByAbsPath, and that
        // second call's array is what is returned.
        String[] cfSrcId = cmInf.getImpactResourceList(absPath);
        return cmInf.getCfSrcIdByAbsPath(cfSrcId);
    }

    /**
     * 해당형상의 리소스에 포함되지 않았고 OTHER_REP_SYNC_YN이 Y가 아닌 영향파일만 추출한다.
     */
    public List getImpactMapForSelect(HashMap inHash) throws Exception {
        ImpactMapDAO dao = null;
        try {
            dao = new ImpactMapDAO();
            CacheResultSet list = dao.findByInstIdForSelect(inHash);

            // Built on the same DBAssistant as the impact DAO, so both queries run through one
            // assistant, and the release in finally covers it.
            ResourceDAO rdao = new ResourceDAO(dao.getDBAssistant());
            CacheResultSet rs = rdao.findByInstId(inHash);
            // contains() relies on BigDecimal.equals, which also compares scale, so 1 and 1.0
            // would not match.
            ArrayList resSet = new ArrayList();
            while(rs.next()){
                resSet.add(rs.getBigDecimal("RES_ID"));
            }

            ArrayList result = new ArrayList();
            while(list.next()) {
                HashMap temp = (HashMap)list.getMap();
                // A row is kept only when its RES_ID is not one of the instance's resources and
                // OTHER_REP_SYNC_YN is not "Y". A null or "N" flag keeps the row.
                if(!resSet.contains(list.getBigDecimal("RES_ID")) && !"Y".equals(temp.get("OTHER_REP_SYNC_YN")))
                    result.add(temp);

            }
            return result;
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally {
            DBHelper.release(dao);
        }
    }

    /**
     * 해당형상의 영향파일 목록을 추출한다.
     * @param inHash(INST_ID, PLANNER_ID)
     * @return Impact Map 목록
     * @throws Exception
     */
    public List getImpactMapByInstId(HashMap inHash) throws Exception {
        ImpactMapDAO dao = null;
        try {
            dao = new ImpactMapDAO();
            // Rows come from findByInstId, which may already have replaced SEND_ROOT_PATH with
            // SEND_ROOT_PATH_V2.
            return DBHelper.cacheResultSet2List(dao.findByInstId(inHash));
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        } finally {
            DBHelper.release(dao);
        }
    }
}
