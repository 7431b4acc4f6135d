/*
 * Reads settings from the "cf.options" property group on every call, without caching. Most getters
 * supply a default when the property is not set.
 */
package com.ellenix.cf.util;

import jspeed.base.property.PropertyService;
import jspeed.base.util.StringHelper;

public class CFOptionHelper {

	public static String getEncoding() {
		try {
			// The encoding falls back to the cm.enc system property, both when the option is not
			// set and when the lookup throws.
			return StringHelper.evl(PropertyService.getInstance().getProperty("cf.options", "cm.enc"), System.getProperty("cm.enc"));
		} catch (Exception ex) {
			return System.getProperty("cm.enc");
		}
	}

	public static int getSoTimeOut() {
		// The timeout defaults to 5000 when remote_connect_timeout is not set.
		return StringHelper.parseInt(PropertyService.getInstance().getProperty("cf.options", "remote_connect_timeout"), 5000);
	}

	public static String getInegrationMode() {
		return PropertyService.getInstance().getProperty("cf.options", "cm.integration.mode");
	}

	public static String getCPInegrationMode() {
		return PropertyService.getInstance().getProperty("cf.options", "cp.integration.mode");
	}

	public static String getCPPkgCode() {
		// The CP package code defaults to "CM", the same default as getCMPkgCode.
		return StringHelper.evl(PropertyService.getInstance().getProperty("cf.options", "cp.pkg.code"), "CM");
	}

	public static String getCMPkgCode() {
		return StringHelper.evl(PropertyService.getInstance().getProperty("cf.options", "cm.pkg.code"), "CM");
	}

	public static String getCMIntegrationVersion() {
		return StringHelper.evl(PropertyService.getInstance().getProperty("cf.options", "cm.integration.version"), "1");
	}

	public static String getSPIntegrationVersion() {
		return StringHelper.evl(PropertyService.getInstance().getProperty("cf.options", "cp.integration.version"), "1");
	}

	public static String getSysLocType() {
		return PropertyService.getInstance().getProperty("cf.options", "SYS_LOC_TYPE");
	}

	public static String getDeployServerUrl() {
		return PropertyService.getInstance().getProperty("cf.options", "deploy.server.url");
	}

	public static String getVCSUrl() {
		return PropertyService.getInstance().getProperty("cf.options", "ms.vcs.info.connect.url");
	}

	public static boolean isOverwriteStaging() {
		// Only the exact value "on" turns this on. A missing value or "ON" gives false.
		return StringHelper.evl(PropertyService.getInstance().getProperty("cf.options", "overwrite.staging"), "").equals("on");
	}

	public static boolean isOverwriteTest() {
		return StringHelper.evl(PropertyService.getInstance().getProperty("cf.options", "overwrite.test"), "").equals("on");
	}

	public static String getCheckSumType() {
		return StringHelper.evl(PropertyService.getInstance().getProperty("cf.options", "checksum.type"), "1");
	}

	public static String getCacheServerUrl() {
		return PropertyService.getInstance().getProperty("cf.options", "cache.server.url");
	}

	public static boolean isWasClustering() {
		// Clustering is off unless was.clustering is exactly "on".
		return "on".equals(StringHelper.evl(PropertyService.getInstance().getProperty("cf.options", "was.clustering"), "off"));
	}

	public static boolean isRunBatch() {
		// The default here is "on", so batches run unless run_batch is set to some other value.
		return "on".equals(StringHelper.evl(PropertyService.getInstance().getProperty("cf.options", "run_batch"), "on"));
	}


	public static boolean isConnectionLicenseCheck() {
        // Returns true whatever the configuration says.
        return true;
    }
    
    public static String getDeployMasterIp(){
    	// A missing permit IP gives an empty string rather than null.
    	return StringHelper.evl(PropertyService.getInstance().getProperty("cf.options","deploy.master.permit.ip"),"");
    }

    public static String getRestApiTokenKey(){
        return PropertyService.getInstance().getProperty("cf.options","rest.api.gen.tokenkey");
    }
}
