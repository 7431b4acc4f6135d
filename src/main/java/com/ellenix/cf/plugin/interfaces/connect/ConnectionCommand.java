/*
 * Logs a user in from the plugin and fills the command's values with the user's id, name, default
 * comment format and auth token. Login parameters may first pass through a site SSO class named in
 * the code table, then go to LoginAction, whose USER-INFO result feeds both the returned user
 * fields and the token lookup. Only the request overload does this work.
 */
package com.ellenix.cf.plugin.interfaces.connect;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.security.TokenManager;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;
import jspeed.websvc.ActionHelper4Java;

public class ConnectionCommand extends AbstractBaseCommand {

	public static final String RCS_ID = "$Id: $";
	private static final long serialVersionUID = 4132634701335726430L;

	/**
	 * Does nothing; a login needs the servlet request, so callers must use the overload below.
	 */
	public void process() {}

	public void process(HttpServletRequest request) {
		try {

			String id = (String) getValue("LOGIN_ID");
			// Without LOGIN_ID, no login is tried and the result is a failure with the plain
			// message "Error".
			if (id != null) {
				String uid = "";
				String name = "";
				setValue("USER_ID", id);
				HashMap paramMap = getTransferObject();

				// When SITE_LOGIN_CLASS is set, the class is built by reflection with its no-arg
				// constructor and must implement ISSOCommand, and the map it returns replaces the
				// parameters sent to LoginAction.
				String ssoClass = StringHelper.evl(CodeServiceUtil.findCode("IDE_INTERFACES", "SITE_LOGIN_CLASS"), "");

				// 사이트별 SSO 클래스가 설정된 경우 로그인 파라미터를 보정한다.
				if (!StringHelper.isNull(ssoClass)) {
					ISSOCommand sso = (ISSOCommand) Class.forName(ssoClass).newInstance();
					paramMap = sso.chkSSO(paramMap, request);
				}


				ActionHelper4Java action = new ActionHelper4Java();
				HashMap map = action.execute("com.itplus.common.actions.auth.LoginAction", paramMap, request);

				CacheResultSet result = (CacheResultSet) map.get("USER-INFO");

				// Only the first row is read; with no row, USER_ID and USER_NAME are set to empty
				// strings while the result still reports success.
				if (result.next()) {
					uid = result.getString("USER_ID");
					name = result.getString("USER_NM");
				}

				setResult(true, "Success", null);

				setValue("USER_ID", uid);
				setValue("USER_NAME", name);

				// A failure reading the comment format file is only logged and does not fail the
				// login.
				try {
					String defaultCmtFormatFile = request.getRealPath("/plugin/defaultComment.fmt");
					byte[] defaultByte = FileManager.viewFile(defaultCmtFormatFile); 
					setValue("DEFAULT_COMMENT_FORMAT", defaultByte);
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
				
				//Token 가져오기
				result.initRow();
				// The user-info row is converted to a map and used as the token lookup key.
				HashMap userInfoMap = DBHelper.cacheResultSet2HashMap(result);
				CacheResultSet tokenCrs = TokenManager.getToken(userInfoMap);
				// With no stored token, one is generated and read again; if that read is still
				// empty, no USER_AUTH_TOKEN is set.
				if(tokenCrs.getRowCount() == 0) {
					TokenManager.generate(userInfoMap);
					tokenCrs = TokenManager.getToken(userInfoMap);
				}
				if(tokenCrs.next()) {
					setValue("USER_AUTH_TOKEN", tokenCrs.getString("TOKEN"));
				}

			} else {
				setResult(false, "Error", null);
			}

		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);

		}

	}

	public void setFileSource(byte[] source_file) {}

	public byte[] getFileSource() {
		return null;
	}

}
