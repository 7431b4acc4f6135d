/*
 * Cancels the check-out of the given resources for a user on an instance, then returns records for
 * those resources. process calls cancelCheckout with RES_IDS, INST_ID, USER_ID and the locale. It
 * then looks the resources up by the transfer object and the same ids and returns them as a
 * HashMap array. On failure it returns the front-end error message with no payload.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.plugin.PluginManager;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;

import java.util.HashMap;
import java.util.List;

import jspeed.base.util.StringHelper;

public class CheckOutCancelCommand extends AbstractBaseCommand{
    public final static String RCS_ID="$Id: CheckOutCancelCommand.java,v 1.11 2018/08/01 00:02:28 builder Exp $";
    private static final long serialVersionUID = -1043934161159945905L;

    /**
     * 체크아웃 취소
     */
    public void process() {
        try{
            String userId = (String) getValue("USER_ID");
            String[] resIds = (String[]) getValue("RES_IDS");
            String instId = (String) getValue("INST_ID");
            String locale = StringHelper.evl(getValue("LANG_TYPE"),ICFConstants.LOCALE);
            
            PluginManager manager = PluginManager.getInstance();
            manager.cancelCheckout(resIds,instId,userId,locale);
            
            // The lookup runs only after cancelCheckout returns, so a failed cancel skips it
            // entirely.
            HashMap inHash = getTransferObject();
            List resourceList = manager.findResourcesByInstIdNWriterNResId4Plugin(inHash,resIds);
            
            setResult(true,"Success",(HashMap[])resourceList.toArray(new HashMap[resourceList.size()]));
        }catch(Exception e){
            // Unlike the other commands, this catch builds the message without first passing the
            // exception to ExceptionHandler.handleException.
            setResult(false,ExceptionHandler.getErrorMessage4Front(e, ""),null);
        }
    }
}
