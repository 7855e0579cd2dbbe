/*
 * Holds int constants naming audit event IDs and has no behaviour of its own. EventMap loads event
 * definitions from disk into a TreeMap keyed by integer ID and answers isEnabled and
 * setEventEnabled by that key, so a value here only takes effect when an event with the same ID
 * exists in the loaded file. toAuditEvents() then cuts that map into categories by fixed numeric
 * ranges, so the numeric value, not the constant's name, decides where an event is listed.
 */
package com.fenlefen.audit;

/**
 * Static class to hold constants representing unique IDs for Audit events
 * <p>
 * IDs are grouped into ranges by category (e.g. those starting at 100 are
 * related to a `User`, 300 for an `Organization`, and so on); see
 * {@link EventMap#toAuditEvents()} for the ranges used.
 */
public class EventIds {
	/**
	 * Values 1 through 99 form the "Service events" category in EventMap.toAuditEvents(); a new
	 * service-level ID must stay below 100, or it will be listed under another category or under
	 * none.
	 */
	public static final int SERVICE_STARTED = 2;
	public static final int SERVICE_CLEAN_SHUTDOWN_FAILED = 5;
	public static final int SERVICE_STOPPED = 6;
	
	/**
	 * IDs 9 to 14 still sit in the 1–99 service range, so these audit-subsystem events are listed
	 * together with the service start and stop events, not in a category of their own.
	 */
	public static final int API_REQUEST_MADE = 9;
	public static final int AUDIT_EVENT_CONFIGURATION_UPDATED = 10;
	public static final int AUDIT_LOGS_UPLOADED_TO_EXTERNAL = 11;
	public static final int AUDIT_EXTERNAL_LOCATION_CONFIGURATION_UPDATED = 12;
	public static final int AUDIT_LOGS_UPLOAD_CONNECTION_ESTABLISHED = 13;
	public static final int AUDIT_LOGS_UPLOAD_CONNECTION_FAILED = 14;
	
	// user related
	public static final int USER_CREATED = 100;
	/**
	 * User IDs run consecutively from 100 to 128, and the "User events" range goes up to 199, so
	 * the next user event can take 129. No category in toAuditEvents() covers 200 to 299, so an ID
	 * placed there is loaded but never listed.
	 */
	public static final int USER_MODIFIED = 101;
	public static final int USER_PASSWORD_UPDATED = 102;
	public static final int USER_PASSWORD_RESET_REQUEST = 103;
	public static final int USER_PASSWORD_RESET = 104;
	public static final int USER_DISABLED = 105;
	public static final int USER_DELETED = 106;
	public static final int USER_LOGGED_IN = 107;
	public static final int USER_LOGGED_OUT = 108;
	public static final int USER_ACTIVATED = 109;
	public static final int USER_REGISTRATION_SENT = 110;
	public static final int USER_REGISTRATION_VALIDATED = 111;
	public static final int USER_ADMIN_LOGGED_IN = 112;
	public static final int USER_REGISTRATION_EMAIL_FAILED = 113;
	public static final int USER_PASSWORD_RESET_EMAIL_FAILED = 114;
	public static final int USER_PASSWORD_RESET_FAILED = 115;
	public static final int USER_PASSWORD_ADMIN_RESET = 116;
	public static final int USER_CREATE_APPROVAL_SENT = 117;
	public static final int USER_CREATE_APPROVAL_FAILED = 118;
	public static final int USER_VALIDATION_EMAIL_SENT = 119;
	public static final int USER_VALIDATION_EMAIL_FAILED = 120;
	public static final int USER_APPROVAL_REQUIRED = 121;
	public static final int USER_VALIDATION_REQUIRED = 122;
	public static final int USER_VALIDATION_COMPLETE = 123;
	public static final int USER_PASSWORD_RESET_EMAIL_SENT = 124;
	public static final int USER_REGISTRATION_DISABLED = 125;
	public static final int USER_REGISTRATION_ORG_DISABLED = 126;
	public static final int USER_ADMIN_LOGGED_OUT = 127;
	public static final int USER_APPROVAL_REJECTED = 128;

	
	// organizations related
	public static final int ORGANIZATION_CREATED = 300;
	/**
	 * Organization IDs use 300–399, with 302 to 304 left free; the token and API access events
	 * below land in the same category because they fall in that range, whatever their own heading
	 * says.
	 */
	public static final int ORGANIZATION_MODIFIED = 301;
	public static final int ORGANIZATION_DISABLED = 305;
	public static final int ORGANIZATION_DELETED = 306;
	
	// organization properties
	public static final int ORGANIZATION_REGISTRATION_TOKEN_CREATED = 307;
	/**
	 * Registration token events take 307–309, directly after ORGANIZATION_DELETED, and API access
	 * events continue at 310–312, leaving 313 upward free in the organization range.
	 */
	public static final int ORGANIZATION_REGISTRATION_TOKEN_DELETED = 308;
	public static final int ORGANIZATION_REGISTRATION_TOKEN_MODIFIED = 309;
	
	public static final int ORGANIZATION_APIACCESS_CREATED = 310;
	public static final int ORGANIZATION_APIACCESS_MODIFIED = 311;
	public static final int ORGANIZATION_APIACCESS_DELETED = 312;
	
	// applications related
	public static final int APPLICATION_CREATED = 500;
	/**
	 * Application IDs use 500–599, and every application sub-group below (OAuth, API keys, quotas,
	 * permissions, resources, scopes, external clients) lands in the single "Application events"
	 * category by range alone.
	 */
	public static final int APPLICATION_MODIFIED = 501;
	public static final int APPLICATION_DISABLED = 505;
	public static final int APPLICATION_DELETED = 506;
	
	// applications OAuth properties
	public static final int APPLICATION_OAUTH_CREATED = 510;
	public static final int APPLICATION_OAUTH_MODIFIED = 511;
	public static final int APPLICATION_OAUTH_DISABLED = 515;
	public static final int APPLICATION_OAUTH_DELETED = 516;
	/**
	 * Import and export take the next numbers after the OAuth block instead of a block of their
	 * own; they still count as application events because 517 and 518 are inside 500–599.
	 */
	public static final int APPLICATION_IMPORT = 517;
	public static final int APPLICATION_EXPORT = 518;
	
	// application properties
	public static final int APPLICATION_APIKEY_CREATED = 520;
	/**
	 * API key events repeat the offset pattern of the OAuth block: created, modified, disabled and
	 * deleted sit at offsets 0, 1, 5 and 6 from 520.
	 */
	public static final int APPLICATION_APIKEY_MODIFIED = 521;
	public static final int APPLICATION_APIKEY_DISABLED = 525;
	public static final int APPLICATION_APIKEY_DELETED = 526;

	/**
	 * From 527 onward, values are handed out in sequence with no spare numbers between groups, so
	 * inserting an ID inside this run means reusing a value; EventMap.updateFromDisk() reports a
	 * duplicate, and the entry read later replaces the earlier one.
	 */
	public static final int APPLICATION_APPROVAL_EMAIL_SENT = 527;
	public static final int APPLICATION_APPROVAL_EMAIL_FAILED = 528;

	public static final int APPLICATION_QUOTA_CREATED = 529;
	public static final int APPLICATION_QUOTA_MODIFIED = 530;
	public static final int APPLICATION_QUOTA_DELETED = 531;

	public static final int APPLICATION_PERMISSION_CREATED = 532;
	public static final int APPLICATION_PERMISSION_MODIFIED = 533;
	public static final int APPLICATION_PERMISSION_DELETED = 534;

	/**
	 * The API_ and plain APPLICATION_ approval constants are both in the 500 range, so they appear
	 * side by side under "Application events".
	 */
	public static final int API_APPLICATION_APPROVAL_EMAIL_SENT = 535;
	public static final int API_APPLICATION_APPROVAL_EMAIL_FAILED = 536;
	public static final int APPLICATION_APPROVAL_REQUIRED = 537;
	public static final int API_APPLICATION_APPROVAL_REQUIRED = 538;
	public static final int API_APPLICATION_APPROVED = 539;
	public static final int APPLICATION_APPROVED = 540;

	public static final int APPLICATION_APIACCESS_CREATED = 541;
	public static final int APPLICATION_APIACCESS_MODIFIED = 542;
	public static final int APPLICATION_APIACCESS_DELETED = 543;

	// applications OAuth resource
	public static final int APPLICATION_OAUTH_RESOURCE_CREATED = 544;
	public static final int APPLICATION_OAUTH_RESOURCE_MODIFIED = 545;
	public static final int APPLICATION_OAUTH_RESOURCE_DELETED = 546;
	
	// Passport
	public static final int APPLICATION_PASSPORT_CONNECTION_PASS = 547;
	public static final int APPLICATION_PASSPORT_CONNECTION_FAIL = 548;
	
	// applications OAuth scopes
	public static final int APPLICATION_OAUTH_SCOPE_CREATED = 550;
	public static final int APPLICATION_OAUTH_SCOPE_MODIFIED = 551;
	public static final int APPLICATION_OAUTH_SCOPE_DELETED = 552;
	
	// external client
	public static final int APPLICATION_EXTERNALCLIENT_CREATED = 553;
	public static final int APPLICATION_EXTERNALCLIENT_MODIFIED = 554;
	public static final int APPLICATION_EXTERNALCLIENT_DELETED = 555;
	
	// portal specific work
	public static final int ABSTRACT_CONTROLLER_WEBSERVER_ERROR_1 = 700;
	public static final int ABSTRACT_CONTROLLER_WEBSERVER_ERROR_2 = 701;
	public static final int ABSTRACT_CONTROLLER_WEBSERVER_ERROR_3 = 702;
	
	/**
	 * Like the three error IDs above, these sit in 700–799, the "API Manager Admin" category in
	 * toAuditEvents(); nothing from 600 to 699 or from 800 to 999 belongs to any category.
	 */
	public static final int PORTAL_CONFIG_UPDATED = 703;
	public static final int PORTAL_SYSCONFIG_UPDATED = 704;
	public static final int PORTAL_ALERTCONFIG_UPDATED = 705;
	public static final int REMOTE_HOST_CREATED = 706;
	public static final int REMOTE_HOST_MODIFIED = 707;
	public static final int REMOTE_HOST_DELETED= 708;
	
	/**
	 * Configuration IDs start at 1000 and run without gaps to 1050; toAuditEvents() uses 1000–1199
	 * for "Configuration events", so the deployment transaction IDs from 1100 below share that
	 * category.
	 */
	public static final int CONFIG_REPLICATION_STARTED = 1000;
	public static final int CONFIG_WRITING = 1001;
	public static final int CONFIG_REPLICATION_COMPLETE = 1002;
	public static final int CONFIG_DEPLOYMENT_STARTING = 1003;
	public static final int CONFIG_DEPLOYMENT_COMPLETE = 1004;
	public static final int CONFIG_DEPLOYMENT_FAILED = 1005;
	public static final int CONFIG_DEPLOYMENT_PURGE_FAILED = 1006;
	public static final int CONFIG_DEPLOYMENT_PURGE_SUCCESS = 1007;
	public static final int CONFIG_DEPLOYMENT_PURGE_STARTED = 1008;
	public static final int CONFIG_DEPLOYMENT_PURGE_FINISHED = 1009;
	public static final int CONFIG_WRITE_POLICY_ARCHIVE = 1010;
	public static final int CONFIG_REPLICATION_FAILED_STREAMING = 1011;
	public static final int CONFIG_CREATE_DEPLOYMENT_ARC_SUCCESS = 1012;
	public static final int CONFIG_CREATE_DEPLOYMENT_ARC_FAILED = 1013;
	public static final int CONFIG_DEPLOYMENT_SAVED = 1014;
	public static final int CONFIG_DEPLOYMENT_SAVE_FAIL = 1015;
	public static final int CONFIG_GROUP_PASSPHRASE_UPDATE = 1016;
	public static final int CONFIG_GROUP_PASSPHRASE_UPDATE_FAIL = 1017;
	public static final int CONFIG_UPDATE_ARCHIVE_PASSPHRASE_TRIGGER = 1018;
	public static final int CONFIG_UPDATE_ARCHIVE_PASSPHRASE_PASS = 1019;
	public static final int CONFIG_UPDATE_ARCHIVE_PASSPHRASE_FAIL = 1020;
	// Service Passphrase Management Password
	public static final int CONFIG_UPDATE_SERVICE_PASSPHRASE_TRIGGER = 1021;
	public static final int CONFIG_UPDATE_SERVICE_PASSPHRASE_PASS = 1022;
	public static final int CONFIG_UPDATE_SERVICE_PASSPHRASE_FAIL = 1023;
	public static final int CONFIG_UPDATE_NM_PASSPHRASE_TRIGGER = 1024;
	public static final int CONFIG_UPDATE_NM_PASSPHRASE_PASS = 1025;
	public static final int CONFIG_UPDATE_NM_PASSPHRASE_FAIL = 1026;
	
	public static final int CONFIG_UPDATE_DEPLOYMENT_ARCHIVE_TRIGGER = 1027;
	public static final int CONFIG_UPDATE_DEPLOYMENT_ARCHIVE_PASS = 1028;
	public static final int CONFIG_UPDATE_DEPLOYMENT_ARCHIVE_FAIL = 1029;
	
	public static final int CONFIG_LOAD_SUCCESS = 1030;
	public static final int CONFIG_LOAD_FAIL = 1031;
	public static final int CONFIG_LOAD_ROLLBACK_SUCCESS = 1032;
	public static final int CONFIG_LOAD_ROLLBACK_FAIL = 1033;
	public static final int CONFIG_UPDATE_INMEM_PASSPHRASE_TRIGGER = 1034;
	public static final int CONFIG_UPDATE_INMEM_PASSPHRASE_PASS = 1035;
	public static final int CONFIG_UPDATE_INMEM_PASSPHRASE_FAIL = 1036;
	
	/**
	 * These read events are in the same configuration range as the write and deploy events, so
	 * they can only be switched on or off one ID at a time through EventMap.setEventEnabled, not
	 * as a separate group.
	 */
	public static final int CONFIG_DOMAIN_DEPLOYMENTS_READ = 1037;
	public static final int CONFIG_POLICY_ARCHIVE_READ = 1038;
	public static final int CONFIG_ENVIRONMENT_ARCHIVE_READ = 1039;
	public static final int CONFIG_DEPLOYMENT_ARCHIVE_READ = 1040;
	public static final int CONFIG_DOMAIN_DEPLOYMENTS_WITH_PENDING_READ = 1041;
	public static final int CONFIG_LOCAL_DEPLOYMENTS_READ = 1042;
	public static final int CONFIG_ENV_SETTINGS_READ = 1043;
	public static final int CONFIG_GROUP_FILE_READ = 1044;
	
	public static final int CONFIG_DEPLOYMENT_POLICY_CREATED = 1045;
	public static final int CONFIG_DEPLOYMENT_POLICY_MODIFIED = 1046;
	public static final int CONFIG_DEPLOYMENT_POLICY_REMOVED = 1047;
	public static final int CONFIG_DEPLOYMENT_POLICY_RECEIVED = 1048;
	public static final int CONFIG_DEPLOYMENT_POLICY_TRANSMITTED = 1049;
	
	/**
	 * 1050 is the last configuration ID, which leaves 1051 to 1099 free before the transaction
	 * block; all of those values still fall in the 1000–1199 category.
	 */
	public static final int CONFIG_UPDATE_ADVISORY_BANNER = 1050;
	// deployment transactions
	public static final int DEPLOYMENT_TRANSACTION_CREATED = 1100;
	/**
	 * Transaction IDs 1100 to 1109 are listed with the configuration events because
	 * toAuditEvents() extends that range up to 1199.
	 */
	public static final int DEPLOYMENT_TRANSACTION_FILE_ADDED = 1101;
	public static final int DEPLOYMENT_TRANSACTION_TAG_ADDED = 1102;
	public static final int DEPLOYMENT_TRANSACTION_COMMITTED = 1103;
	
	public static final int DEPLOYMENT_TRANSACTION_CREATE_FAILED = 1104;
	public static final int DEPLOYMENT_TRANSACTION_ACCEPTED = 1105;
	public static final int DEPLOYMENT_TRANSACTION_ACCEPT_FAILED = 1106;
	public static final int DEPLOYMENT_TRANSACTION_EXECUTED = 1107;
	public static final int DEPLOYMENT_TRANSACTION_EXECUTE_FAILED = 1108;
	
	public static final int DEPLOYMENT_TRANSACTION_PURGED = 1109;
	
	//KPS
	public static final int KPS_OBJECT_READ = 1200;
	/**
	 * KPS IDs occupy 1200–1208 inside the 1200–1299 "KPS events" range; 1300 to 1399 belongs to no
	 * category.
	 */
	public static final int KPS_OBJECT_WRITE = 1201;
	public static final int KPS_OBJECT_UPDATE = 1202;
	public static final int KPS_OBJECT_DELETE = 1203;
	public static final int KPS_ITERATOR_START = 1204;
	public static final int KPS_ITERATOR_NEXT = 1205;
	public static final int KPS_QUERY_READ = 1206;
	public static final int KPS_STORE_READ = 1207;
	public static final int KPS_MODEL_READ = 1208;
	
	// host inventory and group management
	public static final int TOPOLOGY_HOST_ADDED = 1400;
	/**
	 * Topology IDs fall in the 1400–1599 range used by toAuditEvents(); host, group and server
	 * events come in runs of three, leaving 1409 free.
	 */
	public static final int TOPOLOGY_HOST_REMOVED = 1401;
	public static final int TOPOLOGY_HOST_MODIFIED = 1402;
	
	public static final int TOPOLOGY_GROUP_ADDED = 1403;
	public static final int TOPOLOGY_GROUP_REMOVED = 1404;
	public static final int TOPOLOGY_GROUP_MODIFIED = 1405;
	
	public static final int TOPOLOGY_SERVER_ADDED = 1406;
	public static final int TOPOLOGY_SERVER_REMOVED = 1407;
	public static final int TOPOLOGY_SERVER_MODIFIED = 1408;
	
	// locking domains
	public static final int TOPOLOGY_GROUP_LOCKED = 1410;
	/**
	 * Locking events continue in the topology category, so the next free topology ID after these
	 * is 1412.
	 */
	public static final int TOPOLOGY_GROUP_UNLOCKED = 1411;
	
	
	// User Store Events
	public static final int USERSTORE_ADMIN_CREATED = 1600;
	/**
	 * User store IDs fall in 1600–1799 and are listed as "User Store events"; 1605 to 1608 are
	 * unassigned.
	 */
	public static final int USERSTORE_ADMIN_ROLE_MODIFIED = 1601;
	public static final int USERSTORE_ADMIN_PASSWORD_MODIFIED = 1602;
	public static final int USERSTORE_ADMIN_REMOVED = 1603;
	public static final int USERSTORE_ADMIN_ROLE_REMOVED = 1604;
	public static final int USERSTORE_PASSWORDPOLICY_CREATED= 1609;
	public static final int USERSTORE_PASSWORDPOLICY_MODIFIED = 1610;
	public static final int USERSTORE_PASSWORDPOLICY_REMOVED = 1611;
	public static final int USERSTORE_ADMIN_INVALID_LOGIN_ATTEMPTS = 1612;
	public static final int USERSTORE_ADMIN_INVALID_LOGIN_ATTEMPTS_RESET = 1613;
	public static final int USERSTORE_ADMIN_AUTHENTICATED = 1614;
	
	//Analytics Events
	public static final int ANALYTICS_REPORT_CREATED = 1800;
	/**
	 * Analytics IDs 1800–1803 sit in the 1800–1899 range; no category covers 1900 to 1999.
	 */
	public static final int ANALYTICS_REPORT_DELETED = 1801;
	public static final int ANALYTICS_REPORT_GENERATED = 1802;
	public static final int ANALYTICS_AUDIT_READ = 1803;

	//API Management Events
	public static final int API_PUBLISH_REQUEST_SENT = 2000;
	/**
	 * Management IDs start at 2000, and the category range ends at 2099; nothing from 2100 to 2199
	 * is listed.
	 */
	public static final int API_PUBLISH_REQUEST_SEND_FAILED = 2001;
	public static final int API_PUBLISH_APPROVE_SENT = 2002;
	public static final int API_PUBLISH_APPROVE_SEND_FAILED = 2003;
	public static final int API_PUBLISH_REJECT_SENT = 2004;
	public static final int API_PUBLISH_REJECT_SEND_FAILED = 2005;
	
	/**
	 * 2006 follows the publish events directly, which is why the backend and frontend groups start
	 * at 2007 and 2010.
	 */
	public static final int BACKEND_API_IMPORT_WITH_ERRORS = 2006;
	
	public static final int BACKEND_API_CREATED = 2007;
	public static final int BACKEND_API_MODIFIED = 2008;
	public static final int BACKEND_API_DELETED = 2009;
	
	public static final int FRONTEND_API_CREATED = 2010;
	public static final int FRONTEND_API_MODIFIED = 2011;
	public static final int FRONTEND_API_DELETED = 2012;
	
	// ApiGateway <--> NM comms events 
	public static final int COMMS_NODE_MANAGER_CLIENT_CONNECTION = 2200;
	/**
	 * Communication IDs 2200 to 2203 fall in the 2200–2299 "Communication events" range; 2300 to
	 * 2399 belongs to no category.
	 */
	public static final int COMMS_NODE_MANAGER_CONNECTION_FAILED = 2201;
	public static final int COMMS_GATEWAY_INSTANCE_CLIENT_CONNECTION = 2202;
	public static final int COMMS_GATEWAY_INSTANCE_CONNECTION_FAILED = 2203;
	
	// Session Events
	public static final int SESSION_ESTABLISHED_TLS = 2400;
	/**
	 * Session IDs use 2400–2499, and 2405 is not assigned. No category in toAuditEvents() covers
	 * values above 2499, so a new event group there would also need its own range and category in
	 * that method.
	 */
	public static final int SESSION_ESTABLISHED_HTTPS = 2401;
	public static final int SESSION_ESTABLISHMENT_FAILED_TLS = 2402;
	public static final int SESSION_ESTABLISHMENT_FAILED_HTTPS = 2403;
	public static final int SESSION_ESTABLISHMENT_DENIED = 2404;
	public static final int SESSION_TERMINATED = 2406;
}
