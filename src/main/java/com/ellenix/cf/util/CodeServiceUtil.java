/*
 * Exposes the common-code data held by CodeService as names, comma-joined names, arrays of maps,
 * lists of maps and filtered lists. Most methods catch exceptions, pass them to ExceptionHandler
 * and return whatever they have built so far: null, an empty list or a partial list.
 * codeItemDuplicateCheck instead queries jf_common_code directly through QueryHelper and rethrows
 * failures as BaseModelException.
 */
package com.ellenix.cf.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import jspeed.admin.code.CodeService;
import jspeed.admin.code.CommonCodeModel;
import jspeed.base.dao.BaseModelException;
import jspeed.base.jdbc.QueryHelper;
import jspeed.base.util.StringHelper;

public class CodeServiceUtil {

    public static final String RCS_ID = "$Id: $";

    /**
     * call find code..
     *
     * @param groupCode
     * @param Code
     * @return String
     */
    public static String findCode(String groupCode, String Code) {
        return CodeService.getInstance().getCodeName(groupCode, Code);
    }
    public static String findCode(String groupCode, String Code, String def) {
        // def takes the place of a name that the lookup does not find, through StringHelper.nvl.
        return StringHelper.nvl(CodeService.getInstance().getCodeName(groupCode, Code), def);
    }
    /**
     * <pre>
     * getCodesNames
     * @param codeGroup 그룹코드
     * @param codes CODE 리스트
     * @return String(,로 구별된 코드의 이름을 가져온다.
     * </pre>
     */
    public static String getCodesNames(String codeGroup, String codes){
        String codeValue = null;
        String tokenCode = "";
        String tokenCodeValue = "";

        try{
            // For codes "A,B", the loop builds ",nameA,nameB", and substring(1) removes the
            // leading comma. StringTokenizer skips empty tokens, so "A,,B" still yields two names.
            // An unknown code adds the text "null". A null codes argument throws here, and the
            // handler returns null.
            if(codes.indexOf(",")>=0){
                StringTokenizer st = new StringTokenizer(codes,",");

                while(st.hasMoreTokens()){
                    tokenCode = st.nextToken();
                    tokenCodeValue = tokenCodeValue + "," + CodeServiceUtil.findCode(codeGroup, tokenCode);
                }
                codeValue = tokenCodeValue.substring(1);
            }else{
                codeValue = CodeServiceUtil.findCode(codeGroup, codes);
            }
        }catch(Exception ex){
            ExceptionHandler.handleException(ex);
        }

        return codeValue;
    }
    /**
     * 공통 코드 조회
     * @param groupCode
     * @param commonCode
     * @return HashMap[공통코드, 공통코드명]
     */
    public static HashMap[] findCodeList(String groupCode, String commonCode) {
        // Always returns a one-element array, even for an unknown code, in which case CODE_VALUE
        // holds null.
        HashMap[] returnHash = new HashMap[1];
        try{
            returnHash[0] = new HashMap();
            returnHash[0].put("CODE", commonCode);
            returnHash[0].put("CODE_VALUE", findCode(groupCode, commonCode));
        }catch(Exception ex){
            ExceptionHandler.handleException(ex);
        }
        return returnHash;
    }
    /**
     * 공통 코드 조회
     * @param codeGroup
     * @return HashMap[공통코드, 공통코드명]
     */
    public static HashMap[] findCodeList(String codeGroup){
        // Returns null rather than an empty array when the service has no list for the group or
        // when an exception is handled.
        HashMap[] returnHash = null;
        try{
            LinkedList linkedList = CodeService.getInstance().getCodeList(codeGroup);

            if(linkedList != null){
                int codeSize = linkedList.size();
                returnHash = new HashMap[codeSize];

                for(int i=0; i<codeSize; i++){
                    returnHash[i] = new HashMap();
                    CommonCodeModel code = (CommonCodeModel)linkedList.get(i);
                    returnHash[i].put("CODE", code.getCommonCode());
                    returnHash[i].put("CODE_VALUE", code.getCommonName());
                    returnHash[i].put("CODE_DESC", code.getCommonDesc());
                }
            }
        }catch(Exception ex){
            ExceptionHandler.handleException(ex);
        }
        return returnHash;
    }

    /**
     * 공통 코드 조회
     * @param codeGroup
     * @return ArrayList[공통코드명]
     */
    public static ArrayList findCodeValueList(String codeGroup){
        ArrayList codes = new ArrayList();

        try{

            LinkedList linkedList = CodeService.getInstance().getCodeList(codeGroup);

            if(linkedList != null){
                int codeSize = linkedList.size();

                for(int i=0; i<codeSize; i++){
                    CommonCodeModel code = (CommonCodeModel)linkedList.get(i);
                    codes.add(code.getCommonName());
                }
            }
        }catch(Exception ex){
            ExceptionHandler.handleException(ex);
        }
        return codes;
    }
    /**
     * 공통 코드 조회
     * @param codeGroup
     * @return Collection
     */
    public static Collection getCodeList(String codeGroup){
    	ArrayList codes = new ArrayList();
         try{
             LinkedList linkedList = CodeService.getInstance().getCodeList(codeGroup);

             if(linkedList != null){
            	 // The entries are copied into a new ArrayList, so callers can modify or sort the
            	 // result without reordering the service's own list.
            	 codes.addAll(linkedList);
             }
         }catch(Exception ex){
             ExceptionHandler.handleException(ex);
         }
         return codes;
    }
    /**
     * 공통 코드 조회
     * @param codeGroup
     * @param preFix
     * @return Collection
     */
    public static Collection getCodeList(String codeGroup, String preFix){
        ArrayList codes = new ArrayList();
         try{
             LinkedList linkedList = CodeService.getInstance().getCodeList(codeGroup);

             if(linkedList != null){
            	 int size = linkedList.size();
            	 for(int i=0; i < size; i++) {
             		CommonCodeModel ccm = (CommonCodeModel)linkedList.get(i);
             		// An empty prefix matches every code; a null prefix throws here and the codes
             		// matched so far are returned.
             		if (ccm.getCommonCode().startsWith(preFix)) {
             			codes.add(ccm);
             		}
            	 }
            }
         }catch(Exception ex){
             ExceptionHandler.handleException(ex);
         }
         return codes;
    }
    /**
     * <pre>
     * 설명 : 그룹코드 중복체크
     * @param groupCode
     * @param code
     * @return
     * </pre>
     */
    public static String[] codeItemDuplicateCheck(String groupCode, String code)  {
    	ResultSet rs = null;
    	QueryHelper qHelper  = null;

    	String[] commonCode = new String[2];
        try {
        	qHelper = new QueryHelper();
	    	String sql = "select * from jf_common_code where group_code=? and common_code=?";
	    	Object[] params = {groupCode,code};
	    	rs = qHelper.executeQuery(sql, params);

            // If several rows match, the last one wins. With no rows, both elements stay null,
            // which lets the caller tell that the code is not yet used.
            while (rs.next()) {
            	commonCode[0] = rs.getString("common_code");
            	commonCode[1] = rs.getString("common_name");
            }
	    	return commonCode;
        } catch (Exception e) {
        	ExceptionHandler.handleException(e);
            // The error is logged and then rethrown, and the finally block releases the
            // QueryHelper on both the success and the failure path.
            throw new BaseModelException(e);
        } finally {
        	DBHelper.release(qHelper);
        }
    }

    /**
     * <pre>
     * 설명 : 공통코드 리스트 가져오기(오름 차순)
     * @param groupCode
     * @param orderBy
     * @return
     * </pre>
     */
    public static List getCodeList(String groupCode, boolean orderBy) {
    	List rtnList = new ArrayList();
    	try {
    		@SuppressWarnings("unchecked")
            Collection codeModels = getCodeList(groupCode);
			if (orderBy) {
				Collections.sort((List) codeModels, new AppCompare(AppCompare.NAME_SORT));
			}

			Iterator itor = codeModels.iterator();
			while (itor.hasNext()) {
				CommonCodeModel ccm = (CommonCodeModel) itor.next();

				HashMap map = new HashMap();
				// These maps use the keys KEY and VALUE, not the CODE and CODE_VALUE keys that
				// findCodeList uses.
				map.put("KEY", ccm.getCommonCode());
				map.put("VALUE", ccm.getCommonName());
				rtnList.add(map);
			}
		} catch (Exception e) {}
    	return rtnList;
    }


}
