/*
 * Shared names of the database tables. Each audit and metrics table name is built by adding a stem
 * to a base name. For example, LOG_POINTS_TABLE is "audit_" + "log_points" = "audit_log_points",
 * and ALERTS_TABLE is "metrics_alerts".
 */
package com.fenlefen.common.db;

public interface DbNames
{
  public static final String STEM_METRICS = "metrics_";
  public static final String STEM_AUDIT = "audit_";
  public static final String LOG_POINTS = "log_points";
  public static final String LOG_SIGN = "log_sign";
  public static final String PAYLOAD = "message_payload";
  public static final String ALERTS = "alerts";
  public static final String DATA = "data";
  
  
  /**
   * Derived names are compile-time constants, so changing a stem renames every table built from
   * it.
   */
  public static final String LOG_POINTS_TABLE = STEM_AUDIT + LOG_POINTS;
  public static final String MESSAGE_PAYLOAD_TABLE = STEM_AUDIT + PAYLOAD;
  public static final String LOG_SIGN_TABLE = STEM_AUDIT + LOG_SIGN;
  public static final String ALERTS_TABLE = STEM_METRICS + ALERTS;

  // Metric tables.
  public static final String METRICS_DATA_TABLE = STEM_METRICS + DATA;
  /**
   * From here on, the metric tables use plain names with no stem.
   */
  public static final String PERSISTENT_STAT_TARGETS_TABLE = "metric_groups";
  public static final String METRIC_GROUP_TYPES_TABLE = "metric_group_types";
  public static final String METRIC_TYPES_TABLE = "metric_types";
  public static final String PROCESS_IDS_TABLE = "processes";
  public static final String PROCESS_GROUPS_TABLE = "process_groups";
  public static final String TRANSACTION_DATA_TABLE = "transaction_data";
  public static final String METRIC_GROUP_TYPES_MAP_TABLE = "metric_group_types_map";
  public static final String TIME_WINDOW_TYPES_TABLE = "time_window_types";

}
