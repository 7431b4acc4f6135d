/*
 * Computes next dev, release and middle version strings from the current version.
 */
package com.ellenix.cf.rt.resources.adaptor;

public interface IVersion {
	String getDevVersion(String curVersion);

	String getVersion(String curVersion);

	String getMiddleVersion(String curVersion);
}
