/*
 * Looks up the latest version information of one resource and returns it as the command result.
 * process gathers USER_ID, RES_ID, a version type and an optional PJT_NAME into one map for the
 * resource manager's findLastVersionInfo. Every failure is reported through setResult with a
 * front-end message instead of being thrown. The source field is only stored and returned by the
 * file accessors, and process does not touch it.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.resources.VersionNotFoundException;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.CFAppInit;

import java.io.IOException;
import java.util.HashMap;

import jspeed.base.util.StringHelper;

public class ResourceLastedVersionCommand extends AbstractBaseCommand {

    /**
     * <FONT size=2> 소스 파일</FONT>
     */
    byte[] source = null;

    /**
     * <pre>
     *  process
     * </pre>
     *
     * @see com.ellenix.cf.daemon.cmd.ICommand#process()
     */
    public void process() {
        HashMap inHash = new HashMap();
        inHash.put("USER_ID", getValue("USER_ID"));
        inHash.put("RES_ID", getValue("RES_ID"));
        // The version type comes from SYNC_VERSION and falls back to "D" when no value is sent.
        inHash.put("VERSION_TYPE", StringHelper.evl(getValue("SYNC_VERSION"), "D"));
        try {
            // This check runs after the map is built, so a missing RES_ID fails before any lookup.
            // The message thrown here is matched again in the last catch.
            if (StringHelper.isNull((String) getValue("RES_ID"))) {
                throw new Exception("RES_ID IS NULL");
            }
            try {
                HashMap hashResourceVersion = null;
                // PJT_NAME is passed to the lookup only when it is present.
                if (getValue("PJT_NAME") != null) {
                    inHash.put("PJT_NAME", StringHelper.evl(getValue("PJT_NAME"), ""));
                }
                hashResourceVersion = CFAppInit.getResourceManager().findLastVersionInfo(inHash);
                setResult(true, "Success", hashResourceVersion);
            } catch (IOException ioe) {
                setResult(false, ioe.getMessage(), null);
                setResult(false, ExceptionHandler.getErrorMessage4Front(ioe, ""), null);
            }
        } catch (VersionNotFoundException e) {
            ExceptionHandler.handleException(e);
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
        } catch (Exception e) {
            // A missing RES_ID is reported to the client without going through handleException.
            // Every other exception is also handed to the handler.
            if (!"RES_ID IS NULL".equals(e.getMessage())) {
                ExceptionHandler.handleException(e);
            }
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
        }
    }

    /**
     * <pre>
     * getter of source
     * </pre>
     * @return source
     * @see com.ellenix.cf.daemon.cmd.IFileCommand#getFileSource()
     */
    public byte[] getFileSource() {
        return source;
    }

    /**
     * <pre>
     * setter of source
     * </pre>
     * @param sourceFile
     * @see com.ellenix.cf.daemon.cmd.IFileCommand#setFileSource(byte[])
     */
    public void setFileSource(byte[] sourceFile) {
        this.source = sourceFile;
    }
}
