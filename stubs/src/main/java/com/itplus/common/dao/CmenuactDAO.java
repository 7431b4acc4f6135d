// Stand-in for the itplus framework's menu-activity DAO: the jspeed CommonDAO on the menu tables (no published source used).
package com.itplus.common.dao;

import jspeed.base.dao.CommonDAO;

/** DAO the menu ACL filter reads its page-to-menu map with; queries run through the inherited members. */
public class CmenuactDAO extends CommonDAO {

	public CmenuactDAO() {
		super();
	}
}
