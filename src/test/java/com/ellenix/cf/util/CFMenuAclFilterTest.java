package com.ellenix.cf.util;

import com.ellenix.cf.TestDB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ellenix.cf.auth.CFLoginImpl;
import com.itplus.common.server.user.impl.CommonLogin;

import java.util.HashMap;


import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** The menu ACL filter with the page-to-menu rows of cf.filter.CFMenuAclFilter.getPageMenuMap. */
class CFMenuAclFilterTest {

	/**
	 * Each call sends a new GET of /acl/page on the given session. The returned chain's
	 * getRequest() stays null when the filter did not pass the request on.
	 */
	private static MockFilterChain request(CFMenuAclFilter filter, MockHttpSession session, MockHttpServletResponse res) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/acl/page");
		req.setSession(session);
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(req, res, chain);
		return chain;
	}

	/** A page of a menu is refused to a user (not a super user) without a right on the menu, and open with one. */
	@Test
	void pageOfAMenuNeedsARightOnIt() throws Exception {
		// MERGE keeps the setup repeatable across runs. The stored password is what
		// CommonLogin.encodePassword makes of "acl1", so the log-in below with the plain "acl1"
		// matches it.
		TestDB.sql("MERGE INTO CF_USER (USER_ID, LOGIN_ID, USER_NM, PASSWORD, USE_YN, DEL_YN) KEY (USER_ID) VALUES (901, 'acl1', 'Developer', ?, 'Y', 'N')",
				CommonLogin.encodePassword("acl1"));
		TestDB.sql("MERGE INTO CF_USER_GROUP_ROLE (USER_ID, GROUP_ID, ROLE_ID) KEY (USER_ID, GROUP_ID, ROLE_ID) VALUES (901, 11, 21)");
		// This row puts /acl/page under menu ACL_MENU, so the filter checks a menu right for it.
		TestDB.sql("MERGE INTO CF_PAGE_MENU_MAP (PAGE_URL, MENU_ACT_ID) KEY (PAGE_URL) VALUES ('/acl/page', 'ACL_MENU')");
		CFMenuAclFilter filter = new CFMenuAclFilter();
		filter.init(new MockFilterConfig());

		MockHttpSession session = new MockHttpSession();
		HashMap login = new HashMap();
		login.put("LOGIN_ID", "acl1");
		login.put("USER_PWD", "acl1");
		new CFLoginImpl(session).login(login);

		MockHttpServletResponse res = new MockHttpServletResponse();
		// Group 11 / role 21 has no access row for ACL_MENU yet, so the request stops at the
		// filter with 403.
		assertNull(request(filter, session, res).getRequest());
		assertEquals(403, res.getStatus());

		// The right is added without a new filter init or a new log-in, so the check must see rows
		// added after both.
		TestDB.sql("MERGE INTO CF_GRP_ROLE_MENU_AUTH (GROUP_ID, ROLE_ID, PKG_ID, PAR_MENU_ACT_ID, MENU_ACT_ID, ACCESS_YN)"
				+ " KEY (GROUP_ID, ROLE_ID, PKG_ID, PAR_MENU_ACT_ID, MENU_ACT_ID) VALUES (11, 21, 4, 'CF_WEB_ROOT', 'ACL_MENU', 'Y')");
		res = new MockHttpServletResponse();
		assertNotNull(request(filter, session, res).getRequest());
		assertEquals(200, res.getStatus());
	}
}
