/*
 * Holds fixed string constants whose field names share a key prefix. The string values do not
 * follow a single pattern derived from the field names, so the text has to be read from each
 * constant. Each is a compile-time constant, so the compiler copies its text into the classes that
 * use it.
 */
package com.fenlefen.audit;

public class MetadataKeys {
	
    public static final String keyUserId = "userID";
    public static final String keyServiceId = "serviceID";
    public static final String keyHostId = "hostID";
    public static final String keyStatus = "status";
    public static final String keyArchiveId = "archiveID";
    /**
     * Unlike the camel-case values around them, these two values use lowercase words joined by
     * underscores.
     */
    public static final String keyRemoteNodeManagerName = "remote_nodemanager_name";
    public static final String keyRemoteNodeManager = "remote_nodemanager";
    public static final String keyGroupId = "groupID";
    public static final String keyArchiveDir = "archiveDir";
    public static final String keyError = "error";
    public static final String keyPolicyArchiveId = "policyArchiveID";
    public static final String keyRelatedPolicyArchiveId = "relatedPolicyArchiveID";
    public static final String keyDeploymentArchiveId = "deploymentArchiveID";

    public static final String keyEsUrl = "esURL";
    
    public static final String keyEmailAddress = "emailAddress";
    public static final String keyClientId = "clientID";
    /**
     * The value spells out applicationID where the field name abbreviates it to App.
     */
    public static final String keyAppId = "applicationID";
    public static final String keyApiKey = "apiKey";
    /**
     * The value uses the spelling organisationID, which differs both from the field's Org
     * abbreviation and from the ORGANIZATION spelling used in EventIds.
     */
    public static final String keyOrgId = "organisationID";
    public static final String keyQuotaId = "quotaID";
    public static final String keyPermissionId = "permissionID";
    public static final String keyFrontendApiId = "frontendApiID";
    public static final String keyFrontendApiName = "frontendApiName";
}// MetadataKeys
