/*
 * Rolls each selected resource back to its previous checked-in version and records the result on
 * each ResourceBean. run(beans) opens a ResourceDAO transaction, and run(hasTrx, ...) loads the
 * rollback candidates once, which also fills in the beans. It then checks each bean and, for each
 * eligible one, cancels an open checkout, restores or cancels the version view, deletes the
 * current version, notifies CM, updates the instance row and refreshes the bean's version ids.
 * resIds keeps only the resources that got through. notExistBeforeCheckinVersionSet holds those
 * with no earlier version, and the end-of-run deploy update removes their deploy mappings. The
 * empty on... methods are hooks that subclasses can fill in.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.interfaces.cp.SourceQualityMgr;
import com.ellenix.cf.rt.biz.BizManager;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.interfaces.cm.CMInterface;
import com.ellenix.cf.rt.resources.IResourceAdaptor;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.resources.ResourceVersionViewManager;
import com.ellenix.cf.rt.resources.VersionNotFoundException;
import com.ellenix.cf.rt.resources.adaptor.AdaptorFactory;
import com.ellenix.cf.rt.resources.type.UserActionType;
import com.ellenix.cf.rt.run.RunClassFactory;
import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.UserHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.express.server.helper.MessageHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import jspeed.base.log.Logger;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

public class VersionRollbackRun extends AbstractAccessCheckRun {
	public final static String RCS_ID = "$Id: VersionRollbackRun.java,v 1.15 2019/05/27 00:32:02 devuser Exp $";

	protected ResourceBean[] beans;

	private Logger resourceLogger = new Logger("cf.resource.log");

	public Logger getLogger() {
		return resourceLogger;
	}

	protected String loggerPreFix = "<RESOURCE> ";

	protected DeployHistoryDAO historyDAO;
	protected ResourceDAO resourceDAO;
	protected IResourceManager resourceMgr;
	protected ResourceVersionViewManager resourceVersionViewMgr;

	protected AddDeleteResource addDeleteResource;
	protected CheckOutCancelRun checkoutCancelRun;

	protected DeployManager deployMgr;
	protected BizManager bizManager;

	/**
	 * Stamps one upload time for the whole run. The same uploadDt is used as START_DT and
	 * UPLOAD_DT for every bean.
	 */
	public VersionRollbackRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale) throws Exception {
		super(instId, taskId, userId, locale);

		resIds = new HashSet();
		resourceMgr = CFAppInit.getResourceManager();
		resourceVersionViewMgr = ResourceVersionViewManager.getInstance();

		deployMgr = new DeployManager();
		bizManager = new BizManager();

		this.uploadDt = DateHelper.currentTime("yyyyMMddHHmmss");
		inHash.put("START_DT", uploadDt);
	}

	/**
	 * Gathers the distinct collect ids of the beans, so the result follows HashSet order, not bean
	 * order. A bean with no collect id fails the whole call, and the message carries its path and
	 * name.
	 */
	protected String[] getCollectIds() throws Exception {
		HashSet list = new HashSet();
		for (int i = 0; i < beans.length; i++) {
			if (beans[i].getCollectId() == null) {
				throw new Exception(beans[i].getResPath() + beans[i].getResName() + "'s COLLECT_ID IS NULL");
			}
			list.add(beans[i].getCollectId());
		}
		String[] result = new String[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * Factory method, so a subclass can supply its own checkout-cancel behaviour.
	 */
	protected CheckOutCancelRun getCheckOutCancelRun() throws Exception {
		return new VersionRollbackCheckOutCancelRun(instId, taskId, userId, locale);
	}

	/**
	 * Owns the transaction: the inner run commits after each bean and at the end, and the DAO is
	 * closed even on failure.
	 */
	public void run(ResourceBean[] beans) throws Exception {
		this.resourceDAO = new ResourceDAO();
		this.resourceDAO.begin();
		try {
			run(true, this.resourceDAO, beans);
		} finally {
			this.resourceDAO.close();
		}
	}

	protected HashSet resIds;

	protected String uploadDt;

	/**
	 * With hasTrx true, each bean is committed on its own, and a failing bean is rolled back and
	 * skipped while the loop goes on. With hasTrx false, the first failure is rethrown and the
	 * caller owns commit and rollback.
	 */
	public void run(boolean hasTrx, ResourceDAO resourceDAO, ResourceBean[] beans) throws Exception {
		try {
			this.addDeleteResource = RunClassFactory.getInstance().getAddDeleteResource();
			this.addDeleteResource.locale = this.locale;
			this.checkoutCancelRun = getCheckOutCancelRun();

			// The history DAO shares the caller's DB connection, so its work sits in the same
			// transaction.
			historyDAO = new DeployHistoryDAO(resourceDAO.getDBAssistant());
			this.resourceDAO = resourceDAO;

			this.beans = beans;
			for (int i = 0; i < beans.length; i++) {
				resIds.add(beans[i].getResId());
			}
			String[] checkInResIds = new String[resIds.size()];
			resIds.toArray(checkInResIds);

			inHash.put("UPLOAD_DT", uploadDt);
			UserHelper.getCommonInfoByUserId(inHash);

			// Runs before the loop, because insertVersionView and deleteVersionView do nothing
			// while actVersionViewSysType is null.
			setVersionViewSysType();

			// Also fills missing fields on the beans through fillBean, so later steps see the
			// path, collect id and version ids.
			HashMap developResMap = getCanVersionRollbackList(checkInResIds);
			onStartVersionRollback(checkInResIds);

			for (int i = 0; i < beans.length; i++) {
				IResourceAdaptor adaptor = null;
				try {
					onBeforeVersionRollback(beans[i]);
					// A rejected bean already carries its error from checkVersionRollback.
					// Dropping its id keeps the end-of-run hooks to resources that were actually
					// rolled back.
					if (!checkVersionRollback(developResMap, beans[i])) {
						resIds.remove(beans[i].getResId());
						continue;
					}
					adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, beans[i].getResId());

					HashMap devResMap = (HashMap) developResMap.get(beans[i].getResId());
					// The order matters: versionRollback may put VERSION_DELETED=Y into devResMap,
					// and setLatestedVersion reads that flag.
					versionRollback(adaptor, beans[i], devResMap);
					updateCheckInResourceToInstance(beans[i], devResMap);
					setLatestedVersion(adaptor, beans[i], devResMap);
					if (hasTrx) {
						this.resourceDAO.commit();
					}
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
					beans[i].setErrCode(ResourceBean.ERR_ETC);
					beans[i].setMessage(e.getMessage());
					resIds.remove(beans[i].getResId());
					notExistBeforeCheckinVersionSet.remove(beans[i].getResId());
					if (!hasTrx) {
						throw e;
					}
					this.resourceDAO.rollback();
				}
			}
			// Rebuilt from the ids that are left. For example, with three beans where one fails
			// its check, two ids reach the end hooks.
			checkInResIds = new String[resIds.size()];
			resIds.toArray(checkInResIds);

			onEndVersionRollback(checkInResIds);
			onEndBeforeCommit(this.resourceDAO.getDBAssistant(), checkInResIds);

			if (hasTrx) {
				this.resourceDAO.commit();
			}
			// Called after the commit, and errors inside it are only logged, so a failure there
			// cannot undo the rollback.
			onEndAfterCommit(checkInResIds);			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			onError(e);
			if (hasTrx) {
				resourceDAO.rollback();
			}
			throw e;
		} finally {
			ConnectorFactory.getInstance().allConnectorClose(inHash);
		}
	}

	protected void onBeforeVersionRollback(ResourceBean resourceBean) throws Exception {
	}

	@SuppressWarnings("unchecked")
	protected void onEndBeforeCommit(DBAssistant dbAssistant, String[] checkInResIds) throws Exception {

	}

	/**
	 * Rejects a bean in this order: no candidate row, a non-empty UPPER_VUID, then a non-empty
	 * EXIST_DEPLOYED. The first match sets ERR_ETC and the matching localized message.
	 */
	protected boolean checkVersionRollback(HashMap developResMap, ResourceBean bean) throws Exception {
		if (!developResMap.containsKey(bean.getResId())) {
			resourceLogger.println(128, "can't version rollback because of not exising previous version  = "
					+ bean.getResId());
			bean.setErrCode(ResourceBean.ERR_ETC);
			bean.setMessage(MessageHelper.getInstance().getMessage("B077", this.locale));
			return false;
		}
		HashMap map = (HashMap) developResMap.get(bean.getResId());
		if (!StringHelper.isNull(StringHelper.evl(map.get("UPPER_VUID"), ""))) {
			resourceLogger.println(128,
					"can't version rollback because of exising upper version  = " + bean.getResId());
			bean.setErrCode(ResourceBean.ERR_ETC);
			bean.setMessage(MessageHelper.getInstance().getMessage("B108", this.locale));
			return false;
		}
		if (!StringHelper.isNull(StringHelper.evl(map.get("EXIST_DEPLOYED"), ""))) {
			resourceLogger.println(128,
					"can't version rollback because of exising deployed history  = " + bean.getResId());
			bean.setErrCode(ResourceBean.ERR_ETC);
			bean.setMessage(MessageHelper.getInstance().getMessage("B048", this.locale));
			return false;
		}
		return true;
	}
	/**
	 * An empty BEFORE_CHECKIN_DT clears the completion, upload and version fields of the instance
	 * row. Otherwise the row is marked UPLOAD with that earlier check-in time. The local uploadDt
	 * hides the field of the same name.
	 */
	protected void updateCheckInResourceToInstance(ResourceBean bean, HashMap resMap) throws Exception {
		String uploadDt = (String) resMap.get("BEFORE_CHECKIN_DT");
		
		HashMap temp = bean.toHashMap();
		if(StringHelper.isNull(uploadDt)) {
			temp.put("COMPLETE_TYPE", "");
			temp.put("UPLOAD_DT", "");
			temp.put("VERSION_ID", "");
			temp.put("DEV_VERSION_ID", "");
			temp.put("LAST_ACTION", UserActionType.V_ROLLBACK.getValue());
			this.resourceDAO.updateCheckInResourceToInstance(temp);
		}else {
			temp.put("COMPLETE_TYPE", "UPLOAD");
			temp.put("UPLOAD_DT",uploadDt);			
			temp.put("LAST_ACTION", UserActionType.V_ROLLBACK.getValue());
			
			this.resourceDAO.updateCheckInResourceToInstance(temp);
		}		
	}
	@SuppressWarnings("unchecked")
	protected void onEndAfterCommit(String[] resIds) {
		try {
			if (resIds.length == 0)
				return;
			if ("on".equals(CFOptionHelper.getCPInegrationMode())) {
				new SourceQualityMgr().deleteSourceQualityResult(resIds, this.userId, this.instId);
			}
		} catch (Exception e) {
			resourceLogger.println(4, "Ignore Error delete CP Result " + e.getMessage());
			ExceptionHandler.handleException(e);
		}
	}
	protected void onEndVersionRollback(String[] resIds) throws Exception {
		updateVersion4Deploy(resIds);
		updateLastActionModelRes(this.resourceDAO, resourceMgr, resIds, UserActionType.V_ROLLBACK.getValue());
	}
	protected void onAfterVersionRollback(ResourceBean resourceBean) throws Exception {
	}
	protected void onStartVersionRollback(String resIds[]) throws Exception {
	}

	/**
	 * Ids rolled back with no earlier version to return to. versionRollback fills this set and the
	 * per-bean catch prunes it.
	 */
	HashSet notExistBeforeCheckinVersionSet = new HashSet();
	@SuppressWarnings("unchecked")
	protected void updateVersion4Deploy(String checkInResIds[]) throws Exception {
		if (checkInResIds == null || checkInResIds.length == 0) {
			return;
		}
		HashMap deployResInHash = new HashMap();
		deployResInHash.put("INST_ID", this.instId);
		deployResInHash.put("RES_IDS", checkInResIds);
		deployMgr.updateDeployResVersionToLast(this.resourceDAO, deployResInHash);
		if(notExistBeforeCheckinVersionSet.size()==0) {
			return;
		}
			
		String[] deleteResIds = new String[notExistBeforeCheckinVersionSet.size()];
		notExistBeforeCheckinVersionSet.toArray(deleteResIds);
		this.deployMgr.deleteDeployResMapByInstIdNResIds(this.resourceDAO, deployResInHash, deleteResIds);
		this.deployMgr.deleteEmptyDeploy(this.resourceDAO, deployResInHash);
	}

	@SuppressWarnings("unchecked")
	protected void versionRollback(IResourceAdaptor adaptor, ResourceBean bean, HashMap etcMap) throws Exception {
		try {

			HashMap inHash = null;
			inHash = new HashMap();
			HashMap beanMap = bean.toHashMap();
			inHash.putAll(beanMap);

			// A checkout is cancelled only when it exists and has no check-in time, meaning it is
			// still open.
			if (etcMap.get("CHKOUT_VERSION_ID") != null) {

				if (StringHelper.isNull((String) etcMap.get("CHKOUT_CHECKIN_DT"))) {
					checkoutCancelRun.run(resourceDAO, new String[] { bean.getResId() });
				}
			}

			// When an earlier version exists, the bean takes its version, dev version and vuid,
			// and the version view is saved for it. Otherwise the view is cancelled and the id is
			// recorded for deploy cleanup.
			if (etcMap.get("BEFORE_VERSION_ID") != null) {
				bean.setVersionId((BigDecimal) etcMap.get("BEFORE_VERSION_ID"));
				bean.setDevVersionId((BigDecimal) etcMap.get("BEFORE_DEV_VERSION_ID"));
				bean.setVuid((BigDecimal) etcMap.get("BEFORE_VUID"));
				insertVersionView(bean);
			} else {
				deleteVersionView(bean.getResId());
				notExistBeforeCheckinVersionSet.add(bean.getResId());
			}

			int count = adaptor.deleteVersion(this.resourceDAO, inHash);
			HashMap lastMap = null;
			try {
				// The VersionNotFoundException case deletes the whole resource only when
				// deleteVersion removed no rows. It then flags VERSION_DELETED, so CM gets a
				// delete notice instead of the normal one below.
				lastMap = adaptor.findLastVersion(this.resourceDAO, "D", 0, inHash);

			} catch (VersionNotFoundException e) {
				if (count == 0) {
					etcMap.put("VERSION_DELETED", "Y");
					updateNotifyToCM(bean, etcMap);
					addDeleteResource.delete(this.resourceDAO, bean);
				}
			} catch (Exception e) {
				throw e;
			}
			// Skipped once the resource was deleted, so CM is not notified twice.
			if (etcMap.get("VERSION_DELETED") == null) {
				updateNotifyToCM(bean, etcMap);
			}

			// Logs the rollback as a check-out/in history row of type V, using the current time
			// rather than uploadDt.
			inHash.put("CHECKOUTIN_TYPE", "V");
			inHash.put("CHECKOUTIN_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
			this.resourceDAO.executeUpdate("cf.resources.adaptor.default.insertCheckOutHistory", inHash);
		} catch (Exception e) {
			throw new Exception(MessageHelper.getInstance().getMessage("B066", this.locale) + " " + e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	protected void setLatestedVersion(IResourceAdaptor adaptor, ResourceBean bean, HashMap resMap) throws Exception {
		try {
			if (resMap.get("VERSION_DELETED") != null && "Y".equals(resMap.get("VERSION_DELETED").toString())) {
				bean.setVersionId(null);
				bean.setDevVersionId(null);
				bean.setVuid(null);
			} else if (resMap.get("BEFORE_VERSION_ID") == null) {
				HashMap inHash = null;
				inHash = new HashMap();
				HashMap beanMap = bean.toHashMap();
				inHash.putAll(beanMap);
				HashMap lastMap = adaptor.findLastVersion(this.resourceDAO, null, 0, inHash);

				bean.setVersionId(new BigDecimal(lastMap.get("VERSION_ID").toString()));
				bean.setDevVersionId(new BigDecimal(lastMap.get("DEV_VERSION_ID").toString()));
				bean.setVuid(new BigDecimal(lastMap.get("VUID").toString()));
			}
		} catch (Exception e) {
			throw e;
		}
	}

	CMInterface cmInterface = null;

	/**
	 * Sends a notice only when the SEND_VERSION_TYPE code is MINOR or not set, since it defaults
	 * to MINOR. A deleted resource starts a delete-source request through a CMInterface created on
	 * first use, and any other resource goes through addDeleteResource.notifyToCM.
	 */
	protected void updateNotifyToCM(ResourceBean bean, HashMap resMap) throws Exception {

		if ("MINOR".equals(StringHelper.evl(CodeServiceUtil.findCode("CM_INTERFACE", "SEND_VERSION_TYPE"), "MINOR"))) {
			if (resMap.get("VERSION_DELETED") != null && "Y".equals(resMap.get("VERSION_DELETED").toString())) {
				if (cmInterface == null) {
					cmInterface = new CMInterface();
				}
				this.cmInterface.addDeleteSrcStart(this.resourceDAO.getDBAssistant(), bean.getResId());
			} else
				this.addDeleteResource.notifyToCM(this.resourceDAO.getDBAssistant(), bean);
		}
	}

	/**
	 * Version id, dev version id, collect id, path and name are filled only when the bean lacks
	 * them. IS_LOCK is copied only when the row has it. ORG_RES_PATH, USE_COM_CRYPT and VUID are
	 * always overwritten, even with null.
	 */
	protected void fillBean(ResourceBean bean, HashMap map) {
		if (bean.getVersionId() == null && map.get("VERSION_ID") != null) {
			bean.setVersionId((BigDecimal) map.get("VERSION_ID"));
		}
		if (map.get("IS_LOCK") != null) {
			bean.setIsLock((String) map.get("IS_LOCK"));
		}
		if (bean.getDevVersionId() == null && map.get("DEV_VERSION_ID") != null) {
			bean.setDevVersionId((BigDecimal) map.get("DEV_VERSION_ID"));
		}
		if (bean.getCollectId() == null && map.get("COLLECT_ID") != null) {
			bean.setCollectId(map.get("COLLECT_ID").toString());
		}
		if (bean.getResPath() == null) {
			bean.setResPath((String) map.get("RES_PATH"));
		}

		if (bean.getResName() == null) {
			bean.setResName((String) map.get("RES_NAME"));
		}
		if (bean.getCollectId() == null) {
			bean.setCollectId((String) map.get("COLLECT_ID"));
		}

		bean.setOrgResPath((String) map.get("ORG_RES_PATH"));
		bean.setUseComCrypt((String) map.get("USE_COM_CRYPT"));
		bean.setVuid((BigDecimal) map.get("VUID"));
	}

	/**
	 * A linear search that returns the first bean with this id, or null when none matches.
	 */
	protected ResourceBean getBean(String resId) {


		for (int i = 0; i < beans.length; i++) {
			if (beans[i].getResId() != null && beans[i].getResId().equals(resId)) {
				return beans[i];
			}
		}
		return null;
	}

	protected HashMap canVersionRollbackMap = null;

	@SuppressWarnings("unchecked")
	protected HashMap getCanVersionRollbackList(String[] checkInResIds) throws Exception {
		if (this.canVersionRollbackMap == null) {
			canVersionRollbackMap = new HashMap();

			if (checkInResIds == null || checkInResIds.length == 0)
				return this.canVersionRollbackMap;

			inHash.put("RES_ID", checkInResIds);
			List canVersionRollbackResList = this.resourceMgr.findResourcesCanVersionRollbackByResId(this.resourceDAO, inHash);
			for (int i = 0; i < canVersionRollbackResList.size(); i++) {
				HashMap developListMap = (HashMap) canVersionRollbackResList.get(i);

				String resId = StringHelper.evl(developListMap.get("RES_ID"), "");

				ResourceBean bean = getBean(resId);
				if (bean != null) {
					fillBean(bean, developListMap);
				}
				this.canVersionRollbackMap.put(resId, developListMap);
			}
		}
		return this.canVersionRollbackMap;
	}

	@Override
	protected boolean checkAccess(AuthHelper helper) throws Exception {
		return helper.isAccessable("CHECK_IN");
	}

	/**
	 * Does nothing while no version-view system type is set.
	 */
	protected void insertVersionView(ResourceBean bean) throws Exception {

		if (this.actVersionViewSysType == null) {
			return;
		}
		this.resourceVersionViewMgr.saveResourceVersionViewByResId(this.resourceDAO.getDBAssistant(), bean.toHashMap(),
				this.actVersionViewSysType, true);
	}

	protected void deleteVersionView(String resId) throws Exception {
		if (this.actVersionViewSysType == null) {
			return;
		}
		this.resourceVersionViewMgr.cancelResourceVersionViewByInstIdNResIds(this.resourceDAO.getDBAssistant(), this.instId
				.toString(), new String[] { resId }, this.locale);
	}
}
