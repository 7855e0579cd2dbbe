package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.api.reports.audit.model.Condition;

import java.text.ParseException;
import java.util.Map;

/**
 * Translates Condition definition (provided by the consumer) to the
 * SQL fragment that needs to be added to the request. The SQL fragment is NOT
 * a complete SQL query (with SELECT and FROM parts). Instead, it is a fragment
 * that follows the WHERE clause.
 *
 */
public class DefaultConditionProvider implements ICustomConditionProvider {

	public DefaultConditionProvider() {
	}

	/**
	 * Builds "column operator binding", for example "t.col = #bind($condition0 'VARCHAR')", and
	 * puts the value into conditionsMap under condition0.
	 */
	@Override
	public String provideSqlCondition(Condition condition, AuditTrailAttribute auditTrailAttribute, Map<String, Object> conditionsMap, String databaseProductName) throws ParseException {
		StringBuilder sqlCondition = new StringBuilder();
		if (auditTrailAttribute.isBinaryType()) {
			// Product names are compared exactly. Binary columns are turned into character data so
			// that string conditions can be applied to them. On Oracle only the first 1000 bytes
			// are compared.
			if(databaseProductName.equals("DB2")) {
				sqlCondition.append("varchar("+auditTrailAttribute.getQualifiedName()+")");
			}else if (databaseProductName.equals("Microsoft SQL Server")){
				// Following is a both-way conversion of VARBINARY to  VARCHAR. This trick is needed because direct conversion from VARBINARY to VARCHAR results in unreadable
				// strings which are then rendered differently from inserted values when returned in JSON and are allowing equality to fail.
				// But with this trick they match.
				sqlCondition.append("CONVERT(varchar(1000), CAST("+auditTrailAttribute.getQualifiedName()+" AS varbinary))");
			}else if (databaseProductName.equals("Oracle")){
				sqlCondition.append("UTL_RAW.CAST_TO_VARCHAR2(DBMS_LOB.SUBSTR("+auditTrailAttribute.getQualifiedName()+", 1000,1))");
		 	} else {
		 		sqlCondition.append(auditTrailAttribute.getQualifiedName());	
		 	}
		} else {
			sqlCondition.append(auditTrailAttribute.getQualifiedName());	
		}
		sqlCondition.append(getOperation(condition, auditTrailAttribute, conditionsMap, databaseProductName));

		// here we add one more condition to make sure we match the correct attribute; this condition is
		// needed only for custom attributes that are located in the transaction_data table
		if (auditTrailAttribute.isCustomAttr) {
			// The name is inlined as a string literal, so single quotes are doubled.
			sqlCondition.append(" AND transaction_data.AttributeName = '" + condition.getName().replace("'", "''") + "'");
		}

		return sqlCondition.toString();
	}

	@Override
	public String getOperation(Condition condition, AuditTrailAttribute auditTrailAttribute, Map<String, Object> conditionsMap, String databaseProductName) throws ParseException {

		StringBuilder operation = new StringBuilder();
		String conditionValue = condition.getValue();
		if (condition.getOperation().equals("LT")) {
			operation.append(" < ");

		} else if (condition.getOperation().equals("GT")) {
			operation.append(" > ");

		} else if (condition.getOperation().equals("LTEQ")) {
			operation.append(" <= ");

		} else if (condition.getOperation().equals("GTEQ")) {
			operation.append(" >= ");

		} else if (condition.getOperation().equals("EQ")) {
			operation.append(" = ");

		} else if (condition.getOperation().equals("NEQ")) {
			operation.append(" != ");

		} else if (condition.getOperation().equals("CONTAINS")) {
			operation.append(" LIKE ");
			// Wildcards in the user value are wrapped in brackets so they match literally where
			// brackets form a character class. For example, "50%" becomes "%50[%]%".
			conditionValue =  "%" + conditionValue.toString().replace("%", "[%]").replace("_", "[_]") + "%"; // escaping the % and _ wildcards

		// the NCONTAINS operator corresponds to the operator 'does not contain'.
		} else if (condition.getOperation().equals("NCONTAINS")) {
			operation.append(" NOT LIKE ");
			conditionValue = "%" + condition.getValue().replace("%", "[%]").replace("_", "[_]") + "%"; // escaping the % and _ wildcards

		} else if (condition.getOperation().equals("BEGINS")) {
			operation.append(" LIKE ");
			conditionValue = condition.getValue().replace("%", "[%]").replace("_", "[_]") + "%"; // escaping the % and _ wildcards

		} else if (condition.getOperation().equals("ENDS")) {
			operation.append(" LIKE ");
			conditionValue =  "%" + condition.getValue().replace("%", "[%]").replace("_", "[_]"); // escaping the % and _ wildcards

		} else {
			throw new ParseException("Unsupported condition operator " + condition.getName() + " " + condition.getOperation() + " " + condition.getValue(), 0);
		}

		// format filter value if needed
		if (auditTrailAttribute.customValueProcessor != null) {
			conditionValue = auditTrailAttribute.customValueProcessor.getProcessedValue(condition.getValue());
		}

		// Parameter names follow the map size. For example, an empty map yields condition0.
		int count = conditionsMap.size();
		String name = "condition"+count;

		// the probe from velocity template does not work with Binary types on DB2
		if (auditTrailAttribute.isBinaryType() && databaseProductName.equals("DB2")) {
			// Here the value is inlined as a quoted literal with single quotes doubled, and
			// nothing is added to conditionsMap.
			operation.append("'"+String.valueOf(conditionValue).replace("'", "''")+"'"); 

		} else {
			// otherwise the condition value is bound as a parameter
			conditionsMap.put(name, conditionValue);

			
			if (auditTrailAttribute.isNumericType()) {
				operation.append(String.format("#bind($%s '%s')", name, "INTEGER"));
			} else if (auditTrailAttribute.isTimestampType()) {
				operation.append(String.format("#bind($%s '%s')", name, "TIMESTAMP"));
				// Timestamp conditions expect epoch milliseconds as text. The string stored above
				// is replaced by a Long, and non-numeric text throws NumberFormatException.
				conditionsMap.put(name, Long.parseLong(conditionValue)); //replace conditionValue with timestamp
			} else {		
				operation.append(String.format("#bind($%s '%s')", name, "VARCHAR"));
			}
		}

		return operation.toString();
	}
}
