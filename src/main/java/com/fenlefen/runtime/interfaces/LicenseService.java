/*
 * Each check is a yes-or-no query, one per licensed area plus a lookup by feature name and value;
 * the only void member records use rather than checks it.
 */
package com.fenlefen.runtime.interfaces;

import com.fenlefen.apiportal.api.connector.spi.ApiConnector;

/**
 * Tells whether licensed features are enabled.
 */
public interface LicenseService {
    boolean checkClientSDKLicense();

    boolean checkConnectorLicense(ApiConnector connector);

    boolean checkServerLicense();

    boolean checkPortalLicense();

    boolean hasLicenseFeature(String featureName, String value);

    void setMcAfeeUsed();
}
