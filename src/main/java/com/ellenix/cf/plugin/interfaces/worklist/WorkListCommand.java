/*
 * Fetches the works for the request's USER_ID from the plugin manager and returns them, or a
 * failed result on any exception.
 */
package com.ellenix.cf.plugin.interfaces.worklist;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.plugin.PluginManager;
import com.ellenix.cf.util.ExceptionHandler;

public class WorkListCommand extends AbstractBaseCommand {
  public static final String RCS_ID = "$Id: $";
  private static final long serialVersionUID = -6215364408665127693L;

  @Override
  public void process() {
    try {
      String userId = (String) getValue("USER_ID");
      // The instance id is always passed as null, so the lookup gets only the user id.
      String instId = null;
      
      setResult(true, "Success", PluginManager.getInstance().getWorksByUserId(userId, instId));
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
    }
  }
  
}
