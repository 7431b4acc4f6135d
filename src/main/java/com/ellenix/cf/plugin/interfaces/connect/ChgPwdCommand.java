/*
 * Changes a password by passing the command's transfer values to CUserPwModifyAction; success
 * carries no data, and any exception is logged and turned into a failed result with a front-end
 * message.
 */
package com.ellenix.cf.plugin.interfaces.connect;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.util.ExceptionHandler;
import com.itplus.common.actions.user.CUserPwModifyAction;

public class ChgPwdCommand extends AbstractBaseCommand {

	public static final String RCS_ID = "$Id: $";
	private static final long serialVersionUID = 1L;

	public void process() {
		try {
			CUserPwModifyAction action = new CUserPwModifyAction();
			action.execute(getTransferObject());
			setResult(true, "Success", null);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
		}
	}

}
