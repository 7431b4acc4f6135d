/*
 * Encrypts and decrypts strings, byte arrays and ByteBuffers with SEED, using a key derived once
 * at class load by CmCrypt.getPasssword from the cf.crypt.key option or from a built-in value. The
 * String forms MIME-Base64-encode the cipher text and decode it again before decryption, so
 * encrypt(String) and decrypt(String) form a pair. On failure, the String and byte[] forms return
 * their input unchanged, and the ByteBuffer forms return null.
 */
package com.ellenix.cf.util;

import com.ellenix.cf.rt.collector.util.CmCrypt;
import com.ellenix.cf.security.ConnectionLicenseHelper;

import java.nio.ByteBuffer;

import jspeed.base.log.LogService;
import jspeed.base.property.PropertyService;
import jspeed.base.util.StringHelper;

/**
 * 암호화
 *
 */
public class Crypt {
	public static final String RCS_ID = "$Id: $";
	public static final String PASSWRD_CRYPT = "";

	/**
	 * If loading fails, this stays null, getKey then throws NullPointerException, and each
	 * method's catch handles that through its fallback.
	 */
	private static String CRYPT_KEY = null;
	static {
        try {
        	String keyString = StringHelper.evl(PropertyService.getInstance().getProperty("cf.options", "cf.crypt.key"), "{DES:UxDGv+GTlO6nMc/5rFqR6/nxhGZ6nt4N}");
			CRYPT_KEY = CmCrypt.getPasssword(keyString);
        } catch (Exception e) {
        	LogService.getInstance().getLogger().println(1, ConnectionLicenseHelper.class, "#################################################", e);
			LogService.getInstance().getLogger().println(1, ConnectionLicenseHelper.class, "!! CAN'T READ CRYPT KEY.."+  e.getMessage(), e);
			LogService.getInstance().getLogger().println(1, ConnectionLicenseHelper.class, "#################################################", e);
        }
    }

	public Crypt(String strKeyType) {};
	public Crypt() {};

	/**
     * 암호화
     * @param data
     * @return 암호문
     */
    public String encrypt(String data) {
		try {
			CFBase64.Encoder encoder = CFBase64.getMimeEncoder();
			byte[] key = getKey();
			if(key == null || data == null || data.length() < 0)
				return data;
			SEED seed = new SEED(key);
			// The plaintext is turned into bytes with the platform default charset;
			// decrypt(String) rebuilds the text with the same default, so a round trip depends on
			// both sides sharing it.
			String encode = encoder.encodeToString(seed.Encrypt(data.getBytes()));
			return encode;
    	}catch(Exception e){
			e.printStackTrace();
			return data;
    	}
    }
    /**
     * 암호화(byte배열)
     * @param data
     * @return 암호문
     */
    public byte[] encrypt(byte[] data) {
    	try {
    		// Null or empty input gives a new empty array rather than null or the input itself.
    		if(data == null || data.length == 0)
    			return new byte[0];

    		byte[] key = getKey();
    		SEED seed = new SEED(key);
    		return seed.Encrypt(data);

    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return data;
    }
    /**
     * 암호화
     * @param data
     * @return 암호문
     */
    public ByteBuffer encrypt(ByteBuffer data) {
    	try {
    		byte[] key = getKey();
    		SEED seed = new SEED(key);
    		return seed.Encrypt(data);
    	}catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    }
    /**
     * 복호화
     * @param data
     * @return 복호화된 정보
     */
    public ByteBuffer decrypt(ByteBuffer data) {
    	try {

    		byte[] key = getKey();
    		SEED seed = new SEED(key);
    		return seed.Decrypt(data);
    	}catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    }
    /**
     * 복호화
     * @param data
     * @return 복호화된 정보
     */
    public String decrypt(String data) {
    	try {
    			CFBase64.Decoder decoder = CFBase64.getMimeDecoder();
    			byte[] key = getKey();
    			if(key == null || data == null || data.length() < 0)
    				return data;
    			SEED seed = new SEED(key);
    			// The Base64 step is undone before SEED decryption, mirroring the order used in
    			// encrypt(String).
    			byte[] b = seed.Decrypt(decoder.decode(data));
    			return new String(b);
    	}catch(Exception e){
    		e.printStackTrace();
    		return data;
    	}
    }

    /**
     * 복호화(byte배열)
     * @param data
     * @return 복호화된 정보
     */
	public byte[] decrypt(byte[] data) {
		try {
			if(data == null || data.length == 0)
				return new byte[0];

			byte[] key = getKey();
			SEED seed = new SEED(key);
			byte[] b = seed.Decrypt(data);
			return b;
		}catch(Exception e){
			e.printStackTrace();
		}
		return data;
	}


    private byte[] getKey() {
    	String seedenckey = CRYPT_KEY;
    	// The key bytes come from the decoded key text in the platform default charset.
    	return seedenckey.getBytes();
    }

}
