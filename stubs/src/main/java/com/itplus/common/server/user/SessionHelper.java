// Stand-in for the itplus framework's SessionHelper: the logged-in user kept in the HttpSession (no published source used).
package com.itplus.common.server.user;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpSession;

/**
 * The session user. The login puts the user's row (CF_USER without PASSWORD), its group and role
 * ids and whether it is a super user into the session; this class reads them back. A session with
 * no login has no user id.
 */
public class SessionHelper {

	public static final String USER_INFO = "itplus.session.USER_INFO";
	public static final String GROUP_IDS = "itplus.session.GROUP_IDS";
	public static final String ROLE_IDS = "itplus.session.ROLE_IDS";
	public static final String SUPER_USER = "itplus.session.SUPER_USER";

	private final HttpSession session;

	public SessionHelper(HttpSession session) {
		this.session = session;
	}

	/** Called by the login once the password has been checked. */
	public static void setLoginUser(HttpSession session, HashMap user, String[] groupIds, String[] roleIds, boolean superUser) {
		session.setAttribute(USER_INFO, user);
		session.setAttribute(GROUP_IDS, groupIds);
		session.setAttribute(ROLE_IDS, roleIds);
		session.setAttribute(SUPER_USER, Boolean.valueOf(superUser));
	}

	private HashMap user() {
		Object user = session == null ? null : session.getAttribute(USER_INFO);
		return user instanceof HashMap ? (HashMap) user : null;
	}

	private Object get(String key) {
		HashMap user = user();
		return user == null ? null : user.get(key);
	}

	public BigDecimal getUserId() {
		Object id = get("USER_ID");
		if (id == null || id instanceof BigDecimal) {
			return (BigDecimal) id;
		}
		return new BigDecimal(id.toString());
	}

	public String getLoginId() {
		return (String) get("LOGIN_ID");
	}

	/** The user's language (LANG_CD), null when the user has none. */
	public String getLangType() {
		return (String) get("LANG_CD");
	}

	public boolean isSuperUser() {
		return user() != null && Boolean.TRUE.equals(session.getAttribute(SUPER_USER));
	}

	public String[] getGroupIds() {
		return session == null ? null : (String[]) session.getAttribute(GROUP_IDS);
	}

	public String[] getRoleIds() {
		return session == null ? null : (String[]) session.getAttribute(ROLE_IDS);
	}

	/** A copy of the user's row (LOGIN_ID, USER_NM, DEP_ID, ...); empty without a login. */
	public HashMap getOrgInfo() {
		HashMap user = user();
		return user == null ? new HashMap() : new HashMap(user);
	}

	/** True when the password's expiry time (PWD_EXPIRE_DT, yyyyMMddHHmmss) has passed. */
	public boolean getExpriedPassword() {
		String expire = (String) get("PWD_EXPIRE_DT");
		if (expire == null || expire.length() == 0) {
			return false;
		}
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		return expire.compareTo(now) <= 0;
	}

	/** True while the user still has the initial password (INIT_PWD_YN = Y). */
	public boolean getInitPassword() {
		return "Y".equals(get("INIT_PWD_YN"));
	}

	/**
	 * False only for a counselling agent without a work shift. This system has no agents or work
	 * shifts, so no session user is such an agent.
	 */
	public boolean checkOffDutyAgent() {
		return true;
	}
}
