/*
 * Groups collection IDs by workspace project name and gathers each collection's filter strings,
 * all from a single query over the distinct IDs given.
 */
package com.ellenix.cf.actions.resources.util;

import com.ellenix.express.server.dao.MCommonDAOSingle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;

public class WsPrjCollectIdUtil {
	public static HashMap getSameWsPrjNameByCollectId(List<String> collectIdList) throws Exception{
		HashMap paramMap = new HashMap();
		// Duplicates are dropped in first-seen order; the list is placed in paramMap before it is
		// filled, and this works because the map holds the same list object.
		ArrayList distinctList = new ArrayList();
		paramMap.put("COLLECT_ID_LIST", distinctList);
		for(String c: collectIdList){
			if(!distinctList.contains(c))
				distinctList.add(c);
		}
		CacheResultSet crs = new MCommonDAOSingle().executeQuery("com.ellenix.cf.actions.resources.MultiResourceUploadAction.getWSPrjNames" ,paramMap);

		// The returned map mixes two kinds of keys: collection ID to project name, where the first
		// row wins, and project name to a nested map holding COLLECT_IDS plus one filter list per
		// collectId_FILTER_CODE key.
		HashMap collectPrjMap = new HashMap();
		while(crs.next()){
			String wsPrjName = crs.getString("WS_PRJ_NAME");
			String collectId = crs.getString("COLLECT_ID");
			if(!collectPrjMap.containsKey(collectId))
				collectPrjMap.put(collectId,wsPrjName);
		
			if(collectPrjMap.get(wsPrjName) == null)
				collectPrjMap.put(wsPrjName,new HashMap());
			HashMap map = (HashMap)collectPrjMap.get(wsPrjName);
			String key = "COLLECT_IDS";
			if(map.get(key) ==null)
				map.put(key,new ArrayList());
			ArrayList collectIdsList = (ArrayList)map.get(key);
			if(!collectIdsList.contains(collectId)){
				collectIdsList.add(collectId);
			}

			// For example, rows (5, I, *.java) and (5, I, *.xml) give key "5_I" with the list
			// [*.java, *.xml]; unlike COLLECT_IDS, these lists keep duplicates.
			key = collectId+"_"+crs.getString("FILTER_CODE"); 
			if(map.get(key) ==null)
				map.put(key,new ArrayList());
			ArrayList filterList = (ArrayList)map.get(key);
			filterList.add(crs.getString("FILTER_STRING"));
		}
		crs.close();
		return collectPrjMap;
	}
	
}
