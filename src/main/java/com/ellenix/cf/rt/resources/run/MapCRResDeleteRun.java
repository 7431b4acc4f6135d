/*
 * Removes selected resources from an instance and undoes their checkout state. run scans the
 * instance's current rows and sorts the selected ids into four sets: checkout cancel, deleted
 * without checkout, added without checkout, and not checked out. Each set is cancelled or
 * unlocked, and the returned versions fill the result array. run then queues instance deletions
 * and writes history for the selection and for model resources that are parents of it, removes
 * version views, and runs the commit hooks. The one-argument run owns a new DAO; with hasTrx
 * false, the three-argument run works inside the caller's transaction.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.interfaces.cp.SourceQualityMgr;
import com.ellenix.cf.rt.interfaces.cm.CMInterface;
import com.ellenix.cf.rt.resources.IResourceAdaptor;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.resources.ResourceVersionViewManager;
import com.ellenix.cf.rt.resources.adaptor.AdaptorFactory;
import com.ellenix.cf.rt.run.RunClassFactory;
import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.cf.util.CodeServiceUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

public class MapCRResDeleteRun extends AbstractAccessCheckRun{
	public static final String RCS_ID = "$Id: MapCRResDeleteRun.java,v 1.31 2018/01/19 05:34:23 devuser Exp $";
	protected IResourceManager resourceMgr = CFAppInit.getResourceManager();
	protected ResourceVersionViewManager resourceVersionViewMgr = ResourceVersionViewManager.getInstance();
	
		
	/**
	 * 선택된 자원 리스트
	 */
	protected String[] resIds;
	/**
	 * Database Access Object
	 */
	protected ResourceDAO resourceDAO;
	protected AddDeleteResource addDeleteRes;

	protected CheckOutCancelRun run;

	/**
	 * @param instId
	 * @param taskId
	 * @param userId
	 * @param locale
	 * @throws Exception
	 */
	public MapCRResDeleteRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale) throws Exception {
		super(instId, taskId, userId, locale);
		this.locale = locale;
	}
	
	/**
	 * @param instId
	 * @param taskId
	 * @param userId
	 * @param locale
	 * @param authCheck
	 * @throws Exception
	 */
	public MapCRResDeleteRun(BigDecimal instId,BigDecimal taskId,BigDecimal userId,String locale, Boolean authCheck) throws Exception {
		super( instId,taskId,userId,locale, authCheck);
		this.locale = locale;
	}

	/** 
	 * 선택된 자원을 Instance에서 삭제
	 * @param _resIds
	 * @throws Exception
	 */
	public HashMap[] run(String[] _resIds) throws Exception{

		resourceDAO = new ResourceDAO();
		// The try only rethrows; what matters is the finally, which closes the DAO this method
		// created.
		try {
			return run(true, resourceDAO,_resIds);
		} catch (Exception e) {
			throw e;
		}finally{
			resourceDAO.close();
		}

	}
	
	public HashMap[] run(boolean hasTrx, ResourceDAO resourceDAO,String[] _resIds) throws Exception{

		try{
			// The helpers use the field, which is set only when empty, while begin, commit and
			// rollback use the parameter; both must be the same DAO for the helpers' work to fall
			// inside that transaction.
			if(this.resourceDAO == null){
				this.resourceDAO = resourceDAO;
			}
			
			setVersionViewSysType();
			
			addDeleteRes = RunClassFactory.getInstance().getAddDeleteResource();
			// resIds holds the de-duplicated selection, and every later step uses it instead of
			// _resIds.
			resIds = removeDuplication(_resIds);
			if(hasTrx) resourceDAO.begin();

			CacheResultSet crset= resourceMgr.findResourcesByInstIdNWriterForGrid( inHash);
		
			ArrayList modelResIds = new ArrayList();
			ArrayList parResIds = new ArrayList();
	
			HashSet oldResourceResId =new HashSet();//01  출고 Cancel대상
			HashSet discardResourceResId =new HashSet();//03	  출고없이 삭제 된 리소스 
			HashSet relatedResourceResId =new HashSet();//04	  출고없이 추가된 리소스 
			HashSet notCheckoutResId =new HashSet();		  // DB에 PK가 존재하지만 출고는 되지 않은 리소스
 			

			// A single pass over the instance rows both collects model (DSCD MM) ids and
			// classifies the selected non-model rows.
			while(crset.next()){
				String oldResId = crset.getString("RES_ID");
				String oldCompleteType = crset.getString("COMPLETE_TYPE");
				String oldChgType = crset.getString("CHG_TYPE");
				
				if("MM".equals(crset.getString("DSCD"))){
					modelResIds.add(crset.getString("RES_ID"));
				}
				// Only selected non-model rows are classified, and the first matching branch wins:
				// change type D, then R, then no checkout version, then any complete type other
				// than READY. A row with a checkout version and READY enters no set and gets no
				// result slot.
				if((StringHelper.indexOf(resIds, oldResId)>=0)&&(!"MM".equals(crset.getString("DSCD")))){
					
					if(!"MM".equals(crset.getString("DSCD")) && (!parResIds.contains(crset.getString("PAR_RES_ID")))){
						parResIds.add(crset.getString("PAR_RES_ID"));
					}
					
					if(resourceMgr.isChgTypeD(oldChgType)){
						discardResourceResId.add(oldResId); 
					}else if(resourceMgr.isChgTypeR(oldChgType)){
						relatedResourceResId.add(oldResId); 
					}else if(crset.getString("CHECKOUT_VERSION_ID")==null){
						notCheckoutResId.add(oldResId); 
					}else if(!"READY".equals(oldCompleteType)){
						oldResourceResId.add(oldResId);
					}
				}
			}
			
			// Keeps only the model resources that are the parent of some selected resource; these
			// are removed from the instance along with the selection below.
			ArrayList addModelResIds = new ArrayList();
			for(int i=0; i<modelResIds.size(); i++){
				if(parResIds.contains((String)modelResIds.get(i))){
					addModelResIds.add((String)modelResIds.get(i));
				}
			}
			

			
			// The result is filled set by set: for example, 2 cancels, 1 discarded, 0 related and
			// 1 not-checked-out give 4 slots, filled at 0-1, 2, none and 3.
			HashMap[] result = new HashMap[oldResourceResId.size()+discardResourceResId.size()+relatedResourceResId.size()+notCheckoutResId.size()];
			
			/**
			 * UnLock Part
			 */
			if(oldResourceResId.size()>0){
				run = getCheckOutCancelRun();
				
				String[] cancelResIds= new String[oldResourceResId.size()]; 
				oldResourceResId.toArray(cancelResIds);
	
				HashMap[] temp = run.run(hasTrx, resourceDAO, cancelResIds);
				// The cancel run's entries are copied from slot 0, and the later offsets assume it
				// returns one entry per cancelled id.
				System.arraycopy(temp, 0, result, 0, temp.length);
			}
						
			/**
			 * //03: 출고없이 삭제 된 리소스 
			 * //04: 출고없이 추가된 리소스
			 */
			int idx = oldResourceResId.size();
			result = unLockByList(discardResourceResId,result,idx);
			
			idx = oldResourceResId.size()+discardResourceResId.size();
			result = unLockByList(relatedResourceResId,result,idx);
			
			idx = oldResourceResId.size()+discardResourceResId.size()+relatedResourceResId.size();
			result = unLockByList(notCheckoutResId,result,idx);
			
			DBAssistant dbAssistant = null;
			for(int i = 0 ; i < resIds.length ; i++){
				if(i==0) dbAssistant = resourceDAO.getDBAssistant();
				// The delete is queued with addBatch, while the history row is executed
				// immediately; both go through the shared inHash.
				deleteSelectedResourceAtInstance( resIds[i]);
				insertHistory(resIds[i]);
			}
			
			// Returns without doing anything when setVersionViewSysType left actVersionViewSysType
			// null.
			deleteVersionView(resIds);
			
			for(int i=0; i<addModelResIds.size(); i++){
				deleteSelectedResourceAtInstance( (String)addModelResIds.get(i));
				insertHistory((String)addModelResIds.get(i));
			}
			
			
			onEndBeforeCommit(resourceDAO.getDBAssistant(), resIds);
			// With hasTrx false, nothing is committed or rolled back here; the caller owns the
			// transaction, although onEndAfterCommit still runs.
			if(hasTrx) resourceDAO.commit();
			onEndAfterCommit(resIds);		
			return result;
		}catch (Exception e) {
			// The exception goes to the handler, then onError, and is rolled back only if this
			// call began the transaction.
			ExceptionHandler.handleException(e);
			onError(e);
			if(hasTrx) resourceDAO.rollback();
			throw e;
		}
		
	}
	
	
	/**
	 * Unlocks each id through its adaptor and stores its last version in result, starting at slot
	 * idx. The same temp map is reused, with RES_ID overwritten for each id. An empty set leaves
	 * result unchanged, and the caller must size result so that idx plus the set size fits.
	 */
	protected HashMap[] unLockByList(HashSet resList ,HashMap[]  result ,int idx) throws Exception{
		
		if(resList.size()>0){
			
			String[] cancelResIds= new String[resList.size()]; 
			IResourceAdaptor[] adaptors = AdaptorFactory.getInstance().getAdaptors(resourceDAO,(String[])resList.toArray(cancelResIds));
			int size=adaptors.length;
			HashMap temp= new HashMap();
			temp.put("USER_ID",userId);
			temp.put("INST_ID",instId);
			
			for (int i = 0; i < size; i++) {
				temp.put("RES_ID",cancelResIds[i]);
				adaptors[i].unlock(resourceDAO, temp);
				result[idx++] =  resourceMgr.findLastVersion(resourceDAO, temp);
			}
		}
		return result;
	}	

	protected CheckOutCancelRun getCheckOutCancelRun() throws Exception{
		return RunClassFactory.getInstance().getCheckOutCancelRun(instId, taskId, userId, locale, authCheck);
	}

	protected void onEndBeforeCommit(DBAssistant dbAssistant, String[] checkInResIds) throws Exception {
		
	}
	
	/**
	 * By default this removes source quality results after the commit, so an override that does
	 * not call super drops that step.
	 */
	protected void onEndAfterCommit(String[] resIds)  {
		deleteSelectedGtoResourceAtInstance(resIds);
	}		
	
	/**
	 * Cancels the checkout with the field DAO, queues the instance delete, and removes quality
	 * results immediately rather than after a commit.
	 */
	protected boolean checkInOutCancel(CheckOutCancelRun _run ,String resId)throws Exception {

		_run.run(resourceDAO,new String[] {resId});
		deleteSelectedResourceAtInstance( resId);
		deleteSelectedGtoResourceAtInstance(new String[]{resId});
		return true;
	}
	/**
	 * 이력 저장 
	 * @param resId
	 * @throws Exception
	 */
	protected void insertHistory(String resId)throws Exception {
		// These values are written into the shared inHash and stay there for later calls; INST_ID
		// and USER_ID are filled only when INST_ID is missing.
		inHash.put("CHECKOUTIN_TYPE","D");
		inHash.put("CHECKOUTIN_DT",DateHelper.currentTime("yyyyMMddHHmmss"));
		inHash.put("RES_ID",resId);
		if(inHash.get("INST_ID") == null){
			inHash.put("INST_ID",instId);
			inHash.put("USER_ID",userId);
		}
		
		resourceDAO.executeUpdate("cf.resources.adaptor.default.insertCheckOutHistory", inHash);
		
	}
	
	
	/**
	 * 삭제 대상으로 선택된 자원을 Instance에서 삭제하기 위한 함수 
	 * @param resId
	 * @throws Exception
	 */
	protected void deleteSelectedResourceAtInstance( String resId) throws Exception{

		inHash.put("RES_ID",resId);
		// The batch size passed is always the selection length, including when model parent ids
		// are added through this method.
		resourceDAO.addBatch("cf.resources.ResourceManager.deleteBySelect", inHash, resIds.length);
	}	
	
	/**
	 * GtoBench CP Delete Interface 호출
	 * @param resIds
	 */
	protected void deleteSelectedGtoResourceAtInstance( String[] resIds)  {
		
		try{
			// Quality results are deleted only when the CP integration mode is on. Exceptions from
			// this step are logged and handed to the handler but not rethrown, so they do not fail
			// the delete.
			if("on".equals(CFOptionHelper.getCPInegrationMode())){
		    	new SourceQualityMgr().deleteSourceQualityResult(resIds, userId, instId);
			}
		} catch(Exception e) {
			resourceMgr.getLogger().println(4,"Ignore Error delete CP Result "+e.getMessage());
			ExceptionHandler.handleException(e);
		}
	}	
	
	/**
	 * Add Resource와 Delete Resource를 어댑터로 통하여, 관련 데이터를 삭제하기 위한 함수 
	 * @param resId
	 * @throws Exception
	 */
	protected void deleteRes( String resId) throws Exception{
		
		addDeleteRes.delete(resourceDAO,resId);
		
	}

	@Override
	protected boolean checkAccess(AuthHelper helper) throws Exception {

		// DEV_LIST_SELECT grants access; otherwise OTHER_REP_SYNC_LIST_SELECT is checked as a
		// fallback.
		boolean result = helper.isAccessable("DEV_LIST_SELECT");
		if(!result) {
			result = helper.isAccessable("OTHER_REP_SYNC_LIST_SELECT");
		}
		
		return result;
	}
	
	/*******************************************************************************
	 * 통신 Type 옵션(SEND_VERSION_TYPE)이 MINOR 인 경우 CM 과 통신
	 */	
	public void notifyToCM(DBAssistant dba, String resId) throws Exception{
		try {
			// CM is notified only when SEND_VERSION_TYPE is MINOR, which is also the fallback when
			// that code is not set.
			String sendVersionType= StringHelper.evl(CodeServiceUtil.findCode("CM_INTERFACE", "SEND_VERSION_TYPE"), "MINOR");
			if("MINOR".equals(sendVersionType) ) {
				CMInterface cmInterface = new CMInterface();
				cmInterface.addDeleteSrcStart(dba,resId);
			}	
		} catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * 소스가 삭제시 version view 을 삭제합니다. version view 존재여부를 판단하고 없다면, 즉  systype이 등록되지 않은
	 * 경우에는 삭제하지 않습니다.
	 * @param resIds
	 * @throws Exception
	 */
	protected void deleteVersionView(String[] resIds) throws Exception{
		if (actVersionViewSysType == null)
			return;
		resourceVersionViewMgr.cancelResourceVersionViewByInstIdNResIds(resourceDAO.getDBAssistant(), instId.toString() , resIds,locale);
	}
	
}
