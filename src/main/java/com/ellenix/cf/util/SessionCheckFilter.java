/*
 * Servlet filter that lets a request reach the chain only when its URI is on the NOT_AUTH_PAGE
 * code list or the session holds a usable login. Checks run in this order: session exists, user id
 * set, group and role ids present unless super user, no expired or initial password, and
 * checkOffDutyAgent passes. The first failing check writes a small HTML page whose script calls
 * goLoginPage or goPasswordChgPage from cfcommon.js, or reloads the parent frame to the agent
 * login. In that case the chain is not called. Any exception is reported and rethrown as a
 * ServletException.
 */
package com.ellenix.cf.util;

import com.itplus.common.server.user.SessionHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jspeed.admin.code.CommonCodeModel;
import jspeed.base.util.StringHelper;

/**
 * 세션을 Check하여 로그인하지 않은 사용자가 해당 사이트를 호출하지 못하게 만든다.
 *
 */
public class SessionCheckFilter implements Filter {
    public static final String RCS_ID = "$Id: $";
    private FilterConfig filterConfig;
            
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }
    
    public void destroy() {
        filterConfig = null;
    }
    
    public void doFilter(ServletRequest req, ServletResponse res,
        FilterChain fc) throws IOException, ServletException {
        PrintWriter out = null;
        try {
        	// Looked up on every request before any check, from the same NOT_AUTH_PAGE code group
        	// that isNotAuthPage scans.
        	String LOGIN_PAGE = CodeServiceUtil.findCode("NOT_AUTH_PAGE", "LOGIN_PAGE");
            HttpServletRequest hreq = (HttpServletRequest) req;
            HttpServletResponse hres = (HttpServletResponse) res;
            String queryStr = hreq.getQueryString();            
            String requestURI = hreq.getRequestURI();
            // The query string is appended so that the exclusion list is matched against, and the
            // login page returns to, the full address, for example /list.do?page=2.
            if (!StringHelper.isNull(queryStr)){
            	requestURI += "?" +queryStr;
            }

            BigDecimal userId = null;
            // 체크에서 제외하는 사이트들을 먼저 체크한다.
            if (isNotAuthPage(requestURI)){
            	fc.doFilter(req, res);

            }else{                            
                // false keeps the filter from creating a session for a visitor who has none. Such
                // a request gets the login script instead.
                HttpSession session = hreq.getSession(false);                    
                if(session == null){
                    res.setContentType("text/html; charset=UTF-8");
                    out = res.getWriter();
                    out.println("<script src='/js/changeflow/cfcommon.js' type='text/javascript'></script>");
                    out.println("<script language='Javascript'>");
                    // escapeJs keeps quotes, backslashes and angle brackets in the URI from ending
                    // the single-quoted JavaScript string or the script block.
                    out.println("goLoginPage('"+LOGIN_PAGE+"','"+escapeJs(requestURI)+"');");
                    out.println("</script>");
                    out.flush();                    
                }else{
                    SessionHelper helper = new SessionHelper(session);
                    userId = helper.getUserId();
                    if(userId == null){
                        res.setContentType("text/html; charset=UTF-8");
                        out = res.getWriter();
                        out.println("<script src='/js/changeflow/cfcommon.js' type='text/javascript'></script>");
                        out.println("<script language='Javascript'>");
                        out.println("goLoginPage('"+LOGIN_PAGE+"','"+escapeJs(requestURI)+"');");
                        out.println("</script>");
                        out.flush();                        
                    }else{
                        // login 계정에 필수정보가 설정되어 있지 않는 경우 
                        if( ! helper.isSuperUser() ) {
                            // Super users skip this check. Any other user needs at least one group
                            // id and one role id, and each array is checked for null before its
                            // length.
                            if( helper.getGroupIds() == null || helper.getGroupIds().length == 0 ||
                            		helper.getRoleIds() == null || helper.getRoleIds().length == 0 ){
                                res.setContentType("text/html; charset=UTF-8");
                                out = res.getWriter();
                                out.println("<script src='/js/changeflow/cfcommon.js' type='text/javascript'></script>");
                                out.println("<script language='Javascript'>");
                                out.println("goLoginPage('"+LOGIN_PAGE+"','"+escapeJs(requestURI)+"');");
                                out.println("</script>");
                                out.flush();
                                // Returning here stops the password check, the duty check and the
                                // chain from running after the response has been written.
                                return;
                            }
                        }
                        
                        // 비밀번호 변경. 대상이면..
                        if( helper.getExpriedPassword() || helper.getInitPassword() ){
                            res.setContentType("text/html; charset=UTF-8");
                            out = res.getWriter();
                            out.println("<script src='/js/changeflow/cfcommon.js' type='text/javascript'></script>");
                            out.println("<script language='Javascript'>");
                            // No return address is passed. This page is shown whenever either the
                            // expired flag or the initial-password flag is set.
                            out.println("goPasswordChgPage();");
                            out.println("</script>");
                            out.flush();
                            return;
                        }
                        
                        // 근무조가 설정되어 있지 않은 상담사는 비정상 접근으로 간주한다. 다시 로그인 요청
                        boolean result = helper.checkOffDutyAgent();
                        // A false result sends the whole parent frame to the agent login, using
                        // the LOGIN_ID from the account's organisation info. The chain is skipped.
                        if( ! result ) {
                            res.setContentType("text/html; charset=UTF-8");
                            out = res.getWriter();
                        	out.println("<script language='Javascript'>");
                            out.println("parent.location.replace('/index.do?cmd=agent_login&USER_PWD=**&LOGIN_ID="+helper.getOrgInfo().get("LOGIN_ID")+"');");
                            out.println("</script>");
                            out.flush();
                            return;
                        } 

                        // Reached only when every check above has passed.
                        fc.doFilter(req, res);
                    }
                }
                
            }
        } catch (Exception e){
            // Every exception is reported and wrapped, so callers see a ServletException. This
            // includes one from the chain itself or from a bad pattern in the exclusion list.
            ExceptionHandler.handleException(e);
            throw new ServletException(e);
        } finally {
            // out is set only when a script page was written, and closing it ends that response.
            // Close failures are ignored.
            if(out != null) {try{out.close();}catch(Exception ex) {}}
        }
    }
    
    /**
     * Each code's common name is tried first as an exact string, then as a regular expression that
     * must match the whole URI, query included. An entry /main.do passes /main.do but not
     * /main.do?cmd=view, while /main\.do.* passes both. An invalid pattern throws when the exact
     * test fails, and doFilter turns that into a ServletException.
     */
    private boolean isNotAuthPage(String requestURI){
    	Collection codeList = CodeServiceUtil.getCodeList("NOT_AUTH_PAGE");
    	for (Iterator iter = codeList.iterator(); iter.hasNext();){
    		CommonCodeModel model = (CommonCodeModel) iter.next();
    		if (requestURI.equals(model.getCommonName()) || requestURI.matches(model.getCommonName()) )	{
    			return true;
    		}
    	}
    	            
    	return false;                           
    }

    // 스크립트 문자열 안에 넣을 값의 특수문자를 유니코드 이스케이프로 바꾼다.
    private static String escapeJs(String value) {
        // A null value is returned as null.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (ch == '\'' || ch == '"' || ch == '\\' || ch == '<' || ch == '>' || ch == '&' || ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

}
