/*
 * Maps a list of selected resources to an instance through the configuration check-out/check-in
 * request manager. process reads USER_ID, INST_ID and RES_LIST. Only when the list is non-empty
 * does it pack the list, the update time, the user, the instance and a READY request type into one
 * map and hand that map to the manager. A missing or empty list still reports success.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.resources.conf.CheckOutInReqMgr;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.express.util.DateUtil;

import java.util.HashMap;
import java.util.List;

public class AddConfResourcesToInstanceCommand extends AbstractBaseCommand{
    private static final long serialVersionUID = 1987366273279706663L;
    byte[] source=null;

    /**
     * 체크아웃
     */
    public void process() {
        try{
            getTransferObject();
            String userId = (String) getValue("USER_ID");
            String instId = (String) getValue("INST_ID");
            List resourceList = (List) getValue("RES_LIST");
            String tracking_id = "" ;
            if(resourceList!=null && resourceList.size()>0){
                HashMap inputHash = new HashMap();
                // RES_LIST must hold only Strings. Copying it into a String[] throws
                // ArrayStoreException otherwise, which reaches the catch and produces a failure
                // result.
                inputHash.put("SELECT_LIST", (String[])resourceList.toArray(new String[resourceList.size()]));
                inputHash.put("UPD_DT", DateUtil.getCurrentTime());
                inputHash.put("USER_ID", userId);
                inputHash.put("INST_ID", instId);
                inputHash.put("REQ_TYPE", "READY");
                CheckOutInReqMgr.getInstance().mappingSelectedResourceToInstanceIntoConfMap(inputHash);
            }       
            setResult(true,"Sucess",null);
        }catch(Exception e){
            ExceptionHandler.handleException(e);
            setResult(false,ExceptionHandler.getErrorMessage4Front(e, ""),null);
                ExceptionHandler.handleException(e);
        }
    }
}
