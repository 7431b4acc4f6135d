/*
 * Replaces the parent servlet's auth check with token validation on the X-CustomAuthToken request
 * header.
 */
package com.ellenix.cf.plugin.web;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.security.TokenManager;
import com.ellenix.cf.util.ExceptionHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlugInServletV2 extends PlugInServlet {
  private static final long serialVersionUID = 1L;

  @Override
  protected boolean checkAuth(HttpServletRequest req, HttpServletResponse res, BaseCommand cmd) throws Exception {
    try {
      String tokenString = req.getHeader("X-CustomAuthToken");
      TokenManager.validToken(tokenString, req);
      // Success means only that validToken returned without throwing.
      return true;
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      // On failure the exception's message goes into the command's result and false is returned;
      // the exception is not rethrown.
      cmd.setResult(false, e.getMessage(), null);
    }
    
    return false;
  }
}
