package com.ellenix.cf.interfaces.resource;

import com.ellenix.cf.rt.resources.run.ResourceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Default IResourceInterface with no site-specific lookup. The three service-name lookups return
 * null, so callers must handle null as well as an empty list.
 */
public class DefaultResourceInterface implements IResourceInterface {

	/** 
	 * Service에 해당되는 src_id를 가져온다.
	 * @param iHash HashMap(LOGICAL_NAME, BUILD_TYPE)
	 * @return List(HashMap(SRC_ID, SRC_EXT))
	 * @throws Exception
	 */
	public List getSrcIDListByServiceName(HashMap iHash) throws Exception {
		// Returns null, not an empty list.
		return null;
	}
	
	/**
	 * Service의 물리경로를 가져온다.
	 * @param iHash HashMap(LOGICAL_NAME, BUILD_TYPE)
	 * @return List(RES_PATH) 뒤에 '/'없이 
	 * @throws Exception
	 */
	public List getResourcePathListByServiceName(HashMap iHash) throws Exception {
		return null;
	}	
	
	/** 
	 * Service에 연결된 리소스의 논리명을 가져온다.
	 * @param iHash HashMap(BUILD_TYPE, TARGET_LOCATION, SERVICE_TYPE, PLATFORM)  
	 * @return List(LOGICAL_NAME)
 	 */
	public List getLogicalNameListByServiceName(HashMap iHash) {
		return null;
	}
	
	/** 
	 * 작업반려시 소스를 Fixing(Harvest)할 때, 현재 배치된 소스중 기배치된 소스 중에 없는 소스는 가져오는 소스.
	 * @param iHash HashMap(SRC_ID, RES_ID, BUILD_TYPE)
	 * @return List(ResourceBean)
	 * @throws Exception
	 */
	public List getLossResourceList(HashMap iHash) throws Exception {
		// Returns an empty list, so a reject-time fixing step finds no missing sources to bring
		// back.
		return new ArrayList();
	}

	/** 
	 * 정의된 소스 하위의 RES_NAME에 해당되는 소스리스트를 가져온다.
	 * @param iHash HashMap(RES_PATH, RES_NAME)
	 * @return List(HashMap(RES_PATH, RES_NAME, EXTRA_INFO))
	 * @throws Exception
	 */
	public List getResourceListFromRemoteFileContent(HashMap iHash) throws Exception {
		// Echoes the input as a single entry with no children. The result always holds exactly one
		// map, even when RES_PATH or RES_NAME is absent, and those are then stored as null.
		ArrayList result = new ArrayList();		
		HashMap outHash = new HashMap();
//		child Resource
		outHash.put("RES_PATH", iHash.get("RES_PATH"));
		outHash.put("RES_NAME",iHash.get("RES_NAME"));
		// EXTRA_INFO is an empty string rather than null, so callers can read it without a null
		// check.
		outHash.put("EXTRA_INFO", "");
		result.add(outHash);	
		return result;  
	}
	
	/** 
	 * 하위 리소스에 해당하는 논리 리소스를 가져온다.
	 * 기본 구현은 입력 배열을 그대로 반환한다.
	 * @param argResBeans  ResourceBean[]
	 * @return ResourceBean[]
	 * @throws Exception
	 */
	public ResourceBean[] getLogicalResourcesByChildResource(ResourceBean[] argResBeans) throws Exception{
		// Returns the same array instance, so a caller that changes it also changes its own input.
		// Null in gives null out.
		return argResBeans;
	}
}
