/*
 * Builds Cayenne SQLTemplate queries that aggregate metrics_data rows for one level of a custom
 * metrics report, together with the per-database SQL fragments and metric definitions those
 * queries need. A constructor resolves the report, parses the from/to range, picks the level and
 * loads the metric list. getTemplate then asks the concrete subclass for the metric, interval and
 * ordering fragments, adds join and filter fragments chosen by the report's effective behaviour,
 * substitutes everything into a query text and binds parameters. The read-only object context and
 * root data map are static and set by every constructor, so the static timeWindowExists depends on
 * an instance having been built first. getMetricList and getFields turn a registered metric group
 * type into aggregate column definitions.
 */
package com.fenlefen.api.reports.metrics.db;

import com.fenlefen.api.common.ISODate;
import com.fenlefen.api.common.TimeSpan;
import com.fenlefen.api.common.WebDate;
import com.fenlefen.api.reports.audit.db.IQuerySource;
import com.fenlefen.api.reports.audit.db.QueryBuilder;
import com.fenlefen.api.reports.audit.model.Condition;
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

import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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
 * Implements IQuerySource so QueryBuilder can call getConditionValue back while binding condition
 * values. Subclasses supply the metric columns, the time window and the interval grouping through
 * the abstract build methods.
 */
public abstract class MetricsReportBase implements IQuerySource
{
    /**
     * Static and replaced by each constructor, so all instances and timeWindowExists share the
     * context of the most recently built report.
     */
    protected static ObjectContext rOnlyCayenneObjectContext= null;
    /**
     * Static like the context above and overwritten by every constructor; SQLTemplate instances in
     * getTemplate and timeWindowExists are created against it.
     */
    private static DataMap rootMap= null;
    protected final CayenneRuntime cayenneRuntime;
    
    /**
     * Resolved in the first constructor, which throws when no report is found, or passed in by the
     * second.
     */
    protected CustomReport customReport;
    /**
     * Zero-based index into customReport.getLevels(); any level above 0 is filtered by the
     * group-by values chosen at the previous level.
     */
    final protected int customReportLevelNum;
    /**
     * Starts as the report type; getTemplate replaces it with MethodClient for API services
     * reports, which changes the bound group type parameter.
     */
    protected String metricGroupTypeName;
    protected final Level customReportLevel;
    /**
     * Aggregate definitions for the report type, loaded once in the constructor and never empty
     * once construction succeeds.
     */
    protected final List<MetricInfo> metrics;
    protected int isServiceWithServiceUsagePerClient= -1;
    /**
     * Written by isServiceWithServiceUsagePerMethod on every call, holding a copy of its latest
     * result.
     */
    protected boolean isReportServiceUsagePerMethod= false;
    protected boolean isStandardServiceReport= false;
    protected final Map<String, String> query;
    
    /**
     * Null when the second constructor is not given both a from and a to value.
     */
    protected final TimeSpan span;
    /**
     * Unshifted start of the requested range; getTemplate binds this, not startTime, as the lower
     * bound of the query.
     */
    protected Date graphStartTime;
    /**
     * For hour and minute bands the constructors move startTime and endTime one band earlier than
     * the requested values.
     */
    protected Date startTime;
	protected Date endTime;
    /**
     * Band name from TimeSpan; getTimeBandMillis recognizes minutes, hours, days and weeks, and
     * the constructors shift times only for minutes and hours.
     */
    protected String timeBand;
    /**
     * Key into timeWindowTypes; replaced by buildTimeWindow in the constructors, or set to null
     * when no complete range is given.
     */
    protected String timeWindow= "1-hour";
    protected EReportType reportType= EReportType.E_REPORT_TYPE_UNDEFINED;
    
    /**
     * Kind of output the subclass builds; buildLevel1Filters treats group summaries of per-method
     * service reports differently from timelines.
     */
    protected enum EReportType
    {
    	E_REPORT_TYPE_UNDEFINED,
    	E_REPORT_TYPE_GROUP_SUMMARY,
    	E_REPORT_TYPE_TIMELINE
    }
    /**
     * Derived from the report levels and type by getCurrentReportBehaviour; the first three values
     * all count as API services reports.
     */
    protected enum EEffectiveReportBehaviour
    {
        E_EFFECTIVE_REPORT_TYPE_SERVICES_THEN_METHODS,
        E_EFFECTIVE_REPORT_TYPE_SERVICES_THEN_CLIENTS,
        E_EFFECTIVE_REPORT_TYPE_SERVICES,
    	E_EFFECTIVE_REPORT_TYPE_STANDARD
    }
    
    /**
     * Maps a time window name to the TimeWindowTypeID value stored in metrics_data; an unknown or
     * null name yields null, which is then bound as the parameter.
     */
    private static final Map<String, Integer> timeWindowTypes= new HashMap<>();
    
    static
    {
        timeWindowTypes.put("5-second", 0);
        timeWindowTypes.put("5-minute", 1);
        timeWindowTypes.put("1-hour", 2);
    }
    
    /**
     * Describes one aggregated output column: the raw metric to aggregate, the SQL aggregate and
     * type to use, and the legend name it appears under. Instances are created by getMetricList
     * and exposed as name pairs by getFields.
     */
    public static class MetricInfo
    {
        String aggregateName;  // SUM, MIN, MAX, etc
        String aggregateType;  // int, long
        String metricName;  // raw metric name
        String metricCountName;  // name of raw metric for getting the count value
        String aggregatedMetricName;  // legend name for the metric
        String aggregateDefaultValue;  // default value for aggregate such as MIN when no rows returned
        boolean isSummaryField;
        
        /**
         * Short form for metrics that have no separate count metric; metricCountName stays null.
         */
        MetricInfo(String aggregateName, String aggregateType, String aggregateDefaultValue, String metricName, String aggregatedMetricName, boolean isSummaryField)
        {
            this(aggregateName, aggregateType, aggregateDefaultValue, metricName, null, aggregatedMetricName, isSummaryField);
        }

        /**
         * Full form; getMetricList passes a count name only for average metrics, where it names
         * the raw metric holding the sample count.
         */
        MetricInfo(String aggregateName, String aggregateType, String aggregateDefaultValue, String metricName, String metricCountName, String aggregatedMetricName, boolean isSummaryField)
        {
            this.aggregateName= aggregateName;
            this.aggregateType= aggregateType;
            this.metricName= metricName;
            this.metricCountName= metricCountName;
            this.aggregatedMetricName= aggregatedMetricName;
            this.aggregateDefaultValue= aggregateDefaultValue;
            this.isSummaryField= isSummaryField;
        }
        
        public String getAggregateName()
        {
            return aggregateName;
        }

        public String getAggregateType()
        {
            return aggregateType;
        }

        public String getMetricName()
        {
            return metricName;
        }

        public String getMetricCountName()
        {
            return metricCountName;
        }

        public String getAggregatedMetricName()
        {
            return aggregatedMetricName;
        }

        public String getAggregateDefaultValue()
        {
            return aggregateDefaultValue;
        }

        boolean getIsSummaryField()
        {
            return isSummaryField;
        }

        @Override
        public String toString()
        {
            return "aggregateName:" + aggregateName + ", aggregateType:" + aggregateType + ", metricName:" + metricName + ", metricCountName:" + metricCountName + ", aggregatedMetricName:" + aggregatedMetricName + ", aggregateDefaultValue:" + aggregateDefaultValue + ", isSummaryField:" + isSummaryField;
        }
    }
    
    /**
     * Written by getMetricList with each non-empty list, keyed by group type name; a later call
     * for the same name replaces the entry. The synchronized wrapper keeps concurrent puts from
     * corrupting the map.
     */
    static Map<String,List<MetricInfo>> metricsInfoCache= Collections.synchronizedMap(new HashMap<String,List<MetricInfo>>());

    /**
     * Probes whether any row with a given time window exists in a range; timeWindowExists runs it
     * with a fetch limit of one.
     */
    private static String METRIC_TIMEWINDOW_SQL=
            "\n" +
            "SELECT DISTINCT\n" +
            "    MD.TimeWindowTypeID \n" +
            "FROM \n" +
            "    metrics_data MD \n" +
            "WHERE \n" +
            "    MD.MetricTimestamp BETWEEN #bind($startTime 'TIMESTAMP') AND #bind($endTime 'TIMESTAMP') \n" +
            "    AND MD.TimeWindowTypeID = #bind($timeWindowType 'INTEGER')";


    /**
     * Main report query. The ${...} placeholders are plain text replaced in getTemplate before
     * Cayenne sees the query, so every filter fragment put there must start with AND or be empty,
     * because the WHERE clause already begins with the timestamp range. The #bind and #result
     * directives are left for Cayenne's template engine and take values from the parameter map.
     */
    private static String METRIC_SERVICES_SQL=
            "\n" +
            "SELECT \n" +
            "${date.interval.select}, ${additional.fields.select} \n" +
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
            // filtering for matching process ids for Portal Reports 
            "${services.filter} \n" +
            "${groupname.filter} \n" +
            "${matchingprocessids.filter} \n" +
            "${query.filter} \n" +
            "    AND MD.TimeWindowTypeID = #bind($timeWindowType 'INTEGER') \n" +
            "${apimanager.where} \n" +
            "${date.interval.groupby} \n" +
            "${orderby} ";

    /**
     * Used for portal info reports: it has no metric columns, no time range, no time window
     * condition and no apimanager.where slot, and its WHERE clause starts directly with the group
     * type filter, which is why buildMetricGroupTypeNameFilter omits the leading AND for these
     * reports.
     */
    private static String METRIC_SERVICES_INFO_SQL=
            "\n" +
            "SELECT \n" +
            "${date.interval.select} \n" +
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
            // filtering for matching process ids for Portal Reports 
            "${groupname.filter} \n" +
            "${matchingprocessids.filter} \n" +
            "${query.filter} \n" +
            "${date.interval.groupby} \n" +
            "${orderby} ";

    /**
     * Maps a database product name to a map from group-by names to SQL column expressions, used
     * when the report is not an API services report. P, PG, MG and GT come from the query text;
     * MG2 to MG5 and GT2 exist only when buildAdditionalJoin adds them.
     */
    protected static final Map<String, Map<String, String>> GROUPBY_Name_Map_Map= new HashMap<>();

    /**
     * Per-database fragments for extra select columns; each ends in a comma so it can sit in front
     * of the metric columns, which follow it in the query text.
     */
    protected static final Map<String, Map<String, String>> ADDITIONAL_FIELDS_Map= new HashMap<>();


    static
    {
        Map<String, String> groupbymap= new HashMap<>();

        groupbymap.put("INSTANCENAME", "P.Name");
        groupbymap.put("PROCESSID", "P.ID");
        groupbymap.put("GROUPNAME", "PG.Name");
        groupbymap.put("SERVICENAME", "MG.Name");
        groupbymap.put("CLIENTNAME", "MG.Name");
        groupbymap.put("HOSTNAME", "MG.Name");
        groupbymap.put("METHODNAME", "MG2.Name");
        groupbymap.put("METHODNAMESEARCH", "MG2.Name");
        groupbymap.put("CLIENTMETRICGROUPTYPE", "GT2.Name");
        groupbymap.put("ORGANIZATIONNAME", "MG5.Name");
        groupbymap.put("MATCHINGPROCESSID", "MG4.ProcessID");
        // Produces a label such as X (Y) from GT.Name X and MG.Name Y, using nested two-argument
        // CONCAT calls.
        groupbymap.put("PROTOCOLNAME", "CONCAT(CONCAT(CONCAT(GT.Name,' ('),MG.Name),')')");
        // DB2, MySQL and Oracle share this single map instance, so changing it affects all three.
        GROUPBY_Name_Map_Map.put("DB2", groupbymap);
        GROUPBY_Name_Map_Map.put("MySQL", groupbymap);
        GROUPBY_Name_Map_Map.put("Oracle", groupbymap);
        // SQL Server gets its own copy so its PROTOCOLNAME can use + concatenation without
        // altering the shared map.
        Map<String, String> groupbymap_mssql= new HashMap<>(groupbymap);
        groupbymap_mssql.put("PROTOCOLNAME", "GT.Name + ' (' + MG.Name + ')'");
        GROUPBY_Name_Map_Map.put("Microsoft SQL Server", groupbymap_mssql);

        Map<String, String> additionalfieldsmap= new HashMap<>();
    
        additionalfieldsmap.put("DISPLAYNAME", "\n" +
            "#result(\"MAX(CASE WHEN MG.DisplayName IS NOT NULL THEN MG.DisplayName ELSE MG.Name END)\" 'String' 'DISPLAYNAME'),");
        
        ADDITIONAL_FIELDS_Map.put("DB2", additionalfieldsmap);
        ADDITIONAL_FIELDS_Map.put("MySQL", additionalfieldsmap);
        ADDITIONAL_FIELDS_Map.put("Oracle", additionalfieldsmap);
        ADDITIONAL_FIELDS_Map.put("Microsoft SQL Server", additionalfieldsmap);
    }

    /**
     * Column map for API services reports, whose rows are MethodClient groups: SERVICENAME and
     * METHODNAMESEARCH resolve to the grandparent group MG3, METHODNAME to the parent MG2, and
     * DISPLAYNAME to the client group's own display name.
     */
    protected static final Map<String, Map<String, String>> METHODCLIENT_GROUPBY_Name_Map_Map= new HashMap<>();

    static
    {
        Map<String, String> groupbymap1= new HashMap<>();
        
        groupbymap1.put("INSTANCENAME", "P.Name");
        groupbymap1.put("PROCESSID", "P.ID");
        groupbymap1.put("GROUPNAME", "PG.Name");
        groupbymap1.put("SERVICENAME", "MG3.Name");
        groupbymap1.put("CLIENTNAME", "MG.Name");
        groupbymap1.put("HOSTNAME", "MG.Name");
        groupbymap1.put("PROTOCOLNAME", "CONCAT(CONCAT(CONCAT(GT.Name,' ('),MG.Name),')')");
        groupbymap1.put("METHODNAME", "MG2.Name");
        groupbymap1.put("METHODNAMESEARCH", "MG3.Name");
        groupbymap1.put("DISPLAYNAME", "MG.DisplayName");
        groupbymap1.put("CLIENTMETRICGROUPTYPE", "GT2.Name");
        groupbymap1.put("ORGANIZATIONNAME", "MG5.Name");
        groupbymap1.put("MATCHINGPROCESSID", "MG4.ProcessID");
        
        METHODCLIENT_GROUPBY_Name_Map_Map.put("DB2", groupbymap1);
        METHODCLIENT_GROUPBY_Name_Map_Map.put("MySQL", groupbymap1);
        METHODCLIENT_GROUPBY_Name_Map_Map.put("Oracle", groupbymap1);
        
        // Copied for SQL Server so only its PROTOCOLNAME expression differs from the shared map.
        Map<String, String> groupbymap_mssql1= new HashMap<>(groupbymap1);
        groupbymap_mssql1.put("PROTOCOLNAME", "GT.Name + ' (' + MG.Name + ')'");
        METHODCLIENT_GROUPBY_Name_Map_Map.put("Microsoft SQL Server", groupbymap_mssql1);
    }
    
    /**
     * Select fragments that split a timestamp into date, hour and minute for minute-level
     * grouping; the #result directives name the columns MetricDate, MetricHour and TimeInterval.
     */
    protected static final  Map<String, String> MINUTE_INTERVAL_SELECT_SQL_Map= new HashMap<>();

    static
    {
        MINUTE_INTERVAL_SELECT_SQL_Map.put("DB2", "\n" +
            "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
            "    #result('HOUR(MD.MetricTimestamp)' 'int' 'MetricHour'), \n" +
            "    #result('MINUTE(MD.MetricTimestamp)' 'int' 'TimeInterval') "
        );
        MINUTE_INTERVAL_SELECT_SQL_Map.put("MySQL", "\n" +
            "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
            "    #result('HOUR(MD.MetricTimestamp)' 'int' 'MetricHour'), \n" +
            "    #result('MINUTE(MD.MetricTimestamp)' 'int' 'TimeInterval') "
        );
        MINUTE_INTERVAL_SELECT_SQL_Map.put("Oracle", "\n" +
            "    #result(\"TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD')\" 'Timestamp' 'MetricDate'), \n" +
            "    #result(\"TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'HH24'))\" 'int' 'MetricHour'), \n" +
            "    #result(\"TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'MI'))\" 'int' 'TimeInterval') "
        );
        MINUTE_INTERVAL_SELECT_SQL_Map.put("Microsoft SQL Server", "\n" +
            "    #result(\"DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp))\" 'Timestamp' 'MetricDate'), \n" +
            "    #result(\"DATEPART(hh, MD.MetricTimestamp)\" 'int' 'MetricHour'), \n" +
            "    #result(\"DATEPART(mi, MD.MetricTimestamp)\" 'int' 'TimeInterval') "
        );
    }       
    
    /**
     * Same date and hour split, but the minute is rounded up to a multiple of five. Where integer
     * division truncates, as on SQL Server, minute 7 gives (7+4)/5*5 = 10, minute 10 stays 10 and
     * minute 0 stays 0.
     */
    protected static final  Map<String, String> MINUTE_FROM_SECONDS_INTERVAL_SELECT_SQL_Map= new HashMap<>();

    static
    {
        MINUTE_FROM_SECONDS_INTERVAL_SELECT_SQL_Map.put("DB2", "\n" +
            "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
            "    #result('HOUR(MD.MetricTimestamp)' 'int' 'MetricHour'), \n" +
            "    #result('(MINUTE(MD.MetricTimestamp)+4)/5)*5' 'int' 'TimeInterval') "
            );
        MINUTE_FROM_SECONDS_INTERVAL_SELECT_SQL_Map.put("MySQL", "\n" +
            "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
            "    #result('HOUR(MD.MetricTimestamp)' 'int' 'MetricHour'), \n" +
            "    #result('(MINUTE(MD.MetricTimestamp)+4)/5)*5' 'int' 'TimeInterval') "
            );
        MINUTE_FROM_SECONDS_INTERVAL_SELECT_SQL_Map.put("Oracle", "\n" +
            "    #result(\"TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD')\" 'Timestamp' 'MetricDate'), \n" +
            "    #result(\"TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'HH24'))\" 'int' 'MetricHour'), \n" +
            "    #result(\"(TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'MI'))+4)/5)*5\" 'int' 'TimeInterval') "
            );
        MINUTE_FROM_SECONDS_INTERVAL_SELECT_SQL_Map.put("Microsoft SQL Server", "\n" +
            "    #result(\"DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp))\" 'Timestamp' 'MetricDate'), \n" +
            "    #result(\"DATEPART(hh, MD.MetricTimestamp)\" 'int' 'MetricHour'), \n" +
            "    #result(\"((DATEPART(mi, MD.MetricTimestamp)+4)/5)*5\" 'int' 'TimeInterval') "
            );
    }

    /**
     * GROUP BY counterparts of the minute select fragments; each expression matches its select
     * expression so every selected time column is grouped.
     */
    protected static final  Map<String, String> MINUTE_INTERVAL_GROUPBY_SQL_Map= new HashMap<>();

    static
    {
        MINUTE_INTERVAL_GROUPBY_SQL_Map.put("DB2", "\n" +
            "    DATE(MD.MetricTimestamp), \n" +
            "    HOUR(MD.MetricTimestamp), \n" +
            "    MINUTE(MD.MetricTimestamp) "
        );
        MINUTE_INTERVAL_GROUPBY_SQL_Map.put("MySQL", "\n" +
            "    DATE(MD.MetricTimestamp), \n" +
            "    HOUR(MD.MetricTimestamp), \n" +
            "    MINUTE(MD.MetricTimestamp) "
        );
        MINUTE_INTERVAL_GROUPBY_SQL_Map.put("Oracle", "\n" +
            "    TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD'), \n" +
            "    TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'HH24')), \n" +
            "    TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'MI')) "
        );
        MINUTE_INTERVAL_GROUPBY_SQL_Map.put("Microsoft SQL Server", "\n" +
            "    DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp)), \n" +
            "    DATEPART(hh, MD.MetricTimestamp), \n" +
            "    DATEPART(mi, MD.MetricTimestamp) "
        );
    }

    /**
     * GROUP BY counterparts of the rounded five-minute select fragments.
     */
    protected static final  Map<String, String> MINUTE_FROM_SECONDS_INTERVAL_GROUPBY_SQL_Map= new HashMap<>();

    static
    {
        MINUTE_FROM_SECONDS_INTERVAL_GROUPBY_SQL_Map.put("DB2", "\n" +
            "    DATE(MD.MetricTimestamp), \n" +
            "    HOUR(MD.MetricTimestamp), \n" +
            "    (MINUTE(MD.MetricTimestamp)+4)/5)*5) "
            );
        MINUTE_FROM_SECONDS_INTERVAL_GROUPBY_SQL_Map.put("MySQL", "\n" +
            "    DATE(MD.MetricTimestamp), \n" +
            "    HOUR(MD.MetricTimestamp), \n" +
            "    (MINUTE(MD.MetricTimestamp)+4)/5)*5 "
            );
        MINUTE_FROM_SECONDS_INTERVAL_GROUPBY_SQL_Map.put("Oracle", "\n" +
            "    TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD'), \n" +
            "    TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'HH24')), \n" +
            "    (TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'MI'))+4)/5)*5 "
            );
        MINUTE_FROM_SECONDS_INTERVAL_GROUPBY_SQL_Map.put("Microsoft SQL Server", "\n" +
            "    DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp)), \n" +
            "    DATEPART(hh, MD.MetricTimestamp), \n" +
            "    ((DATEPART(mi, MD.MetricTimestamp)+4)/5)*5 "
        );
    }

    /**
     * Hour-level fragments: the date plus the hour of day as TimeInterval.
     */
    protected static final  Map<String, String> HOUR_INTERVAL_SELECT_SQL_Map= new HashMap<>();

    static
    {
        HOUR_INTERVAL_SELECT_SQL_Map.put("DB2", "\n" +
            "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
            "    #result('HOUR(MD.MetricTimestamp)' 'int' 'TimeInterval') "
        );
        HOUR_INTERVAL_SELECT_SQL_Map.put("MySQL", "\n" +
            "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
            "    #result('HOUR(MD.MetricTimestamp)' 'int' 'TimeInterval') "
        );
        HOUR_INTERVAL_SELECT_SQL_Map.put("Oracle", "\n" +
            "    #result(\"TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD')\" 'Timestamp' 'MetricDate'), \n" +
            "    #result(\"TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'HH24'))\" 'int' 'TimeInterval') "
        );
        HOUR_INTERVAL_SELECT_SQL_Map.put("Microsoft SQL Server", "\n" +
            "    #result(\"DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp))\" 'Timestamp' 'MetricDate'), \n" +
            "    #result(\"DATEPART(hh, MD.MetricTimestamp)\" 'int' 'TimeInterval') "
        );
    }       

    /**
     * GROUP BY counterparts of the hour select fragments.
     */
    protected static final  Map<String, String> HOUR_INTERVAL_GROUPBY_SQL_Map= new HashMap<>();

    static
    {
        HOUR_INTERVAL_GROUPBY_SQL_Map.put("DB2", "\n" +
            "    DATE(MD.MetricTimestamp), \n" +
            "    HOUR(MD.MetricTimestamp) "
        );
        HOUR_INTERVAL_GROUPBY_SQL_Map.put("MySQL", "\n" +
            "    DATE(MD.MetricTimestamp), \n" +
            "    HOUR(MD.MetricTimestamp) "
        );
        HOUR_INTERVAL_GROUPBY_SQL_Map.put("Oracle", "\n" +
            "    TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD'), \n" +
            "    TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'HH24')) "
        );
        HOUR_INTERVAL_GROUPBY_SQL_Map.put("Microsoft SQL Server", "\n" +
            "    DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp)), \n" +
            "    DATEPART(hh, MD.MetricTimestamp) "
        );
    }

    /**
     * Day-level fragments: the date plus the day of the year as TimeInterval, for example 32 for
     * the first of February.
     */
    protected static final  Map<String, String> DAY_INTERVAL_SELECT_SQL_Map= new HashMap<>();

    static
    {
        DAY_INTERVAL_SELECT_SQL_Map.put("DB2", "\n" +
            "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
            "    #result('DAYOFYEAR(MD.MetricTimestamp)' 'int' 'TimeInterval') "
        );
        DAY_INTERVAL_SELECT_SQL_Map.put("MySQL", "\n" +
            "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
            "    #result('DAYOFYEAR(MD.MetricTimestamp)' 'int' 'TimeInterval') "
        );
        DAY_INTERVAL_SELECT_SQL_Map.put("Oracle", "\n" +
            "    #result(\"TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD')\" 'Timestamp' 'MetricDate'), \n" +
            "    #result(\"TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'DDD'))\" 'int' 'TimeInterval') "
        );
        DAY_INTERVAL_SELECT_SQL_Map.put("Microsoft SQL Server", "\n" +
            "    #result(\"DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp))\" 'Timestamp' 'MetricDate'), \n" +
            "    #result(\"DATEPART(dy, MD.MetricTimestamp)\" 'int' 'TimeInterval') "
        );
    }       

    /**
     * GROUP BY counterparts of the day select fragments.
     */
    protected static final  Map<String, String> DAY_INTERVAL_GROUPBY_SQL_Map= new HashMap<>();

    static
    {
        DAY_INTERVAL_GROUPBY_SQL_Map.put("DB2", "\n" +
            "    DATE(MD.MetricTimestamp), \n" +
            "    DAYOFYEAR(MD.MetricTimestamp) "
        );
        DAY_INTERVAL_GROUPBY_SQL_Map.put("MySQL", "\n" +
            "    DATE(MD.MetricTimestamp), \n" +
            "    DAYOFYEAR(MD.MetricTimestamp) "
        );
        DAY_INTERVAL_GROUPBY_SQL_Map.put("Oracle", "\n" +
            "    TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD'), \n" +
            "    TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'DDD')) "
        );
        DAY_INTERVAL_GROUPBY_SQL_Map.put("Microsoft SQL Server", "\n" +
            "    DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp)), \n" +
            "    DATEPART(dy, MD.MetricTimestamp) "
        );
    }       

    /**
     * Week-level fragments that combine the four-digit year with a week number; MySQL's YEARWEEK
     * mode 5 counts weeks that start on Monday.
     */
    protected static final  Map<String, String> WEEK_INTERVAL_SELECT_SQL_Map= new HashMap<>();

    static
    {
        WEEK_INTERVAL_SELECT_SQL_Map.put("DB2", "\n" +
            "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
            "    #result('CAST(YEAR(MD.MetricTimestamp) AS CHAR(4)) CONCAT CAST(WEEK_ISO(MD.MetricTimestamp) AS CHAR(2))' 'int' 'TimeInterval') "
        );
        WEEK_INTERVAL_SELECT_SQL_Map.put("MySQL", "\n" +
            "    #result('DATE(MD.MetricTimestamp)' 'Timestamp' 'MetricDate'), \n" +
            "    #result('YEARWEEK(MD.MetricTimestamp, 5)' 'int' 'TimeInterval') "
        );
        WEEK_INTERVAL_SELECT_SQL_Map.put("Oracle", "\n" +
            "    #result(\"TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD')\" 'Timestamp' 'MetricDate'), \n" +
            "    #result(\"TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'YYYYWW'))\" 'int' 'MetricHour') "
        );
        WEEK_INTERVAL_SELECT_SQL_Map.put("Microsoft SQL Server", "\n" +
            "    #result(\"DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp))\" 'Timestamp' 'MetricDate'), \n" +
            "    #result(\"CAST(CAST(DATEPART(yy, MD.MetricTimestamp) AS VARCHAR(10)) + CAST(DATEPART(ww, MD.MetricTimestamp) AS VARCHAR(10)) AS int)\" 'int' 'TimeInterval') "
        );
    }       

    /**
     * GROUP BY counterparts of the week select fragments; each database keeps the same expression
     * as its select fragment.
     */
    protected static final  Map<String, String> WEEK_INTERVAL_GROUPBY_SQL_Map= new HashMap<>();

    static
    {
        WEEK_INTERVAL_GROUPBY_SQL_Map.put("DB2", "\n" +
            "    DATE(MD.MetricTimestamp), \n" +
            "    CAST(YEAR(MD.MetricTimestamp) AS CHAR(4)) CONCAT CAST(WEEK_ISO(MD.MetricTimestamp) AS CHAR(2)) "
        );
        WEEK_INTERVAL_GROUPBY_SQL_Map.put("MySQL", "\n" +
            "    DATE(MD.MetricTimestamp), \n" +
            "    YEARWEEK(MD.MetricTimestamp, 5) "
        );
        WEEK_INTERVAL_GROUPBY_SQL_Map.put("Oracle", "\n" +
            "    TO_DATE(TO_CHAR(MD.MetricTimestamp, 'YYYY-MM-DD'), 'YYYY-MM-DD'), \n" +
            "    TO_NUMBER(TO_CHAR(MD.MetricTimestamp, 'YYYYWW')) "
        );
        WEEK_INTERVAL_GROUPBY_SQL_Map.put("Microsoft SQL Server", "\n" +
            "    DATEADD(dd, 0, DATEDIFF(dd, 0, MD.MetricTimestamp)), \n" +
            "    CAST(CAST(DATEPART(yy, MD.MetricTimestamp) AS VARCHAR(10)) + CAST(DATEPART(ww, MD.MetricTimestamp) AS VARCHAR(10)) AS int) "
        );
    }
    
    /**
     * Builds a report from the query map alone. id must name a custom report, or a scheduled
     * report that carries one, otherwise IllegalArgumentException. from and to must both be
     * present; each is tried as a WebDate first and otherwise parsed as an ISODate, which can
     * throw ParseException. level must parse as an integer and index an existing level, or
     * parseInt or the list lookup throws.
     */
    protected MetricsReportBase(CayenneRuntime runtime, EReportType eReportType, Map<String, String> query) throws ParseException 
    {
    	this.reportType= eReportType;
    	this.customReport = null;
        if (query.containsKey("id"))
        {
            this.customReport = CustomReportCache.getInstance().get(query.get("id"));
            if (this.customReport == null)
            {
                // Falls back to the scheduled report cache and takes the custom report that
                // scheduled report wraps.
                Report scheduledReport = ReportCache.getInstance().get(query.get("id"));
                if (scheduledReport == null)
            	{
                    throw new IllegalArgumentException("Unknown report: " + query.get("id"));
            	}
                this.customReport = scheduledReport.getCustomReport();
            }
        }
        // Reached without a report only when the query has no id key.
        if (this.customReport == null) {
            throw new IllegalArgumentException("Unknown scheduled report id: " + query.get("sid"));
        }
        
        cayenneRuntime = runtime;
        this.query = query;
        
        // from and to can be in WebDate or ISODate format
        
        if (WebDate.parses(query.get("from")))
        {
            startTime = new WebDate(query.get("from"));
        }
        else
        {
            startTime = new ISODate(query.get("from"));
        }
        
        if (WebDate.parses(query.get("to")))
        {
            endTime = new WebDate(query.get("to"));
        }
        else
        {
            endTime = new ISODate(query.get("to"));
        }
        
        customReportLevelNum = Integer.parseInt(query.get("level"));
        customReportLevel = this.customReport.getLevels().get(customReportLevelNum);

        
        // use this timespan class to determine the timeband (hourly, daily, etc.)
        span = new TimeSpan(startTime, endTime);
        
        // Overwrites the static context and map shared by all instances.
        rOnlyCayenneObjectContext = cayenneRuntime.getSharedROnlyObjectContext();
        
        rootMap = cayenneRuntime.getRootDataMap();
        
        metricGroupTypeName = this.customReport.getType();
        
        // obtain metric definitions for the selected metric group type
        metrics = getMetricList(metricGroupTypeName);
        // An unregistered group type gives an empty list; failing here avoids building a query
        // with no metric columns.
        if (metrics.size() == 0)
        {
            throw new IllegalArgumentException("Unknown metric group type: " + metricGroupTypeName);
        }
        
        timeBand= span.getTimeBand();

    	graphStartTime= startTime; 
    	
    	// Both ends move back one band. Example: an hourly range 10:00 to 14:00 gives startTime
    	// 09:00 and endTime 13:00 while graphStartTime stays 10:00, so getTemplate binds 10:00 and
    	// 13:00 as the range.
    	if (timeBand.equals("hours") || timeBand.equals("minutes"))
    	{
    		startTime= new Date(startTime.getTime() - getTimeBandMillis(timeBand));
   			endTime= new Date(endTime.getTime() - getTimeBandMillis(timeBand));
    	}

        timeWindow = buildTimeWindow();
    }

    
    /**
     * Builds a report from a report object passed in, with from and to optional. When either is
     * missing or empty, span, timeBand and timeWindow are null and graphStartTime stays null, so
     * getTemplate binds no startTime and a null timeWindowType, which matches the info query that
     * has no time conditions. level is still required and must index an existing level.
     */
    protected MetricsReportBase(CayenneRuntime runtime, EReportType eReportType, Map<String, String> query, CustomReport customReport) throws ParseException 
    {
    	this.reportType= eReportType;
        this.customReport = customReport;
        cayenneRuntime = runtime;
        this.query = query;
        String fromDate= query.get("from");
        String toDate= query.get("to");
        // Missing dates become empty strings so the length checks below treat null and empty
        // alike.
        if (fromDate == null)
            fromDate= "";
        if (toDate == null)
            toDate= "";
        
        // from and to can be in WebDate or ISODate format
        if (fromDate.length() > 0)
        {
            if (WebDate.parses(fromDate))
            {
                startTime = new WebDate(fromDate);
            }
            else
            {
                startTime = new ISODate(fromDate);
            }
        }        
        if (toDate.length() > 0)
        {
	        if (WebDate.parses(toDate))
	        {
	            endTime = new WebDate(toDate);
	        }
	        else
	        {
	            endTime = new ISODate(toDate);
	        }
        }	        
	        
	    customReportLevelNum = Integer.parseInt(query.get("level"));
	    customReportLevel = this.customReport.getLevels().get(customReportLevelNum);
	        
        rOnlyCayenneObjectContext = cayenneRuntime.getSharedROnlyObjectContext();
        
        rootMap = cayenneRuntime.getRootDataMap();
        
        metricGroupTypeName = this.customReport.getType();
        
        // obtain metric definitions for the selected metric group type
        metrics = getMetricList(metricGroupTypeName);
        if (metrics.size() == 0)
        {
            throw new IllegalArgumentException("Unknown metric group type: " + metricGroupTypeName);
        }
        // The range is analysed only when both ends were given; a single end still sets startTime
        // or endTime but leaves no band.
        if (toDate.length() > 0 && fromDate.length() > 0)
        {
	        // use this timespan class to determine the timeband (hourly, daily, etc.)
	        span = new TimeSpan(startTime, endTime);
	        
	        timeBand = span.getTimeBand();
	    	graphStartTime= startTime; 
	    	
	    	if (timeBand.equals("hours") || timeBand.equals("minutes"))
	    	{
	    		startTime= new Date(startTime.getTime() - getTimeBandMillis(timeBand));
	   			endTime= new Date(endTime.getTime() - getTimeBandMillis(timeBand));
	    	}
	
	        timeWindow = buildTimeWindow();
        }
        else
        {
        	span= null;
        	timeBand= null;
        	timeWindow= null;
        }
    }
    
    /**
     * Length of one band in milliseconds: minutes 5*60000 = 300000, hours 3600000, days 86400000,
     * weeks 604800000, which still fits in an int before widening to long. Any other name gives 0.
     */
    protected long getTimeBandMillis(String timeBand) 
    {
    	long millis=0;
    	if (timeBand.equals("minutes"))
    	{
    		millis= 5 * 60000;
    	}
    	else if (timeBand.equals("hours"))
    	{
    		millis= 3600 * 1000;
    	}
    	else if (timeBand.equals("days"))
    	{
    		millis= 24 * 3600 * 1000;
    	}
    	else if (timeBand.equals("weeks"))
    	{
    		millis= 7 * 24 * 3600 * 1000;
    	}
    	
    	return millis;
    }
    
    /**
     * Hooks filled in by subclasses: the aggregate metric columns, the time window key, the
     * interval select and GROUP BY fragments, and the ORDER BY list.
     */
    abstract String buildMetricSelect();
    abstract String buildTimeWindow();
    
    abstract String buildDateIntervalSelect() throws ParseException;
    
    abstract String buildDateIntervalGroupBy() throws ParseException;
    
    abstract String buildOrderByClause() throws ParseException;
    
    /**
     * Returns an empty string when the subclass gives no grouping, so the placeholder in the query
     * text becomes empty.
     */
    protected String buildGroupBy() throws ParseException
    {
        String groupBy = buildDateIntervalGroupBy();
        if (groupBy != null && groupBy.length() > 0)
        {
            return "GROUP BY\n    " + groupBy;
        }
        return "";
    }    
    
    /**
     * Takes the already built GROUP BY clause because on MySQL a grouped query with no explicit
     * order gets ORDER BY NULL, which tells MySQL not to sort the grouped rows. Other databases,
     * and ungrouped queries, get an empty clause.
     */
    protected String buildOrderBy(String groupByClause) throws ParseException
    {
        String orderBy = buildOrderByClause();
        if (orderBy != null && orderBy.length() > 0)
        {
            return "ORDER BY\n    " + orderBy;
        }
        String dbProductName= cayenneRuntime.getDatabaseProductName();
        if ((dbProductName.equals("MySQL")) && groupByClause.length() > 0 && (orderBy == null || orderBy.length() == 0))
        {
            return "ORDER BY NULL\n    ";
        }
        return "";
    }    

    /**
     * InboundProtocol matches every group type whose name starts with InboundProtocol: through
     * LIKE, using the pattern from buildMetricGroupTypeNameParameter. Portal info reports get no
     * leading AND because their query's WHERE clause begins with this condition.
     */
    protected String buildMetricGroupTypeNameFilter()
    {
    	if (metricGroupTypeName.equals("InboundProtocol"))
    	{
    		return "AND GT.Name LIKE #bind($metricGroupTypeName 'VARCHAR')";
    	}
    	else
    	{
    		if (isPortalInfoReport())
    		{
    			return "GT.Name = #bind($metricGroupTypeName 'VARCHAR')";
    		}
	        else
	        {
		        return "AND GT.Name = #bind($metricGroupTypeName 'VARCHAR')";
	        }
    	}
    }
    
    /**
     * Value for the metricGroupTypeName binding: InboundProtocol becomes the pattern
     * InboundProtocol:%, matching names such as InboundProtocol:HTTP; other names are bound as
     * they are, which after getTemplate is MethodClient for API services reports.
     */
    protected String buildMetricGroupTypeNameParameter()
    {
    	if (metricGroupTypeName.equals("InboundProtocol"))
    	{
    		return metricGroupTypeName + ":%";
    	}
    	else
    	{
    	    return metricGroupTypeName;
    	}
    }

    /**
     * Each MethodClient group is joined to its parent MG2 and grandparent MG3, and LEFT JOINs keep
     * rows whose parents are missing. Portal reports also join MG4, any group with the same name
     * as MG, its type GT2 and MG4's parent MG5; because MG4 matches by name only,
     * buildFilterForMatchingProcessIdsForPortalReports then limits MG4 to the row's own process.
     */
    protected String buildAdditionalJoin()
    {
	    // for API service reports, join the metric_groups table again to get the parents
        if (isAPIServicesReport())
        {
            StringBuilder servicesJoin= new StringBuilder();
            servicesJoin.append("LEFT JOIN\n    metric_groups MG2 ON MG2.ID = MG.ParentId \n");
            servicesJoin.append("LEFT JOIN\n    metric_groups MG3 ON MG3.ID = MG2.ParentId");
            if (isPortalCustomReport() || isPortalInfoReport())
            {
            	servicesJoin.append(" \nLEFT JOIN\n    metric_groups MG4 ON MG4.Name = MG.Name \n");
            	servicesJoin.append("LEFT JOIN\n    metric_group_types GT2 ON GT2.ID = MG4.MetricGroupTypeID \n");
            	servicesJoin.append("LEFT JOIN\n    metric_groups MG5 ON MG5.ID = MG4.ParentId");
            }
            return servicesJoin.toString();
        }
        else
        {
            return "";
        }
    }    

    // for portal reports return records where displayName is not set or the first part of displayName (before the colon) matches the organization name for the portal
    protected String buildAdditionalAPIManagerWhere()
    {
    	// MG5 exists only when buildAdditionalJoin added the portal joins, so this fragment relies
    	// on the report also being an API services report. Example: with MG5.Name org1, a display
    	// name org1:orders passes and other:orders does not.
    	if (isPortalCustomReport() || isPortalInfoReport())
    	{
    		return "\n AND (MG.DisplayName IS NULL OR trim(MG.DisplayName) = '' OR MG.DisplayName LIKE CONCAT(MG5.Name,\":%\"))";
    	}

    	return "";
    }    
    
    /**
     * Always reads the MethodClient column map, so the result is AND (P.ID = MG4.ProcessID) on
     * every listed database. The database product name must be a key of that map or the lookup
     * throws NullPointerException.
     */
    protected String buildFilterForMatchingProcessIdsForPortalReports()
    {
        String additionalFilter="";
        
        if (isPortalCustomReport() || isPortalInfoReport())
        {
        	String dbProductName = cayenneRuntime.getDatabaseProductName();
	        String processIDColumn= METHODCLIENT_GROUPBY_Name_Map_Map.get(dbProductName).get("PROCESSID");
	        String matchingProcessIDColumn= METHODCLIENT_GROUPBY_Name_Map_Map.get(dbProductName).get("MATCHINGPROCESSID");
	        if ((processIDColumn.length() > 0) && (matchingProcessIDColumn.length() > 0))
	        {
	            additionalFilter = "AND ("+processIDColumn+" = "+matchingProcessIDColumn+")";
	        }
        }
        
        return additionalFilter;
    }
    
    /**
     * Level 0 has no parent selection. For a deeper level, each group-by name of the previous
     * level that the query carries becomes alias = #bind($NAME 'VARCHAR'), joined with AND and
     * prefixed with AND; names absent from the query are skipped. Example: previous level grouped
     * by SERVICENAME, query SERVICENAME=orders, API services report: AND MG3.Name =
     * #bind($SERVICENAME 'VARCHAR').
     */
    protected String buildLevel1Filters()
    {
        if (customReportLevelNum == 0)
            return "";

        String filter = "";
        String alias;

        // report filter is determined by previous levels
        Level level0 = customReport.getLevels().get(customReportLevelNum-1);
        List<String> groupByNames0 = level0.getGroupBy();
        for (String groupByName: groupByNames0)
        {

            if (!query.containsKey(groupByName))
                continue;
            
            if (filter.length() > 0)
            {
                filter += " AND ";
            }

	        String dbProductName = cayenneRuntime.getDatabaseProductName();
	         
	        // The alias map must match the joins of the query, so this uses the same API services
	        // test as buildAdditionalJoin and getTemplate.
	        if (isAPIServicesReport())
	        {
	            alias = METHODCLIENT_GROUPBY_Name_Map_Map.get(dbProductName).get(groupByName);
	        	// group summaries of service-per-method reports search the service through the METHODNAMESEARCH alias
	        	if (isaServiceWithServiceUsagePerMETHOD() && groupByName.equals("SERVICENAME") && (this.reportType == EReportType.E_REPORT_TYPE_GROUP_SUMMARY))
	        	{
	        		alias = METHODCLIENT_GROUPBY_Name_Map_Map.get(dbProductName).get("METHODNAMESEARCH");
	        	}
	        }
	        else
	        {
	            alias = GROUPBY_Name_Map_Map.get(dbProductName).get(groupByName);
	        }
            filter += alias + " = "; 

            filter += "#bind($" + groupByName + " 'VARCHAR')";
        }

        if (filter.length() > 0)
        {
            return " AND " + filter;
        }
        else
        {
            return "";
        }
    }

    /**
     * Binds every group-by name of the previous level from the query, including names the query
     * lacks, which bind as null and are not referenced because buildLevel1Filters skipped them.
     * PROTOCOLNAME values get the InboundProtocol: prefix, as in getConditionValue. Must only be
     * called for levels above 0, since level 0 would look up index -1; a previous level with no
     * group-by names raises ParseException.
     */
    protected void setLevel1Parameter(Map<String,Object> params) throws ParseException
    {
        Level level0 = customReport.getLevels().get(customReportLevelNum-1);
        List<String> groupByNames0 = level0.getGroupBy();
        boolean found = false;
        for (String groupByName: groupByNames0)
        {
            if (groupByName.equals("PROTOCOLNAME"))
            {
                params.put(groupByName, "InboundProtocol:" + query.get(groupByName));
            }
            else
            {
                params.put(groupByName, query.get(groupByName));
            }
            found = true;
        }

        if (!found)
        {
            throw new ParseException("Missing level 0 group by parameter", 0);
        }
    }

    /**
     * QueryBuilder turns the level's condition groups into SQL using the column map it was given;
     * an empty string or a bare () means there are no conditions, so nothing is added.
     */
    protected String buildQueryFilter(QueryBuilder queryBuilder) throws ParseException
    {
        String queryFilter = queryBuilder.build(customReportLevel.getConditionGroups());
        
        if (queryFilter.length() > 0 && !queryFilter.equals("()"))
        {
            return " AND " + queryFilter;
        }
        else
        {
            return "";
        }
    }    

    protected String buildAdditionalFieldsSelect()
    {
    	return "";
    }
    
    /**
     * Assembles and parameterises the query in a fixed order. Any exception, including
     * ParseException from the builders, is logged through Trace.error and the method returns null,
     * so callers must check the result.
     */
    public SQLTemplate getTemplate() throws IllegalArgumentException, ParseException
    {
        SQLTemplate template= null;
        String groupByClause= "";
            
        try
        {
            // The change to the field persists and also affects buildMetricGroupTypeNameParameter
            // below; isAPIServicesReport reads the report type, not this field, so later checks
            // give the same answer.
            if (isAPIServicesReport()) 
            {
                // if this is an API report, the metric group type name is "Service", but we really want metrics for "MethodClient"
                metricGroupTypeName = "MethodClient";
            }
            // SQL types QueryBuilder uses when binding condition values for each group-by name;
            // all of them are VARCHAR.
            Map<String,Integer> javaSqlTypesMap= new HashMap<>();

            javaSqlTypesMap.put("INSTANCENAME", Types.VARCHAR);
            javaSqlTypesMap.put("GROUPNAME", Types.VARCHAR);
            javaSqlTypesMap.put("SERVICENAME", Types.VARCHAR);
            javaSqlTypesMap.put("CLIENTNAME", Types.VARCHAR);
            javaSqlTypesMap.put("DISPLAYNAME", Types.VARCHAR);
            javaSqlTypesMap.put("HOSTNAME", Types.VARCHAR);
            javaSqlTypesMap.put("PROTOCOLNAME", Types.VARCHAR);
            javaSqlTypesMap.put("METHODNAME", Types.VARCHAR);
            javaSqlTypesMap.put("METHODNAMESEARCH", Types.VARCHAR);
            javaSqlTypesMap.put("CLIENTMETRICGROUPTYPE", Types.VARCHAR);
            javaSqlTypesMap.put("ORGANIZATIONNAME", Types.VARCHAR);

    	    QueryBuilder queryBuilder;
    	    String dbProductName= cayenneRuntime.getDatabaseProductName();
            // The column map handed to QueryBuilder follows the same API services test as the
            // joins, so condition columns refer to aliases that exist in the query.
            if (isAPIServicesReport())
            {
                queryBuilder = new QueryBuilder(javaSqlTypesMap, METHODCLIENT_GROUPBY_Name_Map_Map.get(dbProductName));
            }
            else
            {
                queryBuilder = new QueryBuilder(javaSqlTypesMap, GROUPBY_Name_Map_Map.get(dbProductName));
            }
    	    
	        Map<String,Object> dictionary = new HashMap<>();

	        dictionary.put("metrics.select", buildMetricSelect());
            dictionary.put("date.interval.select", buildDateIntervalSelect());
            dictionary.put("additional.fields.select", buildAdditionalFieldsSelect());
            // Built before the order clause because buildOrderBy needs it to decide on MySQL's
            // ORDER BY NULL.
            groupByClause= buildGroupBy();
            dictionary.put("date.interval.groupby", groupByClause);
            dictionary.put("groupname.filter", buildMetricGroupTypeNameFilter());
            dictionary.put("matchingprocessids.filter", buildFilterForMatchingProcessIdsForPortalReports());
            dictionary.put("orderby", buildOrderBy(groupByClause));
	        dictionary.put("additional.join", buildAdditionalJoin());
	        dictionary.put("apimanager.where", buildAdditionalAPIManagerWhere());
	        dictionary.put("services.filter", buildLevel1Filters());
            dictionary.put("query.filter", buildQueryFilter(queryBuilder));
            WildcardedString sqlWild = null;
            if (isPortalInfoReport())
            {
            	sqlWild = new WildcardedString(METRIC_SERVICES_INFO_SQL);
            }
            else
            {
            	sqlWild = new WildcardedString(METRIC_SERVICES_SQL);
            }
            // Text substitution happens here, before Cayenne parses the #bind and #result
            // directives, so fragments may themselves contain such directives.
            String sqlQuery = sqlWild.substitute(new Dictionary.MapAs(dictionary));
    	    
            Map<String,Object> params= new HashMap<>();
    	    params.put("metricGroupTypeName", buildMetricGroupTypeNameParameter());
    	    // Times are bound only when set; the second constructor can leave them null for the
    	    // info query, which uses neither.
    	    if (graphStartTime != null)
    	    {
                params.put("startTime", new java.sql.Timestamp(graphStartTime.getTime()));
    	    }
    	    if (endTime != null)
    	    {
                params.put("endTime", new java.sql.Timestamp(endTime.getTime()));
    	    }
    	    // Null when timeWindow is null or not one of the three known names.
    	    params.put("timeWindowType", timeWindowTypes.get(timeWindow));

            if (customReportLevelNum > 0)
            {
                setLevel1Parameter(params);
            }
            
            // Fetching data rows makes Cayenne return DataRow maps keyed by the #result column
            // names instead of persistent objects.
            template= new SQLTemplate(rootMap, sqlQuery);
            template.setFetchingDataRows(true);
            
    	    // Adds one parameter per condition value; QueryBuilder calls back getConditionValue on
    	    // this object to get each value.
    	    queryBuilder.bind(customReportLevel.getConditionGroups(), params, this);
        
    	    // A single parameter set, so the query runs once with these bindings.
    	    template.setParameters(new Map[] { params });
        }
        catch (Exception e)
        {
            Trace.error(e);
        }
    
    	return template;
    }
    
    // method to handle PROTOCOLNAME conversion in queryBuilder object
    @Override
    public String getConditionValue(int conditionGroupIndex, int conditionIndex, int numConditions, Condition condition, int javaSqlType)
    {
        // PROTOCOLNAME must have prefix InboundProtocol:
        if (condition.getName().equals("PROTOCOLNAME"))
        {
            // The prefix matches the one setLevel1Parameter adds, so condition values and level
            // filters compare PROTOCOLNAME in the same form; other conditions pass their value
            // through unchanged.
            return "InboundProtocol:" + condition.getValue();
        }
        else
        {
            return condition.getValue();
        }
    }    
    
    protected boolean isAPIServicesReportForAPIManagerPortal()
    {
        return isPortalCustomReport() && isAPIServicesReport();
    }

    protected boolean isAPIServicesReportForAPIManagerPortalInfoReport()
    {
        return isPortalInfoReport() && isAPIServicesReport();
    }
    
    protected boolean isPortalInfoReport()
    {
    	boolean isPortalInfoReport= false;
    	if ((this.customReport != null) && (this.customReport instanceof PortalInfoReport))
    	{
    		isPortalInfoReport= true;
    	}
    	
    	return isPortalInfoReport;
    }
    
    protected boolean isPortalCustomReport()
    {
    	boolean isPortalCustomReport= false;
    	if ((this.customReport != null) && (this.customReport instanceof PortalCustomReport))
    	{
    		isPortalCustomReport= true;
    	}
    	
    	return isPortalCustomReport;
    }    
    
    protected boolean isaServiceWithServiceUsagePerCLIENT()
    {
    	return EEffectiveReportBehaviour.E_EFFECTIVE_REPORT_TYPE_SERVICES_THEN_CLIENTS == getCurrentReportBehaviour();
    }
    
    protected boolean isaServiceWithServiceUsagePerMETHOD()
    {
    	return EEffectiveReportBehaviour.E_EFFECTIVE_REPORT_TYPE_SERVICES_THEN_METHODS == getCurrentReportBehaviour();
    }
    
    protected boolean isCurrentReportBehaviourStandardServices()
    {
    	return EEffectiveReportBehaviour.E_EFFECTIVE_REPORT_TYPE_SERVICES == getCurrentReportBehaviour();
    }
    
    /**
     * True for any of the three service behaviours. Because getCurrentReportBehaviour checks the
     * levels before the type, a report of another type whose levels pair SERVICENAME with
     * METHODNAME or CLIENTNAME also counts.
     */
    protected boolean isAPIServicesReport()
    {
    	boolean isAPIServicesReport= false;
    	EEffectiveReportBehaviour eCurrentReportBehaviour= getCurrentReportBehaviour(); 
    	if (EEffectiveReportBehaviour.E_EFFECTIVE_REPORT_TYPE_SERVICES_THEN_METHODS == eCurrentReportBehaviour || EEffectiveReportBehaviour.E_EFFECTIVE_REPORT_TYPE_SERVICES_THEN_CLIENTS == eCurrentReportBehaviour || EEffectiveReportBehaviour.E_EFFECTIVE_REPORT_TYPE_SERVICES == eCurrentReportBehaviour)
    	{
    		isAPIServicesReport= true;
    	}
    	
    	return isAPIServicesReport;
    }
    
    protected boolean isCurrentReportBehaviourStandard()
    {
    	return EEffectiveReportBehaviour.E_EFFECTIVE_REPORT_TYPE_STANDARD == getCurrentReportBehaviour();
    }
    
    /**
     * Precedence: service-then-method, then service-then-client, then a report type of SERVICE in
     * any letter case, else standard. Each call re-examines the levels, and the per-method check
     * also rewrites isReportServiceUsagePerMethod.
     */
    private EEffectiveReportBehaviour getCurrentReportBehaviour()
    {
        if (isServiceWithServiceUsagePerMethod())
        {
        	return EEffectiveReportBehaviour.E_EFFECTIVE_REPORT_TYPE_SERVICES_THEN_METHODS;
        }
        else if (isServiceWithServiceUsagePerClient())
        {
        	return EEffectiveReportBehaviour.E_EFFECTIVE_REPORT_TYPE_SERVICES_THEN_CLIENTS;
        }
        else if (isStandardService())
        {
        	return EEffectiveReportBehaviour.E_EFFECTIVE_REPORT_TYPE_SERVICES;
        }
        return EEffectiveReportBehaviour.E_EFFECTIVE_REPORT_TYPE_STANDARD;
    }    
    
    /**
     * With one level, true when that level groups by both SERVICENAME and METHODNAME. With more,
     * true when level 0 groups by SERVICENAME and level 1 by METHODNAME; deeper levels are
     * ignored. Example: levels [SERVICENAME] and [METHODNAME, CLIENTNAME] give true, while
     * [METHODNAME] then [SERVICENAME] gives false. An empty level list gives false.
     */
    protected boolean isServiceWithServiceUsagePerMethod()
    {

        List<com.fenlefen.api.reports.metrics.model.Level> levels = this.customReport.getLevels();
        boolean hasMETHODNAME= false;
        boolean hasSERVICENAME= false;
        boolean hasLevel0SERVICENAME= false;
        boolean hasLevel1METHODNAME= false;

        isReportServiceUsagePerMethod = false;

        // if there's only one level, and if the schedule has groupbys at both Service and Method, then treat as Services with Services by Method usage
        if (levels.size() == 1)
        {
            com.fenlefen.api.reports.metrics.model.Level l = levels.get(0);  // first level

            List<String> groupBy = l.getGroupBy();
            hasSERVICENAME = groupBy.contains("SERVICENAME");
            hasMETHODNAME = groupBy.contains("METHODNAME");
            
            if (hasSERVICENAME && hasMETHODNAME) 
            {
                isReportServiceUsagePerMethod = true;
            }
        }
        else
        {
            // Stops after index 1 so only the first two levels are examined.
            for (int i = 0; i < levels.size() && i <= 1; i++)
            {
                com.fenlefen.api.reports.metrics.model.Level l = levels.get(i);

                List<String> groupBy = l.getGroupBy();
                if (i == 0) 
                {
                    hasSERVICENAME |= groupBy.contains("SERVICENAME");
                    if (hasSERVICENAME)
                    {
                        hasLevel0SERVICENAME = true;
                    }
                }

                if (i == 1) 
                {
                	hasMETHODNAME |= groupBy.contains("METHODNAME");
                    if (hasMETHODNAME)
                    {
                        hasLevel1METHODNAME = true;
                    }
                }
            }
            if (hasLevel0SERVICENAME && hasLevel1METHODNAME)
            {
                isReportServiceUsagePerMethod = true;
            }
        }      

        return isReportServiceUsagePerMethod;
    }    

    /**
     * The type is upper-cased first, so Service and SERVICE both count.
     */
    protected boolean isStandardService()
    {
        if (this.customReport.getType().toUpperCase().equals("SERVICE"))
        {
            return true;
        }

        return false;
    }

    /**
     * Same level rules as the per-method test with CLIENTNAME in place of METHODNAME, but the
     * result stays in a local variable instead of a field. If a report pairs SERVICENAME with
     * both, the per-method behaviour wins in getCurrentReportBehaviour.
     */
    protected boolean isServiceWithServiceUsagePerClient()
    {

        List<com.fenlefen.api.reports.metrics.model.Level> levels = this.customReport.getLevels();
        boolean hasCLIENTNAME= false;
        boolean hasSERVICENAME= false;
        boolean hasLevel0SERVICENAME= false;
        boolean hasLevel1CLIENTNAME= false;
        boolean isReportServiceUsagePerClient= false;
        
        // if there's only one level, and if the schedule has groupbys at both Service and Client, then treat as Services with Services by Client usage
        if (levels.size() == 1)
        {
            com.fenlefen.api.reports.metrics.model.Level l = levels.get(0);

            List<String> groupBy = l.getGroupBy();
            hasSERVICENAME = groupBy.contains("SERVICENAME");
            hasCLIENTNAME = groupBy.contains("CLIENTNAME");
            
            if (hasSERVICENAME && hasCLIENTNAME) 
            {
            	isReportServiceUsagePerClient = true;
            }
        }
        else
        {
            for (int i = 0; i < levels.size() && i <= 1; i++)
            {
                com.fenlefen.api.reports.metrics.model.Level l = levels.get(i);

                List<String> groupBy = l.getGroupBy();
                if (i == 0) 
                {
                    hasSERVICENAME |= groupBy.contains("SERVICENAME");
                    if (hasSERVICENAME)
                    {
                        hasLevel0SERVICENAME = true;
                    }
                }

                if (i == 1) 
                {
                    hasCLIENTNAME |= groupBy.contains("CLIENTNAME");
                    if (hasCLIENTNAME)
                    {
                        hasLevel1CLIENTNAME = true;
                    }
                }
            }
            
            if (hasLevel0SERVICENAME && hasLevel1CLIENTNAME)
            {
            	isReportServiceUsagePerClient = true;
            }
        }      
        
        return isReportServiceUsagePerClient;
    }    

    /**
     * Builds the aggregate columns for a metric group type from MetricGroupTypeRegistry; a null
     * registry becomes a 503 response. An unknown type logs an error and returns an empty list,
     * which the constructors reject. The order of the list follows the iteration order of the
     * type's metric map.
     */
    public static List<MetricInfo> getMetricList(String metricGroupTypeName)
    {
    	
        List<MetricInfo> list= new ArrayList<>();
        
        MetricGroupTypeRegistry registry= MetricGroupTypeRegistry.getInstance();
        if (registry == null)
            throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
        MetricGroupType type= registry.getMetricGroupType(metricGroupTypeName);
        
        String aggregateName;
        String aggregateType;
        String metricName;
        String aggregatedMetricName;
        String aggregateDefaultValue;
        boolean isSummaryField;

        if (type != null)
        {
        	// Tracked values of these metrics are reported as maximums instead of sums.
        	List<String> forceMax = Arrays.asList("diskUsedPercent", "systemMemoryUsed", "systemMemoryTotal", "memoryUsed"); 
            Iterator<Map.Entry<String, MetricType>> it= type.getMetricTypes().entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, MetricType> pair= it.next();
                MetricType metricType = pair.getValue();
                metricName= metricType.getName();
                
                // Capitalises the first letter for the legend names, so responseTime becomes
                // ResponseTime; an empty metric name would make substring throw.
                String firstLetter= metricName.substring(0, 1).toUpperCase();
                String lastPart= metricName.substring(1);
                aggregatedMetricName= "";
                
                // Example: a tracked metric requests gives totalRequests with SUM; a tracked
                // memoryUsed gives maximumMemoryUsed with MAX.
                if (metricType.getTrackCurrentValue())
                {
                	aggregatedMetricName= "total" + firstLetter + lastPart;
                	
                	if (!forceMax.contains(metricName))
                	{
	                    aggregateName= "SUM";
	                    aggregateType= "int";
	                    aggregateDefaultValue= "0";
	                    isSummaryField= true;
	                    list.add(new MetricInfo(aggregateName, aggregateType, aggregateDefaultValue, metricName, aggregatedMetricName, 
	                                            isSummaryField));
                	}
                	else
                	{
                		aggregatedMetricName= "maximum" + firstLetter + lastPart;
	                    aggregateName= "MAX";
	                    aggregateType= "int";
	                    aggregateDefaultValue= "0";
	                    isSummaryField= true;
	                    list.add(new MetricInfo(aggregateName, aggregateType, aggregateDefaultValue, metricName, aggregatedMetricName, 
	                                            isSummaryField));
                	}
                }
                
                String minName= metricType.getMinName();
                String maxName= metricType.getMaxName();
                String avgName= metricType.getAvgName();
                
                    
                // Min, max and average columns aggregate the separate raw metrics named by the
                // type. For responseTime they are minimumResponseTimeMin, maximumResponseTimeMax
                // and totalResponseTimeAvg. MIN and the average default to the text NULL, MAX to
                // 0.
                if (minName != null)
                {
                	aggregatedMetricName= "minimum" + firstLetter + lastPart + "Min";
                    aggregateName= "MIN";
                    aggregateType= "int";
                    aggregateDefaultValue= "NULL";
                    isSummaryField= true;
                    list.add(new MetricInfo(aggregateName, aggregateType, aggregateDefaultValue, minName, aggregatedMetricName, 
                                            isSummaryField));
                }
                
                if (maxName != null)
                {
                	aggregatedMetricName= "maximum" + firstLetter + lastPart + "Max";
                    aggregateName= "MAX";
                    aggregateType= "int";
                    aggregateDefaultValue= "0";
                    isSummaryField= true;
                    list.add(new MetricInfo(aggregateName, aggregateType, aggregateDefaultValue, maxName, aggregatedMetricName, 
                                            isSummaryField));
                }
                
                // An average is stored as a SUM over its raw metric together with the name of the
                // count metric it is paired with.
                if (avgName != null)
                {
                    String avgCountName= metricType.getAvgCountName();
                	aggregatedMetricName= "total" + firstLetter + lastPart + "Avg";
                    aggregateName= "SUM";
                    aggregateType= "int";
                    aggregateDefaultValue= "NULL";
                    isSummaryField= true;
                    list.add(new MetricInfo(aggregateName, aggregateType, aggregateDefaultValue, avgName, avgCountName, aggregatedMetricName, 
                                            isSummaryField));
                }
            }
        }
        else
        {
            Trace.error("Unknown metric group type: " + metricGroupTypeName + "; server instances may not be writing data");
        }
        
        // Empty lists are returned but not cached.
        if (list.size() > 0)
        {
            metricsInfoCache.put(metricGroupTypeName, list);
        }
        
        return list;
    }

    /**
     * Static, so it uses the shared map and context set by the most recently built instance and
     * needs one to exist. Returns true when at least one metrics_data row in the range has the
     * window's TimeWindowTypeID; the fetch limit of one stops after the first match. Cayenne
     * failures become a RuntimeException carrying the cause's text.
     */
    static boolean timeWindowExists(Date startTime, Date endTime, String timeWindow)
    {
    	
        SQLTemplate template = new SQLTemplate(rootMap, METRIC_TIMEWINDOW_SQL);
        template.setFetchingDataRows(true);
        template.setFetchLimit(1);
        Map<String,Object> params= new HashMap<>();
        params.put("startTime", new java.sql.Timestamp(startTime.getTime()));
        params.put("endTime", new java.sql.Timestamp(endTime.getTime()));
        params.put("timeWindowType", timeWindowTypes.get(timeWindow));
        template.setParameters(new Map[] { params });
        
        try
        {
            List<DataRow> rows= rOnlyCayenneObjectContext.performQuery(template);
            return rows.isEmpty() ? false : true;
        }
        catch (CayenneRuntimeException ex)
        {
            throw new RuntimeException("DB error: " + ex.getCause());
        }
    }            
    
    /**
     * Returns one MetricField per aggregate column, pairing the raw metric name with its legend
     * name. A type of Service in any letter case is read as MethodClient, the same substitution
     * getTemplate makes for API services reports.
     */
    public static List<MetricField> getFields(String metricGroupTypeName)
    {
        if (metricGroupTypeName.equalsIgnoreCase("Service"))
        {
            // if this is an API report, the metric group type name is "Service", but we really want metrics for "MethodClient"
        	metricGroupTypeName= "MethodClient";
        }

        List<MetricInfo> metrics= getMetricList(metricGroupTypeName);
        List<MetricField> fields= new ArrayList<MetricField>();
        for (MetricInfo metricInfo: metrics)
        {
            fields.add(new MetricField(metricInfo.metricName, metricInfo.aggregatedMetricName));
        }
        
        return fields;
    }    
}
