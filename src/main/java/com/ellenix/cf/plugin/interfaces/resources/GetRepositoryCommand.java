/*
 * Returns repository information together with its source list. The repository manager looks up a
 * row from the transfer object, and that row is converted into a map. SRC_LIST is then filled by
 * one of two synchronisations chosen by SYS_TYPE, and the whole map becomes the success result.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.resources.ResourceVersionViewManager;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.CFAppInit;

import java.util.HashMap;

public class GetRepositoryCommand extends AbstractBaseCommand
{
    public static final String RCS_ID = "$Id: $";
	private static final long serialVersionUID = 3532392125006381345L;

	public void process() {
        HashMap param = null;
        HashMap returnHash = null;
        try {
        	param	=	getTransferObject();
        	returnHash=DBHelper.cacheResultSet2HashMap(CFAppInit.getRepositoryManager().findObj(param));
        	
            // SYS_TYPE "B" is rewritten to "D" in the same param map before syncing by dev
            // version; any other value syncs through the version view with SYS_TYPE untouched. A
            // missing SYS_TYPE throws here and ends in the failure branch.
            if( "B".equals(param.get("SYS_TYPE").toString()) ) {
            	param.put("SYS_TYPE", "D");
            	returnHash.put("SRC_LIST",ResourceVersionViewManager.getInstance().synchronizeByDevVersion(param));
            }else {
            	returnHash.put("SRC_LIST",ResourceVersionViewManager.getInstance().synchronizeByVersionView(param));
            }
            setResult(true, "Success", returnHash);
        } catch (Exception e) {
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
            ExceptionHandler.handleException(e);
        }
    }
}
