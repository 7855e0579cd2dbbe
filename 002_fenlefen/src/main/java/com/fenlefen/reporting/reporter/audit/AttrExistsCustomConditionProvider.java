package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.api.reports.audit.model.Condition;

import java.text.ParseException;
import java.util.Map;

/**
 * This class is for use with attributes of the url-query custom type.
 * This class receives an 'EQ' operation when the condition name is [attName] and
 * the value is 'true' or 'false'
 *
 */
public class AttrExistsCustomConditionProvider extends DefaultConditionProvider implements ICustomConditionProvider {

	public AttrExistsCustomConditionProvider() {
	}

	/**
	 * Returns only the operator, with no bound value, and leaves conditionsMap unchanged. TRUE
	 * means the attribute is present (IS NOT NULL) and FALSE means absent (IS NULL),
	 * case-insensitively. Any other value or operator throws a ParseException at offset 0.
	 */
	@Override
	public String getOperation(Condition condition, AuditTrailAttribute auditTrailAttribute, Map<String, Object> conditionsMap, String databaseProductName) throws ParseException {

		// Custom url-query attribute, we only allow 'EQ' as an operation
		if (condition.getOperation().equals("EQ")) {
			if (condition.getValue().equalsIgnoreCase("TRUE")) {
				return " IS NOT NULL ";
			} else if (condition.getValue().equalsIgnoreCase("FALSE")) {
				return " IS NULL ";
			} else {
				throw new ParseException("Invalid condition value " + condition.getName() + " " + condition.getOperation() + " " + condition.getValue() + ". Only TRUE/FALSE allowed.", 0);
			}
		} else {
			throw new ParseException("Invalid condition operator " + condition.getName() + " " + condition.getOperation() + " " + condition.getValue() + ". Only EQ allowed.", 0);
		}
	}
}
