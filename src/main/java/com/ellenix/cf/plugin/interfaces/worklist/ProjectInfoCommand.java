/*
 * Returns the projects the plugin manager finds for the request's user. It passes the transfer
 * object with a language code added; any exception becomes a failed result.
 */
package com.ellenix.cf.plugin.interfaces.worklist;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.plugin.PluginManager;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;

import java.util.HashMap;

import jspeed.base.util.StringHelper;

public class ProjectInfoCommand extends AbstractBaseCommand {
  public static final String RCS_ID = "$Id: $";
  private static final long serialVersionUID = 3417732256056002158L;

  @Override
  public void process() {
    try {
      HashMap map = getTransferObject();
      // LANG_CD takes LANG_TYPE, or ICFConstants.LOCALE when evl finds LANG_TYPE missing or empty.
      map.put("LANG_CD", StringHelper.evl(getValue("LANG_TYPE"), ICFConstants.LOCALE));

      setResult(true, "Success", PluginManager.getInstance().getProjectByUserId(map));
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
    }
  }
  
}
