package com.fenlefen.security.bless;

import com.fenlefen.api.domain.controller.FipsController;
import com.fenlefen.trace.Trace;

import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jettison.json.JSONArray;

/**
 * Registry class for holding various licensed features used within the API Gateway
 * instance.
 * <p>
 * When a licensed feature is used, the relevant setter registers it, so the
 * features in use can later be compared against the license.
 */
public class LicensedFeatureRegistry {
	private static final String API_MANAGER = "APIMGR";
	private static final String FIPS = "FIPS";
	private static final String MCAFEE = "MCAFEE";
	private static final String SALESFORCE_CONNECTOR = "SFCON";
	private static final String SERVICENOW_CONNECTOR = "SNCON";
	private static boolean apiManagerUsed = false;
	private static boolean fipsUsed = false;
	private static boolean mcAfeeUsed = false;
	private static boolean salesforceConnectorUsed = false;
	private static boolean serviceNowConnectorUsed = false;
	/**
	 * The TreeSet keeps names unique and sorted, so the JSON array lists each feature once, in
	 * alphabetical order.
	 */
	private static final Set<String> licensedFeatureSet = new TreeSet<String>();
	/**
	 * A new array replaces this one whenever a feature is added, so an array a caller already
	 * holds does not change.
	 */
	private static JSONArray licensedFeaturesJson = new JSONArray();
	
	/*
	 * Registers FIPS as used on startup if the FIPS switch is enabled.
	 */
	static {
		// Runs once, when the class is first loaded. Errors from isSwitchEnabled are only traced
		// and do not fail class loading.
		checkFips();
	}
	
	/**
	 * 
	 * @return true if API Management was used, false otherwise
	 */
	public static boolean isApiManagerUsed() {
		return LicensedFeatureRegistry.apiManagerUsed;
	}
	public static void setApiManagerUsed() {
		// Repeated calls are harmless: the flag stays true and the name is not added twice.
		LicensedFeatureRegistry.apiManagerUsed = true;
		updateLicensedFeatures(API_MANAGER);
	}
	
	/**
	 * 
	 * @return true if FIPS was used, false otherwise
	 */
	public static boolean isFipsUsed() {
		return LicensedFeatureRegistry.fipsUsed;
	}
	public static void setFipsUsed() {
		LicensedFeatureRegistry.fipsUsed = true;
		updateLicensedFeatures(FIPS);
	}
	
	/**
	 * 
	 * @return true if McAfee was used, false otherwise
	 */
	public static boolean isMcAfeeUsed() {
		return LicensedFeatureRegistry.mcAfeeUsed;
	}
	public static void setMcAfeeUsed() {
		LicensedFeatureRegistry.mcAfeeUsed = true;
		updateLicensedFeatures(MCAFEE);
	}
	
	/**
	 * 
	 * @return true if the Salesforce connector was used, false otherwise
	 */
	public static boolean isSalesforceConnectorUsed() {
		return LicensedFeatureRegistry.salesforceConnectorUsed;
	}
	public static void setSalesforceConnectorUsed() {
		LicensedFeatureRegistry.salesforceConnectorUsed = true;
		updateLicensedFeatures(SALESFORCE_CONNECTOR);
	}
	
	/**
	 * 
	 * @return true if the ServiceNow connector was used, false otherwise
	 */
	public static boolean isServiceNowConnectorUsed() {
		return LicensedFeatureRegistry.serviceNowConnectorUsed;
	}
	public static void setServiceNowConnectorUsed() {
		LicensedFeatureRegistry.serviceNowConnectorUsed = true;
		updateLicensedFeatures(SERVICENOW_CONNECTOR);
	}
	
	/**
	 * 
	 * @return the JSONArray of licensed features used by the process, empty if there are none.
	 */
	public static JSONArray getLicensedFeaturesJson() {
		// Returns the current array. A later new feature assigns a different array rather than
		// changing this one.
		return licensedFeaturesJson;
	}
	
	/**
	 * Marks FIPS as used if the FIPS switch is enabled.
	 */
	private static void checkFips() {
		FipsController fc = new FipsController();
		try {
			if (fc.isSwitchEnabled()) {
				setFipsUsed();
			}
		}
		catch (Exception e) {
			Trace.error("Error checking if FIPS is enabled", e);
		}
	}

	/**
	 * 
	 * @param name The name of the feature to be added to the licensed features JSONArray
	 */
	private static void updateLicensedFeatures(String name) {
		// add returns false for a name already present, so the array is rebuilt only when the set
		// grows.
		if (licensedFeatureSet.add(name)) {
			licensedFeaturesJson = new JSONArray();
			for (String licensedFeature : licensedFeatureSet) {
				licensedFeaturesJson.put(licensedFeature);
			}
		}
	}
}
