/*
 * Static entry points for reporting queries over one shared CayenneRuntime, which init stores and
 * shutdown clears; the name lookups dereference it and so fail while it is null. Report calls
 * build a fresh report object per query and return its select result. The three name lookups run
 * raw SQL with an optional LIKE filter and return each non-null NAME as a one-entry map under the
 * key value.
 */
package com.fenlefen.api.reports.metrics.db;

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

/*
 * Used for getting metrics data from the reporting database
 */
public class MetricsDataProvider {

	private static CayenneRuntime cayenneRuntime = null; 
	
	public static void init(CayenneRuntime cay){
		cayenneRuntime = cay;
	}
	
	public static void shutdown(){
		cayenneRuntime = null;
	}
	
	
	public static Collection<Map<String, Object>> getGroupSummaryReport(Map<String, String> query) throws IllegalArgumentException, ParseException {
		// Each call builds its own report object, so no report state is shared between requests.
		MetricsGroupSummaryReport report = new MetricsGroupSummaryReport(cayenneRuntime, query);
		return report.select();
	}
	
	public static MetricTimeline<Long, Integer> getTimelineReport(Map<String, String> query) throws IllegalArgumentException, ParseException {
		MetricTimelineReport report = new MetricTimelineReport(cayenneRuntime, query);
		return report.select();
	}
	
	/*
	 * Used for getting the fields for a given metrics group.
	 */
	public static List<MetricField> getFields(String metricGroupTypeName){
		// Delegates to MetricsReportBase without using the stored runtime.
		return MetricsReportBase.getFields(metricGroupTypeName);
	}
	
	public static Collection<Map<String, String>> getProcessNames(String query) {
		Collection<Map<String, String>> results = new ArrayList<Map<String, String>>();
		Map<String, Object> params = new HashMap<String, Object>();
		
		String sql = "SELECT DISTINCT NAME FROM processes";
		
		// Null or empty input lists every distinct name; otherwise each * becomes the SQL
		// wildcard, so web* is bound as web%.
		if (query != null && query.length() > 0) {
			sql += " WHERE NAME LIKE #bind($query 'VARCHAR')";
			params.put("query", query.replaceAll("\\*", "%"));
		}
		
		// #bind passes the pattern as a statement parameter rather than splicing it into the SQL
		// text; the parameter map is supplied even when it is empty.
		SQLTemplate template = new SQLTemplate(cayenneRuntime.getRootDataMap(), sql);
		template.setFetchingDataRows(true);
		template.setParameters(new Map[] { params });
		try {
			ObjectContext objectContext = cayenneRuntime.getSharedROnlyObjectContext();
			List<?> rows = objectContext.performQuery(template);
			Iterator<?> iterator = rows.iterator();
			while (iterator.hasNext()) {
				DataRow row = (DataRow) iterator.next();
				String name = (String) row.get("NAME");
				Map<String, String> map = new HashMap<String, String>(1);
				if (name != null) {
					map.put("value", name);
					results.add(map);
				}
			}
			return results;
		} catch (CayenneRuntimeException ex) {
			// The rethrown message carries only the cause's string form; the Cayenne exception
			// itself is not attached.
			throw new RuntimeException("DB error: " + ex.getCause());
		}
	}
	
	public static Collection<Map<String, String>> getProcessGroupNames(String query) {
		Collection<Map<String, String>> results = new ArrayList<Map<String,String>>();
		Map<String, Object> params = new HashMap<String, Object>();
		
		String sql = "SELECT DISTINCT NAME FROM process_groups";
		
		// Unlike getProcessNames, a lone * counts as no filter and adds no WHERE clause.
		if (query != null && query.length() > 0 && !query.equals("*")) {
			sql += " WHERE NAME LIKE #bind($query 'VARCHAR')";
			params.put("query", query.replaceAll("\\*", "%"));
		}
		
		SQLTemplate template = new SQLTemplate(cayenneRuntime.getRootDataMap(), sql);
		template.setFetchingDataRows(true);
		template.setParameters(new Map[] { params });
		try {
			ObjectContext objectContext = cayenneRuntime.getSharedROnlyObjectContext();
			List<?> rows = objectContext.performQuery(template);
			Iterator<?> iterator = rows.iterator();
			while (iterator.hasNext()) {
				DataRow row = (DataRow) iterator.next();
				String name = (String) row.get("NAME");
				Map<String, String> map = new HashMap<String, String>(1);
				if (name != null) {
					map.put("value", name);
					results.add(map);
				}
			}
			return results;
		} catch (CayenneRuntimeException ex) {
			throw new	RuntimeException("DB error: " + ex.getCause());
		}
	}

	public static Collection<Map<String, String>> getGroupNames(String typeName, String query) {
		Collection<Map<String, String>> results = new ArrayList<Map<String, String>>();
		Map<String, Object> params = new HashMap<String, Object>();
		
		String sql;
		
		// typeName must be non-null. InboundProtocol matches every group type whose name starts
		// with InboundProtocol: and labels each row as type (group), so type InboundProtocol:HTTP
		// with group g1 becomes InboundProtocol:HTTP (g1).
		if (typeName.equals("InboundProtocol")) {
			sql = "SELECT DISTINCT CONCAT(CONCAT(CONCAT(GT.Name,' ('),MG.Name),')') NAME" +
				  " FROM metric_groups MG" +
				  " INNER JOIN metric_group_types GT" +
				  " ON GT.ID = MG.MetricGroupTypeID AND GT.Name LIKE #bind($typeName 'VARCHAR')";
			params.put("typeName", typeName + ":%");
		} else {
			sql = "SELECT DISTINCT MG.NAME" +
				  " FROM metric_groups MG" +
				  " INNER JOIN metric_group_types GT" +
				  " ON GT.ID = MG.MetricGroupTypeID AND GT.Name = #bind($typeName 'VARCHAR')";
			// Other types must match the group type name exactly and return bare group names.
			params.put("typeName", typeName);
		}
		
		if (query != null && query.length() > 0 && !query.equals("*")) {
			// The filter applies to the group name only, not to the combined InboundProtocol
			// label.
			sql += " WHERE MG.NAME LIKE #bind($query 'VARCHAR')";
			params.put("query", query.replaceAll("\\*", "%"));
		}
		
		SQLTemplate template = new SQLTemplate(cayenneRuntime.getRootDataMap(), sql);
		template.setFetchingDataRows(true);
		template.setParameters(new Map[] { params });
		try {
			ObjectContext objectContext = cayenneRuntime.getSharedROnlyObjectContext();
			List<?> rows = objectContext.performQuery(template);
			Iterator<?> iterator = rows.iterator();
			while (iterator.hasNext()) {
				DataRow row = (DataRow) iterator.next();
				String name = (String) row.get("NAME");
				if (name != null) {
					if (typeName.equals("InboundProtocol")) {
						// Stripping the prefix turns InboundProtocol:HTTP (g1) into HTTP (g1).
						name = name.replace("InboundProtocol:", "");
					}
					Map<String, String> map = new HashMap<String, String>(1);
					if (name != null) {
						map.put("value", name);
						results.add(map);
					}
				}
			}
			return results;
		} catch (CayenneRuntimeException ex) {
			throw new RuntimeException("DB error: " + ex.getCause());
		}
	}	
}
