/*
 * Starts a scheduled build batch and sends build commands to remote hosts. executeBuild requires a
 * build id and an invoking user id. It stamps the current time as START_DT and hands the map to
 * the shared BuildBatchService, which reschedules that build's task. callRemoteBuild wraps the
 * same map in a build command flagged as multiple and runs it through the connector factory.
 */
package com.ellenix.cf.rt.build;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.file.FileDeployCommand;
import com.ellenix.cf.rt.script.AllScriptParamDAO;
import com.ellenix.cf.util.ValidationHelper;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.util.DateHelper;

public class BatchBuildManager {
  public static final String RCS_ID = "$Id: $";

  public Logger getLogger() {
    return getDeployManager().getLogger();
  }

  public DeployManager getDeployManager() {
    return new DeployManager();
  }

  private static String loggerPreFix = "<BUILD_BATCH> ";
  
  public CacheResultSet findModuleParam(AllScriptParamDAO dao,HashMap inHash) throws Exception{
    return dao.getScriptFileParamListByScriptId(inHash);
  }
  
  public void executeBuild(HashMap inHash) throws Exception{
    try{
      ValidationHelper.validNull(inHash.get("BUILD_ID"),"Can't find Build Id");
      ValidationHelper.validNull(inHash.get("USER_ID"),"Can't find Build Invoke User Id");
      
      // The yyyyMMddHHmmss pattern yields 14 characters, which passes the length check in update.
      // update overwrites this value only when SCHEDULE_TYPE is I.
      inHash.put("START_DT",DateHelper.currentTime("yyyyMMddHHmmss"));
      BuildBatchService.getInstance().update(inHash);
    }catch(Exception e){
      throw e;
    }
  }
  
  public BaseCommand callRemoteBuild(HashMap globalMap, HashMap inHash) throws Exception {
    BaseCommand cmd = new FileDeployCommand(BaseCommand.CMD_BUILD);
    cmd.setCommandType("BUILD");
    cmd.setValue("HASHMAP", inHash);
    
    cmd.setMultiple(true);
    
    return ConnectorFactory.getInstance().remoteCmdRun(globalMap, inHash, cmd);
  }
  
}
