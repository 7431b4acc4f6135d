-- Rows the jobs need. MERGE, so it can run again.

-- Code groups read by the code (CodeServiceUtil.findCode / CodeService.getCodeName).
MERGE INTO JF_COMMON_CODE_GROUP (GROUP_CODE, GROUP_NAME, GROUP_DESC) KEY (GROUP_CODE)
  VALUES ('CF_OPTIONS', 'CF options', 'Options read through CodeServiceUtil.findCode');
MERGE INTO JF_COMMON_CODE_GROUP (GROUP_CODE, GROUP_NAME, GROUP_DESC) KEY (GROUP_CODE)
  VALUES ('CLASS_DEPLOY_RUN', 'Deploy run classes', 'Replacement run classes; no code means the built-in class');

-- The administrator: login id admin, password admin (stored as its SHA-256, lower-case hex).
-- A super user when common.config / common.adminRoleId lists admin.
MERGE INTO CF_USER (USER_ID, LOGIN_ID, USER_NM, PASSWORD, LANG_CD, INIT_PWD_YN, USE_YN, DEL_YN, CRE_DT, UPD_DT) KEY (USER_ID)
  VALUES (1, 'admin', 'Administrator', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', 'ko-KR', 'N', 'Y', 'N', '20240101000000', '20240101000000');

-- Pages open without a session (util/SessionCheckFilter): each name is compared exactly, then as a
-- regular expression, with the request URI plus "?" and query string. LOGIN_PAGE is also where a
-- request without a session is sent: the console log-in (LOGIN_ID, USER_PWD in the body).
MERGE INTO JF_COMMON_CODE_GROUP (GROUP_CODE, GROUP_NAME, GROUP_DESC) KEY (GROUP_CODE)
  VALUES ('NOT_AUTH_PAGE', 'Pages without log-in', 'Read by SessionCheckFilter; LOGIN_PAGE is the log-in');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('NOT_AUTH_PAGE', 'LOGIN_PAGE', '/JSONServlet?Action@@@=com.itplus.common.actions.auth.LoginAction', 1, 'Y');

-- Connector classes by connect type (rt/connect/ConnectorFactory.java getConnector).
MERGE INTO JF_COMMON_CODE_GROUP (GROUP_CODE, GROUP_NAME, GROUP_DESC) KEY (GROUP_CODE)
  VALUES ('CLASS_CONNECTOR', 'Connector classes', 'IConnector class by CONNECTOR_<connect type>[_<machine type>]');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_CONNECTOR', 'CONNECTOR_A', 'com.ellenix.cf.rt.connect.impl.AgentConnector', 1, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_CONNECTOR', 'CONNECTOR_F', 'com.ellenix.cf.rt.connect.impl.FTPConnector', 2, 'Y');

-- Replies that mark an FTP connection alive in the connection health check (ConnectManager.getConnectionInfoById):
-- 230 is the FTP reply to a log-in that succeeded.
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CF_OPTIONS', 'FTP_SUCCESS_MSG', '230', 1, 'Y');

-- Source files whose quality result a check-in checks (SourceQualityChecker, issue 17).
MERGE INTO JF_COMMON_CODE_GROUP (GROUP_CODE, GROUP_NAME, GROUP_DESC) KEY (GROUP_CODE)
  VALUES ('SRC_QUALITY_LANG', 'Source quality languages', 'File endings whose source-quality result is checked at check-in');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('SRC_QUALITY_LANG', 'JAVA', '.java', 1, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('SRC_QUALITY_LANG', 'C', '.c', 2, 'Y');

-- Connector of connection type S: an SVN server (svn://TARGET_IP, TARGET_IP being host:port/path), issue 17.
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_CONNECTOR', 'CONNECTOR_S', 'com.ellenix.cf.rt.connect.impl.SVNConnector', 3, 'Y');
