/*
 * Describes one audit-trail column. JAXB writes name, type, url, custom, select and condition in
 * that order. The SQL-side data stay transient: the field name, alias, table, JDBC type, function
 * flag, group-by text and summary variant. The constructor turns the JDBC type code into a type
 * name once. getName and getValuesUrl use the alias in place of the field name when it is set.
 */
package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.trace.Trace;

import java.sql.Types;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "name", "type", "valuesUrl", "custom", "select", "condition" })
public class AuditTrailField {

	@XmlTransient
	private String fieldName;

	@XmlElement
	private String type;

	@XmlTransient
	private boolean values;

	@XmlElement
	private boolean custom;

	@XmlElement
	private boolean select;

	@XmlElement
	private boolean condition;

	@XmlTransient
	private String asName;

	@XmlTransient
	private AuditTrailTable table;

	@XmlTransient
	private int columnType;

	@XmlTransient
	private boolean function;

	@XmlTransient
	private String groupBySQL;

	@XmlTransient
	private AuditTrailField summaryVersion;

	// Private no-argument constructor for JAXB; it leaves every field at its default, so type
	// stays null.
	private AuditTrailField() {
	}

	public AuditTrailField(String fieldName, String asName, int columnType, boolean values, boolean custom,
			boolean select, boolean condition, boolean function, String groupBySQL, AuditTrailTable table,
			AuditTrailField summaryVersion) {

		this.fieldName = fieldName;
		// columnType must be set before the next line, since getColumnTypeName reads the field;
		// swapping them would map the default 0 and trace an unknown type.
		this.columnType = columnType;
		this.type = getColumnTypeName();
		this.values = values;
		this.asName = asName;
		this.table = table;
		this.custom = custom;
		this.select = select;
		this.condition = condition;
		this.function = function;
		this.groupBySQL = groupBySQL;
		this.summaryVersion = summaryVersion;
	}

	@XmlTransient
	public String getFieldName() {
		return fieldName;
	}

	public String getType() {
		return type;
	}

	@XmlTransient
	public String getAsName() {
		return asName;
	}

	@XmlElement(name = "url")
	public String getValuesUrl() {
		// With values true, a field named "MsgId" aliased "Message ID" yields
		// "/audit/values/Message ID"; the name is appended without URL encoding.
		if (values)
			return "/audit/values/" + getName();
		return null;
	}

	@XmlElement
	public String getName() {
		// The alias wins whenever it is non-null, even if it is empty.
		return (asName == null) ? fieldName : asName;
	}

	@XmlTransient
	public AuditTrailTable getTable() {
		return table;
	}

	@XmlTransient
	public int getColumnType() {
		return columnType;
	}

	// Maps a java.sql.Types code to one of eight type names; NVARCHAR counts as String, and any
	// unlisted code, such as an unset 0, returns null after tracing an error.
	private String getColumnTypeName() {
		String typeName = null;

		switch (columnType) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			typeName = "Integer";
			break;
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			typeName = "Float";
			break;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
			typeName = "String";
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.ARRAY:
		case Types.BLOB:
		case Types.CLOB:
			typeName = "Binary";
			break;
		case Types.DATE:
			typeName = "Date";
			break;
		case Types.TIME:
			typeName = "Time";
			break;
		case Types.TIMESTAMP:
			typeName = "Timestamp";
			break;
		case Types.BOOLEAN:
			typeName = "Boolean";
			break;
		default:
			Trace.error("Unknown type field: " + columnType);
		}

		return typeName;
	}

	public boolean getCustom() {
		return custom;
	}

	public boolean getSelect() {
		return select;
	}

	public boolean getCondition() {
		return condition;
	}

	@XmlTransient
	public boolean getValues() {
		return values;
	}

	@XmlTransient
	public boolean getFunction() {
		return function;
	}

	@XmlTransient
	public Object getGroupBySQL() {
		return groupBySQL;
	}

	@XmlTransient
	public AuditTrailField getSummaryVersion() {
		return summaryVersion;
	}

}
