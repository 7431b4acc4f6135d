/*
 * Reads the instance, user and resource IDs from the transfer object and the language from the
 * command values, defaulting to ICFConstants.LOCALE. It asks the plugin manager to delete those
 * resources from the instance and returns that call's result. Failures set a front-end error
 * message and are logged.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.plugin.PluginManager;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;

import java.util.HashMap;

import jspeed.base.util.StringHelper;

public class DeleteResourceAtListCommand extends AbstractBaseCommand {
	public static final String RCS_ID = "$Id: $";
	private static final long serialVersionUID = -3634160920687497564L;

    public void process() {
        try {
        	HashMap param = getTransferObject();
        	String instId = (String)param.get("INST_ID");
        	String userId = (String)param.get("USER_ID");
        	// LANG_TYPE comes from getValue, while the other three inputs come from the transfer
        	// object map.
        	String locale = StringHelper.evl(getValue("LANG_TYPE"), ICFConstants.LOCALE);
        	String[] resIds = (String[])param.get("RES_IDS");


            setResult(true, "Success", PluginManager.getInstance().deleteResourceToInstance(resIds, instId, userId, locale));

        } catch (Exception e) {
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
            ExceptionHandler.handleException(e);
        }
    }

}
