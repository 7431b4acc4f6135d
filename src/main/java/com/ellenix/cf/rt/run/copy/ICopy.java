package com.ellenix.cf.rt.run.copy;

import com.ellenix.cf.rt.resources.IResourceManager;

import java.util.HashMap;

import jspeed.base.dao.CommonDAO;

/**
 * Copies a resource to a target stage and deletes it from there. init must be called before any
 * other method.
 */
public interface ICopy {
	public static final int SUCCESS = 1;
	/**
	 * FAIL is 0 and IGNORE is -1, so callers that test for a result above 0 treat only SUCCESS as
	 * done.
	 */
	public static final int FAIL = SUCCESS - 1;
	public static final int IGNORE = SUCCESS - 2;
	
	public void init(CommonDAO dao, IResourceManager resMgr,HashMap inHash, int eventFrom);
	
	
	/**
	 * Copy Source to Staging
	 * 
	 * @param copyLocHM
	 * @return
	 * @throws Exception
	 */
	int copyAtStaging(HashMap copyLocHM) throws Exception;
	/**
	 * copy Source to Real
	 * @param copyLocHM
	 * @return
	 * @throws Exception
	 */
	int copyAtReal(HashMap copyLocHM) throws Exception;
	/**
	 * copy Source to Test
	 * @param copyLocHM
	 * @return
	 * @throws Exception
	 */
	int copyAtTest(HashMap copyLocHM) throws Exception;
	
	/**
	 * Delete Source at Staging
	 * @param copyLocHM
	 * @return
	 * @throws Exception
	 */
	int deleteAtStaging(HashMap copyLocHM) throws Exception;
	/**
	 * Delete Source at real
	 * @param copyLocHM
	 * @return
	 * @throws Exception
	 */
	int deleteAtReal(HashMap copyLocHM) throws Exception;
	/**
	 * Delete source at test
	 * @param copyLocHM
	 * @return
	 * @throws Exception
	 */
	int deleteAtTest(HashMap copyLocHM) throws Exception;
	
	/**
	 * error message of the last operation
	 * @return
	 */
	public String getErrMessage();
	/**
	 * backup source
	 */
	boolean backup(HashMap deployHashMap) throws Exception;
}
