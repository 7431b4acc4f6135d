/*
 * Check-in that takes file contents from a remote server instead of the request. At start,
 * `getResourceInfo` loads one location row per resource into `crSetMap` and sets each bean's
 * original path and import type. Before each check-in, the "Y" script runs, with a new resource
 * given a temporary negative id for the script only. After that, an import type of "C" gets an
 * empty source, and any other existing resource is fetched through `FileTransfer`. After each
 * check-in, the "N" script runs.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.util.PathHelper;

import java.math.BigDecimal;
import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

public class CheckInAtServerRun extends CheckInRun {
	public final static String RCS_ID= "$Id: $";
	CacheResultSet crset;
	HashMap crSetMap;
	
	
	public CheckInAtServerRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale) throws Exception {
		super(instId, taskId, userId, locale);
	}
	
	@Override
	protected void onAfterCheckIn(ResourceBean resourceBean) throws Exception {
		executeScript("N",resourceBean);
	}
	@Override
	protected void onBeforeCheckIn(ResourceBean resourceBean) throws Exception {
		boolean isNew = false;
		if( (StringHelper.isNull(resourceBean.getResId())) )
		{
			isNew = true;
			// The pre-increment gives ids "-1", "-2" and so on for successive new resources.
			resourceBean.setResId( "-" + ++newResIdx );
		}
		executeScript("Y",resourceBean);
		if( isNew ) {
			resourceBean.setResId(null);
		} else if ( "C".equals( resourceBean.getImportType() ) ) {
			resourceBean.setSource(new byte[0]);
		} else {
			copyFileServerToRepository( resourceBean.getResId());
		}
	}
	
	@Override
	protected void onStartCheckIn(String[] resIds) throws Exception {
		super.onStartCheckIn(resIds);
		getResourceInfo(resIds);
	}

	@Override
	protected void onEndCheckIn(String[] resIds) throws Exception {
		super.onEndCheckIn(resIds);
	}
	
	protected void getResourceInfo(String[] resIds) throws Exception {
		// SYS_TYPE "T" and USE_TYPE "C" go into the shared `inHash` and stay there for later
		// queries. With no ids, the lookup is skipped and `crSetMap` is not rebuilt.
		inHash.put("CHECK_RES_ID", resIds);
		inHash.put("SYS_TYPE","T");
		inHash.put("USE_TYPE","C");
		if (resIds.length>0) {
			crset = bizManager.changeChkoutInInfo( bizManager.findBizLocListByResId(inHash) , inHash );
			crSetMap = new HashMap();
			while( crset.next()){
				String resId = crset.getString("RES_ID"); 
				String orgResPath = crset.getString("ORG_RES_PATH");
				// `getBean` has to find a bean for every returned RES_ID.
				ResourceBean  bean=getBean(resId);
				bean.setOrgResPath(orgResPath);
				bean.setImportType(crset.getString("IMPORT_TYPE"));
				crSetMap.put(resId, (HashMap) crset.getMap());
			}
			// The result set is rewound after the loop so that it can be read again.
			crset.initRow();
		}
	}
	
	protected void copyFileServerToRepository(String resId) throws Exception {
		try{
			copyFileServerToRepository((HashMap)crSetMap.get(resId) , getBean(resId));
		}catch( Exception e) {
			// Logged at level 2 with the run's prefix and rethrown, so the failure still reaches
			// the caller.
			getLogger().println(2,loggerPreFix+"* COPY FILE IS TERMINATED BY FOLLOWING CAUSE="+e.getMessage());
			throw e;
		}
	}
	
	String[] commonFields = {"INST_ID", "USER_ID", "LOGIN_ID"};
	
	protected void copyFileServerToRepository(HashMap bizLocHashMap,ResourceBean bean) throws Exception {
		getLogger().println(4, "* GET FILE AT SERVER START : "+bizLocHashMap.get("RES_NAME"));
		try {
			String targetPath = PathHelper.getRemoteFilePath(bizLocHashMap);
			getLogger().println(4, "* [Remote Path]="+targetPath);
			getLogger().println(4, "* [TARGET IP]="+bizLocHashMap.get("TARGET_IP"));
			getLogger().println(4, "* [TARGET PORT]="+bizLocHashMap.get("TARGET_PORT"));
			bizLocHashMap.put("TARGET_FILE",targetPath);
			// FILE_SOURCE is removed so that no content left over from the location row is passed
			// to the transfer.
			bizLocHashMap.remove("FILE_SOURCE");
			if (inHash.get("SVN_USER_ID")!=null)
				bizLocHashMap.put("SVN_USER_ID", inHash.get("SVN_USER_ID"));
			// The raw remote path set above is replaced by the dynamic path resolved against
			// `inHash`.
			bizLocHashMap.put("TARGET_FILE", PathHelper.getDynaPath(targetPath,inHash));
			FileModel fileModel = FileTransfer.getInstance().getFile(inHash ,bizLocHashMap);
			// Extra info returned with the file, when present, becomes the bean's change comment.
			if (!StringHelper.isNull(fileModel.getOther_info()))
				bean.setChangeComment(fileModel.getOther_info());
			bean.setSource(fileModel.getFileSource());
			getLogger().println(4, "* [GET FILE SERVER RESULT]=S");
		}catch( Exception ignore ) {
			getLogger().println(1, "* [GET FILE AT SERVER RESULT]=F");
			getLogger().println(1, "* [GET FILE AT SERVER FAIL CAUSE]="+ignore.getMessage());
			throw ignore;
		}
		getLogger().println(4, "* GET FILE AT SERVER END : "+bizLocHashMap.get("RES_NAME"));
	}
}
