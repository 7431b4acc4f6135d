/*
 * Checks resources in from two kinds of input: ResourceBean arrays, or parallel arrays of collect
 * IDs, names, paths and optional source bytes. Each run opens its own ResourceDAO transaction and
 * calls findResId first, which splits the inputs into existing resources (oldResMap, keyed by
 * source ID, and resIds) and new ones. It then maps the existing IDs to the change request on that
 * transaction, commits, checks them out to the server through ResourceRunner, waits one second and
 * checks the beans in. The fields commonDAO, resIds, oldResMap, newResList and isLock are shared
 * instance state between run and findResId. On any exception the transaction is rolled back, the
 * error is logged and rethrown, and the DAO is closed in every case.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.run.RunClassFactory;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.util.ValidationHelper;
import com.ellenix.cf.web.CFAppInit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

/**
 * 자원을 조회하여 CR 매핑 및 체크아웃 후 체크인한다.
 */
public class SelectCheckOutInRun extends AbstractAccessCheckRun{
	
	public static final String RCS_ID="$Id: $";
	
	private Logger resourceLogger = new Logger("cf.resource.log");

	String loggerPreFix = "<RESOURCE> ";

	public Logger getLogger() {
	    return this.resourceLogger;
	}

	ResourceDAO commonDAO;
	String[] resIds;
	HashMap oldResMap;
	List newResList;
	String isLock;
	CacheResultSet rs;
	
	IResourceManager resourceMgr = CFAppInit.getResourceManager();
	
	protected AddDeleteResource addDeleteResource;

	/**
	 * 생성자
	 */
	public SelectCheckOutInRun(BigDecimal instId, BigDecimal taskId,BigDecimal userId, String locale ) throws Exception{
		super(instId, taskId, userId, locale);
		// Records the run's start as a 14-digit timestamp string in the shared input map.
		inHash.put("START_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
		// Validates the user ID at construction, before either run path uses it.
		ValidationHelper.validNull(userId,"USER ID IS NULL");
	}
	
	/**
	 * 리소스DB에 Client로 부터 넘어온 HTML 을 Checkin 한다.
	 * 
	 * @param beans 
	 * @return ResourceBean[] 
	 * @exception Exception
	 */	
	public ResourceBean[] run(ResourceBean[] beans) throws Exception {
      CacheResultSet crset = null;
      
      this.isLock = isLock;
    
      try{
          // A fresh DAO per call; its DBAssistant is handed to mappingCR so the CR mapping joins
          // this transaction.
          commonDAO = new ResourceDAO();
          commonDAO.begin();
          ResourceRunner runner = ResourceRunner.getInstance();

          //기존 자원과 신규 자원 분리
          findResId(beans);
          
          //신규 파일은 서버에서 소스를 받아온다.
          for (int a = 0; a < newResList.size(); a++) {
              // Beans with no stored source ID get their content from the target server, since
              // they have nothing in the repository yet.
              ResourceBean bean = (ResourceBean) newResList.get(a);
              copyFileServerToRepository(bean.toHashMap(), bean);
          }

          // Stays empty when no existing resource matched, so the check-out step is skipped.
          HashMap[] checkoutMap = new HashMap[0];

          //파일/디렉토리 변경된 대상 CR매핑및 서버로 체크아웃
          if (resIds != null) {
              //체크아웃 전에 CR 매핑을 먼저 커밋한다.
              runner.mappingCR(commonDAO.getDBAssistant(), instId, taskId, userId, locale, "M", resIds, null, false);
              // checkOutToServer is not given commonDAO, so the mapping is committed here first. A
              // rollback after this point no longer undoes it.
              commonDAO.commit();
              checkoutMap = runner.checkOutToServer(instId, taskId, userId, locale, resIds);
          }

          // Counts every input bean, new and existing, so check-in also runs when only new
          // resources were found.
          if (beans.length > 0) {
              //CR 등록 후 체크인 전에 1초 대기
              if (resIds != null) {
                  // The pause happens only when a CR mapping was committed.
                  Thread.sleep(1000);
              }
              //서버에서 체크인한다.
              runner.checkInAtServer(instId, taskId, userId, locale, beans);
          }

          // A no-op hook here; subclasses can override it to act after check-in.
          onEndAfterCommit(beans);

          // Returns the caller's array. findResId has set resId and chgType "M" on matched beans,
          // and copyFileServerToRepository has set the source on new ones.
          return beans;
      }  catch (Exception e) {
          commonDAO.rollback();
          ExceptionHandler.handleException(e);
          onError(e);
          
          getLogger().println(2, loggerPreFix + "* SelectCheckOutInRun IS TERMINATED BY FOLLOWING CAUSE=" + e.getMessage());
          getLogger().println(4, loggerPreFix + "********************************");
          throw e;
      } finally {
          if (crset != null)
              try {
                  crset.close();
              } catch (Exception ig) {
              }

          // Runs on success and on failure, so the connection opened at 565 is always released.
          commonDAO.close();
      }
	}

	/**
	 * 리소스DB에 Client로 부터 넘어온 HTML 을 Checkin 한다.
	 * 
	 * @param isLock             Lock 유형
	 * @param collectId          수집 ID 목록
	 * @param resNames           자원 이름 목록
	 * @param resPaths           자원 경로 목록
	 * @param fileByteArrayList  자원별 소스
	 * @return ResourceBean[] 
	 * @exception Exception
	 */	
	public ResourceBean[] run(String isLock, String[] collectId, String[] resNames, String[] resPaths , ArrayList fileByteArrayList) throws Exception {

        CacheResultSet crset = null;
        
        this.isLock = isLock;
    
        try {
            commonDAO = new ResourceDAO();
            commonDAO.begin();

            // Must be set before findResId, which registers unknown resources through it on
            // commonDAO.
            addDeleteResource = RunClassFactory.getInstance().getAddDeleteResource();
            addDeleteResource.locale = locale;
            
            ResourceRunner runner = ResourceRunner.getInstance();

            //저장된 자원인지 체크하여 없으면 자원입력함
            findResId(collectId, resNames, resPaths, fileByteArrayList);
            
            HashMap[] checkoutMap = new HashMap[0];

            //파일/디렉토리 변경된 대상 CR매핑및 서버로 체크아웃
            if (resIds != null) {
                //체크아웃 전에 CR 매핑을 먼저 커밋한다.
                runner.mappingCR(commonDAO.getDBAssistant(), instId, taskId, userId, locale, "M", resIds, null, false);
                commonDAO.commit();
                checkoutMap = runner.checkOutToServer(instId, taskId, userId, locale, resIds);
            }
            
            //최신 버전 소스코드를 배열에 담아줌
            ResourceBean[] beans = new ResourceBean[checkoutMap.length + newResList.size()];

            // Declared outside the loop so the next loop continues filling after the checkout
            // entries. For example, three checkout maps leave i at 3.
            int i = 0;
            for (i = 0; i < checkoutMap.length; i++) {
                
                // Each checkout result is matched back to its input bean by RES_ID. The COLLECT_ID
                // returned by the checkout replaces the one from the input.
                ResourceBean bean = (ResourceBean) oldResMap.get(checkoutMap[i].get("RES_ID").toString());
                
                bean.setCollectId(checkoutMap[i].get("COLLECT_ID").toString());
                bean.setUserId(userId);
                bean.setInstId(instId);
                beans[i] = bean;
            }

            // The string-based findResId never adds to newResList, so on this path the loop adds
            // nothing.
            for(int a=0 ; a<newResList.size() ;a++){
                ResourceBean bean = (ResourceBean)newResList.get(a);
                beans[i] = bean;
                i++;
            }

            // Unlike the bean-based run, this path always sleeps before check-in.
            if (beans.length > 0) {
                //CR 등록 후 체크인 전에 1초 대기
                Thread.sleep(1000);
                //소스가 없으면 서버에서, 있으면 넘어온 소스로 체크인한다.
                if(fileByteArrayList == null){
                    runner.checkInAtServer(instId, taskId, userId, locale, beans);
                }else{                
                    runner.checkIn(instId, taskId, userId, locale, beans);
                }
            }

            return beans;
            
        } catch (Exception e) {
            
            commonDAO.rollback();
            ExceptionHandler.handleException(e);
            onError(e);           
            
            getLogger().println(2, loggerPreFix + "* SelectCheckOutInRun IS TERMINATED BY FOLLOWING CAUSE=" + e.getMessage());
            getLogger().println(4, loggerPreFix + "********************************");
            throw e;
        } finally {
            if (crset != null)
                try {
                    crset.close();
                } catch (Exception ig) {
                }

            commonDAO.close();
        }
	}	
	
	
	/**
	 * 저장된 자원인지 체크하여 기존 자원과 신규 자원을 분리함
	 * 
	 * @param beans 
	 * @exception Exception
	 */	
	void findResId(ResourceBean[] beans) throws Exception {
		// Both collections are rebuilt on every call, so results of an earlier run do not carry
		// over.
		newResList = new ArrayList();
		oldResMap = new HashMap();
		int size = beans.length;
		// Matched IDs are joined with trailing commas. For example, matches 101 and 102 give
		// "101,102,", which is then split into resIds.
		String oldResIds ="";
		for (int i = 0; i < size; i++) {
			ResourceBean bean = beans[i];
			HashMap map = bean.toHashMap();
			map.put("SPATH",bean.getResPath());
			map.put("SNAME",bean.getResName());
			// Only the first row of the lookup by path (SPATH) and name (SNAME) is used to decide
			// whether the resource already exists.
			CacheResultSet crResId = commonDAO.executeQuery("cf.resource.getSrcId",map);
			if(crResId.next()){
				bean.setResId(crResId.getString("SRC_ID"));
				bean.setChgType("M");
				oldResMap.put(crResId.getString("SRC_ID"),bean);
				oldResIds +=crResId.getString("SRC_ID")+",";
			}else{
				newResList.add(bean);
			}
		}
		// resIds is assigned only when at least one resource matched.
		if(!oldResMap.isEmpty()){
			resIds = StringHelper.split(oldResIds,true);
		}
	}	

	/**
	 * 저장된 자원인지 체크하여 없으면 자원입력함
	 * 
	 * @param collectId          수집 ID 목록
	 * @param resNames           자원 이름 목록
	 * @param resPaths           자원 경로 목록
	 * @param fileByteArrayList  자원별 소스
	 * @exception Exception
	 */	
	void findResId(String[] collectId, String[] resNames, String[] resPaths, ArrayList fileByteArrayList) throws Exception {
		newResList = new ArrayList();
		oldResMap = new HashMap();
		// The loop length comes from resNames; collectId, resPaths and fileByteArrayList are read
		// at the same index and must be at least as long.
		int size = resNames.length;
		String oldResIds ="";
		for (int i = 0; i < size; i++) {
		    ResourceBean bean = new ResourceBean();
		    // A null or empty path falls back to "/" through StringHelper.evl.
		    bean.setResPath(StringHelper.evl(resPaths[i], "/"));
		    bean.setResName(resNames[i]);
		    bean.setCollectId(collectId[i]);
		    
			HashMap map = bean.toHashMap();
			map.put("SPATH",bean.getResPath());
			map.put("SNAME",bean.getResName());
			CacheResultSet crResId = commonDAO.executeQuery("cf.resource.getSrcId",map);
			if(crResId.next()){
				bean.setResId(crResId.getString("SRC_ID"));
				bean.setChgType("M");
				oldResMap.put(crResId.getString("SRC_ID"),bean);
				oldResIds +=crResId.getString("SRC_ID")+",";
			}else{
			    
			    // Unknown resources are inserted inside the open transaction as type "N" with an
			    // empty source. The later oldResMap key relies on the bean's resource ID after
			    // addResource.
			    bean.setResId("");
			    bean.setChgType("N");
			    bean.setSource(new byte[0]);
			    bean.setUserId(userId);
			    bean.setInstId(instId);
			    bean.setIsLock(isLock);
			    bean.setChangeComment("");
			    addDeleteResource.addResource(commonDAO, bean);
                // After insertion the bean is treated as a modification, so it goes through the
                // same CR mapping, check-out and check-in path as stored resources.
                bean.setChgType("M");
			    oldResMap.put(bean.getResId(), bean);
			    oldResIds +=bean.getResId()+",";
			}
				
			// Uploaded bytes are set only after the insert, so the new record starts empty and the
			// given source is applied at check-in.
			if(fileByteArrayList != null){
			    bean.setSource((byte[])fileByteArrayList.get(i));
			}
		}
		if(!oldResMap.isEmpty()){
			resIds = StringHelper.split(oldResIds,true);
		}
	}	


    /**
     * 서버의 파일을 가져와 bean의 소스로 설정한다.
     * 
     * @param bizLocHashMap ResourceBean.toHashMap()
     * @param bean          소스를 설정할 Resource Bean
     * @exception Exception
     */
    protected void copyFileServerToRepository(HashMap bizLocHashMap,ResourceBean bean) throws Exception {
		// Builds the remote target path from the bean's map and fetches the file with the run's
		// user ID. A failed fetch is logged and rethrown, which makes the calling run roll back.
		getLogger().println(4, "* GET FILE AT SERVER START : " + bizLocHashMap.get("RES_NAME"));
    	try{
    		String targetPath = PathHelper.getRemoteFilePath(bizLocHashMap);
			getLogger().println(4, "* [Remote Path]=" + targetPath);

			getLogger().println(4, "* [TARGET IP]=" + bizLocHashMap.get("TARGET_IP"));
			getLogger().println(4, "* [TARGET PORT]=" + bizLocHashMap.get("TARGET_PORT"));
			bizLocHashMap.put("TARGET_FILE", targetPath);
			bizLocHashMap.remove("FILE_SOURCE");
			bizLocHashMap.put("USER_ID",inHash.get("USER_ID"));
			FileModel fileModel = FileTransfer.getInstance().getFile(inHash,bizLocHashMap);
			bean.setSource(fileModel.getFileSource());
    	    
            getLogger().println(4, "* [GET FILE SERVER RESULT]=S");
            
    	} catch(Exception ignore){
    		
    	    getLogger().println(1, "* [GET FILE AT SERVER RESULT]=F");
    	    getLogger().println(1, "* [GET FILE AT SERVER FAIL CAUSE]=" + ignore.getMessage());
	    	
    	    throw ignore;
    	}
		getLogger().println(4, "* GET FILE AT SERVER END : " + bizLocHashMap.get("RES_NAME"));
    }	

	/**
	 * commit되기전에 후처리 작업
	 * 
	 * @param dbAssistant 
	 * @param returnHashMap 
	 * @exception Exception
	 */	
	protected void onEndBeforeCommit(DBAssistant dbAssistant, HashMap[] returnHashMap) throws Exception{}

	/**
	 * commit된 후처리 작업
	 * 
	 * @param beans 
	 * @return void 
	 */	
	protected void onEndAfterCommit(ResourceBean[] beans){}

	/**
	 * 자원정보 조회후
	 * 
	 * @exception Exception
	 */	
	protected void onAfterSelectCheckOutIn() throws Exception{}
	
	/**
	 * 자원정보 조회전에 수행
	 * 
	 * @return void
	 * @exception Exception
	 */	
	protected void onBeforeSelectCheckOutIn() throws Exception{}

	/**
	 * Grants access only when the helper reports the CHECK_IN permission.
	 */
	@Override
	protected boolean checkAccess(AuthHelper authHelper) throws Exception {
		 return authHelper.isAccessable("CHECK_IN");
	}
	
}
