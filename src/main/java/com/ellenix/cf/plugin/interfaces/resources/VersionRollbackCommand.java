/*
 * Rolls back the versions of the selected resources and returns one map per entry in the manager's
 * result list. process reads the user, the RES_IDS array, the instance id and a locale, and hands
 * them all to the plugin manager in one call.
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
 * <FONT size=2>VersionRollbackCommand.java - 리소스 버전 롤백 요청</FONT>
 * </pre>
 */
public class VersionRollbackCommand extends AbstractBaseCommand {
    public static final String RCS_ID = "$Id: VersionRollbackCommand.java,v 1.2 2018/08/01 00:02:28 builder Exp $";

    private static final long serialVersionUID = -1043934161159945905L;

    /**
     * <pre>
     *  선택된 리소스들의 버전을 롤백한다.
     * </pre>
     *
     * @see com.ellenix.cf.daemon.cmd.ICommand#process()
     */
    public void process() {
        try {
            String userId = (String)getValue("USER_ID");
            String[] resIds = (String[])getValue("RES_IDS");
            String instId = (String)getValue("INST_ID");
            String locale = StringHelper.evl(getValue("LANG_TYPE"), ICFConstants.LOCALE);

            // Errors from the rollback, including failed casts of the request values above, end in
            // a failed result rather than propagating.
            List resultList = PluginManager.getInstance().versionRollback(resIds, instId, userId, locale);
            // Every element of the returned list must be a HashMap, or toArray throws
            // ArrayStoreException, which the catch below turns into a failure.
            HashMap[] resultMap = (HashMap[])resultList.toArray(new HashMap[resultList.size()]);
            setResult(true, "Success", resultMap);
        } catch (Exception e) {
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
            ExceptionHandler.handleException(e);
        }
    }
}
