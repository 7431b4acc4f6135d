/*
 * Reports, for each requested resource, whether the user's checked-out version matches the latest
 * version. process reads USER_ID, an optional INST_ID and the RES_IDS array, and rejects a process
 * instance whose status is DELETED. It then asks the resource manager about each id and marks the
 * returned map with IS_SYNC and RES_ID. The result is an array with one map per id, in request
 * order. Any exception turns the whole call into a failed result.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.express.server.helper.MessageHelper;
import com.itplus.wf.work.ProcInstModel;
import com.itplus.wf.work.WorkService;

import java.util.HashMap;

import jspeed.base.util.StringHelper;

/**
 * <pre>
 * <FONT size=2>ResourceSyncCommand.java - 리소스들의 버전 동기화 여부 점검</FONT>
 * </pre>
 */
public class ResourceSyncCommand extends AbstractBaseCommand {
    /**
     * <FONT size=2> 소스</FONT>
     */
    byte[] source = null;

    /**
     * <pre>
     * businese method
     * </pre>
     *
     * @see com.ellenix.cf.daemon.cmd.AbstractBaseCommand.process()
     */
    public void process() {

        try {
            // Calling toString on a missing USER_ID throws, which lands in the catch and fails the
            // command.
            String userId = getValue("USER_ID").toString();
            String instId = null;
            if (getValue("INST_ID") != null) {
                instId = (String) getValue("INST_ID");
            }
            String locale = StringHelper.evl(getValue("LANG_TYPE"), ICFConstants.LOCALE);
            HashMap inHash = new HashMap();
            inHash.put("USER_ID", userId);
            // RES_IDS must be a String array. resultMap has the same length, so index i always
            // stays matched to resIds[i].
            String[] resIds = (String[]) getValue("RES_IDS");
            HashMap[] resultMap = new HashMap[resIds.length];
            IResourceManager resourceMgr = CFAppInit.getResourceManager();
            
            if (instId != null) {
                // INST_ID must parse as an int; otherwise NumberFormatException ends in a failed
                // result.
                ProcInstModel procModel = WorkService.getInstance().getProcInst(Integer.parseInt(instId));
                if("DELETED".equals(procModel.getInstStatusCd())){
                    // The message text is looked up by key B018 in the caller's locale.
                    throw new Exception(MessageHelper.getInstance().getMessage("B018", locale));
                }
            }
            boolean result = false;
            for (int i = 0; i < resIds.length; i++) {
                // The same inHash is reused, so RES_ID is overwritten on each iteration while
                // USER_ID stays.
                inHash.put("RES_ID", resIds[i]);
                result = false;
                resultMap[i] = resourceMgr.findCheckOutVersion(inHash);
                if (resultMap[i] != null && !resultMap[i].isEmpty()) {
                    String lastVer = StringHelper.evl(resultMap[i].get("LAST_VERSION"), "");
                    String checkVer = StringHelper.evl(resultMap[i].get("USER_VERSION"), "");
                    // A resource counts as in sync only when both versions are non-empty and
                    // equal. LAST_VERSION "3" with USER_VERSION "3" gives Y, "3" with "2" gives N,
                    // and a null on either side gives N.
                    if (lastVer.equals("") || checkVer.equals("") || !lastVer.equals(checkVer)) {
                        result = false;
                    } else {
                        result = true;
                    }
                    if (result) {
                        resultMap[i].put("IS_SYNC", "Y");
                        resultMap[i].put("RES_ID", resIds[i]);
                    } else {
                        resultMap[i].put("IS_SYNC", "N");
                        resultMap[i].put("RES_ID", resIds[i]);
                        // The normalized value is written back, so a null LAST_VERSION is returned
                        // as an empty string.
                        resultMap[i].put("LAST_VERSION", lastVer);
                        resultMap[i].put("CHECK_SUM", resultMap[i].get("CHECK_SUM"));
                        resultMap[i].put("VUID", resultMap[i].get("VUID"));
                        resultMap[i].put("VERSION_ID", resultMap[i].get("VERSION_ID"));
                        resultMap[i].put("DEV_VERSION_ID", resultMap[i].get("DEV_VERSION_ID"));
                    }
                } else {
                    // An empty map from the lookup is reused and a null one is replaced, so every
                    // slot holds a map.
                    if (resultMap[i] == null) {
                        resultMap[i] = new HashMap();
                    }
                    resultMap[i].put("IS_SYNC", "X"); // 사용자 Path에 리소스가 없는 경우
                    resultMap[i].put("RES_ID", resIds[i]);
                }
            }
            setResult(true, "Success", resultMap);
        } catch (Exception e) {
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * <pre>
     * setter of source
     * </pre>
     * @param source_file
     * @see com.ellenix.cf.daemon.cmd.IFileCommand#setFileSource(byte[])
     */
    public void setFileSource(byte[] source_file) {
        this.source = source_file;
    }

    /**
     * <pre>
     * getter of source
     * </pre>
     * @return source
     * @see com.ellenix.cf.daemon.cmd.IFileCommand#getFileSource()
     */
    public byte[] getFileSource() {
        return this.source;
    }
}
