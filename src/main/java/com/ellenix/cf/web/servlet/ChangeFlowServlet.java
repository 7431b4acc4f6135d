/*
 * Rejects request parameters that fail SecurityFilter.checkScriptSQL unless the action named by
 * Action@@@ is exempt for check type 2. The parent's parsed map is checked as one string and
 * returned unchanged when it passes.
 */
package com.ellenix.cf.web.servlet;

import com.ellenix.cf.web.filter.SecurityFilter;
import com.ellenix.express.server.helper.MessageHelper;
import com.ellenix.express.util.LocaleHelper;
import com.ellenix.express.web.ExpressServlet;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChangeFlowServlet extends ExpressServlet {
	@Override
	protected Map getInputParam(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map inputHash = super.getInputParam(request, response);
		boolean checkSqlInjectionIgnore = false;
		String actioinName = (String)inputHash.get("Action@@@");
		try{
			checkSqlInjectionIgnore =  SecurityFilter.ignoreSecurityAction(actioinName,2);
		}catch(Exception e){}
		if(!checkSqlInjectionIgnore){ 
			String locale = LocaleHelper.getLangCD(request);		
			Iterator itor = inputHash.keySet().iterator();
			StringBuffer sb = new StringBuffer();
			// Only String values are joined, with no separator, in key-set order; other value
			// types are not checked.
			while(itor.hasNext()){
				Object value = inputHash.get(itor.next());
				if(value instanceof String){
					sb.append((String)value);
				}
			}
			if(!checkSqlInjectionIgnore && !SecurityFilter.checkScriptSQL(sb.toString())){
				// The error holds message B219 in the request's language plus the whole joined
				// string.
				throw new ServletException(MessageHelper.getInstance().getMessage("B219", locale)+"[violated string : " + sb.toString()+ "]");
			}
		}
		return inputHash;
	}
}
