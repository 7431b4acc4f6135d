package com.ellenix.cf.rt.resources;

/**
 * Thrown when a resource has no version row (or no adaptor) to read.
 */
public class VersionNotFoundException extends ResourceException {

	/**
	 * The message is fixed, so it never names the resource or version.
	 */
	public VersionNotFoundException() {
		super("Version not found");
	}
}
