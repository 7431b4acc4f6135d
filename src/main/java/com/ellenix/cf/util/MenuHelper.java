/*
 * Reads and maintains menu data. Each method fills a HashMap of named parameters, always including
 * PKG_ID "4", and passes it with a query key string to DBHelper.findObjs or to a DAO's
 * executeUpdate. Read methods return all rows as a List, one row as a HashMap, a single column
 * value, or the raw CacheResultSet. findTopMenu, findMenu and findMyMenus each have a locale
 * overload whose key gets a ".langCD" suffix and which adds LANG_CD. The two
 * findAutTopSubMenusBySumSet overloads fold a menu tree into top menus plus one sub menu per top
 * menu, and createMyMenu grants access, then deletes and reinserts a personal menu entry inside
 * one ResourceDAO transaction.
 */
package com.ellenix.cf.util;

import com.ellenix.cf.rt.resources.ResIdHelper;
import com.ellenix.cf.rt.resources.ResourceDAO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.query.QueryService;

/*****************************************************************************
 *
 * FILE NAME : MenuHelper.java
 * Description :  Menu Operating About Class
 *
 *****************************************************************************/
public class MenuHelper {
	public static final String RCS_ID = "$Id: $";


	/**
	 * Every member is static, so this constructor does nothing and instances carry no state.
	 */
	public MenuHelper(){
	}


	/*************************************************
	 * Purpose : Find TopMenus by Menu Activity ID
	 * Parameters :
	 * Returns : List
	 * Errors :
	 *************************************************/
	public static List findTopMenu(String parentMenuActId) throws Exception {
		// The method-name string is the query key DBHelper.findObjs receives and must match a
		// stored query; the other methods follow the same pattern.
		final String methodName = "cf.util.MenuHelper.findTopMenu";
		final HashMap inHash = new HashMap();
		inHash.put( "PAR_MENU_ACT_ID", parentMenuActId);
		inHash.put( "PKG_ID", "4");

		final CacheResultSet rset = DBHelper.findObjs( methodName,  inHash);
		// All rows are converted to a List; parentMenuActId is bound as PAR_MENU_ACT_ID, so the
		// rows are those under that parent menu.
		return DBHelper.cacheResultSet2List( rset);
	}

	/**
	 * Same lookup as the one-argument form, but the key gets a .langCD suffix and LANG_CD carries
	 * the locale, so a language-specific stored query runs.
	 */
	public static List findTopMenu(String parentMenuActId, String locale ) throws Exception {
		final String methodName = "cf.util.MenuHelper.findTopMenu.langCD";
		final HashMap inHash = new HashMap();
		inHash.put( "PAR_MENU_ACT_ID", parentMenuActId);
		inHash.put( "PKG_ID", "4");
		inHash.put( "LANG_CD", locale );

		final CacheResultSet rset = DBHelper.findObjs( methodName,  inHash);
		return DBHelper.cacheResultSet2List( rset);
	}


	public static HashMap findMenu(String menuActId) throws Exception {
		final String methodName = "cf.util.MenuHelper.findMenu";
		final HashMap inHash = new HashMap();
		inHash.put( "MENU_ACT_ID", menuActId);
		inHash.put( "PKG_ID", "4");

		final CacheResultSet rset = DBHelper.findObjs( methodName,  inHash);
		// Converts the result to a single row map; findMenuFullName and createMyMenu treat a null
		// map from this conversion as no matching row.
		return DBHelper.cacheResultSet2HashMap( rset);
	}


	public static HashMap findMenu(String menuActId, String locale) throws Exception {
		final String methodName = "cf.util.MenuHelper.findMenu.langCD";
		final HashMap inHash = new HashMap();
		inHash.put( "MENU_ACT_ID", menuActId);
		inHash.put( "PKG_ID", "4");
		inHash.put( "LANG_CD", locale );

		final CacheResultSet rset = DBHelper.findObjs( methodName,  inHash);
		return DBHelper.cacheResultSet2HashMap( rset);
	}

	public static Object findMenuFullName(String menuActId, String locale) throws Exception {
		final String methodName = "cf.util.MenuHelper.findMenuFullName.langCD";
		final HashMap inHash = new HashMap();
		inHash.put( "LANG_CD", locale );
		// The parent is fixed to CF_WEB_ROOT, the same root id the tree-folding methods below use
		// to recognise top menus.
		inHash.put( "PAR_MENU_ACT_ID", "CF_WEB_ROOT" );
		inHash.put( "MENU_ACT_ID", menuActId);
		inHash.put( "PKG_ID", "4");

		final CacheResultSet rset = DBHelper.findObjs( methodName,  inHash);
		final HashMap hmap = DBHelper.cacheResultSet2HashMap(rset);
		// Returns only the MENU_FULL_NM column, or null when the converted map is null because no
		// row matched.
		return hmap == null ? null : hmap.get("MENU_FULL_NM");
	}

	public static CacheResultSet findSubMenus(String parentMenuActId, String locale) throws Exception {
		final String methodName = "cf.util.MenuHelper.findSubMenus";
		final HashMap inHash = new HashMap();
		inHash.put( "PKG_ID", "4");
		// The parent id is bound under MENU_ACT_ID, not PAR_MENU_ACT_ID; the stored query decides
		// how it is matched.
		inHash.put( "MENU_ACT_ID", parentMenuActId);
		inHash.put( "LANG_CD", locale);
		// The result set is returned unconverted, so the caller iterates it with next().
		return DBHelper.findObjs( methodName,  inHash);
	}


	/**
	 * 사용자 권한이 있는 Sub Menu 목록을 가져온다.
	 */
	public static CacheResultSet findAuthSubMenusBySumSet(String userId, String parentMenuActId, String locale) throws Exception {
			final HashMap inHash = new HashMap();
			inHash.put( "PKG_ID", "4");
			inHash.put( "MENU_ACT_ID", parentMenuActId);
			inHash.put( "ACCESS_YN", "Y");
			inHash.put( "LANG_CD", locale);
			// Unlike findSubMenus this also binds USER_ID and ACCESS_YN "Y", narrowing the sub
			// menus to those the user may access.
			inHash.put( "USER_ID", userId);
			final String methodName = "cf.util.MenuHelper.findAuthSubMenusBySumSet";
			return DBHelper.findObjs( methodName,  inHash);
	}



	/**
	 * 그룹/롤 권한 기준으로 Top Menu 목록과 Top Menu별 첫 번째 Sub Menu를 가져온다.
	 */
	public static HashMap findAutTopSubMenusBySumSet(BigDecimal[] groupIds , BigDecimal[] roleIds) throws Exception {
		Logger logger = new Logger( "out");
		// ResIdHelper.getCommaResIds turns each ID array into one comma-separated string, which is
		// written into the SQL text below rather than bound.
		final String groupId = ResIdHelper.getCommaResIds(groupIds);
		final String roleId = ResIdHelper.getCommaResIds(roleIds);

		logger.println( 128, "GROUP ID="+groupId);
		logger.println( 128, "ROLE ID="+roleId);
		final String methodName = "cf.util.MenuHelper.findAuthTopSubMenusBySumSet";
		// The stored SQL for this key is loaded as text and extended; it must end exactly where
		// the group ID list goes, since only the list and a closing parenthesis are appended.
		StringBuffer sbSource = new StringBuffer( QueryService.getInstance().getSQL( methodName));
		sbSource.append( groupId+") ");
		sbSource.append( " AND GRMA.ROLE_ID IN ( ");
		sbSource.append( roleId+") ");
		// These two ? placeholders are the only bound parameters, filled from PKG_ID and ACCESS_YN
		// in inHash.
		sbSource.append( " AND P.PKG_ID = ? ");
		sbSource.append( " AND GRMA.ACCESS_YN = ? ");
		sbSource.append( " AND LEVEL < 3 ");			/* tree는 2 level만 본다 */
		// Level 1 rows are always kept, level 2 rows only when they have a form URL, so a sub menu
		// without a page is never picked as a top menu's first sub menu.
		sbSource.append( " AND ( (LEVEL = 1 ) OR ( LEVEL > 1 AND M2.MENU_FORM_URL IS NOT NULL) ) " );
		// The hierarchy starts from CF_WEB_ROOT and walks down by matching each row's MENU_ACT_ID
		// to the next row's PAR_MENU_ACT_ID.
		sbSource.append( " START WITH  M1.MENU_ACT_ID = 'CF_WEB_ROOT'  AND PMA.MENU_ACT_ID <> PMA.PAR_MENU_ACT_ID  ");
		sbSource.append( " CONNECT BY PRIOR PMA.MENU_ACT_ID=GRMA.PAR_MENU_ACT_ID ");
		// Rows come ordered by tree level and then DISPLAY_ORDER, so among one parent's sub menus
		// the lowest DISPLAY_ORDER arrives first, which the first-wins rule in the loop relies on.
		sbSource.append( " ORDER BY level, DISPLAY_ORDER ");


		final HashMap inHash = new HashMap();
		inHash.put( "PKG_ID", "4");
		inHash.put( "ACCESS_YN", "Y");

		// This findObjs overload receives the assembled SQL string together with the key.
		final CacheResultSet crset = DBHelper.findObjs( methodName,  sbSource.toString(), inHash);

		HashMap returnMap = new HashMap();
		List authTopMenuList = new ArrayList();
		HashMap conversionTopMap = null;
		HashMap conversionSubMap = new HashMap();
		while ( crset.next()) {
			// Rows directly under CF_WEB_ROOT are top menus and are kept whole as row maps, in
			// query order.
			if (crset.getString("PAR_MENU_ACT_ID").equals("CF_WEB_ROOT")) {
				conversionTopMap = (HashMap)crset.getMap();
				authTopMenuList.add(conversionTopMap);
			}else{
				// Only the first row seen per parent is stored and later siblings are skipped, so
				// each top menu maps to a single sub menu.
				if (!( conversionSubMap.containsKey( crset.getString("PAR_MENU_ACT_ID") ))) {
					// The value is a quoted pair: for MENU_ACT_ID A10 with MENU_FORM_URL
					// /a/list.do it becomes 'A10','/a/list.do'.
					conversionSubMap.put (crset.getString("PAR_MENU_ACT_ID"), "'"+crset.getString("MENU_ACT_ID")+"','"+ crset.getString("MENU_FORM_URL")+"'");
				}
			}
		}
		// TOP_MENU holds a List of row maps and SUB_MENU a map from parent id to the quoted pair;
		// both keys are present even when the query returns no rows.
		returnMap.put("TOP_MENU", authTopMenuList);
		returnMap.put("SUB_MENU", conversionSubMap);

		return returnMap;
	}



	/**
	 * Top Menu 목록과 Top Menu별 첫 번째 Sub Menu를 가져온다.
	 * 일반사용자는 권한이 있는 메뉴만, 관리자는 전체 메뉴를 본다.
	 */
	public static HashMap findAutTopSubMenusBySumSet(boolean isAdmin, BigDecimal userId, String locale) throws Exception {
		CacheResultSet crset = null;

			final HashMap inHash = new HashMap();
			inHash.put( "PKG_ID", "4");
			inHash.put( "ACCESS_YN", "Y");
			inHash.put( "LANG_CD", locale);
			final String methodName;
			// Ordinary users get the per-user query with USER_ID bound; admins get the query over
			// all menus, which binds no USER_ID.
			if (!isAdmin) {	/* 일반사용자 */
				methodName = "cf.util.MenuHelper.findAuthTopSubMenusBySumSet.langCD";
				inHash.put( "USER_ID", userId);
				crset = DBHelper.findObjs( methodName,  inHash);
			}else{	/* 관리자 */
				methodName = "cf.util.MenuHelper.findAllTopSubMenusBySumSet.langCD";
				crset = DBHelper.findObjs( methodName,  inHash);
			}

		HashMap returnMap = new HashMap();
		List authTopMenuList = new ArrayList();
		HashMap conversionTopMap = null;
		HashMap conversionSubMap = new HashMap();
		// The folding loop matches the group/role overload, but row order now comes entirely from
		// the stored query, so the first-wins choice of sub menu depends on that query's ORDER BY.
		while ( crset.next()) {
			if (crset.getString("PAR_MENU_ACT_ID").equals("CF_WEB_ROOT")) {
				conversionTopMap = (HashMap)crset.getMap();
				authTopMenuList.add(conversionTopMap);
			}else{
				if (!( conversionSubMap.containsKey( crset.getString("PAR_MENU_ACT_ID") ))) {
					conversionSubMap.put (crset.getString("PAR_MENU_ACT_ID"), "'"+crset.getString("MENU_ACT_ID")+"','"+ crset.getString("MENU_FORM_URL")+"'");
				}
			}
		}
		returnMap.put("TOP_MENU", authTopMenuList);
		returnMap.put("SUB_MENU", conversionSubMap);

		return returnMap;
	}



	/*************************************************
	 * Purpose : 내 권한이 있는 Menu만 가져가기
	 * Parameters :
	 * Returns : HashMap
	 * Errors :
	 *************************************************/
	public static HashMap checkMyAuthForMenuId(String userId, String menuActId) throws Exception {
		Logger logger = new Logger( "out" );

		final String methodName = "cf.util.MenuHelper.checkMyAuthForMenuId";
		final HashMap inHash = new HashMap();
		// Both ids are bound together with ACCESS_YN "Y", and the matching row comes back as one
		// map.
		inHash.put( "USER_ID", userId);
		inHash.put( "MENU_ACT_ID", menuActId );
		inHash.put( "PKG_ID", "4" );
		inHash.put( "ACCESS_YN", "Y" );

		final CacheResultSet rset = DBHelper.findObjs( methodName,  inHash);
		return DBHelper.cacheResultSet2HashMap(rset);
	}

	/*************************************************
	 * Purpose : 내 권한이 있는 Menu Activity List
	 * Parameters :
	 * Returns : List
	 * Errors :
	 *************************************************/
	public static List findAuthSubMenus( String groupId, String roleId,  String parentMenuActId) throws Exception {
		Logger logger = new Logger( "out" );
		logger.println( 128, "GROUP ID="+groupId );
		logger.println( 128, "ROLE ID="+roleId );

		final String methodName = "cf.util.MenuHelper.findAuthSubMenus";
		final HashMap inHash = new HashMap();
		// Group and role ids are bound here as plain string parameters, unlike the group/role tree
		// query, which writes its ID lists into the SQL text.
		inHash.put( "GROUP_ID", groupId);
		inHash.put( "ROLE_ID", roleId);
		inHash.put( "MENU_ACT_ID", parentMenuActId);
		inHash.put( "PKG_ID", "4");
		inHash.put( "ACCESS_YN", "Y");

		final CacheResultSet rset = DBHelper.findObjs( methodName,  inHash);
		return DBHelper.cacheResultSet2List( rset);
	}


	/*************************************************
	 * Purpose : Find Top MyMenus ( My Menu Tree 가져가기)
	 * Parameters :
	 * Returns : List
	 * Errors :
	 *************************************************/
	public static List findMyMenus( String userId) throws Exception {
		Logger logger = new Logger( "out" );
		logger.println( 128, "USER ID="+userId );

		// Lists the user's personal menu entries with ACCESS_YN "Y"; the overload below differs
		// only in its .langCD key and the bound LANG_CD.
		final String methodName = "cf.util.MenuHelper.findMyMenus";
		final HashMap inHash = new HashMap();
		inHash.put( "PKG_ID", "4");
		inHash.put( "USER_ID", userId );
		inHash.put( "ACCESS_YN", "Y");

		final CacheResultSet rset = DBHelper.findObjs( methodName,  inHash);
		return DBHelper.cacheResultSet2List( rset);
	}

	public static List findMyMenus( String userId, String locale) throws Exception {
		Logger logger = new Logger( "out" );
		logger.println( 128, "USER ID="+userId );

		final String methodName = "cf.util.MenuHelper.findMyMenus.langCD";
		final HashMap inHash = new HashMap();
		inHash.put( "PKG_ID", "4");
		inHash.put( "USER_ID", userId );
		inHash.put( "ACCESS_YN", "Y");
		inHash.put( "LANG_CD", locale);

		final CacheResultSet rset = DBHelper.findObjs( methodName,  inHash);
		return DBHelper.cacheResultSet2List( rset);
	}

	/*************************************************
	 * Purpose : Find MyMenu by MenuActId
	 * Parameters :
	 * Returns : HashMap
	 * Errors :
	 *************************************************/
	public static HashMap findMyMenu( String userId, String menuActId) throws Exception {
		Logger logger = new Logger( "out" );
		logger.println( 128, "USER ID="+userId );
		logger.println( 128, "MENU ACT ID="+menuActId );

		final String methodName = "cf.util.MenuHelper.findMyMenu";
		final HashMap inHash = new HashMap();
		inHash.put( "PKG_ID", "4");
		inHash.put( "USER_ID", userId );
		inHash.put( "MENU_ACT_ID", menuActId );
		inHash.put( "ACCESS_YN", "Y");

		final CacheResultSet rset = DBHelper.findObjs( methodName,  inHash);
		// Returns the single personal menu row matching this user and menu.
		return DBHelper.cacheResultSet2HashMap( rset);
	}


	/*************************************************
	 * Purpose : Find One MenuActAuth
	 * Parameters :
	 * Returns : HashMap
	 * Errors :
	 *************************************************/
	public static HashMap findMenuActAuth( String userId, String parentMenuActId, String menuActId) throws Exception {
		Logger logger = new Logger( "out" );
		logger.println( 128, "USER ID="+userId );
		logger.println( 128, "PARENT MENU ACT ID="+parentMenuActId );
		logger.println( 128, "MENU ACT ID="+menuActId );

		final String methodName = "cf.util.MenuHelper.findMenuActAuth";
		final HashMap inHash = new HashMap();
		inHash.put( "PKG_ID", "4");
		inHash.put( "USER_ID", userId );
		inHash.put( "PAR_MENU_ACT_ID", parentMenuActId );
		inHash.put( "MENU_ACT_ID", menuActId);

		// No ACCESS_YN is bound here, unlike findMyMenu; createMyMenu reads the returned ACCESS_YN
		// to choose between insert, update or no change.
		final CacheResultSet rset = DBHelper.findObjs( methodName,  inHash);
		return DBHelper.cacheResultSet2HashMap( rset);
	}


	/*************************************************
	 * Purpose : Create MyMenu
	 * Parameters :
	 * Returns : int
	 * Errors :
	 *************************************************/
	public static int createMyMenu( String userId, String parentMenuActId, String menuActId) throws Exception {
		ResourceDAO resourceDAO = null;
		int retCnt = 0;
		try {
			// One ResourceDAO spans the whole operation: begin here, commit after the insert,
			// rollback on any exception, release in finally.
			resourceDAO = new ResourceDAO();
			resourceDAO.begin();

			Logger logger = new Logger( "out" );
			logger.println( 128, "USER ID="+userId );
			logger.println( 128, "PARENT MENU ACT ID="+parentMenuActId );
			logger.println( 128, "MENU ACT ID="+menuActId );

			// This lookup goes through DBHelper.findObjs, not through resourceDAO.
			final HashMap menuMyMenuActAuth = findMenuActAuth( userId, parentMenuActId, menuActId);
			String methodName = null;
			// Three cases: with no authorization row one is inserted with ACCESS_YN "Y"; a row
			// whose flag is not "Y" is updated to "Y"; a row already "Y" is left alone.
			if (menuMyMenuActAuth == null) {
				methodName = "cf.util.MenuHelper.createMenuActAuth";
				final HashMap inHash = new HashMap();
				inHash.put( "PKG_ID", "4");
				inHash.put( "USER_ID", userId );
				inHash.put( "PAR_MENU_ACT_ID", parentMenuActId );
				inHash.put( "MENU_ACT_ID", menuActId);
				inHash.put( "ACCESS_YN", "Y");
				resourceDAO.executeUpdate( methodName, inHash);
			}else if (!"Y".equals(menuMyMenuActAuth.get("ACCESS_YN").toString())) {
				methodName = "cf.util.MenuHelper.updateMenuActAuth";
				final HashMap inHash = new HashMap();
				inHash.put( "PKG_ID", "4");
				inHash.put( "USER_ID", userId );
				inHash.put( "PAR_MENU_ACT_ID", parentMenuActId );
				inHash.put( "MENU_ACT_ID", menuActId);
				inHash.put( "ACCESS_YN", "Y");
				resourceDAO.executeUpdate( methodName, inHash);
			}

			// Deleting first means a repeated add replaces the entry instead of creating a second
			// one for the same user, parent and menu.
			deleteMyMenu( resourceDAO, userId, parentMenuActId, menuActId);		// 추가시, 기존에 있는 것은 지우고 추가한다.
			// retCnt is the update count of this insert alone, not of the authorization write or
			// the delete.
			retCnt = createMyMenu( resourceDAO, userId, parentMenuActId, menuActId);

			resourceDAO.commit();
			return retCnt;
		} catch ( Exception ex) {
			// Any failure, including one from the lookup, rolls back the open work and rethrows
			// the same exception.
			DBHelper.rollback( resourceDAO);
			throw ex;
		} finally {
			DBHelper.release( resourceDAO);
		}
	}


	/**
	 * Runs on the caller's DAO and neither begins nor commits, so it joins the transaction the
	 * caller holds, as in createMyMenu.
	 */
	public static int createMyMenu( CommonDAO dao, String userId, String parentMenuActId, String menuActId) throws Exception {
		Logger logger = new Logger( "out" );
		logger.println( 128, "USER ID="+userId );
		logger.println( 128, "PARENT MENU ACT ID="+parentMenuActId );
		logger.println( 128, "MENU ACT ID="+menuActId );

		final String methodName = "cf.util.MenuHelper.createMyMenu";
		final HashMap inHash = new HashMap();
		inHash.put( "PKG_ID", "4");
		inHash.put( "USER_ID", userId );
		inHash.put( "PAR_MENU_ACT_ID", parentMenuActId );
		inHash.put( "MENU_ACT_ID", menuActId);

		return dao.executeUpdate( methodName, inHash);
	}

	/*************************************************
	 * Purpose : Delete MyMenu
	 * Parameters :
	 * Returns : int
	 * Errors :
	 *************************************************/
	public static int deleteMyMenu( String userId, String parentMenuActId, String menuActId) throws Exception {
		ResourceDAO resourceDAO = null;
		try {
			// This form creates its own ResourceDAO without calling begin or commit, releases it
			// in finally, and rethrows any exception unchanged.
			resourceDAO = new ResourceDAO();
			return deleteMyMenu( resourceDAO, userId, parentMenuActId, menuActId);
		} catch ( Exception ex) {
			throw ex;
		} finally {
			DBHelper.release( resourceDAO);
		}
	}

	public static int deleteMyMenu( CommonDAO dao, String userId, String parentMenuActId, String menuActId) throws Exception {
		Logger logger = new Logger( "out" );
		logger.println( 128, "USER ID="+userId );
		logger.println( 128, "PARENT MENU ACT ID="+parentMenuActId );
		logger.println( 128, "MENU ACT ID="+menuActId );

		final String methodName = "cf.util.MenuHelper.deleteMyMenu";
		final HashMap inHash = new HashMap();
		inHash.put( "PKG_ID", "4");
		inHash.put( "USER_ID", userId );
		inHash.put( "PAR_MENU_ACT_ID", parentMenuActId );
		inHash.put( "MENU_ACT_ID", menuActId);
		// Returns the update count of the delete; createMyMenu ignores this count, so deleting an
		// entry that does not exist is not an error there.
		return dao.executeUpdate( methodName, inHash);
	}

}
