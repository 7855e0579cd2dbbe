package com.fenlefen.reporting.reporter.audit;

public class AuditTrailTable {

	// database table name
	private String name;
	//unique identifier used as prefix to SQL queries (alias)
	private String prefix;
	// sql snippet that contains the FROM clause e.g. SUMMARY)
	// The sql snippet contains alias name to be used in the queries
	private String sql;

	/**
	 * prefix is the alias used to qualify this table's columns. sql is the FROM snippet, and it
	 * must declare that same alias.
	 */
	public AuditTrailTable(String name, String prefix, String sql) {
		this.name = name;
		this.prefix = prefix;
		this.sql = sql;
	}

	/**
	 * @return the database table name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the database table alias
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @return the sql snippet with FROM clause and the database table alias
	 */
	public String getSqlClause() {
		return this.sql;
	}

}
