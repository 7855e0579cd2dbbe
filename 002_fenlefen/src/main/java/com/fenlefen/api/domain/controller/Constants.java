/*
 * Holds file names, directories and router API paths shared by the domain controllers; the
 * directory constants are built once, when the class loads, from the VDISTDIR location.
 */
package com.fenlefen.api.domain.controller;

import com.fenlefen.common.Config;

import java.io.File;

public class Constants {

	public static final String CONF_DIR = Config.getVDir("VDISTDIR") + File.separator + "conf";

	public static final String ADMINUSERS_JSON = "adminUsers.json";
	public static final String ADMINUSERS_API_URI = "api/adminusers";

	public static final String GROUPS_DIR = Config.getVDir("VDISTDIR") + File.separator + "groups";

	public static final String DOMAIN_TOPOLOGY_JSON = "topology.json";
	public static final String DOMAIN_STATUS_JSON = "domainStatus.json";

	/**
	 * Joins the groups directory with domainStatus.json, giving VDISTDIR/groups/domainStatus.json
	 * with the platform separator.
	 */
	public static final String DOMAIN_STATUS_AB_FILE = GROUPS_DIR + File.separator + DOMAIN_STATUS_JSON;

	public static final String DOMAINAUDIT_EVENTS_API = "api/domainaudit/events";
	public static final String DOMAINAUDIT_SETTINGS_API = "api/domainaudit/settings";
	/**
	 * Resolves to api/domainaudit/events/refresh.
	 */
	public static final String DOMAINAUDIT_EVENTS_REFRESH_INSTANCE_API = DOMAINAUDIT_EVENTS_API + "/refresh";
	
	/**
	 * Rest API path for the domain audit log rolling action.
	 */
	public static final String DOMAINAUDIT_FORCEROLL_LOG_FILE = "api/domainaudit/log/reset";
	public static final String DOMAINAUDIT_SETTINGS_REFRESH_INSTANCE_API = DOMAINAUDIT_SETTINGS_API + "/refresh";

	/**
	 * Nested under the admin users path, so it resolves to api/adminusers/advisorybanner.
	 */
	public static final String ADVISORY_BANNER_INSTANCE_API = ADMINUSERS_API_URI + "/advisorybanner";
}
