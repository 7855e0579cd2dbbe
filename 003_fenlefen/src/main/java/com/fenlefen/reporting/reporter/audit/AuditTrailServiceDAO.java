/*
 * Builds and runs SQL over the audit log tables for an audit-trail report, turning a Query of
 * requested fields and condition groups into a SELECT with joins, WHERE, GROUP BY, HAVING and
 * ORDER BY, and returning each row as a map keyed by upper-cased column label. A static
 * initializer sets the connection, registers one FROM table and an ordered list of join clauses,
 * and fills a field catalog whose entries may carry a summary version that replaces them when the
 * query is in summary mode. It then adds one custom field per distinct transaction_data attribute
 * name. getAuditTrail picks the fields, writes the select list, splits conditions into WHERE and
 * HAVING groups, collects the tables they touch, and writes indexed transaction_data joins for
 * custom fields. It then binds parameters in select, join, WHERE and HAVING order, which is the
 * order those placeholders were written. Other methods read distinct column values, or one payload
 * as raw request bytes or as parsed headers.
 */
package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.api.reports.audit.model.Condition;
import com.fenlefen.api.reports.audit.model.ConditionGroup;
import com.fenlefen.api.reports.audit.model.Query;
import com.fenlefen.api.reports.audit.model.SummaryDetails;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbUtility;
import com.fenlefen.el.SelectorString;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.reporting.reporter.Reporter;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state is static and set up once when the class loads; every method is a static entry point
 * that opens its own connection and closes it before returning.
 */
public class AuditTrailServiceDAO {
	/**
	 * Field names used in non-summary mode when the query names no fields of its own; each must be
	 * a key of the field catalog.
	 */
	public static String[] defaultDrillThruFieldsToSelect = { "GATEWAYNAME", "MESSAGEID", "TEXT", "LOGLEVEL",
			"LOGTIMEMILLIS", "FILTERNAME", "FILTERTYPE", "FILTERCATEGORY" };
	/**
	 * Field names used in summary mode when the query names no fields; LOGTIMEMILLIS is also
	 * forced in by getFieldsToSelect in that mode.
	 */
	public static String[] defaultSummaryFieldsToSelect = { "GATEWAYNAME", "MESSAGEID", "LASTTEXT", "LASTSEVERITY",
			"LOGTIMEMILLIS", "ALERTCOUNT" };

	/**
	 * Obtained once from Reporter in the static block; if that throws, the error is only traced
	 * and the field stays null.
	 */
	protected static DbConnection dbConn;

	/**
	 * Registry of the declared tables by name; the query builder itself works from fromTables and
	 * joinTables.
	 */
	private static Map<String, AuditTrailTable> tables;
	/**
	 * Tables whose clause opens the FROM part; only al is added, so every query reads from
	 * audit_log_points.
	 */
	private static List<AuditTrailTable> fromTables;
	/**
	 * Join clauses in the order they are written into the SQL; a clause may reference an alias
	 * from an earlier one (pg joins on p.GroupID), so p must stay ahead of pg.
	 */
	private static List<AuditTrailTable> joinTables;
	/**
	 * Catalog of queryable fields keyed by upper-case name; it grows through addCustomFields, so
	 * access is synchronized on the map and queries work on a copy.
	 */
	private static Map<String, AuditTrailField> fields;
	/**
	 * Template for per-custom-field joins; it is not in joinTables and is expanded once per custom
	 * field with its own ${index}.
	 */
	private static AuditTrailTable td;
	/**
	 * Base table that updateUsedTables always adds, so the FROM clause is never empty.
	 */
	private static AuditTrailTable al;

	static {
		try {
			// Must run before getFieldValues at the end of this block, which needs the connection
			// to load custom field names.
			dbConn = Reporter.getDatabaseConnection();
		} catch (Exception e) {
			Trace.error(e);
		}

		tables = new HashMap<String, AuditTrailTable>();
		fromTables = new ArrayList<AuditTrailTable>();
		joinTables = new ArrayList<AuditTrailTable>();
		fields = new HashMap<String, AuditTrailField>();

		td = null;
		al = null;

		al = new AuditTrailTable("audit_log_points", "al", "FROM audit_log_points al");
		AuditTrailTable p = new AuditTrailTable("processes", "p", "INNER JOIN processes p ON al.ProcessID = p.ID");
		AuditTrailTable pg = new AuditTrailTable("process_groups", "pg",
				"INNER JOIN process_groups pg ON p.GroupID = pg.ID");
		AuditTrailTable mp = new AuditTrailTable("audit_message_payload", "mp",
				"LEFT JOIN audit_message_payload mp ON al.ID = mp.AuditLogPointsID");
		// Each custom field joins transaction_data again under its own alias, so with two custom
		// fields the template yields td1 and td2; the trailing ? binds the attribute name.
		td = new AuditTrailTable("transaction_data", "td",
				"LEFT JOIN transaction_data td${index} ON (al.MessageID = td${index}.MessageID AND al.processID = td${index}.ProcessID AND td${index}.attributename = ?)");

		// No alias is given, so fields on this table get no prefix in the select list and must
		// name alerts themselves, as ALERTCOUNT does.
		AuditTrailTable alerts = new AuditTrailTable(
				"join_alerts",
				null,
				"LEFT JOIN    (        SELECT            MessageID,             COUNT(ID) AS ALERTCOUNT         FROM             metrics_alerts         GROUP BY             MessageID     )  AS alerts ON alerts.MessageID = al.MessageID");

		// Per-message totals over audit_log_points: all entries plus how many have LogLevel 1, 2
		// and 3, exposed as FatalCount, ErrorCount and PassCount.
		AuditTrailTable counts = new AuditTrailTable(
				"join_counts",
				"counts",
				"INNER JOIN    (        SELECT            MessageID,             COUNT(LogLevel) AS AuditCount,             SUM(CASE WHEN LogLevel=1 THEN 1 ELSE 0 END) AS FatalCount,             SUM(CASE WHEN LogLevel=2 THEN 1 ELSE 0 END) AS ErrorCount,             SUM(CASE WHEN LogLevel=3 THEN 1 ELSE 0 END) AS PassCount         FROM             audit_log_points         GROUP BY             MessageID     )  AS counts ON counts.MessageID = al.MessageID");

		// Picks, for each MessageID, the entry with the highest ID (the inner MAX(al2.ID) join),
		// and exposes its LogLevel and Text as LASTSEVERITY and LASTTEXT.
		AuditTrailTable last = new AuditTrailTable(
				"join_last",
				"last",
				"INNER JOIN    (        SELECT            al.MessageID,             al.LogLevel,             al.LogLevel AS LASTSEVERITY,             al.Text AS LASTTEXT         FROM             audit_log_points al         INNER JOIN             (                SELECT                     al2.MessageID,                     MAX(al2.ID) LastEntryID                 FROM                    audit_log_points al2                 GROUP BY                     al2.MessageID            ) AS ij ON (al.MessageID = ij.MessageID AND al.ID = ij.LastEntryID)     ) as last ON last.MessageID=al.MessageID");

		// One row per audit entry of the same message, with its payload columns from a left join,
		// so messages without a payload still keep their entries.
		AuditTrailTable perentry = new AuditTrailTable(
				"join_perentry",
				"perentry",
				"INNER JOIN    (        SELECT            MessageID,             FilterName,             FilterType,             FilterCategory,             Text,             LogLevel,             mp.MessageBody,             mp.MessageHeader,             mp.HttpRequestVerb,             mp.HttpRequestURI,             mp.HttpRequestVersion         FROM             audit_log_points         LEFT JOIN             audit_message_payload mp ON ID = mp.AuditLogPointsID) AS perentry ON perentry.MessageID = al.MessageID");

		tables.put(al.getName(), al);
		tables.put(p.getName(), p);
		tables.put(pg.getName(), pg);
		tables.put(mp.getName(), mp);
		tables.put(td.getName(), td);
		tables.put(alerts.getName(), alerts);
		tables.put(counts.getName(), counts);
		tables.put(last.getName(), counts);

		// al is the only FROM table; every other table reaches it through a join clause that names
		// al.
		fromTables.add(al);

		// Each table is written into the query only if a selected or filtered field uses it, but
		// always in this order.
		joinTables.add(p);
		joinTables.add(pg);
		joinTables.add(mp);
		joinTables.add(alerts);
		joinTables.add(counts);
		joinTables.add(last);
		joinTables.add(perentry);

		// GATEWAYNAME and GATEWAYGROUPNAME both read a column called NAME from different tables;
		// each carries its own AS name so the two stay apart in the returned row maps.
		fields.put(
				"GATEWAYNAME",
				new AuditTrailField("NAME", "GATEWAYNAME", Types.VARCHAR, true, false, true, true, false, null, p, null));
		fields.put("HOST",
				new AuditTrailField("HOST", null, Types.VARCHAR, true, false, true, true, false, null, p, null));
		fields.put(
				"GATEWAYGROUPNAME",
				new AuditTrailField("NAME", "GATEWAYGROUPNAME", Types.VARCHAR, true, false, true, true, false, null, pg,
						null));
		fields.put("MESSAGEID",
				new AuditTrailField("MESSAGEID", null, Types.VARCHAR, false, false, true, true, false, null, al, null));
		// A field built with a second AuditTrailField as its last argument has a summary version
		// that replaces it when query.getSummary() is true; for TEXT that version reads from
		// perentry instead of al.
		fields.put(
				"TEXT",
				new AuditTrailField("TEXT", null, Types.VARCHAR, false, false, true, true, false, null, al,
						new AuditTrailField("TEXT", null, Types.VARCHAR, false, false, false, true, false, null, perentry,
								null)));
		fields.put(
				"LOGLEVEL",
				new AuditTrailField("LOGLEVEL", null, Types.INTEGER, false, false, true, true, false, null, al,
						new AuditTrailField("LOGLEVEL", null, Types.INTEGER, false, false, false, true, false, null,
								perentry, null)));
		fields.put(
				"LOGTIMEMILLIS",
				new AuditTrailField("LOGTIMEMILLIS", null, Types.BIGINT, false, false, true, true, false, null, al,
						new AuditTrailField("MIN(al.LogTimeMillis)", "LOGTIME", Types.BIGINT, false, false, true, true, true, "MessageID",
								al, null)));
		fields.put(
				"FILTERNAME",
				new AuditTrailField("FILTERNAME", null, Types.VARCHAR, true, false, true, true, false, null, al,
						new AuditTrailField("FILTERNAME", null, Types.VARCHAR, true, false, false, true, false, null,
								perentry, null)));
		fields.put(
				"FILTERTYPE",
				new AuditTrailField("FILTERTYPE", null, Types.VARCHAR, true, false, true, true, false, null, al,
						new AuditTrailField("FILTERTYPE", null, Types.VARCHAR, true, false, false, true, false, null,
								perentry, null)));
		fields.put(
				"FILTERCATEGORY",
				new AuditTrailField("FILTERCATEGORY", null, Types.VARCHAR, true, false, true, true, false, null, al,
						new AuditTrailField("FILTERCATEGORY", null, Types.VARCHAR, true, false, false, true, false,
								null, perentry, null)));
		fields.put(
				"MESSAGEPAYLOADID",
				new AuditTrailField("AUDITLOGPOINTSID", "MESSAGEPAYLOADID", Types.INTEGER, false, false, true, true, false,
						null, mp, new AuditTrailField("AUDITLOGPOINTSID", "MESSAGEPAYLOADID", Types.INTEGER, false,
								false, false, false, false, null, mp, null)));
		fields.put(
				"MESSAGEHEADER",
				new AuditTrailField("MESSAGEHEADER", null, Types.BLOB, false, false, false, true, false, null, mp,
						new AuditTrailField("MESSAGEHEADER", null, Types.BLOB, false, false, false, true, false, null,
								perentry, null)));
		fields.put(
				"MESSAGEBODY",
				new AuditTrailField("MESSAGEBODY", null, Types.BLOB, false, false, false, true, false, null, mp,
						new AuditTrailField("MESSAGEBODY", null, Types.BLOB, false, false, false, true, false, null,
								perentry, null)));
		fields.put(
				"HTTPREQUESTURI",
				new AuditTrailField("HTTPREQUESTURI", null, Types.VARCHAR, true, false, true, true, false, null, mp,
						new AuditTrailField("HTTPREQUESTURI", null, Types.VARCHAR, true, false, false, true, false, null,
								perentry, null)));
		fields.put(
				"HTTPREQUESTVERB",
				new AuditTrailField("HTTPREQUESTVERB", null, Types.VARCHAR, true, false, true, true, false, null, mp,
						new AuditTrailField("HTTPREQUESTVERB", null, Types.VARCHAR, true, false, false, true, false,
								null, perentry, null)));
		// AGO has no table; conditions on it are rewritten by getAgoCondition into LOGTIMEMILLIS
		// conditions before any SQL is written.
		fields.put("AGO", new AuditTrailField("AGO", null, Types.INTEGER, false, false, false, true, false, null, null,
				null));

		fields.put(
				"ALERTCOUNT",
				new AuditTrailField("COALESCE(alerts.ALERTCOUNT, 0)", "ALERTCOUNT", Types.INTEGER, false, false, true, true,
						false, null, alerts, null));

		fields.put("AUDITCOUNT",
				new AuditTrailField("AUDITCOUNT", null, Types.INTEGER, false, false, true, true, false, null, counts, null));
		fields.put("FATALCOUNT",
				new AuditTrailField("FATALCOUNT", null, Types.INTEGER, false, false, true, true, false, null, counts, null));
		fields.put("ERRORCOUNT",
				new AuditTrailField("ERRORCOUNT", null, Types.INTEGER, false, false, true, true, false, null, counts, null));
		fields.put("PASSCOUNT",
				new AuditTrailField("PASSCOUNT", null, Types.INTEGER, false, false, true, true, false, null, counts, null));

		fields.put("LASTSEVERITY",
				new AuditTrailField("LASTSEVERITY", null, Types.INTEGER, false, false, true, true, false, null, last, null));
		fields.put("LASTTEXT",
				new AuditTrailField("LASTTEXT", null, Types.VARCHAR, false, false, true, true, false, null, last, null));
		fields.put(
				"HASERRORS",
				new AuditTrailField("HASERRORS", null, Types.BOOLEAN, false, false, false, true, false, null, last, null));

		// ----------------------------------------------------------------------
		// Add all the custom transaction data fields to the available field
		// list.
		// The AuditTrailField simply holds all the info required to gather
		// values for the custom field.
		// ----------------------------------------------------------------------
		List<String> customFields = getFieldValues("transaction_data", "AttributeName", null, null);
		addCustomFields(customFields);
	}

	/**
	 * Returns the rows for the query, or fewer (possibly none) if a SQL or number-parsing error is
	 * traced partway through.
	 */
	public static List<Map<String, Object>> getAuditTrail(Query query, String orderBy) {
		// The argument is replaced by an empty string, so addOrderByClause always writes its
		// default ordering, newest al.ID first.
		orderBy = "";

		StringBuffer sqlQuery = new StringBuffer("SELECT ");
		// Snapshot of the catalog, so custom fields added by other threads during the build do not
		// change this query.
		Map<String, AuditTrailField> fields = getAuditTrailFields();

		Set<AuditTrailTable> usedTables = new HashSet<AuditTrailTable>();

		List<String> fieldsToSelect = getFieldsToSelect(query, fields);
		Map<String, Integer> customFieldIndexes = new HashMap<String, Integer>();
		// Records, for each selected custom field, the alias index it got (td1, td2, ...), so the
		// joins and WHERE prefixes reuse the same alias.
		addFieldsToSelect(sqlQuery, fieldsToSelect, usedTables, fields, query, customFieldIndexes);
		// The same condition groups are split in two: plain column conditions go to WHERE and
		// aggregate ones to HAVING, with AGO sent to whichever suits the mode.
		List<ConditionGroup> whereConditionGroups = getWhereConditionGroups(query);
		List<ConditionGroup> havingConditionGroups = getHavingConditionGroups(query);

		// Tables named only in conditions must join too, or the WHERE or HAVING would reference an
		// unknown alias.
		updateUsedTables(whereConditionGroups, usedTables, query);
		updateUsedTables(havingConditionGroups, usedTables, query);

		// ----------------------------------------------------------------------
		// Add the from/join clause
		// ----------------------------------------------------------------------
		sqlQuery.append(" ");
		// FROM and join clauses come out in registration order, not in the order the fields asked
		// for them.
		for (AuditTrailTable table : fromTables) {
			if (usedTables.contains(table)) {
				sqlQuery.append(table.getSqlClause());
				sqlQuery.append(" ");
			}
		}
		for (AuditTrailTable table : joinTables) {
			if (usedTables.contains(table)) {
				sqlQuery.append(table.getSqlClause());
				sqlQuery.append(" ");
			}
		}

		// Custom fields used in the select list or in WHERE each need their own transaction_data
		// join; HAVING groups are not scanned here.
		List<String> customFieldsForJoins = getCustomFieldNamesForJoins(fieldsToSelect, fields, whereConditionGroups,
				query);
		// Example: two selected custom fields hold indexes 1 and 2, a custom field used only in
		// WHERE gets 3, and 4 is returned; with no custom fields the result is 1, which
		// fillParamValues reads as no custom joins.
		int customIndex = addCustomFieldJoins(sqlQuery, query, customFieldsForJoins, customFieldIndexes);
		addWhereClause(sqlQuery, whereConditionGroups, fields, query, customFieldIndexes);
		addGroupByClause(sqlQuery, fieldsToSelect, query);
		addHavingClause(sqlQuery, havingConditionGroups, fields, query, customFieldIndexes);
		addOrderByClause(sqlQuery, orderBy);

		if (Trace.isDebugEnabled()) {
			Trace.debug("SQL Query==>\n" + sqlQuery);
		}

		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			try {
				conn = dbConn.getConnection();
				Trace.info(sqlQuery.toString());
				st = conn.prepareStatement(sqlQuery.toString());
				// Must receive the same field and join lists used to build the SQL, since
				// parameter positions depend on their iteration order.
				fillParamValues(st, whereConditionGroups, havingConditionGroups, customIndex, customFieldsForJoins,
						fieldsToSelect, fields, query);

				long startQuery = System.currentTimeMillis();
				rs = st.executeQuery();
				long endQuery = System.currentTimeMillis();
				ResultSetMetaData rsmd = rs.getMetaData();
				int numColumns = rsmd.getColumnCount();
				int count = 0;

				while (rs.next()) {
					map = new HashMap<String, Object>();
					for (int i = 1; i < numColumns + 1; i++) {
						String columnName = rsmd.getColumnLabel(i);
						Object columnValue = DbUtility.getTypedColumnValue(rs, rsmd.getColumnType(i), i);
						// Keys are upper-cased column labels, so an aliased column is found under
						// its AS name, such as GATEWAYNAME.
						map.put(columnName.toUpperCase(), columnValue);
					}
					rows.add(map);
					count++;
				}

				long endResults = System.currentTimeMillis();

				if (Trace.isDebugEnabled()) {
					Trace.debug("Audit trail query returned " + count + " rows.");
					Trace.debug("Query ran in " + (endQuery - startQuery) + " millis.");
					Trace.debug("Query ran and read results in " + (endResults - startQuery) + " millis.");
				}
			} catch (SQLException e) {
				Trace.error(e);
			} catch (NumberFormatException e) {
				Trace.error(e);
			}
		} finally {
			// Statement, result set and connection are each closed if opened; a failure while
			// closing is traced.
			try {
				if (st != null)
					st.close();
				if (rs != null)
					rs.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				Trace.error(e);
			}
		}

		return rows;
	}

	/**
	 * Lists distinct values of one column in ascending order; tableName and columnName go into the
	 * SQL text as given, while only customFieldName and like are bound as parameters.
	 */
	public static List<String> getFieldValues(String tableName, String columnName, String like, String customFieldName) {
		List<String> values = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String sqlQuery = "SELECT DISTINCT " + columnName + " FROM " + tableName;

		// An empty like counts as absent. With customFieldName "Region" and like "Eu" the query
		// becomes WHERE AttributeName = ? AND column LIKE ?, bound to Region and Eu%.
		if (customFieldName != null || (like != null && !like.equals(""))) {
			sqlQuery += " WHERE ";
			if (customFieldName != null) {
				sqlQuery += "AttributeName = ?";
				if (like != null && !like.equals("")) {
					sqlQuery += " AND ";
				}
			}
			if (like != null && !like.equals("")) {
				sqlQuery += columnName + " LIKE ?";
			}
		}

		sqlQuery += " ORDER BY " + columnName + " ASC";

		if (Trace.isDebugEnabled()) {
			Trace.debug("Run query==>" + sqlQuery);
		}

		try {
			try {
				conn = dbConn.getConnection();
				st = conn.prepareStatement(sqlQuery);
				// Parameters are numbered in the order their placeholders were appended, so the
				// attribute name, when present, is always parameter 1.
				int paramIndex = 1;
				if (customFieldName != null) {
					st.setString(paramIndex++, customFieldName);
					if (Trace.isDebugEnabled()) {
						Trace.debug("Set param " + (paramIndex - 1) + ", to value ["
								+ customFieldName + "]");
					}
				}
				if (like != null && !like.equals("")) {
					// The % is appended here, making like a prefix match rather than a contains
					// match.
					st.setString(paramIndex++, like + '%');
					if (Trace.isDebugEnabled()) {
						Trace.debug("Set param " + (paramIndex - 1) + ", to value [" + like + "%]");
					}
				}

				rs = st.executeQuery();

				while (rs.next()) {
					values.add(rs.getString(1));
				}
			} catch (SQLException e) {
				Trace.error(e);
			}
		} finally {
			try {
				if (st != null)
					st.close();
				if (rs != null)
					rs.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				Trace.error(e);
			}
		}

		// Empty when nothing matches or a SQL error is traced.
		return values;
	}

	/**
	 * Rebuilds the stored HTTP request for one audit entry as bytes: a request line, then the
	 * stored header bytes, then the stored body. Returns null when no row matches or a SQL error
	 * is traced.
	 */
	public static byte[] getMessagePayload(int auditLogPointsID) {
		byte[] payload = null;
		StringBuffer payloadStart = new StringBuffer();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String sqlQuery = "SELECT HttpRequestVerb, HttpRequestUri, HttpRequestVersion, MessageHeader, MessageBody FROM audit_message_payload WHERE AuditLogPointsID=?";

		try {
			try {
				conn = dbConn.getConnection();
				st = conn.prepareStatement(sqlQuery);
				st.setInt(1, auditLogPointsID);
				rs = st.executeQuery();
				if (rs.next()) {
					// Request line as verb, URI and version, such as GET /a HTTP/1.1 followed by
					// CR LF; it is encoded with the platform default charset.
					payloadStart.append(rs.getString(1));
					payloadStart.append(' ');
					payloadStart.append(rs.getString(2));
					payloadStart.append(" HTTP/");
					payloadStart.append(rs.getString(3));
					payloadStart.append('\r');
					payloadStart.append('\n');

					byte[] start = payloadStart.toString().getBytes();
					byte[] headers = rs.getBytes(4);
					byte[] body = rs.getBytes(5);
					// Sized to the exact sum of the three parts, which are copied one after
					// another with a shared write index.
					payload = new byte[start.length + headers.length + body.length];
					int index = 0;
					for (int i = 0; i < start.length; i++) {
						payload[index++] = start[i];
					}
					for (int i = 0; i < headers.length; i++) {
						payload[index++] = headers[i];
					}
					for (int i = 0; i < body.length; i++) {
						payload[index++] = body[i];
					}
				}
			} catch (SQLException e) {
				Trace.error(e);
			}
		} finally {
			try {
				if (st != null)
					st.close();
				if (rs != null)
					rs.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				Trace.error(e);
			}
		}

		return payload;
	}

	/**
	 * Returns the verb and URI of one stored request plus its parsed headers, or null when no row
	 * matches or a SQL or IO error is traced.
	 */
	public static MessageDetails getMessageDetails(int auditLogPointsID) {
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String sqlQuery = "SELECT HttpRequestVerb, HttpRequestUri, MessageHeader FROM audit_message_payload WHERE AuditLogPointsID=?";

		try {
			try {
				conn = dbConn.getConnection();
				st = conn.prepareStatement(sqlQuery);
				st.setInt(1, auditLogPointsID);
				rs = st.executeQuery();
				if (rs.next()) {
					String method = rs.getString(1);
					String uri = rs.getString(2);

					byte[] headers = rs.getBytes(3);
					HeaderSet headerSet = new HeaderSet();
					ByteArrayInputStream headerInputStream = new ByteArrayInputStream(headers);
					// The stored header block is parsed as MIME headers so names and repeated
					// values can be walked separately.
					headerSet.parseMIME(headerInputStream);

					List<Map<String, String>> headersList = new ArrayList<Map<String, String>>();
					Map<String, String> m;

					Iterator<String> nameIt = headerSet.getHeaderNames();
					while (nameIt.hasNext()) {
						String name = nameIt.next();

						Iterator<String> valuesIt = headerSet.getHeaders(name);
						while (valuesIt.hasNext()) {
							String value = valuesIt.next();

							// Each value gets its own single-entry map, so a header sent twice
							// appears as two list entries instead of one overwriting the other.
							m = new HashMap<String, String>();
							m.put(name, value);
							headersList.add(m);
						}
					}

					return new MessageDetails(new SummaryDetails(method, uri), headersList);
				}
				return null;
			} catch (IOException e) {
				Trace.error(e);
			} catch (SQLException e) {
				Trace.error(e);
			}
		} finally {
			try {
				if (st != null)
					st.close();
				if (rs != null)
					rs.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				Trace.error(e);
			}
		}

		return null;
	}

	/**
	 * Copied under the same lock addCustomFields takes, so callers never iterate the live map
	 * while it changes.
	 */
	public static Map<String, AuditTrailField> getAuditTrailFields() {
		synchronized (fields) {
			return new HashMap<String, AuditTrailField>(fields);
		}
	}

	/**
	 * Names are upper-cased both as key and as AS name; a name already present is overwritten.
	 * Every custom field points at the td template and is told apart only by its join index at
	 * query time.
	 */
	public static void addCustomFields(List<String> customFields) {
		synchronized (fields) {
			for (String customField : customFields) {
				fields.put(customField.toUpperCase(), new AuditTrailField("ATTRIBUTEVALUE", customField.toUpperCase(),
						Types.VARCHAR, true, true, true, true, false, null, td, null));
			}
		}
	}

	/**
	 * Writes the comma-separated select list and marks each field's table as used. Custom fields
	 * get a numbered alias and a bound AS name, such as td1.ATTRIBUTEVALUE AS ?; other prefixed
	 * fields give p.NAME AS GATEWAYNAME; function fields are written as they stand, such as
	 * MIN(al.LogTimeMillis) AS LOGTIME.
	 */
	private static void addFieldsToSelect(StringBuffer sqlQuery, List<String> fieldsToSelect,
			Set<AuditTrailTable> usedTables, Map<String, AuditTrailField> fields, Query query,
			Map<String, Integer> customFieldIndexes) {
		int customFieldIndex = 1;
		for (int i = 0; i < fieldsToSelect.size(); i++) {
			String fieldName = fieldsToSelect.get(i);
			AuditTrailField field = fields.get(fieldName);
			if (query.getSummary() && field.getSummaryVersion() != null) {
				field = field.getSummaryVersion();
			}
			usedTables.add(field.getTable());
			if (field.getTable().getPrefix() != null) {
				if (field.getCustom()) {
					sqlQuery.append(field.getTable().getPrefix() + customFieldIndex++ + ".");
					// Keyed by the requested field name, which is what addCustomFieldJoins and
					// addConditionClause look up later.
					customFieldIndexes.put(fieldName, customFieldIndex - 1);
				} else if (!field.getFunction()) {
					sqlQuery.append(field.getTable().getPrefix() + ".");
				}
			}
			sqlQuery.append(field.getFieldName());
			if (field.getAsName() != null) {
				if (field.getCustom()) {
					// The AS name is bound later by fillParamValues from the field's getAsName.
					sqlQuery.append(" AS ?");
				} else {
					sqlQuery.append(" AS " + field.getAsName());
				}
			}
			if (i < fieldsToSelect.size() - 1) {
				sqlQuery.append(", ");
			}
		}
	}

	/**
	 * WHERE conditions carry table prefixes such as al. or td2.
	 */
	private static void addWhereClause(StringBuffer sqlQuery, List<ConditionGroup> cgs,
			Map<String, AuditTrailField> fields, Query query, Map<String, Integer> customFieldIndexes) {
		addConditionClause(sqlQuery, cgs, fields, " WHERE ", true, query, customFieldIndexes);
	}

	/**
	 * HAVING conditions are written without a prefix, so an aggregate name such as
	 * MIN(al.LogTimeMillis) is used as it stands.
	 */
	private static void addHavingClause(StringBuffer sqlQuery, List<ConditionGroup> cgs,
			Map<String, AuditTrailField> fields, Query query, Map<String, Integer> customFieldIndexes) {
		addConditionClause(sqlQuery, cgs, fields, " HAVING ", false, query, customFieldIndexes);
	}

	/**
	 * Each group is wrapped in parentheses; conditions inside it are joined by the group's
	 * getWhere operator, and a group is joined to the previous one by the next group's getLogic.
	 * Two groups [A EQ, B GT] with OR inside and next logic "or" give WHERE (al.A = ? OR al.B > ?)
	 * OR (al.C = ?). No groups, no clause.
	 */
	private static void addConditionClause(StringBuffer sqlQuery, List<ConditionGroup> cgs,
			Map<String, AuditTrailField> fields, String conditionType, boolean addPrefix, Query query,
			Map<String, Integer> customFieldIndexes) {
		boolean firstCg = true;
		for (int cg = 0; cg < cgs.size(); cg++) {
			ConditionGroup group = cgs.get(cg);
			List<Condition> conditions = group.getConditions();

			boolean firstC = true;
			for (int c = 0; c < conditions.size(); c++) {
				// The keyword is written only when the first condition appears; callers pass only
				// non-empty groups.
				if (firstCg) {
					sqlQuery.append(conditionType);
					firstCg = false;
				}
				if (firstC) {
					sqlQuery.append("(");
					firstC = false;
				}

				Condition condition = conditions.get(c);
				AuditTrailField field = fields.get(condition.getName());
				if (query.getSummary() && field.getSummaryVersion() != null) {
					field = field.getSummaryVersion();
				}
				if (addPrefix && field.getTable().getPrefix() != null) {
					sqlQuery.append(field.getTable().getPrefix());
					// Custom fields take their join index after the prefix, giving td2 rather than
					// td.
					if (field.getCustom()) {
						sqlQuery.append(customFieldIndexes.get(field.getName()));
					}
					sqlQuery.append('.');
				}
				sqlQuery.append(field.getFieldName());
				if (condition.getOperation().equals("LT")) {
					sqlQuery.append(" < ");
				} else if (condition.getOperation().equals("GT")) {
					sqlQuery.append(" > ");
				} else if (condition.getOperation().equals("LTEQ")) {
					sqlQuery.append(" <= ");
				} else if (condition.getOperation().equals("GTEQ")) {
					sqlQuery.append(" >= ");
				} else if (condition.getOperation().equals("EQ")) {
					sqlQuery.append(" = ");
				} else if (condition.getOperation().equals("NEQ")) {
					sqlQuery.append(" != ");
				} else if (condition.getOperation().equals("CONTAINS")) {
					sqlQuery.append(" LIKE ");
					condition.setValue("%" + condition.getValue() + "%");
				} else if (condition.getOperation().equals("NCONTAINS")) {
					sqlQuery.append(" NOT LIKE ");
					condition.setValue("%" + condition.getValue() + "%");
				} else if (condition.getOperation().equals("STARTSWITH")) {
					sqlQuery.append(" LIKE ");
					condition.setValue(condition.getValue() + "%");
				} else if (condition.getOperation().equals("ENDSWITH")) {
					sqlQuery.append(" LIKE ");
					condition.setValue("%" + condition.getValue());
				}
				sqlQuery.append("?");
				if (c < conditions.size() - 1) {
					sqlQuery.append(" " + getLogicalOperator(group.getWhere()) + " ");
				}
			}
			if (!firstCg) {
				sqlQuery.append(")");
			}

			if (cg < cgs.size() - 1) {
				ConditionGroup next = cgs.get(cg + 1);
				sqlQuery.append(" " + getLogicalOperator(next.getLogic()) + " ");
			}
		}
	}

	/**
	 * Only OR, trimmed and in any case, gives OR; anything else, null included, gives AND.
	 */
	private static String getLogicalOperator(String logic) {
		if (logic != null && logic.trim().equalsIgnoreCase("OR")) {
			return "OR";
		}
		return "AND";
	}

	/**
	 * Only selected fields flagged as functions add their group-by expression; when none do, no
	 * GROUP BY is written.
	 */
	private static void addGroupByClause(StringBuffer sqlQuery, List<String> fieldsToSelect, Query query) {
		boolean firstGroupBy = true;
		for (int i = 0; i < fieldsToSelect.size(); i++) {
			String fieldName = fieldsToSelect.get(i);
			AuditTrailField field = fields.get(fieldName);
			if (query.getSummary() && field.getSummaryVersion() != null) {
				field = field.getSummaryVersion();
			}
			if (field.getFunction()) {
				if (firstGroupBy) {
					sqlQuery.append(" GROUP BY ");
					firstGroupBy = false;
				} else {
					sqlQuery.append(", ");
				}
				sqlQuery.append(field.getGroupBySQL());
			}
		}
	}

	private static void addOrderByClause(StringBuffer sqlQuery, String orderBy) {
		if (orderBy.length() > 0) {
			sqlQuery.append(" ORDER BY " + orderBy);
		} else {
			// Highest audit entry IDs come first.
			sqlQuery.append(" ORDER BY al.ID DESC");
		}
	}

	/**
	 * Expands the td template once per custom field by putting the field's index in place of
	 * ${index}. Fields already in the select list reuse their index; others get new ones from the
	 * highest used index plus one, and are recorded. Returns the next free index.
	 */
	private static int addCustomFieldJoins(StringBuffer sqlQuery, Query query, List<String> customFieldsForJoins,
			Map<String, Integer> customFieldIndexes) {
		int nextCustomIndex = getMaxCustomIndex(customFieldIndexes) + 1;
		for (String fieldName : customFieldsForJoins) {
			AuditTrailField field = fields.get(fieldName);
			if (query.getSummary() && field.getSummaryVersion() != null) {
				field = field.getSummaryVersion();
			}
			if (field.getCustom()) {
				SelectorString<String> wild = new SelectorString<String>(field.getTable().getSqlClause(), String.class);
				Map<String, Object> dictionary = new HashMap<String, Object>();
				int i;
				if (customFieldIndexes.get(fieldName) == null) {
					i = nextCustomIndex++;
				} else {
					i = customFieldIndexes.get(fieldName).intValue();
				}
				dictionary.put("index", new Integer(i).toString());
				if (customFieldIndexes.get(fieldName) == null) {
					customFieldIndexes.put(fieldName, nextCustomIndex - 1);
				}
				sqlQuery.append(wild.substitute(new Dictionary.MapAs(dictionary)));
				sqlQuery.append(" ");
			}
		}
		return nextCustomIndex;
	}

	/**
	 * Returns 0 for an empty map, so the first new join index is 1.
	 */
	private static int getMaxCustomIndex(Map<String, Integer> customFieldIndexes) {
		int max = 0;
		for (Integer i : customFieldIndexes.values()) {
			if (i > max) {
				max = i;
			}
		}
		return max;
	}

	/**
	 * A set removes a field that is both selected and filtered, so it gets one join; its iteration
	 * order then fixes both the join order and the join parameter order.
	 */
	private static List<String> getCustomFieldNamesForJoins(List<String> fieldsToSelect,
			Map<String, AuditTrailField> fields, List<ConditionGroup> cgs, Query query) {
		Set<String> customFieldsForJoins = new HashSet<String>();

		for (String fieldName : fieldsToSelect) {
			AuditTrailField field = fields.get(fieldName);
			if (query.getSummary() && field.getSummaryVersion() != null) {
				field = field.getSummaryVersion();
			}
			if (field.getCustom()) {
				customFieldsForJoins.add(fieldName);
			}
		}
		for (ConditionGroup group : cgs) {
			for (Condition filter : group.getConditions()) {
				AuditTrailField field = fields.get(filter.getName());
				if (query.getSummary() && field.getSummaryVersion() != null) {
					field = field.getSummaryVersion();
				}
				if (field.getCustom()) {
					customFieldsForJoins.add(filter.getName());
				}
			}
		}

		return new ArrayList<String>(customFieldsForJoins);
	}

	/**
	 * Binds parameters in the order the builder wrote them: custom AS names in select order, then
	 * one attribute name per custom join in join-list order, then WHERE values, then HAVING
	 * values.
	 */
	private static void fillParamValues(PreparedStatement st, List<ConditionGroup> whereConditionGroups,
			List<ConditionGroup> havingConditionGroups, int customIndex, List<String> customFieldsForJoins,
			List<String> fieldsToSelect, Map<String, AuditTrailField> fields, Query query) throws SQLException,
			NumberFormatException {
		int paramIndex = 1;
		// customIndex above 1 means addCustomFieldJoins wrote at least one join, so the select and
		// join placeholders exist.
		if (customIndex > 1) {
			for (String fieldName : fieldsToSelect) {
				AuditTrailField field = fields.get(fieldName);
				if (field.getCustom()) {
					st.setString(paramIndex++, field.getAsName());
					if (Trace.isDebugEnabled()) {
						Trace.debug("Set param " + (paramIndex - 1) + ", for custom param to value ["
								+ field.getAsName() + "]");
					}
				}
			}
			for (String fieldName : customFieldsForJoins) {
				AuditTrailField field = fields.get(fieldName);
				if (field.getCustom()) {
					st.setString(paramIndex++, field.getAsName());
					if (Trace.isDebugEnabled()) {
						Trace.debug("Set param " + (paramIndex - 1)
								+ ", for custom JOIN param to value [" + field.getAsName() + "]");
					}
				}
			}
		}
		paramIndex = fillParamValuesForConditions(st, whereConditionGroups, paramIndex, query);
		paramIndex = fillParamValuesForConditions(st, havingConditionGroups, paramIndex, query);
	}

	/**
	 * Binds each condition value by the field's column type and returns the next free parameter
	 * index. INTEGER, BIGINT and TIMESTAMP values are parsed from strings, a timestamp as epoch
	 * milliseconds, so bad text throws NumberFormatException. Any other type, BOOLEAN included,
	 * throws the same exception, which getAuditTrail catches and traces.
	 */
	private static int fillParamValuesForConditions(PreparedStatement st, List<ConditionGroup> cgs, int paramIndex,
			Query query) throws SQLException, NumberFormatException {
		if (cgs != null && cgs.size() != 0) {
			for (ConditionGroup group : cgs) {
				List<Condition> conditions = group.getConditions();
				for (Condition condition : conditions) {
					AuditTrailField field = fields.get(condition.getName());
					if (query.getSummary() && field.getSummaryVersion() != null) {
						field = field.getSummaryVersion();
					}

					String value = condition.getValue();
					switch (field.getColumnType()) {
					case Types.INTEGER:
						st.setInt(paramIndex++, new Integer(value));
						break;
					case Types.VARCHAR:
						st.setString(paramIndex++, value);
						break;
					case Types.BINARY:
						st.setString(paramIndex++, value);
						break;
					case Types.BLOB:
						st.setString(paramIndex++, value);
						break;
					case Types.BIGINT:
						st.setLong(paramIndex++, new Long(condition.getValue()));
						break;
					case Types.TIMESTAMP:
						st.setTimestamp(paramIndex++, new Timestamp(new Long(condition.getValue()).longValue()));
						break;
					default:
						throw new NumberFormatException("The type '" + field.getColumnType()
								+ "' is not supported for field '" + field.getName() + "'");
					}
					if (Trace.isDebugEnabled()) {
						Trace.debug("Set param " + (paramIndex - 1) + ", i.e. [" + condition.getName()
								+ "] to value [" + value + "] for WHERE/HAVING clause");
					}
				}
			}
		}
		return paramIndex;
	}

	/**
	 * Starts from the mode's defaults unless the query names fields. Names missing from the
	 * catalog, or whose version for this mode cannot be selected, are dropped with an info trace.
	 * Passing through a HashSet removes duplicates and does not keep the requested order.
	 */
	private static List<String> getFieldsToSelect(Query query, Map<String, AuditTrailField> fields) {
		List<String> fieldsToSelect = null;
		if (query.getSummary()) {
			fieldsToSelect = Arrays.asList(defaultSummaryFieldsToSelect);
		} else {
			fieldsToSelect = Arrays.asList(defaultDrillThruFieldsToSelect);
		}
		if (query.getFieldsToSelect() != null && query.getFieldsToSelect().size() > 0) {
			fieldsToSelect = query.getFieldsToSelect();
		}
		if (query.getSummary() && !fieldsToSelect.contains("LOGTIMEMILLIS")) {
			fieldsToSelect.add("LOGTIMEMILLIS");
		}

		Set<String> validFieldsToSelect = new HashSet<String>();
		for (String fieldName : fieldsToSelect) {
			AuditTrailField field = fields.get(fieldName);
			if (field == null) {
				Trace.info("Ignoring requested audit trail field [" + fieldName + "] as it does not exist");
				continue;
			}

			if (query.getSummary() && field.getSummaryVersion() != null) {
				field = field.getSummaryVersion();
			}

			if (!field.getSelect()) {
				Trace.info("Ignoring requested audit trail field [" + fieldName + "] as it is not SELECTable");
				continue;
			}

			validFieldsToSelect.add(fieldName);
		}

		return new ArrayList<String>(validFieldsToSelect);
	}

	/**
	 * Rebuilds each group with its own logic and operators but only its WHERE-eligible conditions;
	 * groups left empty are dropped entirely.
	 */
	private static List<ConditionGroup> getWhereConditionGroups(Query query) {
		List<ConditionGroup> validCgs = new ArrayList<ConditionGroup>();
		List<ConditionGroup> cgs = query.getConditionGroups();
		for (ConditionGroup group : cgs) {
			List<Condition> conditions = getWhereConditions(group, fields, query);
			if (conditions.size() > 0) {
				validCgs.add(new ConditionGroup(group.getLogic(), group.getWhere(), conditions));
			}
		}

		return validCgs;
	}

	private static void updateUsedTables(List<ConditionGroup> cgs, Set<AuditTrailTable> usedTables, Query query) {
		// The base table is always needed; the other tables are only joined
		// when a condition refers to one of their columns.
		usedTables.add(al);

		// The summary version is resolved first, so TEXT in summary mode brings in perentry rather
		// than relying on al.
		for (ConditionGroup group : cgs) {
			for (Condition filter : group.getConditions()) {
				AuditTrailField field = fields.get(filter.getName());
				if (query.getSummary() && field.getSummaryVersion() != null) {
					field = field.getSummaryVersion();
				}
				usedTables.add(field.getTable());
			}
		}
	}

	/**
	 * Same as getWhereConditionGroups but keeps only HAVING-eligible conditions; the two results
	 * come from the same groups.
	 */
	private static List<ConditionGroup> getHavingConditionGroups(Query query) {
		List<ConditionGroup> validCgs = new ArrayList<ConditionGroup>();
		List<ConditionGroup> cgs = query.getConditionGroups();
		for (ConditionGroup group : cgs) {
			List<Condition> conditions = getHavingConditions(group, fields, query);
			if (conditions.size() > 0) {
				validCgs.add(new ConditionGroup(group.getLogic(), group.getWhere(), conditions));
			}
		}

		return validCgs;
	}

	/**
	 * Keeps conditions on known, filterable, non-aggregate fields. Unknown or non-condition names
	 * are traced and skipped, and AGO is turned into a LOGTIMEMILLIS condition only outside
	 * summary mode.
	 */
	private static List<Condition> getWhereConditions(ConditionGroup group, Map<String, AuditTrailField> fields,
			Query query) {
		List<Condition> conditions = group.getConditions();
		List<Condition> validConditions = new ArrayList<Condition>();
		for (int c = 0; c < conditions.size(); c++) {
			Condition condition = conditions.get(c);

			AuditTrailField field = fields.get(condition.getName());
			if (query.getSummary() && field != null && field.getSummaryVersion() != null) {
				field = field.getSummaryVersion();
			}

			if (field == null) {
				Trace.info("Ignoring requested audit trail filter field [" + condition.getName()
						+ "] as does not exist");
			} else if (!field.getCondition()) {
				Trace.info("Ignoring requested audit trail filter field [" + condition.getName()
						+ "] as it not a condition field");
			} else {
				// In summary mode "ago" terms are left to the HAVING clause
				if (!field.getFunction()) {
					if (condition.getName().equals("AGO")) {
						if (!query.getSummary()) {
							validConditions.add(getAgoCondition(condition));
						}
					} else {
						validConditions.add(condition);
					}
				}
			}
		}

		return validConditions;
	}

	/**
	 * Keeps the operation and replaces AGO with LOGTIMEMILLIS, whose value is whatever
	 * ApiUtil.getAgoMillis returns for the condition's value and operation, written as a decimal
	 * string so it binds as a BIGINT.
	 */
	private static Condition getAgoCondition(Condition condition) {
		return new Condition("LOGTIMEMILLIS", condition.getOperation(), new Long(ApiUtil.getAgoMillis(
				condition.getValue(), condition.getOperation())).toString());
	}

	/**
	 * Keeps conditions on aggregate fields, plus AGO in summary mode. The converted AGO is looked
	 * up as LOGTIMEMILLIS, and since HAVING is written without prefixes it becomes
	 * MIN(al.LogTimeMillis) with the operator and a ?.
	 */
	private static List<Condition> getHavingConditions(ConditionGroup group, Map<String, AuditTrailField> fields,
			Query query) {
		List<Condition> conditions = group.getConditions();
		List<Condition> validConditions = new ArrayList<Condition>();
		for (int c = 0; c < conditions.size(); c++) {
			Condition condition = conditions.get(c);

			AuditTrailField field = fields.get(condition.getName());
			if (query.getSummary() && field != null && field.getSummaryVersion() != null) {
				field = field.getSummaryVersion();
			}

			if (field == null) {
				Trace.info("Ignoring requested audit trail filter field [" + condition.getName()
						+ "] as it is invalid");
			} else if (!field.getCondition()) {
				Trace.info("Ignoring requested audit trail filter field [" + condition.getName()
						+ "] as it not a condition field");
			} else if (condition.getName().equals("AGO")) {
				if (query.getSummary()) {
					validConditions.add(getAgoCondition(condition));
				}
			} else if (field.getFunction()) {
				validConditions.add(condition);
			}
		}

		return validConditions;
	}
}
