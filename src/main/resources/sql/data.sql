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

-- Resources (check-out/in from the console and the IDE). Rights of a workflow step (auth/ProjectAuthHandler):
-- the code is the function (button) a run checks (AuthHelper.isAccessable), the name the steps (activity
-- attribute STEP_TYPE) that have it, comma separated.
MERGE INTO JF_COMMON_CODE_GROUP (GROUP_CODE, GROUP_NAME, GROUP_DESC) KEY (GROUP_CODE)
  VALUES ('STEP_FUNC_MAP', 'Functions of a workflow step', 'Function code = step types (STEP_TYPE) that may run it');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('STEP_FUNC_MAP', 'CHECK_OUT', 'DEV', 1, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('STEP_FUNC_MAP', 'CHECK_IN', 'DEV', 2, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('STEP_FUNC_MAP', 'DEV_LIST_SELECT', 'DEV', 3, 'Y');
