/*
 * Issues and checks HS512-signed JWTs, using an HMAC key built from the configured token key text
 * in the static initializer. generate puts USER_ID, LOGIN_ID and an optional USER_IP into a JSON
 * subject and writes issue and expiry dates into the header. It then Base64-encodes the compact
 * token, writes it and the dates back into the caller's map, and records them through the
 * issueToken statement. validToken decodes the token with parseToken and rejects missing, expired
 * or IP-mismatched tokens with localized messages.
 */
package com.ellenix.cf.security;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.express.server.helper.MessageHelper;
import com.ellenix.express.util.LocaleHelper;

import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;

import jspeed.base.http.HttpHelper;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.Base64;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

import net.sf.json.JSONObject;

public class TokenManager {	
	
	/**
	 * Keys.hmacShaKeyFor rejects key text shorter than 32 bytes. The error then only reaches
	 * ExceptionHandler, this stays null, and later signing or parsing fails.
	 */
	private static SecretKey TOKEN_SIGN_KEY = null;  
	
	static{
		
		try {
			CFOptionHelper.getRestApiTokenKey();
			TOKEN_SIGN_KEY = Keys.hmacShaKeyFor(CFOptionHelper.getRestApiTokenKey().getBytes());
		}catch(Exception e){
			ExceptionHandler.handleException(e);
		}
	}
	
	private TokenManager() {}
	
    
    public static String generate(HashMap inHash) throws Exception 
    { 	
    	String issueDate = DateHelper.format(new Date(System.currentTimeMillis()), "yyyyMMddHHmmss");
    	JSONObject tokenSubject = new JSONObject();
    	
    	Object expiredDate = inHash.get("EXPIRED_DATE");
    	tokenSubject.put("USER_ID", inHash.get("USER_ID"));
    	tokenSubject.put("LOGIN_ID", inHash.get("LOGIN_ID"));
    	
    	if(!StringHelper.isNull(StringHelper.evl(inHash.get("USER_IP"), ""))){
    		tokenSubject.put("USER_IP", inHash.get("USER_IP"));   		
    	}    	
    	
		// The expiry goes into a header field, not a standard exp claim, so the JWT library does
		// not enforce it; validToken does. A null or empty EXPIRED_DATE becomes "never".
		String jwtString = Jwts.builder()
	        .setHeaderParam("typ", "JWT")
	        .setHeaderParam("issueDate", issueDate)
	        .setHeaderParam("expiredDate", StringHelper.isNull(StringHelper.evl(expiredDate, "")) ? "never" : expiredDate)
	        .setSubject(tokenSubject.toString())	        
	        .signWith(TOKEN_SIGN_KEY, SignatureAlgorithm.HS512)
	        .compact(); 	
		
		// The compact token is Base64-encoded once more on top of JWT's own encoding, and
		// parseToken undoes this first.
		jwtString = Base64.encode(jwtString);
		
		inHash.put("TOKEN", jwtString);
		inHash.put("ISSUE_DATE", issueDate);
		// EXPIRED_DATE is written back unchanged, so an absent expiry stays null in the map even
		// though the header says never.
		inHash.put("EXPIRED_DATE", expiredDate);
		
		// 토큰 이력 남김
		issueToken(inHash);
	    	
	    return jwtString;
    }
    
    private static void issueToken(HashMap inHash)throws Exception
    {
    	CFCommonDAO dao = null;
    	
    	try{
    		dao = new CFCommonDAO();
    		dao.executeUpdate("com.ellenix.cfadmin.user.issueToken", inHash);    		    		
    	} 
    	catch (Exception local) {
    		throw local;
    	} 
    	finally {
    		DBHelper.release(dao);
    	}
    }
    
    public static JSONObject parseToken(String tokenString) throws Exception { 	
    	tokenString = Base64.decode(tokenString);

    	// parseClaimsJws checks the HS512 signature with the shared key and throws on a mismatch
    	// or an unsigned token.
    	Jwt jws = Jwts.parserBuilder()
    			  .setSigningKey(TOKEN_SIGN_KEY)
    			  .build()
    			  .parseClaimsJws(tokenString);

    	jws.getHeader();
    	Map body = (Map) jws.getBody();
    	
    	JSONObject headerObj = JSONObject.fromObject(body.get("sub"));
    	// the expiry that generate wrote into the header, for validToken
    	headerObj.put("expiredDate", ((Map) jws.getHeader()).get("expiredDate"));
    	return headerObj;
    }
    
    public static CacheResultSet getToken(HashMap inHash) throws Exception 
    { 
        CFCommonDAO dao = null;
       	try {
    		dao = new CFCommonDAO();
    		return dao.executeQuery("com.ellenix.cfadmin.user.getToken", inHash);    	
    	} catch (Exception local) {
    		throw local;
    	} finally {
    		DBHelper.release(dao);
    	}
    }
    
    public static void validToken(String userToken, HttpServletRequest req) throws Exception 
    {
    	try
		{    		
    		if(userToken == null){
				// A missing token gets the same B059 message as an expired one.
				throw new Exception(MessageHelper.getInstance().getMessage("B059", LocaleHelper.getLangCD(req)));
	    	}
    		
    		// parse token and check token ip
    		JSONObject tokenObj = parseToken(userToken);
    		
    		// check token expiry
    		String expiredDate = StringHelper.evl(tokenObj.get("expiredDate"), "never");
    		if(!"never".equals(expiredDate)) {
    			// Non-digits are stripped, and the result is compared as text with the same-length
    			// prefix of the current yyyyMMddHHmmss time. A yyyy-MM-dd expiry leaves eight
    			// digits, compared against the current date's eight digits, so the token stays
    			// valid through the whole expiry day; an expiry with no digits is never enforced.
    			String limit = expiredDate.replaceAll("\\D", "");
    			String now = DateHelper.format(new Date(System.currentTimeMillis()), "yyyyMMddHHmmss");
    			if(limit.length() > 0 && limit.compareTo(now.substring(0, Math.min(limit.length(), now.length()))) < 0) {
    				throw new Exception(MessageHelper.getInstance().getMessage("B059", LocaleHelper.getLangCD(req)));
    			}
    		}
    		
    		// Only tokens issued with USER_IP are tied to a client address, which must equal
    		// HttpHelper.getClientIP exactly.
    		if(StringHelper.evl(tokenObj.get("USER_IP"), null) != null) {
    			if(!tokenObj.get("USER_IP").equals(HttpHelper.getClientIP(req))) {
    				throw new Exception(MessageHelper.getInstance().getMessage("B060", LocaleHelper.getLangCD(req)));
    			}
    		}

		} catch (Exception local) {
			throw local;
		}
    	
    }
    
}
