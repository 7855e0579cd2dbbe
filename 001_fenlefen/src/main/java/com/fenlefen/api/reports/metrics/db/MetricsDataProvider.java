/*
 * Static entry point for metric reports and name lookups, sharing one CayenneRuntime that init
 * sets and shutdown clears. Each report method builds a MetricsGroupSummaryReport or
 * MetricTimelineReport on the stored runtime and returns its select result, so init must run
 * first, which isInitalized lets callers check. The three name lookups each build an SQLTemplate
 * with bound LIKE parameters and run it on the shared read-only object context. They return one
 * single-entry map per non-null name, under the key "value".
 */
package com.fenlefen.api.reports.metrics.db;

import com.fenlefen.api.reports.metrics.model.CustomReport;
import com.fenlefen.api.reports.metrics.model.MetricField;
import com.fenlefen.api.reports.metrics.model.MetricTimeline;
import com.fenlefen.reporting.CayenneRuntime;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cayenne.CayenneRuntimeException;
import org.apache.cayenne.DataRow;
import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.query.SQLTemplate;

public class MetricsDataProvider {
	private static CayenneRuntime cayenneRuntime = null;

	public static void init(CayenneRuntime cay) {
		cayenneRuntime = cay;
	}

	public static void shutdown() {
		cayenneRuntime = null;
	}
	
	public static boolean isInitalized() {
		return cayenneRuntime != null;
	}

	public static Collection<Map<String,Object>> getGroupSummaryReport(Map<String,String> query) throws IllegalArgumentException, ParseException {
		MetricsGroupSummaryReport report = new MetricsGroupSummaryReport(cayenneRuntime, query);
		return report.select();
	}

	public static Collection<Map<String,Object>> getGroupSummaryReport(Map<String,String> query, CustomReport customReport) throws IllegalArgumentException, ParseException {
		MetricsGroupSummaryReport report = new MetricsGroupSummaryReport(cayenneRuntime, query, customReport);
		return report.select();
	}

	public static MetricTimeline getTimelineReport(Map<String,String> query) throws IllegalArgumentException, ParseException {
		MetricTimelineReport report = new MetricTimelineReport(cayenneRuntime, query);
		return report.select();
	}

	public static MetricTimeline getTimelineReport(Map<String, String> query, CustomReport customReport) throws IllegalArgumentException, ParseException {
		MetricTimelineReport report = new MetricTimelineReport(cayenneRuntime, query, customReport);
		return report.select();
	}
	
	public static Collection<Map<String, Object>> getPortalGroupSummaryReport(Map<String, String> query, PortalCustomReport customReport) throws IllegalArgumentException, ParseException {
		MetricsGroupSummaryReport report = new MetricsGroupSummaryReport(cayenneRuntime, query, customReport);
		return report.select();
	}
	
	public static Collection<Map<String, Object>> getPortalGroupInfoReport(Map<String, String> query, PortalInfoReport infoReport) throws IllegalArgumentException, ParseException {
		MetricsGroupSummaryReport report = new MetricsGroupSummaryReport(cayenneRuntime, query, infoReport);
		return report.select();
	}
	
	public static MetricTimeline getPortalTimelineReport(Map<String, String> query, CustomReport customReport) throws IllegalArgumentException, ParseException {
		MetricTimelineReport report = new MetricTimelineReport(cayenneRuntime, query, customReport);
		return report.select();
	}
	
	public static List<MetricField> getFields(String metricGroupTypeName) {
		return MetricsReportBase.getFields(metricGroupTypeName);
	}
	
	public static Collection<Map<String,String>> getProcessNames(String query) {
		Collection<Map<String,String>> results = new ArrayList<Map<String,String>>();
		
		Map<String,Object> params = new HashMap<String,Object>();
		// DISTINCT so each process name is returned once.
		String sql = "SELECT DISTINCT NAME FROM processes";
		if (query != null && query.length() > 0) {
			sql += " WHERE NAME LIKE #bind($query 'VARCHAR')";
			// Callers use * as a wildcard and it becomes SQL %, so "ord*" matches names starting
			// with ord; the value goes through #bind rather than into the SQL text.
			params.put("query", query.replaceAll("\\*", "%"));
		}
		SQLTemplate template = new SQLTemplate(cayenneRuntime.getRootDataMap(), sql);
		template.setFetchingDataRows(true);
		template.setParameters(params);
		
		// Extract results...
		try {
			ObjectContext objectContext = cayenneRuntime.getSharedROnlyObjectContext();
			List<DataRow> rows = (List<DataRow>) objectContext.performQuery(template);

			for (Iterator<DataRow> iterator = rows.iterator(); iterator.hasNext();) {
				DataRow row = iterator.next();
				String name = (String) row.get("NAME");
				Map<String,String> map = new HashMap<String,String>(1);
				if (name != null) {
					map.put("value", name);
					results.add(map);
				}
			}
		}
		catch (CayenneRuntimeException ex) {
			// The new exception carries only the cause's text in its message, not the Cayenne
			// exception as its cause.
			throw new RuntimeException("DB error: " + ex.getCause());
		}

		return results;
	}	

	public static Collection<Map<String,String>> getProcessGroupNames(String query) {
		Collection<Map<String,String>> results = new ArrayList<Map<String,String>>();

		Map<String,Object> params = new HashMap<String,Object>();
		String sql = "SELECT DISTINCT NAME FROM process_groups";
		// Unlike getProcessNames, a lone * also skips the WHERE clause, the same as an empty or
		// null query.
		if (query != null && query.length() > 0 && !query.equals("*")) {
			sql += " WHERE NAME LIKE #bind($query 'VARCHAR')";
			params.put("query", query.replaceAll("\\*", "%"));
		}
        SQLTemplate template = new SQLTemplate(cayenneRuntime.getRootDataMap(), sql);
        template.setFetchingDataRows(true);
        template.setParameters(params);

        // Extract results...
        try {
            ObjectContext objectContext = cayenneRuntime.getSharedROnlyObjectContext();
            List<DataRow> rows = (List<DataRow>) objectContext.performQuery(template);
            
            for (Iterator<DataRow> iterator = rows.iterator(); iterator.hasNext();) {
            	DataRow row = iterator.next();
            	String name = (String)row.get("NAME");
            	Map<String,String> map = new HashMap<String,String>(1);
            	if (name != null) {
            		map.put("value", name);
            		results.add(map);
            	}
            }
        }
        catch (CayenneRuntimeException ex) {
            throw new RuntimeException("DB error: " + ex.getCause());
        }

        return results;
	}
	
	public static Collection<Map<String, String>> getGroupNames(String typeName, String query) {
		Collection<Map<String,String>> results = new ArrayList<Map<String,String>>();
		
		Map<String,Object> params = new HashMap<String,Object>();
		String sql;
		if (typeName.equals("InboundProtocol")) {				
			// Inbound protocol groups are stored under type names that begin with
			// "InboundProtocol:", so the type is matched by prefix and each name is built as the
			// type name followed by the group name in parentheses. For example, type
			// "InboundProtocol:X" with group "g1" gives "InboundProtocol:X (g1)".
			sql = "SELECT DISTINCT CONCAT(CONCAT(CONCAT(GT.Name,' ('),MG.Name),')') NAME"
				+ " FROM metric_groups MG"
				+ " INNER JOIN metric_group_types GT ON GT.ID = MG.MetricGroupTypeID"
				+ " AND GT.Name LIKE #bind($typeName 'VARCHAR')";
			params.put("typeName", typeName + ":%");
		}
		else if (typeName.equals("ClientDisplayName")) {
			// Looks up groups of type Client and returns their DISPLAYNAME column as well as NAME.
			sql = "SELECT DISTINCT MG.NAME, MG.DISPLAYNAME"
				+ " FROM metric_groups MG"
				+ " INNER JOIN metric_group_types GT ON GT.ID = MG.MetricGroupTypeID"
				+ " AND GT.Name = #bind('Client' 'VARCHAR')";
			params.put("typeName", typeName);
		}
		else {
			sql = "SELECT DISTINCT MG.NAME"
				+ " FROM metric_groups MG"
				+ " INNER JOIN metric_group_types GT ON GT.ID = MG.MetricGroupTypeID"
				+ " AND GT.Name = #bind($typeName 'VARCHAR')";
			params.put("typeName", typeName);
		}
		// The filter is appended after the JOIN's ON conditions as a WHERE clause on the group
		// name, including for InboundProtocol, where the returned NAME is the combined text. The
		// query is bound unchanged, so unlike the other lookups * is not turned into %, and
		// callers pass SQL wildcards.
		if (query != null && query.length() > 0 && !query.equals("*")) {
			sql += " WHERE MG.NAME LIKE #bind($query 'VARCHAR')";
			params.put("query", query);
		}
        SQLTemplate template = new SQLTemplate(cayenneRuntime.getRootDataMap(), sql);
        template.setFetchingDataRows(true);
        template.setParameters(params);

        // Extract results...
        try {
            ObjectContext objectContext = cayenneRuntime.getSharedROnlyObjectContext();
            List<DataRow> rows = (List<DataRow>) objectContext.performQuery(template);

            for (Iterator<DataRow> iterator = rows.iterator(); iterator.hasNext();) {
            	DataRow row = iterator.next();
            	String name = (String) row.get("NAME");
            	if (typeName.equals("ClientDisplayName")) {
        			// For ClientDisplayName the returned value is the display name, so a row with
        			// a null display name is skipped even when NAME is set.
        			name = (String) row.get("DISPLAYNAME");
            	}
            	if (name != null) {
            		if (typeName.equals("InboundProtocol"))
            			name = name.replace("InboundProtocol:", "");
            		Map<String, String> map = new HashMap<String, String>(1);
            		if (name != null) {
            			map.put("value", name);
            			results.add(map);
            		}
            	}
            }
        }
        catch (CayenneRuntimeException ex) {
            throw new RuntimeException("DB error: " + ex.getCause());
        }

        return results;
	}
}
