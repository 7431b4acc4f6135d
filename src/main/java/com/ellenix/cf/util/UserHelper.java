/*
 * Looks up user data for other code: an admin test on a user id, a user's e-mail address, and two
 * named queries run through DBHelper. isAdmin closes its DAO and getEmailAddress releases its
 * result set in finally. The two query helpers read only the first row. No state is kept between
 * calls.
 */
package com.ellenix.cf.util;

import com.itplus.common.dao.CuserDAO;
import com.itplus.common.server.CommonAdminInfoMgr;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.property.PropertyService;
import jspeed.base.util.StringHelper;

public class UserHelper {
    public static final String RCS_ID = "$Id: $";

    /**
     * Reads the user by primary key and compares the comma-separated common.adminRoleId property,
     * entry by entry, with that user's LOGIN_ID. With the property set to admin,root, a user whose
     * login id is root gives true. An unknown user id gives false.
     */
    public boolean isAdmin(Object userId) throws Exception {
        CuserDAO dao = new CuserDAO();
        try {
            HashMap param = new HashMap();
            param.put("USER_ID", userId);
            CacheResultSet rs = dao.findByPrimaryKey(param);
            
            if( !rs.next() ) {
                return false;
            }
            
            String loginId = rs.getString("LOGIN_ID");
            String adminRole = PropertyService.getInstance().getProperty("common.config", "common.adminRoleId");
            
            String adminRoleList[] = StringHelper.split(adminRole, ',');
            boolean isSuper = false;
            for(int i = 0; i < adminRoleList.length; i++) {
                if( adminRoleList[i].equals(loginId)) {
                    isSuper = true;
                }
            }
            
            return isSuper;
        } finally {
            // The DAO is closed on every path, including the early false return.
            dao.close();
        }
    }
    
    /**
	 * 담당자 이메일 주소를 구한다.
     * @param userId
	 * @return
	 * @throws Exception
	 */
	public static String getEmailAddress(String userId) throws Exception{
        CacheResultSet crset = null;
        String emailAddress = "";
        try{
		    CommonAdminInfoMgr mgr = new CommonAdminInfoMgr(); 
            
            HashMap in = new HashMap();
		    in.put("USER_ID",userId);
            
            crset = mgr.getCUser(in);
            
            if(crset.next()){
            	emailAddress = StringHelper.evl(crset.getString("EMAIL"),"");
            }
        }catch(Exception e){
            // Errors are reported but not rethrown. Callers get an empty string both when the user
            // has no row and when the lookup fails.
            ExceptionHandler.handleException(e);
        }finally{
            DBHelper.release(crset);
        }
		return emailAddress;
	}
	
    /**
     * 공통 정보를 검색하여 inHash에 추가한다.
     * 
     * @param inHash
     * @throws Exception
     */
     @SuppressWarnings({ "unchecked", "rawtypes" })
     public static void getCommonInfoByUserId(HashMap inHash) throws Exception {
         
         // inHash is both the query parameter map and the target. Columns of the first row are
         // added with putAll, replacing any entries of the same name. No row leaves inHash
         // unchanged.
         CacheResultSet crs = DBHelper.findObjs("com.ellenix.cf.util.UserHelper.findCommonInfoByLoginId", inHash);
         if( crs.next() ) {
             inHash.putAll(crs.getMap());
         }
     }
 
     /**
      * Returns the first matching row as a map, or null when no user has that login id.
      */
     @SuppressWarnings({ "unchecked", "rawtypes" })
     public static HashMap findUserByLoginId(String loginId) throws Exception {
         HashMap inHash = new HashMap();
         inHash.put("LOGIN_ID", loginId);
         
         CacheResultSet crs = DBHelper.findObjs("com.ellenix.cf.util.UserHelper.findUserByLoginId", inHash);
         
         if( crs.next() ) {
             return (HashMap)crs.getMap();
         }
         
         return null;
     }
}
