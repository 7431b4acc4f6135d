// Stand-in for the itplus framework's login: password check on the user row and the session user (no published source used).
package com.itplus.common.server.user.impl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import javax.servlet.http.HttpSession;

import com.itplus.common.dao.CuserDAO;
import com.itplus.common.server.user.SessionHelper;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.property.PropertyService;

/**
 * Logs a user in: reads the user row by LOGIN_ID ({@link #getCUserInfo}), compares the SHA-256 of
 * USER_PWD with its PASSWORD column, and on success puts the user into the session through
 * {@link SessionHelper}. An unknown login id or a wrong password is refused with an exception.
 * Subclasses choose the query that reads the user row.
 */
public class CommonLogin {

	private final HttpSession session;

	public CommonLogin() throws Exception {
		this(null);
	}

	public CommonLogin(HttpSession session) throws Exception {
		this.session = session;
	}

	protected HttpSession getSession() {
		return session;
	}

	/** The session user's id, null when nobody is logged in. */
	public Object getLoginUserId() throws Exception {
		return session == null ? null : new SessionHelper(session).getUserId();
	}

	/** The user row(s) of map key LOGIN_ID. */
	protected CacheResultSet getCUserInfo(CuserDAO dao, HashMap param) throws Exception {
		return dao.executeQuery("common.CuserDAO.findByLoginId", param);
	}

	/** The stored form of a password: SHA-256 as lower-case hex. */
	public static String encodePassword(String password) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			sb.append(Integer.toHexString(0x100 | (digest[i] & 0xFF)).substring(1));
		}
		return sb.toString();
	}

	/** True when the password matches the stored PASSWORD value. */
	public static boolean checkPassword(String password, String stored) throws Exception {
		if (password == null || stored == null) {
			return false;
		}
		return MessageDigest.isEqual(encodePassword(password).getBytes(StandardCharsets.UTF_8),
				stored.toLowerCase().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Checks LOGIN_ID/USER_PWD of the map and makes the user the session user. Returns the user's
	 * row without its PASSWORD column.
	 */
	public CacheResultSet login(HashMap param) throws Exception {
		if (session == null) {
			throw new IllegalStateException("Login needs an HTTP session.");
		}
		String loginId = (String) param.get("LOGIN_ID");
		String password = (String) param.get("USER_PWD");
		if (loginId == null || loginId.length() == 0 || password == null) {
			throw new Exception("Login id and password are required.");
		}
		CuserDAO dao = new CuserDAO();
		try {
			CacheResultSet crs = getCUserInfo(dao, param);
			if (!crs.next() || !checkPassword(password, crs.getString("PASSWORD"))) {
				throw new Exception("Unknown login id or wrong password.");
			}
			HashMap user = new HashMap(crs.getMap());
			user.remove("PASSWORD");

			LinkedHashSet groups = new LinkedHashSet();
			LinkedHashSet roles = new LinkedHashSet();
			CacheResultSet gr = dao.executeQuery("common.CuserDAO.findGroupRoles", user);
			while (gr.next()) {
				groups.add(gr.getString("GROUP_ID"));
				roles.add(gr.getString("ROLE_ID"));
			}
			SessionHelper.setLoginUser(session, user,
					(String[]) groups.toArray(new String[groups.size()]),
					(String[]) roles.toArray(new String[roles.size()]),
					isAdminLoginId((String) user.get("LOGIN_ID")));
			return withoutPassword(crs);
		} finally {
			dao.close();
		}
	}

	/** Super users are the login ids listed in property common.config / common.adminRoleId (comma list). */
	private static boolean isAdminLoginId(String loginId) {
		String list = PropertyService.getInstance().getProperty("common.config", "common.adminRoleId");
		if (list == null || loginId == null) {
			return false;
		}
		String[] ids = list.split(",");
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].trim().equals(loginId)) {
				return true;
			}
		}
		return false;
	}

	private static CacheResultSet withoutPassword(CacheResultSet crs) {
		ArrayList names = new ArrayList();
		for (int i = 1; i <= crs.getColumnCount(); i++) {
			if (!"PASSWORD".equals(crs.getColumnName(i))) {
				names.add(crs.getColumnName(i));
			}
		}
		CacheResultSet out = new CacheResultSet((String[]) names.toArray(new String[names.size()]), new ArrayList());
		crs.initRow();
		while (crs.next()) {
			Object[] row = new Object[names.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = crs.getObject((String) names.get(i));
			}
			out.addRow(row);
		}
		return out;
	}
}
