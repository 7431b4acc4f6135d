/*
 * Looks up one stored resource version, passes its stored bytes through the view-source runner,
 * detects their character encoding, and returns the bytes as an attachment together with a one-row
 * RESULT describing the version. Which lookup runs depends on the request keys that are filled,
 * checked in this order: VERSION_TYPE, then VERSION_ID, then CHECKOUT_VERSION_TYPE, and otherwise
 * the policy lookup. Before genOutputHash receives the found row map, FULLPATH, COLLECT_ID and
 * FILE_ENCODING are added to it in place.
 */
package com.ellenix.cf.actions.resources;

import com.ellenix.cf.actions.CFAction;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.CFAppInit;

import java.io.IOException;
import java.util.HashMap;

import jspeed.base.util.StringHelper;

import sinodetect.Encoding;
import sinodetect.SinoDetect;

public class ResourceVersionSourceDownloadAction extends CFAction {
	public static final String RCS_ID = "$Id: $";

	public HashMap execute(HashMap inHash) throws Exception {
		HashMap outputHash = new HashMap();
		try {
			IResourceManager resourceMgr = CFAppInit.getResourceManager();
			HashMap lastMap = null;
			// A non-empty VERSION_TYPE takes precedence over every other key, so the conflict base
			// version is used even when VERSION_ID is also sent.
			if(!StringHelper.isNull((String)inHash.get("VERSION_TYPE"))){
				lastMap = resourceMgr.findConflictBaseVersion(inHash, 1); 
			}else{
				if(StringHelper.isNull((String) inHash.get("VERSION_ID"))){
					if(!StringHelper.isNull((String) inHash.get("CHECKOUT_VERSION_TYPE"))){
						String versionType = (String) inHash.get("CHECKOUT_VERSION_TYPE");
						int versionDescSeq = 0; 
						// CHECKOUT_VERSION_SEQ arrives as a string; if it cannot be parsed, the
						// failure goes to the exception handler and the sequence stays 0 for the
						// lookup.
						if(inHash.get("CHECKOUT_VERSION_SEQ") != null){
							try{
								versionDescSeq = Integer.parseInt((String)inHash.get("CHECKOUT_VERSION_SEQ"));
								
							}catch(Exception e){
								ExceptionHandler.handleException(e);
							}
						}
							
						lastMap = resourceMgr.findLastVersion(inHash, 1, versionType, versionDescSeq); 
					}else
						lastMap = resourceMgr.findLastVersionByPolicy(inHash, 1); 
				}else
					lastMap = resourceMgr.findVersion(inHash, 1); 
			}
			
			// The lines below dereference lastMap and collectName without checks, so every lookup
			// path must return a map that contains COLLECT_NAME.
			String collectName = (String)lastMap.get("COLLECT_NAME"); 
			String wsPrjName = (String)lastMap.get("WS_PRJ_NAME"); 
			Object collectId = lastMap.get("COLLECT_ID"); 
			String orgResPath = (String)lastMap.get("ORG_RES_PATH");
			String resName = (String)lastMap.get("RES_NAME"); 						
			
			// Slashes become spaces so the name fits in one path segment; for example, collection
			// 12 named "a/b" gives the default project name "12_a b".
			collectName = collectName.replaceAll("/", " ");
			String  defaultPrjName = collectId + "_" + collectName;
			if(!StringHelper.isNull(wsPrjName)){
				defaultPrjName = wsPrjName;
			}
			 
			HashMap[] returnHash= new HashMap[1] ;
			returnHash[0] =lastMap;
			// FULLPATH is "/project/ORG_RES_PATH"; for example, "/12_a b/src/X.java" when
			// ORG_RES_PATH is "src/X.java".
			returnHash[0].put("FULLPATH", "/" + defaultPrjName+ "/" + orgResPath );
			returnHash[0].put("COLLECT_ID", collectId );
					
			ResourceRunner runner = ResourceRunner.getInstance();
			byte[] source = runner.getViewSourceRun().getSource((byte[])lastMap.get("FILE_SOURCE"), (String)lastMap.get("MACHINE_TYPE"), lastMap);
			SinoDetect sd = new SinoDetect();
			String encoding = "OTHER";
			try {
				// detectEncoding returns an index into Encoding.nicename; any exception during
				// detection or lookup falls back to euc-kr.
				encoding =Encoding.nicename[sd.detectEncoding(source)];
			} catch (Exception e) {
				encoding = "euc-kr";
			}
			returnHash[0].put("FILE_ENCODING",encoding);
						
			addAttach(source, resName);

			genOutputHash(outputHash,returnHash, "RESULT");
		} catch (OutOfMemoryError e) {
			ExceptionHandler.handleException(e);
			throw e;
		} catch (IOException e) {
			ExceptionHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw new Exception(ExceptionHandler.getErrorMessage4Front(e));
		}
		return outputHash;
	}
}
