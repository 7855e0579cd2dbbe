/*
 * Holds the string keys under which values are stored in audit metadata maps, such as the map
 * AuditLogOffloadJob builds before calling Audit.write. Callers use these constants so each key is
 * spelled the same way wherever the maps are built or read.
 */
package com.fenlefen.audit;

public class MetadataKeys {

    public static final String keyUserId = "userID";
    public static final String keyServiceId = "serviceID";
    public static final String keyHostId = "hostID";
    public static final String keyStatus = "status";
    public static final String keyArchiveId = "archiveID";
    public static final String keyRemoteNodeManagerName = "remote_nodemanager_name";
    public static final String keyRemoteNodeManager = "remote_nodemanager";
    public static final String keyGroupId = "groupID";
    public static final String keyArchiveDir = "archiveDir";
    public static final String keyError = "error";
    public static final String keyPolicyArchiveId = "policyArchiveID";
    public static final String keyRelatedPolicyArchiveId = "relatedPolicyArchiveID";
    public static final String keyDeploymentArchiveId = "deploymentArchiveID";
    public static final String keyEsUrl = "esURL";
    public static final String keyClientId = "clientID";
    public static final String keyPermissionId = "permissionID";
    public static final String keyAssertionID = "assertionID";
    public static final String keyPasswordPolicyVersion = "passwordPolicyVersion";

    /**
     * The stored key is the string value, not the constant's name, so anything reading the
     * metadata must match these values character for character.
     */
    public static final String keyEventId = "eventID";
    public static final String keyEvents = "events";
    public static final String keyClientAddr = "clientAddr";
    /**
     * The values "Host" and "Referer" keep the capitalisation of the HTTP header names, unlike the
     * camel-case values around them.
     */
    public static final String keyHost = "Host";
    public static final String keyReferer = "Referer";
    public static final String keyRequestURI = "requestURI";

    /**
     * Used as a prefix rather than a whole key: AuditLogOffloadJob appends a 1-based counter, so
     * two uploaded files are recorded under "file1" and "file2".
     */
    public static final String keyFile = "file";

    public static final String keyOldSchedule = "oldSchedule";
    public static final String keyNewSchedule = "newSchedule";

    /**
     * The values "oldEnabled" and "newEnabled" are shorter than the constant names, so a reader
     * looking for the names in stored metadata will not find them.
     */
    public static final String keyOldDomainAuditOffloadEnabled = "oldEnabled";
    public static final String keyNewDomainAuditOffloadEnabled = "newEnabled";
    public static final String keyOldUsername = "oldUsername";
    public static final String keyNewUsername = "newUsername";
    public static final String keyPassword = "password";
    public static final String keyTrustedPem = "trustedPem";
    public static final String keyOldUrl = "oldUrl";
    public static final String keyNewUrl = "newUrl";
    public static final String keyAuditLogs = "auditLogs";
    public static final String keyTransactionLogs = "transactionLogs";
    /**
     * The value "externalAuditStorageLocation" differs from the constant name; AuditLogOffloadJob
     * stores the path of the scanned logs directory under it.
     */
    public static final String keyServiceDir = "externalAuditStorageLocation";
    public static final String keyExternalAuditStorageSettingsCurrent = "externalAuditStorageSettingsCurrent";
    public static final String keyExternalAuditStorageSettingsNew = "externalAuditStorageSettingsNew";

    public static final String keyDescription = "description";
    public static final String keyEmailAddress = "emailAddress";
    public static final String keyPhone = "phone";
    public static final String keyEnabled = "enabled";
    /**
     * The value uses "organisation" while the other organization keys use "organization", so
     * lookups must use the constants rather than retyped strings.
     */
    public static final String keyOrgId = "organisationID";
    public static final String keyOrgName = "organizationName";
    public static final String keyOrgVirtualHost = "organizationVirtualHost";
    public static final String keyOrgDevelopment = "organizationApiDevelopment";
    public static final String keyOrgTrial = "organizationTrial";
    public static final String keyOrgTrialDuration = "organizationTrialDuration";
    public static final String keyOrgRegToken = "organizationRegistrationToken";

    public static final String keyAppId = "applicationID";
    public static final String keyAppOrgId = "applicationOrganizationID";
    public static final String keyAppQuotaId = "applicationQuotaID";
    public static final String keyAppName = "applicationName";
    public static final String keyQuotaId = "quotaID";
    public static final String keyQuotaName = "quotaName";
    public static final String keyApiKey = "apiKey";

    public static final String keyFrontendApiId = "frontendApiID";
    public static final String keyFrontendApiName = "frontendApiName";
}
