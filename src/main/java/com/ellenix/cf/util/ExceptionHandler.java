/*
 * Logs and formats exceptions. The handleException overloads all end in one method that writes the
 * message and throwable at level 1, either to a given logger or to the shared cf.error.trace
 * logger. Other methods render a stack trace into HTML output, or turn an exception into a short
 * front-end message that hides the text of SQL errors.
 */
package com.ellenix.cf.util;

import com.ellenix.cf.exceptions.CFBaseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;

import jspeed.base.http.HttpHelper;
import jspeed.base.log.Logger;
import jspeed.base.util.StringHelper;

public class ExceptionHandler {
	
	public static final String RCS_ID = "$Id: $";
	
	private static Logger errLogger = new Logger("cf.error.trace");
	
	public static void handleException(Throwable e) {
		handleException(e, errLogger);
	}
	
	public static void handleException(Throwable e, Logger logger) {
		handleException(e, logger, "com.ellenix.cf");
	}
	
	public static void ignoreException(Throwable e, Logger logger) {
		/** do nothing **/
	}
	
	/**
	 * filterPackage is not used here; a null logger falls back to errLogger.
	 */
	public static void handleException(Throwable e, Logger logger, String filterPackage) {
		if (logger != null) {
			logger.println(1, null, e.getMessage(), e);
		} else {
			errLogger.println(1, null ,e.getMessage(),e);
		} 
	}
	
	/**
	 * A null cause writes nothing. Otherwise the full stack trace is captured in a StringWriter
	 * and passed to HttpHelper.writePre.
	 */
	public static void printException(Writer output, Throwable cause) throws IOException {
		if (cause == null) {
			return ;
		}
		StringWriter sw = null;
		try {
			sw = new StringWriter();
			cause.printStackTrace(new PrintWriter(sw,true));
			HttpHelper.writePre(output, sw.getBuffer().toString());
		} finally {
			if (sw != null) {
				try {
					sw.close();
				} 
				catch (Exception e) {}
			}
		}
	}
	
	public static void traceException(Throwable exception) {
		ByteArrayOutputStream ostr =  new ByteArrayOutputStream();
		exception.printStackTrace(new PrintStream(ostr));
		errLogger.println(1,"[ErrorPage] An exception was thrown: " + exception);
		errLogger.println(1,ostr);
	}
	
	public static void trace(String msg) {
		errLogger.println(1,msg);
	}
	
	/**
	 * An SQLException, or one whose cause is an SQLException, yields just "[Error]". With no
	 * cause, getCause().getClass() throws, and the catch returns the same "[Error]:" plus message
	 * as the normal path. A null message becomes empty, and the first "java.lang.Exception: " is
	 * cut.
	 */
	public static String getErrorMessage4Front(Throwable exception) {
		try {
			Class ex = exception.getClass();
			if (SQLException.class.isAssignableFrom(ex) || SQLException.class.isAssignableFrom(exception.getCause().getClass())  ) {
				return "[Error]";
			}
		} catch (Exception e) {
			return "[Error]:" + StringHelper.evl(exception.getMessage(),"").replaceFirst("java.lang.Exception: ", ""); 
		}
		return "[Error]:" + StringHelper.evl(exception.getMessage(),"").replaceFirst("java.lang.Exception: ", "");
	}
	
	/**
	 * Works as above with a caller-chosen prefix in place of "[Error]:"; the SQL case still
	 * returns plain "[Error]".
	 */
	public static String getErrorMessage4Front(Throwable exception, String prefix) {
		try {
			Class ex = exception.getClass();
			if (SQLException.class.isAssignableFrom(ex) || SQLException.class.isAssignableFrom(exception.getCause().getClass()) || exception instanceof SQLException) {
				return "[Error]";
			}
		} catch (Exception e) {
			return prefix + StringHelper.evl(exception.getMessage(),"").replaceFirst("java.lang.Exception: ", "");
		}
		return prefix + StringHelper.evl(exception.getMessage(),"").replaceFirst("java.lang.Exception: ", "");
	}
	
	public static CFBaseException createCFException(Throwable exception) {
		return new CFBaseException(exception);
	}
}
