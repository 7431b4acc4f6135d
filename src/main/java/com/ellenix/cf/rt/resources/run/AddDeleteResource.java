/*
 * Creates and deletes resource records. `addResource(dao, bean)` first rejects duplicates, names
 * outside the repository filter, discarded same names and collections that are not writable. It
 * then inserts the source row, and a parent row when one is named and not found. It sets version
 * numbers and lock flags from the option fields and has the resource adaptor create the initial
 * version. With the MINOR send option it also notifies the CM interface. The option fields are
 * read from the code table when an instance is created, so each instance keeps the values current
 * at that moment.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.rt.interfaces.cm.CMInterface;
import com.ellenix.cf.rt.resources.IResourceAdaptor;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.resources.adaptor.AdaptorFactory;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ExtraCFUtil;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.express.server.helper.MessageHelper;
import com.ellenix.cf.util.CodeServiceUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.HashMap;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.StringHelper;

public class AddDeleteResource {
	public String locale = "ko-KR";
	boolean userMajorVersion = "Y".equals(CodeServiceUtil.findCode("CF_OPTIONS","MAJOR_VERSION_UP_YN"));
	boolean useMaxVersion4New = !"Y".equals(CodeServiceUtil.findCode("CF_OPTIONS","KEEP_VERSION_IF_NEW"));
	/**
	 * An unset SEND_VERSION_TYPE counts as MINOR, so CM notification is on by default.
	 * PERMIT_SAME_NAME_RES likewise defaults to "Y".
	 */
	boolean useMinor4CMSend = "MINOR".equals(StringHelper.evl(CodeServiceUtil.findCode("CM_INTERFACE","SEND_VERSION_TYPE"), "MINOR"));
	boolean useOnlyBizInCr = "Y".equals(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS","RESTRICT_BIZ_IN_CR"),"N"));
	boolean useSameResName = "Y".equals(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS","PERMIT_SAME_NAME_RES"),"Y"));
	
	
	
	/**
	 * Runs the add in its own transaction on a new DAO. Any exception rolls back, is passed to
	 * `ExceptionHandler`, and is rethrown.
	 */
	public void addResource(ResourceBean bean) throws Exception {
		ResourceDAO dao = null;
		try {
			dao = new ResourceDAO();
			dao.begin();
			addResource(dao, bean);
			dao.commit();
		} catch (Exception e) {
			dao.rollback();
			ExceptionHandler.handleException(e);
			throw e;
		}
		finally {
			dao.close();
		}
	}
	
	
	protected void chkWritable( ResourceDAO commonDAO , HashMap bean) throws Exception {
		// RESTRICT_BIZ_IN_CR is present only for this one query and is removed before the rows are
		// read, so the caller's map is left without it.
		if (useOnlyBizInCr) bean.put("RESTRICT_BIZ_IN_CR","Y");
		CacheResultSet rs = commonDAO.findNotWritableCollectId(bean);
		bean.remove("RESTRICT_BIZ_IN_CR");
		// The first row with AUTH_TYPE BIZ or BIZ_CR throws (B225 or B019). Rows of any other type
		// are ignored.
		while( rs.next()){
			if("BIZ".equals(rs.getString("AUTH_TYPE"))) throw new Exception(MessageHelper.getInstance().getMessage("B225", locale));
			else if("BIZ_CR".equals(rs.getString("AUTH_TYPE"))) throw new Exception(MessageHelper.getInstance().getMessage("B019", locale));
		}
	}
	public HashMap preCheckAddResource(ResourceDAO commonDAO , HashMap bean) throws Exception {
		String queryKey = "cf.resources.ResourceManager.existCheck";
		HashMap existCheck = DBHelper.cacheResultSet2HashMap(DBHelper.findObjs( commonDAO , queryKey , bean));
		if( existCheck!=null ){
			// A found RES_ID means the resource already exists (B152). The repository-filter and
			// discarded-name checks run only when the exist query gives no map at all.
			if( existCheck.get("RES_ID")!=null )
				throw new Exception(MessageHelper.getInstance().getMessage("B152",locale));
		} else {
			if (!CFAppInit.getRepositoryManager().isMatchedRepositoryFilter(commonDAO,bean)) {
				throw new Exception(MessageHelper.getInstance().getMessage("B218",locale));
			}
			if (!useSameResName) {
				CacheResultSet rs = DBHelper.findObjs(commonDAO, "cf.resources.ResourceManager.existDiscardCheck" , bean);
				if (rs.getRowCount()>0) throw new Exception(MessageHelper.getInstance().getMessage("B234", locale));
			}
		}
		chkWritable(commonDAO, bean);

		return existCheck;
	}

	
	public void addResource(ResourceDAO commonDAO , ResourceBean bean) throws Exception {
		HashMap existCheck  = preCheckAddResource(commonDAO, bean.toHashMap());
		try{
			String resId = addNewSrc( commonDAO , bean);
			
			// The exist query is run again after the insert, so USE_COM_CRYPT, CHKOUT_AFTER_CHKIN
			// and PARALLEL_YN come from the row just created.
			existCheck = DBHelper.cacheResultSet2HashMap( DBHelper.findObjs( commonDAO , "cf.resources.ResourceManager.existCheck" , bean.toHashMap() ));
			bean.setResId( resId );
			bean.setChgType("N");
			
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(commonDAO, resId);
			// With major versioning, the bean starts at version 0 with dev version 1. Otherwise it
			// takes the adaptor's maximum major version (or 1 when KEEP_VERSION_IF_NEW is "Y")
			// with dev version 0.
			if( userMajorVersion ){
				bean.setVersionId( new BigDecimal(0 ));
				bean.setDevVersionId( new BigDecimal( 1 ) );
			} else {
				if ( useMaxVersion4New) bean.setVersionId( adaptor.getMaxMajorVersion());
				else 	bean.setVersionId( new BigDecimal(1));
				bean.setDevVersionId( new BigDecimal( 0 ) );
			}
			bean.setUseComCrypt( StringHelper.evl( existCheck.get("USE_COM_CRYPT"), "Y"));
			bean.setIsCheckouted( (String) existCheck.get("CHKOUT_AFTER_CHKIN"));
			// The lock flag is the inverse of PARALLEL_YN, which defaults to "Y". An unset value
			// therefore gives IsLock "N", and "N" gives "Y".
			bean.setIsLock( "N".equals( StringHelper.evl( existCheck.get("PARALLEL_YN"), "Y") )? "Y" : "N" );
			bean.setVuid(new BigDecimal(1));
			
			
			// These bean values are copied into `existCheck` because the adaptor receives that map
			// as its parameter set for the initial version.
			existCheck.put("VERSION_ID", bean.getVersionId());
			existCheck.put("DEV_VERSION_ID", bean.getDevVersionId());
			existCheck.put("CHECK_SUM", bean.getCheckSum());
			existCheck.put("INST_ID", bean.getInstId() );
			existCheck.put("VUID", bean.getVuid());
			adaptor.makeInitialResourceVersion(commonDAO, bean.getSource(), existCheck , bean, 1);
			if ( useMinor4CMSend)
				notifyToCM( commonDAO.getDBAssistant() , bean);
		} catch (OutOfMemoryError e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Calls the DELETE_RESOURCE_BY_RES_ID procedure. The id is parsed as a BigDecimal, so a
	 * non-numeric id throws NumberFormatException before anything runs.
	 */
	public void delete(CommonDAO commonDAO, String id) throws Exception {
		PreparedStatement        pstmt   = 
			commonDAO.getQueryHelper().getConnection().prepareStatement("CALL DELETE_RESOURCE_BY_RES_ID(?)");
		pstmt.setBigDecimal(1, new BigDecimal(id));
		pstmt.execute();
		pstmt.close();
	}
	
	public void delete(CommonDAO commonDAO, ResourceBean bean) throws Exception{
		delete(commonDAO, bean.getResId());		
	}	
	
	public void notifyToCM( DBAssistant dba , ResourceBean  bean ) throws Exception {
		try {
			// The parts are joined with no separator after the collect id. For example, collect id
			// "10", path "/src/" and name "A.java" give tmpRoot + "/10/src/A.java".
			String saveAddFilePath = PathHelper.findTmpRoot() + "/" + bean.getCollectId()+ bean.getResPath()+bean.getResName();
			CMInterface cmInterface = new CMInterface();
			cmInterface.addSrcStart( dba, bean.toHashMap() , saveAddFilePath);
		} catch (OutOfMemoryError e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}
	public void notifyToCM( DBAssistant dba , HashMap  bean ) throws Exception {
		try {
			// Same path rule as the bean version, read from the map keys COLLECT_ID, RES_PATH and
			// RES_NAME.
			String saveAddFilePath = PathHelper.findTmpRoot() + "/" + bean.get("COLLECT_ID")+ bean.get("RES_PATH")+ bean.get("RES_NAME");
			CMInterface cmInterface = new CMInterface();
			cmInterface.addSrcStart( dba, bean , saveAddFilePath);
		} catch (OutOfMemoryError e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}

	private String addNewSrc(ResourceDAO  dao, ResourceBean bean)
		throws Exception {
		CacheResultSet crset = null;
		try {
			HashMap inHash = new HashMap();
			// The new id comes from `getMaxId` on RES_ID and is used as SRC_ID, and the bean is
			// given that id right after the insert.
			String   srcId = String.valueOf(dao.getMaxId("cf.resource.getMaxId", "RES_ID"));
			inHash.put("SRC_ID", srcId);
			inHash.put("SNAME", bean.getResName());
			inHash.put("SPATH", bean.getResPath());
			inHash.put("COLLECT_ID", bean.getCollectId());
			inHash.put("CHANGE_REASON_CODE", new BigDecimal(1000));
			
			inHash.put("DEPLOY_UNIT_ID", bean.getDeployUnitId());
			inHash.put("DEPLOY_SPATH", bean.getDeploySpath());
			inHash.put("MIME_TYPE", ExtraCFUtil.getMimeType(bean.getSource(), bean.getResName()));
			// The deploy unit manager may fill or change the deploy unit and path in `inHash`
			// before the row is inserted.
			CFAppInit.getDeployUnitManager().getSrcDeployUnitIdNSpath(inHash);
			
			dao.insert(inHash);
			
			bean.setResId(srcId);
			// A parent is handled only when both the parent collect id and the parent name are
			// set. An existing parent is found by collect id, path and name.
			if (bean.getParCollectId() != null && bean.getParResName() != null) {
				HashMap parHash = new HashMap();
				parHash.put("COLLECT_ID", bean.getParCollectId());
				parHash.put("RES_PATH", bean.getParResPath());
				parHash.put("RES_NAME", bean.getParResName());				
				parHash.put("USER_ID", bean.getUserId());
				
				HashMap existCheck = 
					DBHelper.cacheResultSet2HashMap(
							DBHelper.findObjs( dao , "cf.resources.ResourceManager.existCheck" , parHash ));
				// When the parent is missing, it is inserted under a fresh id with blank deploy
				// fields. Otherwise the existing RES_ID is reused as the parent id.
				if (existCheck == null || existCheck.isEmpty() || existCheck.get("RES_ID") == null) {
					String parSrcId = String.valueOf(dao.getMaxId("cf.resource.getMaxId", "RES_ID"));
					parHash.put("SRC_ID", parSrcId);
					parHash.put("SPATH", bean.getParResPath());
					parHash.put("SNAME", bean.getParResName());
					parHash.put("CHANGE_REASON_CODE", new BigDecimal(1000));

					parHash.put("DEPLOY_UNIT_ID", "");
					parHash.put("DEPLOY_SPATH", "");		

					dao.insert(parHash);
										
					bean.setParResId(parSrcId);
				} else {
					bean.setParResId(existCheck.get("RES_ID").toString());
				}
				
			}
			return srcId;
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(crset);
		}
	}
}
