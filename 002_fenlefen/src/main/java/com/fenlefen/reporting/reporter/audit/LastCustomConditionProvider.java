/*
 * Builds a SQL condition that qualifies the attribute's database column with the alias "last" and
 * appends the operation text from the inherited getOperation.
 */
package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.api.reports.audit.model.Condition;

import java.text.ParseException;
import java.util.Map;

public class LastCustomConditionProvider extends DefaultConditionProvider implements ICustomConditionProvider {

	@Override
	public String provideSqlCondition(Condition c, AuditTrailAttribute a, Map<String, Object> conditionsMap, String databaseProductName) throws ParseException {
		// Calling super.getOperation pins the DefaultConditionProvider version, and its text
		// follows the column name with no separator.
		return "last." + a.getDbAttributeName() + super.getOperation(c, a, conditionsMap, databaseProductName);
	}

}
