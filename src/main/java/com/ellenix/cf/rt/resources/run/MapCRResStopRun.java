/*
 * Stop variant of the delete run: it keeps the flow inherited from MapCRResDeleteRun but gives the
 * instance-deletion and version-view steps empty bodies. It takes its check-out cancel run from
 * the factory's stop variant.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.rt.run.RunClassFactory;

import java.math.BigDecimal;

public class MapCRResStopRun extends MapCRResDeleteRun {
    public static final String RCS_ID = "$Id: MapCRResStopRun.java,v 1.2 2017/09/29 07:31:36 devuser Exp $";

    public MapCRResStopRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale) throws Exception {
        super(instId, taskId, userId, locale);
    }

    public MapCRResStopRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale, Boolean authCheck) throws Exception {
        super(instId, taskId, userId, locale,  authCheck);
    }

    /**
     * Empty body, so nothing is deleted from the instance at this step.
     */
    @Override
    protected void deleteSelectedResourceAtInstance(String resId) throws Exception {
    }

    protected void deleteSelectedGtoResourceAtInstance(String resId) throws Exception {
    }
    
    @Override
    protected CheckOutCancelRun getCheckOutCancelRun() throws Exception {
        return RunClassFactory.getInstance().getCheckOutCancelStopRun(instId, taskId, userId, locale, authCheck);
    }

	@Override
	protected void deleteVersionView(String[] resIds) throws Exception {
	}
}
