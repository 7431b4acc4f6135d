// Stand-in for the express framework's MenuAclFilter: pages mapped to menus are open only to users with a right on the menu (no published source used).
package com.ellenix.express.web;

import com.ellenix.cf.util.MenuHelper;
import com.itplus.common.dao.CmenuactDAO;
import com.itplus.common.server.user.SessionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * At init the page-to-menu map is built once (init-param "fileName", default "menu_acl_map":
 * classpath &lt;fileName&gt;.properties, page path without the context path = menu id; subclasses
 * add entries). A request for a mapped page passes for a super user or a user whose groups and
 * roles give a right on the menu (the project's MenuHelper.checkMyAuthForMenuId); others get 403.
 * Pages not in the map pass.
 */
public class MenuAclFilter implements Filter {

	private Properties menuMap = new Properties();

	public void init(FilterConfig config) throws ServletException {
		String fileName = config.getInitParameter("fileName");
		if (fileName == null) {
			fileName = "menu_acl_map";
		}
		CmenuactDAO dao = null;
		try {
			dao = new CmenuactDAO();
			menuMap = getMenuMap(fileName, dao);
		} catch (Exception e) {
			throw new ServletException("Cannot build the menu map " + fileName, e);
		} finally {
			if (dao != null) {
				try {
					dao.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** The entries of classpath fileName.properties, if there is such a file. */
	protected Properties getMenuMap(String fileName, CmenuactDAO dao) throws Exception {
		Properties map = new Properties();
		InputStream in = getClass().getClassLoader().getResourceAsStream(fileName + ".properties");
		if (in != null) {
			try {
				map.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		}
		return map;
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest hreq = (HttpServletRequest) req;
		String page = hreq.getRequestURI().substring(hreq.getContextPath().length());
		String menuId = menuMap.getProperty(page);
		if (menuId == null || isAllowed(hreq, menuId)) {
			chain.doFilter(req, res);
			return;
		}
		((HttpServletResponse) res).sendError(HttpServletResponse.SC_FORBIDDEN, "No right on menu " + menuId);
	}

	private boolean isAllowed(HttpServletRequest req, String menuId) throws ServletException {
		HttpSession session = req.getSession(false);
		if (session == null) {
			return false;
		}
		SessionHelper user = new SessionHelper(session);
		BigDecimal userId = user.getUserId();
		if (userId == null) {
			return false;
		}
		if (user.isSuperUser()) {
			return true;
		}
		try {
			return MenuHelper.checkMyAuthForMenuId(userId.toString(), menuId) != null;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	public void destroy() {
	}
}
