/*
 * Puts PATH_LIST from the command values into a new map as its only key and passes it to the
 * plugin manager's check-out status lookup. The list that lookup returns becomes the success
 * result. Exceptions produce a front-end failure message and are logged.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.plugin.PluginManager;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;

import java.util.HashMap;
import java.util.List;

import jspeed.base.util.StringHelper;

public class ResourceCheckoutStatusCommand extends AbstractBaseCommand {
    private static final long serialVersionUID = 1L;

	public void process() {
        try{
			String locale = StringHelper.evl(getValue("LANG_TYPE"), ICFConstants.LOCALE);

			HashMap inHash = new HashMap();
			
			java.util.List pathList = (java.util.List)getValue("PATH_LIST");
			// PATH_LIST is passed through as given, even when null, with no size check here.
			inHash.put("PATH_LIST", pathList);
        	
        	// get checkoutList List
            List<HashMap> checkOutList = PluginManager.getInstance().getResourceCheckoutStatus(inHash);
	        	
	        // return
            setResult(true, "Success", checkOutList);
            
        }catch(Exception e){
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);		    
		    ExceptionHandler.handleException(e);
        }
    }
}
