/*
 * Reports whether the service's license set grants the sdkgenerator feature with value "1", used
 * to gate client SDK generation.
 */
package com.fenlefen.apiportal.api.portal.controller;

import com.fenlefen.dwe.Service;
import com.fenlefen.security.bless.LicenseException;
import com.fenlefen.security.bless.LicenseSet;
import com.fenlefen.trace.Trace;

public class ClientSDKLicenseChecker {

    public static final String SDK_LICENSE_STRING = "sdkgenerator";

    // hide constructor for static class
    private ClientSDKLicenseChecker() {
    }

    public static boolean checkLicense() {
        LicenseSet licenseSet = Service.getInstance().getLicenseSet();

        try {
        	return licenseSet.hasFeature(SDK_LICENSE_STRING, "1");
        } catch (LicenseException le) {
            // The exception is logged only at debug level and the check falls through to false,
            // denying the licence.
            Trace.debug("License check failed for client SDK generators.");
        }

        return false;
    }

}
