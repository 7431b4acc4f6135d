/*
 * Returns the resources of a process instance to a plugin client. process copies USER_ID, INST_ID,
 * IS_NEW and a language type into one map. It runs the plugin manager's worklist check and then
 * the resource search with that same map, and wraps the list under the RESULT key.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.plugin.PluginManager;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;

import java.util.HashMap;
import java.util.List;

import jspeed.base.util.StringHelper;

/**
 *
 * <pre>
 * <FONT size=2>ResourceListCommand.java - 리소스 리스트 요청</FONT>
 * </pre>
 */
public class ResourceListCommand extends AbstractBaseCommand {
    public static final String RCS_ID = "$Id: ResourceListCommand.java,v 1.17 2017/11/23 10:37:16 builder Exp $";

    private static final long serialVersionUID = 3417732256056002158L;

    /**
     * <pre>
     *  리소스 리스트 가져오기 실행 메서드
     * </pre>
     *
     * @see com.ellenix.cf.daemon.cmd.ICommand#process()
     */
    public void process() {
        HashMap inHash = new HashMap();
        inHash.put("USER_ID", getValue("USER_ID"));
        inHash.put("INST_ID", getValue("INST_ID"));
        inHash.put("IS_NEW", getValue("IS_NEW"));
        // Falls back to the default locale in ICFConstants when LANG_TYPE gives no value.
        inHash.put("LANG_TYPE", StringHelper.evl(getValue("LANG_TYPE"), ICFConstants.LOCALE));

        try {
                try {
                    // The check runs first, so an exception from it skips the search and the
                    // command ends with a failed result.
                    PluginManager.getInstance().checkCurrentWorklist(inHash);
                    List resourceList = PluginManager.getInstance().findResourcesByInstIdNWriterNResId4Plugin(inHash, null);
                    HashMap returnMap = new HashMap();
                    returnMap.put("RESULT", resourceList);
                    setResult(true, "Success", returnMap);
                } catch (Exception e) {
                    // The failed result is set before the exception is passed to the handler.
                    setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
                    ExceptionHandler.handleException(e);
                }
        } finally {
        }
    }
}
