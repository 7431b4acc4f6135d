/*
 * Provides static helpers for checking uploaded file extensions and for making fresh 2048-bit RSA
 * key pairs. initEncypt keeps the private key in the HTTP session and puts the public modulus and
 * exponent on the request as hex strings. A later request in the same session must read the
 * private key under the same attribute name. getOTPPemKey returns both keys as PEM text in a map
 * and stores nothing. Each call makes a new key pair, and initEncypt replaces any key stored
 * earlier under that name.
 */
package com.ellenix.cf.util;

import com.ellenix.cf.web.filter.SecurityFilter;
import com.ellenix.express.server.util.MessageBundle;

import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.util.io.pem.PemObject;

public class SecurityUtil {	

	public SecurityUtil() {
	}

	/**
	 * Returns null when the array is null or every name passes. Otherwise it returns the first
	 * rejected extension, dot included, followed by a message for langType, with the given English
	 * text as fallback. Names without a dot are not checked. For "report.tar.exe" the extension
	 * tested is ".exe", taken from the last dot.
	 */
	public static String checkFileExtension(String [] fileName, String langType) throws Exception {
		if(fileName == null) {
			return null;
		}
		int forSize = fileName.length;
		for(int i = 0; i < forSize; i++) {
			if(fileName[i].indexOf(".") != -1) {
				String extName = fileName[i].substring(fileName[i].lastIndexOf("."));
				if(!SecurityFilter.checkFileExt(extName)) {
					return extName + MessageBundle.getInstance().getMessage("defaultValid.messsage.exclude.file.extention", langType,"file extention exclude.");

				}
			}
		}
		return null;
	}
	
	
	/**
	 * keyName selects the session attribute for the private key, and null falls back to a fixed
	 * default name. The page must read publicKeyModulus and publicKeyExponent from the request,
	 * and whatever decrypts later must read the same session attribute.
	 */
	public static void initEncypt(HttpSession session, HttpServletRequest request, String keyName) throws Exception {
		
		try {
			
			String baseKeyName = keyName;
			if( baseKeyName == null ) {
				baseKeyName = "__rsaPrivateKey__"; 
			}
			
			 KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		     generator.initialize(2048);
		     KeyPair keyPair = generator.genKeyPair();
		     KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		     PublicKey publicKey = keyPair.getPublic();
		     PrivateKey privateKey = keyPair.getPrivate();
		 
		     // The private key is stored before the public spec is derived, so the session is
		     // updated even if the later steps throw.
		     session.setAttribute(baseKeyName, privateKey);
		     RSAPublicKeySpec publicSpec = keyFactory.getKeySpec(publicKey, RSAPublicKeySpec.class);
		     // A 2048-bit modulus gives exactly 512 hex digits here. An exponent of 65537 would
		     // appear as 10001.
		     String publicKeyModulus = publicSpec.getModulus().toString(16);
		     String publicKeyExponent = publicSpec.getPublicExponent().toString(16);
		     request.setAttribute("publicKeyModulus", publicKeyModulus);
		     request.setAttribute("publicKeyExponent", publicKeyExponent);
			
		} catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are reported through ExceptionHandler and then rethrown
            // unchanged. Other exceptions pass straight through.
            ExceptionHandler.handleException(e);
            throw e;
        } catch (InvalidKeySpecException e) {
        	ExceptionHandler.handleException(e);
            throw e;
        }
		
	}
	
	/**
	 * Returns a raw HashMap with keys PRIVATE and PUBLIC. Each holds a PEM string built from the
	 * key's getEncoded bytes under the PRIVATE KEY or PUBLIC KEY label. Nothing is kept, and the
	 * caller owns both keys.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static HashMap getOTPPemKey() throws Exception {
		
		try {
			
			 KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		     generator.initialize(2048);
		     KeyPair keyPair = generator.genKeyPair();
		     KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		     PublicKey publicKey = keyPair.getPublic();
		     PrivateKey privateKey = keyPair.getPrivate();
		 
		     
		     String publicKeyPem = null;
		     String privateKeyPem = null;
		     
		     JcaPEMWriter pw = null;
		     StringWriter sw = null;
		     
		    // Each PEM goes to its own StringWriter. The flush is needed before toString because
		    // JcaPEMWriter buffers its output. Close failures are ignored, since the text is
		    // already captured.
		    try {
		    	sw = new StringWriter();
		        pw = new JcaPEMWriter(sw);
		        pw.writeObject(new PemObject("PUBLIC KEY", publicKey.getEncoded()));
		        pw.flush();
		        publicKeyPem = sw.toString();
		    }catch(Exception e) {
		    	throw e;
		    }finally{
		    	if( pw != null ) {
		    		try{pw.close();}catch(Exception ex){}
		    	}
		    	if( sw != null ) {
		    		try{sw.close();}catch(Exception ex){}
		    	}
		    }
		    
		   
		    // The variables are reused for the private key. The first block's finally has already
		    // closed the earlier writers.
		    try {
		    	sw = new StringWriter();
		    	pw = new JcaPEMWriter(sw);
		        pw.writeObject(new PemObject("PRIVATE KEY", privateKey.getEncoded()));
		        pw.flush();
		        privateKeyPem = sw.toString();
		    }catch(Exception e) {
		    	throw e;
		    }finally{
		    	if( pw != null ) {
		    		try{pw.close();}catch(Exception ex){}
		    	}
		    	if( sw != null ) {
		    		try{sw.close();}catch(Exception ex){}
		    	}
		    }
		    
		   HashMap outMap = new HashMap();
		   outMap.put("PRIVATE", privateKeyPem);
		   outMap.put("PUBLIC", publicKeyPem);
		    
		   return outMap;
			
		} catch (NoSuchAlgorithmException e) {
            ExceptionHandler.handleException(e);
            throw e;
        } 
		
	}
	
}
