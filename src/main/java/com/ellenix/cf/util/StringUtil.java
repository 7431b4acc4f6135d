package com.ellenix.cf.util;

import com.ellenix.cf.rt.deploy.IReplacePath;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StringUtil {
    public static final String RCS_ID = "$Id: StringUtil.java,v 1.12 2017/08/14 08:48:35 developer Exp $";    

    /**
     * 문자열 " , '를 삭제한다.
     *
     * @param msg
     * @return String
     */
    
	public static String replaceStr(String msg){
		// Null comes back as an empty string and never as null.
		if(msg==null) msg = "";	
		msg = msg.replaceAll("\"", "");
		msg = msg.replaceAll("\'", "");
		return msg;
	}
	
	/**
	 * List를 Map으로 변환한다.
	 * @param result 							결과   
	 * @param list							리스트 
	 * @param fields[]					Key로 생성하기 위한 필드 배열
	 * @param delimeter					구분자
	 */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static void split(HashMap result, List list, String[] fields, String delimeter){
		// Groups rows into lists keyed by the joined field values. Existing entries in result are
		// added to, and rows with the same key keep their list order.
		for(int i = 0; i < list.size(); i++){
			Map info = (Map) list.get(i);
			String key = getKey(info, fields, delimeter);
			List list1 = (List) result.get(key);
			if(list1 == null){
				list1 = new ArrayList();
				result.put(key, list1);
			}
			list1.add(info);
		}
	}
	
	/**
	 * Map에서 각 field 값으로 키를 생성한다
	 * @param map
	 * @param fields[]					Key로 생성하기 위한 필드 배열
	 * @param delimeter					구분자
	 * @return 구분자로 구분된 키
	 */
	@SuppressWarnings("rawtypes")
	public static String getKey(Map map, String[] fields, String delimeter){
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < fields.length; i++){
			if(i > 0){
				sb.append(delimeter);
			}
			// A missing or null field adds nothing, so fields A and B with "|" give "x|" when only
			// A is set. That key cannot be told apart from one where B is an empty string.
			sb.append((map.get(fields[i]) == null) ? "" : map.get(fields[i]));
		}
		return sb.toString();
	}	
	
public static BigDecimal toBigDecimal(Object o){
       if(o == null){ return null; }

       if(o instanceof String){
           // An empty string gives null, while any other text that is not a number throws
           // NumberFormatException.
           if( "".equals(o)) return null;
           return new BigDecimal( (String) o );

       }else if(o instanceof BigDecimal){
           return (BigDecimal) o;
       }else if(o instanceof Integer){
           return new BigDecimal( ((Integer) o).intValue() );

       }else{
           // Any other type, such as a Long, Double or Short, is converted from its text.
           return new BigDecimal( o.toString() );
       }
   }
	
   @SuppressWarnings({ "rawtypes", "unchecked" })
public static void setCommonValue(String[] commonFields, HashMap inHash, HashMap param) {

	   for (int i = 0; i < commonFields.length; i++) {
		   param.put(commonFields[i], inHash.get(commonFields[i]));
	   }
   }
   /**
    * IReplacePath 인터페이스를 구현한 유저 클래스가 호출된다.
    * @param targetPath
    * @param param
    * @return
    * @throws Exception
    */
   @SuppressWarnings({ "rawtypes", "unchecked" })
public static String setDynamicUserPath(String targetPath, HashMap param) throws Exception {

		String path = targetPath;
		IReplacePath objListClass;
		String userClass;
		String gubun = "{CLASS:";

		try {
			int pos = targetPath.indexOf(gubun); 
			if (pos > -1) { 
				// The class name runs from "{CLASS:" up to the next "}". With no closing brace,
				// indexOf returns -1 and substring throws.
				userClass = targetPath.substring(pos + gubun.length(), targetPath.indexOf("}", pos + 1));
				// The named class needs a public no-argument constructor and must implement
				// IReplacePath.
				objListClass = (IReplacePath) Class.forName(userClass).newInstance();
				path = objListClass.replacePath(targetPath, param);
			}

		} catch(Exception e) {
			ExceptionHandler.handleException(e);
		    throw e;
		}

		return path;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void copyNotNull(Map src, Map target) throws Exception {
	   Iterator it = src.keySet().iterator();
	   while(it.hasNext()) {
		   String key = (String)it.next();
		   // Only keys that are absent or null in target are filled, and a null source value may
		   // still be copied.
		   if( target.get(key) == null ) {
			   target.put(key, src.get(key));
		   }
	   }
	}
    
	@SuppressWarnings({ "rawtypes", "unchecked" })
public static void setCommonValue(String[] commonFields, HashMap inHash,
            HashMap param, String getKeyPfix, String backupKeyPfix) {

        for (int i = 0; i < commonFields.length; i++) {
        	if( backupKeyPfix != null ) {
        		// When backupKeyPfix is given, the old unprefixed value is saved under the backup
        		// name before it is overwritten. Otherwise the prefixed source key is removed from
        		// param.
        		param.put(backupKeyPfix + commonFields[i], inHash.get(commonFields[i]));
        	}
        	param.put(commonFields[i], inHash.get(getKeyPfix + commonFields[i]));
        	if( backupKeyPfix == null ) {
        		param.remove( getKeyPfix + commonFields[i]);
        	}
        }
    }
    
	/**
	 * 바이트수 만큼 문자를 길이하여 리턴
	 * @param execCmd
	 * @param limitByte
	 * @return
	 * @throws Exception
	 */
	public static String getStringByLimitByte(String execCmd, int limitByte) throws Exception {
		// Counts Hangul syllables as 3 bytes, as UTF-8 stores them, and every other char as 1. A
		// string whose UTF-8 byte count is within limitByte is returned unchanged.
		char[] string = execCmd.toCharArray();
		int sumbyte = 0; 
		int j = 0; 
		int size = string.length;
		if( execCmd.getBytes("UTF-8").length <= limitByte ) {
			return execCmd;
		}
		
		for (j = 0; j < size; j++) {
			// The loop stops only after the sum is already over the limit, and then steps back one
			// char.
			if (sumbyte > limitByte) {
				j --;
				break; 
			}
			
			if (string[j] >= 'A' && string[j] <= 'z') {
				sumbyte++;
			} 
            else if(string[j] >= '\uac00' && string[j] <= '\uD7A3'){
				sumbyte += 3;
			} 
			else {
				sumbyte++;
			}

		}
		
		// 마지막 문자에서 제한을 넘은 경우
		if( j == size && sumbyte > limitByte ) {
			j --;
		}
		
		if( j != size ) {
			return execCmd.substring(0, j);
		}
		
		return execCmd;
        
    }
}
