package com.fenlefen.common.apiserver.common;

import com.fenlefen.dwe.Service;
import com.fenlefen.security.bless.LicenseException;
import com.fenlefen.security.bless.LicenseSet;
import com.fenlefen.trace.Trace;

/**
 * Check if the server feature is present in the license.
 * It is responsibility of the caller to use the result.
 */
public class ServerLicenseChecker {

	
	/**
	 * Returns false when reading the license set throws LicenseException. Acting on the result is
	 * left to the caller.
	 */
	public static boolean checkLicense() {
		try {
			LicenseSet ls = Service.getInstance().getLicenseSet();
			return ls.hasFeature("unrestricted", "1");
		}
		catch (LicenseException le) {
			Trace.debug("Server license check failed");
		}
		return false;
	}
}
