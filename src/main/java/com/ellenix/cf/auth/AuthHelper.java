/*
 * Decides which workflow buttons and deploy actions a user may use for one project instance.
 * Construction runs init, which allows everything for admins; for other users it checks whether
 * they perform a current step and collects the allowed button codes for the step types and the
 * instance into btnList. isAccessable and the canXxxDeploy methods then answer from this stored
 * state, and the deploy checks also compare the user with the deploy's UPD_ID. Inside init,
 * chkStepTypeUser must run before the button loop, because it can replace stepType.
 */
package com.ellenix.cf.auth;

import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.UserHelper;
import com.ellenix.cf.web.services.DeployService;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.CodeServiceUtil;
import com.itplus.common.server.user.SessionHelper;
import com.itplus.wf.def.act.WfactModel;
import com.itplus.wf.inst.ProcessInstService;
import com.itplus.wf.work.ProcInstModel;
import com.itplus.wf.work.WorkService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.property.PropertyService;
import jspeed.base.util.StringHelper;

public class AuthHelper {

	public final static String KUBUN_CHECKIN = "CHECK_IN";

	public final static String KUBUN_DEV_LIST_SELECT = "DEV_LIST_SELECT";
	public final static String KUBUN_DEVLIST_SEL_FROM_IMPACT = "DEVLIST_SEL_FROM_IMPACT";
	public final static String KUBUN_IMPACT_LIST_SELECT = "IMPACT_LIST_SELECT";
	public final static String OTHER_REP_SYNC_LIST_SELECT = "OTHER_REP_SYNC_LIST_SELECT";
	public final static String KUBUN_CHECKOUT = "CHECK_OUT";

	public final static String KUBUN_BUILD = "BUILD";
	public final static String KUBUN_PRE_STAGE_BUILD = "PRE_STAGE_BUILD";
	public final static String KUBUN_TEST_BUILD = "TEST_BUILD";
	public final static String KUBUN_TEST2_BUILD = "TEST2_BUILD";
	public final static String KUBUN_REAL_DEPLOY = "REAL_DEPLOY";
	public final static String KUBUN_REAL_DR_DEPLOY = "REAL_DR_DEPLOY";
	public final static String KUBUN_REAL_ROLLBACK = "REAL_ROLLBACK";

	/**
	 * Holds the button codes allowed for a non-admin user; it stays null for admins, so every read
	 * of it follows an isAdmin check.
	 */
	HashSet btnList;
	/**
	 * Holds the step types used for button permissions; it is null when none was given, and
	 * chkStepTypeUser may fill or replace it.
	 */
	String[] stepType;

	BigDecimal instId;
	BigDecimal userId;
	boolean checkUser = false;

	SessionHelper sessionHelper;
	/**
	 * True when the user takes part in a current step; only non-admins get it set.
	 */
	boolean isPerformer = false;
	boolean isAdmin = false;
	/**
	 * Maps each step type to "Y" or "N" participation and is rebuilt on each chkStepTypeUser call.
	 */
	HashMap stepTypeMap;

	/**
	 * 액티비티의 STEP 타입으로 현재 유저의 권한 정보를 초기화한다.
	 * 
	 * @param actId
	 * @param instId
	 * @param userId
	 * @throws Exception
	 */
	public AuthHelper(BigDecimal actId, BigDecimal instId, BigDecimal userId) throws Exception {
		// The activity's STEP_TYPE attribute selects the step, and actId must not be null because
		// intValue is called on it.
		WfactModel actModel = ProcessInstService.getInstance().getActivity(actId.intValue());
		this.init(actModel.getAttribute("STEP_TYPE"), instId, userId);

	}

	/**
	 * 현재 유저가 admin이면 다 권한 허용, admin아니면 actList의 STEP을 빼 온 다음 Performer가 있는지 확인<br/>
	 * 있다면 actList의 STEP이 위 해쉬에 가지고 있는 STEP타입하고 일치하면 권한 허용
	 * 
	 * @param _stepType
	 * @param instId
	 * @param userId
	 * @throws Exception
	 */
	protected void init(String _stepType, BigDecimal instId, BigDecimal userId) throws Exception {
		this.instId = instId;
		this.userId = userId;
		// A null step type leaves stepType null, which lets chkStepTypeUser collect step types
		// from the current activities.
		if (_stepType != null) {
			this.stepType = new String[] { _stepType };
		}
		UserHelper userHelper = new UserHelper();
		isAdmin = userHelper.isAdmin(userId);
		if (isAdmin == false) {
			// This runs before btnList is built because it can fill or replace stepType, and the
			// buttons are then gathered for whatever step types it leaves.
			isPerformer = this.chkStepTypeUser();

			btnList = new HashSet();
			if (stepType != null) {
				for (int i = 0; i < stepType.length; i++) {
					HashSet actInfo = ProjectAuthHandler.getInstance().getAuthInfoByStepType(stepType[i]);
					if (actInfo != null)
						btnList.addAll(actInfo);
				}
			}

			// Instance-level buttons are added for every non-admin, though isAccessable never
			// consults btnList for non-performers.
			HashSet prjInfo = ProjectAuthHandler.getInstance().getAuthInfoByInstId(instId);
			if (prjInfo != null)
				btnList.addAll(prjInfo);
		}
	}
	public HashSet getBtnList(){
		return btnList;
	}

	/**
	 * 지정한 STEP 타입으로 권한 정보를 초기화한다.
	 * 
	 * @param stepType
	 * @param instId
	 * @param userId
	 * @throws Exception
	 */
	public AuthHelper(String stepType, BigDecimal instId, BigDecimal userId) throws Exception {
		this.init(stepType, instId, userId);
	}

	public AuthHelper(BigDecimal instId, BigDecimal userId) throws Exception {
		this.init(null, instId, userId);

	}

	/**
	 * @param stepType
	 * @param instId
	 * @param sessionHelper
	 * @throws Exception
	 */
	public AuthHelper(String stepType, BigDecimal instId, SessionHelper sessionHelper) throws Exception {

		// Delegates to the constructor that takes a user ID, using the session's user ID.
		this(stepType, instId, sessionHelper.getUserId());
	}

	/**
	 * 현재 베열 및 테이블 형식으로 Button 권한을 체크한다 해당 btnId를 가지고 있으면 권한이 허용
	 * 
	 * @param btnId
	 * @return
	 */
	public boolean isAccessable(String btnId) throws Exception {
		// Order matters: admins pass outright, non-performers are refused even when btnList holds
		// the code, and only then is btnList checked.
		if (isAdmin)
			return true;

		if (isPerformer == false)
			return false;

		if (btnList.contains(btnId))
			return true;

		return false;
	}

	/**
	 * 현재 유저가 프로세스 인스턴스의 수행자인지 확인하고 STEP 타입별 참여 여부를 기록한다.
	 * 
	 * @return 수행자 여부
	 */
	protected boolean chkStepTypeUser() throws Exception {

		stepTypeMap = new HashMap();

		// When the external workflow option is Y, performer status comes from the project info row
		// instead of from activity records.
		if ("Y".equals(CodeServiceUtil.findCode("CF_OPTIONS", "EXT_WF_USE_YN"))) {

			HashMap inHash = new HashMap();
			inHash.put("INST_ID", instId);
			inHash.put("USER_ID", userId);
			HashMap prjMap = DBHelper.cacheResultSet2HashMap(DBHelper.findObjs("com.ellenix.cfclient.actions.project.inst.selectProjectInfo", inHash));

			if (prjMap != null) {

				String INST_STATUS = (String) prjMap.get("STATUS");
				String STEP = (String) prjMap.get("STEP");
				String DEV_STATUS = StringHelper.evl((String) prjMap.get("USER_DEV_DONE_YN"), "N");

				if ("ACTIVE".equals(INST_STATUS)) {
					// For example, STATUS ACTIVE with STEP DEV and USER_DEV_DONE_YN Y gives false;
					// a missing USER_DEV_DONE_YN counts as N and gives true.
					if (!("N".equals(DEV_STATUS)) && "DEV".equals(STEP)) { // 개발 단계에서 개발 완료한 사용자는 수행자가 아님
						return false;
					}
					// stepType is replaced by the instance's single current STEP, so init gathers
					// buttons for that step only.
					stepType = new String[1];
					stepType[0] = (String) prjMap.get("STEP");
					stepTypeMap.put(prjMap.get("STEP"), "Y");
					return true;
				} else {

					return false;
				}
			} else {
				return false;
			}

		} else {
			AuthDAO dao = new AuthDAO();
			try {
				HashMap param = new HashMap();
				param.put("INST_ID", instId);
				param.put("USER_ID", userId);
				CacheResultSet rs = dao.getCurrentActInfo(param);
				String[] orgStepType = stepType;
				boolean result = false;

				// When no step type was given, the array is sized to the row count and filled
				// below with each current activity's step type.
				if (stepType == null)
					stepType = new String[rs.getRowCount()];

				int i = 0;
				while (rs.next()) {
					// 중지된 프로젝트는 버튼 권한 처리 안함.
					if ("DELETED".equals(rs.getString("INST_STATUS_CD"))) {
						// A DELETED instance is refused at once, even if earlier rows had already
						// produced a Y.
						return false;
					}
					WfactModel actModel = ProcessInstService.getInstance().getActivity(rs.getInt("ACT_ID"));

					if (orgStepType != null) {
						// 지정된 STEP 타입의 액티비티에 참여자가 있는지 반환
						if (stepType[0].equals(actModel.getAttribute("STEP_TYPE"))) {
							stepTypeMap.put(actModel.getAttribute("STEP_TYPE"), rs.getObject("PARTICIPANT_ID") == null ? "N" : "Y");
							return rs.getObject("PARTICIPANT_ID") == null ? (false) : (true);
						}
					} else {
						// 참여자가 없어도 대기(WAITING) 액티비티이면 Y로 처리한다.

						String is = (rs.getObject("PARTICIPANT_ID") == null && !actModel.getActconf().getActinvktpcd().equals("WAITING")) ? "N" : "Y";

						stepType[i++] = actModel.getAttribute("STEP_TYPE");
						stepTypeMap.put(actModel.getAttribute("STEP_TYPE"), is);
						if ("Y".equals(is)) {
							result = true;
						}

					}
				}
				// A requested step type with no matching row yields false.
				if (orgStepType != null) {
					return false;
				}
				return result;

			} finally {
				// The DAO is closed on every path, including the early returns inside the loop.
				dao.close();
			}
		}
	}

	/**
	 * Admin이면 허용, 아니면 버튼 권한과 배포자(UPD_ID) 일치 여부로 배포 가능 여부를 판단한다.
	 * 
	 * @param deployId
	 * @return
	 */
	public boolean canRealDeploy(BigDecimal deployId) throws Exception {
		return canRealDeploy(KUBUN_REAL_DEPLOY, deployId);
	}

	public boolean canStagDeploy(BigDecimal deployId) throws Exception {
		return canRealDeploy(KUBUN_BUILD, deployId);
	}

	public boolean canPreStagDeploy(BigDecimal deployId) throws Exception {
		return canRealDeploy(KUBUN_PRE_STAGE_BUILD, deployId);
	}

	public boolean canTest2Deploy(BigDecimal deployId) throws Exception {
		return canRealDeploy(KUBUN_TEST2_BUILD, deployId);
	}

	public boolean canRealRollback(BigDecimal deployId) throws Exception {
		return canRealDeploy(KUBUN_REAL_ROLLBACK, deployId);
	}

	public boolean canRealDRDeploy(BigDecimal deployId) throws Exception {
		return canRealDeploy(KUBUN_REAL_DR_DEPLOY, deployId);
	}

	/**
	 * kubun is the button code the user needs; the DR deploy code skips the button check.
	 */
	protected boolean canRealDeploy(String kubun, BigDecimal deployId) throws Exception {
		if (isAdmin)
			return true;

		if (!btnList.contains(kubun) && !kubun.equals(KUBUN_REAL_DR_DEPLOY))
			return false;
		HashMap inHash = new HashMap();
		inHash.put("DEPLOY_ID", deployId);
		// The deploy map is read without a null check, so the deploy ID must exist.
		HashMap deployDetailMap = DeployService.getInstance().findDeployByPrimaryKey(inHash);

		BigDecimal deployerId = (BigDecimal) deployDetailMap.get("UPD_ID");
		
		// 사내 im WF 연동시 배포권한 여부에 따라 이력이 등록되지 않으면 배포 불가 처리
		if("Y".equals(CodeServiceUtil.findCode("CF_OPTIONS", "EXT_WF_USE_YN")) && !("Y".equals(deployDetailMap.get("PERMIT_YN")))){
			return false;
		}
		
		// 배포자가 지정되지 않았고 DEPLOYER_NULL_YN 옵션이 Y이면 수행자 여부로 판단
		String deployerNullYn = CodeServiceUtil.findCode("CF_OPTIONS", "DEPLOYER_NULL_YN");
		// When no deployer is recorded and DEPLOYER_NULL_YN is Y, performer status decides;
		// otherwise the user must match UPD_ID.
		if(deployerId == null  && "Y".equals(deployerNullYn)){
			return isPerformer;
		}
		else if (userId.equals(deployerId)) {
			// A DR deploy also requires the process instance to be FINISHED, the
			// cf.system.loc.type property list to be readable, and the system location type to be
			// M; an exception while reading either leaves the result false.
			if (kubun.equals(KUBUN_REAL_DR_DEPLOY)) {
				 
				
				ProcInstModel procModel = WorkService.getInstance().getProcInst(instId.intValue());
				String[][] temp = (String[][]) null;
				try {
					temp = PropertyService.getInstance().getPropertyList("cf.system.loc.type");				
				}catch(Exception e){
					
				}
				String sysLocType = "";
				
				if (temp != null ) {
					try{
						sysLocType = CFOptionHelper.getSysLocType();
						
					}catch(Exception e){}
					
				}

				if (procModel != null && "FINISHED".equals(procModel.getInstStatusCd()) && temp != null && "M".equals(sysLocType)) {

					return true;
				} else {
					return false;
				}

			} else {
				return true;
			}
		} else {
			return false;
		}
	}

}
