/*
 * Holds the state of one resource during a repository operation and turns it into a result map or
 * a one-row result set. Most setters store the value in a field and also copy it into the shared
 * result map under an upper-case key, so the map holds only keys whose setters were called, each
 * with its latest value. Some setters, such as setCheckSumYn, setLocalFullPath, the
 * parent-resource setters, setIsLock, setGroupId and setImportType, store only the field and never
 * reach the map. toHashMap adds three derived keys (RESULT, IS_LOCK, CHG_TYPE) at call time, and
 * toCacheResultSet builds on that map, so either can be called after any mix of setters.
 */
package com.ellenix.cf.rt.resources.run;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jspeed.base.jdbc.CacheResultSet;

public class ResourceBean {

    /**
     * Error code strings; passing any non-null code to setErrCode makes toHashMap report RESULT as
     * F instead of S.
     */
    public static String ERR_VERSION_CONFLICT    = "IS_VERSION_CONFLICT";
    public static String ERR_NEW_RESOURCE        = "FAIL_NEW_RESOURCE";
    public static String ERR_NOT_CHECKIN         = "NOT_CHECKIN";
    public static String ERR_NOT_SAME_USER       = "NOT_SAME_USER";
    public static String ERR_SAME_SOURCE         = "SAME_SOURCE";
    public static String ERR_ETC                 = "ERR_ETC"; 
    public static String ERR_NEW_ARTIFACT        = "ERR_NEW_ARTIFACT";
    public static String ERR_FILE_NOT_FOUND      = "ERR_FILE_NOT_FOUND";

    
    String   resId;
    String   chgType;
    String   resPath;
    String   resName;
    String   parResPath;
    String   parResId;
    String   repType;
    BigDecimal vuid;
    String   isCheckouted;
    String   parResName;
    String   localFullPath;
    BigDecimal userId;
    String   importType;
    String   message;
    String   isLocks;
    String   isMerged;
    String   mergedVersionId;
    String   mergedDevVersionId;
    String   conflictVersionId;
    String   conflictDevVersionId;
    String   conflictVuid;
    String   conflictCheckSum;
    String   collectId;
    String   repTypeCd;
    BigDecimal versionId;
    String   bizId;
    String   parCollectId;
    
    byte[]   source;
    /**
     * Filled by the setters and returned as this same instance by toHashMap, so anything a caller
     * puts into or removes from the returned map changes what the bean reports next.
     */
    HashMap  result =  new HashMap();
    String   deployUnitId;
    String   deploySpath;
    String   checkSum;
    String   checkSumYn;
    String   errCode;
    HashMap  extraInfo;
    ConnectInfoBean connectInfoForNew;
    BigDecimal     instId;
    String   changeComment;
    boolean  isAccess;
    String   commitId;
    String   lockType; 
    String   useComCrypt;
    
    String   groupId;
    BigDecimal devVersionId;

    
    public HashMap getExtraInfo() {
        return extraInfo;
    }
    /**
     * Every entry is copied into the result map, replacing keys already set there, and later
     * setters can in turn replace keys that came from extraInfo; a null argument makes
     * HashMap.putAll throw a NullPointerException.
     */
    public void setExtraInfo(HashMap extraInfo) {
        this.extraInfo = extraInfo;
        result.putAll(extraInfo);
    }
    public String getErrCode() {
        return errCode;
    }
    /**
     * Stored as ERR_CODE, and toHashMap derives RESULT from it: F when the code is non-null, S
     * when it is null.
     */
    public void setErrCode(String errCode) {
        this.errCode = errCode;
        result.put("ERR_CODE", errCode);
    }
    public String getResId() {
        return resId;
    }
    public void setResId(String resId) {
        this.resId = resId;
        result.put("RES_ID", getResId());
    }
    /**
     * @return the checkSumYn
     */
    public String getCheckSumYn() {
        return checkSumYn;
    }
    /**
     * @param checkSumYn the checkSumYn to set
     */
    public void setCheckSumYn(String checkSumYn) {
        // Only the field is set; no CHECK_SUM_YN key is written to the result map.
        this.checkSumYn = checkSumYn;
    }
    /**
     * @return the checkSum
     */
    public String getCheckSum() {
        return checkSum;
    }
    /**
     * @param checkSum the checkSum to set
     */
    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
        result.put("CHECK_SUM", checkSum);
    }
    /**
     * When no change type was set, it is derived from resId and cached: a null, empty or
     * minus-prefixed id gives N, any other gives M. For example resId "-12" gives N and "305"
     * gives M. Because the value is cached, a later setResId does not change it unless
     * setChgType(null) clears it first.
     */
    public String getChgType() {
        if (chgType == null){
            if (resId == null || "".equals(resId) || resId.startsWith("-")){
                chgType = "N";
            }else{
                chgType = "M";
            }
        }
        return chgType;
    }
    public void setChgType(String chgType) {
        this.chgType = chgType;
    }
    public String getResPath() {
        return resPath;
    }
    public void setResPath(String resPath) {
        this.resPath = resPath;
        result.put("RES_PATH", getResPath());
    }
    /**
     * Writes only the ORG_RES_PATH map key; no field or getter keeps this value, and resPath is
     * not touched.
     */
    public void setOrgResPath(String resPath) {
      result.put("ORG_RES_PATH", resPath);
  }
    public String getResName() {
        return resName;
    }
    public void setResName(String resName) {
        this.resName = resName;
        result.put("RES_NAME", getResName());
    }
    
    public String getLocalFullPath() {
        return localFullPath;
    }
    public void setLocalFullPath(String localFullPath) {
        this.localFullPath = localFullPath;
    }
    /**
     * Null or empty gives N, so the IS_LOCK key that toHashMap writes is never null or empty.
     */
    public String getIsLock() {
        if (isLocks == null || "".equals(isLocks)){
            return "N";
        }
        return isLocks;
    }
    public ConnectInfoBean getConnectInfoForNew() {
        return connectInfoForNew;
    }
    public void setConnectInfoForNew(ConnectInfoBean connectInfoForNew) {
        this.connectInfoForNew = connectInfoForNew;
        // A null bean is stored but adds nothing to the map; otherwise all its entries are merged
        // in, replacing keys of the same name.
        if (connectInfoForNew != null)
            result.putAll(connectInfoForNew.toHashMap());
    }
    public void setIsLock(String isLocks) {
        // Field only; the value reaches the map solely through toHashMap, as IS_LOCK.
        this.isLocks = isLocks;
    }
    public String getIsMerged() {
        return isMerged;
    }
    public void setIsMerged(String isMerged) {
        this.isMerged = isMerged;
    }
    public String getMergedVersionId() {
        return mergedVersionId;
    }
    public void setMergedVersionId(String mergedVersionId) {
        this.mergedVersionId = mergedVersionId;
    }
    public String getMergedDevVersionId() {
        return mergedDevVersionId;
    }
    public void setMergedDevVersionId(String mergedDevVersionId) {
        this.mergedDevVersionId = mergedDevVersionId;
    }
    
    public String getConflictVersionId() {
        return conflictVersionId;
    }
    
    public void setConflictVersionId(String conflictVersionId) {
        this.conflictVersionId = conflictVersionId;
        result.put("CONFLICT_VERSION_ID", conflictVersionId);
    }
    
    
    public String getConflictDevVersionId() {
        return conflictDevVersionId;
    }
    
    public void setConflictDevVersionId(String conflictDevVersionId) {
        this.conflictDevVersionId = conflictDevVersionId;
        result.put("CONFLICT_DEV_VERSION_ID", conflictDevVersionId);
    }
    
    public void setConflictVuid(String conflictVuid) {
      this.conflictVuid = conflictVuid;
        result.put("CONFLICT_VUID", conflictVuid);
    }

    /**
     * The parameter goes to conflictCheckSum and CONFLICT_CHECK_SUM, not to checkSum.
     */
    public void setConflictCheckSum(String checkSum) {
        this.conflictCheckSum = checkSum;
        result.put("CONFLICT_CHECK_SUM", checkSum);
    }
    
    public byte[] getSource() {
        return source;
    }
    public void setSource(byte[] source) {
        // The array reference itself is kept in both the field and FILE_SOURCE, so writes to the
        // caller's array show up in both.
        this.source = source;
        result.put("FILE_SOURCE", source);
        
    }
    
    public String getIsCheckouted() {
        return isCheckouted;
    }
    public void setIsCheckouted(String isCheckouted) {
        this.isCheckouted = isCheckouted;
        result.put("IS_CHECKOUTED", isCheckouted);
    }

    public BigDecimal getVuid() {
		return vuid;
	}
	public void setVuid(BigDecimal vuid) {
		this.vuid = vuid;
		 result.put("VUID", vuid);
	}
	public String getRepType() {
        return repType;
    }
    public void setRepType(String repType) {
        this.repType = repType;
        result.put("REP_TYPE", repType);
    }
    public String getParResId() {
        return parResId;
    }
    public void setParResId(String parResId) {
        this.parResId = parResId;
    }
    public String getParResPath() {
        return parResPath;
    }
    public void setParResPath(String parResPath) {
        this.parResPath = parResPath;
    }
    public String getParResName() {
        return parResName;
    }
    public void setParResName(String parResName) {
        this.parResName = parResName;
    }
    /**
     * @return the userId
     */
    public BigDecimal getUserId() {
        return userId;
    }
    /**
     * @param userId the userId to set
     */
    public void setUserId(String userId) {
        // The string is parsed with new BigDecimal, so null throws a NullPointerException and a
        // non-numeric or space-padded value such as " 7" throws a NumberFormatException before
        // anything is stored.
        setUserId(new BigDecimal(userId));
    }
    public void setUserId(BigDecimal userId) {
        this.userId = userId;
        result.put("USER_ID", getUserId());
    }
    public BigDecimal getInstId() {
        return instId;
    }
    public void setInstId(BigDecimal instId) {
        this.instId = instId;
        result.put("INST_ID", getInstId());
    }
    public void setInstId(String instId) {
        // Parsed like setUserId(String): null or non-numeric input throws and nothing is stored.
        setInstId(new BigDecimal(instId));
    }
    public String getChangeComment() {
        return changeComment;
    }
    public void setChangeComment(String changeComment) {
        this.changeComment = changeComment;
        // Mapped under CHECKIN_COMMENT, not a key named after the field.
        result.put("CHECKIN_COMMENT", getChangeComment());
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        result.put("MESSAGE", message);
        this.message = message;
    }
    public String getParCollectId() {
        return parCollectId;
    }
    public void setParCollectId(String parCollectId) {
        this.parCollectId = parCollectId;
    }
    public String getBizId() {
        return bizId;
    }
    public void setBizId(String bizId) {
        result.put("BIZ_ID", bizId);
        this.bizId = bizId;
    }
    public boolean isAccess() {
        return isAccess;
    }
    public void setAccess(boolean isAccess) {
        this.isAccess = isAccess;
        // The boolean is stored in the map as the string Y or N under CHECKBOX_ACCESS.
        result.put("CHECKBOX_ACCESS", isAccess?"Y":"N");
    }

    public BigDecimal getVersionId() {
        return versionId;
    }
    public void setVersionId(BigDecimal versionId) {
        this.versionId = versionId;
        result.put("VERSION_ID", getVersionId());
    }
    public BigDecimal getDevVersionId() {
        return devVersionId;
    }
    public void setDevVersionId(BigDecimal devVersionId) {
        this.devVersionId = devVersionId;
        result.put("DEV_VERSION_ID", getDevVersionId());
    }
    
    
    public String getCollectId() {
        return collectId;
    }
    public void setCollectId(String collectId) {
        this.collectId = collectId;
        result.put("COLLECT_ID", collectId);
    }
    
    public void setRepTypeCd(String repTypeCd) {
        this.repTypeCd = repTypeCd;
        result.put("REP_TYPE_CD", repTypeCd);
    }
    public String getRepTypeCd() {
        // Defaults to S only in this getter; when setRepTypeCd was never called, the map has no
        // REP_TYPE_CD key at all.
        return repTypeCd==null?"S":repTypeCd;
    }
    public String getDeployUnitId() {
        return deployUnitId;
    }
    public void setDeployUnitId(String deployUnitId) {
        this.deployUnitId = deployUnitId;
        result.put("DEPLOY_UNIT_ID", deployUnitId);
    }
    public String getDeploySpath() {
        return deploySpath;
    }
    public void setDeploySpath(String deploySpath) {
        this.deploySpath = deploySpath;
        result.put("DEPLOY_SPATH", deploySpath);
    }
    
    public String getGroupId() {
        return groupId;
    }
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    
    public HashMap toHashMap(){
        // The derived keys are recomputed and overwritten on every call, so they follow the latest
        // field values. For example, with errCode null, isLocks null and resId "-1", the map gets
        // RESULT S, IS_LOCK N and CHG_TYPE N.
        result.put("RESULT", getErrCode()==null?"S":"F");
        result.put("IS_LOCK", getIsLock());
        result.put("CHG_TYPE", getChgType());
        return result;
    }

    public CacheResultSet toCacheResultSet() throws Exception {
        // Builds a single-row set whose columns are the map keys. The column order follows HashMap
        // iteration order, not the order of the setter calls, and because names and values are
        // filled in the same loop index, fieldNames[i] always matches vals[i]. Null values stay
        // null in the row.
        HashMap resultMap = toHashMap();
        String[] fieldNames = new String[resultMap.size()];
        ArrayList data = new ArrayList();
        Object[] vals = new Object[resultMap.size()];
        int i = 0;
        for(Iterator it = resultMap.keySet().iterator(); it.hasNext();) {
            String field = (String)it.next();
            fieldNames[i] = field;
            vals[i] = resultMap.get(field);
            i++;
        }
        data.add(vals);
        return new CacheResultSet(fieldNames, data);
    }

    public String getImportType() {
        // Only null falls back to B; an empty string is returned as it is.
        if (importType == null){
            return "B";
        }
        return importType;
    }
    public void setImportType(String importType) {
        this.importType = importType;
    }
    
    /**
     * Kept only in the field and never written to the result map.
     */
    String   relatedResIds[];
    public String[] getRelatedResIds() {
        return relatedResIds;
    }
    public void setRelatedResIds(String[] relatedResIds) {
        this.relatedResIds = relatedResIds;
    }
    
    public void setUseComCrypt(String useComCrypt) {
      result.put("USE_COM_CRYPT", useComCrypt);
        this.useComCrypt = useComCrypt;
    }
    public String getUseComCrypt() {
        return useComCrypt;
    }

    
    public void setLockType(String lockType) {
        result.put("LOCK_TYPE", lockType);
        this.lockType = lockType;
    }
    public String getLockType() {
        return lockType;
    }
    public void setCommitId(String verGroup) {
        // The parameter value is stored both as commitId and under COMMIT_ID.
        result.put("COMMIT_ID", verGroup);
        commitId = verGroup;
    }

    public String getCommitId(){
        return commitId;
    }
}
