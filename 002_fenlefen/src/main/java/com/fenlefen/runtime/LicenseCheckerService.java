/*
 * Answers licence questions for the runtime. Client SDK, connector, server and portal checks go to
 * their own static checkers, and single features go to the licence set held by the Service
 * singleton. The class keeps no state of its own.
 */
package com.fenlefen.runtime;

import com.fenlefen.apiportal.api.connector.ApiConnectorLicenseChecker;
import com.fenlefen.apiportal.api.connector.spi.ApiConnector;
import com.fenlefen.apiportal.api.portal.controller.ClientSDKLicenseChecker;
import com.fenlefen.common.apiserver.common.PortalLicenseChecker;
import com.fenlefen.common.apiserver.common.ServerLicenseChecker;
import com.fenlefen.dwe.Service;
import com.fenlefen.runtime.interfaces.LicenseService;
import com.fenlefen.security.bless.LicenseException;
import com.fenlefen.security.bless.LicenseSet;
import com.fenlefen.security.bless.LicensedFeatureRegistry;

import javax.ws.rs.NotFoundException;

/**
 * this class provides access to check whether a feature is enabled or not.
 * @see com.fenlefen.runtime.interfaces.LicenseService
 *
 */
public class LicenseCheckerService implements LicenseService {
	
	@Override
	public boolean checkClientSDKLicense() {
		return ClientSDKLicenseChecker.checkLicense();
	}

	@Override
	public boolean checkConnectorLicense(ApiConnector connector) {
		return ApiConnectorLicenseChecker.checkLicense(connector);
	}

	@Override
	public boolean checkServerLicense() {
		return ServerLicenseChecker.checkLicense();
	}

	@Override
	public boolean checkPortalLicense() {
		return PortalLicenseChecker.checkLicense();
	}

	@Override
	public boolean hasLicenseFeature(String featureName, String value) throws NotFoundException {
		// The licence set is fetched from the Service singleton on every call, not cached here.
		LicenseSet licenseSet = Service.getInstance().getLicenseSet();
		try {
			return licenseSet.hasFeature(featureName, value);
		} catch(LicenseException ex) {
			// A LicenseException is rethrown as the unchecked JAX-RS NotFoundException, with the
			// feature name as message and the original exception as cause.
			throw new NotFoundException(featureName, ex); 
		}
	}
	
	@Override
	public void setMcAfeeUsed() {
		// Delegates to the registry's static setter; nothing is recorded in this class.
		LicensedFeatureRegistry.setMcAfeeUsed();
	}

}
