/*
 * Decides whether an API connector may be used. Connectors other than the two named ones pass at
 * once, while those two need a matching feature in the service's license set. A granted licence
 * also records that connector's use in LicensedFeatureRegistry.
 */
package com.fenlefen.apiportal.api.connector;

import com.fenlefen.apiportal.api.connector.spi.ApiConnector;
import com.fenlefen.dwe.Service;
import com.fenlefen.security.bless.LicenseException;
import com.fenlefen.security.bless.LicenseSet;
import com.fenlefen.security.bless.LicensedFeatureRegistry;
import com.fenlefen.trace.Trace;

/**
 * This class is for checking SalesForce Connector And ServiceNow Connector license.
 */
public class ApiConnectorLicenseChecker {

    private static final String SALESFORCECONNECTOR = "SalesForce Connector";
    private static final String SERVICENOWCONNECTOR = "ServiceNow Connector";

    // hide constructor for static class
    private ApiConnectorLicenseChecker() {
    }

    public static boolean checkLicense(ApiConnector connector) {
        String connectorName = connector.getName();

        // Matching is exact and case-sensitive; any other name is allowed without a licence
        // lookup.
        if (!connectorName.equals(SALESFORCECONNECTOR) && !connectorName.equals(SERVICENOWCONNECTOR))
            return true; // not licensed connector

        LicenseSet licenseSet = Service.getInstance().getLicenseSet();

        boolean result = false;

        try {
            // The connector name itself serves as the licence feature name, checked against the
            // value "1".
            result = licenseSet.hasFeature(connectorName, "1");

            // Usage is recorded only when the licence is granted, once per successful check.
            if (result) {
                if (connectorName.equals(SALESFORCECONNECTOR)) {
                    LicensedFeatureRegistry.setSalesforceConnectorUsed();
                } else if (connectorName.equals(SERVICENOWCONNECTOR)) {
                    LicensedFeatureRegistry.setServiceNowConnectorUsed();
                }
            }

        } catch (LicenseException le) {
            // A LicenseException leaves result at false, so the connector is refused.
            Trace.debug("License check failed for " + connectorName);
        }

        return result;
    }

}
