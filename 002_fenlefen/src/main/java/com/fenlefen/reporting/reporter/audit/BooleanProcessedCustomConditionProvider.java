/*
 * Maps a TRUE/FALSE condition on an attribute to a comparison against one fixed database value:
 * TRUE gives "= value" and FALSE gives "!= value", both bound as a named parameter. Any operation
 * other than EQ, or any value other than TRUE or FALSE, raises ParseException.
 */
package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.api.reports.audit.model.Condition;

import java.text.ParseException;
import java.util.Map;

public class BooleanProcessedCustomConditionProvider extends DefaultConditionProvider implements ICustomConditionProvider {

    protected String valueToMatchInDb;

    public BooleanProcessedCustomConditionProvider(Integer valueToMatchInDb) {
        this.valueToMatchInDb = valueToMatchInDb.toString();
    }

    @Override
    public String getOperation(Condition condition, AuditTrailAttribute auditTrailAttribute, Map<String, Object> conditionsMap, String databaseProductName) throws ParseException {
        StringBuilder operation = new StringBuilder();
        Object conditionValue = condition.getValue();
        if (condition.getOperation().equals("EQ")) {
            // The user's TRUE/FALSE is replaced by the stored match value, so only the operator
            // carries the truth value.
            conditionValue = valueToMatchInDb;
            if (condition.getValue().equalsIgnoreCase("TRUE")) {
                operation.append(" = ");
            } else if (condition.getValue().equalsIgnoreCase("FALSE")) {
                operation.append(" != ");
            } else {
                throw new ParseException("Invalid condition value " + condition.getName() + " " + condition.getOperation() + " " + condition.getValue() + ". Only TRUE/FALSE allowed.", 0);
            }
            // Naming the parameter by the map's current size keeps names unique as conditions are
            // added. For example, with two entries already bound, this one becomes condition2 and
            // is referenced as #bind($condition2 'INTEGER') for a numeric attribute.
            int count = conditionsMap.size();
            String name = "condition" + count;
            conditionsMap.put(name, conditionValue);
            if (auditTrailAttribute.isNumericType()) {
                operation.append(String.format("#bind($%s '%s')", name, "INTEGER"));
            } else if (auditTrailAttribute.isTimestampType()) {
                operation.append(String.format("#bind($%s '%s')", name, "TIMESTAMP"));
            } else {
                operation.append(String.format("#bind($%s '%s')", name, "VARCHAR"));
            }
            return operation.toString();
        } else {
            throw new ParseException("Invalid condition operator " + condition.getName() + " " + condition.getOperation() + " " + condition.getValue() + ". Only EQ allowed.", 0);
        }
    }
}
