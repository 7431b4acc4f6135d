/*
 * Discards the listed resources on an instance for the calling user. It reads the user, resource
 * IDs, instance and language (defaulting to ICFConstants.LOCALE) from the command values and
 * passes them to the plugin manager's discard, whose return becomes the success result. Exceptions
 * produce a failure result and are logged.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.plugin.PluginManager;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;

import jspeed.base.util.StringHelper;

public class DiscardCommand extends AbstractBaseCommand {
	public static final String RCS_ID = "$Id: $";
	private static final long serialVersionUID = -1043934161159945910L;

	byte[] source = null;

    public void process() {
        try {

			String userId  = (String) this.getValue("USER_ID");
			String[] resIds = (String[])this.getValue("RES_IDS");
			String instId = (String) this.getValue("INST_ID");
        	String locale = StringHelper.evl(getValue("LANG_TYPE"), ICFConstants.LOCALE);

        	setResult(true, "Success", PluginManager.getInstance().discardResource(resIds, instId, userId, locale));
        } catch (Exception e) {
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
            ExceptionHandler.handleException(e);
        }
    }

}
