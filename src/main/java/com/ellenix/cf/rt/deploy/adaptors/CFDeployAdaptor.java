/*
 * Sends deploy batch operations to a remote deploy server as REST POST calls. The constructor
 * fixes serviceUrl once from the configured server URL. Each operation appends its own path and
 * sends the caller's map as the body, passing the value 10 to RestAPIUtil.scrape. isScheduled and
 * getBatchStatus parse the reply as JSON and pass it through checkError first, so a reply that
 * carries an error object becomes an Exception instead of a result.
 */
package com.ellenix.cf.rt.deploy.adaptors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ellenix.cf.rt.deploy.DeployBatchService;
import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.RestAPIUtil;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.springframework.http.HttpMethod;

public class CFDeployAdaptor extends DeployBatchService {
	
	private String serviceUrl = "";

	public CFDeployAdaptor() {
		this.serviceUrl = CFOptionHelper.getDeployServerUrl() + "/rest/v1/deploy/";
	}

	@Override
	public void runMultiDeploy(boolean isInsert, HashMap inHash) throws Exception {
		// Writes the flag into the caller's map, so it is sent in the body and stays in inHash
		// after the call.
		inHash.put("IS_INSERT", isInsert);
		RestAPIUtil.scrape(serviceUrl + "multideploy", HttpMethod.POST, 10, inHash);
	}
	
	@Override
	public void insert(HashMap inHash) throws Exception {
		RestAPIUtil.scrape(serviceUrl + "insert", HttpMethod.POST, 10, inHash);		
	}

	@Override
	public void update(HashMap inHash) throws Exception {
		RestAPIUtil.scrape(serviceUrl + "update", HttpMethod.POST, 10, inHash);		
	}

	@Override
	public void delete(HashMap inHash) throws Exception {
		try {
			// GROUP_TYPE 'M' goes to the deleteGroup endpoint; any other value, including a
			// missing one, goes to delete.
			if ("M".equals((String)inHash.get("GROUP_TYPE"))) {
				RestAPIUtil.scrape(serviceUrl + "deleteGroup", HttpMethod.POST, 10, inHash);	
			} else {
				RestAPIUtil.scrape(serviceUrl + "delete", HttpMethod.POST, 10, inHash);	
			}
		} catch(Exception e) {
			throw e;
		}
	}

	@Override
	public boolean isScheduled(String key) throws Exception {
		try {
			boolean result = false;
			HashMap param = new HashMap();
			param.put("KEY", key);
			String strResult = RestAPIUtil.scrape(serviceUrl + "isSchedule", HttpMethod.POST, 10, param);
	
			JSONObject resultObj = JSONObject.fromObject(strResult);
			checkError(resultObj);
			
			// A missing IS_SCHEDULE, or any text other than 'true' in any case, gives false.
			if (resultObj.get("IS_SCHEDULE") != null) {
				if (Boolean.parseBoolean(resultObj.get("IS_SCHEDULE").toString())) {
					result = true;
				}
			}			
			return result;
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public HashMap getBatchStatus(String key) throws Exception {
		HashMap result;
		
		HashMap param = new HashMap();
		param.put("KEY", key);
		String strResult = RestAPIUtil.scrape(serviceUrl + "getStatus", HttpMethod.POST, 10, param);
		getLogger().println(4, "REST Result : " + strResult);
		
		JSONObject resultObj = JSONObject.fromObject(strResult);
		checkError(resultObj);
		JSONObject statusObj = (JSONObject)resultObj.get("RESULT");
		// Jackson reads the RESULT object as a LinkedHashMap, which is a HashMap, so the cast
		// holds; nested objects become maps as well.
		result = (HashMap)toJsonStr2Map(statusObj.toString());
		
		return result; 
	}
	
	private Map<String, Object> toJsonStr2Map(String jsonStr) throws Exception { 
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(jsonStr, Map.class);
	}
	
	private void checkError(JSONObject jsonObject) throws Exception {
		if (jsonObject.get("error") != null) {
			JSONObject erroObject = (JSONObject)jsonObject.get("error");
			throw new Exception((String)erroObject.get("description"));
		}
	}
	
	@Override
	public void reloadConnectionLicense() {
		try {
			RestAPIUtil.scrape(CFOptionHelper.getDeployServerUrl() + "/rest/v1/management/reload/deploy/master/license", HttpMethod.POST, 10, new HashMap());
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		} 
	}
	
}
