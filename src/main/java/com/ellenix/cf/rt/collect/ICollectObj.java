package com.ellenix.cf.rt.collect;

import java.util.HashMap;

/**
 * <pre>
 *	각종 리포지토리의 인터페이스
 * </pre>
 */

public interface ICollectObj {
	/**
	 * Full collection of a target; returns the number of files stored.
	 */
	public int collectObj(HashMap inHash) throws Exception ;
	/**
	 * Stores only the changed resources listed in the request; returns how many were stored.
	 */
	public int collectChangedObj(HashMap inHash) throws Exception;
}
