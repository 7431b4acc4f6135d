/*
 * Integer versioning: dev and release versions both add one to the current version or start at
 * "1"; the middle version is empty.
 */
package com.ellenix.cf.rt.resources.adaptor;

public class DefaultVersion implements IVersion {

	public DefaultVersion() {
		super();
	}

	public String getDevVersion(String curVersion) {
		if (curVersion == null) {
			return "1";
		}
		return ("" + (Integer.parseInt(curVersion) + 1));
	}

	public String getMiddleVersion(String curVersion) {
		return "";
	}

	public String getVersion(String curVersion) {
		if (curVersion == null) {
			return "1";
		}
		return ("" + (Integer.parseInt(curVersion) + 1));

	}

}
