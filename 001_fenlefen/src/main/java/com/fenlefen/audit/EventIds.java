/*
 * Assigns a fixed integer code to each named audit event and groups the codes into numeric bands
 * by subsystem: single digits for service, connection and request events, the 100s for users, 300s
 * for organizations, 500s for applications and their credentials, 700s for controller errors and
 * portal configuration, then blocks starting at 1000, 1100, 1200, 1400, 1600, 1800 and 2000. The
 * class has no state or behaviour beyond these constants, and no two of them share a value. Each
 * is a compile-time constant, so the compiler copies its value into every class that references it
 * and it can serve as a switch case label.
 */
package com.fenlefen.audit;

/**
 * Contains static definitions of event IDs. This class is __IMMUTABLE__
 * and comprised only of static vars.
 */
public class EventIds {

    /**
     * The lowest code is 1, and 0 is not assigned, so an int field left at its default of zero
     * never equals any event code defined here.
     */
    public static final int AUDIT_LISTENER_ADDED = 1;
    
	/**
	 * Service lifecycle codes run 2 to 6 with no gaps, so a new service code cannot go here
	 * without clashing with 7 or 8.
	 */
	public static final int SERVICE_STARTED = 2;
	public static final int SERVICE_REFRESH = 3;
	public static final int SERVICE_UNLOAD = 4;
	public static final int SERVICE_CLEAN_SHUTDOWN_FAILED = 5;
	public static final int SERVICE_STOPPED = 6;
	
	/**
	 * Codes 7 and 8 are a plain connection and a URL connection.
	 */
	public static final int NODE_MANAGER_CLIENT_CONNECTION = 7;
	public static final int NODE_MANAGER_CLIENT_URL_CONNECTION = 8;
	
	/**
	 * Code 9 ends the low band; 10 to 99 are unassigned.
	 */
	public static final int API_REQUEST_MADE = 9;

	/**
	 * User codes fill 100 to 126 with no gaps, so the next free user code is 127, and nothing is
	 * assigned between 127 and 299.
	 */
	public static final int USER_CREATED = 100;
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
	
	
	/**
	 * Organization codes skip 302 to 304, which puts DISABLED and DELETED at 305 and 306, the same
	 * offsets the application block uses at 505 and 506.
	 */
	public static final int ORGANIZATION_CREATED = 300;
    public static final int ORGANIZATION_MODIFIED = 301;
    public static final int ORGANIZATION_DISABLED = 305;
    public static final int ORGANIZATION_DELETED = 306;
    public static final int ORGANIZATION_REGISTRATION_TOKEN_CREATED = 307;
    public static final int ORGANIZATION_REGISTRATION_TOKEN_DELETED = 308;
    
    /**
     * Core application codes use the offsets created +0, modified +1, disabled +5 and deleted +6
     * from 500.
     */
    public static final int APPLICATION_CREATED = 500;
    public static final int APPLICATION_MODIFIED = 501;
    public static final int APPLICATION_DISABLED = 505;
    public static final int APPLICATION_DELETED = 506;

    /**
     * OAuth codes repeat the same offsets from 510; APPLICATION_IMPORT and APPLICATION_EXPORT take
     * 517 and 518, in the space left before the API key block.
     */
    public static final int APPLICATION_OAUTH_CREATED = 510;
    public static final int APPLICATION_OAUTH_MODIFIED = 511;
    public static final int APPLICATION_OAUTH_DISABLED = 515;
    public static final int APPLICATION_OAUTH_DELETED = 516;
    public static final int APPLICATION_IMPORT = 517;
    public static final int APPLICATION_EXPORT = 518;

    /**
     * API key codes apply the same offsets from 520, giving 520, 521, 525 and 526. After that the
     * offset pattern ends and codes are assigned one after another.
     */
    public static final int APPLICATION_APIKEY_CREATED = 520;
    public static final int APPLICATION_APIKEY_MODIFIED = 521;
    public static final int APPLICATION_APIKEY_DISABLED = 525;
    public static final int APPLICATION_APIKEY_DELETED = 526;
    
    /**
     * Codes 527 to 548 run without gaps across email, quota, permission, approval, API access,
     * OAuth resource and passport events.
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
     * Codes with the API_APPLICATION prefix are interleaved with plain APPLICATION codes, so the
     * prefix does not mark a separate sub-range. For example, 537 sits between 536 and 538.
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
    public static final int APPLICATION_OAUTH_RESOURCE_CREATED = 544;
    public static final int APPLICATION_OAUTH_RESOURCE_MODIFIED = 545;
    public static final int APPLICATION_OAUTH_RESOURCE_DELETED = 546;
    public static final int APPLICATION_PASSPORT_CONNECTION_PASS = 547;
    public static final int APPLICATION_PASSPORT_CONNECTION_FAIL = 548;
    /**
     * Code 549 is unassigned. OAuth scope and external client codes continue at 550 and stop at
     * 555, the highest application code.
     */
    public static final int APPLICATION_OAUTH_SCOPE_CREATED = 550;
    public static final int APPLICATION_OAUTH_SCOPE_MODIFIED = 551;
    public static final int APPLICATION_OAUTH_SCOPE_DELETED = 552;
    public static final int APPLICATION_EXTERNALCLIENT_CREATED = 553;
    public static final int APPLICATION_EXTERNALCLIENT_MODIFIED = 554;
    public static final int APPLICATION_EXTERNALCLIENT_DELETED = 555;
    
    /**
     * The three controller error codes differ only in their trailing digit and take 700 to 702.
     */
    public static final int ABSTRACT_CONTROLLER_WEBSERVER_ERROR_1 = 700;
    public static final int ABSTRACT_CONTROLLER_WEBSERVER_ERROR_2 = 701;
    public static final int ABSTRACT_CONTROLLER_WEBSERVER_ERROR_3 = 702;
    
    /**
     * Portal configuration updates continue the same band at 703 to 705.
     */
    public static final int PORTAL_CONFIG_UPDATED = 703;
    public static final int PORTAL_SYSCONFIG_UPDATED = 704;
    public static final int PORTAL_ALERTCONFIG_UPDATED = 705;
    
    /**
     * Configuration codes run with no gaps from 1000 to 1044.
     */
    public static final int CONFIG_REPLICATION_STARTED = 1000;
    public static final int CONFIG_WRITING = 1001;
    public static final int CONFIG_REPLICATION_COMPLETE = 1002;
    public static final int CONFIG_DEPLOYMENT_STARTING = 1003;
    public static final int CONFIG_DEPLOYMENT_COMPLETE = 1004;
    public static final int CONFIG_DEPLOYMENT_FAILED = 1005;
    /**
     * Purge codes are not in stage order: FAILED 1006 and SUCCESS 1007 come before STARTED 1008
     * and FINISHED 1009, so sorting by code does not sort purge events by stage.
     */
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
    /**
     * Passphrase and archive updates use adjacent triples of TRIGGER, PASS and FAIL. Examples are
     * archive 1018 to 1020, service 1021 to 1023, NM 1024 to 1026, deployment archive 1027 to 1029
     * and INMEM 1034 to 1036.
     */
    public static final int CONFIG_GROUP_PASSPHRASE_UPDATE = 1016;
    public static final int CONFIG_GROUP_PASSPHRASE_UPDATE_FAIL = 1017;
    public static final int CONFIG_UPDATE_ARCHIVE_PASSPHRASE_TRIGGER = 1018;
    public static final int CONFIG_UPDATE_ARCHIVE_PASSPHRASE_PASS = 1019;
    public static final int CONFIG_UPDATE_ARCHIVE_PASSPHRASE_FAIL = 1020;
    public static final int CONFIG_UPDATE_SERVICE_PASSPHRASE_TRIGGER = 1021;
    public static final int CONFIG_UPDATE_SERVICE_PASSPHRASE_PASS = 1022;
    public static final int CONFIG_UPDATE_SERVICE_PASSPHRASE_FAIL = 1023;
    public static final int CONFIG_UPDATE_NM_PASSPHRASE_TRIGGER = 1024;
    public static final int CONFIG_UPDATE_NM_PASSPHRASE_PASS = 1025;
    public static final int CONFIG_UPDATE_NM_PASSPHRASE_FAIL = 1026;
    public static final int CONFIG_UPDATE_DEPLOYMENT_ARCHIVE_TRIGGER = 1027;
    public static final int CONFIG_UPDATE_DEPLOYMENT_ARCHIVE_PASS = 1028;
    public static final int CONFIG_UPDATE_DEPLOYMENT_ARCHIVE_FAIL = 1029;
    /**
     * Load and rollback codes pair SUCCESS and FAIL at 1030/1031 and 1032/1033.
     */
    public static final int CONFIG_LOAD_SUCCESS = 1030;
    public static final int CONFIG_LOAD_FAIL = 1031;
    public static final int CONFIG_LOAD_ROLLBACK_SUCCESS = 1032;
    public static final int CONFIG_LOAD_ROLLBACK_FAIL = 1033;
    public static final int CONFIG_UPDATE_INMEM_PASSPHRASE_TRIGGER = 1034;
    public static final int CONFIG_UPDATE_INMEM_PASSPHRASE_PASS = 1035;
    public static final int CONFIG_UPDATE_INMEM_PASSPHRASE_FAIL = 1036;
    /**
     * Read codes 1037 to 1044 close the configuration band.
     */
    public static final int CONFIG_DOMAIN_DEPLOYMENTS_READ = 1037;
    public static final int CONFIG_POLICY_ARCHIVE_READ = 1038;
    public static final int CONFIG_ENVIRONMENT_ARCHIVE_READ = 1039;
    public static final int CONFIG_DEPLOYMENT_ARCHIVE_READ = 1040;
    public static final int CONFIG_DOMAIN_DEPLOYMENTS_WITH_PENDING_READ = 1041;
    public static final int CONFIG_LOCAL_DEPLOYMENTS_READ = 1042;
    public static final int CONFIG_ENV_SETTINGS_READ = 1043;
    public static final int CONFIG_GROUP_FILE_READ = 1044;
    
	/**
	 * Deployment transaction codes run 1100 to 1109. ACCEPT_FAILED and EXECUTE_FAILED directly
	 * follow their success codes (1105/1106 and 1107/1108), but CREATE_FAILED at 1104 is four
	 * places after CREATED at 1100.
	 */
	public static final int DEPLOYMENT_TRANSACTION_CREATED = 1100;
	public static final int DEPLOYMENT_TRANSACTION_FILE_ADDED = 1101;
	public static final int DEPLOYMENT_TRANSACTION_TAG_ADDED = 1102;
	public static final int DEPLOYMENT_TRANSACTION_COMMITTED = 1103;
	public static final int DEPLOYMENT_TRANSACTION_CREATE_FAILED = 1104;
	public static final int DEPLOYMENT_TRANSACTION_ACCEPTED = 1105;
	public static final int DEPLOYMENT_TRANSACTION_ACCEPT_FAILED = 1106;
	public static final int DEPLOYMENT_TRANSACTION_EXECUTED = 1107;
	public static final int DEPLOYMENT_TRANSACTION_EXECUTE_FAILED = 1108;
	public static final int DEPLOYMENT_TRANSACTION_PURGED = 1109;

	/**
	 * The first four codes, 1200 to 1203, cover read, write, update and delete on a single object;
	 * iteration and read codes follow up to 1208. Nothing is assigned from 1209 to 1399.
	 */
	public static final int KPS_OBJECT_READ = 1200;
	public static final int KPS_OBJECT_WRITE = 1201;
    public static final int KPS_OBJECT_UPDATE = 1202;
    public static final int KPS_OBJECT_DELETE = 1203;
    public static final int KPS_ITERATOR_START = 1204;
    public static final int KPS_ITERATOR_NEXT = 1205;
    public static final int KPS_QUERY_READ = 1206;
    public static final int KPS_STORE_READ = 1207;
    public static final int KPS_MODEL_READ = 1208;

	/**
	 * Topology codes come in groups of three per target, in the order added, removed, modified:
	 * host 1400 to 1402, group 1403 to 1405 and server 1406 to 1408. The ID change and group lock
	 * and unlock codes follow at 1409 to 1411.
	 */
	public static final int TOPOLOGY_HOST_ADDED = 1400;
    public static final int TOPOLOGY_HOST_REMOVED = 1401;
    public static final int TOPOLOGY_HOST_MODIFIED = 1402;
    public static final int TOPOLOGY_GROUP_ADDED = 1403;
    public static final int TOPOLOGY_GROUP_REMOVED = 1404;
    public static final int TOPOLOGY_GROUP_MODIFIED = 1405;
    public static final int TOPOLOGY_SERVER_ADDED = 1406;
    public static final int TOPOLOGY_SERVER_REMOVED = 1407;
    public static final int TOPOLOGY_SERVER_MODIFIED = 1408;
    public static final int TOPOLOGY_ID_MODIFIED = 1409;
    public static final int TOPOLOGY_GROUP_LOCKED = 1410;
    public static final int TOPOLOGY_GROUP_UNLOCKED = 1411;
    
    /**
     * User store codes split by target: admin 1600 to 1604, user 1605 to 1608 and password policy
     * 1609 to 1611.
     */
    public static final int USERSTORE_ADMIN_CREATED = 1600;
    public static final int USERSTORE_ADMIN_MODIFIED = 1601;
    public static final int USERSTORE_ADMIN_PASSWORD_MODIFIED = 1602;
    public static final int USERSTORE_ADMIN_REMOVED = 1603;
    public static final int USERSTORE_ADMIN_ROLE_REMOVED = 1604;
    public static final int USERSTORE_USER_CREATED = 1605;
    public static final int USERSTORE_USER_MODIFIED = 1606;
    public static final int USERSTORE_USER_PASSWORD_MODIFIED = 1607;
    public static final int USERSTORE_USER_REMOVED = 1608;
    public static final int USERSTORE_PASSWORDPOLICY_CREATED = 1609;
    public static final int USERSTORE_PASSWORDPOLICY_MODIFIED = 1610;
    public static final int USERSTORE_PASSWORDPOLICY_REMOVED = 1611;

    /**
     * Analytics codes occupy 1800 to 1803.
     */
    public static final int ANALYTICS_REPORT_CREATED = 1800;
    public static final int ANALYTICS_REPORT_DELETED = 1801;
    public static final int ANALYTICS_REPORT_GENERATED = 1802;
    public static final int ANALYTICS_AUDIT_READ = 1803;
    
    /**
     * Each SENT code is followed by its SEND_FAILED code (2000/2001, 2002/2003, 2004/2005), so in
     * this block every failure code is its success code plus one.
     */
    public static final int API_PUBLISH_REQUEST_SENT = 2000;
    public static final int API_PUBLISH_REQUEST_SEND_FAILED = 2001;
    public static final int API_PUBLISH_APPROVE_SENT = 2002;
    public static final int API_PUBLISH_APPROVE_SEND_FAILED = 2003;
    public static final int API_PUBLISH_REJECT_SENT = 2004;
    public static final int API_PUBLISH_REJECT_SEND_FAILED = 2005;
    
}// EventIds
