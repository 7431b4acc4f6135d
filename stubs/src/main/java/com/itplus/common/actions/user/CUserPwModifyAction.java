// Stand-in for the itplus framework's password-change action: checks the current password and stores the new one (no published source used).
package com.itplus.common.actions.user;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import com.itplus.common.dao.CuserDAO;
import com.itplus.common.server.user.impl.CommonLogin;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.websvc.Action;

/**
 * Changes the password of input LOGIN_ID: USER_PWD must be the current password, NEW_USER_PWD
 * (not empty) becomes the new one. Clears the initial-password flag and the expiry time.
 */
public class CUserPwModifyAction extends Action {

	public HashMap execute(HashMap input) throws Exception {
		String newPassword = (String) input.get("NEW_USER_PWD");
		if (newPassword == null || newPassword.length() == 0) {
			throw new Exception("The new password is empty.");
		}
		CuserDAO dao = new CuserDAO();
		try {
			CacheResultSet crs = dao.executeQuery("common.CuserDAO.findByLoginId", input);
			if (!crs.next() || !CommonLogin.checkPassword((String) input.get("USER_PWD"), crs.getString("PASSWORD"))) {
				throw new Exception("Unknown login id or wrong password.");
			}
			HashMap param = new HashMap();
			param.put("USER_ID", crs.getBigDecimal("USER_ID"));
			param.put("PASSWORD", CommonLogin.encodePassword(newPassword));
			param.put("UPD_DT", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			dao.executeUpdate("common.CuserDAO.updatePassword", param);
			return new HashMap();
		} finally {
			dao.close();
		}
	}
}
