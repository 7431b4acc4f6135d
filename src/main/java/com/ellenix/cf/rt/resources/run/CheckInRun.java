/*
 * Checks in a batch of ResourceBean sources. run(beans) opens a transaction and delegates to
 * run(hasTrx, dao, beans). That method first loads the check-in candidates, model parent links and
 * check-in scripts. It then treats each bean in turn: a new source is added to the library, while
 * an existing one is validated for conflicts, an unchanged source and quality before the
 * repository check-in. Each bean then goes through the test-server copy, the after-scripts and the
 * instance update. Failures are written onto the bean as an error code and message, and the bean's
 * database work and repository changes are rolled back. The fields resIds, modelResIds, lastMap
 * and inHash are shared state across these steps, and the deploy-version update, the end hooks and
 * the CP result cleanup run last, on the surviving ids.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.interfaces.cp.SourceQualityMgr;
import com.ellenix.cf.rt.biz.BizManager;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.resources.IResourceAdaptor;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.resources.ResourceVersionViewManager;
import com.ellenix.cf.rt.resources.adaptor.AdaptorFactory;
import com.ellenix.cf.rt.resources.type.UserActionType;
import com.ellenix.cf.rt.run.RunClassFactory;
import com.ellenix.cf.rt.run.item.ScriptRun;
import com.ellenix.cf.rt.run.item.SrcCopyRun;
import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.util.StringUtil;
import com.ellenix.cf.util.UserHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.express.server.helper.MessageHelper;
import com.ellenix.cf.util.CodeServiceUtil;
import com.itplus.common.server.common.CodeHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

/**
 * 체크인을 위한 Run<br/>
 * <br/>
 * 1-1. 소스가 신규추가 소스인지 체크 -> 신규 추가 소스인 경우 리소스 신규 추가 처리.<br/>
 *      신규추가 소스 아닌 경우 다음 단계 실행<br/>
 * 1-2. 체크인 가능 여부 체크<br/>
 * 1-3. 버전 충돌 체크<br/>
 * 1-4. checksum 체크 및 CP Integeration 여부에 따라 소스 품질 체크<br/>
 * 2-1. 체크인<br/>
 * 2-2. 체크인시 대상 서버로 소스 복사<br/>
 * 2-3. 체크인된 리소스 정보를 인스턴스에 저장<br/>
 * 2-4. 배포 리소스의 버전 업데이트<br/>
 * 2-5. CP Integeration인경우 CP 결과 삭제<br/>
 */
public class CheckInRun extends AbstractAccessCheckRun {
	public static final String RCS_ID = "$Id: CheckInRun.java,v 1.81 2019/11/27 01:41:59 devuser Exp $";

	/**
	 * Returns the resource logger; checkIn and copySrcToTest write through this method, so a
	 * subclass override redirects their output.
	 */
	public Logger getLogger() {
		return this.resourceLogger;
	}

	private Logger resourceLogger = new Logger("cf.resource.log");
	/**
	 * Prepended to the check-in log lines written by checkIn.
	 */
	protected String loggerPreFix = "<RESOURCE> ";

	// IN
	/**
	 * 처리 대상 리소스들
	 */
	protected ResourceBean[] beans;

	// INSTANCE
	/**
	 * 배포이력 관련하여 No Transaction DAO
	 */
	protected DeployHistoryDAO historyDAONoTransaction;
	/**
	 * 리소스 DAO
	 */
	protected ResourceDAO resourceDAO;
	/**
	 * 리소스 Manager
	 */
	protected IResourceManager resourceMgr;
	/**
	 * 리소스 버전 View Manager
	 */
	protected ResourceVersionViewManager resourceVersionViewMgr;
	/**
	 * 신규 추가/ 삭제 수행 클래스
	 */
	protected AddDeleteResource addDeleteResource;
	/**
	 *  CP Integeration Check Class
	 */
	protected SourceQualityChecker srcQtyChecker;
	/**
	 * 배포 관련 Manager
	 */
	protected DeployManager deployMgr;
	/**
	 * BizManager
	 */
	protected BizManager bizManager;

	/**
	 * 체크인 리소스들
	 */
	protected HashSet resIds;

	/**
	 * 체크인된 리소스들 중 MODEL인 KEY: Resource ID
	 */
	protected HashMap modelResIds;


	/**
	 * Upload Default Start Date
	 */
	protected String uploadDt;

	/**
	 * 현재 처리 중인 리소스의 최신 버전 정보
	 */
	protected HashMap lastMap;

	/**
	 * The upload timestamp is taken once here, so every bean checked in by this instance shares
	 * the same START_DT and UPLOAD_DT value, a 14-character yyyyMMddHHmmss string.
	 */
	public CheckInRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale) throws Exception{
		super(instId, taskId, userId, locale);
		resIds = new HashSet();
		// run later fills this same map through getModelResMap, unless no ids are given, in which
		// case it is replaced by an empty one.
		modelResIds = new HashMap();

		resourceMgr = CFAppInit.getResourceManager();
		resourceVersionViewMgr = ResourceVersionViewManager.getInstance();
		deployMgr = new DeployManager();
		bizManager = new BizManager();

		uploadDt = DateHelper.currentTime("yyyyMMddHHmmss");
		inHash.put("START_DT", uploadDt);
	}

	/**
	 * 리소스 ID에 대한 Collect Id를 return
	 * @return
	 * @throws Exception
	 */
	protected String[] getCollectIds() throws Exception {
		HashSet list = new HashSet();
		for(int i=0;i<beans.length;i++) {
			if(beans[i].getCollectId() == null) throw new Exception(beans[i].getResPath() + beans[i].getResName() + "'s COLLECT_ID IS NULL");
			list.add(beans[i].getCollectId());

			if(modelResIds!=null&&modelResIds.get(beans[i].getResId())!=null){
				HashMap m = (HashMap)modelResIds.get(beans[i].getResId());
				if(!list.contains(m.get("COLLECT_ID").toString())){
					list.add(m.get("COLLECT_ID").toString());
                }
            }
        }

		// The array order follows HashSet iteration, not bean order.
		String[] result = new String[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * The standalone entry point: this method owns the transaction and releases the DAO, the
	 * history DAO and the quality checker whether the run succeeds or throws.
	 */
	public void run(ResourceBean[] beans) throws Exception {
		this.resourceDAO = new ResourceDAO();
		this.resourceDAO.begin();
		try{
			run(true, this.resourceDAO, beans);
        }finally{
			DBHelper.release(this.resourceDAO);
			DBHelper.release(this.historyDAONoTransaction);
			if(srcQtyChecker != null) srcQtyChecker.release();
        }
    }


	/**
	 * With hasTrx true, each successful bean is committed on its own, and a failing bean is rolled
	 * back and marked, and the loop goes on. With hasTrx false the caller owns the transaction:
	 * the first bean failure undoes its repository change and is rethrown, which aborts the whole
	 * batch.
	 */
	public void run(boolean hasTrx, ResourceDAO resourceDAO, ResourceBean[] beans) throws Exception{
		try{
			addDeleteResource = RunClassFactory.getInstance().getAddDeleteResource();
			addDeleteResource.locale = locale;

			this.historyDAONoTransaction = new DeployHistoryDAO();
			this.resourceDAO = resourceDAO;
			this.beans = beans;

			// Beans without a resource id are new sources; addNewResource adds their ids once they
			// have been created.
			for(int i=0;i<beans.length;i++){
				if(beans[i].getResId() != null && !"".equals(beans[i].getResId())) resIds.add(beans[i].getResId());
            }

			String[] checkInResIds = new String[resIds.size()];
			resIds.toArray(checkInResIds);

			// Keyed by child resource id; each value is the parent row, whose PARENT_SRC_ID and
			// COLLECT_ID are used by getCollectIds, updateLastActionModelRes and executeScript.
			modelResIds = getModelResMap(checkInResIds);
			inHash.put("UPLOAD_DT", uploadDt);

			UserHelper.getCommonInfoByUserId(inHash);

			// The checker exists only in CP integration mode; checkCheckIn and addNewResource call
			// it under the same condition.
			if("on".equals(CFOptionHelper.getCPInegrationMode())){
				srcQtyChecker = RunClassFactory.getInstance().getSourceQualityChecker(inHash);
			}

			setVersionViewSysType();

			// Must run before initScript, because fillBean, called from here, supplies the collect
			// ids that getCollectIds requires.
			HashMap developResMap = getCanCheckInList(checkInResIds);

			onStartCheckIn(checkInResIds);

			// Before- and after-scripts are loaded once for all collect ids before the loop;
			// executeScript only looks them up.
			initScript();

			boolean isCheckIn = false;

			for(int i=0;i<beans.length;i++){
					// Beans that already carry an error code are left untouched.
					if(beans[i].getErrCode() == null){
						// Per-bean state is reset so that the rollback in the catch block acts
						// only on this bean. lastMap stays null for a new source.
						isCheckIn = false;
						lastMap = null;
						IResourceAdaptor adaptor = null;
						HashMap tempResMap = new HashMap();
						try {
							onBeforeCheckIn(beans[i]);

							// Change type N marks a new source. Repository type O refuses it with
							// ERR_NEW_ARTIFACT; otherwise addNewResource has already set the error
							// when it returns false.
							if("N".equals(beans[i].getChgType())) {
								boolean isOK = false;
								// 저장소 유형이 "O"인 경우 신규 추가 불가
								if("O".equals(beans[i].getRepTypeCd())) {
									isOK = false;
									beans[i].setErrCode(ResourceBean.ERR_NEW_ARTIFACT);
									beans[i].setMessage(MessageHelper.getInstance().getMessage("B149", locale));
                                }else {
									isOK = addNewResource(beans[i]);
									if(isOK) insertVersionView(beans[i]);
                                }
								if(!isOK) continue;
                            }else {
								// lastMap holds the resource's latest stored version row
								// (FILE_SOURCE, VERSION_ID, DEV_VERSION_ID, CHECK_SUM, VUID,
								// PARALLEL_YN). The conflict check, the checksum check and the
								// repository rollback all read it.
								lastMap = resourceMgr.findConflictBaseVersion(beans[i].toHashMap(), 1);
								if(!checkCheckIn(developResMap,  beans[i])){
									// Removing the id keeps a rejected bean out of the
									// deploy-version update and the CP result deletion done after
									// the loop.
									resIds.remove(beans[i].getResId());
									continue;
                                }

								// 변경 사유 코드가 "9"로 시작하는 리소스는 체크인 불가
		                        adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, beans[i].getResId(), tempResMap);
		                        // The adaptor lookup fills tempResMap, and the change reason code
		                        // is read under the key resId + "_CHANGE_REASON_CODE". A code
		                        // starting with 9 throws message B229, which the catch below turns
		                        // into ERR_ETC.
		                        if(((String)tempResMap.get(beans[i].getResId()+"_CHANGE_REASON_CODE")).startsWith("9")){
		                        	throw new Exception(MessageHelper.getInstance().getMessage("B229", locale));
		                        }else {
		            				checkIn(adaptor, beans[i]);
		            				insertVersionView(beans[i]);

		            				updateNotifyToCM(beans[i]);
		                        }
	                        }
							// Set only after the repository change (check-in or new add). Any
							// later failure, such as the server copy, an after-script, the
							// instance update or the commit, therefore also undoes the repository
							// through checkInCancelRepository.
							isCheckIn = true;
							onAfterCheckIn(beans[i]);

							updateCheckInResourceToInstance(beans[i]);

							// B144 reports an unchanged source that was still allowed through by
							// its collect option; B124 is the normal success message.
							if("Y".equals(beans[i].getCheckSumYn())) beans[i].setMessage(MessageHelper.getInstance().getMessage("B144", locale));
							else {
								beans[i].setMessage(MessageHelper.getInstance().getMessage("B124", locale));
							}
							// Per-bean commit, so a later bean's failure cannot undo this one.
							if(hasTrx) resourceDAO.commit();
	                    }catch(Exception e1){
	                    	ExceptionHandler.handleException(e1);
							beans[i].setErrCode(ResourceBean.ERR_ETC);
							beans[i].setMessage(e1.getMessage());
							resIds.remove(beans[i].getResId());

							if(hasTrx) {
		                        // The database is rolled back first, then the repository is
		                        // restored, because the repository is not part of the transaction.
		                        resourceDAO.rollback();
	                        	if(isCheckIn) checkInCancelRepository(adaptor, beans[i]);  // Dev Repository Rollback
                            }else {
								if(isCheckIn) checkInCancelRepository(adaptor, beans[i]); // Dev Repository Rollback
								throw e1;
                            }
	                    }
                    }
            }

			// The id set is rebuilt after the loop, so it now holds only beans that were checked
			// in or newly added.
			checkInResIds = new String[resIds.size()];
			this.resIds.toArray(checkInResIds);

			onEndCheckIn(checkInResIds);

			// Runs inside the transaction, so a subclass can still veto the whole batch by
			// throwing before the final commit.
			onEndBeforeCommit(resourceDAO.getDBAssistant(), checkInResIds);

			if(hasTrx) resourceDAO.commit();

			// Runs after the commit; its failures are only logged and cannot undo the check-in.
			onEndAfterCommit(checkInResIds);
        }catch(Exception e1){
        	ExceptionHandler.handleException(e1);
			onError(e1);
			if(hasTrx) resourceDAO.rollback();
            throw e1;
        }finally{
        	// Connectors are closed in every case. The history DAO is released and cleared because
        	// each run call creates a new one.
        	ConnectorFactory.getInstance().allConnectorClose(inHash);
        	DBHelper.release(this.historyDAONoTransaction);
        	this.historyDAONoTransaction = null;
        }
    }

	/**
	 * CF Library와 Repository에서 업데이트된 정보 원복함.
	 * @param adaptor
	 * @param resourceBean
	 */
	protected void checkInCancelRepository(IResourceAdaptor adaptor, ResourceBean resourceBean) {
		try {
			if("N".equals(resourceBean.getChgType())){
				// 현재 CF Library에 추가된 리소스 삭제
				addDeleteResource.delete(resourceDAO, resourceBean);
			}else {
				// 개발 REPO 롤백 처리
				if(lastMap != null) {
					byte[] source = (byte[])lastMap.get("FILE_SOURCE");
					String devRepositoryFilePath = PathHelper.getDevLastestFilePath(lastMap);

					FileManager.createFile(source, devRepositoryFilePath);

					resourceBean.setVersionId(StringUtil.toBigDecimal(lastMap.get("VERSION_ID")));
					resourceBean.setDevVersionId(StringUtil.toBigDecimal(lastMap.get("DEV_VERSION_ID")));

					// 테스트 서버 복사
					copySrcToTest(resourceBean);
				}
            }
        } catch (OutOfMemoryError e) {
        	ExceptionHandler.handleException(e);
        } catch (IOException e) {
        	ExceptionHandler.handleException(e);
        } catch(Exception e){
        	ExceptionHandler.handleException(e);
        }
    }

	/**
	 * Counter for the temporary ids given to new sources; it is never reset, so the ids keep
	 * falling for the life of this object.
	 */
	int newResIdx = 0;
	/**
	 * 체크인 전에 호출되는 메소드. Bean 단위로 호출됨
	 * @param resourceBean
	 */
	protected void onBeforeCheckIn(ResourceBean resourceBean) throws Exception{
		// 신규로 add될 시에 SRC_ID가 추가되지 않은 상태에서
		// Collect 룰 실행 시 파일 복사본에 대한 실제 전처리에 대한 경로 생성 방법이 없어서 임시로 자동으로 리소스아이디 생성해줌.
		boolean isNew = false;
		// A new bean gets a temporary id such as "-1", then "-2" for the next one, so that
		// before-scripts can build paths. The id is reset to null afterwards, so addNewResource
		// still sees a new source.
		if(StringHelper.isNull(resourceBean.getResId())) {
			isNew = true;
			resourceBean.setResId("-"+ ++newResIdx);
        }
		// "Y" selects the before-check-in scripts; onAfterCheckIn runs the "N" set.
		executeScript("Y",resourceBean);

		// 임시 리소스 아이디 원복
		if(isNew) {
			resourceBean.setResId(null);
        }
    }

	/**
	 * 체크인이 종료되기 전 시점의 이벤트.<br/>
	 *  - ex) Split 소스의 중복 체크
	 * @param dbAssistant
	 * @param checkInResIds
	 * @throws Exception
	 */
	protected void onEndBeforeCommit(DBAssistant dbAssistant, String[] checkInResIds) throws Exception{
    }

	/**
	 * 버전 충돌 여부 체크.<br/>
	 *  - 이미 버전 충돌 난 소스에 대해 무조건 에러처리함
	 * @param developResMap
	 * @param bean
	 * @return 버전 충돌 에러 처리후 체크인 불가인 경우 false, 체크인 가능일 경우 true
	 * @throws Exception
	 */
	protected boolean checkCheckIn(HashMap developResMap,  ResourceBean bean) throws Exception{
		// A resource missing from the check-in candidate list is rejected with ERR_NOT_CHECKIN and
		// message B123.
		if(!developResMap.containsKey(bean.getResId())){
			resourceLogger.println(128, "NOT DEV CHECKIN RESOURCE  = " + bean.getResId());
			bean.setErrCode(ResourceBean.ERR_NOT_CHECKIN);
			bean.setMessage(MessageHelper.getInstance().getMessage("B123", locale));
			return false;
        }else{
			HashMap conflictMap = (HashMap)developResMap.get(bean.getResId());
			if(checkConflict(conflictMap, bean)) return false;
		}

		// Needs lastMap to have been set by run for this bean; it also stores the bean's checksum
		// and the no-change flag that the next test reads.
		checkCheckSum(bean);
		//소스 변경 없는 경우, option에 따라 막음
		if("Y".equals(bean.getCheckSumYn()) && "Y".equals(StringHelper.evl(collectOptionMap.get(bean.getCollectId()), "Y"))){
			bean.setErrCode(ResourceBean.ERR_SAME_SOURCE);
			return false;
		}

		if("on".equals(CFOptionHelper.getCPInegrationMode()) && !srcQtyChecker.validSelfOne(bean)){
			bean.setErrCode(ResourceBean.ERR_ETC);
			return false;
		}
		return true;
    }
	/**
	 * DEV_CHECKIN_RESOURCE (INST_ID 처리) 업데이트 처리
	 * @param bean
	 * @throws Exception
	 */
	protected void updateCheckInResourceToInstance(ResourceBean bean) throws Exception{
		// Marks the bean's instance record as uploaded, with CHECKIN as the last action and its
		// localized name from code group C000.
		HashMap temp = bean.toHashMap();
		temp.put("COMPLETE_TYPE", "UPLOAD");
		temp.put("UPLOAD_DT", this.uploadDt);
		temp.put("LAST_ACTION", UserActionType.CHECKIN.getValue());
		temp.put("LAST_ACTION_NM", CodeHandler.getInstance().getCodeValue("C000", (String)temp.get("LAST_ACTION"), locale));
		resourceDAO.updateCheckInResourceToInstance(temp);

		// MODEL 리소스 연동
		updateLastActionModelRes(bean);
    }


	/**
	 * Model 리소스의 최종 액션(체크인) 연동
	 * @param bean
	 * @throws Exception
	 */
	protected void updateLastActionModelRes(ResourceBean bean) throws Exception{
		// For a model child, the parent resource's last action is set to CHECKIN. RES_ID and
		// LAST_ACTION are removed from the shared inHash afterwards, so they do not leak into
		// later calls that pass inHash along.
		if(modelResIds == null) return;

		inHash.put("LAST_ACTION", UserActionType.CHECKIN.getValue());

		if(modelResIds.get(bean.getResId())!=null){
			HashMap map = (HashMap)modelResIds.get(bean.getResId());
			inHash.put("RES_ID", map.get("PARENT_SRC_ID"));
			resourceMgr.updateLastAction(resourceDAO, inHash);
        }

		inHash.remove("RES_ID");
		inHash.remove("LAST_ACTION");
    }

	/**
	 * 체크인 이후에 처리가 필요한 내역들
	 * - ex : CP Integeration인 경우 해당 소스의 CP 결과 삭제
	 * @param resIds
	 */
	protected void onEndAfterCommit(String[] resIds){
		// Errors are logged and swallowed, because the check-in has already been committed.
		try {
			if(resIds.length==0) return;

            if("on".equals(CFOptionHelper.getCPInegrationMode())){
            	SourceQualityMgr sqm = new SourceQualityMgr();
            	sqm.deleteSourceQualityResult(resIds, userId, instId);

            }
        } catch (Exception e) {
			resourceLogger.println(4, "Ignore Error delete CP Result " + e.getMessage());
			ExceptionHandler.handleException(e);
        }
    }
	/**
	 * 체크인 종료 후에 처리할 기능 구현
	 * @param resIds
	 * @throws Exception
	 */
	protected void onEndCheckIn(String[] resIds) throws Exception{
		// Runs before the final commit, so the deploy-version update is part of the batch
		// transaction.
		updateVersion4Deploy(resIds);
    }

	/**
	 * 체크인 종료 후에 처리할 기능 구현
	 * @param resourceBean 처리 대상 리소스
	 * @throws Exception
	 */
	protected void onAfterCheckIn(ResourceBean resourceBean) throws Exception {
		// 테스트 서버 복사
		copySrcToTest(resourceBean);
		executeScript("N",resourceBean);
	}

	/**
	 * 체크인 시작 시 처리 기능 추가하려면 사용
	 * @param resIds
	 * @throws Exception
	 */
	protected void onStartCheckIn(String[] resIds) throws Exception{
    }
	/**
	 * 배포가 추가된 대상들에 대한
	 * 배포 리소스의 버전 업데이트
	 * @param checkInResIds
	 * @throws Exception
	 */
	protected void updateVersion4Deploy(String[] checkInResIds) throws Exception {
		if(checkInResIds==null||checkInResIds.length==0) return;
		HashMap deployResInHash = new HashMap();
		deployResInHash.put("INST_ID", instId);
		deployResInHash.put("RES_IDS", checkInResIds);

		// Moves this instance's deploy resources for the given ids to their latest version.
		deployMgr.updateDeployResVersionToLast(this.resourceDAO, deployResInHash);
	}


	/**
	 * 체크인을 수행함.
	 * - 저장소 체크인 후 결과 버전 정보를 Bean에 반영
	 * @param bean
	 * @throws Exception
	 */
	protected void checkIn(IResourceAdaptor adaptor, ResourceBean bean) throws Exception{
		// Builds a separate request map (the local inHash shadows the field) from the bean, plus
		// its source, comment and a blank checkout target path. It then copies the new VERSION_ID,
		// DEV_VERSION_ID, VUID and the checkout-after-check-in flag back onto the bean, for
		// insertVersionView and the later steps.
		try{
			HashMap inHash = null;

			inHash = new HashMap();
			HashMap beanMap = bean.toHashMap();
			inHash.putAll(beanMap);

			inHash.put("CHKOUT_TARGET_PATH", "");
			inHash.put("SRC_ID", bean.getResId());
			inHash.put("CHECKIN_SOURCE", bean.getSource());
			inHash.put("CHECKIN_COMMENT", bean.getChangeComment());
			inHash.put("CHECKIN_SIZE", "1");

			HashMap result = checkInRepo(adaptor, inHash);
			bean.setVersionId((BigDecimal)result.get("VERSION_ID"));
			bean.setDevVersionId((BigDecimal)result.get("DEV_VERSION_ID"));
			bean.setVuid((java.math.BigDecimal)result.get("VUID"));

			bean.setIsCheckouted((String)result.get("CHKOUT_AFTER_CHKIN"));

			getLogger().println(4, loggerPreFix + "* CHECK IN FOR DEV END");
			getLogger().println(4, loggerPreFix + "********************************");

        }catch(Exception e){
            throw e;
        }
    }

	protected HashMap checkInRepo(IResourceAdaptor adaptor, HashMap inHash) throws Exception{
		// The last argument to checkInForDev is true only when the run is tied to an instance.
		if(instId == null) return adaptor.checkInForDev(resourceDAO, inHash, false);
		return adaptor.checkInForDev(resourceDAO, inHash, true);
    }

	/**
	 * CM에 체크인 정보 노티
	 * - 설정 옵션 따라 동작
	 * @param bean
	 * @throws Exception
	 */
	protected void updateNotifyToCM(ResourceBean bean) throws Exception{
		// The code CM_INTERFACE/SEND_VERSION_TYPE defaults to MINOR; any other configured value
		// skips the CM notification.
		if("MINOR".equals(StringHelper.evl(CodeServiceUtil.findCode("CM_INTERFACE", "SEND_VERSION_TYPE"), "MINOR"))){
			addDeleteResource.notifyToCM(resourceDAO.getDBAssistant(), bean);
        }
    }
	protected ViewSourceRun viewSource = null;
	/**
	 * 이전 버전과 비교하여 CHECKSUM 체크
	 * @param bean
	 * @throws Exception
	 */
	protected void checkCheckSum(ResourceBean bean) throws Exception {
		// The size is compared first, so a different length gives N without hashing the old
		// source. For example, 1200 bytes against 1180 gives N. With equal sizes and equal
		// checksums the flag is Y, the message is B144 and the comment is prefixed, so "fix"
		// becomes "[no change]fix". The current checksum is stored on the bean in every case.
		if(viewSource == null) viewSource = RunClassFactory.getInstance().getViewSourceRun();
		byte[] source = viewSource.getSource((byte[])lastMap.get("FILE_SOURCE"), "", lastMap);
		int lastVersionSize = source.length;

		String currentVersionValue = FileManager.getChecksumValue(bean.getSource());
		bean.setCheckSum(currentVersionValue);
    	// 1. SIZE 비교
    	// 2. 소스정보 비교
	    if(bean.getSource().length == lastVersionSize){
	    	// 2. 소스정보 비교
	    	String lastVersionValue = FileManager.getChecksumValue(source);
	    	if(currentVersionValue.equals(lastVersionValue)){
	    		bean.setMessage(MessageHelper.getInstance().getMessage("B144", locale));
	    		bean.setCheckSumYn("Y");
	    		bean.setChangeComment("[no change]"+StringHelper.evl(bean.getChangeComment(), ""));
            }else{
            	bean.setCheckSumYn("N");
            }
        }else{
        	bean.setCheckSumYn("N");
        }

    }


	/**
	 * Bean의 기본 정보 Setting
	 * @param bean
	 * @param map
	 */
	protected void fillBean(ResourceBean bean, HashMap map){
		// Access is granted only when the bean's user equals the row's USER_ID. Versions, collect
		// id, path and name are filled only where the bean has none, IS_LOCK only when the row has
		// one, while ORG_RES_PATH and USE_COM_CRYPT are always overwritten, even with null.
		if(bean.getUserId().equals(map.get("USER_ID"))) bean.setAccess(true);
		else bean.setAccess(false);

		if(bean.getVersionId() == null && map.get("VERSION_ID") != null){
			bean.setVersionId((java.math.BigDecimal)map.get("VERSION_ID"));
        }

		if(map.get("IS_LOCK") != null){
			bean.setIsLock((String)map.get("IS_LOCK"));
        }

		if(bean.getDevVersionId() == null && map.get("DEV_VERSION_ID") != null){
			bean.setDevVersionId((java.math.BigDecimal)map.get("DEV_VERSION_ID"));
        }

		if(bean.getCollectId() == null && map.get("COLLECT_ID") != null){
			bean.setCollectId(map.get("COLLECT_ID").toString());
        }

		if(bean.getResPath() == null){
			bean.setResPath((String)map.get("RES_PATH"));
        }

		if(bean.getResName() == null){
			bean.setResName((String)map.get("RES_NAME"));
        }

		bean.setOrgResPath((String)map.get("ORG_RES_PATH"));
		
		bean.setUseComCrypt((String)map.get("USE_COM_CRYPT"));
    }

	/**
	 * 버전 충돌 정보 체크(리소스 테이블 내역 체크)
	 * @param conflictMap
	 * @param bean
	 * @return 버전 충돌 시 true, 아닌 경우 false
	 * @throws Exception
	 */
	protected boolean checkConflict(HashMap conflictMap, ResourceBean bean) throws Exception {
		// Returns true only for a conflict, after writing ERR_VERSION_CONFLICT, message B145 and
		// the conflicting version details onto the bean. There is no conflict when the checked-out
		// row is still the latest, or when lastMap says PARALLEL_YN is N. Otherwise the
		// checked-out pair must match the latest: checked out 3.2 with latest 3.2 passes, but
		// latest 3.4 conflicts and B145 names the last check-in user and "3.4".
		if("N".equals(conflictMap.get("IS_LAST"))){
			if(lastMap !=null && "N".equals(lastMap.get("PARALLEL_YN"))) return false;

			//Collect Rule에서 동일 Resource Merged된 경우, 버전에 의해 Check.
			if(!"Y".equals(bean.isMerged)) {
				//현재 체크아웃한 버전과 개발저장소의 버전 비교
				String chkoutVerionId = conflictMap.get("VERSION_ID").toString();
				String chkoutDevVerionId = conflictMap.get("DEV_VERSION_ID").toString();

				String inflictVerionId = lastMap.get("VERSION_ID").toString();
				String inflictDevVerionId = lastMap.get("DEV_VERSION_ID").toString();

				//체크인에 의해 버전이 동일하지 않을 때, 에러를 냄.
				if(inflictVerionId.equals(chkoutVerionId) && chkoutDevVerionId.equals(inflictDevVerionId)){
					return false;
				}

				bean.setErrCode(ResourceBean.ERR_VERSION_CONFLICT);
				bean.setMessage(MessageHelper.getInstance().getMessage("B145", locale, new String[]{(String)lastMap.get("CHECKIN_USER_NM"), inflictVerionId+"."+inflictDevVerionId}));

				bean.setConflictVersionId(inflictVerionId);
				bean.setConflictDevVersionId(inflictDevVerionId);
				bean.setConflictCheckSum(lastMap.get("CHECK_SUM").toString());
				bean.setConflictVuid(lastMap.get("VUID").toString());


				resourceLogger.println(128, "## CONFLICT RESOURCE_ID = " + bean.getResId());
				resourceLogger.println(128, "## CONFLICT VERSION_ID = " + inflictVerionId);
				resourceLogger.println(128, "## CONFLICT DEV_VERSION_ID = " + inflictDevVerionId);
				resourceLogger.println(128, "## CONFLICT FULLPATH = " + bean.getLocalFullPath());
				resourceLogger.println(128, "## IS_VERSION_CONFLICT = Y");
				resourceLogger.println(128, "## RESULT = " + bean.getMessage());

				return true;
            }else{
				//머지인 경우에는 머지한 버전이 최신 버전과 동일하지 않을 경우 에러를 리턴
				String inflictVerionId = lastMap.get("VERSION_ID").toString();
				String inflictDevVerionId = lastMap.get("DEV_VERSION_ID").toString();

				// For a merged bean, the merged version pair is compared with the latest instead;
				// with no merged version id there is no conflict.
				if(bean.getMergedVersionId() != null && !(bean.getMergedVersionId().equals(inflictVerionId) &&
						bean.getMergedDevVersionId().equals(inflictDevVerionId))){
					bean.setErrCode(ResourceBean.ERR_VERSION_CONFLICT);
					bean.setMessage(MessageHelper.getInstance().getMessage("B145", locale, new String[]{(String)lastMap.get("CHECKIN_USER_NM"), inflictVerionId+"."+inflictDevVerionId}));

					bean.setConflictVersionId(inflictVerionId);
					bean.setConflictDevVersionId(inflictDevVerionId);
					bean.setConflictCheckSum(lastMap.get("CHECK_SUM").toString());
					bean.setConflictVuid(lastMap.get("VUID").toString());

					resourceLogger.println(128, "## CONFLICT RESOURCE_ID = " + bean.getResId());
					resourceLogger.println(128, "## CONFLICT VERSION_ID = " + inflictVerionId);
					resourceLogger.println(128, "## CONFLICT DEV_VERSION_ID = " + inflictDevVerionId);
					resourceLogger.println(128, "## CONFLICT FULLPATH = " + bean.getLocalFullPath());
					resourceLogger.println(128, "## IS_VERSION_CONFLICT = Y");
					resourceLogger.println(128, "## RESULT = " + bean.getMessage());

					return true;
                }else{
					return false;
                }
            }
        }else{
            return false;
        }

    }

	/**
	 * Linear search by id returning the first match; new beans without an id are never found.
	 */
	protected ResourceBean getBean(String resId){
		for(int i=0;i<beans.length;i++){
			if(beans[i].getResId() != null && beans[i].getResId().equals(resId)){
				return beans[i];
            }
        }
		return null;
    }

	protected HashMap canCheckInMap = null;
	protected HashMap collectOptionMap = null;
	protected MapCRResRun mapRun;
	protected HashMap scriptAllMap;
	/**
	 * Cached after the first call, so later calls return the same map and ignore their argument.
	 * It also fills each matching bean through fillBean and keeps the first NOT_CHKIN_NO_CHG value
	 * seen for each collect id.
	 */
	protected HashMap getCanCheckInList(String[] checkInResIds) throws Exception{
		if(canCheckInMap == null){
			canCheckInMap = new HashMap();
			collectOptionMap = new HashMap();

			if(checkInResIds==null||checkInResIds.length==0) return canCheckInMap;
			inHash.put("RES_ID", checkInResIds);
			List canCheckInList = resourceMgr.findResourcesCanCheckInByResId(resourceDAO, inHash);

			for(int i=0;i<canCheckInList.size();i++){
				HashMap developListMap = (HashMap)canCheckInList.get(i);
				String resId = StringHelper.evl(developListMap.get("RES_ID"), "");

				ResourceBean bean = getBean(resId);
				if(bean != null) fillBean(bean, developListMap);

				canCheckInMap.put(resId, developListMap);

				if(!collectOptionMap.containsKey(developListMap.get("COLLECT_ID").toString())){
					collectOptionMap.put(developListMap.get("COLLECT_ID").toString(), developListMap.get("NOT_CHKIN_NO_CHG"));
                }
            }
        }
		return canCheckInMap;
    }

	/**
	 * 1. 연관 리소스 매핑 추가
	 * 2. 부모 리소스 매핑 추가
	 * @param bean
	 * @throws Exception
	 */
	protected void addRelationMap(ResourceBean bean) throws Exception {
		// Writes one type O link for each related id, reusing one map whose MAP_SRC_ID is
		// overwritten in each iteration, plus a type S link to the parent when one is set.
		String[] relatedResIds = bean.getRelatedResIds();
		if(relatedResIds != null){
			int size = relatedResIds.length;
			HashMap tMap = new HashMap();
			tMap.put("SRC_ID", bean.getResId());
			for(int i=0;i<size;i++){
				tMap.put("MAP_SRC_ID", relatedResIds[i]);
				tMap.put("MAP_TYPE", "O");
				resourceDAO.addRelatedResMap(tMap);
            }
        }
		if(bean.getParResId() != null){
			HashMap tMap = new HashMap();
			tMap.put("SRC_ID", bean.getResId());
			tMap.put("MAP_SRC_ID", bean.getParResId());
			tMap.put("MAP_TYPE", "S");
			resourceDAO.addRelatedResMap(tMap);
        }
    }

	/**
	 * Order matters: the checksum and the quality check come before the add; then the mapping rule
	 * runs, the adaptor checks out and locks by option, the parent gets its own mapping run, and
	 * the relation links are written. On any exception the bean gets ERR_NEW_RESOURCE, a resource
	 * that already got an id is deleted, and false is returned instead of throwing.
	 */
	protected boolean addNewResource(ResourceBean bean) throws Exception{
		try{
			bean.setCheckSum(FileManager.getChecksumValue(bean.getSource()));
			// 신규리소스에 대한 CP결과 호출
			if("on".equals(CFOptionHelper.getCPInegrationMode())){
				if(!srcQtyChecker.validSelfOne(bean)){
					bean.setErrCode(ResourceBean.ERR_ETC);
					return false;
                }
            }

			addDeleteResource.addResource(resourceDAO, bean);
			// Created once and reused, with the TASK_ID taken from the shared inHash.
			if(mapRun == null) mapRun = RunClassFactory.getInstance().getMapCRResRun(instId, inHash.get("TASK_ID"), userId, locale, false);

			mapRun.run(resourceDAO, "N", bean.getResId(), bean.getGroupId(), true);

			// 신규 추가된 소스 체크아웃 처리
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, bean.getResId());
			adaptor.checkOutNLockByOption(resourceDAO, bean, instId, userId);

			if(bean.getParResId() != null){
				mapRun.run(resourceDAO, "N", bean.getParResId(), bean.getGroupId(), false);
            }

			addRelationMap(bean);

			// The id is added only on success, so the new resource takes part in the
			// deploy-version update and the CP cleanup.
			resIds.add(bean.getResId());

        }catch(Exception e){
        	ExceptionHandler.handleException(e);
			bean.setErrCode(ResourceBean.ERR_NEW_RESOURCE);
			bean.setMessage(e.getMessage());
			if(bean.getResId() != null && !"".equals(bean.getResId())) addDeleteResource.delete(resourceDAO, bean);
			return false;
		}
		return true;
    }

	// 테스트서버 복사
	protected void copySrcToTest(ResourceBean bean) throws Exception{
		// Copies the bean's source to its test-system (SYS_TYPE T) server locations. The first row
		// whose SERVER_COPY is not Y ends the whole copy, including later rows. A failed copy
		// throws B135, which makes run roll the bean back.
		HashMap copyInHash = new HashMap();
		copyInHash.put("SYS_TYPE", "T");

		copyInHash.put("CHECK_RES_ID", new String[]{bean.getResId()});
		copyInHash.putAll(bean.toHashMap());

		CacheResultSet rs = bizManager.findBizLocListByResId(resourceDAO, copyInHash);
		rs = bizManager.changeChkoutInInfo(rs, copyInHash);

		SrcCopyRun copyRun = new SrcCopyRun(getLogger(), null, null, resourceMgr, this.historyDAONoTransaction, inHash);
		copyRun.setEventFrom(SrcCopyRun.FROM_CHECKIN);

        while(rs.next()){
			if(!"Y".equals(rs.getString("SERVER_COPY"))) {
				// 서버 복사 대상이 아니면 종료
				return;
	        }

			boolean isSuccess = copyRun.copyOnly((HashMap)rs.getMap());

            String uploadResult =  "[PUT FILE TO SERVER RESULT]=" + (isSuccess?"S":"F");

            getLogger().println(4, uploadResult);

			if(!isSuccess) throw new Exception(MessageHelper.getInstance().getMessage("B135", locale));
        }
    }

	@Override
	protected boolean checkAccess(AuthHelper helper) throws Exception {
		// Only users allowed the CHECK_IN action may run this.
		return helper.isAccessable("CHECK_IN");
	}

	/**
	 * Script 가져와서 처리... Y,N, 에 대한 처리
	 * @throws Exception
	 */
	protected void initScript() throws Exception {
		// Each entry is either null, when there are no scripts, or a map of script rows grouped by
		// collect id.
		this.scriptAllMap = new HashMap();
		this.scriptAllMap.put("Y", initScript("Y"));
		this.scriptAllMap.put("N", initScript("N"));
    }

	/**
	 * BEFORE_YN 처리에 따른 스크립트 리스트 return
	 * @param beforeYn
	 * @return
	 * @throws Exception
	 */
	protected HashMap initScript(String beforeYn) throws Exception {
		// These keys stay in the shared inHash; after initScript() the IS_BEFORE value left is N.
		inHash.put("IS_BEFORE", beforeYn);
		inHash.put("DEPLOY_ID", "-1");

        HashMap scriptHash = new HashMap();
		scriptHash.putAll(inHash);
		scriptHash.put("COLLECT_IDS", getCollectIds());
		scriptHash.put("CALL_YN", "Y");
		scriptHash.put("BEFORE_YN", beforeYn);
		scriptHash.put("JOB_GROUP", "I");
		CacheResultSet scriptList = resourceMgr.findScriptByCollectIdRs(resourceDAO, scriptHash);

        // Returning null instead of an empty map is what makes executeScript return early for that
        // phase.
        if(scriptList.getRowCount() == 0) return null;
        scriptList.initRow();
        HashMap scriptMap = new HashMap();
        // executeScript looks these groups up by a BigDecimal collect id.
        DBHelper.split(scriptMap, scriptList, "COLLECT_ID");

		return scriptMap;
    }
	/**
	 * Holds entries such as "Y_<parent id>", so that a model parent's scripts run only once per
	 * phase, even when several of its children are checked in.
	 */
	private ArrayList modelRunScriptHistory = new ArrayList();
	/**
	 * 체크인 수행시 스크립트 처리
	 * @param beforeYn
	 * @param bean
	 * @throws Exception
	 */
	protected void executeScript(String beforeYn, ResourceBean bean) throws Exception {
		// The bean's own collect scripts are used first. If it has none, a model child falls back
		// to its parent's collect scripts, but only once per parent and phase. For example,
		// children A and B of parent P: A runs P's scripts and B skips them.
		HashMap scriptMap = (HashMap)scriptAllMap.get(beforeYn);
		if(scriptMap == null) return;

        CacheResultSet scriptRs = (CacheResultSet)scriptMap.get(new BigDecimal(bean.getCollectId()));
        if(scriptRs == null){
			if(modelResIds == null||modelResIds.get(bean.getResId()) == null) return;
			HashMap m = (HashMap)modelResIds.get(bean.getResId());
			if(modelRunScriptHistory.contains(beforeYn+"_"+m.get("PARENT_SRC_ID"))) return;

			scriptRs = (CacheResultSet)scriptMap.get(new BigDecimal(m.get("COLLECT_ID").toString()));
			if(scriptRs == null) return;

			modelRunScriptHistory.add(beforeYn+"_"+m.get("PARENT_SRC_ID"));
        }

        ScriptRun scriptRun = new ScriptRun(inHash, this.historyDAONoTransaction);

		CacheResultSet crset = bean.toCacheResultSet();
		HashMap scriptHash = new HashMap();
		scriptHash.putAll(inHash);
		// Both cursors are rewound before each call, because startBuildLog consumes their rows
		// before run reads them again.
		crset.initRow();
		scriptRs.initRow();
		scriptRun.startBuildLog("CHECK_IN", scriptHash, scriptRs, crset);
		crset.initRow();
		scriptRs.initRow();
		scriptRun.run("CHECK_IN", null, scriptRs, crset);
    }

	/**
	 * 체크인 History Message insert
	 * - 사용자 화면에서 체크인 이력에 대한 조회 구성
	 * @param bean
	 * @throws Exception
	 */
	protected void insertVersionView(ResourceBean bean) throws Exception{
		// With no version view type set, no history row is written.
		if(actVersionViewSysType == null) return;

		resourceVersionViewMgr.saveResourceVersionViewByResId(resourceDAO.getDBAssistant(), bean.toHashMap(), this.actVersionViewSysType, false);
    }

	/**
	 * 입력받은 소스들 중 Model 성격의 소스 처리
	 * @param resIds
	 */
	protected HashMap getModelResMap(String[] resIds) throws Exception{
		// Model Resource 처리
		if(resIds.length==0) return new HashMap();
		// Type S is the same link type that addRelationMap writes for parent links; each child id
		// is mapped to its parent row.
		CacheResultSet crs = resourceDAO.findChildParentResources(resIds, "S");
		while(crs.next()) {
			modelResIds.put(crs.getString("CHILD_SRC_ID"), crs.getMap());
        }
		return modelResIds;
	}

}
