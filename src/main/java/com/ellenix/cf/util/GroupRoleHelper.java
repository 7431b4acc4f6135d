/*
 * Keeps a per-user default group and default role in the HTTP session, and looks groups and roles
 * up in the database through named queries run by DBHelper. Single lookups bind one id as a
 * parameter. Multi-id lookups take the query text from QueryService and append the id list and a
 * closing parenthesis. Null or empty id arrays return an empty list without any query. The
 * find-all variants also turn a null result into an empty list.
 */
package com.ellenix.cf.util;

import com.ellenix.cf.rt.resources.ResIdHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpSession;

import jspeed.base.query.QueryService;

public class GroupRoleHelper {

	public GroupRoleHelper() {
	}
	
	/**
	 * The attribute name joins a fixed prefix with the user id, e.g. "DEFAULT_GROUP42" for user
	 * "42", so one session can hold defaults for several users.
	 */
	public static void saveDefaultGroup (HttpSession session, String userId, String groupId) throws Exception{
		session.setAttribute("DEFAULT_GROUP"+userId, groupId);
	}
	
	/**
	 * Returns null when no default group was saved for this user in this session.
	 */
	public static String findDefaultGroup (HttpSession session, String userId) throws Exception {
		return (String)session.getAttribute("DEFAULT_GROUP"+userId);
	}
	
	public static HashMap findGroup(String groupId) throws Exception{
		String queryKey = "cf.util.GroupRoleHelper.findGroup";
		HashMap inHash = new HashMap();
		inHash.put("GROUP_ID", groupId);
		
		return DBHelper.cacheResultSet2HashMap(DBHelper.findObjs(queryKey, inHash));
	}
	
	/**
	 * Ids are trimmed and parsed as numbers first, so a non-numeric or null element throws before
	 * any SQL is built.
	 */
	public static List findGroups (String[] groupId) throws Exception {
		if(groupId != null && groupId.length > 0) {
			String groupIds = ResIdHelper.getCommaResIds(toDecimalIds(groupId));
			String queryKey = "cf.util.GroupRoleHelper.findGroups";
			
			// The stored SQL for this key must end with an open list, since the id text from
			// ResIdHelper.getCommaResIds and ")" are appended to it.
			StringBuffer sqlBuffer = new StringBuffer(QueryService.getInstance().getSQL(queryKey));
			
			sqlBuffer.append(groupIds);
			sqlBuffer.append(")");
			
			return DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, sqlBuffer.toString(), new HashMap()));
		}else {
			return new ArrayList();
		}
		
	}
	
	/**
	 * Same as the String[] variant but takes numeric ids as they are.
	 */
	public static List findGroups (BigDecimal[] groupId) throws Exception {
		if(groupId != null && groupId.length > 0) {
			String groupIds = ResIdHelper.getCommaResIds(groupId);
			String queryKey = "cf.util.GroupRoleHelper.findGroups";
			
			StringBuffer sqlBuffer = new StringBuffer(QueryService.getInstance().getSQL(queryKey));
			
			sqlBuffer.append(groupIds);
			sqlBuffer.append(")");
			
			return DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, sqlBuffer.toString(), new HashMap()));
		}else {
			return new ArrayList();
		}
		
	}
	
	/**
	 * Returns every group, or an empty list when the query yields null.
	 */
	public static List findGroups () throws Exception {
		String queryKey = "cf.util.GroupRoleHelper.findAllGroups";
		
		StringBuffer sqlBuffer = new StringBuffer(QueryService.getInstance().getSQL(queryKey));
		
		List resultArray = DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, sqlBuffer.toString(), new HashMap()));
		
		if(resultArray == null)
			return new ArrayList();
		else
			return resultArray;
	}
	
	public static void saveDefaultRole (HttpSession session, String userId, String roleId) throws Exception {
		session.setAttribute("DEFAULT_ROLE"+userId, roleId);
	}
	
	public static String findDefaultRole (HttpSession session,String userId) throws Exception{
		return (String)session.getAttribute("DEFAULT_ROLE"+userId);
	}
	
	/**
	 * Returns the role row for roleId as a map, bound as the ROLE_ID parameter.
	 */
	public static HashMap findRole(String roleId) throws Exception{
		String queryKey = "cf.util.GroupRoleHelper.findRole";
		
		HashMap inHash = new HashMap();
		inHash.put("ROLE_ID", roleId);

		return DBHelper.cacheResultSet2HashMap(DBHelper.findObjs(queryKey, inHash));
	}
	
	/**
	 * Ids are parsed like findGroups, so " 7" becomes 7 and "x" throws NumberFormatException.
	 */
	public static List findRoles (String[] roleId) throws Exception {
		if(roleId != null && roleId.length > 0) {
			String roleIds = ResIdHelper.getCommaResIds(toDecimalIds(roleId));
			String queryKey = "cf.util.GroupRoleHelper.findRoles";
			
			StringBuffer sqlBuffer = new StringBuffer(QueryService.getInstance().getSQL(queryKey));
			
			sqlBuffer.append(roleIds);
			sqlBuffer.append(")");
			
			return DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, sqlBuffer.toString(), new HashMap()));
		}else {
			return new ArrayList();
		}
	}
	
	public static List findRoles (BigDecimal[] roleId) throws Exception {
		if(roleId != null && roleId.length > 0) {
			String roleIds = ResIdHelper.getCommaResIds(roleId);
			String queryKey = "cf.util.GroupRoleHelper.findRoles";
			
			StringBuffer sqlBuffer = new StringBuffer(QueryService.getInstance().getSQL(queryKey));
			
			sqlBuffer.append(roleIds);
			sqlBuffer.append(")");
			
			return DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, sqlBuffer.toString(), new HashMap()));
		}else {
			return new ArrayList();
		}
	}
	
	
	/**
	 * Returns every role, or an empty list when the query yields null.
	 */
	public static List findRoles () throws Exception {
		String queryKey = "cf.util.GroupRoleHelper.findAllRoles";
		
		StringBuffer sqlBuffer = new StringBuffer(QueryService.getInstance().getSQL(queryKey));
		
		List resultArray = DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey, sqlBuffer.toString(), new HashMap()));
		
		if(resultArray == null)
			return new ArrayList();
		else
			return resultArray;
	}

	/**
	 * Parses each trimmed string with BigDecimal, keeping array order.
	 */
	private static BigDecimal[] toDecimalIds(String[] ids) {
		BigDecimal[] result = new BigDecimal[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = new BigDecimal(ids[i].trim());
		}
		return result;
	}

}
