/*
 * Queues sources for sending to CM by writing rows through CMTransferDAO's insert or insertDelete
 * queries, and looks up source IDs and impact paths by absolute path. The overloads differ in who
 * owns the connection: the first addSrcStart builds and closes its own DAO, the second uses the
 * caller's DBAssistant and leaves it open, and the array variants add batch rows and close the DAO
 * in finally. The lookup methods report failures per path and carry on.
 */
package com.ellenix.cf.rt.interfaces.cm;

import com.ellenix.cf.interfaces.cm.CMGtoDAO;
import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.resources.IResourceAdaptor;
import com.ellenix.cf.rt.resources.adaptor.AdaptorFactory;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.express.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.StringHelper;

/**
 * <p>Title: CM Interface class</p>
 */
public class CMInterface {
	/**
	 * 送信対象Sourceの追加
	 * @param bean Source情報
	 * @param filePath 送信対象Sourceパス
	 * @throws Exception 例外処理
	 */
    public void addSrcStart(HashMap bean, String filePath ) throws Exception {
    	// A DAO of its own, closed in finally whether the insert succeeds or not.
    	CMTransferDAO dao = new CMTransferDAO();
        try{
            HashMap param = new HashMap();
            // bean is copied so START_DT and TARGET_FILE are not written into the caller's map.
            param.putAll(bean);
            param.put("START_DT", DateUtil.getCurrentTime());
            param.put("TARGET_FILE", filePath);

            dao.insert(param);
        }finally{
            dao.close();
        }
    }
    /**
     * 送信対象Sourceの追加 (DAOは閉じない)
     * @param dba 接続情報
     * @param bean データ
     * @param filePath sourceファイルパス
     * @throws Exception 例外処理
     */
    public void addSrcStart(DBAssistant dba, HashMap bean, String filePath ) throws Exception {
    	// Runs on the caller's connection and neither closes nor commits, so the caller decides
    	// when the row is committed.
    	CMTransferDAO dao = new CMTransferDAO(dba);
            HashMap param = new HashMap();
            param.putAll(bean);
            param.put("START_DT", DateUtil.getCurrentTime());
            param.put("TARGET_FILE", filePath);

            dao.insert(param);
    }

    /**
     * 送信対象linked server resource
     * @param dba    接続情報
     * @param resId  リソースIDのリスト
     * @throws Exception 例外処理
     */
    public void addSrcStart(DBAssistant dba, Object[] resId) throws Exception {
    	CMTransferDAO dao = new CMTransferDAO(dba);
		try {
	    	// "R" is chosen only when the major version-up option is off and the send type is
	    	// MAJOR (default MINOR); every other combination gives "D". For example,
	    	// MAJOR_VERSION_UP_YN=Y with SEND_VERSION_TYPE=MAJOR still gives "D".
	    	boolean useMajorVersionUp = "Y".equals(CodeServiceUtil.findCode("CF_OPTIONS", "MAJOR_VERSION_UP_YN"));
	    	String sendVersionType = StringHelper.evl(CodeServiceUtil.findCode("CM_INTERFACE", "SEND_VERSION_TYPE"), "MINOR");
			String versionType = "O";
	    	if( !useMajorVersionUp && "MAJOR".equals(sendVersionType) ) {
	    		versionType = "R";
	    	} else {
				versionType = "D";
	    	}
			// size starts as the number of IDs and drops by one for each resource skipped below,
			// and it is passed with every addBatch call.
			int size = resId.length;
			ResourceRunner.getInstance();
	
			for (int i = 0; i < resId.length; i++) {
				HashMap param = new HashMap();
				param.put("RES_ID", resId[i].toString());
	
				IResourceAdaptor adaptor = AdaptorFactory.getInstance()
						.getAdaptor(dao, resId[i].toString());
				HashMap lastMap = adaptor.findLastVersion(dao, versionType, 0, param);
	
				if(versionType.equals("O") && "0".equals(lastMap.get("VERSION_ID").toString())){ // nothing to send for this resource
					size--;
					continue;
				}
			        // Parts are joined with no separator after COLLECT_ID: COLLECT_ID 7,
			        // ORG_RES_PATH "/src/" and RES_NAME "A.java" give tmpRoot/7/src/A.java.
			        String saveAddFilePath = PathHelper.findTmpRoot() + "/" + lastMap.get("COLLECT_ID") + lastMap.get("ORG_RES_PATH") + lastMap.get("RES_NAME");
				// Values from the last-version map are copied over the RES_ID set above if they
				// share a key.
				param.putAll(lastMap);
				param.put("START_DT", DateUtil.getCurrentTime());
				param.put("TARGET_FILE", saveAddFilePath);
				if(versionType.equals("O")){
					param.put("DEV_VERSION_ID", "0");
				}
					// Rows are queued on the same query id that CMTransferDAO.insert runs.
					dao.addBatch("cf.rt.interfaces.cm.CMTransferDAO.insert", param, size);
	
			}
		} catch(Exception e){
			throw e;
		} finally{
			dao.close();		
		}
    }    
    /**
     * addDeleteSrcStart 송신 대상 Source 추가.
     * @param dba  datasource connection 객체
     * @param resId source ID 목록
     * @throws Exception
     */
    public void addDeleteSrcStart(DBAssistant dba, Object[] resId ) throws Exception {
    	CMTransferDAO dao = new CMTransferDAO(dba);
        try{
			// Each row gets a START_DT read in its own loop pass, so rows in one call can differ
			// in time.
			int size = resId.length;
            for(int i=0;i<resId.length;i++){
            	HashMap param = new HashMap();
                param.put("START_DT", DateUtil.getCurrentTime());
                param.put("RES_ID", resId[i].toString());
				dao.addBatch("cf.rt.interfaces.cm.CMTransferDAO.insertDelete", param, size);
            }
        }catch(Exception e) {
            throw e;
        }finally{
            dao.close();
        }
    }

    /**
     * addDeleteSrcStart 送信対象Sourceの追加
     * @param dba  データベース 接続情報
     * @param resId source ID
     * @throws Exception
     */
    public void addDeleteSrcStart(DBAssistant dba, String resId) throws Exception {
    	// Writes immediately with insertDelete instead of a batch, and closes the DAO built on the
    	// caller's connection.
    	CMTransferDAO dao = new CMTransferDAO(dba);
        try{
            HashMap param = new HashMap();
            param.put("START_DT", DateUtil.getCurrentTime());
            param.put("RES_ID", resId);
            dao.insertDelete(param);
        }finally{
            dao.close();
        }
    }

	/**
	 * QME에서 적용한 Source의 SRC_ID를 돌려준다.
	 * @param absPaths
	 * @return
	 * @throws Exception
	 */
	public String[] getCfSrcIdByAbsPath(Object[] absPaths) throws Exception {
		// A null or empty input returns an empty array without touching the database. Paths that
		// resolve to an empty ID are dropped, so the result can be shorter than the input.
		if( absPaths == null || absPaths.length == 0 )
			return new String[0];

		CommonDAO dao = null;
		String[] cfSrcIds = null;
		try {
			List srcIdList = new ArrayList();

			dao = new CFCommonDAO();
			for(int i=0; i<absPaths.length; i++) {
				String srcId = getCfSrcIdByAbsPath(dao,absPaths[i]);
				if ( !StringHelper.isNull(srcId) )
					srcIdList.add(srcId);
			}
			cfSrcIds = (String[]) srcIdList.toArray(new String[srcIdList.size()]);
		} catch(Exception e) {
			// Errors are reported and rethrown; the DAO is released either way.
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
		return cfSrcIds;
	}

	/**
	 * 절대경로에 해당하는 QME의 SrcID 를 조회한다.
	 * @param dao
	 * @param absPath
	 * @return
	 * @throws Exception
	 */
	public String getCfSrcIdByAbsPath(CommonDAO dao, Object absPath) throws Exception {

		if ( absPath == null )
			return "";

		try {

			HashMap srcMap = null;
			HashMap inHash = new HashMap();
			inHash.put("ABS_PATH", absPath );
			inHash.put("PKG_CODE", CFOptionHelper.getCMPkgCode() );

	        // Version "1" uses the original query; any other value, including null, selects the V2
	        // query.
	        boolean v2CmInteg = !"1".equals(CFOptionHelper.getCMIntegrationVersion());
	        String queryKey = "cf.interfaces.CMService.getCfSrcIdWithAbsPath";
	        if (v2CmInteg) {
	        	queryKey = "cf.interfaces.CMService.getCfSrcIdWithAbsPathV2";
	        }
	        srcMap = DBHelper.cacheResultSet2HashMap(dao.executeQuery(queryKey, inHash));


			if ( srcMap == null )
				return "";
			else
				return StringHelper.evl(srcMap.get("SRC_ID"), "");
		} catch(Exception e) {
			// Any failure is reported and turned into "", which the array overload then skips.
			ExceptionHandler.handleException(e);
			return "";
		}
	}

	/**
	 * 절대경로에 해당하는 ImpactSource List를 조회한다.
	 * @param absPath
	 * @return
	 * @throws Exception
	 */
	public String[] getImpactResourceList(Object[] absPath) throws Exception {
		// Impact paths from all inputs are joined in input order; the same path can appear more
		// than once.
		if( absPath == null || absPath.length == 0 )
			return new String[0];

		CMGtoDAO dao = null;
		String[] cmAbsPath = null;
		try {
			List srcAbsPathList = new ArrayList();

			dao = new CMGtoDAO();
			for(int i=0; i<absPath.length; i++) {
				srcAbsPathList.addAll(getImpactResourceList(dao,absPath[i]));
			}
			cmAbsPath = (String[]) srcAbsPathList.toArray(new String[srcAbsPathList.size()]);
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			DBHelper.release(dao);
		}
		return cmAbsPath;
	}

	/**
	 * 절대경로에 해당하는 ImpactSource List를 조회한다.
	 * @param dao
	 * @param absPath
	 * @return
	 * @throws Exception
	 */
	public ArrayList getImpactResourceList(CMGtoDAO dao, Object absPath) throws Exception {
		ArrayList resultList = new ArrayList();
		if ( absPath == null )
			return resultList;

		try {
			HashMap inHash = new HashMap();
			inHash.put("ABS_PATH", absPath );
			inHash.put("CM_INTEG_VERSION", CFOptionHelper.getCMIntegrationVersion());
	        // Rows are read until next() returns false, one ABS_RES_PATH each.
	        CacheResultSet crs = dao.getImpactResourceListByDepth(inHash);

	        while (crs.next()) {
	        	resultList.add(crs.getString("ABS_RES_PATH"));
	        }
	        DBHelper.release(crs);

		} catch(Exception e) {
			// Errors are reported, not thrown, and any rows read before the failure are still
			// returned.
			ExceptionHandler.handleException(e);
		}
		return resultList;
	}

}
