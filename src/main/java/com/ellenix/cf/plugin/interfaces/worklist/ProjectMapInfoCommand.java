/*
 * Looks up the project-to-collect mapping for a project name through the plugin manager. It
 * converts the result set to a list with DBHelper and returns it; exceptions become a failed
 * result.
 */
package com.ellenix.cf.plugin.interfaces.worklist;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.plugin.PluginManager;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;

public class ProjectMapInfoCommand extends AbstractBaseCommand {
  public static final String RCS_ID = "$Id: ProjectMapInfoCommand.java,v 1.6 2018/05/17 06:10:15 devuser Exp $";
  
  private static final long serialVersionUID = -5379538949582897672L;

  public ProjectMapInfoCommand() {
  }

  @SuppressWarnings("unchecked")
  public void process() {
    try {
      HashMap inHash = new HashMap();
      // Only PJT_NAME is forwarded; no other request values reach the lookup.
      inHash.put("PJT_NAME", (String) getValue("PJT_NAME"));
      // The conversion runs inside the try, so an error while reading rows is also reported as a
      // failed result.
      setResult(true, "Success", DBHelper.cacheResultSet2List(PluginManager.getInstance().getProjectCollectMap(inHash)));
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
    }
  }
}
