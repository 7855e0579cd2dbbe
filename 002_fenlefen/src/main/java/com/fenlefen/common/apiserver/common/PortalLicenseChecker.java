package com.fenlefen.common.apiserver.common;

import com.fenlefen.dwe.Service;
import com.fenlefen.security.bless.LicenseException;
import com.fenlefen.security.bless.LicenseSet;
import com.fenlefen.security.bless.LicensedFeatureRegistry;
import com.fenlefen.trace.Trace;

/**
 * Check if the portal feature is present in the license.
 * It is responsibility of the caller to use the result.
 */
public class PortalLicenseChecker {

	
	/**
	 * Reports whether the license has the apiportal feature, and marks API Manager as used only
	 * when it does. A LicenseException is traced and yields false.
	 */
	public static boolean checkLicense() {
		boolean result = false;
		try {
			LicenseSet ls = Service.getInstance().getLicenseSet();
			result = ls.hasFeature("apiportal", "1");
			if(result) {
				LicensedFeatureRegistry.setApiManagerUsed();
			}
		}
		catch (LicenseException le) {
			Trace.debug("Portal license check failed");
		}
		return result;
	}
}
