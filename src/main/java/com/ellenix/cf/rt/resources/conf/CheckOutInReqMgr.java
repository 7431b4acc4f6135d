package com.ellenix.cf.rt.resources.conf;

import com.ellenix.cf.rt.project.ProjectInstManager;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ValidationHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.express.server.util.MessageBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

/**
 * 
 * 프로젝트 인스턴스 체크아웃/체크인 요청 관련 메소드를 SERVICE쪽에서 호출하기 위한 Interface Class
 * 
 */

public class CheckOutInReqMgr {
	public final static String RCS_ID = "$Id: $";
	protected  final Logger log = LogService.getInstance().getLogger("cf.user.log");
	
	/**
	 * Eagerly created single instance; the class keeps no per-request state beyond the logger, so
	 * one instance is shared by all callers.
	 */
	private static CheckOutInReqMgr singleton = new CheckOutInReqMgr();
	
	public static CheckOutInReqMgr getInstance() {
		return singleton;
	}

	/**********************************************************
	 * Description :CheckOutInReqDAO를 생성하고 DBFrame의 CheckOutInReqDAO의 selectChkOutInReqListDeatil 메소드를실행한다. 
	 * 				프로젝트 인스턴스에 해당하는 체크아웃/인 요청 리소스 상세 조회
	 * @param inHash
	 * @return
	 * @throws Exception
	 ***********************************************************/
	public List findChkOutInReqListDeatil(HashMap inHash) throws Exception{
		CheckOutInReqDAO dao = null;
		List list = null;
		
		try{
			dao = new CheckOutInReqDAO();
			list = dao.selectChkOutInReqListDeatil(inHash);
		}catch(Exception e){
			ExceptionHandler.handleException(e);
			throw e;
		}finally{
			// If the constructor throws, dao is still null here and close() raises
			// NullPointerException, replacing the original exception.
			dao.close();
		}

		return list;
	}
	
	
	/**********************************************************
	 * Description :CheckOutInReqDAO를 생성하고 DBFrame의 CheckOutInReqDAO의 findConfResourceListByInstIdNWriter 메소드를 실행한다.
	 * 				프로젝트 인스턴스에 해당하는 리소스 중 요청한 사람의 정보가 포함된 리소스 상세 조회
	 * @param inHash
	 * @return
	 * @throws Exception
	 ***********************************************************/
	public List findConfResourceListByInstIdNWriter(HashMap inHash) throws Exception{
		CheckOutInReqDAO dao = null;
		List list = null;
		try{
			dao = new CheckOutInReqDAO();
			list = dao.findConfResourceListByInstIdNWriter(inHash);
		}catch(Exception e){
			ExceptionHandler.handleException(e);
			throw e;
		}finally{
			dao.close();
		}
		
		return list;
	}
	
	
	/**********************************************************
	 * Description : 인자로 넘어온 CheckOutInReqDAO로 체크아웃 요청을 등록한다.
	 *  			조건에 맞게 DB에  값을 INSERT한다.
	 * @param dao
	 * @param inHash
	 * @throws Exception
	 ***********************************************************/
	public void requestCheckOut(CheckOutInReqDAO dao, HashMap inHash) throws Exception{
		String instId = (String)inHash.get("INST_ID");
		String reqType = (String)inHash.get("REQ_TYPE");
		
		// Validation runs before makeReqId so no sequence value is consumed for an obviously
		// invalid request.
		if(StringHelper.isNull(instId)) throw new Exception("INST_ID is null");
		if(StringHelper.isNull(reqType)) throw new Exception("REQ_TYPE is null");
		if(inHash.get("CHECK_RES_ID") == null) throw new Exception("CHECK_RES_ID is null");
		
		inHash.put("APPROVAL_USER_ID", inHash.get("RESOURCE_APPROVAL_USER_ID"));
		inHash.put("REQ_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
		// An empty STATUS marks the request as pending; requestCancel and requestReject refuse any
		// request whose STATUS is not empty.
		inHash.put("STATUS", "");
		
		// A null id from makeReqId becomes "" so the single isNull check covers both cases.
		String reqId = StringHelper.evl(dao.makeReqId(),"");
		if(StringHelper.isNull(reqId)) throw new Exception("Fail to get REQ_ID");
		inHash.put("REQ_ID", reqId);
		// The request header is inserted before CHECK_RES_ID is cast and checked, so an empty or
		// non-array value fails only after insertReq; the caller's transaction must roll back to
		// discard that row.
		dao.insertReq(inHash);
		
		// CHECK_RES_ID must be a String[]; any other type throws ClassCastException here.
		String[] resIds = (String[]) inHash.get("CHECK_RES_ID");
		
		if(resIds == null || resIds.length==0) throw new Exception("CHECK_RES_ID is null");
		
		for(int i=0; i<resIds.length; i++){
			HashMap resMap = new HashMap();
			resMap.put("REQ_ID", reqId);	
			resMap.put("RES_ID", resIds[i]);
			// The map row is inserted with only REQ_ID and RES_ID; the extra keys added next are
			// needed only for updateReqTypeInResourceCRMapReq.
			dao.insertReqMap(resMap);
			resMap.put("INST_ID", inHash.get("INST_ID"));
			resMap.put("USER_ID", inHash.get("REQ_USER_ID"));
			resMap.put("REQ_TYPE", reqType);
			dao.updateReqTypeInResourceCRMapReq(resMap);
		}
	}
	
	
	/**********************************************************
	 * Description : 체크인 요청 한다.
	 *					해당 리소스는 CHK_IN_REQ 상태로 변경된다.
	 * @param inHash
	 * @throws Exception
	 ***********************************************************/
	public void requestCheckIn(CheckOutInReqDAO dao, DBAssistant dba, HashMap inHash) throws Exception{
		String instId = (String)inHash.get("INST_ID");
		String reqType = "CHK_IN_REQ";
		String userId = (String)inHash.get("REQ_USER_ID");
		
		if(StringHelper.isNull(instId)) throw new Exception("INST_ID is null");
		
		// A caller-supplied REQ_DT is kept; only when absent is the current time used, in
		// yyyyMMddHHmmss form, e.g. 20240131235959.
		inHash.put("REQ_DT", StringHelper.evl(inHash.get("REQ_DT"),DateHelper.currentTime("yyyyMMddHHmmss")));
		inHash.put("STATUS", "");
		inHash.put("REQ_TYPE", reqType);
		inHash.put("USER_ID", userId);
		// ONLY_MY and USER_ID are set before the resource lookup below, which reads them from the
		// same map.
		inHash.put("ONLY_MY", "Y");
		String reqId = StringHelper.evl(dao.makeReqId(),"");
		if(StringHelper.isNull(reqId)) throw new Exception("Fail to get REQ_ID");
		inHash.put("REQ_ID", reqId);
		dao.insertReq(inHash);
		
		List dataList = CFAppInit.getResourceManager().findResourceListByInstIdForGrid(inHash);
		if(dataList == null)
			dataList = new ArrayList();
		int dataSize=dataList.size();
		String[] resIds = new String[dataSize];

		String m = null;
		// j always equals i, so resIds holds one id per row in list order.
		for(int i=0, j=0; i < dataSize; i++,j++) {
			HashMap map = (HashMap)dataList.get(i);
			m = (String)map.get("COMPLETE_TYPE");
			// Any resource whose COMPLETE_TYPE is empty, READY or CHK_OUT aborts the whole
			// check-in; the header row from insertReq is already written, so the caller must roll
			// back.
			if("".equals(StringHelper.evl(m, "")) || "READY".equals(m) || "CHK_OUT".equals(m)){
				throw new Exception(MessageBundle.getInstance().getMessage("checkoutinreq.validate.contains.not.upload.resource", (String)inHash.get("SESS_LANG_TYPE"), ""));
			}
			resIds[j] = map.get("RES_ID").toString();
		}
		
		// An instance with no matching resources reaches this throw, again after insertReq.
		if(resIds == null || resIds.length==0) throw new Exception("CHECK_RES_ID is null");
		
		for(int i=0; i<resIds.length; i++){
			HashMap resMap = new HashMap();
			resMap.put("REQ_ID", reqId);	
			resMap.put("RES_ID", resIds[i]);
			dao.insertReqMap(resMap);
		}
		
		// inHash carries REQ_ID, USER_ID and the other request fields into insertBySelectAtConf,
		// and its RES_ID is overwritten per resource.
		dao.mappingSelectedResourceToConfInstance(inHash, resIds);		

		
	}
	
	
	/**********************************************************
	 * Description : 현재 프로젝트 인스턴스에 매핑되어 있는 리소스에 대해 일괄적으로 체크인 요청을 한다.
	 *  			체크아웃 신청 리소스에 대한 상태는 CHK_IN_REQ로 변경된다.
	 * @param inHash 요청정보
	 * @throws Exception
	 ***********************************************************/
	public void requestCheckInByInstId(CheckOutInReqDAO dao, DBAssistant dba, HashMap inHash) throws Exception{
		String instId = (String)inHash.get("INST_ID");
		String reqType = "CHK_IN_REQ";
		String userId = (String)inHash.get("REQ_USER_ID");
		if(StringHelper.isNull(instId)) throw new Exception("INST_ID is null");
		
		inHash.put("REQ_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
		inHash.put("STATUS", "");
		inHash.put("REQ_TYPE", reqType);
		inHash.put("USER_ID", userId);
		inHash.put("ONLY_MY", "Y");
		String reqId = StringHelper.evl(dao.makeReqId(),"");
		if(StringHelper.isNull(reqId)) throw new Exception("Fail to get REQ_ID");
		inHash.put("REQ_ID", reqId);
		dao.insertReq(inHash);
		
		List dataList = CFAppInit.getResourceManager().findResourceListByInstIdForGrid(inHash);
		if(dataList == null)
			dataList = new ArrayList();
		int dataSize=dataList.size();
		String[] resIds = new String[dataSize];
		
		for(int i=0, j=0; i < dataSize; i++,j++) {
			HashMap map = (HashMap)dataList.get(i);
			
			// Unlike requestCheckIn, only UPLOAD or COMPLETE pass here; any other COMPLETE_TYPE,
			// including null, aborts.
			if(!"UPLOAD".equals((String)map.get("COMPLETE_TYPE")) 
							&& !"COMPLETE".equals((String)map.get("COMPLETE_TYPE"))){
				throw new Exception(MessageBundle.getInstance().getMessage("checkoutinreq.validate.contains.not.upload.resource", 								(String)inHash.get("SESS_LANG_TYPE"), ""));
			}
			resIds[j] = map.get("RES_ID").toString();
		}
		
		if(resIds == null || resIds.length==0) throw new Exception("CHECK_RES_ID is null");
		
		for(int i=0; i<resIds.length; i++){
			HashMap resMap = new HashMap();
			resMap.put("REQ_ID", reqId);	
			resMap.put("RES_ID", resIds[i]);
			dao.insertReqMap(resMap);
		}
		
		dao.mappingSelectedResourceToConfInstance(inHash, resIds);
		// DEV_STATUS carries the request type to ProjectInstManager, which receives the same dba
		// as the DAO calls.
		inHash.put("DEV_STATUS", reqType);
		new ProjectInstManager().requestChkInReq(dba, inHash);
	}
	
	/**********************************************************
	 * Description :CheckOutInReqDAO를 생성하고 DBFrame의 CheckOutInReqDAO의 getReq 메소드를 실행한다.
	 * 				프로젝트 인스턴스에 해당하는 체크아웃/체크인 요청 상세 정보 HashMap 조회
	 * @param inHash
	 * @return
	 * @throws Exception
	 ***********************************************************/
	public HashMap findReq(HashMap inHash) throws Exception{
		CheckOutInReqDAO dao = null;
		HashMap map = null;
		try{
			dao = new CheckOutInReqDAO();
			map = dao.getReq(inHash);
		}catch(Exception e){
			throw e;
		}finally{
			// dao is null if the constructor failed, so this close() throws NullPointerException.
			dao.close();
		}
		return map;
	}
	
	
	
	/**********************************************************
	 * Description : REQ_ID항목을 기준으로 체크아웃/체크인 취소 기능
	 *  			STATUS 값이 CANCEL로 변경된다.
	 * @param inHash 요청정보
	 * @throws Exception
	 ***********************************************************/
	public void requestCancel(CheckOutInReqDAO dao, DBAssistant dba, HashMap inHash) throws Exception{
		String reqId = (String)inHash.get("REQ_ID");
		
		// reqId is read before validation; the put below writes back the same value.
		ValidationHelper.validNull((String) inHash.get("REQ_ID"), "REQ_ID CAN'T NOT NULL");
		inHash.put("REQ_ID", reqId);
		inHash.put("STATUS", "CANCEL");
		inHash.put("END_DT", "");
		inHash.put("REQ_USER_ID", inHash.get("SESS_USER_ID"));
		inHash.put("OPINION", inHash.get("OPINION"));
		
		HashMap map = dao.getReq(inHash);
		// Only a request with empty STATUS, i.e. still pending, may be cancelled; getReq returning
		// null for an unknown REQ_ID makes this line throw NullPointerException.
		if(!StringHelper.isNull((String)map.get("STATUS"))){
			throw new Exception(MessageBundle.getInstance().getMessage("checkoutinreq.validate.request.already.approved", (String)inHash.get("SESS_LANG_TYPE"), ""));
		}
		inHash.put("APPROVAL_USER_ID", map.get("APPROVAL_USER_ID"));
		// STATUS becomes CANCEL with an empty END_DT, and APPROVAL_USER_ID comes from the stored
		// request, not the caller.
		dao.updateReq(inHash);
		
		List mapList = dao.getReqMapList(inHash);
		for(int i=0; i<mapList.size(); i++){
			HashMap resMap = (HashMap)mapList.get(i);
			// Each mapped resource goes back to READY: check-out requests update the CR map row,
			// while check-in requests delete it.
			resMap.put("REQ_TYPE", "READY");
			
			if("CHK_OUT_REQ".equals((String)map.get("REQ_TYPE"))){
				dao.updateReqCRMap(resMap);
			}else if("CHK_IN_REQ".equals((String)map.get("REQ_TYPE"))){
				dao.deleteReqCRMap(resMap);
			}
		}
		
	}

	/**********************************************************
	 * Description : REQ_ID값을 기준으로 체크아웃/체크인 거절 기능(반납거절과 동일)
	 *  			STATUS 값이 RETURN로 변경된다.
	 * @param inHash 요청정보
	 * @throws Exception
	 ***********************************************************/
	public void requestReject(CheckOutInReqDAO dao, DBAssistant dba, HashMap inHash) throws Exception{
		String reqId = (String)inHash.get("REQ_ID");
		
		ValidationHelper.validNull((String) inHash.get("REQ_ID"), "REQ_ID CAN'T NOT NULL");
		inHash.put("REQ_ID", reqId);
		inHash.put("STATUS", "RETURN");
		inHash.put("END_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
		inHash.put("OPINION", inHash.get("OPINION"));
		
		HashMap map = dao.getReq(inHash);
		// Same pending-only rule as cancel, but the message key and language come from LANG_CD
		// rather than SESS_LANG_TYPE.
		if(!StringHelper.isNull((String)map.get("STATUS"))){
			throw new Exception(MessageBundle.getInstance().getMessage("checkoutinreq.validate.cancel.by.owner", (String)inHash.get("LANG_CD"), ""));
		}
		inHash.put("REQ_USER_ID", map.get("REQ_USER_ID"));
		inHash.put("APPROVAL_USER_ID", map.get("APPROVAL_USER_ID"));
		dao.updateReq(inHash);
		
		
		List mapList = dao.getReqMapList(inHash);
		for(int i=0; i<mapList.size(); i++){
			HashMap resMap = (HashMap)mapList.get(i);
			resMap.put("REQ_TYPE", "READY");
			
			if("CHK_OUT_REQ".equals((String)map.get("REQ_TYPE"))){
				dao.updateReqCRMap(resMap);
			}else if("CHK_IN_REQ".equals((String)map.get("REQ_TYPE"))){
				dao.deleteReqCRMap(resMap);
			}
		}	
		// An empty DEV_STATUS is passed with the stored INST_ID so ProjectInstManager can reset
		// the instance state.
		inHash.put("DEV_STATUS", "");
		inHash.put("INST_ID", map.get("INST_ID"));
		new ProjectInstManager().requestChkInReq(dba, inHash);
	}
	
	
	
	/**********************************************************
	 * Description : 선택된 프로젝트 그룹 인스턴스 정보를 CONF 맵핑 테이블에 INSERT한다.
	 * 				즉, 선택된 인스턴스 항목을 신규 프로젝트 그룹에 사용할 수 있다. 
	 *  				리소스 상태에는 변화가 없다.(프로젝트 단위로 리소스의 상태가 사용가능하지만 실제로 리소스 사용은 불가능 한 상태)
	 * @param inHash 요청 정보
	 * @throws Exception
	 ***********************************************************/
	public void mappingSelectedResourceToInstanceIntoConfMap(HashMap inHash) throws Exception {
		CheckOutInReqDAO dao = null;
		try {
			dao = new CheckOutInReqDAO();
			dao.begin();
			String[] selectList = (String[]) inHash.get("SELECT_LIST");
			dao.mappingSelectedResourceToConfInstance(inHash, selectList);
			dao.commit();
		} catch (Exception e) {
			// If the constructor failed, dao is null and this rollback raises
			// NullPointerException, hiding the original error.
			dao.rollback();
			throw e;
		} finally {
			dao.close();
		}
	}
	

	/**********************************************************
	 * Description : 프로젝트 그룹에 매핑된 프로젝트 그룹 인스턴스 정보를 CONF 맵핑 테이블에서 삭제한다.
	 * 				즉, 선택된 인스턴스 항목을 프로젝트 그룹에 매핑된 항목을 삭제한다.(반납불가)
	 * @param inHash 요청 정보
	 * @throws Exception
	 ***********************************************************/
	public void deleteSelectedResourceToInstanceIntoConfMap(HashMap inHash) throws Exception{
		CheckOutInReqDAO dao = null;
		try{
			String[] resourceList = (String[]) inHash.get("SELECT_LIST");
			List<HashMap> selectList = this.findConfResourceListByInstIdNWriter(inHash);
			
			String resId = null;
			String reqType = null;
			
			// A mutable copy is needed because Arrays.asList returns a fixed-size list whose
			// remove throws UnsupportedOperationException.
			ArrayList selectResList = new ArrayList(Arrays.asList(resourceList));
			for(HashMap m : selectList){
				resId = m.get("RES_ID").toString();
				reqType = (String)m.get("REQ_TYPE");
				
				// Resources already in a request (REQ_TYPE other than READY) are dropped from
				// deletion; a null REQ_TYPE throws NullPointerException here.
				if(selectResList.contains(resId) && !reqType.equals("READY")){
					selectResList.remove(resId);
					
					if(selectResList == null || selectResList.size()==0){
						// When every selected resource is excluded, the method returns before any
						// DAO or transaction is created.
						return;
					}
				}
			}

			dao = new CheckOutInReqDAO();
			dao.begin();
			dao.deleteSelectedResourceToConfInstance(inHash, (String[]) selectResList.toArray(new String[selectResList.size()]));
			dao.commit();
			
		}catch(Exception e){
			if(dao != null){
				dao.rollback();
			}
			throw e;
		}finally{
			if(dao != null){
				dao.close();
			}
		}
	}
	
	
	
	
	/**********************************************************
	 * Description : REQ_ID항목과 해당 인스턴스에 매핑된 리소스를 기준으로 체크아웃/체크인 승인 기능
	 *  			STATUS 값이 ACCEPT로 변경된다.
	 *  			최종승인자 기능
	 * @param inHash 요청정보
	 * @throws Exception
	 ***********************************************************/	
	public void approveChkOutInReq(CheckOutInReqDAO dao, DBAssistant dba, HashMap inHash) throws Exception{
		HashMap reqMap = dao.getReq(inHash);
		List reqResList = dao.selectChkOutInReqListDeatil(inHash);
		
		// Only CANCEL blocks approval here; other non-empty statuses such as RETURN or ACCEPT are
		// not checked.
		if("CANCEL".equals((String)reqMap.get("STATUS"))){
			throw new Exception(MessageBundle.getInstance().getMessage("checkoutinreq.validate.cancel.by.owner", (String)inHash.get("LANG_CD"), ""));
		}
		
		String reqType = (String)reqMap.get("REQ_TYPE");
		
		// The type-specific handling runs before the request row is marked ACCEPT, so a failure
		// there leaves the request pending.
		if("CHK_OUT_REQ".equals(reqType)){
			approveChkOutReq(inHash, dba, reqMap, reqResList);
		}else if("CHK_IN_REQ".equals(reqType)){
			new ProjectInstManager().approveChkInReq(dba, inHash, reqMap);

		}
		
		// The approver id comes from inHash USER_ID and overwrites the stored APPROVAL_USER_ID.
		reqMap.put("APPROVAL_USER_ID", inHash.get("USER_ID"));
		reqMap.put("END_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
		
		reqMap.put("STATUS", "ACCEPT");
		reqMap.put("OPINION", inHash.get("OPINION"));
		reqMap.put("ORG_APPROVAL_USER_ID", inHash.get("ORG_APPROVAL_USER_ID"));
		
		dao.updateReq(reqMap);
		// 요청에 포함된 리소스를 매핑에서 삭제
		for(int i=0; i<reqResList.size(); i++){
			HashMap resMap = (HashMap)reqResList.get(i);
			resMap.put("INST_ID", reqMap.get("INST_ID"));
			resMap.put("REQ_USER_ID", reqMap.get("REQ_USER_ID"));
			// INST_ID and REQ_USER_ID are copied from the request header, so each detail row
			// carries them when the CR map rows are deleted.
			dao.deleteReqCRMap(resMap);
		}
	}

	/**********************************************************
	 * Description : 최종 승인자가 체크아웃 신청에 대해 승인했을 경우에 호출되는 메소드(상태, 이력정보 변경)
	 *  			리소스등록-AUTO MAPPING기능 적용(다수)
	 *  				*전체 데이터중에 이미 매핑된것이 있으면 에러 메시지 출력(매핑해제하고 재시도 요청 하도록)
	 * @param inHash 체크아웃 승인 요청 정보
	 * @param dba
	 * @param reqMap REQ_ID항목을 기준으로 DB에서 검색한 현재 프로젝트 그룹의 체크아웃 신청 정보(수집)
	 * @param reqResList selectChkOutInReqListDeatil 메소드에서 수집한 매핑상태에 있는 리소스 목록 수집용 리스트
	 * @throws Exception
	 ***********************************************************/	
	public void approveChkOutReq(HashMap inHash, DBAssistant dba, HashMap reqMap, List reqResList) throws Exception{
		//리소스 배열 정보파악(체크아웃 하겠다는 리소스)
		int listSize= reqResList.size();
		String[] resIds = new String[listSize];
		for(int i=0; i<listSize; i++){
			HashMap map = (HashMap)reqResList.get(i);
			resIds[i] = map.get("RES_ID").toString();
		}
		
		//체크아웃하려는 리소스와 해당 인스턴스에 매핑된 리소스와 비교 검사(매핑이 되어있는지 확인하여 매핑되어 있으면 경고 메시지 출력 후 요청 처리사항 진행 중지)
		//이미 신청한 리소스에 관해 인스턴스에 매핑되어 있으면 안됨!
		inHash.put("INST_ID", reqMap.get("INST_ID"));
		// The lookup below reads SESS_LANG_TYPE, so LANG_CD is copied into it first.
		inHash.put("SESS_LANG_TYPE", inHash.get("LANG_CD"));
		List dataList = CFAppInit.getResourceManager().findResourceListByInstIdForGrid(inHash);
		List arrResId = new ArrayList(Arrays.asList(resIds));
		int dataSize = dataList.size();
		
		for(int i=0; i < dataSize; i++) {
			HashMap map = (HashMap)dataList.get(i);
			// If any requested resource is already mapped to the instance, the whole approval
			// stops before mappingCR runs.
			if(arrResId.contains(map.get("RES_ID").toString())){
				throw new Exception(MessageBundle.getInstance().getMessageByParam("checkoutinreq.validate.already.user.other", new Object[]{map.get("RES_ID")}, (String)inHash.get("SESS_LANG_TYPE"), ""));
			}
		}
		
		
		//체크아웃할려는 리소스 자동 맵핑 실행
	    ResourceRunner runner = ResourceRunner.getInstance();
		// Mapping is done for the original requester, not the approver, with the same dba so it
		// shares the caller's transaction.
		runner.mappingCR(dba, reqMap.get("INST_ID"), "", reqMap.get("REQ_USER_ID"), (String)inHash.get("LANG_CD"), "M", resIds, null, false);

	}
	
}
