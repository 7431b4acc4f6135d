/*
 * Writes each uploaded SOAP attachment to a path under the impact web root built from the
 * instance, user, save time and file name. It then records the save through ImpactMapMgr. The path
 * is checked to stay inside the root before anything is written.
 */
package com.ellenix.cf.actions.interfaces;

import com.ellenix.cf.actions.CFAction;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.interfaces.cm.ImpactMapMgr;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.soap.AttachmentPart;

import jspeed.base.util.StringHelper;

public class ImpactFileSaveAction extends CFAction{
	/**
	 * RCS ID Keyword
	 */
	public static final String RCS_ID = "$Id: $";

	public HashMap execute(HashMap inHash) throws Exception {
		HashMap outputHash = new HashMap();
		try {
	        AttachmentPart[] attachments = this.getAttachment();
	        // A request with no attachments fails here, before any path is built.
	        if(attachments==null || attachments.length == 0) {
	        	throw new Exception("UPLOAD FILE IS NULL");
	        }
	        
	        String instId = StringHelper.evl(inHash.get("INST_ID"), "");
	        String userId = StringHelper.evl(inHash.get("USER_ID"), "");
	        String stepType = StringHelper.evl(inHash.get("STEP_TYPE"), "");
	        String saveTime ="";
	        String fileName = StringHelper.evl(inHash.get("FILE_NAME"), "");
	        
	        //yyyy/MMddHHmmss/{instID}/{userID}/{fileName}
	        saveTime = StringHelper.evl(inHash.get("SAVE_TIME"), "");
	        // SAVE_TIME must have at least 14 characters, or substring throws. For example,
	        // "20101222194339" becomes "2010/1222194339".
	        String timePath = saveTime.substring(0,4) +"/"+saveTime.substring(4,14);
	        String iwPath = PathHelper.findImpactWebRoot();
	        
	        String filePath = iwPath +"/" + timePath+"/"+instId+"/"+userId+"/"+fileName;
	        // Guards against parts such as ".." in the instance, user or file name resolving
	        // outside the root.
	        if (!isWithinBase(iwPath + "/", filePath)) {
	        	throw new Exception("INVALID FILE PATH");
	        }
	        
	        if (attachments.length > 0) {
	        	for (AttachmentPart ap : attachments) {
		            InputStream inTargetAttachedFile = ap.getDataHandler().getInputStream();
					// The buffer is sized from the part's reported size.
					byte[] byteArrayAttachedFile = new byte[ap.getSize()];
					int readOffset = 0, readCount;
					// Reads until the buffer is full or read returns -1 at end of stream. Any
					// bytes not read stay zero.
					while (readOffset < byteArrayAttachedFile.length
							&& (readCount = inTargetAttachedFile.read(byteArrayAttachedFile, readOffset, byteArrayAttachedFile.length - readOffset)) > 0) {
						readOffset += readCount;
					}
		            FileManager.createFile(byteArrayAttachedFile, filePath);
		            
		            // Runs once per attachment, with the same key values each time.
		            ImpactMapMgr.getInstance().saveIWFile(instId, userId, stepType, saveTime);
	        	}
	        }	
	        genOutputHash(outputHash, getReturnMessage(RESULT, "success"), RESULT);
	    }catch (OutOfMemoryError e) {
	    	ExceptionHandler.handleException(e);
			throw e;
	    }catch (IOException e) {
	    	ExceptionHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} 
		return outputHash;
	}

	/**
	 * Compares canonical paths so "." and ".." segments are resolved first. The separator on the
	 * prefix stops a sibling such as "root2" from matching "root".
	 */
	private static boolean isWithinBase(String base, String path) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
}
