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
