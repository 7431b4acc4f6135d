/*
 * Extends the menu access map that the parent filter builds from a file with extra entries taken
 * from a database query.
 */
package com.ellenix.cf.util;

import com.ellenix.express.web.MenuAclFilter;
import com.itplus.common.dao.CmenuactDAO;

import java.util.Properties;

import jspeed.base.jdbc.CacheResultSet;

public class CFMenuAclFilter extends MenuAclFilter {

	protected Properties getMenuMap(String fileName, CmenuactDAO dao) throws Exception {
		Properties result = super.getMenuMap(fileName, dao);
		
		// add custom access map from db query
		CacheResultSet rs = dao.executeQuery("cf.filter.CFMenuAclFilter.getPageMenuMap");
		while (rs.next()) {
			// Rows with a null first column are skipped. A database key that matches a file key
			// replaces the file's value.
			if (rs.getString(1) != null) {
				result.put(rs.getString(1),rs.getString(2));
			}
		}
		return result;
	}
}
