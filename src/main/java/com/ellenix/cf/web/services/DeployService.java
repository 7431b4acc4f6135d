package com.ellenix.cf.web.services;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.deploy.DeployBatchService;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.deploy.IBizLocFilter;
import com.ellenix.cf.rt.deploy.backup.BackUpManager;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.util.CFFieldCipherHelper;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.property.PropertyService;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

/**
 * @description : WEB상에서 DEPLOY관련 액션을 요청할때 접속하는 서비스 클래스<br>.
 */
public class DeployService
{
	/** revision information : $id$ */
	public static final String RCS_ID = "$Id: $";

    /**
     * Created eagerly when the class loads. The class has no instance fields, so the one instance
     * can be shared by all callers.
     */
    private static DeployService singleton = new DeployService(); 

    /**
     * @description : DeployService객체를 생성하여 반환합니다.
     * @return DeployService
     */    
    public static DeployService getInstance() {
        return singleton;
    }//end getInstance
    
    public Logger getDeployLogger()
    {
        // Each call creates a DeployManager only to obtain its logger.
        return getDeployManager().getLogger();
    }
    
    /**
     * @description : 요청정보를 insert합니다.
     * @param HashMap
     * @return 
     * @throws       
     */     
    public void createDeployBatch(HashMap inHash) throws Exception
    {
        // Delegates with no try block, so failures reach the caller without being logged here.
        // modifyDeployBatch and removeDeployBatch behave the same way.
        DeployBatchService.getInstance().insert(inHash);
    }//end createDeployBatch
    
    /**
     * @description : 요청정보를 update합니다.(화면에서도 수행가능)
     * @param HashMap
     * @return 
     * @throws       
     */     
    public void modifyDeployBatch(HashMap inHash) throws Exception
    {
        DeployBatchService.getInstance().update(inHash);
    }//end modifyDeployBatch
    
    /**
     * @description : 요청정보 요청리스트에서 삭제 
     * @param HashMap
     * @return 
     * @throws       
     */     
    public void removeDeployBatch(HashMap inHash) throws Exception
    {
        DeployBatchService.getInstance().delete(inHash);
    }//end removeDeployBatch
    
    /**
     * @description : DeployManager객체를 생성하여 반환합니다.
     * @return DeployManager
     */    
    public DeployManager getDeployManager() 
    {
        // Each call builds a new DeployManager, so separate calls within one method, including the
        // logger calls, use separate instances.
        return new DeployManager();
    }//end getDeployManager
    
    /**
     * @description : Primarykey에 해당하는 배포요청정보를 조회하여 반환합니다.
     * @param HashMap
     * @return HashMap
     * @throws       
     */ 
    public HashMap findDeployByPrimaryKey(HashMap inHash) throws Exception
    {
        HashMap returnMap = null;
        try {
            getDeployLogger().println(128,"[DEPLOY_ID]="+inHash.get("DEPLOY_ID"));
            // The main row and the attachment list are read through two separate DeployManager
            // instances. The attachments are added to the same map under CF_ATTACH_DEPLOY.
            returnMap = DBHelper.cacheResultSet2HashMap(getDeployManager().findByPrimaryKey(inHash));
            returnMap.put("CF_ATTACH_DEPLOY",DBHelper.cacheResultSet2List(getDeployManager().findAttachByPrimaryKey(inHash)));
            return returnMap;
        } catch(Exception e) {
            // Logged here and then rethrown unchanged, so the caller still receives the original
            // exception. Every wrapper below follows this pattern.
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;          
        }    	
    }//end findDeployByPrimaryKey
    
    /**
     * @description : 개발버전ID 해당하는 배포요청정보를 리스트로 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findDeployByInstId(HashMap inHash) throws Exception
    {
        List list = null;
        try {
            list = DBHelper.cacheResultSet2List(getDeployManager().findByInstId(inHash));
            return list;
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;            
        }  
    }//end findDeployByInstId
    
    /**
     * @description : 개발버전ID, 배포할Writer에 해당하는 배포요청정보를 리스트로 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findDeployByInstIdNWriter(HashMap inHash) throws Exception
    {
        try {
            return DBHelper.cacheResultSet2List(getDeployManager().findDeployByInstIdNWriter(inHash));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;           
        }
    }//end findDeployByInstIdNWriter
    
    /**
     * @description : 개발버전ID, 배포할Writer를 배제한 배포요청정보를 리스트로 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findDeployByInstIdNWithoutWriter(HashMap inHash) throws Exception
    {
        try {
            return DBHelper.cacheResultSet2List(getDeployManager().findDeployByInstIdNWithoutWriter(inHash));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;         
        }
    }//end findDeployByInstIdNWithoutWriter
    
    /**
     * @description : 개발버전ID, 배포할Writer에 해당하는 배포요청정보를 삭제합니다.
     * @param HashMap
     * @return 
     * @throws       
     */     
    public void deleteDeployByInstIdNWriter(HashMap inHash) throws Exception
    {
        try {
            getDeployManager().deleteDeployByInstIdNWriter(inHash);
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;        
        } 
    }//end deleteDeployByInstIdNWriter
    
    /**
     * @description : 개발버전ID, 배포유니트로 생성가능한 배포요청서 정보 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findDeployableCreateFormByInstId(HashMap inHash) throws Exception
    {
        try {
            return DBHelper.cacheResultSet2List(getDeployManager().findDeployableCreateFormByInstId(inHash));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;        
        }
    }//end findDeployableCreateFormByInstId
    
    /**
     * @description : 개발버전ID, 배포유니트로 수정가능한 배포요청서 정보 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findDeployableModifyFormByInstId(HashMap inHash) throws Exception
    {
        try {
            return DBHelper.cacheResultSet2List(getDeployManager().findDeployableModifyFormByInstId(inHash));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;        
        }
    }//end findDeployableModifyFormByInstId
    
    /**
     * @description : 개발버전ID, 배포유니트로 수정가능한 배포요청서 정보, 롤백요청서에 지정된 배포요청서리스트 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findDeployableOpFormByInstId(HashMap inHash) throws Exception
    {
        try {
            return DBHelper.cacheResultSet2List(getDeployManager().findDeployableOpFormByInstId(inHash));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;        
        }
    }//end findDeployableOpFormByInstId
    
    /**
     * @description : 개발버전ID, 배포요청ID의 롤백요청서에 지정된 배포요청서리스트 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws
     */
    public List findDeployableOpFormByDeployId(HashMap inHash) throws Exception
    {
    	List list = null;
    	
        try {
            list = DBHelper.cacheResultSet2List(getDeployManager().findDeployableOpFormByDeployId(inHash));
            
            // Rows are edited in place. The path, IP and version columns become "" instead of null
            // so the screen can print them directly.
            for (int i=0; i<list.size(); i++) {
            	HashMap map = (HashMap) list.get(i);
                map.put("TARGET_IP",StringHelper.evl(map.get("TARGET_IP"),""));
            	// CONNECT_TYPE is overwritten with the cf.connect.type property lookup, with the
            	// row's value as the second argument. A null result still ends up as "".
            	map.put("CONNECT_TYPE",StringHelper.evl(PropertyService.getInstance().getProperty("cf.connect.type",StringHelper.evl(map.get("CONNECT_TYPE"),"")),""));                  	
            	map.put("TARGET_PATH",StringHelper.evl(map.get("TARGET_PATH"),""));
            	map.put("DEV_VERSION_ID",StringHelper.evl(map.get("DEV_VERSION_ID"),""));

                // Only the exact string "Y" becomes the checkbox attribute "checked". Null or any
                // other value becomes "".
                if ( map.get("IS_SELECT")!=null && "Y".equals(map.get("IS_SELECT").toString())) map.put("IS_SELECT","checked");
                else  map.put("IS_SELECT","");
            }
            
            return list;
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;
        }
    }//end findDeployableOpFormByDeployId    
    
    /**
     * @description : 프로젝트ID, 배포유니트ID, 배포자ID의 배포요청서 정보 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findDeploys(HashMap inHash) throws Exception
    {
        try {
        	
            return DBHelper.cacheResultSet2List(getDeployManager().findDeploys(inHash));
        
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;        
        }
    }//end findDeploys
    
    /**
     * @description : 배포요청가능한 배포요청서 정보 조회하여 반환합니다.
     * @param HashMap
     * @return HashMap
     * @throws       
     */     
    public HashMap findDeployList(HashMap inHash) throws Exception
    {
        try {
            return getDeployManager().findDeployList(inHash);
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;         
        } 
    }//end findDeployList
    
    /**
     * @description : 배포요청에 대한 백업파일 리스트 조회
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findBackupByDeployId (HashMap inHash) throws Exception
    {
        try {
            // A new BackUpManager is created on every call, as in the other backup lookups.
            return DBHelper.cacheResultSet2List(new BackUpManager().findBackupByDeployId (inHash));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;         
        } 
    }//end findBackupByDeployId 
    
    /**
     * @description : 롤백성공한 배포요청ID에 해당하는 리소스ID정보들을 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findRollBackSuccessResIdByDeployId(HashMap inHash) throws Exception
    {
        try {
            return DBHelper.cacheResultSet2List(getDeployManager().findRollbackSuccessListByDeployId(inHash));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;         
        } 
    }//end findRollBackSuccessResIdByDeployId
    
    /**
     * @description : 배포요청을 생성합니다.
     * @param HashMap
     * @return int
     * @throws       
     */     
    public int createDeploy(HashMap inHash) throws Exception
    {
        try {
            return getDeployManager().createDeploy(inHash);
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;         
        } 
    }//end createDeploy
    
    /**
     * @description : 배포요청을 수정합니다.
     * @param HashMap
     * @return int
     * @throws       
     */     
    public int modifyDeploy(HashMap inHash) throws Exception
    {
        try {
            return getDeployManager().modifyDeploy(inHash);
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;       
        } 
    }//end modifyDeploy
    
    /**
     * @description : 배포요청을 삭제합니다.
     * @param deployId
     * @return int
     * @throws       
     */     
    public int deleteDeploy(String deployId) throws Exception
    {
        try {
            return getDeployManager().deleteDeploy(deployId);
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;         
        } 
    }//end deleteDeploy
    
    /**
     * @description : 배포처리를 취소합니다.(BATCH테이블 제거)
     * @param deployId
     * @return 
     * @throws       
     */     
    public void cancelDeployRun(String deployId) throws Exception
    {
        try {
            HashMap inHash = new HashMap();
            // The map carries only DEPLOY_ID, so the batch delete gets no group keys.
            inHash.put("DEPLOY_ID",deployId);
            DeployBatchService.getInstance().delete(inHash);
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;         
        } 
    }//end cancelDeployRun
    
    /**
     * @description : 배포처리를  그룹아이디를 기준으로 취소합니다.
     * @param deployGroupId
     * @return 
     * @throws       
     */     
    public void cancelGroupDeployRun(String deployGroupId) throws Exception
    {
        try {
            HashMap inHash = new HashMap();
            inHash.put("DEPLOY_GROUP_ID",deployGroupId);
            // The group id is put under DEPLOY_ID as well as DEPLOY_GROUP_ID, so the batch delete
            // receives the same key cancelDeployRun uses, plus the group keys with GROUP_TYPE "M".
            inHash.put("DEPLOY_ID",deployGroupId);
            inHash.put("GROUP_TYPE","M");
            DeployBatchService.getInstance().delete(inHash);
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;         
        } 
    }//end cancelGroupDeployRun
    
    /**
     * @description : 배포처리를 실행합니다.
     * @param isSave
     * @param inHash
     * @return 
     * @throws       
     */     
    public void executeDeploy(boolean isSave, HashMap inHash) throws Exception
    {
        try {
            // When isSave is set, the selection is saved first so the batch update below runs
            // after it.
            if ( isSave ) getDeployManager().updateIsSeleteDeploy(inHash);
            // The batch is updated only when IS_DEPLOY equals the String "Y". Other values,
            // including a Boolean, skip it.
            if ( "Y".equals(inHash.get("IS_DEPLOY")) ) DeployBatchService.getInstance().update(inHash); 
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;         
        } 
    }//end executeDeploy
    
    /**
     * @description : 여러개의 배포처리를 실행합니다.
     * @param inHash
     * @return 
     * @throws       
     */     
    public void executeMultiDeploy (HashMap inHash) throws Exception
    {
        try {
            // runMultiDeploy is always called here with false as its first argument.
            DeployBatchService.getInstance().runMultiDeploy (false, inHash);
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;         
        } 
    }//end executeMultiDeploy
    
    /**
     * @description : 예약된 배포처리를 실행합니다.
     * @param 
     * @return 
     * @throws       
     */     
    public void executeReserveDeploy() throws Exception
    {
        try {
            List reserveDeployList = DBHelper.cacheResultSet2List(getDeployManager().findNotCompletReserverDeployInfo());
            int size = reserveDeployList.size();
            for(int i=0;i<size;i++) {
                HashMap map = (HashMap)reserveDeployList.get(i);
                // A failing reservation is logged and skipped so the remaining ones still run.
                // Only a failure of the lookup itself is rethrown to the caller.
                try {
                    DeployBatchService.getInstance().update(map);   
                }catch(Exception e){
                    ExceptionHandler.handleException(e,getDeployLogger());
                    continue;                    
                }
            } // end for
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;         
        } 
    }//end executeReserveDeploy
    
    /**
     * @description : 배포요청정보에 해당하는 배포결과마스터정보를 반환합니다.(히스토리나 결과건수가 적은경우)
     * @param 
     * @return HashMap
     * @throws       
     */     
    public HashMap findDeployResult(HashMap inHash) throws Exception 
    {
        try {  
            getDeployLogger().println(128,"[DEPLOY_ID]="+inHash.get("DEPLOY_ID"));
            getDeployLogger().println(128,"[START_DT]="+inHash.get("START_DT"));
            return DBHelper.cacheResultSet2HashMap(getDeployManager().findDeployResult(inHash)); 
        }catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;            
        }     
    } //end findDeployResult
    
    /**
     * @description : 배포요청정보에 해당하는 배포결과정보를 반환합니다.(이력보기 )
     * @param 
     * @return List
     * @throws       
     */     
    public List findDeployResults(HashMap inHash) throws Exception 
    {
        try {  
            getDeployLogger().println(128,"[DEPLOY_ID]="+inHash.get("DEPLOY_ID"));
            return DBHelper.cacheResultSet2List(getDeployManager().findDeployResults(inHash)); 
        }catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;            
        }     
    } //end findDeployResults
    
    
    /**
     * @description :  배포요청정보에 해당하는 배포결과정보를 반환합니다.(이력보기용)
     * @param 
     * @return List
     * @throws       
     */     
    public List findDeployResHistory(HashMap inHash) throws Exception 
    {
        try {  
            getDeployLogger().println(128,"[DEPLOY_ID]="+inHash.get("DEPLOY_ID"));
            getDeployLogger().println(128,"[START_DT]="+inHash.get("START_DT"));
            return DBHelper.cacheResultSet2List(getDeployManager().findDeployResHistory(inHash)); 
        }catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;            
        }     
    } //end findDeployResHistory
    
    /**
     * @description :  배포요청정보에 해당하는 배포결과정보를 반환합니다.
     * @param 
     * @return List
     * @throws       
     */     
    public List findDeployHook(HashMap inHash) throws Exception 
    {
    	List list = null;
    	
        try {  
        	list = DBHelper.cacheResultSet2List(getDeployManager().findDeployHook(inHash));
            return list;
        }catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;            
        }     
    } //end findDeployHook

    /**
     * @description :  Hook(deploy) 실행로그을 반환합니다.
     * @param 
     * @return List
     * @throws       
     */     
    public List findDeployHookLog(HashMap inHash) throws Exception 
    {
        try {  
            return DBHelper.cacheResultSet2List(getDeployManager().findDeployHookLog(inHash));
        }catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;            
        }
    } //end findDeployHookLog

    /**
     * @description : 배포요청ID에 해당하는 배포결과리스트를 조회하여 표시용으로 변환해 반환합니다.
     * @param inHash
     * @return
     * @throws Exception
     */
    public HashMap getDeployList(HashMap inHash) throws Exception
    {
        HashMap returnMap = null;
        
        try {
            String queryKey = "cf.deploy.DeployResultDAO.findObjs1";
            // DEPLOY_ID must be present: a missing key makes toString() throw before the query
            // runs. Its string form is passed as the positional query argument.
            returnMap = DBHelper.findObjs(queryKey, inHash,
                    new Object[]{inHash.get("DEPLOY_ID").toString()});
        	// The list returned by CFFieldCipherHelper.getList is the one edited below and put
        	// back under RETURN_LIST, replacing the raw query list.
        	List deployResultList = CFFieldCipherHelper.getList((List)returnMap.get("RETURN_LIST"));
            for (int i=0; i<deployResultList.size(); i++) {
            	HashMap map = (HashMap) deployResultList.get(i);
            	// SCHEDULE_TYPE and RESULT are overwritten with a property lookup that uses the
            	// row's own code as its second argument, so the display value replaces the stored
            	// code.
            	map.put("SCHEDULE_TYPE",PropertyService.getInstance().getProperty("cf.schedule.type",StringHelper.evl(map.get("SCHEDULE_TYPE"),"")));
            	// Converts 14-digit yyyyMMddHHmmss strings to yyyy-MM-dd HH:mm:ss for display. A
            	// null column is passed on as "".
            	map.put("START_DT",DateHelper.format(StringHelper.evl(map.get("START_DT"),""),"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
        		map.put("END_DT",DateHelper.format(StringHelper.evl(map.get("END_DT"),""),"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
            	map.put("RESULT",PropertyService.getInstance().getProperty("cf.success.type",StringHelper.evl(map.get("RESULT"),"")));
                
        	}
            returnMap.put("RETURN_LIST", deployResultList);
            return returnMap;
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;            
        }
    } //end getDeployList
    
    /**
     * @description : 해당버전,해당시점의 System리소스타입에 해당하는 배포요청정보를 리스트로 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findDeployByInstIdNSysType( HashMap inHash ) 
        throws Exception
    {
        
        try {
            return DBHelper.cacheResultSet2List(getDeployManager().findByInstIdNSysType( inHash ));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;            
        }  
    }//end findDeployByInstIdNSysType
    
    /**
     * @description : 해당버전,레파지토리정보의 System리소스타입에 해당하는 배포요청정보를 리스트로 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findDeployByParInstIdNSysType( HashMap inHash )
        throws Exception
    {
        try {
            return DBHelper.cacheResultSet2List(getDeployManager().findByParInstIdNSysType( inHash ));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;
        }
    }//end findDeployByParInstIdNSysType
    
    /**
     * @description : 개발버전ID, 배포할Writer, 해당버전,해당시점의 System리소스타입에 해당하는 배포요청정보를 리스트로 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findDeployByInstIdNSysTypeNWriter(HashMap inHash) throws Exception
    {
        try {
            return DBHelper.cacheResultSet2List(getDeployManager().findDeployByInstIdNSysTypeNWriter(inHash));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;           
        }
    }//end findDeployByInstIdNSysTypeNWriter
    
    /**
     * @description : 개발버전ID, 배포할Writer를 배제한, 해당버전,해당시점의 System리소스타입에 해당하는 배포요청정보를 리스트로 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findDeployByInstIdNSysTypeNWithoutWriter(HashMap inHash) throws Exception
    {
        try {
            return DBHelper.cacheResultSet2List(getDeployManager().findDeployByInstIdNSysTypeNWithoutWriter(inHash));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;         
        }
    }//end findDeployByInstIdNSysTypeNWithoutWriter
    
    /**
     * @description : 개발버전ID, 배포유니트로 생성가능한 배포요청서 정보 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findDeployableObjCreateFormByInstId (HashMap inHash )
        throws Exception
    {
        try {
            return DBHelper.cacheResultSet2List(getDeployManager().findDeployableObjCreateFormByInstId(inHash));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;        
        }
    }//end findDeployableObjCreateFormByInstId
    
    /**
     * @description : 개발버전ID, 배포유니트로 수정가능한 배포요청서 정보, 롤백용 배포요청서리스트 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findDeployableObjModifyFormByDeployId(HashMap inHash) throws Exception
    {
        try {
            return DBHelper.cacheResultSet2List(getDeployManager().findDeployableObjModifyFormByDeployId(inHash));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;        
        }
    }//end findDeployableObjModifyFormByDeployId

    /**
     * @description : 개발버전ID, 배포유니트로 수정가능한 객체배포요청서 정보, 롤백용 배포요청서리스트 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws
     */
    public List findDeployableObjOpFormByDeployId(HashMap inHash) throws Exception
    {
        try {
            return DBHelper.cacheResultSet2List(getDeployManager().findDeployableObjOpFormByDeployId(inHash));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;
        }
    }//end findDeployableObjOpFormByDeployId

    /**
     * @description : 개발버전ID, 배포버전ID의 배포결과리스트를 조회하여 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findDeployObjHistory( HashMap inHash ) throws Exception 
    {
        try {  
            getDeployLogger().println(128,"[DEPLOY_ID]="+inHash.get("DEPLOY_ID"));
            getDeployLogger().println(128,"[START_DT]="+inHash.get("START_DT"));
            return DBHelper.cacheResultSet2List(getDeployManager().findDeployObjHistory( inHash )); 
        }catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;            
        }     
    } //end findDeployObjHistory
    
    /**
     * @description : 객체배포에 대한 백업파일 리스트 조회
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findObjBackupByDeployId (HashMap inHash) throws Exception
    {
        try {
            return DBHelper.cacheResultSet2List(new BackUpManager().findObjBackupByDeployId (inHash));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;         
        } 
    }//end findObjBackupByDeployId
    
    /**
     * @description : 모듈배포에 대한 백업파일 리스트 조회
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findModuleBackupByDeployId (HashMap inHash) throws Exception
    {
        try {
            return DBHelper.cacheResultSet2List(new BackUpManager().findModuleBackupByDeployId (inHash));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;         
        } 
    }//end findModuleBackupByDeployId
    
    /**
     * @description : 객체배포에 대한 백업파일 리스트 조회 (copy 방식)
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findCopyObjBackupByDeployId (HashMap inHash) throws Exception
    {
        try {
            return DBHelper.cacheResultSet2List(new BackUpManager().findCopyObjBackupByDeployId (inHash));
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;         
        } 
    }//end findCopyObjBackupByDeployId
    
    /**
     * @description : 빌드시 해당프로젝트에 ESCAPING된 관리대상이 없는경우 담당자리스트를 반환합니다.
     * @param HashMap
     * @return List
     * @throws       
     */     
    public List findCollectNamesNotHaveTargetServer(HashMap inHash) throws Exception
    {
        try {    
            return DBHelper.cacheResultSet2List(getDeployManager().findCollectNamesNotHaveTargetServer(inHash));   
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;              
        }  
    }//end findCollectNamesNotHaveTargetServer
    
    /**
     * @description : 해당프로젝트ID에 해당하는 프로젝트정보와 현재일자를 반환합니다.
     * @param inHash
     * @return HashMap
     * @throws       
     */     
    public HashMap getProjectInfoNCurrentDate(HashMap inHash) throws Exception
    {
        try {   
            return DBHelper.cacheResultSet2HashMap(getDeployManager().getProjectInfoNCurrentDate(inHash));   
        } catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;              
        }  
    }//end getProjectInfoNCurrentDate
    
    /**
     * @description : bizLocId 기준으로 deployResMapList를 filtering 합니다.
     * @param deployResMapList : deployResMapList
     * @param inHash : 
     * @return 처리된 deployResMapList List
     * @throws       
     */     
    public List getFilteredDeployResMapList(List deployResMapList, HashMap inHash) throws Exception
    {
        // Filters deployResMapList in place and returns the same list object, so callers holding
        // the list see the removals. Filter rows come from the query run with inHash as
        // parameters.
        CFCommonDAO dao = null;

        try {
            dao = new CFCommonDAO();
            
            HashMap bizLocFilterMap = new HashMap(); //(BIZ_LOC_ID,HashMap(INCLUDE_FILTER,IGNORE_FILTER,CLASS_FILTER))
            
            CacheResultSet crs = dao.executeQuery("cf.deploy.DeployService.findBizLocFilterByInstId",inHash);
                                    
            while (crs.next()) {
                Object bizLocId = crs.getObject("BIZ_LOC_ID");
                // The first row seen for a BIZ_LOC_ID creates its entry with both pattern lists,
                // so the casts below never see a null list. This also happens when the row's
                // FILTER_CODE is none of C, Y or N.
                if ( bizLocFilterMap.get(bizLocId)==null) {
                    HashMap filterMap = new HashMap();
                    filterMap.put("INCLUDE_FILTER", new ArrayList());
                    filterMap.put("IGNORE_FILTER", new ArrayList());
                    bizLocFilterMap.put(bizLocId, filterMap);
                }//end if
                
                HashMap filterMap = (HashMap)bizLocFilterMap.get(bizLocId);
                String filterCode = crs.getString("FILTER_CODE");
                String filterString = crs.getString("FILTER_STRING");

                // "C" names a class loaded by reflection. It must implement IBizLocFilter and have
                // a public no-arg constructor, or the whole call fails. If several C rows share a
                // BIZ_LOC_ID, the last one read replaces the earlier ones.
                if ("C".equals(filterCode)) {
                    //클래스필터초기화
                    IBizLocFilter classFilter  = (IBizLocFilter) Class.forName(filterString).newInstance();                 
                    filterMap.put("CLASS_FILTER", classFilter);  
                } else if ("Y".equals(filterCode)) {
                	((ArrayList)filterMap.get("INCLUDE_FILTER")).add(filterString);
                } else if ("N".equals(filterCode)) {
                	((ArrayList)filterMap.get("IGNORE_FILTER")).add(filterString);
                }
            }//end while
            
            //filtering
            HashMap resMap;
            int size = deployResMapList.size();
            // Walk the list backwards so that remove(i) only shifts rows already visited and no
            // row is skipped.
            for ( int i=size-1; i>=0; i--) {
                resMap = (HashMap)deployResMapList.get(i);
                Object bizLocId = resMap.get("BIZ_LOC_ID");
                // Rows whose BIZ_LOC_ID has no filter rows at all are kept unchanged. Rows that
                // have an entry but neither a class filter nor any pattern keep isMatched false
                // and are removed.
                if (bizLocFilterMap.get(bizLocId)!=null) {
                	HashMap filterMap = (HashMap)bizLocFilterMap.get(bizLocId);
                    // Null here means no C row was read for this BIZ_LOC_ID.
                    IBizLocFilter bizLocFilter = (IBizLocFilter)(filterMap.get("CLASS_FILTER")!=null ? filterMap.get("CLASS_FILTER") : null); 
                    ArrayList includeFilter = (ArrayList) filterMap.get("INCLUDE_FILTER");
                    ArrayList excludeFilter = (ArrayList) filterMap.get("IGNORE_FILTER");        
                    boolean isMatched = false;
                    // A class filter, when present, decides alone and the include and ignore lists
                    // are not consulted. If it rejects the row, the row is removed.
                    if (bizLocFilter!=null && bizLocFilter.isMatched(dao,resMap,inHash)) {
                        isMatched = true;
                    } else if (bizLocFilter==null && (includeFilter.size()>0 || excludeFilter.size()>0)) {
                        // The path is RES_PATH and RES_NAME joined with no separator added, e.g.
                        // "/app/web/" and "index.jsp" give "/app/web/index.jsp". A null RES_PATH
                        // throws here.
                        isMatched = FileManager.match(resMap.get("RES_PATH").toString()+resMap.get("RES_NAME"),includeFilter,excludeFilter,true);
                    }
                    
                    if ( !isMatched ) deployResMapList.remove(i);
                }
            }

            return deployResMapList;
        } catch(Exception e){
            // Rethrown without ExceptionHandler, unlike the other methods, so logging is left to
            // the caller. The finally block still releases the DAO on both paths.
            throw e;
        } finally {
            DBHelper.release(dao);   
        }
    }//end getFilteredDeployResMapList
    
    /**
	 * @description : 롤백에 적용할 건을 update합니다.
	 * @param inHash
	 * @return 
	 * @throws       
	 */	
	public void updateIsSelectForRollback(HashMap inHash) throws Exception
	{
		try {
			getDeployManager().updateIsSelectForRollback(inHash);
		} catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;
	    }
	}//end updateIsSelectForRollback

	/**
	 * @description : 배포/롤백에 적용할 전체건을 update합니다.
	 * @param inHash
	 * @return 
	 * @throws       
	 */	
	public void updateIsSelectAll(HashMap inHash) throws Exception
	{
		try {
			getDeployManager().updateIsSelectAll(inHash);
		} catch(Exception e) {
            ExceptionHandler.handleException(e,getDeployLogger());
            throw e;
	    }
	}//end updateIsSelectAll
}
