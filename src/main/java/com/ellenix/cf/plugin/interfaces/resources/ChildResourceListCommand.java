/*
 * Passes the whole transfer object unchanged to the plugin manager's child-resource lookup by
 * project and path, and returns whatever that gives as the success result. An exception is first
 * logged through the exception handler and then reported as a failure with a front-end message.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.plugin.PluginManager;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;

public class ChildResourceListCommand extends AbstractBaseCommand
{
    public static final String RCS_ID = "$Id: ChildResourceListCommand.java,v 1.16 2017/10/16 08:36:51 devuser Exp $";
	private static final long serialVersionUID = 1L;

	public void process() {
        try {
        	HashMap paramHash = this.getTransferObject();        	
        	setResult(true, "Success", PluginManager.getInstance().childResourceByProjectAndPath(paramHash));
        } catch (Exception e) {
        	ExceptionHandler.handleException(e);
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
        }
    }
}
