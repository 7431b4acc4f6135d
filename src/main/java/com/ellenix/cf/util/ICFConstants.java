/*
 * Holds the shared string constants of the package: map keys, property names, single-letter status
 * and type codes, date patterns and separators, all read by name from other classes. Every field
 * is implicitly public static final. All fields but LOCALE are compile-time constants, so callers
 * compile the values into their own classes and must be rebuilt when a value changes. LOCALE is
 * computed once, when the interface is first initialized, so a service facade that starts later
 * does not change it.
 */
package com.ellenix.cf.util;

import java.io.File;

import jspeed.base.internal.ServiceFacade;
import jspeed.base.property.PropertyService;

public interface ICFConstants {

	/**
	 * Match outside text against the values, not the field names: MODULE_DEPLOY_AFTER holds
	 * "MODULE_DEPLOY", MODULE_DEPLOY_BEFORE holds "MODULE_BEFORE" and AFTER_DISCARD_COMPLETE holds
	 * "AFT_DISCARD_COMPLETE".
	 */
	final String SCRIPT_KUBUN_MODULE_MAKE = "MODULE_MAKE";
	final String SCRIPT_KUBUN_MODULE_DEPLOY_AFTER = "MODULE_DEPLOY";
	final String SCRIPT_KUBUN_MODULE_DEPLOY_BEFORE = "MODULE_BEFORE";
	final String SCRIPT_KUBUN_BUILD = "BUILD";
	final String SCRIPT_KUBUN_DISCARD = "DISCARD";
	final String SCRIPT_KUBUN_AFTER_COMPLETE = "AFTER_COMPLETE";
	final String SCRIPT_KUBUN_AFTER_DISCARD_COMPLETE = "AFT_DISCARD_COMPLETE";
	final String SCRIPT_KUBUN_BEFORE_COMPLETE = "BEFORE_COMPLETE";
	final String SCRIPT_KUBUN_CHECK_OUT = "CHECK_OUT";
	final String SCRIPT_KUBUN_CHECKOUT_CC = "CHECKOUT_CC";
	final String SCRIPT_KUBUN_CHECK_IN = "CHECK_IN";
	final String SCRIPT_KUBUN_BEFORE_APPLY = "BEFORE_APPLY";
	final String SCRIPT_KUBUN_AFTER_APPLY = "AFTER_APPLY";
	final String SCRIPT_KUBUN_EXTRA = "EXTRA";

	final String BLANK = "";
	final String SLASH = "/";
	final String TAB = "\t";
	/**
	 * SEPARATOR follows the running platform (a backslash on Windows, a slash elsewhere), while
	 * SLASH is always a forward slash.
	 */
	final String SEPARATOR = File.separator;

	final String LOG_TYPE = "LOG_TYPE";
	final String LOG_TYPE_FILE = "FILE";
	final String LOG_TYPE_CONSOLE = "CONSOLE";
	final String ENCODING = "ENCODING";

	final String USER_FILE_PATH = "PATH_INFO";

	final String PATH_INFO = "cf.path.info";
	final String CF_OPTIONS = "cf.options";
	final String CF_STATUS = "cf.status";

	final String CF_SYSTEM = "cf.system.type";
	final String CF_SYSTEM_LOC = "cf.system.loc.type";
	final String CF_MACHINE = "cf.machine.type";

	final String CF_CONNECT = "cf.connect.type";

	final String CF_REP_TYPE = "cf.rep.type";

	final String DM_PROPERTIES = "DM_PROPERTIES";
	final String SYS_TYPE = "SYS_TYPE";
	final String SYS_LOC_TYPE = "SYS_LOC_TYPE";

	final String BIZ_ID = "BIZ_ID";
	final String BIZ_LOC_ID = "BIZ_LOC_ID";
	final String COLLECT_ID = "COLLECT_ID";
	final String MODULE_ID = "MODULE_ID";
	final String CONNECT_ID = "CONNECT_ID";
	final String RELAY_CONNECT_ID = "RELAY_CONNECT_ID";
	final String SERVICE_TYPE = "SERVICE_TYPE";
	final String CONNECT_TYPE = "CONNECT_TYPE";
	final String RES_ID = "RES_ID";
	final String SRC_ID = "SRC_ID";
	final String RES_TYPE = "RES_TYPE";
	final String RES_NAME = "RES_NAME";
	final String RES_PATH = "RES_PATH";
	final String ORG_RES_PATH = "ORG_RES_PATH";
	final String SNAME = "SNAME";
	final String SPATH = "SPATH";
	final String DEPLOY_SPATH = "DEPLOY_SPATH";
	final String VERSION_ID = "VERSION_ID";
	final String DEV_VERSION_ID = "DEV_VERSION_ID";
	final String IS_APPLY = "IS_APPLY";
	final String IS_LAST = "IS_LAST";
	final String RES_MAP_ID = "RES_MAP_ID";
	final String FTP_ID = "FTP_ID";
	/**
	 * The value of FTP_PWD is the spelled-out "FTP_PASSWORD", so data must carry that exact key.
	 */
	final String FTP_PWD = "FTP_PASSWORD";

	final String TARGET_IP = "TARGET_IP";
	final String TARGET_PORT = "TARGET_PORT";
	final String TARGET_PATH = "TARGET_PATH";
	final String TARGET_REGEXP = "TARGET_REGEXP";
	final String TARGET_FILE = "TARGET_FILE";

	final String EXT_TYPE = "EXT_TYPE";
	final String TARGET_FILE_LIST = "TARGET_FILE_LIST";

	/**
	 * LOCAL_IP is the IPv4 loopback address, and LOCAL_PORT is kept as a string like every other
	 * constant here, so numeric use needs parsing, for example with Integer.parseInt.
	 */
	final String LOCAL_IP = "127.0.0.1";
	final String LOCAL_PORT = "30501";
	final String LOCAL_FILE = "LOCAL_FILE";
	final String LOCAL_DIR = "LOCAL_DIR";
	final String FILE_SOURCE = "FILE_SOURCE";
	final String FILE_LAST_MODIFIED = "FILE_LAST_MODIFIED";

	final String DEPLOY_ID = "DEPLOY_ID";
	final String DEPLOY_GROUP_ID = "DEPLOY_GROUP_ID";
	final String DEPLOY_UNIT_ID = "DEPLOY_UNIT_ID";

	final String SCHEDULE_TYPE = "SCHEDULE_TYPE";

	/**
	 * The value begins with two underscores, which sets it apart from the plain upper-case keys.
	 */
	final String USE_CF_REPOSITORY_YN = "__USE_CF_REPOSITORY_YN";
	final String USE_COM_CRYPT = "USE_COM_CRYPT";

	/**
	 * Single-letter codes reuse letters across groups: "T" is TEST_SYS_TYPE, TANDEM and STOP; "S"
	 * is STAGING_SYS_TYPE, STARND and SUCCESS; "R" is REAL_SYS_TYPE and RESERVE; "I" is IBM and
	 * IMMEDIATE. A code therefore means something only together with the field it was read from.
	 */
	final String TEST_SYS_TYPE = "T";
	final String STAGING_SYS_TYPE = "S";

	final String REAL_SYS_TYPE = "R";
	final String MACHINE_TYPE = "MACHINE_TYPE";
	final String AS400 = "A";
	final String IBM = "I";
	final String TANDEM = "T";
	final String STARND = "S";
	final String LOCAL = "L";
	final String MANAGER = "M";

	final String REORDERED = "REORDERED";
	final String REGET = "REGET";

	final String SUB_PROCESS = "SUB_PROCESS";
	final String PAR_INST_ID = "PAR_INST_ID";
	final String PAR_INST_NM = "PAR_INST_NM";
	final String PAR_PROC_ID = "PAR_PROC_ID";
	final String PAR_PROC_NM = "PAR_PROC_NM";
	final String PAR_INST_ACT_ID = "PAR_INST_ACT_ID";

	final String INST_TYPE_CD = "INST_TYPE_CD";
	final String INST_ID = "INST_ID";
	final String INST_NM = "INST_NM";
	final String WORK_ID = "WORK_ID";
	final String ACT_ID = "ACT_ID";
	final String ACT_NM = "ACT_NM";
	final String PAR_ACT_ID = "PAR_ACT_ID";
	final String PAR_ACT_NM = "PAR_ACT_NM";
	final String PROC_ID = "PROC_ID";
	final String PROC_VER_ID = "PROC_VER_ID";

	final String TAG_ID = "TAG_ID";

	final String NEXT_ACT_MODELS_ARRAY = "NEXT_ACT_MODELS_ARRAY";
	final String NEXT_ACT_MODELS_LIST = "NEXT_ACT_MODELS_LIST";
	final String NEXT_ACT_MODELS_MAP = "NEXT_ACT_MODELS_MAP";

	final String BASELINE_ID = "BASELINE_ID";
	final String RELEASE_ID = "RELEASE_ID";
	final String BUILD_ID = "BUILD_ID";
	final String AUDIT_ID = "AUDIT_ID";

	/**
	 * Both are java.text.SimpleDateFormat patterns: DATE_PATTERN yields 14 digits down to the
	 * second and LONG_DATE_PATTERN adds milliseconds for 17. Because the width is fixed, the
	 * strings sort as text in time order.
	 */
	final String DATE_PATTERN = "yyyyMMddHHmmss";
	final String LONG_DATE_PATTERN = "yyyyMMddHHmmssSSS";
	/**
	 * The keys are the shortened "START_DT" and "END_DT", not the field names.
	 */
	final String START_DATE = "START_DT";
	final String END_DATE = "END_DT";

	final String USER_ID = "USER_ID";

	final String IMMEDIATE = "I";
	final String RESERVE = "R";

	/**
	 * SKIP is "K" and STOP is "T", so these codes are not simply the initials of their names.
	 */
	final String SUCCESS = "S";
	final String FAIL = "F";
	final String SKIP = "K";
	final String STOP = "T";

	final String Y = "Y";
	final String N = "N";

	final String HASHMAP = "HASHMAP";

	final String CMD_RESULT = "cmd.result";

	final String BUILD_LOC = "BUILD_LOC";
	final String BUILD_OUTPUT = "BUILD_OUTPUT";
	final String BUILD_PARAM = "BUILD_PARAM";
	final String BUILD_RESULT_CONSOLE = "BUILD_RESULT_CONSOLE";
	final String BUILD_RESULT_RETURN = "BUILD_RESULT_RETURN";
	final String BUILD_RESULT_FILE = "BUILD_RESULT_FILE";
	
	final String QUERY_ID = "QUERY_ID";
	final String PARAM = "PARAM";
	final String REC = "REC";
	final String FROM_PAGE = "FROM_PAGE";
	final String TO_PAGE = "TO_PAGE";
	final String VIEW_PAGE = "VIEW_PAGE";
	final String ROW_COUNT = "ROW_COUNT";
	final String CONDITION = "CONDITION";
	final String ORDER_BY = "ORDER_BY";
	final String RETURN_LIST = "RETURN_LIST";
	final String TOTAL_COUNT = "TOTAL_COUNT";
	
	final String INCLUDE_CHECKSUM = "INCLUDE_CHECKSUM";
	final String INCLUDE_CHECKSUM_TYPE = "INCLUDE_CHECKSUM_TYPE";
	final String INCLUDE_CHECKSUM_TYPE_CRC = "CRC";

	final String INCLUDE_FILTER = "INCLUDE_FILTER";
	final String IGNORE_FILTER = "IGNORE_FILTER";
	
	final String SVN_USER_ID = "SVN_USER_ID";
	
	/**
	 * These are lower case, unlike Y and N, so a case-sensitive compare against "ON" fails.
	 */
	final String OFF = "off";
	final String ON = "on";
	
	final String UNDER_BAR = "_";
	
	final String BUILD_FILE_TYPE = "BUILD_FILE_TYPE";
	
	/**
	 * Shell step types are the digit strings "0" to "3", so compare them with equals rather than
	 * as ints.
	 */
	final String EXECUTE_SHELL_TYPE 			= "0";
	final String CHECK_SHELL_TYPE 				= "1";
	final String EXECUTE_COMMAND_TYPE		= "2";
	final String PROCESS_STOP_TYPE			= "3";
	
	final String SUCCESS_CHECK_RULE = "SUCCESS_CHECK_RULE";
	final String RETRY_COUNT = "RETRY_COUNT";
	final String SLEEP_INTERVAL = "SLEEP_INTERVAL";
	final String EXECUTE_RESULT_FILE = "EXECUTE_RESULT_FILE";
	
	final String PROCESS_KEY = "PROCESS_KEY";

	final String SCRIPT_ID = "SCRIPT_ID";
	/**
	 * SCRIPT_LOC has the same value as BUILD_LOC, so both name one map entry and writing either
	 * one overwrites the other.
	 */
	final String SCRIPT_LOC = "BUILD_LOC";
	
	final String ALL_SCRIPT_ID = "ALL_SCRIPT_ID";

	/**
	 * NEWRESOURCE holds "N", the same string as N.
	 */
	final String NEWRESOURCE = "N";
	// falls back to Korean when the service facade has not been initialized
	final String LOCALE = ServiceFacade.getInstance().isInitialized() ? PropertyService.getInstance().getProperty("jspeed.properties", "default.LangType") : "ko-KR";
	
	final String DEFAULT_REP_TYPE = "D";
	final String DEFAULT_MOD_TYPE = "O";
	final String DEFAULT_GET_ROWS = "DEFAULT_GET_ROWS";
	final String START_ROW = "START_ROW";
	
	final String INCLUDE_SUB_DIR = "INCLUDE_SUB_DIR";
	final String RELAY_INFO = "RELAY_INFO";
	final String CMD = "CMD";
	
	final String FILE_PERMISSION = "FILE_PERMISSION";
	final String FILE_CHECKSUM = "FILE_CHECKSUM";
	final String CHECKSUM_TYPE = "CHECKSUM_TYPE";
	
	/**
	 * The value is the fragment "__DISCARD_", with two leading underscores and one trailing
	 * underscore.
	 */
	final String DISCARD_SRC_PATH = "__DISCARD_";
	final String CHANGE_REASON_CODE = "CHANGE_REASON_CODE";
	/**
	 * Reason codes are four-digit strings, so compare them as text.
	 */
	final String CHANGE_REASON_CODE_9999 = "9999";
	final String CHANGE_REASON_CODE_9000 = "9000";
	
	/**
	 * TOKEN_HEADER_AUTH is an HTTP header name, and HTTP matches header names without regard to
	 * case. USER_AUTH_TOKEN is a plain upper-case key.
	 */
	final String TOKEN_HEADER_AUTH = "X-CustomAuthToken";
	final String USER_AUTH_TOKEN = "USER_AUTH_TOKEN";
}
