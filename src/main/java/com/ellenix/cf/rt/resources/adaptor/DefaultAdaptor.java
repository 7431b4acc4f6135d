/*
 * Runs the check-out, check-in, lock and version lookup steps for resources by combining named
 * queries run through CommonDAO with source files kept under paths built by PathHelper. A check-in
 * reads the latest version row through findLastVersion or findLastMajorVersion and gets the next
 * numbers from the version object of AdaptorFactory. It then writes the source bytes, archived and
 * encrypted unless turned off, to a latest file and to a versioned file named
 * path.version.devVersion, and queues statements for the version tables. Most methods write keys
 * into the caller's HashMap and often return that same map, so keys set by one step are seen by
 * later statements and by the caller. Instance fields hold settings put by the caller, such as the
 * check-out version type and the check-out-after-check-in flag, and these steer later calls;
 * statements are only queued with addBatch under the given size, and deployLock is the only method
 * here that calls executeBatchAll.
 */
package com.ellenix.cf.rt.resources.adaptor;

import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.resources.IResourceAdaptor;
import com.ellenix.cf.rt.resources.ResIdHelper;
import com.ellenix.cf.rt.resources.ResourceArchiveHelper;
import com.ellenix.cf.rt.resources.VersionNotFoundException;
import com.ellenix.cf.rt.resources.run.ResourceBean;
import com.ellenix.cf.rt.resources.type.UserActionType;
import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.Crypt;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.util.StringUtil;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.express.server.helper.MessageHelper;
import com.ellenix.express.server.util.MessageBundle;
import com.ellenix.express.util.DBUtil;
import com.itplus.common.server.common.CodeHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.property.PropertyService;
import jspeed.base.query.QueryService;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

/**
 * 
 * 리소스의 전 형상관리 프로세스를 처리하고, 개발, 형상관리 소스 저장소를 관리한다. <br/>
 * 
 */
public class DefaultAdaptor implements IResourceAdaptor {
    public static final String RCS_ID = "$Id: DefaultAdaptor.java,v 1.64 2019/12/16 05:34:43 devuser Exp $";

    private String modType;
    private String serverCopy;
    /**
     * Compared with "Y" in checkIn4Dev, to choose between checking the resource out again and
     * unlocking it, and in checkOutNLockByOption, to allow the lock.
     */
    private String checkOutAfterCheckin;
    /**
     * Starts null; because the setter ignores null and empty values, once this is set it cannot be
     * cleared through setVcsRemovePath.
     */
    private String vcsRemovePath = null;
    private String collectId = null;
    /**
     * Defaults to 1; in this class it is only stored and returned.
     */
    private BigDecimal maxMajorVersion = new BigDecimal(1);
    /**
     * Package-private. findLastVersion falls back to it when it gets a null or empty versionType,
     * and checkOut(commonDAO, map, boolean) passes it as the version type.
     */
    String checkOutVersionType;

    @Override
    public String getCheckOutVersionType() {
        return checkOutVersionType;
    }

    public DefaultAdaptor() {
    }

    @Override
    public void open() throws Exception {
        // do nothing
    }

    @Override
    public void setModType(String modType) throws Exception {
        this.modType = modType;
    }

    @Override
    public String getModType() throws Exception {
        return this.modType;
    }

    @Override
    public void setServerCopy(String serverCopy) throws Exception {
        this.serverCopy = serverCopy;
    }

    @Override
    public String getServerCopy() throws Exception {
        return this.serverCopy;
    }

    @Override
    public String getChkoutAfterCheckin() {
        return this.checkOutAfterCheckin;
    }

    @Override
    public void setChkoutAfterCheckin(String value) {
        this.checkOutAfterCheckin = value;
    }

    @Override
    public String getVcsRemovePath() {
        return this.vcsRemovePath;
    }

    @Override
    public void setVcsRemovePath(String value) {

        // Null or empty input leaves the earlier value in place instead of erasing it.
        if ((value != null) && (value.length() > 0)) {
            this.vcsRemovePath = value;
        }
    }

    @Override
    public String getCollectId() {
        return this.collectId;
    }

    @Override
    public void setCollectId(String value) {
        this.collectId = value;
    }

    @Override
    public BigDecimal getMaxMajorVersion() throws Exception {
        return this.maxMajorVersion;
    }

    @Override
    public void setMaxMajorVersion(BigDecimal version) throws Exception {
        this.maxMajorVersion = version;
    }

    /**
     * Uses one map for every statement, in order, and runs each one at once with executeUpdate
     * rather than in a batch. The two rollback statements run before CHECKOUTIN_TYPE, IS_LAST and
     * CHECKOUTIN_DT are added, so they see only the resource, version, instance, user, the zero
     * dev version and the comment.
     */
    public void deleteMajorVersion(CommonDAO commonDAO, Object instId, Object userId, BigDecimal resId, BigDecimal verionId) throws Exception {

        HashMap inputHashMap = new HashMap();
        inputHashMap.put("RES_ID", resId);
        inputHashMap.put("VERSION_ID", verionId);
        inputHashMap.put("INST_ID", instId);
        inputHashMap.put("USER_ID", userId);
        // The dev version is fixed at 0 for every statement in this method.
        inputHashMap.put("DEV_VERSION_ID", new BigDecimal("0"));
        // The comment text is message B155 in the language read from default.LangType in
        // jspeed.properties.
        inputHashMap.put("CHECKIN_COMMENT", MessageHelper.getInstance().getMessage("B155", PropertyService.getInstance().getProperty("jspeed.properties", "default.LangType")));
        commonDAO.executeUpdate("cf.resoruces.DevVersionDAO.rollback", inputHashMap);
        commonDAO.executeUpdate("cf.resources.ResourceService.deploy.version.rollback", inputHashMap);
        // The history row and both IS_LAST updates below are written with type "D" and IS_LAST
        // "Y".
        inputHashMap.put("CHECKOUTIN_TYPE", "D");
        inputHashMap.put("IS_LAST", "Y");

        // A 14-digit timestamp running from year to second, the same format used for every date
        // field in this class.
        String currentDateTime = DateHelper.currentTime("yyyyMMddHHmmss");
        inputHashMap.put("CHECKOUTIN_DT", currentDateTime);
        commonDAO.executeUpdate("cf.resources.ResourceManager.updateIsLastDevVersion", inputHashMap);
        commonDAO.executeUpdate("cf.resources.ResourceManager.updateIsLastVersion", inputHashMap);
        commonDAO.executeUpdate("cf.resources.adaptor.default.insertCheckOutHistory", inputHashMap);
    }

    @Override
    public void saveLastFile(HashMap lastMap) throws Exception {

        byte[] source = (byte[]) lastMap.get("FILE_SOURCE");
        source = ResourceArchiveHelper.archiveResource(source, (String) lastMap.get("RES_ID"));

        Crypt crypt = new Crypt();
        source = crypt.encrypt(source);

        String devRepositoryFilePath = PathHelper.getDevLastestFilePath(lastMap);

        FileManager.createFile(source, devRepositoryFilePath);

    }

    @Override
    public HashMap isLock(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {

        CacheResultSet crset = null;
        try {
            inputHashMap.put("IS_LOCK", "Y");
            return DBHelper.cacheResultSet2HashMap(CFFieldCipherHelper.getCacheResultSet(commonDAO.executeQuery("cf.resources.adaptor.default.isLock", inputHashMap)));

        } catch (Exception e) {
            throw e;
        } finally {
            DBHelper.release(crset);

        }

    }

    @Override
    public int lock(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
        return commonDAO.executeUpdate("cf.resources.adaptor.default.lock", inputHashMap);
    }

    /**
     * Queues one lock row for each resource returned by getCanDeployLockResList, in batches of
     * 100, then runs all batches with executeBatchAll. If no rows come back, nothing is queued,
     * but executeBatchAll is still called.
     */
    public void deployLock(CommonDAO commonDAO, ArrayList resIdList, HashMap inHash, String lockType) throws Exception {
                
        HashMap param = new HashMap();
        param.put("USER_ID", inHash.get("USER_ID"));
        param.put("INST_ID", inHash.get("INST_ID"));
        param.put("LOCK_TYPE", lockType);
                      
        CacheResultSet rs = getCanDeployLockResList(commonDAO, resIdList, inHash);
        while(rs.next()) {            
            // param is reused across rows, so from the first row on, the row's USER_ID replaces
            // the value copied from inHash, while INST_ID and LOCK_TYPE stay the same for every
            // row.
            param.put("RES_ID", rs.getObject("RES_ID"));
            param.put("USER_ID", rs.getObject("USER_ID"));            
            commonDAO.addBatch("cf.resources.adaptor.default.lock", param, 100);
        }  
        commonDAO.executeBatchAll();
    }         
    
    private CacheResultSet getCanDeployLockResList(CommonDAO commonDAO, ArrayList resIdList, HashMap inHash) throws Exception {
        // Writes SRC_ID_CONDITION into the caller's map: an IN condition on B.RES_ID built from
        // resIdList. The SQL text is then fetched from QueryService with that map, so the
        // condition is part of the statement that runs.
        inHash.put("SRC_ID_CONDITION"   , ResIdHelper.getInConditionCommaResIds(resIdList, "B.RES_ID", true));
        String key = "cf.resources.adaptor.default.getCanDeployLockResList";
        return commonDAO.executeQuery(key, QueryService.getInstance().getSQL(key, inHash), inHash);
    }    
    
    /**
     * Throws if any resource in the list has a lock row of the given type, and returns normally
     * when there are none. inHash gets LOCK_TYPE and SRC_ID_CONDITION as side effects.
     */
    public void checkDeployLock(CommonDAO commonDAO, ArrayList resIdList, HashMap inHash, String lockType) throws Exception {
        
        HashMap param = new HashMap();
        String instId = (String) inHash.get("INST_ID");
        inHash.put("LOCK_TYPE", lockType);              
        
        CacheResultSet rs = getDeployLockResList(commonDAO, resIdList, inHash);
        String tempMsg = "";       
        
        while(rs.next()) {           
            
            // Joins the entries with ", ". Every entry already ends with \n\r, so two rows give
            // "A(1:u)\n\r, B(2:v)\n\r".
            if(!tempMsg.equals("")) {
                tempMsg += ", ";
            }
            
            tempMsg += rs.getString("RES_NAME") + "(" + rs.getString("INST_ID") + ":" + rs.getString("CHECKOUT_USER_NM") + ")\n\r";
        }
        
        // The message is the localized text for LANG_TYPE, followed by \n\r and the list of locked
        // resources.
        if(!tempMsg.equals("")) {
            throw new Exception(MessageBundle.getInstance().getMessage("deploy.alert.resource.deploy.lock.msg", (String) inHash.get("LANG_TYPE"), "") + "\n\r" + tempMsg);
        }
    }
    
    public int unLockJob(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
        // Runs at once and returns the update count.
        return commonDAO.executeUpdate("cf.resources.adaptor.default.unLockJob", inputHashMap);
    }
    
    public CacheResultSet getDeployLockResList(CommonDAO commonDAO, ArrayList resIdList, HashMap inHash) throws Exception {
        // The same pattern as getCanDeployLockResList, but the IN condition is on A.SRC_ID and the
        // query key is getLockJobResList.
        inHash.put("SRC_ID_CONDITION"   , ResIdHelper.getInConditionCommaResIds(resIdList, "A.SRC_ID", true));
        String key = "cf.resources.adaptor.default.getLockJobResList";
        return commonDAO.executeQuery(key, QueryService.getInstance().getSQL(key, inHash), inHash);
    }

    @Override
    public int unlock(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
        return commonDAO.executeUpdate("cf.resources.adaptor.default.unlock", inputHashMap);
    }

    public int branch(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
        // Returns 0 without touching the database; merge returns null and resolve does nothing.
        return 0;
    }
    @Override
    public HashMap merge(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {        
        return null;
    }
    @Override
    public void resolve(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
    }
    @Override
    public HashMap findLastVersion(CommonDAO commonDAO, HashMap inputHashMap, int includeSource) throws Exception {
        return findLastVersion(commonDAO, "D", includeSource, inputHashMap);
    }
    @Override
    public HashMap findLastVersion(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
        return findLastVersion(commonDAO, "D", inputHashMap);
    }
    public HashMap findLastMajorVersion(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
        // Reads only the first row. With no row, the map comes back empty, so callers that read
        // VERSION_ID or VUID get null.
        ResultSet rset = commonDAO.executeRepeatQuery("cf.resources.adaptor.findLastMajorVersion", inputHashMap);

        HashMap map = new HashMap();
        if (rset.next()) {
            map.put("VERSION_ID", rset.getBigDecimal("VERSION_ID"));
            map.put("DEV_VERSION_ID", rset.getBigDecimal("DEV_VERSION_ID"));
            map.put("VUID", rset.getBigDecimal("VUID"));
        }
        rset.close();
        return map;
    }

    public HashMap findLastVersion(CommonDAO commonDAO, String versionType, HashMap inputHashMap) throws Exception {
        // Defaults isSourceInclude to 1, so the file source is always loaded on this path.
        return findLastVersion(commonDAO, versionType, 1, inputHashMap);
    }
    
    @Override
    public HashMap findLastVersion(CommonDAO commonDAO, String versionType, int isSourceInclude, HashMap inputHashMap) throws Exception {
        // Defaults versionDescSeq to 0, which asks for the latest row.
        return findLastVersion(commonDAO, versionType, isSourceInclude, inputHashMap, 0);
    }

    @Override
    public HashMap findLastVersion(CommonDAO commonDAO, String versionType, int isSourceInclude, HashMap inputHashMap, int versionDescSeq) throws Exception {
        CacheResultSet rset = null;

        try {
            // A null or empty type takes the checkOutVersionType field, which can itself be null;
            // null then matches neither "O" nor "D" and goes to the view query.
            if (StringHelper.isNull(versionType))
                versionType = getCheckOutVersionType();

            // Writes SRC_ID into the caller's map when it is missing, copying RES_ID, so later
            // statements on the same map also see it.
            if (inputHashMap.get("SRC_ID") == null)
                inputHashMap.put("SRC_ID", inputHashMap.get("RES_ID"));

            // IS_LAST "Y" is left in the caller's map after this returns.
            inputHashMap.put("IS_LAST", "Y");

            if ("O".equals(versionType)) {

                if (versionDescSeq < 2) {
                    rset = commonDAO.executeQuery("cf.resources.adaptor.default.findLastRealVersion", inputHashMap);
                } else {
                    rset = commonDAO.executeQuery("cf.resources.adaptor.default.findLastRealVersionByDescSeq", inputHashMap, versionDescSeq - 1, 1);
                }

            } else if (!"D".equals(versionType)) {
                // SYS_TYPE is only needed for the view query. It is removed again at 317, so
                // neither the fallback query nor the caller sees it.
                inputHashMap.put("SYS_TYPE", versionType);

                if (versionDescSeq < 2) {
                    rset = commonDAO.executeQuery("cf.resources.adaptor.default.findLastVersionView", inputHashMap);
                } else {
                    rset = commonDAO.executeQuery("cf.resources.adaptor.default.findLastVersionViewByDescSeq", inputHashMap, versionDescSeq - 1, 1);
                }

                inputHashMap.remove("SYS_TYPE");
            }

            // With type "D" no query has run yet, so rset is null and this branch always runs.
            // Other types reach it only when their own query returned no rows.
            if (rset == null || rset.getRowCount() == 0) {

                if (rset != null) {
                    rset.close();
                }
                if (versionDescSeq < 2) {
                    rset = commonDAO.executeQuery("cf.resources.adaptor.default.findLastVersion", inputHashMap);
                } else {
                    rset = commonDAO.executeQuery("cf.resources.adaptor.default.findLastVersionByDescSeq", inputHashMap, versionDescSeq - 1, 1);
                }
            }

            HashMap lastVersionMap = new HashMap();

            // The map comes from the row's getMap; without any row, the method throws instead of
            // returning an empty map.
            if (rset.next()) {
                lastVersionMap = (HashMap) rset.getMap();
            } else {
                throw new VersionNotFoundException();
            }

            // Applies only to type "O" when the row's VERSION_ID is above 0; every other case,
            // including a zero VERSION_ID, takes the else branch.
            if (("O".equals(versionType)) && rset.getBigDecimal("VERSION_ID").intValue()>0) {

                if (rset.getBigDecimal("VERSION_ID").intValue() == 0)
                    throw new Exception(MessageHelper.getInstance().getMessage("B151", ICFConstants.LOCALE));

                // A non-zero dev version on the row adds message B160 to the result but does not
                // stop the lookup.
                if (rset.getBigDecimal("DEV_VERSION_ID").intValue() != 0)
                    lastVersionMap.put("MESSAGE", MessageHelper.getInstance().getMessage("B160", ICFConstants.LOCALE));

                // The returned map always shows dev version 0 on this branch, whatever the row
                // held.
                lastVersionMap.put("DEV_VERSION_ID", new BigDecimal(0));

                // Loads the file when isSourceInclude is 1. When it is 2, the file is loaded only
                // if code FILE_SYNC_URL_ENABLE is "N" or the row's USE_COM_CRYPT is "Y". With 2,
                // code "Y" and USE_COM_CRYPT "N", there is no FILE_SOURCE; with 0 the file is
                // never loaded.
                if ((isSourceInclude == 1) || ((isSourceInclude == 2)
                        && ("N".equals(CodeServiceUtil.findCode("IDE_OPTION", "FILE_SYNC_URL_ENABLE")) || "Y".equals(rset.getString("USE_COM_CRYPT")))))
                    lastVersionMap.put("FILE_SOURCE", getVersionFile(commonDAO, lastVersionMap));

            } else {

                // The same source rule as above, for rows that do not take the "O" branch.
                if ((isSourceInclude == 1) || ((isSourceInclude == 2)
                        && ("N".equals(CodeServiceUtil.findCode("IDE_OPTION", "FILE_SYNC_URL_ENABLE")) || "Y".equals(rset.getString("USE_COM_CRYPT")))))
                    lastVersionMap.put("FILE_SOURCE", getVersionFile(commonDAO, lastVersionMap));
            }
            return lastVersionMap;

        } catch (Exception e) {
            throw e;

        } finally {

            // Errors from close are swallowed, so they cannot replace the result or the exception
            // already being thrown.
            if (rset != null) {

                try {
                    rset.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public byte[] getVersionFile(CommonDAO commonDAO, HashMap lastVersionMap) throws Exception {
        return FileManager.viewFile(PathHelper.getDevRepositoryFilePath(lastVersionMap));
    }
    
    @Override
    public HashMap findVersions(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
        CacheResultSet crset = null;
        try {             
            ArrayList checkOutList = new ArrayList();
            crset = CFFieldCipherHelper.getCacheResultSet(commonDAO.executeQuery("cf.resources.adaptor.default.findVersions", inputHashMap));
                       
            HashMap distinctMap = new HashMap();
            HashMap versionMap = null;
            while(crset.next()) {
                versionMap = (HashMap) crset.getMap();
                
                String version = versionMap.get("VERSION_INFO").toString();
                // A SYS_TYPE code is replaced by its display value from the cf.system.type
                // property before it is merged.
                if(StringHelper.evl(versionMap.get("SYS_TYPE"), null) != null) { 
                    versionMap.put("SYS_TYPE", PropertyService.getInstance().getProperty("cf.system.type", versionMap.get("SYS_TYPE").toString()));
                }                
                
                // The first row for a version becomes the entry. Later rows only add their
                // SYS_TYPE, so two rows for one version with types A and B leave one entry whose
                // SYS_TYPE is "A,B" in translated form.
                if(!distinctMap.containsKey(version)) {
                    distinctMap.put(version, versionMap);    
                    checkOutList.add(versionMap);                    
                } else {
                    
                    if(StringHelper.evl(versionMap.get("SYS_TYPE"), null) != null) {
                        HashMap v = (HashMap) distinctMap.get(version);
                        if(StringHelper.evl(v.get("SYS_TYPE"), null) == null) {
                            v.put("SYS_TYPE", versionMap.get("SYS_TYPE"));    
                        }else {
                            v.put("SYS_TYPE", v.get("SYS_TYPE") + "," + versionMap.get("SYS_TYPE"));
                        }                                                    
                    }                    
                }                               
            }
            
            // The array is sized from the list, so toArray fills it in list order.
            HashMap[] returnMap = new HashMap[checkOutList.size()];
            checkOutList.toArray(returnMap);
            inputHashMap.put("GET_LIST", returnMap);
            
            return inputHashMap;
            
        } catch (Exception e) {
            throw e;
            
        } finally {
            if (crset != null) {
                try {
                    crset.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public HashMap findVersion(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
        // Defaults includeSource to 1, so the file is always loaded.
        return findVersion(commonDAO, inputHashMap, 1);
    }
    
    @Override
    public HashMap findVersion(CommonDAO commonDAO, HashMap inputHashMap, int includeSource) throws Exception {
        CacheResultSet crset = null;
        try {
            crset = CFFieldCipherHelper.getCacheResultSet(commonDAO.executeQuery("cf.resources.adaptor.default.findVersion", inputHashMap));
            HashMap versionMap = null;

            if (crset.next()) {
                versionMap = (HashMap) crset.getMap();
                if ((includeSource == 1) || ((includeSource == 2)
                        && ("N".equals(CodeServiceUtil.findCode("IDE_OPTION", "FILE_SYNC_URL_ENABLE")) || "Y".equals(crset.getString("USE_COM_CRYPT"))))) {
                    versionMap.put("FILE_SOURCE", getVersionFile(commonDAO, versionMap));
                }
            }
            return versionMap;
        } catch (Exception e) {
            throw e;
        } finally {
            if (crset != null) {
                try {
                    crset.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public HashMap findCheckOutVersion(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
        CacheResultSet crset = null;
        try {
            crset = commonDAO.executeQuery("cf.resources.adaptor.default.findCheckOutVersion", inputHashMap);
            HashMap versionMap = null;
            if (crset.next()) {
                versionMap = (HashMap) crset.getMap();
            }

            return versionMap;
        } catch (Exception e) {
            throw e;
        } finally {
            if (crset != null) {   try { crset.close(); } catch (Exception e) {} }
        }
    }

    @Override
    public HashMap annotation(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
        return null;
    }

    @Override
    public HashMap checkInForDev(CommonDAO commonDAO, HashMap inputHashMap, boolean isCR) throws Exception {
        return checkIn4Dev(commonDAO, inputHashMap, isCR);
    }

    /**
     * Adds a new dev version on top of the latest "D" version. It computes the next dev number and
     * a new VUID, queues the version statements, writes the source to the latest file and the
     * versioned file, and in the isCR case records history and either checks the resource out
     * again or unlocks it. checkInHash and inputHashMap are the same object, so every key written
     * here stays in the caller's map.
     */
    private HashMap checkIn4Dev(CommonDAO commonDAO, HashMap inputHashMap, boolean isCR) throws Exception {
        try {
            byte[] source = null;
            String version = "0";
            String devVersion = "0";
            String devRepositoryFilePath = null;
            String versionFilePath = null;
            HashMap checkInHash = null;

            String currentDateTime = DateHelper.currentTime("yyyyMMddHHmmss");
            String userId = inputHashMap.get("USER_ID").toString();
            String resId = (String) inputHashMap.get("RES_ID");
            String isLock = (String) inputHashMap.get("IS_LOCK");
            String chkoutTargetPath = (String) inputHashMap.get("CHKOUT_TARGET_PATH");
            String useComCrypt = StringHelper.evl(inputHashMap.get("USE_COM_CRYPT"), "Y");
            
            // CHECKIN_SIZE must be a numeric String; it sets the batch size for every addBatch
            // call below.
            int checkInSize = Integer.parseInt((String) inputHashMap.get("CHECKIN_SIZE"));

            checkInHash = inputHashMap;

            // Reads the latest "D" row without loading the file; isSourceInclude 0 skips
            // getVersionFile.
            HashMap lastMap = findLastVersion(commonDAO, "D", 0, checkInHash);
            version = lastMap.get("VERSION_ID").toString();
            devVersion = lastMap.get("DEV_VERSION_ID").toString();

            devVersion = AdaptorFactory.getInstance().getVersion().getDevVersion(devVersion);

            devRepositoryFilePath = PathHelper.getDevLastestFilePath(lastMap);
            // The versioned file is named after the latest file. If VERSION_ID is 2 and
            // getDevVersion returns "4", the name is the latest path followed by ".2.4".
            versionFilePath = devRepositoryFilePath + "." + version + "." + devVersion;

            checkInHash.put("VERSION_ID", String.valueOf(version));
            checkInHash.put("DEV_VERSION_ID", String.valueOf(devVersion));
            checkInHash.put("CHECKIN_DT", currentDateTime);
            // IS_LOCK is "N" while the three statements are queued and goes back to the caller's
            // value at 536, before the file save and the isCR steps.
            checkInHash.put("IS_LOCK", "N");
            checkInHash.put("IS_LAST", "Y");

            // VUID is the latest row's VUID plus one, so 7 becomes 8; the latest row must carry a
            // BigDecimal VUID.
            BigDecimal vuid = ((BigDecimal) lastMap.get("VUID")).add(new BigDecimal(1));
            checkInHash.put("VUID", vuid);

            commonDAO.addBatch("cf.resoruces.DevVersionDAO.updateIsLast", checkInHash, checkInSize);
            // The comment is cut to at most 990 bytes after updateIsLast is queued and before the
            // insert that stores it.
            checkInHash.put("CHECKIN_COMMENT", StringUtil.getStringByLimitByte(StringHelper.evl(checkInHash.get("CHECKIN_COMMENT"), ""), 990));
            commonDAO.addBatch("cf.resoruces.DevVersionDAO.insert", checkInHash, checkInSize);
            commonDAO.addBatch("cf.resources.adaptor.default.checkIn", checkInHash, checkInSize);
            checkInHash.put("IS_LOCK", isLock);

            // The files are written after the statements are queued. A write failure propagates
            // with those statements queued but not run by this method.
            source = saveCheckIn4DevFile(commonDAO, checkInHash, devRepositoryFilePath, versionFilePath);

            if(isCR) {
                // The history row is type "I" with its own timestamp, taken separately from
                // CHECKIN_DT.
                checkInHash.put("CHECKOUTIN_TYPE", "I");
                checkInHash.put("CHECKOUTIN_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
                commonDAO.addBatch("cf.resources.adaptor.default.insertCheckOutHistory", checkInHash, checkInSize);
                
                // With the flag "Y", a check-out with the instance id is queued. Otherwise unlock
                // runs at once through executeUpdate, unlike the batched statements.
                if ("Y".equals(getChkoutAfterCheckin())) {  
                    commonDAO.addBatch("cf.resources.adaptor.default.checkOutWithInstId", checkInHash, checkInSize);                                        
                } else {
                    unlock(commonDAO, checkInHash);
                }
            } 

            // The result is a new map; the version numbers are BigDecimal, while the same keys in
            // checkInHash hold Strings.
            HashMap returnHash = new HashMap();
            returnHash.put("USER_ID", userId);
            returnHash.put("RES_ID", resId);
            returnHash.put("VERSION_ID", new BigDecimal(version));
            returnHash.put("DEV_VERSION_ID", new BigDecimal(devVersion));
            returnHash.put("VUID", vuid);

            returnHash.put("RES_PATH", lastMap.get("RES_PATH"));
            returnHash.put("RES_NAME", lastMap.get("RES_NAME"));
            returnHash.put("COLLECT_ID", lastMap.get("COLLECT_ID"));
            returnHash.put("FILE_SOURCE", source);
            returnHash.put("CHG_TYPE", checkInHash.get("CHG_TYPE"));
            returnHash.put("TASK_ID", StringHelper.evl(checkInHash.get("TASK_ID"), ""));
            returnHash.put("CHKOUT_TARGET_PATH", StringHelper.evl(chkoutTargetPath, ""));
            returnHash.put("CHKOUT_AFTER_CHKIN", getChkoutAfterCheckin());

            // The hook gets the caller's map with every key set above, not returnHash.
            onAfterCheckIn4Dev(commonDAO, checkInHash);

            return returnHash;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 체크인 수행 후 수행되는 이벤트이다. <br/>
     * 
     * @param commonDAO
     * @param returnHash
     * @throws Exception
     */
    protected void onAfterCheckIn4Dev(CommonDAO commonDAO, HashMap returnHash) throws Exception {

    }

    /**
     * RESOURCE소스를 개발 저장소에 저장한다.
     * 
     * @param commonDAO
     * @param inputHashMap
     * @param devRepositoryFilePath
     * @param versionFilePath
     * @return
     * @throws Exception
     */
    protected byte[] saveCheckIn4DevFile(CommonDAO commonDAO, HashMap inputHashMap, String devRepositoryFilePath, String versionFilePath) throws Exception {
        // An absent USE_COM_CRYPT counts as "Y". Only an explicit "N" writes CHECKIN_SOURCE
        // unchanged; any other value archives it under RES_ID and then encrypts it.
        String useComCrypt = StringHelper.evl(inputHashMap.get("USE_COM_CRYPT"), "Y");
        String resId = inputHashMap.get("RES_ID").toString();
        byte[] source = (byte[]) inputHashMap.get("CHECKIN_SOURCE");
        if (!"N".equals(useComCrypt)) {
            source = ResourceArchiveHelper.archiveResource(source, resId);

            Crypt crypt = new Crypt();
            source = crypt.encrypt(source);
        }

        // The same bytes go to both paths; the method returns them in the form written, encrypted
        // when encryption applied.
        FileManager.createFile(source, devRepositoryFilePath);

        FileManager.createFile(source, versionFilePath);

        return source;
    }

    @Override
    public HashMap checkInForReal(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
        try {
            byte[] source = null;
            String version = "0";
            String devVersion = "0";
            String devRepositoryFilePath = null;
            String versionFilePath = null;
            String devVersionFilePath = null;

            HashMap checkInHash = null;

            String currentDateTime = DateHelper.currentTime("yyyyMMddHHmmss");
            String userId = inputHashMap.get("USER_ID").toString();
            String resId = (String) inputHashMap.get("RES_ID");

            int checkInSize = Integer.parseInt((String) inputHashMap.get("CHECKIN_SIZE"));
            checkInHash = inputHashMap;

            HashMap currentMap = inputHashMap;
            devRepositoryFilePath = PathHelper.getDevLastestFilePath(currentMap);

            version = currentMap.get("VERSION_ID").toString();
            devVersion = currentMap.get("DEV_VERSION_ID").toString();

            // The incoming numbers are kept before 654 overwrites VERSION_ID and DEV_VERSION_ID,
            // so they can be stored as the applied version.
            Object oldVersion = currentMap.get("VERSION_ID");
            Object oldDevVersion = currentMap.get("DEV_VERSION_ID");
            devVersionFilePath = devRepositoryFilePath + "." + version + "." + devVersion;

            // Runs while the map still holds the incoming version keys. The bytes are the stored
            // file form, so no archive or encryption step follows.
            source = getVersionFile(commonDAO, currentMap);

            HashMap versionMap = findLastMajorVersion(commonDAO, currentMap);

            version = versionMap.get("VERSION_ID").toString();
            // The new major number comes from the highest major row passed through getVersion;
            // findLastMajorVersion must find a row, or VERSION_ID is null here.
            version = AdaptorFactory.getInstance().getVersion().getVersion(version);
            devVersion = "0";

            versionFilePath = devRepositoryFilePath + "." + version + "." + "0";

            checkInHash.put("VERSION_ID", String.valueOf(version));
            checkInHash.put("DEV_VERSION_ID", String.valueOf(devVersion));
            checkInHash.put("CHECKIN_DT", currentDateTime);
            checkInHash.put("IS_LOCK", "N");
            checkInHash.put("IS_LAST", "Y");
            checkInHash.put("USER_ID", currentMap.get("USER_ID"));

            checkInHash.put("APPLY_VERSION_ID", oldVersion);
            checkInHash.put("APPLY_DEV_VERSION_ID", oldDevVersion);

            // The file is written before VUID and the statements are set up, using the new
            // VERSION_ID and DEV_VERSION_ID just placed in the map.
            saveCheckIn4RealFile(commonDAO, source, devRepositoryFilePath, checkInHash);

            BigDecimal vuid = ((BigDecimal) versionMap.get("VUID")).add(new BigDecimal(1));
            checkInHash.put("VUID", vuid);

            commonDAO.addBatch("cf.resoruces.DevVersionDAO.updateIsLast", checkInHash, checkInSize);
            checkInHash.put("CHECKIN_COMMENT", StringUtil.getStringByLimitByte(StringHelper.evl(checkInHash.get("CHECKIN_COMMENT"), ""), 990));
            commonDAO.addBatch("cf.resoruces.DevVersionDAO.insert", checkInHash, checkInSize);

            // The update is queued with IS_LAST "N" and the insert with IS_LAST "Y"; both keep
            // IS_APPLY "Y".
            checkInHash.put("IS_APPLY", "Y");
            checkInHash.put("IS_LAST", "N");
            commonDAO.addBatch("cf.resources.ResourceService.deploy.version.update", checkInHash, checkInSize);

            checkInHash.put("IS_APPLY", "Y");
            checkInHash.put("IS_LAST", "Y");

            commonDAO.addBatch("cf.resources.ResourceService.deploy.version.insert", checkInHash, checkInSize);
            commonDAO.addBatch("cf.resources.adaptor.default.checkIn", checkInHash, checkInSize);
            // Runs at once, while the statements above are only queued.
            unlock(commonDAO, checkInHash);

            HashMap returnHash = new HashMap();
            returnHash.put("USER_ID", userId);
            returnHash.put("RES_ID", resId);
            returnHash.put("VERSION_ID", new BigDecimal(version));
            returnHash.put("DEV_VERSION_ID", new BigDecimal(devVersion));
            returnHash.put("VUID", vuid);
            returnHash.put("RES_PATH", currentMap.get("RES_PATH"));
            returnHash.put("RES_NAME", currentMap.get("RES_NAME"));
            returnHash.put("COLLECT_ID", currentMap.get("COLLECT_ID"));
            returnHash.put("FILE_SOURCE", source);
            returnHash.put("CHG_TYPE", checkInHash.get("CHG_TYPE"));

            // The hook gets the caller's map, which now holds the new version keys.
            onAfterCheckIn4Real(commonDAO, checkInHash);

            return returnHash;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * RESOURCE소스를 개발 저장소에 저장한다.
     * 
     * @param commonDAO
     * @param source
     * @param devRepositoryFilePath
     * @param checkInHash
     * @throws Exception
     */
    protected void saveCheckIn4RealFile(CommonDAO commonDAO, byte[] source, String devRepositoryFilePath, HashMap checkInHash) throws Exception {

        // Builds the path from the map's new keys, so major 3 with dev 0 gives the dev path
        // followed by ".3.0". Only the versioned file is written.
        String version = checkInHash.get("VERSION_ID").toString();
        String devVersion = checkInHash.get("DEV_VERSION_ID").toString();

        String versionFilePath = devRepositoryFilePath + "." + version + "." + devVersion;

        FileManager.createFile(source, versionFilePath);
    }

    /**
     * 체크인 수행 후 수행되는 이벤트이다. <br/>
     * 
     * @param commonDAO
     * @param returnHash
     * @throws Exception
     */
    protected void onAfterCheckIn4Real(CommonDAO commonDAO, HashMap returnHash) throws Exception {
    }

    @Override
    public void checkInForReal4RepoChange(CommonDAO commonDAO, HashMap inputHashMap, int checkInSize, boolean useComCrypt, String checkinDt, String majorVersion) throws Exception {
        try {
            byte[] source = null;
            String version = "0";
            String devVersion = "0";
            String devRepositoryFilePath = null;
            String versionFilePath = null;
            String devVersionFilePath = null;

            HashMap checkInHash = null;

            String userId = inputHashMap.get("USER_ID").toString();
            checkInHash = inputHashMap;

            source = FileManager.viewFile((String) inputHashMap.get("GETHER_SRC_PATH"));

            if (useComCrypt) {
                source = ResourceArchiveHelper.archiveResource(source, inputHashMap.get("SRC_ID").toString());
                Crypt crypt = new Crypt();
                source = crypt.encrypt(source);
            }

            HashMap currentMap = inputHashMap;
            devRepositoryFilePath = PathHelper.getDevLastestFilePath(currentMap);

            HashMap versionMap = findLastMajorVersion(commonDAO, currentMap);
            // A given majorVersion is used as-is. Only when it is null is the number derived from
            // the highest major row through getVersion.
            if (majorVersion == null) {
                version = versionMap.get("VERSION_ID").toString();
                version = AdaptorFactory.getInstance().getVersion().getVersion(version);
            } else {
                version = majorVersion;
            }

            devVersion = "0";

            versionFilePath = devRepositoryFilePath + "." + version + "." + "0";

            checkInHash.put("VERSION_ID", String.valueOf(version));
            checkInHash.put("DEV_VERSION_ID", String.valueOf(devVersion));
            checkInHash.put("CHECKIN_DT", checkinDt);
            checkInHash.put("IS_LOCK", "N");
            checkInHash.put("IS_LAST", "Y");
            checkInHash.put("USER_ID", currentMap.get("USER_ID"));

            checkInHash.put("APPLY_VERSION_ID", version);
            checkInHash.put("APPLY_DEV_VERSION_ID", devVersion);
            // DEV_VERSION_ID is first set as the String "0" and is then replaced by BigDecimal 0
            // before any statement is queued.
            checkInHash.put("DEV_VERSION_ID", new BigDecimal(devVersion));

            FileManager.createFile(source, versionFilePath);
            FileManager.createFile(source, devRepositoryFilePath);

            BigDecimal vuid = (BigDecimal) versionMap.get("VUID");
            // VUID is the highest major row's VUID plus one, and that row must exist.
            checkInHash.put("VUID", vuid.add(new BigDecimal(1)));

            commonDAO.addBatch("cf.resoruces.DevVersionDAO.updateIsLast", checkInHash, checkInSize);
            commonDAO.addBatch("cf.resoruces.DevVersionDAO.insert", checkInHash, checkInSize);

            checkInHash.put("IS_APPLY", "Y");
            checkInHash.put("IS_LAST", "N");
            commonDAO.addBatch("cf.resources.ResourceService.deploy.version.update", checkInHash, checkInSize);

            checkInHash.put("IS_APPLY", "Y");
            checkInHash.put("IS_LAST", "Y");
            commonDAO.addBatch("cf.resources.ResourceService.deploy.version.insert", checkInHash, checkInSize);

        } catch (OutOfMemoryError e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public HashMap isCheckOut(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
        CacheResultSet crset = null;

        try {
            return DBHelper.cacheResultSet2HashMap(CFFieldCipherHelper.getCacheResultSet(commonDAO.executeQuery("cf.resources.adaptor.default.isCheckOut", inputHashMap)));

        } catch (Exception e) {
            throw e;

        } finally {
            DBHelper.release(crset);
        }
    }

    @Override
    public HashMap checkOut(CommonDAO commonDAO, HashMap inputHashMap, boolean canNotCheckOut) throws Exception {
        return checkOut(commonDAO, inputHashMap, canNotCheckOut, getCheckOutVersionType(), 0);
    }
    
    @Override
    public HashMap checkOut(CommonDAO commonDAO, HashMap inputHashMap, boolean canNotCheckOut, String versionType, int versionDescSeq) throws Exception {

        try {
            // CHECKOUT_SIZE must be a numeric String; it sets the batch size for the queued
            // statements.
            int checkOutSize = Integer.parseInt((String) inputHashMap.get("CHECKOUT_SIZE"));
            HashMap lastMap = findLastVersion(commonDAO, versionType, 0, inputHashMap, versionDescSeq);

            // Resolves IS_LOCK. A row IS_LOCK of "N" sets it to "N". A row PARALLEL_YN of "N" then
            // forces "Y". Otherwise an empty or null value takes the row's IS_LOCK. So a caller
            // "Y" with row "N" and parallel allowed ends "N", and any value with PARALLEL_YN "N"
            // ends "Y".
            if ("N".equals(lastMap.get("IS_LOCK")))
                inputHashMap.put("IS_LOCK", "N");

            if ("N".equals(lastMap.get("PARALLEL_YN"))) {
                inputHashMap.put("IS_LOCK", "Y");
            } else if ("".equals(inputHashMap.get("IS_LOCK")) || inputHashMap.get("IS_LOCK") == null) {
                inputHashMap.put("IS_LOCK", lastMap.get("IS_LOCK"));
            }

            inputHashMap.put("CHECKBOX_ACCESS", "Y");
            inputHashMap.put("COLLECT_ID", lastMap.get("COLLECT_ID"));
            inputHashMap.put("COLLECT_NAME", lastMap.get("COLLECT_NAME"));
            inputHashMap.put("RES_PATH", lastMap.get("RES_PATH"));
            inputHashMap.put("RES_NAME", lastMap.get("RES_NAME"));
            inputHashMap.put("VERSION_ID", lastMap.get("VERSION_ID"));
            inputHashMap.put("DEV_VERSION_ID", lastMap.get("DEV_VERSION_ID"));
            inputHashMap.put("RELATE_RES_AUTO_LOCK", lastMap.get("RELATE_RES_AUTO_LOCK"));
            inputHashMap.put("REP_CD1", lastMap.get("REP_CD1"));
            inputHashMap.put("MESSAGE", lastMap.get("MESSAGE"));
            inputHashMap.put("CHECK_SUM", lastMap.get("CHECK_SUM"));
            inputHashMap.put("VUID", lastMap.get("VUID"));

            // An absent INST_ID becomes "", which picks the plain checkOut statement below.
            String instId = StringHelper.evl(inputHashMap.get("INST_ID"), "");
            if (!canNotCheckOut) {

                commonDAO.addBatch("cf.resources.ResourceManager.delLastVersionLog", inputHashMap, checkOutSize);

                if (StringHelper.isNull(instId)) {                
                    commonDAO.addBatch("cf.resources.adaptor.default.checkOut", inputHashMap, checkOutSize);
                } else {
                    commonDAO.addBatch("cf.resources.adaptor.default.checkOutWithInstId", inputHashMap, checkOutSize);
                }

                // unlock always runs, and lock follows only when IS_LOCK is "Y"; both run at once,
                // while the check-out and history statements are only queued.
                if ("Y".equals((String) inputHashMap.get("IS_LOCK"))) {
                    unlock(commonDAO, inputHashMap);
                    lock(commonDAO, inputHashMap);
                } else {
                    unlock(commonDAO, inputHashMap);
                }

                inputHashMap.put("COMPLETE_TYPE", "CHK_OUT");
                inputHashMap.put("LAST_ACTION", UserActionType.CHECKOUT.getValue());
                CFAppInit.getResourceManager().updateCompleteType(commonDAO, inputHashMap);
                // The display name is looked up in code group C000 for LANG_CD. LAST_ACTION is
                // then removed, so only the name stays in the returned map.
                inputHashMap.put("LAST_ACTION_NM", CodeHandler.getInstance().getCodeValue("C000", (String) inputHashMap.get("LAST_ACTION"), (String) inputHashMap.get("LANG_CD")));
                inputHashMap.remove("LAST_ACTION");

                // The history row is type "O".
                inputHashMap.put("CHECKOUTIN_TYPE", "O");
                inputHashMap.put("CHECKOUTIN_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
                commonDAO.addBatch("cf.resources.adaptor.default.insertCheckOutHistory", inputHashMap, checkOutSize);
                onAfterCheckOut(commonDAO, inputHashMap);
            } else {
                // Records the last action only; LAST_ACTION is removed afterwards, as on the other
                // branch.
                inputHashMap.put("LAST_ACTION", UserActionType.CHECKOUT.getValue());
                CFAppInit.getResourceManager().updateLastAction(commonDAO, inputHashMap);
                inputHashMap.remove("LAST_ACTION");
            }

            return inputHashMap;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 체크아웃 이후 호출됨.
     * 
     * @param commonDAO
     * @param inputHashMap
     * @throws Exception
     */
    protected void onAfterCheckOut(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
    }

    @Override
    public HashMap discard(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
        try {
            lock(commonDAO, inputHashMap);

            inputHashMap.put("COMPLETE_TYPE", "DISCARD");
            inputHashMap.put("CHG_TYPE", "D");
            inputHashMap.put("LAST_ACTION", UserActionType.DISCARD.getValue());

            inputHashMap.put("UPLOAD_DT", "");
            inputHashMap.put("VERSION_ID", "");
            inputHashMap.put("DEV_VERSION_ID", "");

            commonDAO.executeUpdate("cf.resources.ResourceManager.updateCheckInResourceToInstance", inputHashMap);

            CFAppInit.getResourceManager().updateChgType(commonDAO, inputHashMap);

            inputHashMap.put("LAST_ACTION_NM", CodeHandler.getInstance().getCodeValue("C000", (String) inputHashMap.get("LAST_ACTION"), (String) inputHashMap.get("LANG_CD")));
            inputHashMap.remove("LAST_ACTION");

            inputHashMap.put("CHECKOUTIN_TYPE", "P");
            inputHashMap.put("CHECKOUTIN_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
            commonDAO.executeUpdate("cf.resources.adaptor.default.insertCheckOutHistory", inputHashMap);

            return inputHashMap;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public HashMap findLastVersionInfo(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
        ResultSet rset = null;

        try {
            inputHashMap.put("IS_LAST", "Y");

            if (inputHashMap.get("SRC_ID") == null)
                inputHashMap.put("SRC_ID", inputHashMap.get("RES_ID"));

            String versionType = StringHelper.evl(inputHashMap.get("VERSION_TYPE"), "D");

            if ("O".equals(versionType)) {
                rset = commonDAO.executeRepeatQuery("cf.resources.adaptor.default.findLastRealVersion", inputHashMap);
            } else if (!"D".equals(versionType)) {
                rset = commonDAO.executeRepeatQuery("cf.resources.adaptor.default.findLastVersionView", inputHashMap);
            }

            // A query that ran here and returned no row falls back to the plain last-version
            // query; the "D" type always takes that path.
            boolean found = rset != null && rset.next();
            if (!found) {
                if (rset != null) {
                    rset.close();
                }
                rset = commonDAO.executeRepeatQuery("cf.resources.adaptor.default.findLastVersion", inputHashMap);
                found = rset.next();
            }

            // The row is copied with DBUtil.toMap and then passed through CFFieldCipherHelper;
            // with no row even after the fallback, VersionNotFoundException is thrown.
            HashMap lastVersionMap = null;
            if (found) {
                lastVersionMap = new HashMap();
                DBUtil.toMap(lastVersionMap, rset);
                lastVersionMap = (HashMap) CFFieldCipherHelper.getMap(lastVersionMap);
            } else {
                throw new VersionNotFoundException();
            }

            return lastVersionMap;
        } catch (Exception e) {
            throw e;
        } finally {
            if (rset != null) {
                try {
                    rset.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public HashMap findVersionInfo(CommonDAO commonDAO, HashMap inputHashMap) throws Exception {
        CacheResultSet crset = null;
        try {
            crset = commonDAO.executeQuery("cf.resources.adaptor.default.findVersion", inputHashMap);

            HashMap versionMap = null;
            if (crset.next()) {
                versionMap = (HashMap) crset.getMap();
            }

            return versionMap;
        } catch (Exception e) {
            throw e;
        } finally {
            if (crset != null) {
                try {
                    crset.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void setCheckOutVersionType(String versionType) {
        this.checkOutVersionType = versionType;
        
    }

    @Override
    public void makeInitialResourceVersion(CommonDAO commonDAO, byte[] sourceByte, HashMap baselineHash, ResourceBean bean, int batchSize) throws Exception {       
        try {
            makeInitialResourceVersion(commonDAO, sourceByte, baselineHash, bean.getUserId(), bean.getChangeComment(), batchSize, bean.getUseComCrypt(), bean.getCommitId());

        } catch (Exception e) {
            throw e;
        }       
    }

    
    /**
     * Writes the first version of a resource. It queues the deploy-version and dev-version inserts
     * with IS_APPLY and IS_LAST "Y", saves the bytes through saveCheckIn4DevFile and calls
     * onAfterCheckIn4Dev. baselineHash must already carry the keys PathHelper and the inserts
     * need, and it keeps every key set here.
     */
    private void makeInitialResourceVersion(CommonDAO commonDAO, byte[] sourceByte, HashMap baselineHash, BigDecimal userId, String baselineDesc, int batchSize, String useComCrypt, String commitId) throws Exception {
        try {
            String devVersionFilePath = PathHelper.getDevLastestFilePath(baselineHash);            
            String devLastestFilePath = PathHelper.getDevRepositoryFilePath(baselineHash);            
            
            baselineHash.put("IS_APPLY", "Y");
            baselineHash.put("IS_LAST", "Y");
            baselineHash.put("USER_ID", userId);
            baselineHash.put("CHECKIN_COMMENT", baselineDesc);
            baselineHash.put("USE_COM_CRYPT", useComCrypt);
            baselineHash.put("CHECKIN_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
            baselineHash.put("COMMIT_ID", commitId);  
            commonDAO.addBatch("cf.resources.ResourceService.deploy.version.insert", baselineHash, batchSize);
            
            // The comment is cut to 990 bytes only after the deploy-version insert is queued and
            // before the dev-version insert.
            baselineHash.put("CHECKIN_COMMENT", StringUtil.getStringByLimitByte(StringHelper.evl(baselineHash.get("CHECKIN_COMMENT"), ""), 990));
            commonDAO.addBatch("cf.resources.ResourceService.dev.version.insert", baselineHash, batchSize);

            byte[] source = sourceByte;
            // CHECKIN_SOURCE holds the bytes that saveCheckIn4DevFile reads. USE_COM_CRYPT from
            // the bean decides whether they are archived and encrypted ("N" keeps them unchanged).
            baselineHash.put("CHECKIN_SOURCE", source);
                    
            // The latest-file path goes in the first path slot and the repository path in the
            // second; both get the same bytes.
            saveCheckIn4DevFile(commonDAO, baselineHash, devVersionFilePath, devLastestFilePath);
            onAfterCheckIn4Dev(commonDAO, baselineHash);
            
        } catch (Exception e) {
            throw e;
        }           
    }
    
    @Override
    public void checkOutNLockByOption(CommonDAO commonDAO, ResourceBean bean, BigDecimal instId, BigDecimal userId) throws Exception {
        try {                 
            HashMap map = bean.toHashMap();
            
            if ("Y".equals(bean.getIsCheckouted())) {  
                map.put("INST_ID", instId);
                map.put("USER_ID", userId);                 
                // The version numbers are passed as Strings built from the bean's values.
                map.put("VERSION_ID", String.valueOf(bean.getVersionId()));
                map.put("DEV_VERSION_ID", String.valueOf(bean.getDevVersionId()));  
                commonDAO.executeUpdate("cf.resources.adaptor.default.checkOutWithInstId", map);
                
                map.put("CHECKOUTIN_TYPE", "O");
                map.put("CHECKOUTIN_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
                commonDAO.executeUpdate("cf.resources.adaptor.default.insertCheckOutHistory", map);
            } 
            
            if ("Y".equals(bean.getIsLock()) && "Y".equals(getChkoutAfterCheckin())) {
                lock(commonDAO, map);
            }
        } catch (Exception e) {
            throw e;
        }       
    }

    @Override
    public int deleteVersion(CommonDAO commonDAO, HashMap inHash) throws Exception {
        commonDAO.executeUpdate("cf.resoruces.DevVersionDAO.delete", inHash);
        commonDAO.executeUpdate("cf.resoruces.DevVersionDAO.updateIsLast", inHash);        
        return commonDAO.executeUpdate("cf.resoruces.DevVersionDAO.updateIsLast.ByMaxVersion", inHash);
    }
}
