/*
 * Builds Cayenne SQLTemplate queries that aggregate rows of the metrics_data table over a time
 * range for one level of a custom report. The constructor resolves the report from the request
 * parameters, loads the metric list for the report's group type, and derives the time span, band
 * and window. Subclasses supply the metric columns, the date-interval select and group-by
 * fragments, and the time window name. getTemplate fills the placeholders of METRIC_SERVICES_SQL
 * with those fragments and with the group-type, parent-level and condition filters, then binds the
 * parameter values and passes itself to QueryBuilder.bind as the IQuerySource. The read-only
 * object context and root data map are static and are overwritten by every new instance, so
 * timeWindowExists runs against whichever runtime was constructed last.
 */
package com.fenlefen.api.reports.metrics.db;

import com.fenlefen.api.common.ISODate;
import com.fenlefen.api.common.TimeSpan;
import com.fenlefen.api.reports.audit.db.IQuerySource;
import com.fenlefen.api.reports.audit.db.QueryBuilder;
import com.fenlefen.api.reports.audit.model.Condition;
import com.fenlefen.api.reports.audit.model.ConditionGroup;
import com.fenlefen.api.reports.metrics.model.CustomReport;
import com.fenlefen.api.reports.metrics.model.CustomReportCache;
import com.fenlefen.api.reports.metrics.model.Level;
import com.fenlefen.api.reports.metrics.model.MetricField;
import com.fenlefen.api.reports.metrics.model.Report;
import com.fenlefen.api.reports.metrics.model.ReportCache;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.util.WildcardedString;
import com.fenlefen.reporting.CayenneRuntime;
import com.fenlefen.reporting.rtm.api.MetricGroupType;
import com.fenlefen.reporting.rtm.api.MetricType;
import com.fenlefen.trace.Trace;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.cayenne.CayenneRuntimeException;
import org.apache.cayenne.DataRow;
import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.map.DataMap;
import org.apache.cayenne.query.SQLTemplate;

/**
 * Abstract base class for a range of metrics data queries. Takes care of pulling
 * together configuration information for a query and produces a Cayenne
 * {@link SQLTemplate} query. The base class contains the basic query elements,
 * with selection criteria added by subclasses, yielding the final query.
 * <p>
 * Each subclass supplies the parts of a query against the metrics database
 * that select a subset of the available metrics/measurements. The
 * {@link #getTemplate} method may be overridden to modify the query, if
 * necessary. To this end, the base class creates the basic query.
 *
 */
public abstract class MetricsReportBase implements IQuerySource {

    /**
     * Describes how one metric column is aggregated in a query and how it is exposed as a report
     * field; instances are built in getMetricList and cached per metric group type.
     */
    static class MetricInfo {

        /**
         * SQL aggregate function applied to the metric: SUM, MIN or MAX as created in
         * getMetricList.
         */
        String aggregateName;
        /**
         * Result type name for the aggregated column; getMetricList always sets "int".
         */
        String aggregateType;

        String metricName;
        /**
         * Name under which the aggregated value is reported, such as "totalRequestCount" for a
         * summed metric named "requestCount"; getFields pairs it with metricName.
         */
        String aggregatedMetricName;
        /**
         * SQL literal text to use when no value exists: "0" for SUM and plain MAX entries, "NULL"
         * for MIN and average entries.
         */
        String aggregateDefaultValue;
        /**
         * getMetricList passes true for every entry it builds.
         */
        boolean isSummaryField;

        /**
         * Stores the arguments unchanged; the parameter order (aggregate, type, default, metric
         * name, aggregated name, summary flag) differs from the field declaration order, so
         * callers must follow the parameter list.
         */
        MetricInfo(String aggreateName, String aggregateType, String aggregateDefaultValue, String metricName, String aggreatgedMetricName, boolean isSummaryField) {

            this.aggregateName = aggreateName;
            this.aggregateType = aggregateType;
            this.metricName = metricName;
            this.aggregatedMetricName = aggreatgedMetricName;
            this.aggregateDefaultValue = aggregateDefaultValue;
            this.isSummaryField = isSummaryField;
        }
    }

    // these are shared by all report instances and replaced by each new one,
    // access and use them sparingly!
    protected static ObjectContext rOnlyCayenneObjectContext = null;
    /**
     * Data map handed to every SQLTemplate; it is set by the constructor and stays null until the
     * first instance exists, which timeWindowExists relies on.
     */
    private static DataMap rootMap = null;

    /** the cayenne runtime for reads from the metrics database */
    protected final CayenneRuntime cayenneRuntime;
    /**
     * Set in the constructor from the "id" request parameter; it is never null once construction
     * succeeds.
     */
    protected CustomReport customReport;
    /**
     * Zero-based index of the report level being queried, parsed from the "level" request
     * parameter; level 0 has no parent-level filter, and higher levels filter by the group-by
     * values of the level above.
     */
    protected final int customReportLevelNum;
    /* the name of the Metric group type to report on. */
    protected String metricGroupTypeName;

    /**
     * Level at customReportLevelNum; its condition groups feed the query filter and the bound
     * condition parameters.
     */
    protected final Level customReportLevel;
    /** list of metrics to report on. */
    protected final List<MetricInfo> metrics;

    /** cached result of isServiceWithServiceUsagePerClient(): -1 not yet computed, 0 false, 1 true */
    protected int isServiceWithServiceUsagePerClient = -1;

    /**
     * Raw request parameters. The code reads "id", "level", "from" and "to", and for levels above
     * 0 it reads one entry per group-by name of the parent level, such as "INSTANCENAME".
     */
    protected final Map<String, String> query;

    /**
     * The time span information counted by the metrics queries. This
     * information is derived from the {@link #startTime} and the
     * {@link #endTime} instead of requiring these date values to be recomputed
     * for each query.
     */
    protected final TimeSpan span;

    /** query start time */

    protected Date startTime;
    /** query end time */
    protected Date endTime;
    /** query time band */
    protected String timeBand;
    /** one hour metrics time window */
    protected String timeWindow = "1-hour";

    /** metrics time window Sql */

    private static String METRIC_TIMEWINDOW_SQL =
            "\n" +
                    "SELECT DISTINCT\n" +
                    "    MD.TimeWindowTypeID \n" +
                    "FROM \n" +
                    "    metrics_data MD \n" +
                    "WHERE \n" +
                    "    MD.MetricTimestamp BETWEEN #bind($startTime 'TIMESTAMP') AND #bind($endTime 'TIMESTAMP') \n" +
                    "    AND MD.TimeWindowTypeID = (SELECT ID FROM time_window_types WHERE Name = #bind($timeWindow 'VARCHAR'))";

    /** Standard metrics database query generation */
    private static String METRIC_SERVICES_SQL =
            "\n" +
                    "SELECT \n" +
                    "${date.interval.select}, \n" +
                    "${metrics.select} \n" +
                    "FROM \n" +
                    "    metrics_data MD\n" +
                    "INNER JOIN \n" +
                    "    metric_groups MG ON MG.ID = MD.MetricGroupID \n" +
                    "INNER JOIN \n" +
                    "    processes P ON P.ID = MG.ProcessID \n" +
                    "INNER JOIN \n" +
                    "    process_groups PG ON PG.ID = P.GroupID \n" +
                    "INNER JOIN \n" +
                    "    metric_group_types GT ON GT.ID = MG.MetricGroupTypeID \n" +
                    "INNER JOIN \n" +
                    "    metric_types MT ON MT.ID = MD.MetricTypeID \n" +
                    "${additional.join} \n" +
                    "WHERE \n" +
                    "    MD.MetricTimestamp BETWEEN #bind($startTime 'TIMESTAMP') AND #bind($endTime 'TIMESTAMP') \n" +
                    "${services.filter} \n" +
                    "${groupname.filter} \n" +
                    "${query.filter} \n" +
                    "    AND MD.TimeWindowTypeID = (SELECT ID FROM time_window_types WHERE Name = #bind($timeWindow 'VARCHAR')) \n" +
                    "GROUP BY \n" +
                    "${date.interval.groupby} ";

    /**
     * Maps each group-by or condition name to the SQL column expression that holds it in
     * METRIC_SERVICES_SQL. SERVICENAME, CLIENTNAME and HOSTNAME all resolve to the metric group
     * name MG.Name.
     */
    protected static final Map<String, String> GROUPBY_Name_Map = new HashMap<String, String>();

    static {
        GROUPBY_Name_Map.put("INSTANCENAME", "P.Name");
        GROUPBY_Name_Map.put("GROUPNAME", "PG.Name");
        GROUPBY_Name_Map.put("SERVICENAME", "MG.Name");
        GROUPBY_Name_Map.put("CLIENTNAME", "MG.Name");
        GROUPBY_Name_Map.put("HOSTNAME", "MG.Name");
        // The nested CONCAT calls produce "GT.Name (MG.Name)", so a protocol is shown with its
        // group type name and the metric group name in brackets.
        GROUPBY_Name_Map.put("PROTOCOLNAME", "CONCAT(CONCAT(CONCAT(GT.Name,' ('),MG.Name),')')");
    }

    /**
     * Variant used when the report involves client names: SERVICENAME then resolves to MG2.Name,
     * the parent metric group added by buildAdditionalJoin, while CLIENTNAME stays on MG.Name.
     */
    protected static final Map<String, String> CLIENTSERVICE_GROUPBY_Name_Map = new HashMap<String, String>();

    static {
        CLIENTSERVICE_GROUPBY_Name_Map.put("INSTANCENAME", "P.Name");
        CLIENTSERVICE_GROUPBY_Name_Map.put("GROUPNAME", "PG.Name");
        CLIENTSERVICE_GROUPBY_Name_Map.put("SERVICENAME", "MG2.Name");
        CLIENTSERVICE_GROUPBY_Name_Map.put("CLIENTNAME", "MG.Name");
        CLIENTSERVICE_GROUPBY_Name_Map.put("HOSTNAME", "MG.Name");
        CLIENTSERVICE_GROUPBY_Name_Map.put("PROTOCOLNAME", "CONCAT(CONCAT(CONCAT(GT.Name,' ('),MG.Name),')')");
    }

    /**
     * Per-database SELECT fragments that bucket rows by date, hour and minute. Each #result
     * directive gives the column expression, its Java type and its result label (MetricDate,
     * MetricHour, TimeInterval). Keys are database product names, and any change here must be
     * mirrored in MINUTE_INTERVAL_GROUPBY_SQL_Map, whose expressions must match.
     */
    protected static final Map<String, String> MINUTE_INTERVAL_SELECT_SQL_Map = new HashMap<String, String>();

    static {
        MINUTE_INTERVAL_SELECT_SQL_Map.put("DB2",
                "\n" +
                        "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
                        "    #result('HOUR(MD.MetricTimestamp)' 'int' 'MetricHour'), \n" +
                        "    #result('MINUTE(MD.MetricTimestamp)' 'int' 'TimeInterval') ");
        MINUTE_INTERVAL_SELECT_SQL_Map.put("MySQL",
                "\n" +
                        "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
                        "    #result('HOUR(MD.MetricTimestamp)' 'int' 'MetricHour'), \n" +
                        "    #result('MINUTE(MD.MetricTimestamp)' 'int' 'TimeInterval') ");
        MINUTE_INTERVAL_SELECT_SQL_Map.put("Oracle",
                "\n" +
                        "    #result(\"TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD')\" 'Timestamp' 'MetricDate'), \n" +
                        "    #result(\"TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'HH24'))\" 'int' 'MetricHour'), \n" +
                        "    #result(\"TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'MI'))\" 'int' 'TimeInterval') ");
        MINUTE_INTERVAL_SELECT_SQL_Map.put("Microsoft SQL Server",
                "\n" +
                        "    #result(\"DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp))\" 'Timestamp' 'MetricDate'), \n" +
                        "    #result(\"DATEPART(hh, MD.MetricTimestamp)\" 'int' 'MetricHour'), \n" +
                        "    #result(\"DATEPART(mi, MD.MetricTimestamp)\" 'int' 'TimeInterval') ");
    }

    /**
     * Like MINUTE_INTERVAL_SELECT_SQL_Map, but the minute is rounded up to a multiple of five.
     * Where integer division truncates, as in DB2 and SQL Server, minute 7 gives ((7+4)/5)*5 = 2*5
     * = 10, minute 0 stays 0, and minute 56 gives 60.
     */
    protected static final Map<String, String> MINUTE_FROM_SECONDS_INTERVAL_SELECT_SQL_Map = new HashMap<String, String>();

    static {
        MINUTE_FROM_SECONDS_INTERVAL_SELECT_SQL_Map.put("DB2",
                "\n" +
                        "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
                        "    #result('HOUR(MD.MetricTimestamp)' 'int' 'MetricHour'), \n" +
                        "    #result('((MINUTE(MD.MetricTimestamp)+4)/5)*5' 'int' 'TimeInterval') ");
        MINUTE_FROM_SECONDS_INTERVAL_SELECT_SQL_Map.put("MySQL",
                "\n" +
                        "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
                        "    #result('HOUR(MD.MetricTimestamp)' 'int' 'MetricHour'), \n" +
                        "    #result('((MINUTE(MD.MetricTimestamp)+4)/5)*5' 'int' 'TimeInterval') ");
        MINUTE_FROM_SECONDS_INTERVAL_SELECT_SQL_Map.put("Oracle",
                "\n" +
                        "    #result(\"TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD')\" 'Timestamp' 'MetricDate'), \n" +
                        "    #result(\"TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'HH24'))\" 'int' 'MetricHour'), \n" +
                        "    #result(\"((TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'MI'))+4)/5)*5\" 'int' 'TimeInterval') ");
        MINUTE_FROM_SECONDS_INTERVAL_SELECT_SQL_Map.put("Microsoft SQL Server",
                "\n" +
                        "    #result(\"DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp))\" 'Timestamp' 'MetricDate'), \n" +
                        "    #result(\"DATEPART(hh, MD.MetricTimestamp)\" 'int' 'MetricHour'), \n" +
                        "    #result(\"((DATEPART(mi, MD.MetricTimestamp)+4)/5)*5\" 'int' 'TimeInterval') ");
    }

    /**
     * GROUP BY counterparts of MINUTE_INTERVAL_SELECT_SQL_Map. They repeat the same date, hour and
     * minute expressions so that every selected non-aggregate column is grouped.
     */
    protected static final Map<String, String> MINUTE_INTERVAL_GROUPBY_SQL_Map = new HashMap<String, String>();

    static {
        MINUTE_INTERVAL_GROUPBY_SQL_Map.put("DB2",
                "\n" +
                        "    DATE(MD.MetricTimestamp), \n" +
                        "    HOUR(MD.MetricTimestamp), \n" +
                        "    MINUTE(MD.MetricTimestamp) ");
        MINUTE_INTERVAL_GROUPBY_SQL_Map.put("MySQL",
                "\n" +
                        "    DATE(MD.MetricTimestamp), \n" +
                        "    HOUR(MD.MetricTimestamp), \n" +
                        "    MINUTE(MD.MetricTimestamp) ");
        MINUTE_INTERVAL_GROUPBY_SQL_Map.put("Oracle",
                "\n" +
                        "    TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD'), \n" +
                        "    TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'HH24')), \n" +
                        "    TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'MI')) ");
        MINUTE_INTERVAL_GROUPBY_SQL_Map.put("Microsoft SQL Server",
                "\n" +
                        "    DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp)), \n" +
                        "    DATEPART(hh, MD.MetricTimestamp), \n" +
                        "    DATEPART(mi, MD.MetricTimestamp) ");
    }

    /**
     * GROUP BY counterparts of the rounded-minute select. The rounding expression must be
     * identical to the selected one so that rows collapse into the same five-minute bucket they
     * are reported under.
     */
    protected static final Map<String, String> MINUTE_FROM_SECONDS_INTERVAL_GROUPBY_SQL_Map = new HashMap<String, String>();

    static {
        MINUTE_FROM_SECONDS_INTERVAL_GROUPBY_SQL_Map.put("DB2",
                "\n" +
                        "    DATE(MD.MetricTimestamp), \n" +
                        "    HOUR(MD.MetricTimestamp), \n" +
                        "    ((MINUTE(MD.MetricTimestamp)+4)/5)*5 ");
        MINUTE_FROM_SECONDS_INTERVAL_GROUPBY_SQL_Map.put("MySQL",
                "\n" +
                        "    DATE(MD.MetricTimestamp), \n" +
                        "    HOUR(MD.MetricTimestamp), \n" +
                        "    ((MINUTE(MD.MetricTimestamp)+4)/5)*5 ");
        MINUTE_FROM_SECONDS_INTERVAL_GROUPBY_SQL_Map.put("Oracle",
                "\n" +
                        "    TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD'), \n" +
                        "    TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'HH24')), \n" +
                        "    ((TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'MI'))+4)/5)*5 ");
        MINUTE_FROM_SECONDS_INTERVAL_GROUPBY_SQL_Map.put("Microsoft SQL Server",
                "\n" +
                        "    DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp)), \n" +
                        "    DATEPART(hh, MD.MetricTimestamp), \n" +
                        "    ((DATEPART(mi, MD.MetricTimestamp)+4)/5)*5 ");
    }

    /**
     * Hourly buckets: the date plus the hour of day, reported as TimeInterval.
     */
    protected static final Map<String, String> HOUR_INTERVAL_SELECT_SQL_Map = new HashMap<String, String>();

    static {
        HOUR_INTERVAL_SELECT_SQL_Map.put("DB2",
                "\n" +
                        "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
                        "    #result('HOUR(MD.MetricTimestamp)' 'int' 'TimeInterval') ");
        HOUR_INTERVAL_SELECT_SQL_Map.put("MySQL",
                "\n" +
                        "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
                        "    #result('HOUR(MD.MetricTimestamp)' 'int' 'TimeInterval') ");
        HOUR_INTERVAL_SELECT_SQL_Map.put("Oracle",
                "\n" +
                        "    #result(\"TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD')\" 'Timestamp' 'MetricDate'), \n" +
                        "    #result(\"TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'HH24'))\" 'int' 'TimeInterval') ");
        HOUR_INTERVAL_SELECT_SQL_Map.put("Microsoft SQL Server",
                "\n" +
                        "    #result(\"DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp))\" 'Timestamp' 'MetricDate'), \n" +
                        "    #result(\"DATEPART(hh, MD.MetricTimestamp)\" 'int' 'TimeInterval') ");
    }

    /**
     * GROUP BY counterparts of HOUR_INTERVAL_SELECT_SQL_Map; the expressions must match it entry
     * for entry.
     */
    protected static final Map<String, String> HOUR_INTERVAL_GROUPBY_SQL_Map = new HashMap<String, String>();

    static {
        HOUR_INTERVAL_GROUPBY_SQL_Map.put("DB2",
                "\n" +
                        "    DATE(MD.MetricTimestamp), \n" +
                        "    HOUR(MD.MetricTimestamp) ");
        HOUR_INTERVAL_GROUPBY_SQL_Map.put("MySQL",
                "\n" +
                        "    DATE(MD.MetricTimestamp), \n" +
                        "    HOUR(MD.MetricTimestamp) ");
        HOUR_INTERVAL_GROUPBY_SQL_Map.put("Oracle",
                "\n" +
                        "    TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD'), \n" +
                        "    TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'HH24')) ");
        HOUR_INTERVAL_GROUPBY_SQL_Map.put("Microsoft SQL Server", "\n" +
                "    DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp)), \n" +
                "    DATEPART(hh, MD.MetricTimestamp) ");
    }

    /**
     * Daily buckets: the date plus the day of the year (1 to 366), reported as TimeInterval.
     */
    protected static final Map<String, String> DAY_INTERVAL_SELECT_SQL_Map = new HashMap<String, String>();

    static {
        DAY_INTERVAL_SELECT_SQL_Map.put("DB2",
                "\n" +
                        "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
                        "    #result('DAYOFYEAR(MD.MetricTimestamp)' 'int' 'TimeInterval') ");
        DAY_INTERVAL_SELECT_SQL_Map.put("MySQL",
                "\n" +
                        "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
                        "    #result('DAYOFYEAR(MD.MetricTimestamp)' 'int' 'TimeInterval') ");
        DAY_INTERVAL_SELECT_SQL_Map.put("Oracle",
                "\n" +
                        "    #result(\"TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD')\" 'Timestamp' 'MetricDate'), \n" +
                        "    #result(\"TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'DDD'))\" 'int' 'TimeInterval') ");
        DAY_INTERVAL_SELECT_SQL_Map.put("Microsoft SQL Server",
                "\n" +
                        "    #result(\"DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp))\" 'Timestamp' 'MetricDate'), \n" +
                        "    #result(\"DATEPART(dy, MD.MetricTimestamp)\" 'int' 'TimeInterval') ");
    }

    /**
     * GROUP BY counterparts of DAY_INTERVAL_SELECT_SQL_Map, with matching expressions per
     * database.
     */
    protected static final Map<String, String> DAY_INTERVAL_GROUPBY_SQL_Map = new HashMap<String, String>();

    static {
        DAY_INTERVAL_GROUPBY_SQL_Map.put("DB2",
                "\n" +
                        "    DATE(MD.MetricTimestamp), \n" +
                        "    DAYOFYEAR(MD.MetricTimestamp) ");
        DAY_INTERVAL_GROUPBY_SQL_Map.put("MySQL",
                "\n" +
                        "    DATE(MD.MetricTimestamp), \n" +
                        "    DAYOFYEAR(MD.MetricTimestamp) ");
        DAY_INTERVAL_GROUPBY_SQL_Map.put("Oracle",
                "\n" +
                        "    TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD'), \n" +
                        "    TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'DDD')) ");
        DAY_INTERVAL_GROUPBY_SQL_Map.put("Microsoft SQL Server",
                "\n" +
                        "    DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp)), \n" +
                        "    DATEPART(dy, MD.MetricTimestamp) ");
    }

    /**
     * Weekly buckets: the date plus a year-and-week number built with each database's own week
     * function.
     */
    protected static final Map<String, String> WEEK_INTERVAL_SELECT_SQL_Map = new HashMap<String, String>();

    static {
        WEEK_INTERVAL_SELECT_SQL_Map.put("DB2",
                "\n" +
                        "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
                        "    #result('CAST(YEAR(MD.MetricTimestamp) AS CHAR(4)) CONCAT CAST(WEEK_ISO(MD.MetricTimestamp) AS CHAR(2))' 'int' 'TimeInterval') ");
        WEEK_INTERVAL_SELECT_SQL_Map.put("MySQL",
                "\n" +
                        "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
                        "    #result('YEARWEEK(MD.MetricTimestamp)' 'int' 'TimeInterval') ");
        WEEK_INTERVAL_SELECT_SQL_Map.put("Oracle",
                "\n" +
                        "    #result(\"TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD')\" 'Timestamp' 'MetricDate'), \n" +
                        "    #result(\"TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'YYYYWW'))\" 'int' 'MetricHour') ");
        WEEK_INTERVAL_SELECT_SQL_Map.put("Microsoft SQL Server",
                "\n" +
                        "    #result(\"DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp))\" 'Timestamp' 'MetricDate'), \n" +
                        "    #result(\"CAST(CONCAT(DATEPART(yy, MD.MetricTimestamp),DATEPART(ww, MD.MetricTimestamp)) AS int)\" 'int' 'TimeInterval') ");
    }

    /**
     * GROUP BY counterparts of WEEK_INTERVAL_SELECT_SQL_Map; both maps are keyed by the same
     * product names.
     */
    protected static final Map<String, String> WEEK_INTERVAL_GROUPBY_SQL_Map = new HashMap<String, String>();

    static {
        WEEK_INTERVAL_GROUPBY_SQL_Map.put("DB2",
                "\n" +
                        "    DATE(MD.MetricTimestamp), \n" +
                        "    CAST(YEAR(MD.MetricTimestamp) AS CHAR(4)) CONCAT CAST(WEEK_ISO(MD.MetricTimestamp) AS CHAR(2)) ");
        WEEK_INTERVAL_GROUPBY_SQL_Map.put("MySQL",
                "\n" +
                        "    DATE(MD.MetricTimestamp), \n" +
                        "    YEARWEEK(md.MetricTimestamp, 5) ");
        WEEK_INTERVAL_GROUPBY_SQL_Map.put("Oracle",
                "\n" +
                        "    TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD'), \n" +
                        "    TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'YYYYWW')) ");
        WEEK_INTERVAL_GROUPBY_SQL_Map.put("Microsoft SQL Server",
                "\n" +
                        "    DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp)), \n" +
                        "    CAST(CONCAT(DATEPART(yy, MD.MetricTimestamp),DATEPART(ww, MD.MetricTimestamp)) AS int) ");
    }

    /**
     * Metric lists per group type name, shared by all instances through a synchronized map;
     * getMetricList stores only non-empty lists, so an unknown type is looked up again on each
     * call.
     */
    static Map<String, List<MetricInfo>> metricsInfoCache = Collections.synchronizedMap(new HashMap<String, List<MetricInfo>>());

    /**
     * Creates a template metrics database query.
     *
     * @throws IllegalArgumentException
     */
    protected MetricsReportBase(CayenneRuntime runtime, Map<String, String> query) throws ParseException {

        // Each new instance replaces the shared static context and data map below, so the last
        // constructed runtime is the one used by timeWindowExists.
        this.cayenneRuntime = runtime;
        this.query = query;
        rOnlyCayenneObjectContext = cayenneRuntime.getSharedROnlyObjectContext();
        rootMap = cayenneRuntime.getRootDataMap();
        customReport = null;
        // The report id is looked up first among custom reports and then among scheduled reports,
        // whose custom report is used; an id found in neither throws IllegalArgumentException.
        if (query.containsKey("id")) {
            customReport = CustomReportCache.getInstance().get(query.get("id"));
            if (customReport == null) {
                Report scheduledReport = ReportCache.getInstance().get(query.get("id"));
                if (scheduledReport == null) {
                    throw new IllegalArgumentException("Unknown report: " + query.get("id"));
                }
                customReport = scheduledReport.getCustomReport();
            }
        }
        // Reached with a null report only when the "id" parameter is absent.
        if (customReport == null) {
            throw new IllegalArgumentException("Unknown scheduled report id: " + query.get("sid"));
        }
        // A missing or non-numeric "level" makes parseInt throw NumberFormatException, and a level
        // past the report's last level makes get throw IndexOutOfBoundsException.
        this.customReportLevelNum = Integer.parseInt(query.get("level"));
        this.customReportLevel = customReport.getLevels().get(customReportLevelNum);
        this.metricGroupTypeName = customReport.getType();
        // An empty list means the registry does not know the group type or the type has no
        // metrics; construction then fails with IllegalArgumentException.
        this.metrics = getMetricList(metricGroupTypeName);
        if (metrics.size() == 0) {
            throw new IllegalArgumentException("Unknown metric group type: " + metricGroupTypeName);
        }
        this.startTime = new ISODate((String) query.get("from"));
        this.endTime = new ISODate((String) query.get("to"));
        // The span, its band and the window must be derived after startTime and endTime are set.
        // buildTimeWindow is a subclass method called during this constructor, so it runs before
        // any field initialisers or constructor code of the subclass.
        span = new TimeSpan(startTime, endTime);
        timeBand = span.getTimeBand();
        timeWindow = buildTimeWindow();
    }

    /**
     * Subclass implements this method to build a metrics {@code SELECT}
     * statement component consisting of elements (fields) to select from the
     * metrics data table.
     *
     * @return a string containing the metric portion of a {@code SQL SELECT}
     * statement.
     */
    abstract String buildMetricSelect();

    /**
     * Build TimeWindow value
     * @return time window string
     */
    abstract String buildTimeWindow();


    /**
     * Subclass implements this method to build the date interval portion of a
     * metrics {@code SELECT} statement. This {@code SQL} is generated to select the
     * date portion associated with a specific metric. The {@link #getTemplate}
     * method substitutes this string into the 'date.interval.select' variable.
     *
     * @return a string containing the date portion a {@code SQL SELECT} statement.
     */
    abstract String buildDateIntervalSelect() throws ParseException;

    /**
     * Subclass implements this method to build the date interval portion of a
     * metrics {@code GROUP BY} clause. This SQL is generated to group the
     * {@code SQL SELECT} by the date portion associated with a specific metric.
     * The {@link #getTemplate} method substitutes this string into the
     * 'date.interval.groupby' variable.
     *
     * @return a string containing the date portion a {@code SQL GROUP BY}
     * statement.
     */
    abstract String buildDateIntervalGroupBy() throws ParseException;

    /**
     * Subclass may override this method to build the metric group type name
     * filter component of a metrics {@code SQL} statement. This method is
     * invoked by the {@link #getTemplate} method and the resulting filter string
     * substituted into the 'groupname.filter' variable.
     * <p>
     * The default behavior is to match the metric group type name exactly, or
     * with {@code LIKE} for inbound protocols.
     *
     * @return a string containing the name portion of a {@code SQL WHERE}
     * statement.
     */
    protected String buildMetricGroupTypeNameFilter() {
        // InboundProtocol reports match every group type whose name starts with "InboundProtocol:"
        // using LIKE; the pattern comes from buildMetricGroupTypeNameParameter, and the two
        // methods must change together.
        if (metricGroupTypeName.equals("InboundProtocol")) {
            return "AND GT.Name LIKE #bind($metricGroupTypeName 'VARCHAR')";
        }

        return "AND GT.Name = #bind($metricGroupTypeName 'VARCHAR')";
    }

    /**
     * Subclass may override this method to build the parameter value for the
     * metric group type name in the metrics {@code SQL} statement. This
     * method is invoked by the {@link #getTemplate} method and the resulting
     * parameter string substituted into the 'metricGroupTypeName' variable.
     * <p>
     * The default behavior is to return the plain metric group type name, or a
     * {@code LIKE} pattern for inbound protocols.
     *
     * @return a string containing the parameter for a {@code SQL WHERE} statement.
     */
    protected String buildMetricGroupTypeNameParameter() {
        // For inbound protocols, returns the LIKE pattern "InboundProtocol:%"; otherwise returns
        // the exact name, which getTemplate may already have changed to "ServiceUsagePerClient".
        if (metricGroupTypeName.equals("InboundProtocol")) {
            return metricGroupTypeName + ":%";
        }
        return metricGroupTypeName;
    }

    /**
     * Subclass should override this method to add an additional join of
     * metric_groups table if required
     *
     * @return a string containing the additional join statement.
     */
    protected String buildAdditionalJoin() {
        // The self-join exposes each metric group's parent as MG2, which
        // CLIENTSERVICE_GROUPBY_Name_Map uses for SERVICENAME. A LEFT JOIN keeps groups that have
        // no parent, with null MG2 columns.
        if (isServiceWithServiceUsagePerClient()) {
            return "LEFT JOIN\n" +
                    "    metric_groups MG2 ON MG2.ID = MG.ParentId ";
        }
        return "";
    }

    /**
     * Restricts the rows to the entry chosen at the parent level: one equality per group-by name
     * of level customReportLevelNum - 1. For example, a parent grouped by INSTANCENAME and
     * GROUPNAME yields " AND P.Name = #bind($INSTANCENAME 'VARCHAR') AND PG.Name =
     * #bind($GROUPNAME 'VARCHAR')".
     */
    protected String buildLevel1Filters() {
        // Level 0 has no parent, so no filter is added.
        if (customReportLevelNum == 0) {
            return "";
        }
        String filter = "";
        Level level0 = customReport.getLevels().get(customReportLevelNum - 1);
        List<String> groupByNames0 = level0.getGroupBy();
        for (String groupByName : groupByNames0) {
            if (filter.length() > 0) {
                filter += " AND ";
            }
            String alias;
            // The column map must match the one used by getTemplate's QueryBuilder, so both choose
            // on the same cached flag.
            if (isServiceWithServiceUsagePerClient())
                alias = CLIENTSERVICE_GROUPBY_Name_Map.get(groupByName);
            else
                alias = GROUPBY_Name_Map.get(groupByName);

            filter += alias + " = ";
            // The bind name is the group-by name itself, which setLevel1Parameter uses as the
            // parameter key.
            filter += "#bind($" + groupByName + " 'VARCHAR')";
        }
        if (filter.length() > 0) {
            return " AND " + filter;
        }
        return "";
    }

    /**
     * Supplies values for the #bind names produced by buildLevel1Filters, taken from the request
     * parameter of the same name. It must only be called for levels above 0, because level 0 would
     * ask for index -1; getTemplate guards this.
     */
    protected void setLevel1Parameter(Map<String, Object> params) throws ParseException {
        Level level0 = customReport.getLevels().get(customReportLevelNum - 1);
        List<String> groupByNames0 = level0.getGroupBy();
        boolean found = false;
        for (String groupByName : groupByNames0) {
            // protocol metric group names carry the InboundProtocol: prefix
            if (groupByName.equals("PROTOCOLNAME")) {
                // The prefix makes the value equal to the stored metric group type name, matching
                // what getConditionValue does for PROTOCOLNAME conditions.
                params.put(groupByName, "InboundProtocol:" + query.get(groupByName));
            } else {
                params.put(groupByName, query.get(groupByName));
            }
            found = true;
        }
        // A parent level without any group-by entry cannot select a parent row, so this is
        // reported as a ParseException.
        if( !found ) {
            throw new ParseException("Missing level 0 group by parameter", 0);
        }
    }

    /**
     * Turns the condition groups of the current level into a WHERE fragment with the QueryBuilder;
     * an empty result adds no clause, otherwise the result is joined to the fixed conditions with
     * " AND ".
     */
    protected String buildQueryFilter(QueryBuilder queryBuilder) throws ParseException {
        String queryFilter = queryBuilder.build(customReportLevel.getConditionGroups());
        if (queryFilter.length() > 0) {
            return " AND " + queryFilter;
        }
        return "";
    }
    /**
     * Gets the metrics database query. This default implementation constructs a
     * basic metrics database query. A subclass may, if necessary, override this
     * method to selectively modify the query.
     *
     * @return a query constructed from the various elements configured to this query
     * @throws IllegalArgumentException
     */
    public SQLTemplate getTemplate() throws IllegalArgumentException, ParseException {

        // Any exception in the try block is passed to Trace.error and the method returns null, so
        // callers must handle a null template.
        SQLTemplate template = null;

        try {

            // The group type is switched before the builder methods below run, because
            // buildMetricGroupTypeNameFilter and buildMetricGroupTypeNameParameter read it. The
            // change stays on the instance for later calls.
            if (isServiceWithServiceUsagePerClient()) {
                metricGroupTypeName = "ServiceUsagePerClient";
            }

            // Every group-by and condition name is bound as VARCHAR.
            Map<String, Integer> javaSqlTypesMap = new HashMap<String, Integer>();
            javaSqlTypesMap.put("INSTANCENAME", java.sql.Types.VARCHAR);
            javaSqlTypesMap.put("GROUPNAME", java.sql.Types.VARCHAR);
            javaSqlTypesMap.put("SERVICENAME", java.sql.Types.VARCHAR);
            javaSqlTypesMap.put("CLIENTNAME", java.sql.Types.VARCHAR);
            javaSqlTypesMap.put("HOSTNAME", java.sql.Types.VARCHAR);
            javaSqlTypesMap.put("PROTOCOLNAME", java.sql.Types.VARCHAR);

            QueryBuilder queryBuilder;
            // The column map given to QueryBuilder must agree with buildLevel1Filters and
            // buildAdditionalJoin, since the MG2 alias exists only when the join is added.
            if (isServiceWithServiceUsagePerClient()) {
                queryBuilder = new QueryBuilder(javaSqlTypesMap, CLIENTSERVICE_GROUPBY_Name_Map);
            } else {
                queryBuilder = new QueryBuilder(javaSqlTypesMap, GROUPBY_Name_Map);
            }

            // Keys are the ${...} placeholder names in METRIC_SERVICES_SQL; each builder's text
            // replaces its placeholder before Cayenne sees the SQL, while the #bind values travel
            // separately in params.
            Map<String, Object> dictionary = new HashMap<String, Object>();

            dictionary.put("metrics.select", buildMetricSelect());
            dictionary.put("date.interval.select", buildDateIntervalSelect());
            dictionary.put("date.interval.groupby", buildDateIntervalGroupBy());
            dictionary.put("groupname.filter", buildMetricGroupTypeNameFilter());
            dictionary.put("additional.join", buildAdditionalJoin());
            dictionary.put("services.filter", buildLevel1Filters());
            dictionary.put("query.filter", buildQueryFilter(queryBuilder));
            WildcardedString sqlWild = new WildcardedString(METRIC_SERVICES_SQL);
            String sqlQuery = sqlWild.substitute(new Dictionary.MapAs(dictionary));
            // Values for the #bind directives: the group type name or pattern, the time range as
            // Timestamps, the time window name, and, for levels above 0, the parent-level group-by
            // values.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("metricGroupTypeName", buildMetricGroupTypeNameParameter());
            params.put("startTime", new Timestamp(startTime.getTime()));
            params.put("endTime", new Timestamp(endTime.getTime()));
            // buildTimeWindow is called again here rather than reusing the timeWindow field.
            params.put("timeWindow", buildTimeWindow());
            if (customReportLevelNum > 0) {
                setLevel1Parameter(params);
            }
            template = new SQLTemplate(rootMap, sqlQuery);
            template.setFetchingDataRows(true);
            // Adds the parameter values for the current level's conditions to params; this must
            // happen before setParameters, which receives the completed map as the single
            // parameter set.
            queryBuilder.bind(customReportLevel.getConditionGroups(), params, this);
            template.setParameters(new Map[]{params});

        } catch (Exception e) {
            Trace.error(e);
        }
        return template;

    } // getTemplate

    /**
     * Gets the value of a condition. Implements the {@link IQuerySource}
     * interface.
     *
     * @param conditionGroupNum the condition group number
     * @param conditionNum      the condition number
     * @param numConditions     total number of conditions
     * @param condition         the condition for which the value is to be obtained
     * @param javaSqlType       the java.sql.Types value for the condition
     * @return the value associated with the condition
     */
    @Override
    public String getConditionValue(int conditionGroupNum, int conditionNum, int numConditions, Condition condition, int javaSqlType) {
        // Protocol condition values are prefixed so they compare equal to the stored
        // "InboundProtocol:"-prefixed names; all other values pass through unchanged.
        if (condition.getName().equals("PROTOCOLNAME")) {
            return "InboundProtocol:" + condition.getValue();
        }
        return condition.getValue();
    }

    /**
     * Reports whether the report uses client names at the current level or any level above it, so
     * queries go against ServiceUsagePerClient groups with the parent-group join. The result is
     * computed once and cached in the -1/0/1 field.
     */
    protected boolean isServiceWithServiceUsagePerClient() {
        if (isServiceWithServiceUsagePerClient >= 0) return isServiceWithServiceUsagePerClient == 1;
        isServiceWithServiceUsagePerClient = 0;
        List<Level> levels = customReport.getLevels();
        boolean hasCLIENTNAME = false;
        boolean hasSERVICENAME = false;
        // Scans levels 0 through customReportLevelNum inclusive, stopping early if the report has
        // fewer levels, and checks both the condition groups and the group-by names of each.
        for (int i = 0; i < levels.size() && i <= customReportLevelNum; i++) {
            Level level = levels.get(i);
            List<ConditionGroup> conditionGroups = level.getConditionGroups();
            for (ConditionGroup conditionGroup : conditionGroups) {
                hasCLIENTNAME |= conditionGroup.hasCondition("CLIENTNAME");
                hasSERVICENAME |= conditionGroup.hasCondition("SERVICENAME");
            }
            List<String> groupBy = level.getGroupBy();
            hasCLIENTNAME |= groupBy.contains("CLIENTNAME");
            hasSERVICENAME |= groupBy.contains("SERVICENAME");
        }
        // Because of the trailing "|| hasCLIENTNAME", the result depends only on hasCLIENTNAME;
        // SERVICENAME alone leaves the flag at 0.
        if (hasCLIENTNAME && hasSERVICENAME || hasCLIENTNAME)
            isServiceWithServiceUsagePerClient = 1;
        return isServiceWithServiceUsagePerClient == 1;
    }

    /**
     * Builds one MetricInfo per aggregate for each metric type of the named group type, in the
     * order of the type's metric map. A missing registry throws a 503 WebApplicationException, and
     * an unknown type is traced and gives an empty list.
     */
    private static List<MetricInfo> getMetricList(String metricGroupTypeName) {
        if (metricsInfoCache.containsKey(metricGroupTypeName)) {
            return metricsInfoCache.get(metricGroupTypeName);
        }
        List<MetricInfo> list = new ArrayList<>();
        MetricGroupTypeRegistry registry = MetricGroupTypeRegistry.getInstance();
        if (registry == null) {
            throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
        }
        MetricGroupType type = registry.getMetricGroupType(metricGroupTypeName);
        if (type != null) {

            // Current-value metrics with these names are aggregated with MAX and named "maximum…"
            // instead of being summed and named "total…"; for example, "diskUsedPercent" becomes
            // "maximumDiskUsedPercent".
            List<String> forceMax = Arrays.asList("diskUsedPercent", "systemMemoryUsed", "systemMemoryTotal");

            Map<String, MetricType> mtypes = type.getMetricTypes();
            for (Map.Entry<String, MetricType> entry : mtypes.entrySet()) {
                MetricType metricType = entry.getValue();
                String metricName = metricType.getName();
                // The name must be non-empty, or substring throws; the capitalised name forms the
                // suffix of every aggregated name, so "requestCount" gives "totalRequestCount".
                String firstLetter = metricName.substring(0, 1).toUpperCase();
                String lastPart = metricName.substring(1);
                String aggregatedMetricName = "";

                if (metricType.getTrackCurrentValue()) {
                    aggregatedMetricName = "total" + firstLetter + lastPart;
                    if (!forceMax.contains(metricName)) {
                        list.add(new MetricInfo("SUM", "int", "0", metricName, aggregatedMetricName, true));
                    } else {
                        aggregatedMetricName = "maximum" + firstLetter + lastPart;
                        list.add(new MetricInfo("MAX", "int", "0", metricName, aggregatedMetricName, true));
                    }
                }

                // Minimum, maximum and average values are separate metric types with their own
                // names. Their aggregated names add a suffix to the base name, such as
                // "minimumRequestCountMin", while the entry's metricName is the min, max or
                // average type's own name.
                String minName = metricType.getMinName();
                String maxName = metricType.getMaxName();
                String avgName = metricType.getAvgName();
                if (minName != null) {
                    aggregatedMetricName = "minimum" + firstLetter + lastPart + "Min";
                    list.add(new MetricInfo("MIN", "int", "NULL", minName, aggregatedMetricName, true));
                }
                if (maxName != null) {
                    aggregatedMetricName = "maximum" + firstLetter + lastPart + "Max";
                    list.add(new MetricInfo("MAX", "int", "0", maxName, aggregatedMetricName, true));
                }
                if (avgName != null) {
                    // Averages are combined with MAX under a "maximum…Avg" name, with NULL as the
                    // default.
                    aggregatedMetricName = "maximum" + firstLetter + lastPart + "Avg";
                    list.add(new MetricInfo("MAX", "int", "NULL", avgName, aggregatedMetricName, true));
                }
            }
        } else {
            Trace.error("Unknown metric group type: " + metricGroupTypeName + "; server instances may not be writing data");
        }
        // Only non-empty lists are cached, so a group type that shows up in the registry later is
        // picked up on a later call.
        if (list.size() > 0) {
            metricsInfoCache.put(metricGroupTypeName, list);
        }
        return list;
    }

    /**
     * Returns true when at least one metrics_data row in the range carries the named time window;
     * the fetch limit of 1 stops after the first row. This needs an instance to have been
     * constructed first, because it uses the static data map and context.
     */
    static boolean timeWindowExists(Date startTime, Date endTime, String timeWindow) {

        SQLTemplate template = new SQLTemplate(rootMap, METRIC_TIMEWINDOW_SQL);
        template.setFetchingDataRows(true);
        template.setFetchLimit(1);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("startTime", new Timestamp(startTime.getTime()));
        params.put("endTime", new Timestamp(endTime.getTime()));
        params.put("timeWindow", timeWindow);
        template.setParameters(new Map[]{params});

        try {
            List<DataRow> rows = rOnlyCayenneObjectContext.performQuery(template);
            return !rows.isEmpty();

        } catch (CayenneRuntimeException ex) {
            // The Cayenne failure is rethrown as an unchecked RuntimeException whose message holds
            // the text of the underlying cause.
            throw new RuntimeException("DB error: " + ex.getCause());
        }
    }

    /**
     * Lists the report fields of a group type as pairs of raw metric name and aggregated name, in
     * the same order as getMetricList. "Service" is read as "ServiceUsagePerClient", the type that
     * getTemplate queries when client names are involved.
     */
    public static List<MetricField> getFields(String metricGroupTypeName) {
        if (metricGroupTypeName.equals("Service")) {
            metricGroupTypeName = "ServiceUsagePerClient";
        }
        List<MetricInfo> metrics = getMetricList(metricGroupTypeName);

        List<MetricField> fields = new ArrayList<>();

        for (MetricInfo metricInfo : metrics) {
            fields.add(new MetricField(metricInfo.metricName, metricInfo.aggregatedMetricName));
        }
        return fields;
    }
}
