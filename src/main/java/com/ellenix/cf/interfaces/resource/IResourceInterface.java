package com.ellenix.cf.interfaces.resource;

import com.ellenix.cf.rt.resources.run.ResourceBean;

import java.util.HashMap;
import java.util.List;

/**
 * Site hook for resource lookups. Map keys listed in each method are the expected input and output
 * names. Path results carry no trailing '/'.
 */
public interface IResourceInterface {

	/** 
	 * Service에 해당되는 src_id를 가져온다.
	 * @param iHash HashMap(LOGICAL_NAME, BUILD_TYPE)
	 * @return List(HashMap(SRC_ID, SRC_EXT))
	 * @throws Exception
	 */
	public List getSrcIDListByServiceName(HashMap iHash)throws Exception;
	
	/**
	 * Service의 물리경로를 가져온다.
	 * @param iHash HashMap(LOGICAL_NAME, BUILD_TYPE)
	 * @return List(RES_PATH)  뒤에 '/' 없이 
	 * @throws Exception
	 */
	public List getResourcePathListByServiceName(HashMap iHash) throws Exception ;
	
	/**
	 * Service에 연결된 리소스의 논리명을 가져온다.
	 * @param iHash HashMap(BUILD_TYPE, TARGET_LOCATION, SERVICE_TYPE, PLATFORM)
	 * @return List(LOGICAL_NAME) 
	 */
	public List getLogicalNameListByServiceName(HashMap iHash) throws Exception;
	
	/** 
	 * 작업반려시 소스를 Fixing(Harvest)할 때, 현재 배치된 소스중 기배치된 소스 중에 없는 소스는 가져오는 소스.
	 * @param iHash HashMap(SRC_ID, RES_ID, BUILD_TYPE)
	 * @return List(ResourceBean)
	 * @throws Exception
	 */
	public List getLossResourceList(HashMap iHash) throws Exception;
	
	/** 
	 * 정의된 소스 하위의 RES_NAME에 해당되는 소스리스트를 가져온다.
	 * @param iHash HashMap(RES_PATH, RES_NAME)
	 * @return List(HashMap(RES_PATH, RES_NAME, EXTRA_INFO))
	 * @throws Exception
	 */
	public List getResourceListFromRemoteFileContent(HashMap iHash) throws Exception;
	
	
	/** 
	 * 하위 리소스에 해당하는 논리 리소스를 가져온다.
	 * @param argResBeans  ResourceBean[]
	 * @return ResourceBean[]
	 * @throws Exception
	 */
	public ResourceBean[] getLogicalResourcesByChildResource(ResourceBean[] argResBeans) throws Exception;
}
