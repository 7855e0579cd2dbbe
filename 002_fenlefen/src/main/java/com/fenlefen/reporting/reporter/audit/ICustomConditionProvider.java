/*
 * Contract for building the SQL text of one query condition on an audit attribute, from the
 * collected condition values and the database product name.
 */
package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.api.reports.audit.model.Condition;

import java.text.ParseException;
import java.util.Map;

public interface ICustomConditionProvider {
	
	public String provideSqlCondition(Condition condition, AuditTrailAttribute attr, Map<String, Object> condtionValues, String dbName) throws ParseException;
	
	public String getOperation(Condition condition, AuditTrailAttribute attr, Map<String, Object> condtionValues, String dbName) throws ParseException;

}
