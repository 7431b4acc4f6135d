/*
 * Looks up a saved IW.mapx file for an instance, user and step, and attaches it to the current
 * Axis SOAP response. The request map is echoed back as the single RESULT row.
 */
package com.ellenix.cf.actions.interfaces;

import com.ellenix.cf.actions.CFAction;
import com.ellenix.cf.rt.interfaces.cm.ImpactMapMgr;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;

import jspeed.base.util.DateHelper;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;

public class GetImpactFileAction extends CFAction{
	/**
	 * RCS ID Keyword
	 */
	public static final String RCS_ID = "$Id: $";

	public HashMap execute(HashMap inHash) throws Exception {
		HashMap outputHash = new HashMap();
		try {
			String instId = (String) inHash.get("INST_ID");
			String iwUser = (String) inHash.get("IW_USER");
			String stepType = (String) inHash.get("STEP_TYPE");
			String updDT = (String) inHash.get("IW_UPD_DT");
			
			// A null result means no matching record; this is reported as a missing file.
			HashMap iwHash = ImpactMapMgr.getInstance().findIWFile(instId, iwUser, stepType, updDT);
			if(iwHash==null) {
				throw new Exception("Impact File is not exist.");
			}
			
			String saveTime = iwHash.get("UPD_DT").toString(); // 저장시간형태가 20101222194339
			//yyyy/MMddHHmmss/{instID}/{User}/IW.mapx
			saveTime = DateHelper.format(saveTime, "yyyyMMddHHmmss", "yyyy/MMddHHmmss");
	        String iwPath = PathHelper.findImpactWebRoot();
	        iwPath = iwPath +"/" + saveTime+"/"+iwHash.get("INST_ID")+"/"+iwHash.get("USER_ID");
			String fileName = iwPath + "/IW.mapx";
			File fileCheck = new File(fileName);
			// With the same value the fallback directory is "2010/1222". Its existence is not
			// checked before attaching.
			if(!fileCheck.exists()){ // fall back to the day-level directory
				saveTime = iwHash.get("UPD_DT").toString(); // 저장시간형태가 20101222194339
				//yyyy/MMdd/{instID}/{User}/IW.mapx
				saveTime = DateHelper.format(saveTime, "yyyyMMddHHmmss", "yyyy/MMdd");
		        iwPath = PathHelper.findImpactWebRoot();
		        iwPath = iwPath +"/" + saveTime+"/"+iwHash.get("INST_ID")+"/"+iwHash.get("USER_ID");
				fileName = iwPath + "/IW.mapx";
			}
			addAttach(fileName);
			
			HashMap[] returnHash = new HashMap[1];
			returnHash[0] = new HashMap();
			// The new map from the previous line is replaced, so the request map itself becomes
			// the returned row.
			returnHash[0] = inHash;
			genOutputHash(outputHash, returnHash, RESULT);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw e;
		} 
		return outputHash;
	}
	
	/**
	 * Wraps the file URL in a DataHandler and adds it to the response message under content id
	 * "attached_impact". Errors are logged and swallowed, so the caller still returns normally if
	 * attaching fails.
	 */
	public void addAttach(String fileName, String headerFileName) {
		MessageContext msgContext;
		try {
			msgContext = MessageContext.getCurrentContext();

			Message resMsg = msgContext.getResponseMessage();
			URL fileUrl = new URL("file:///" + fileName);

			String contentId = "attached_impact";
			DataHandler dataHandler = new DataHandler(fileUrl);
			AttachmentPart attachment = resMsg.createAttachmentPart(dataHandler);
			attachment.setContentId(contentId);
			resMsg.addAttachmentPart(attachment);
		} catch (Exception e) {
		   ExceptionHandler.handleException(e);
		}  
	}

}
