/*
 * Passes the whole request transfer object to the plugin manager's resource checkout status lookup
 * and returns its answer as a successful result. Any exception is logged through the handler and
 * turned into a failed result with a front-end message.
 */
package com.ellenix.cf.plugin.interfaces.worklist;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.plugin.PluginManager;
import com.ellenix.cf.util.ExceptionHandler;

public class ProjectFamilyInfoCommand extends AbstractBaseCommand {
  public static final String RCS_ID = "$Id: ProjectInfoCommand.java,v 1.6 2017/08/14 08:48:40 devuser Exp $";
  private static final long serialVersionUID = 3417732256056002158L;

  public ProjectFamilyInfoCommand() {
  }

  public void process() {
    try {      
      setResult(true, "Success", PluginManager.getInstance().getResourceCheckoutStatus(getTransferObject()));
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
    }
  }
}
