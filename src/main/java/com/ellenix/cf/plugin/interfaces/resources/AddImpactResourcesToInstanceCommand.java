/*
 * Reuses the parent add-resources flow unchanged and supplies a checkAccess that requires the
 * DEVLIST_SEL_FROM_IMPACT permission for the requesting user on the instance.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.express.server.helper.MessageHelper;

import java.math.BigDecimal;

import jspeed.base.util.StringHelper;

public class AddImpactResourcesToInstanceCommand extends AddResourcesToInstanceCommand{
    public final static String RCS_ID="$Id: $";
    private static final long serialVersionUID = -672766572277590989L;

    public void process() {
        super.process();
    }
    
    /**
     * USER_ID and INST_ID must be numeric strings, since both become BigDecimal; a missing or
     * non-numeric value throws before the check. A refusal throws with message B146 in LANG_TYPE,
     * falling back to ICFConstants.LOCALE.
     */
    protected void checkAccess() throws Exception{
        String userId = (String) getValue("USER_ID");
        String instId = (String) getValue("INST_ID");
        AuthHelper helper=new AuthHelper(new BigDecimal(instId), new BigDecimal(userId));
        boolean isOk= helper.isAccessable("DEVLIST_SEL_FROM_IMPACT");
        if(!isOk){
            String locale=StringHelper.evl(getValue("LANG_TYPE"), ICFConstants.LOCALE);
            throw new Exception(MessageHelper.getInstance().getMessage("B146", locale));
        }
    }
}
