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

-- Run classes of the resource jobs (rt/run/RunClassFactory): the built-in classes, named so a site can replace one.
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_DEPLOY_RUN', 'RUN_ADDDEL_RES', 'com.ellenix.cf.rt.resources.run.AddDeleteResource', 1, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_DEPLOY_RUN', 'RUN_CHECKIN', 'com.ellenix.cf.rt.resources.run.CheckInRun', 2, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_DEPLOY_RUN', 'RUN_CHECKIN_NEW_SERVER', 'com.ellenix.cf.rt.resources.run.CheckInNewAtServerRun', 3, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_DEPLOY_RUN', 'RUN_CHECKIN_SERVER', 'com.ellenix.cf.rt.resources.run.CheckInAtServerRun', 4, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_DEPLOY_RUN', 'RUN_CHECKOUT', 'com.ellenix.cf.rt.resources.run.CheckOutRun', 5, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_DEPLOY_RUN', 'RUN_CHECKOUTIN_CANCEL', 'com.ellenix.cf.rt.resources.run.CheckOutCancelRun', 6, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_DEPLOY_RUN', 'RUN_CHECKOUT_SERVER', 'com.ellenix.cf.rt.resources.run.CheckOutToServerRun', 7, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_DEPLOY_RUN', 'RUN_CHECKOUT_VERSION_SERVER', 'com.ellenix.cf.rt.resources.run.CheckOutVersionToServerRun', 8, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_DEPLOY_RUN', 'RUN_DISCARD', 'com.ellenix.cf.rt.resources.run.ResourceDiscardRun', 9, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_DEPLOY_RUN', 'RUN_MAP_CR', 'com.ellenix.cf.rt.resources.run.MapCRResRun', 10, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_DEPLOY_RUN', 'RUN_MAP_CR_DEL', 'com.ellenix.cf.rt.resources.run.MapCRResDeleteRun', 11, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_DEPLOY_RUN', 'RUN_ONEPATH_CHKOUTIN', 'com.ellenix.cf.rt.resources.run.SelectCheckOutInRun', 12, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_DEPLOY_RUN', 'RUN_VERION_ROLLBACK', 'com.ellenix.cf.rt.resources.run.VersionRollbackRun', 13, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CLASS_DEPLOY_RUN', 'RUN_VIEW_SRC', 'com.ellenix.cf.rt.resources.run.ViewSourceRun', 14, 'Y');

-- Options the resource runs read, at the values the code takes when they are missing.
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, COMMON_DESC, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CF_OPTIONS', 'EXT_WF_USE_YN', 'N', 'Y: rights come from an outside workflow (selectProjectInfo), not the workflow engine', 10, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, COMMON_DESC, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CF_OPTIONS', 'MAJOR_VERSION_UP_YN', 'N', 'Y: a new resource starts at version 0.1', 11, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, COMMON_DESC, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CF_OPTIONS', 'KEEP_VERSION_IF_NEW', 'N', 'Y: a new resource starts at major version 1, else at the repositorys current major version', 12, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, COMMON_DESC, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CF_OPTIONS', 'PERMIT_SAME_NAME_RES', 'Y', 'N: a discarded resource of the same name blocks a new one', 13, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, COMMON_DESC, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CF_OPTIONS', 'RESTRICT_BIZ_IN_CR', 'N', 'Y: only businesses of the change request', 14, 'Y');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, COMMON_DESC, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CF_OPTIONS', 'CONFLICT_CHECK_VERSION', 'D', 'Version type a check-in is compared with (D development, O real)', 15, 'Y');
-- Hand-off to the CM product (rt/interfaces/cm/CMInterface): MINOR queues every check-in, rollback and delete.
MERGE INTO JF_COMMON_CODE_GROUP (GROUP_CODE, GROUP_NAME, GROUP_DESC) KEY (GROUP_CODE)
  VALUES ('CM_INTERFACE', 'CM interface', 'Hand-off of sources to the CM product');
MERGE INTO JF_COMMON_CODE (GROUP_CODE, COMMON_CODE, COMMON_NAME, DISPLAY_ORDER, USE_YN) KEY (GROUP_CODE, COMMON_CODE)
  VALUES ('CM_INTERFACE', 'SEND_VERSION_TYPE', 'MINOR', 1, 'Y');
