package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.trace.Trace;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

/**
 * this class represents an exposed audit trail field that can be selected or used as
 * condition, it contains following elements :
 * - field name
 * - field type (strings, integers, datetime, floating numbers)
 * - field nature (field belongs to standard audit trail fields or is a custom audit-trail field
 * - characteristics : does it used as a filtering field (autocompleted condition and is it possible
 * to compute max and min from underlying values ?)
 * - does this field available for select (summary vs. detailed transaction, grouping options)
 *
 */

@XmlRootElement()
@XmlType(propOrder={"name", "type", "valuesUrl", "custom", "select", "condition"})
public class AuditTrailField {

	// database field name
	private @XmlTransient String fieldName;

	// field type
	private @XmlElement String type;

	// is values available
	private @XmlTransient  boolean values;

	// is custom field or not
	private @XmlElement boolean custom;

	// available as select attribute
	private @XmlElement boolean select;

	// is available as condition
	private @XmlElement boolean condition;

	// field name that is exposed
	private @XmlTransient  String asName;

	// table that is used for selecting the field
	private @XmlTransient AuditTrailTable table;

	// JDBC column type of the field
	private @XmlTransient int columnType;

	// True when fieldName holds a function expression rather than a column name.
	private @XmlTransient boolean function;

	// SQL snippet used in place of the field when grouping by it.
	private @XmlTransient String groupBySQL;

	// the corresponding field in a summary or detailed version of the query
	private @XmlTransient AuditTrailField summaryVersion;

	// Needed by JAXB.
	private AuditTrailField() {
	}

	// asName may be null, in which case getName exposes fieldName.
	public AuditTrailField(String fieldName, String asName, int columnType, boolean values, boolean custom, 
			boolean select, boolean condition, boolean function, String groupBySQL, AuditTrailTable table,
			AuditTrailField summaryVersion) {

		this.fieldName = fieldName;
		this.columnType = columnType;
		// Must come after the columnType assignment, because getColumnTypeName reads that field.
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

	/**
	 * @return the database field name
	 */
	public @XmlTransient String getFieldName() {

		return fieldName;
	}

	// not exposed
	public @XmlTransient String getAsName() {

		return asName;
	}

	@XmlElement(name = "url")
	public String getValuesUrl() {

		// Without value suggestions the URL is null.
		if(values ){
			return  "/audit/values/" + getName();
		}else {
			return null;
		}
	}

	/**
	 * @return the exposed name, or the database field name if none is set
	 */
	@XmlElement
	public String getName() {

		return asName == null ? fieldName : asName;
	}



	/**
	 * @return the database table
	 */
	public @XmlTransient AuditTrailTable getTable() {
		
		return table;
	}

	/**
	 * @return the JDBC column type
	 */
	public @XmlTransient int getColumnType() {

		return columnType;
	}

	/**
	 * @return the field type
	 */
	public String getType() {

		return type;
	}

	// Same JDBC type mapping as AuditTrailAttribute. An unknown code is traced and gives a null
	// type.
	private String getColumnTypeName() {

		String type = null;
		switch (columnType) {
			case java.sql.Types.NVARCHAR:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.CHAR:
				type = "String";
				break;

			case java.sql.Types.BIT:
			case java.sql.Types.TINYINT:
			case java.sql.Types.INTEGER:
			case java.sql.Types.BIGINT:
			case java.sql.Types.SMALLINT:
				type = "Integer";
				break;

			case java.sql.Types.REAL:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
			case java.sql.Types.DECIMAL:
				type = "Float";
				break;
			case java.sql.Types.BOOLEAN:
				type = "Boolean";
				break;
			case java.sql.Types.BINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.ARRAY:
			case java.sql.Types.BLOB:
			case java.sql.Types.CLOB:
				type = "Binary";
				break;
			case java.sql.Types.TIMESTAMP:
				type = "Timestamp";
				break;
			case java.sql.Types.DATE:
				type = "Date";
				break;
			case java.sql.Types.TIME:
				type = "Time";
				break;
			default:
				Trace.error("Unknown type field: "+ columnType);
		}
		return type;
	}

	/**
	 * @return true if the field is a custom field, false otherwise
	 */
	public boolean getCustom() {

		return custom;
	}

	/**
	 * @return true if the field is used for selection i.e. should
	 * appear when doing the select=??? call
	 */
	public boolean getSelect() {

		return select;
	}

	/**
	 * @return true if the field is used for filtering
	 */
	public boolean getCondition() {

		return condition;
	}

	/**
	 * @return true if any values are available as sugestions
	 */
	public @XmlTransient boolean getValues() {

		return values;
	}

	/**
	 * @return true if field contains a function instead of a db field
	 */
	public @XmlTransient boolean getFunction() {

		return function;
	}

	/**	
	 * @return the GROUP_BY_SQL that contains the SQL snippet to be executed
	 * when doing GROUP BY on a property e.g.CASE status_id WHEN 1 ...
	 */
	public @XmlTransient Object getGroupBySQL() {

		// Declared as Object, but it returns the String passed to the constructor.
		return groupBySQL;
	}

	/**
	 * @return the corresponding field in a detailed/summary version of the query
	 */
	public @XmlTransient AuditTrailField getSummaryVersion() {
		return summaryVersion;
	}
}
