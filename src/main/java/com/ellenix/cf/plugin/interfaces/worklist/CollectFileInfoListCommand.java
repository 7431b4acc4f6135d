/*
 * Builds a lookup map from the collect id, a relative path and an optional collect option. It
 * returns whatever the plugin manager finds as sources for that collect id. Failures become an
 * error result.
 */
package com.ellenix.cf.plugin.interfaces.worklist;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.plugin.PluginManager;
import com.ellenix.cf.util.ExceptionHandler;

import java.math.BigDecimal;
import java.util.HashMap;

import jspeed.base.util.StringHelper;

public class CollectFileInfoListCommand extends AbstractBaseCommand {
  private static final long serialVersionUID = -1826256384422183032L;
  public static final String RCS_ID = "$Id: $";

  @Override
  public void process() {
    try {
      HashMap inHash = new HashMap();
      // A COLLECT_ID of another type throws ClassCastException, which is reported as a failed
      // result; null passes through.
      inHash.put("COLLECT_ID", (BigDecimal) getValue("COLLECT_ID"));
      inHash.put("REL_PATH", StringHelper.nvl((String) getValue("REL_PATH"), ""));
      
      // The key is only added when a value exists, so an absent option leaves the key out instead
      // of mapping it to null.
      if(getValue("BY_COLLECT_OPTION") != null) {
        inHash.put("BY_COLLECT_OPTION", (String) getValue("BY_COLLECT_OPTION"));
      }
      
      setResult(true, "Success", PluginManager.getInstance().getSrcByCollectId(inHash));
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
    }
  }
}
