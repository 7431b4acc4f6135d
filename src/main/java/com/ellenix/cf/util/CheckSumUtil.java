/*
 * Computes hexadecimal checksums of byte arrays or file contents with MD5, SHA-256 or CRC32,
 * chosen by the codes "1", "2" and "3". A process-wide type is set once during class
 * initialisation from CFOptionHelper, falls back to "1", and can be replaced with setCheckSumType.
 * The one-argument getCheckSum overloads use that shared type, while the two-argument overloads
 * take the type explicitly and treat null as MD5. File checksums read the file through a
 * CheckedInputStream copied into a NullOutputStream, so the checksum object sees every byte; MD5
 * and SHA-256 go through ChecksumCalc, and CRC uses CRC32 directly.
 */
package com.ellenix.cf.util;

import com.ellenix.cf.util.io.NullOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class CheckSumUtil {

    public static final String RCS_ID = "$Id: CheckSumUtil.java,v 1.3 2017/08/14 08:48:34 devuser Exp $";

    private CheckSumUtil() {}
	//////////////// CHECK_TYPE ///////////////////////
    private static String CHECKSUM_TYPE = null;

    static {
    	if (CHECKSUM_TYPE == null) {
    		// The default is stored before the option lookup, so an exception or a null option
    		// leaves MD5 in effect.
    		CHECKSUM_TYPE = "1";//default
    		try {
    			String st = CFOptionHelper.getCheckSumType();
    			if(st != null) {
    				CHECKSUM_TYPE = st;
    			}
    		} catch(Exception ig) {}
    	}
    }
    /**
     * The type is static, so a change applies to every later one-argument getCheckSum call in the
     * process; a null type makes those calls throw NullPointerException at the equals check.
     */
    public static void setCheckSumType(String type) {
    	CHECKSUM_TYPE = type;
    }
	public static String getCheckSumType() {
		return CHECKSUM_TYPE;
	}

	//////////////// CHECK_TYPE ///////////////////////

    public static final String MD5 = "1";
    public static final String SHA256 = "2";
    public static final String CRC = "3";

	 /**
	  * get CheckSum value...
	  * @param	src
	  * @return 	String
	  */
    public static String getCheckSum(byte[] src) throws Exception  {
    	if (src == null) return null;

    	// Any code other than the three constants falls through to a null result.
    	if (CHECKSUM_TYPE.equals(MD5)) return md5(src);
    	if (CHECKSUM_TYPE.equals(SHA256)) return sha256(src);
    	if (CHECKSUM_TYPE.equals(CRC)) return crc32(src);

    	return null;
    }
	 /**
	  * get CheckSum value...
	  * @param	file
	  * @return 	String
	  */
    public static String getCheckSum(File file) throws Exception  {
    	if (file == null) return null;
    	if (CHECKSUM_TYPE.equals(MD5)) return md5(file);
    	if (CHECKSUM_TYPE.equals(SHA256)) return sha256(file);
    	if (CHECKSUM_TYPE.equals(CRC)) return crc32(file);
    	return null;
    }

	 /**
	  * get CheckSum value...
	  * @param	src
	  * @param	CheckSumType
	  * @return 	String
	  */
    public static String getCheckSum(byte[] src, String CheckSumType) throws Exception  {
    	if (src == null) return null;

    	// A null type is treated as MD5, unlike the shared-type overload, which returns null for
    	// codes it does not recognise.
    	if (CheckSumType == null || CheckSumType.equals(MD5)) return md5(src);
    	if (CheckSumType.equals(SHA256)) return sha256(src);
    	if (CheckSumType.equals(CRC)) return crc32(src);
    	return null;
    }
	 /**
	  * get CheckSum value...
	  * @param	file
	  * @param	CheckSumType
	  * @return 	String
	  */
    public static String getCheckSum(File file, String CheckSumType) throws Exception  {
    	if (file == null) return null;
    	if (CheckSumType == null || CheckSumType.equals(MD5)) return md5(file);
    	if (CheckSumType.equals(SHA256)) return sha256(file);
    	if (CheckSumType.equals(CRC)) return crc32(file);
    	return null;
    }

      private static String md5(byte[] data) throws Exception{
    	  String returnVal = "";
    	  try {
    		  MessageDigest algorithm = MessageDigest.getInstance("MD5");
    		  algorithm.reset();
    		  algorithm.update(data);
    		  byte messageDigest[] = algorithm.digest();

    		  returnVal = convertToHex(messageDigest);
    	  } catch(Exception ex) {
    		  throw ex;
    	  }
    	  return returnVal;
      }

      /**
       * <pre>
       * 설명 : crc32 체크섬 알고리즘
       * @param data
       * @return
       * @throws Exception
       * </pre>
       */
      public static String crc32(byte[] data) throws Exception{
    	  // Long.toHexString gives lowercase hex without leading zeros, so the width varies: a CRC
    	  // value of 0x0000ABCD yields "abcd". convertToHex instead gives fixed-width uppercase
    	  // text.
    	  CRC32 x = new CRC32();
    	  x.update(data);
    	  return Long.toHexString(x.getValue());
      }

      private static String sha256(byte[] data) throws Exception{
 		 String returnVal = "";
 		 byte[] messageDigest = null;
 		  try {
 			 MessageDigest sh = MessageDigest.getInstance("SHA-256");
 			 sh.update(data);
 			 messageDigest = sh.digest();
 			 returnVal = convertToHex(messageDigest);

 		 } catch (NoSuchAlgorithmException e) {
 			e.printStackTrace();
 		 }
 		 return returnVal;
       }


      /**
       * The digest is read only after the copy has consumed the whole stream, and the finally
       * block closes the file even if reading fails.
       */
      private static String md5(File file) throws Exception{
    	  	ChecksumCalc checksum = new ChecksumCalc("MD5");
	  		InputStream in = null;
	  		try {
	            in = new CheckedInputStream(new FileInputStream(file), checksum);
	            IOHelper.copy(in, new NullOutputStream());
	        } finally {
	            IOHelper.close(in);
	        }
    	  	return convertToHex(checksum.getByteValue());
      }

      /**
       * <pre>
       * 설명 : crc32 체크섬 알고리즘
       * @param file
       * @return
       * @throws Exception
       * </pre>
       */
      public static String crc32(File file) throws Exception{
    	  	CRC32 x = new CRC32();
	  		InputStream in = null;
	  		try {
	            in = new CheckedInputStream(new FileInputStream(file), x);
	            IOHelper.copy(in, new NullOutputStream());
	        } finally {
	            IOHelper.close(in);
	        }
	  		return Long.toHexString(x.getValue());
      }

      private static String sha256(File file) throws Exception{
    	  	ChecksumCalc checksum = new ChecksumCalc("SHA-256");
	  		InputStream in = null;
	  		try {
	            in = new CheckedInputStream(new FileInputStream(file), checksum);
	            IOHelper.copy(in, new NullOutputStream());
	        } finally {
	            IOHelper.close(in);
	        }
    	  	return convertToHex(checksum.getByteValue());
      }

      /**
       * Each byte is masked with 0xFF so negative bytes do not sign-extend, and single hex digits
       * are padded. For example, byte -1 gives "ff", byte 10 gives "a" padded to "0a", and a
       * 16-byte MD5 digest becomes 32 uppercase characters.
       */
      public static String convertToHex(byte[] messageDigest) {
    		  StringBuffer hexString = new StringBuffer();

    		  //converting byte array to Hexadecimal String
    		  for (int i = 0; i < messageDigest.length; i++) {
    			  String hex = Integer.toHexString(0xFF & messageDigest[i]);

    			  if (hex.length() > 1) hexString.append(hex);
    			  else  hexString.append("0"+hex);
    		  }
    		  return hexString.toString().toUpperCase();
      }
}
