/*
 * Searches audit messages and reads per-message details by building SQL text and running it
 * through a shared read-only Cayenne context. init must run first: it stores the context, data map
 * and domain in static fields and fills the static attribute registries that processQuery,
 * getAuditDetails, getAttributes and getAttribute read. getAuditTrail passes the request through
 * processQuery and constructCondition to get a WHERE clause, runs one grouped query that returns
 * every matching message ID, then runs a second query limited by constructPageConstraint to one
 * page of those IDs. Custom attributes come from the distinct attribute names in transaction_data
 * and are added to their own map under a lock.
 */
package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.api.common.WebDate;
import com.fenlefen.api.reports.audit.model.Condition;
import com.fenlefen.api.reports.audit.model.ConditionGroup;
import com.fenlefen.api.reports.audit.model.Query;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.common.util.WildcardedString;
import com.fenlefen.reporting.CayenneRuntime;
import com.fenlefen.reporting.cayentities.AuditLogPoints;
import com.fenlefen.reporting.cayentities.AuditMessagePayload;
import com.fenlefen.reporting.cayentities.MetricsAlerts;
import com.fenlefen.reporting.cayentities.ProcessGroups;
import com.fenlefen.reporting.cayentities.Processes;
import com.fenlefen.reporting.cayentities.TransactionData;
import com.fenlefen.trace.Trace;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.UnavailableException;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.access.DataDomain;
import org.apache.cayenne.map.DataMap;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SQLTemplate;

/**
 * All state is static, so every caller in the process shares one set of registries and one
 * context, and init replaces them for everyone.
 */
public class AuditTrailDataProvider {
	
	/**
	 * These four are set together by init; a null rOnlyCayenneObjectContext is the availability
	 * check used by getAuditTrail and getDistinctFieldValues.
	 */
	private static CayenneRuntime cayenneRuntime = null;
	private static ObjectContext rOnlyCayenneObjectContext = null;
	private static DataMap rootDataMap = null;
	private static DataDomain dataDomain = null;
	
	public static final String AUDIT_TRAIL_SEARCH_CACHE_GROUP = "auditTrailSearchCacheGroup";
	
	/**
	 * Each element is one message's row, copied out of a Cayenne DataRow and keyed by the SQL
	 * column aliases such as MESSAGEID, PASSCOUNT or a custom attribute name.
	 */
	public static class ResultSet extends ArrayList<Map<String, Object>> {
		/**
		 * Contains the number of results that would have been returned by
		 * the supplied query when no limit is applied.
		 */
		public int numResultsTotal;
		/**
		 * Contains the number of results retrieved from the data source.
		 * This is the size of the result set, i.e. it corresponds to
		 * values.size()
		 */
		public int numResultsRetrieved;
		/**
		 * Contains the absolute offset from the first element of the results
		 * matching the supplied query, of the elements in results.
		 */
		public int resultsOffset;
	}
	
	/**
	 * Keys are upper-case attribute names. One name can be in several maps, and a later put under
	 * the same name replaces the earlier entry in that map only.
	 */
	protected static Map<String, AuditTrailAttribute> baseAuditFilteringAttrs = new HashMap<>();
	protected static Map<String, AuditTrailAttribute> baseAuditDisplayAttrs = new HashMap<>();
	protected static Map<String, AuditTrailAttribute> baseDetailsAttrs = new HashMap<>();
	protected static Map<String, AuditTrailAttribute> cachedCustomAttrs = new HashMap<>();
	
	/**
	 * Used only by constructCondition, to tie a custom-attribute condition to its AttributeName
	 * row. Because its flags are 0, addAttribute is never called with it and it is in none of the
	 * maps.
	 */
	protected static AuditTrailAttribute customAttrNameAttribute;
	
	/**
	 * The context fields are assigned before anything else because getDistinctFieldValues, called
	 * at the end, throws UnavailableException while the context is null. The maps are cleared
	 * first so that a repeated init starts from an empty registry.
	 */
	public static void init(CayenneRuntime cay) {
		rOnlyCayenneObjectContext = cay.getSharedROnlyObjectContext();
		rootDataMap = cay.getRootDataMap();
		dataDomain = cay.getDataDomain();
		cayenneRuntime = cay;
		
		baseAuditFilteringAttrs.clear();
		baseAuditDisplayAttrs.clear();
		baseDetailsAttrs.clear();
		cachedCustomAttrs.clear();
		
		// Feature flags: 1 = filtering, 2 = display, 4 = details
		
		// Process
		addAttribute(new AuditTrailAttribute("GATEWAYNAME", cay.getObjAttribute(Processes.class, "name"), 7));
		addAttribute(new AuditTrailAttribute("HOST", cay.getObjAttribute(Processes.class, "host"), 7));
		addAttribute(new AuditTrailAttribute("GATEWAYGROUPNAME", cay.getObjAttribute(ProcessGroups.class, "name"), 7));
		
		// AuditLogPoints
		addAttribute(new AuditTrailAttribute("MESSAGEID", cay.getObjAttribute(AuditLogPoints.class, "messageID"), 7, false, null, false, null, null));
		// Names such as TEXT are registered once with flag 1 and once with flag 4, so the
		// filtering map and the details map each hold their own object under the same key, and
		// those objects may be set up with different constructor arguments (compare FILTERNAME).
		addAttribute(new AuditTrailAttribute("TEXT", cay.getObjAttribute(AuditLogPoints.class, "text"), 1, false, null, false, null, null));
		addAttribute(new AuditTrailAttribute("TEXT", cay.getObjAttribute(AuditLogPoints.class, "text"), 4, false, null, false, null, null));
		addAttribute(new AuditTrailAttribute("LOGLEVEL", cay.getObjAttribute(AuditLogPoints.class, "logLevel"), 1, false, null, false, null, null));
		addAttribute(new AuditTrailAttribute("LOGLEVEL", cay.getObjAttribute(AuditLogPoints.class, "logLevel"), 4, false, null, false, null, null));
		// The processor turns the incoming string into WebDate's getTime() value, written as
		// decimal text, to match the LogTimeMillis column, which stores milliseconds.
		addAttribute(new AuditTrailAttribute("LOGTIME", cay.getObjAttribute(AuditLogPoints.class, "logTimeMillis"), 7, false, "Timestamp", false, null, new ICustomValueProcessor() {
			@Override
			public String getProcessedValue(String rawValue) throws ParseException {
				// WebDate may throw ParseException. processQuery catches that exception type from
				// constructCondition and rethrows it as a FenlefenException.
				WebDate d = new WebDate(rawValue);
				return Long.toString(d.getTime());
			}
		}));
		addAttribute(new AuditTrailAttribute("FILTERNAME", cay.getObjAttribute(AuditLogPoints.class, "filterName"), 1, false, null, true, null, null));
		addAttribute(new AuditTrailAttribute("FILTERNAME", cay.getObjAttribute(AuditLogPoints.class, "filterName"), 4));
		addAttribute(new AuditTrailAttribute("FILTERTYPE", cay.getObjAttribute(AuditLogPoints.class, "filterType"), 1, false, null, true, null, null));
		addAttribute(new AuditTrailAttribute("FILTERTYPE", cay.getObjAttribute(AuditLogPoints.class, "filterType"), 4));
		addAttribute(new AuditTrailAttribute("FILTERCATEGORY", cay.getObjAttribute(AuditLogPoints.class, "filterCategory"), 1, false, null, true, null, null));
		addAttribute(new AuditTrailAttribute("FILTERCATEGORY", cay.getObjAttribute(AuditLogPoints.class, "filterCategory"), 4));
		
		// AuditMessagePayload
		addAttribute(new AuditTrailAttribute("MESSAGEPAYLOADID", cay.getObjAttribute(AuditMessagePayload.class, "auditLogPointsID"), 4, false, null, false, null, null));
		addAttribute(new AuditTrailAttribute("MESSAGEHEADER", cay.getObjAttribute(AuditMessagePayload.class, "messageHeader"), 1, false, null, false, null, null));
		addAttribute(new AuditTrailAttribute("MESSAGEHEADER", cay.getObjAttribute(AuditMessagePayload.class, "messageHeader"), 4, false, null, false, null, null));
		addAttribute(new AuditTrailAttribute("MESSAGEBODY", cay.getObjAttribute(AuditMessagePayload.class, "messageBody"), 1, false, null, false, null, null));
		addAttribute(new AuditTrailAttribute("MESSAGEBODY", cay.getObjAttribute(AuditMessagePayload.class, "messageBody"), 4, false, null, false, null, null));
		addAttribute(new AuditTrailAttribute("HTTPREQUESTURI", cay.getObjAttribute(AuditMessagePayload.class, "httpRequestURI"), 1, false, null, true, null, null));
		addAttribute(new AuditTrailAttribute("HTTPREQUESTURI", cay.getObjAttribute(AuditMessagePayload.class, "httpRequestURI"), 4));
		addAttribute(new AuditTrailAttribute("HTTPREQUESTVERB", cay.getObjAttribute(AuditMessagePayload.class, "httpRequestVerb"), 1, false, null, true, null, null));
		addAttribute(new AuditTrailAttribute("HTTPREQUESTVERB", cay.getObjAttribute(AuditMessagePayload.class, "httpRequestVerb"), 4));
		
		// Custom / subquery-produced attributes
		addAttribute(new AuditTrailAttribute("HASERRORS", cay.getObjAttribute(AuditLogPoints.class, "logLevel"), 1, false, "Boolean", false, new BooleanProcessedCustomConditionProvider(Integer.valueOf(2)), null));
		addAttribute(new AuditTrailAttribute("HASFATALS", cay.getObjAttribute(AuditLogPoints.class, "logLevel"), 1, false, "Boolean", false, new BooleanProcessedCustomConditionProvider(Integer.valueOf(1)), null));
		addAttribute(new AuditTrailAttribute("HASALERTS", cay.getObjAttribute(MetricsAlerts.class, "alertLevel"), 1, false, "Boolean", false, new AttrExistsCustomConditionProvider(), null));
		// Flags 6 put ALERTCOUNT in the display and details maps but not the filtering map.
		// getAuditDetails skips it in the column list and fills it from its own count query.
		addAttribute(new AuditTrailAttribute("ALERTCOUNT", cay.getObjAttribute(MetricsAlerts.class, "alertType"), 6, false, "Integer", false, null, null));
		// These count attributes are display-only (flag 2). Their names equal the aggregate
		// aliases in the search SQL, so ordering by them sorts on the computed counts.
		addAttribute(new AuditTrailAttribute("FATALCOUNT", cay.getObjAttribute(AuditLogPoints.class, "logLevel"), 2, false, "Integer", false, null, null));
		addAttribute(new AuditTrailAttribute("ERRORCOUNT", cay.getObjAttribute(AuditLogPoints.class, "logLevel"), 2, false, "Integer", false, null, null));
		addAttribute(new AuditTrailAttribute("PASSCOUNT", cay.getObjAttribute(AuditLogPoints.class, "logLevel"), 2, false, "Integer", false, null, null));
		
		// Last severity. We search on the summary attribute but display the attribute value.
		addAttribute(new AuditTrailAttribute("LASTSEVERITY", cay.getObjAttribute(AuditLogPoints.class, "logLevel"), 3, false, null, false, new LastCustomConditionProvider(), null));
		// Last text. We search on the summary attribute but display the attribute value.
		addAttribute(new AuditTrailAttribute("LASTTEXT", cay.getObjAttribute(AuditLogPoints.class, "text"), 3, false, null, false, new LastCustomConditionProvider(), null));
		
		// Transaction data
		customAttrNameAttribute = // Attribute indicating names of custom attributes
				new AuditTrailAttribute("ATTRIBUTENAME", cay.getObjAttribute(TransactionData.class, "attributeName"), 0 /* not for display, filtering, or audit details */);
		
		// Passing null for like and forCustomField drops both #chunk conditions, so every distinct
		// AttributeName in transaction_data becomes a custom attribute. If the lookup fails, the
		// error is only logged and init still finishes, with no custom attributes.
		try {
			List<String> customAttrs = getDistinctFieldValues("transaction_data", "AttributeName", null, null);
			addCustomAttributes(customAttrs);
		} catch (UnavailableException uae) {
			Trace.error("Error loading custom attributes from database.", uae);
		}
	}
	
	/**
	 * Each flag bit is tested on its own. For example, 7 adds the attribute to all three maps, 6
	 * adds it to display and details, 3 adds it to filtering and display, and 0 adds it to none.
	 */
	protected static void addAttribute(AuditTrailAttribute a) {
		int flags = a.attrFeatures;
		if ((flags & AuditTrailAttribute.FILTERING_ATTRIBUTE) != 0)
			baseAuditFilteringAttrs.put(a.attrName, a);
		if ((flags & AuditTrailAttribute.SUMMARY_DISPLAY_ATTRIBUTE) != 0)
			baseAuditDisplayAttrs.put(a.attrName, a);
		if ((flags & AuditTrailAttribute.DETAILS_DISPLAY_ATTRIBUTE) != 0)
			baseDetailsAttrs.put(a.attrName, a);
	}
	
	/**
	 * The lock is the map itself. A name is upper-cased before the check, so "orderId" and
	 * "ORDERID" are one entry, and the first registration of a name is kept. Every custom
	 * attribute points at the attributeValue column of transaction_data.
	 */
	public static void addCustomAttributes(List<String> customAttrs) {
		synchronized (cachedCustomAttrs) {
			CayenneRuntime cay = CayenneRuntime.getInstance();
			for (String customAttr : customAttrs) {
				customAttr = customAttr.toUpperCase();
				if (!cachedCustomAttrs.containsKey(customAttr)) {
					// We assume all custom attributes are the same as far as audit trail is concerned.
					cachedCustomAttrs.put(customAttr, new AuditTrailAttribute(customAttr, cay.getObjAttribute(TransactionData.class, "attributeValue"), 7, true, null, true, null, null));
				}
			}
		}
	}
	
	/**
	 * Afterwards getAuditTrail and getDistinctFieldValues throw UnavailableException. The
	 * attribute maps and cayenneRuntime keep their values until the next init.
	 */
	public static void shutdown() {
		rOnlyCayenneObjectContext = null;
		rootDataMap = null;
		dataDomain = null;
	}
	
	/**
	 * Works in two steps: a search query with no row limit returns all matching message IDs in the
	 * requested order, and a page query then fetches full rows only for the IDs between offset and
	 * offset+pageSize.
	 */
	public static ResultSet getAuditTrail(Query requested, String orderBy, boolean requestFreshData, int offset, int pageSize) throws UnavailableException, FenlefenException, MissingPropertyException {
		if (rOnlyCayenneObjectContext == null) {
			throw new UnavailableException("AuditTrailDataProvider unavailable");
		}
		
		// The cache group comes from the request's condition signature, so requests with the same
		// conditions share cached search results. requestFreshData removes only that group before
		// querying.
		String queryCacheGroup = requested.getConditionSignature();
		
		if (requestFreshData) {
			dataDomain.getQueryCache().removeGroup(queryCacheGroup);
		}
		
		// Caps the page at 100 rows; for example, a request for 250 gives 100. A value below 1
		// passes through, and constructPageConstraint then returns null.
		pageSize = Math.min(pageSize, 100);
		
		// MESSAGEID is the GROUP BY key of both queries, and its values from the search rows make
		// up the page's IN list.
		AuditTrailAttribute msgIdAttr = baseAuditFilteringAttrs.get("MESSAGEID");
		
		if (orderBy == null || orderBy.isEmpty()) {
			orderBy = "LOGTIME DESC"; // Default ordering
		}
		
		ProcessedQuery pq = processQuery(requested, orderBy);
		
		// Build query
		StringBuilder filteringFromTables = new StringBuilder();
		requireTable(msgIdAttr.getTableName(), pq.filteringTables); // All searching applies to LEFT/JOIN of this table so it must always be required.
		boolean first = true;
		for (Iterator<String> it = pq.filteringTables.iterator(); it.hasNext(); ) {
			if (!first)
				filteringFromTables.append(", ");
			filteringFromTables.append(it.next());
			first = false;
		}
		
		// Query for searching for audit messages
					String templateSql =
							new StringBuilder()
							.append("SELECT ").append(msgIdAttr.getQualifiedName()).append(" AS ").append(msgIdAttr.attrName)
							.append("\n, COUNT(DISTINCT CASE WHEN audit_log_points.LogLevel=3 THEN audit_log_points.ID END) AS PASSCOUNT")
							.append("\n, COUNT(DISTINCT CASE WHEN audit_log_points.LogLevel=2 THEN audit_log_points.ID END) AS ERRORCOUNT")
							.append("\n, COUNT(DISTINCT CASE WHEN audit_log_points.LogLevel=1 THEN audit_log_points.ID END) AS FATALCOUNT")
							.append("\n, (SELECT COUNT(MA.ID) FROM metrics_alerts MA WHERE audit_log_points.MessageID = MA.MessageID) ALERTCOUNT")
							.append("\n, MIN(audit_log_points.LogTimeMillis) AS LOGTIME")
							.append("\n, MIN(processes.NAME) AS GATEWAYNAME")
							.append("\n, MIN(process_groups.NAME) AS GATEWAYGROUPNAME")
							.append("\n, MIN(processes.HOST) AS HOST")
							.append("\n, MIN(last.LogLevel) as LASTSEVERITY ")
							.append("\n, MIN(last.Text) as LASTTEXT ")
							.append("\n#chunk($orderingByCustomCol) , MIN(custom_ordering_col.AttributeValue) AS $fieldToOrderBy #end")
							.append("\nFROM audit_log_points")
							.append("\nJOIN processes ON audit_log_points.ProcessID = processes.ID")
							.append("\nJOIN process_groups ON process_groups.ID = processes.GroupID")
							// Joins for filtering
							.append("\nLEFT JOIN audit_message_payload ON audit_log_points.ID = audit_message_payload.AuditLogPointsID")
							.append("\nLEFT JOIN metrics_alerts ON audit_log_points.MessageID = metrics_alerts.MessageID AND audit_log_points.ProcessID = metrics_alerts.ProcessID")
							// Transaction data
							.append("\nLEFT JOIN transaction_data ON audit_log_points.MessageID = transaction_data.MessageID AND audit_log_points.ProcessID = transaction_data.ProcessID")
							// Alias join to AUDIT_LOG_POINTS and 'LEFT JOIN ON' trick to pick the last point when aggregating
							.append("\nJOIN audit_log_points last ON last.MessageID = audit_log_points.MessageID ")
							.append("\nLEFT JOIN audit_log_points last2 ON last.MessageID = last2.MessageID AND last.ID < last2.ID")
							// Transaction data for ordering by custom attribute
							.append("\n#chunk($orderingByCustomCol) LEFT JOIN transaction_data custom_ordering_col ON audit_log_points.MessageID = custom_ordering_col.MessageID AND audit_log_points.ProcessID = custom_ordering_col.ProcessID AND custom_ordering_col.AttributeName = '$orderingByCustomCol' #end")
							.append("\nWHERE ${whereClause}")
							.append("\nGROUP BY ").append(msgIdAttr.getQualifiedName())
							.append("\n#chunk($fieldToOrderBy) ORDER BY $fieldToOrderBy $orderingDirection  #end")
							.toString();
							

		// Worked example: sqlConditions "(A) OR (B)" gives "(((A) OR (B)) AND last2.ID IS NULL)";
		// empty conditions give "(last2.ID IS NULL)". Keeping only rows with no later last2 row
		// makes the "last" alias the highest-ID log point of each message, which is where
		// LASTSEVERITY and LASTTEXT come from.
		String whereClause = "("; // Start of where for whole search
		if (pq.sqlConditions.length() > 0)
			whereClause += "(" + pq.sqlConditions + ") AND ";
		whereClause += "last2.ID IS NULL";
		// whereClause always starts with "(", so this test is always true and the closing
		// parenthesis is always appended.
		if (whereClause.length() > 0)
			whereClause += ")"; // End of where for whole search

		Map<String, Object> dictionary = new HashMap<>();
		dictionary.put("whereClause", whereClause);
		
		// ${whereClause} is filled in as plain text first. The $-variables and #chunk directives
		// that are left are resolved later by Cayenne from the parameters set on the SQLTemplate.
		WildcardedString sqlWild = new WildcardedString(templateSql);
		String sqlQuery = sqlWild.substitute(new Dictionary.MapAs(dictionary));
		SQLTemplate searchResultsIndexQuery = new SQLTemplate(rootDataMap, sqlQuery);
			
		Map<String, Object> params = new HashMap<>();
		params.put("fieldToOrderBy", pq.fieldToOrderBy);
		params.put("orderingDirection", pq.orderingDirection);
		params.put("orderingByCustomCol", pq.orderingByCustomCol);
		params.put("whereClause", whereClause);
		// Values that the condition providers stored in condtionValues while building
		// sqlConditions are copied in, so any template references placed in the WHERE text have
		// values when the query runs.
		for (Map.Entry<String, Object> entry : pq.condtionValues.entrySet())
			params.put(entry.getKey(), entry.getValue());
	
		searchResultsIndexQuery.setParameters(params);
		// With LOCAL_CACHE under the signature group, a repeat of the same search reads cached
		// rows until requestFreshData clears that group.
		searchResultsIndexQuery.setCacheStrategy(QueryCacheStrategy.LOCAL_CACHE);
		searchResultsIndexQuery.setCacheGroups(new String[] { queryCacheGroup });
		searchResultsIndexQuery.setFetchingDataRows(true);
		
		long startSearchQuery = System.currentTimeMillis();
		@SuppressWarnings({ "unchecked", "rawtypes" })
		List<DataRow> searchResultsIndex = rOnlyCayenneObjectContext.performQuery(searchResultsIndexQuery);
		// The search query has no limit and returns one row per message, so its size is the total
		// number of matching messages.
		int resultsTotal = searchResultsIndex.size();
		long endSearchQuery = System.currentTimeMillis();
		
		long startPageQuery = System.currentTimeMillis();
		// Now search query for getting a particular page
				Iterator<DataRow> pageIt = null;
				// A custom ordering column must also be selected in the page query. processQuery
				// quotes it as 'NAME', which matches the AS 'NAME' alias produced below, so the
				// ORDER BY resolves.
				if (pq.orderingByCustomCol != null) {
					AuditTrailAttribute orderingCustCol = cachedCustomAttrs.get(pq.orderingByCustomCol);
					if (!pq.customAttrsToDisplay.contains(orderingCustCol))
						pq.customAttrsToDisplay.add(orderingCustCol);
				}
				// Select custom attributes that we need to display
				StringBuilder customAttrsToSelect = new StringBuilder();
				StringBuilder customAttrJoins = new StringBuilder();
				// Each custom attribute gets its own aliased join, custom_attr0, custom_attr1 and
				// so on, limited to its AttributeName. MIN collapses the values to one per message
				// because the query is grouped by message ID.
				for (int i = 0; i < pq.customAttrsToDisplay.size(); ++i) {
					String joinName = "custom_attr" + i;
					String attrName = pq.customAttrsToDisplay.get(i).attrName.toUpperCase();
					String joinQualifiedAttrName = joinName + ".AttributeValue";
					customAttrsToSelect.append(", MIN(" + joinQualifiedAttrName + ") AS '" + attrName
							+ "'");
					customAttrJoins.append(" LEFT JOIN transaction_data " + joinName + " ON audit_log_points.MessageID = " + joinName + ".MessageID AND audit_log_points.ProcessID = " + joinName + ".ProcessID AND " + joinName + ".AttributeName = '" + attrName + "'");
				}
				// When offset is at or past the total, no page query runs. The result is then
				// empty, but numResultsTotal still reports the full count.
				if (offset < resultsTotal) {
					SQLTemplate resultPageQuery = new SQLTemplate(rootDataMap,
							new StringBuilder()
							.append("SELECT ").append(msgIdAttr.getQualifiedName()).append(" AS ").append(msgIdAttr.attrName)
							.append("\n, COUNT(DISTINCT CASE WHEN audit_log_points.LogLevel=3 THEN audit_log_points.ID END) AS PASSCOUNT")
							.append("\n, COUNT(DISTINCT CASE WHEN audit_log_points.LogLevel=2 THEN audit_log_points.ID END) AS ERRORCOUNT")
							.append("\n, COUNT(DISTINCT CASE WHEN audit_log_points.LogLevel=1 THEN audit_log_points.ID END) AS FATALCOUNT")
							.append("\n, (SELECT COUNT(MA.ID) FROM metrics_alerts MA WHERE audit_log_points.MessageID = MA.MessageID) ALERTCOUNT")
							.append("\n, MIN(audit_log_points.LogTimeMillis) AS LOGTIME")
							.append("\n, MIN(processes.NAME) AS GATEWAYNAME")
							.append("\n, MIN(process_groups.NAME) AS GATEWAYGROUPNAME")
							.append("\n, MIN(processes.HOST) AS HOST")
							.append("\n, MIN(last.LogLevel) as LASTSEVERITY ")
							.append("\n, MIN(last.Text) as LASTTEXT ")
							.append(customAttrsToSelect)
							.append("\nFROM audit_log_points")
							.append("\nJOIN processes ON audit_log_points.ProcessID = processes.ID")
							.append("\nJOIN process_groups ON process_groups.ID = processes.GroupID")
							// Joins for filtering
							// Transaction data handled separately due to the way we use it for custom attrs
							.append("\nLEFT JOIN audit_message_payload ON audit_log_points.ID = audit_message_payload.AuditLogPointsID")
							.append("\nLEFT JOIN metrics_alerts ON audit_log_points.MessageID = metrics_alerts.MessageID AND audit_log_points.ProcessID = metrics_alerts.ProcessID")
							// Transaction data
							.append(customAttrJoins)
							// Alias join to AUDIT_LOG_POINTS and 'LEFT JOIN ON' trick to pick the last point when aggregating
							.append("\nJOIN audit_log_points last ON last.MessageID = audit_log_points.MessageID ")
							.append("\nLEFT JOIN audit_log_points last2 ON last.MessageID = last2.MessageID AND last.ID < last2.ID")
							.append("\n#chain('AND' 'WHERE')").append("\n#chunk($pageConstraint) $pageConstraint #end").append("\n#chunk() last2.ID IS NULL #end").append("\n#end")
							.append("\nGROUP BY ").append(msgIdAttr.getQualifiedName())
							.append("\n#chunk($fieldToOrderBy) ORDER BY $fieldToOrderBy $orderingDirection  #end")
							.toString());
					// The page query gets a fresh parameter map. Its WHERE holds only the page's
					// IN list and the last2 test, so the counts are taken over all log points of
					// those messages, not only the points that matched the filter.
					params = new HashMap<>();
					params.put("pageConstraint", constructPageConstraint(searchResultsIndex, msgIdAttr, offset, pageSize));
					params.put("fieldToOrderBy", pq.fieldToOrderBy);
					params.put("orderingDirection", pq.orderingDirection);
					params.put("orderingByCustomCol", pq.orderingByCustomCol);
					resultPageQuery.setParameters(params);
					
					resultPageQuery.setFetchingDataRows(true);
					@SuppressWarnings({ "unchecked", "rawtypes" })
					List<DataRow> pageResults = rOnlyCayenneObjectContext.performQuery(resultPageQuery);
					pageIt = pageResults.iterator();
				}
		long endPageQuery = System.currentTimeMillis();
		
		// Each DataRow is copied into a plain HashMap, so callers get ordinary maps keyed by
		// column alias.
		ResultSet results = new ResultSet();
		int count = 0;
		if (pageIt != null) {
			while (pageIt.hasNext()) {
				DataRow data = pageIt.next();
				Map<String, Object> map = new HashMap<>();
				for (Map.Entry<String, Object> e : data.entrySet()) {
					map.put(e.getKey(), e.getValue());
				}
				results.add(map);
				count++;
			}
		}
		
		// Example: total 230, offset 200 and pageSize 50 select index entries 200 to 229, so
		// numResultsRetrieved is 30.
		results.numResultsRetrieved = count;
		results.numResultsTotal = resultsTotal;
		results.resultsOffset = offset;
		long endResults = System.currentTimeMillis();
		
		Trace.info("Audit trail query returned rows " + offset + " - " + (offset + count) + " (out of " + resultsTotal + ").");
		Trace.info("Search query ran in " + (endSearchQuery - startSearchQuery) + " millis.");
		Trace.info("Page data query ran in " + (endPageQuery - startPageQuery) + " millis.");
		Trace.info("Query ran and read results in " + (endResults - startSearchQuery) + " millis.");
		return results;
	}

	/*
	 * Get the details information for a message.
	 */
	public static List<Map<String, Object>> getAuditDetails(String messageId, int processId) {
		// Runs three queries on the message ID: log points with their details columns,
		// transaction_data name/value pairs, and metrics_alerts rows. The processId argument is
		// not used in any of them.
		List<Map<String, Object>> results = new ArrayList<>();
		
		StringBuilder attrs = new StringBuilder();
		boolean first = true;
		// The select list comes from baseDetailsAttrs, a HashMap, so column order can vary, but
		// rows are read by alias. ALERTCOUNT is left out here because it is filled from its own
		// query below.
		for (AuditTrailAttribute a : baseDetailsAttrs.values()) {
			if (a.attrName.equalsIgnoreCase("ALERTCOUNT")) // Skip field - we'll put it in
				continue;
			if (!first)
				attrs.append(", ");
			first = false;
			attrs . append(a.getQualifiedName() + " AS " + a.attrName.toUpperCase());
		}
		// Transaction data is queried separately.
		SQLTemplate q = new SQLTemplate(rootDataMap,
				new StringBuilder()
				.append("SELECT ").append(attrs)
				.append(" FROM audit_log_points")
				.append("  JOIN processes ON audit_log_points.ProcessID = processes.ID")
				.append("  JOIN process_groups ON process_groups.ID = processes.GroupID")
				.append("  LEFT JOIN audit_message_payload ON audit_log_points.ID = audit_message_payload.AuditLogPointsID")
				.append("  LEFT JOIN metrics_alerts ON audit_log_points.MessageID = metrics_alerts.MessageID AND audit_log_points.ProcessID = metrics_alerts.ProcessID")
				.append(" WHERE audit_log_points.MessageId = #bind($msgId 'VARCHAR')")
				.append(" ORDER BY audit_log_points.ID ASC")
				.toString());
		Map<String, String> params = new HashMap<>();
		params.put("msgId", messageId);
		q.setParameters(params);
		q.setFetchingDataRows(true);
		@SuppressWarnings({ "unchecked", "rawtypes" })
		List<DataRow> logPoints = rOnlyCayenneObjectContext.performQuery(q);
		// Log points come back in ascending ID order, so the first map built below belongs to the
		// earliest point.
		Iterator<DataRow> logPointIt = logPoints.iterator();
		
		// Custom attributes are queried separately.
		SQLTemplate customAttrQ = new SQLTemplate(rootDataMap, "SELECT ATTRIBUTENAME, ATTRIBUTEVALUE FROM transaction_data WHERE transaction_data.MessageId = #bind($msgId 'VARCHAR') ORDER BY AttributeName ASC");
		params = new HashMap<>();
		params.put("msgId", messageId);
		customAttrQ.setParameters(params);
		customAttrQ.setFetchingDataRows(true);
		@SuppressWarnings({ "unchecked", "rawtypes" })
		List<DataRow> customAttrs = rOnlyCayenneObjectContext.performQuery(customAttrQ);
		
		// alertcount is put in with the first set of log points. 
		SQLTemplate alertcountQ = new SQLTemplate(rootDataMap, "SELECT ID FROM metrics_alerts WHERE MessageId = #bind($msgId 'VARCHAR')");
		params = new HashMap<>();
		params.put("msgId", messageId);
		alertcountQ.setParameters(params);
		alertcountQ.setFetchingDataRows(true);
		@SuppressWarnings({ "unchecked" })
		List<DataRow> alertCount = (List<DataRow>) rOnlyCayenneObjectContext.performQuery(alertcountQ);
		
		// Combine log point and custom attribute information
		first = true;
		while (logPointIt.hasNext()) {
			Map<String, Object> map = new HashMap<>();
			if (first)
				map.put("ALERTCOUNT", alertCount.size());
			// The while condition has just checked hasNext, so this test always passes.
			if (logPointIt.hasNext()) {
				DataRow data = logPointIt.next();
				for (Map.Entry<String, Object> e : data.entrySet()) {
					map.put(e.getKey(), e.getValue());
				}
			}
			for (Iterator<DataRow> customAttrsIt = customAttrs.iterator(); customAttrsIt.hasNext(); ) {
				DataRow data = customAttrsIt.next();
				// Names are upper-cased to match the keys in cachedCustomAttrs. If a name appears
				// twice, the later row wins; the query's name ordering puts such rows next to each
				// other.
				map.put(data.get("ATTRIBUTENAME").toString().toUpperCase(), (first) ? data.get("ATTRIBUTEVALUE") : null);
			}
			results.add(map);
			first = false;
		}
		return results;
	}
	
	/**
	 * Checks the ordering and the requested fields against the registries, then joins condition
	 * groups with OR and the conditions inside a group with AND. For example, groups [A,B] and [C]
	 * give "((a) AND (b)) OR ((c))", where each letter is constructCondition's output.
	 */
	public static ProcessedQuery processQuery(Query query, String orderBy) throws FenlefenException {
		ProcessedQuery q = new ProcessedQuery(query);
		
		// First process ordering
		String orderingByCustomCol = null;
		String fieldToOrderBy = null;
		String direction = null;
		// Splits "NAME [DIRECTION]" at the first space. For example, "logtime desc" gives LOGTIME
		// DESC, "host" gives HOST ASC, and any direction other than DESC (case ignored) becomes
		// ASC.
		if (orderBy != null && orderBy.length() > 0) {
			int i = orderBy.indexOf(' ');
			if (i < 0)
				i = orderBy.length(); // Default to ascending
			fieldToOrderBy = orderBy.substring(0, i);
			
			fieldToOrderBy = fieldToOrderBy.toUpperCase();
			
			// Only display and custom attributes can be ordered on, because the ordering refers to
			// a column alias of the search select. Filtering-only attributes are rejected.
			AuditTrailAttribute a = baseAuditDisplayAttrs.get(fieldToOrderBy);
			if (a == null)
				a = cachedCustomAttrs.get(fieldToOrderBy);
			if (a == null) {
				String err = "Invalid attribute for audit trail ordering '" + fieldToOrderBy + "'";
				Trace.error(err);
				throw new FenlefenException(err);
			}
			// The quoted name matches the custom column aliases used in the select lists, such as
			// AS 'NAME'.
			if (a.isCustomAttr) {
				orderingByCustomCol = a.attrName;
				// Special quoting for custom attribute name in order by clause
				fieldToOrderBy = "'" + fieldToOrderBy + "'";
			}
			
			direction = (i < orderBy.length()) ? orderBy.substring(i + 1, orderBy.length()) : "ASC";
			if (!direction.equalsIgnoreCase("DESC"))
				direction = "ASC";
			orderBy = fieldToOrderBy + " " + direction;
		} else {
			orderBy = null;
		}
		q.fieldToOrderBy = fieldToOrderBy;
		q.orderingByCustomCol = orderingByCustomCol;
		q.orderingDirection = direction;
		
		// Denote which custom attributes the user wants to look at
		StringBuilder queryConds = new StringBuilder();
		// Every requested field must exist, but only custom fields are collected, because the base
		// display columns are always part of the select list.
		for (String attrToDisplay : query.getFieldsToSelect()) {
			AuditTrailAttribute a = baseAuditDisplayAttrs.get(attrToDisplay.toUpperCase());
			if (a == null) {
				a = cachedCustomAttrs.get(attrToDisplay.toUpperCase());
				if (a == null) {
					String err = "Invalid attribute to display in audit trail '" + attrToDisplay + "'";
					Trace.error(err);
					throw new FenlefenException(err);
				}
			}
			if (a.isCustomAttr) {
				q.customAttrsToDisplay.add(a);
			}
		}
		
		List<ConditionGroup> cgs = query.getConditionGroups();
		boolean firstCG = true;
		// Process each of the top-level nodes
		for (ConditionGroup cg : cgs) {
			List<Condition> cs = cg.getConditions();
			
			// An empty group would produce "()", which is not valid SQL, so it is rejected here.
			if (cs.size() == 0) {
				String m = "Error empty condition";
				Trace.error(m);
				throw new FenlefenException(m);
			}
			
			if (!firstCG)
				queryConds.append(" OR ");
			firstCG = false;
			
			queryConds.append("(");
			boolean firstCon = true;
			for (Condition c : cs)  {
				String attr = c.getName().toUpperCase();
				
				// Filtering attributes are looked up before custom ones, so a base attribute
				// shadows a custom attribute with the same name.
				AuditTrailAttribute a = baseAuditFilteringAttrs.get(attr);
				if (a == null) {
					a = cachedCustomAttrs.get(attr);
				}
				if (a == null) {
					String err = "Invalid attribute for audit trail search '" + attr + "'";
					Trace.error(err);
					throw new FenlefenException(err);
				}
				if (!firstCon)
					queryConds.append(" AND ");
				firstCon = false;
				
				String table = a.getTableName();
				// Collects each table a condition touches, without duplicates and in order of
				// first use.
				requireTable(table, q.filteringTables);
				try {
					queryConds.append(constructCondition(c, a, q));
				} catch (ParseException pe) {
					String m = "Error parsing condition " + c.getName() + " " + c.getOperation() + " " + c.getValue();
					Trace.error(m, pe);
					throw new FenlefenException(m, pe);
				}
			}
			queryConds.append(")");
		}
		
		q.sqlConditions = queryConds.toString();
		return q;
	}

	/**
	 * The provider writes the SQL comparison. It may add values to the shared condtionValues map,
	 * and it receives the database product name to pick the dialect.
	 */
	public static String constructCondition(Condition c, AuditTrailAttribute a, ProcessedQuery q) throws ParseException {
		StringBuilder sqlCondition = new StringBuilder("(");
		
		sqlCondition.append(a.conditionProvider.provideSqlCondition(c, a, q.condtionValues, cayenneRuntime.getDatabaseProductName()));
		
		// All custom attributes read the same transaction_data value column, so a condition on one
		// must also pin AttributeName to the condition's name. That name is used exactly as
		// supplied, while the registry lookup upper-cased it.
		if (a.isCustomAttr) {
			// Constraint on the custom attribute name if we are using an inverted table
			sqlCondition.append(" AND " + customAttrNameAttribute.getQualifiedName() + " = '" + c.getName() + "'");
		}
		sqlCondition.append(")");
		return sqlCondition.toString();
	}
		
	/**
	 * Linear contains check. It keeps the list free of duplicates and in the order tables were
	 * first added.
	 */
	public static void requireTable(String tableName, List<String> requiredTables) {
		if (!requiredTables.contains(tableName)) {
			requiredTables.add(tableName);
		}
	}
	
	/**
	 * Example: offset 20, pageSize 10 and 25 rows take index entries 20 to 24 and give the
	 * MESSAGEID column followed by IN ('id20', ..., 'id24'). A null return makes the page query's
	 * #chunk($pageConstraint) drop out.
	 */
	public static String constructPageConstraint(List<DataRow> searchResultIndex, AuditTrailAttribute msgIdAttr, int offset, int pageSize) {
		if (pageSize < 1)
			return null;
		
		int resultsTotal = searchResultIndex.size();
		StringBuilder pageConstraint = new StringBuilder(msgIdAttr.getQualifiedName() + " IN (");
		boolean first = true;
		for (int idx = offset; idx < offset + pageSize && idx < resultsTotal; ++idx) {
			if (!first)
				pageConstraint.append(", ");
			first = false;
			pageConstraint.append("'" + searchResultIndex.get(idx).get(msgIdAttr.attrName) + "'");
		}
		pageConstraint.append(")");
		return pageConstraint.toString();
	}
	
	/**
	 * Rejects attributes whose values cannot be listed. For custom attributes it also filters on
	 * AttributeName, so only that attribute's values come back.
	 */
	public static List<String> getDistinctFieldValues(AuditTrailAttribute attr, String like) throws UnavailableException {
		if (!attr.getValuesAvailable()) {
			throw new UnavailableException("Cannot list values for attribute " + attr.attrName);
		}
		return getDistinctFieldValues(attr.getTableName(), attr.getDbAttributeName(), like, (attr.isCustom()) ? attr.attrName : null);
	}
	
	/**
	 * The column is upper-cased and aliased to itself, so the DataRow is read under the same
	 * upper-case key. The #chain adds WHERE only when forCustomField or like is non-null, and
	 * joins both with AND.
	 */
	public static List<String> getDistinctFieldValues(String tableName, String columnName, String like, String forCustomField) throws UnavailableException {
		if (rOnlyCayenneObjectContext == null) {
			throw new UnavailableException("AuditTrailDataProvider unavailable");
		}
		columnName = columnName.toUpperCase();
		List<String> values = new ArrayList<>();
		SQLTemplate query = new SQLTemplate(AuditLogPoints.class,
				"SELECT DISTINCT $columnName $columnName FROM $tableName #chain('AND' 'WHERE') #chunk($forCustomField) AttributeName = #bind($forCustomField 'VARCHAR') #end #chunk($like) $columnName LIKE #bind($like 'VARCHAR') #end #end ORDER BY $columnName ASC");
		Map<String, String> params = new HashMap<>();
		params.put("columnName", columnName);
		params.put("tableName", tableName);
		params.put("forCustomField", forCustomField);
		params.put("like", like);
		query.setParameters(params);
		query.setFetchingDataRows(true);
		@SuppressWarnings({ "unchecked", "rawtypes" })
		List<DataRow> res = rOnlyCayenneObjectContext.performQuery(query);
		for (Iterator<DataRow> it = res.iterator(); it.hasNext(); ) {
			values.add(it.next().get(columnName).toString());
		}
		return values;
	}

	/**
	 * The summary list holds display attributes, then filtering attributes not already in the
	 * list, then custom ones. The details list holds details attributes plus custom ones.
	 */
	public static List<AuditTrailAttribute> getAttributes(boolean summary) {
		List<AuditTrailAttribute> attrs = new ArrayList<>();
		if (summary) {
			attrs.addAll(baseAuditDisplayAttrs.values());
			for (AuditTrailAttribute a : baseAuditFilteringAttrs.values())
				if (!attrs.contains(a))
					attrs.add(a);
			attrs.addAll(cachedCustomAttrs.values());
		} else {
			attrs.addAll(baseDetailsAttrs.values());
			attrs.addAll(cachedCustomAttrs.values());
		}
		return attrs;
	}
	
	/**
	 * Maps are searched in a fixed order and the first hit wins. For TEXT, which is in both the
	 * filtering and details maps, the filtering entry is returned.
	 */
	public static AuditTrailAttribute getAttribute(String name) {
		String attrName = name.toUpperCase();
		AuditTrailAttribute a = baseAuditDisplayAttrs.get(attrName);
		if (a == null)
			a = baseAuditFilteringAttrs.get(attrName);
		if (a == null)
			a = baseDetailsAttrs.get(attrName);
		if (a == null)
			a = cachedCustomAttrs.get(attrName);
		return a;
	}
}
