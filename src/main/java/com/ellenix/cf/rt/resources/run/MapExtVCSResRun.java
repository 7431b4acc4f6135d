/*
 * Maps resources from an external sync list onto the instance in one transaction. run pairs each
 * entry of resList with the adaptor at the same index. It rejects resources that are locked
 * elsewhere or whose change reason starts with 9, then queues CR-map and instance-id updates and
 * re-locks non-parallel resources. After the loop it executes the batches and writes history.
 * Before commit, the deploy resource versions for the ids are brought up to the latest. Lock
 * conflicts and denials are logged to cf.resource.log before the exception is thrown.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.resources.IResourceAdaptor;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.resources.adaptor.AdaptorFactory;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.express.server.helper.MessageHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import jspeed.base.dao.CommonDAO;
import jspeed.base.log.Logger;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.DateHelper;

public class MapExtVCSResRun extends  MapCRResRun {

	private Logger resourceLogger = new Logger("cf.resource.log");
	
	public MapExtVCSResRun(BigDecimal instId, BigDecimal taskId,
			BigDecimal userId, String locale) throws Exception {
		super(instId, taskId, userId, locale);
	}

    public MapExtVCSResRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale, Boolean authCheck) throws Exception {
        super(instId, taskId, userId, locale,  authCheck);
    }

    
    public Logger getLogger(){
    	return resourceLogger;
    }
	
	 /**
	  * resList, resIds and the returned adaptors are used together by index, so they must be in
	  * the same order. The loop runs over the adaptor count.
	  */
	 public void run(ArrayList resList, String[] resIds) throws Exception {
		 ResourceDAO commonDAO = null;
		 try{
			 commonDAO = new ResourceDAO();
			 commonDAO.begin();
			 
			 resourceDAO = commonDAO;
			 
			 checkedResIds = resIds;

			 HashMap tempResMap = new HashMap();

			 chkWritable(checkedResIds);

			 // tempResMap is passed in empty and later read by keys built as the resource id plus
			 // _CHANGE_REASON_CODE or _RES_PATH_NAME.
			 IResourceAdaptor[] adaptors = AdaptorFactory.getInstance().getAdaptors(resourceDAO, resIds, tempResMap);

			 int checkOutSize = adaptors.length;
			 HashMap resHash;
			 HashMap lockCheck;
			 String msg;
			 for(int i=0; i<checkOutSize; i++){
				 resHash = (HashMap)resList.get(i);
				 // Copying inHash into each entry gives the adaptor calls and batch statements the
				 // instance-level keys next to the resource's own.
				 resHash.putAll(inHash);
				 
				 // A non-null result means another request holds the resource; its document
				 // number, resource name and holder go into the message.
				 lockCheck = adaptors[i].isLock(commonDAO, resHash);     //중복 체크
				 if( lockCheck != null  ){
					 msg = MessageHelper.getInstance().getMessage("B153", locale)
					+" ["+lockCheck.get("DOC_NO")+"]"
					+"["+lockCheck.get("RES_NAME")+"]"
					+"["+lockCheck.get("CHECKOUT_USER_NM")+"-"+lockCheck.get("CHECKOUT_USER_LOGIN_ID")+"]";
					 getLogger().println(2, "* "+msg);
					 getLogger().println(4, "* VcsResourceMapping IS TERMINATED");
					 getLogger().println(4, "********************************");
					 
					 throw new Exception(msg);
				 }


				 // A change reason starting with 9 marks an access-restricted resource and aborts
				 // the whole run.
				 if(((String)tempResMap.get(resIds[i]+"_CHANGE_REASON_CODE")).startsWith("9")  ){//반영사유:9xx 접근제한
					 msg = "["+(String)tempResMap.get(resIds[i]+"_RES_PATH_NAME")+"]"
					+ MessageHelper.getInstance().getMessage("B229", locale) ;
					 getLogger().println(2, "* "+msg);
					 getLogger().println(4, "* CHECKOUT IS TERMINATED");
					 getLogger().println(4, "********************************");
					 
					 throw new Exception(msg);
				 }
				 
				 insertCRMapFromCommitList(resourceDAO, resHash, checkOutSize);
				 // Deletions (CHG_TYPE D) skip the instance-id update.
				 if(!"D".equals((String)resHash.get("CHG_TYPE"))){
					 resourceDAO.updateInstId(resHash, checkOutSize);
				 }
				 
				 // Unlock then lock renews the lock for this request; resources with PARALLEL_YN Y
				 // are left as they are.
				 if(!"Y".equals((String)resHash.get("PARALLEL_YN"))){
					 adaptors[i].unlock(commonDAO, resHash);
					 adaptors[i].lock(commonDAO, resHash);
				 }
			}

			 
			// Runs the CR-map and instance-id statements queued in the loop.
			resourceDAO.executeBatchAll();

			insertHistory(resList);

			onEndBeforeCommit(resourceDAO.getDBAssistant(), checkedResIds);
			commonDAO.commit();

			onEndAfterCommit(checkedResIds);
			
        }catch(Exception e){
        	resourceDAO.rollback();
        	onError(e);
    		ExceptionHandler.handleException(e);//CF로그 관련 로직
        	throw e;
        }finally{
        	resourceDAO.close();
        }
    }

  
   public void insertCRMapFromCommitList(CommonDAO commonDAO, HashMap inHash, int resListSize) throws Exception {
       commonDAO.addBatch("com.ellenix.cf.ExtVCSManager.insertCRMapFromCommitList", inHash, resListSize);
   }

   @Override
   protected void insertHistory(ArrayList selectList) throws Exception {
	        int length = selectList.size();
	        for (int i = 0; i < length; i++) {
	            HashMap historyHash = (HashMap)selectList.get(i);
	            historyHash.put("INST_ID", instId);
	            historyHash.put("USER_ID", userId);
	            historyHash.put("CHECKOUTIN_TYPE", "A");
	            if("D".equals(historyHash.get("CHG_TYPE").toString())){
		            historyHash.put("CHECKOUTIN_TYPE", "D");
	            }
	            historyHash.put("CHECKOUTIN_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
	    		resourceDAO.addBatch("cf.resources.adaptor.default.insertCheckOutHistory", historyHash, length);
	        }
	    }
	   
		@Override
		protected void onEndBeforeCommit(DBAssistant dbAssistant, String[] checkInResIds) throws Exception{
			// Keeps the deploy version update inside the transaction.
			updateVersion4Deploy(checkInResIds);//배포대상 버전아이디 최신화
		}
		
		@Override
		protected void onEndAfterCommit(String[] resIds){
		}
	

		
       /**
        * A null or empty id array returns without touching deploy data; otherwise the instance id
        * and id array go to DeployManager on the same DAO.
        */
       protected void updateVersion4Deploy(String[] checkInResIds) throws Exception{
    	   if(checkInResIds == null || checkInResIds.length == 0){
    		   return ;
    	   }

    	   HashMap deployResInHash = new HashMap();
    	   deployResInHash.put("INST_ID", instId);
    	   deployResInHash.put("RES_IDS", checkInResIds);

    	   DeployManager deployManager = new DeployManager();
    	   deployManager.updateDeployResVersionToLast(resourceDAO, deployResInHash);
       }

        @Override
        protected boolean checkAccess(AuthHelper helper) throws Exception {
            return   helper.isAccessable("OTHER_REP_SYNC_LIST_SELECT") ;
         }
}
