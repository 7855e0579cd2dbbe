/*
 * Table names for the reporting database, built from two prefixes. Audit tables start with
 * "audit_", so LOG_POINTS_TABLE resolves to "audit_log_points". Metrics tables start with
 * "metrics_", so METRICS_DATA_TABLE is "metrics_data". The remaining names carry no prefix. As
 * interface fields, all of these constants are implicitly public, static and final.
 */
package com.fenlefen.common.db;

/**
 * Stores the names attributed to the tables in a reporting db
 *
 */
public interface DbNames
{
	static final String STEM_METRICS = "metrics_";
	static final String STEM_AUDIT = "audit_";
	static final String LOG_POINTS = "log_points";
	static final String LOG_SIGN = "log_sign";
	static final String PAYLOAD = "message_payload";
	static final String ALERTS = "alerts";
	static final String DATA = "data";
	
	// tables
	static final String LOG_POINTS_TABLE = STEM_AUDIT+"log_points";
	static final String MESSAGE_PAYLOAD_TABLE = STEM_AUDIT+"message_payload";
	static final String LOG_SIGN_TABLE = STEM_AUDIT+"log_sign";
	static final String ALERTS_TABLE = STEM_METRICS+"alerts";
	static final String METRICS_DATA_TABLE = STEM_METRICS+"data";
	static final String PERSISTENT_STAT_TARGETS_TABLE = "metric_groups";
	static final String METRIC_GROUP_TYPES_TABLE = "metric_group_types";
	static final String METRIC_TYPES_TABLE = "metric_types";
	static final String PROCESS_IDS_TABLE = "processes";
	static final String PROCESS_GROUPS_TABLE = "process_groups";
	static final String TRANSACTION_DATA_TABLE = "transaction_data";
	static final String METRIC_GROUP_TYPES_MAP_TABLE = "metric_group_types_map";	
}
