/*
 * Fills a grid with a resource's version history. getVersionList can run a count query for a
 * "SUMMARY" block and always runs the content query, both on the same input map, which it edits in
 * place. execute turns any failure into a MESSAGE param instead of throwing.
 */
package com.ellenix.cf.actions.resources;

import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.express.server.actions.ExpressAction;
import com.ellenix.express.server.dao.MCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

/**
 * Resouce Version History 조회 시 데이터 Grid 에 보여줄 데이터를 생성한다.
 */
public class ResourceVersionListAction extends ExpressAction {
  public static final String RCS_ID = "$Id: $";
  
  public HashMap execute(HashMap input) throws Exception {
    HashMap output = new HashMap();
    HashMap param = new HashMap();
    try {
      getVersionList(input, output, param);
 
    } catch(Exception ex) {
      param.put("MESSAGE", ExceptionHandler.getErrorMessage4Front(ex));
      ExceptionHandler.handleException(ex);
    }

    genParamHash(output, param);
    return output;
  }

  protected void getVersionList(HashMap input, HashMap output, HashMap param) throws Exception {
	  MCommonDAO mdao = null;
    try {
      // A missing VIEWVERSIONTYPE is treated as "D".
      String viewVersionType = StringHelper.evl(input.get("VIEWVERSIONTYPE"), "D");
      
      mdao = new MCommonDAO();
      //Grid Filter 처리
      if(input.get("FILTER") != null) {
          // FILTER is converted once, so both the count and the content query see the converted
          // form.
          input.put("FILTER", super.convertGridFilter(input));
      }
      
      if(input.get("_INCLUDE_SUMMARY") != null && "Y".equals(input.get("_INCLUDE_SUMMARY").toString())) {
	      // SKIP_COUNT is removed so the count covers all rows, then restored below only if it was
	      // present, so the content query still pages.
	      Object skipCount = input.get("SKIP_COUNT");
	      //Remove skipcount parmeter for count 
	      input.remove("SKIP_COUNT");
	      
	      //Version 조회인 경우 전체가 조회되도록 시스템 타입 조건 제거
	      if(viewVersionType.equals("O") || viewVersionType.equals("D")) {
	    	  input.remove("SYS_TYPE");
	      }else {
	    	  input.put("SYS_TYPE", viewVersionType);
	      }
	      
	      CacheResultSet crs = (CacheResultSet)mdao.executeQuery("ResourceVersionList_getResourceList_count",input);        
	      if (crs.next()) {
	        genOutputHashToJson(output, (HashMap)crs.getMap(), "SUMMARY");
	      }
	      if(skipCount != null) {
	    	  input.put("SKIP_COUNT", skipCount);
	      }
      }      
      
      genOutputHash(output, (CacheResultSet)mdao.executeQuery("ResourceVersionList_getResourceList_content", input));        
      
    } catch(Exception ex) {
      // The exception is rethrown for execute to report, and finally still releases the DAO.
      throw ex;
    } finally {
      DBHelper.release(mdao);
    }
  }

}
