package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.trace.Trace;

import java.sql.Types;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.cayenne.map.ObjAttribute;
import org.apache.cayenne.map.ObjEntity;

/**
 * Represents details about an Audit trail attribute for description of the any transaction entity type.
 */
@XmlRootElement
@XmlType(propOrder = {"name", "type", "valuesUrl", "custom", "select", "condition"})
public class AuditTrailAttribute {

	/**
	 * Name of the Audit trail field attribute.
	 */
	protected final String attrName;

	/**
	 * Type of the Audit trail field attribute.
	 */
	protected final String attrType;

	/**
	 * The ObjAttribute.
	 */
	protected final ObjAttribute objAttribute;

	/**
	 * True if the field is user defined and false if it is provided by the system schema
	 */
	protected final boolean isCustomAttr;

	/**
	 * All available attribute features in one. Use masks see (FILTERING_ATTRIBUTE and
	 * SUMMARY_DISPLAY_AND_FILTERING_ATTRIBUTE ) to check currently available features for the particular attribute.
	 */
	protected final int attrFeatures;

	/**
	 * This mask means that the attribute is filterable.
	 */
	@XmlTransient
	public static final int FILTERING_ATTRIBUTE = 1; // 2^0

	/**
	 * This mask means that the attribute is able to be selected into summary report.
	 */
	@XmlTransient
	public static final int SUMMARY_DISPLAY_ATTRIBUTE = 1 << 1; // 2^1

	/**
	 * This mask means that the attribute is able to be selected and still able to stand filter conditions.
	 */
	@XmlTransient
	public static final int SUMMARY_DISPLAY_AND_FILTERING_ATTRIBUTE = SUMMARY_DISPLAY_ATTRIBUTE | FILTERING_ATTRIBUTE;

	/**
	 * This mask means that the attribute is able to be selected into the detail report page.
	 */
	@XmlTransient
	public static final int DETAILS_DISPLAY_ATTRIBUTE = 1 << 2; // 2^2

	/**
	 * when <b>true</b> - displays that 'get all possible values' feature is available for the Attribute.
	 */
	protected final boolean getValuesAvailable;

	/**
	 * Factory to create condition expressions for saved queries.
	 */
	protected final ICustomConditionProvider conditionProvider;

	/**
	 * An custom value processor
	 */
	protected final ICustomValueProcessor customValueProcessor;

	/**
	 * String type
	 */
	public final static String STRING_TYPE = "String";

	/**
	 * Binary type
	 */
	public final static String BINARY_TYPE = "Binary";

	/**
	 * Integer type
	 */
	public final static String INTEGER_TYPE = "Integer";

	/**
	 * Floating point type
	 */
	public final static String FLOAT_TYPE = "Float";

	/**
	 * Date/time type
	 */
	public final static String TIMESTAMP_TYPE = "Timestamp";

	/**
	 * Date type
	 */
	public final static String DATE_TYPE = "Date";

	/**
	 * Time type
	 */
	public final static String TIME_TYPE = "Time";

	/**
	 * Boolean type
	 */
	public final static String BOOLEAN_TYPE = "Boolean";

	/**
	 * Creates default attribute to make JAXB happy.
	 */
	public AuditTrailAttribute() {

		// just init the private attributes to make JAXB happy
		this.attrType = "";
		// JAXB-only state: objAttribute is null, so the table, field and qualified-name getters
		// throw on this instance.
		this.attrName = "";
		this.attrFeatures = 0;
		this.objAttribute = null;
		this.isCustomAttr = false;
		this.getValuesAvailable = false;
		this.customValueProcessor = null;
		// The condition provider is non-null even in the JAXB constructor.
		this.conditionProvider = new DefaultConditionProvider();
	}

	public AuditTrailAttribute(String attrName, ObjAttribute attr, int attributeFeatures) {
		// "All values" availability follows the DETAILS_DISPLAY_ATTRIBUTE bit and the type is
		// detected. Example: features 5 (FILTERING | DETAILS) make values available, getSelect
		// true and getCondition true.
		this(attrName, attr, attributeFeatures, false, null, ((attributeFeatures & DETAILS_DISPLAY_ATTRIBUTE) != 0), new DefaultConditionProvider(), null);
	}

	/**
	 * Creates the Audit trail table attribute object.
	 * 
	 * @param attributeName
	 *            Name of attribute. It is <b>not</b> the system name of attribute (for the defined attributes). It is a
	 *            name which will be displayed to user, or returned via API.
	 * @param attr
	 *            ObjAttribute of the cayenne entity.
	 * @param attributeFeatures
	 *            Any combination of FILTERING_ATTRIBUTE and SUMMARY_DISPLAY_ATTRIBUTE masks.
	 * @param isCustomAttr
	 *            if set to 'true' displays that the specified attribute is a user defined attribute
	 * @param attributeType
	 *            an optional type name (String,Integer, etc) to override the type the DAO detects
	 * @param getValuesAvailable
	 *            when <b>true</b> - displays that 'get all possible values' feature is available for the Attribute
	 * @param customConditionProvider
	 *            - the provider for adding extra conditions for the attribute of the particular type. All custom
	 *            logic, for certain attributes is here.
	 * @param customValueProcessor
	 *            - the processor for adding custom logic for value processing.
	 */
	public AuditTrailAttribute(String attributeName,
			ObjAttribute attr,
			int attributeFeatures,
			boolean isCustomAttr,
			String attributeType,
			boolean getValuesAvailable,
			ICustomConditionProvider customConditionProvider,
			ICustomValueProcessor customValueProcessor) {

		// attr is required because type detection and the table and field names all read it.
		if (attr == null)
			throw new NullPointerException("Error initializing ObjAttribute for attribute '" + attributeName
					+ ". The ObjAttribute is null");

		this.attrName = attributeName;
		this.objAttribute = attr;
		this.isCustomAttr = isCustomAttr;
		this.attrFeatures = attributeFeatures;

		// conditionProvider is never null; a missing provider becomes the default one.
		this.conditionProvider = (customConditionProvider != null) ? customConditionProvider : new DefaultConditionProvider();
		this.customValueProcessor = customValueProcessor;
		this.getValuesAvailable = getValuesAvailable;
		// An explicit type skips detection. Detection returns null for an unmapped JDBC type,
		// which is why the is...Type checks handle null.
		if (attributeType != null)
			this.attrType = attributeType;
		else
			this.attrType = detectAttributeType();
	}

	/*
	 * Attribute related DAO information
	 */

	/**
	 * The table name this attribute belongs to
	 * 
	 * @return the table name
	 */
	@XmlTransient
	public final String getTableName() {
		// Returns the DB entity name, not the object entity name.
		return ((ObjEntity) objAttribute.getEntity()).getDbEntityName();
	}

	/**
	 * The field name this attribute stands for. The name of the attribute in the table field.
	 * 
	 * @return the name of the field in the table.
	 */
	@XmlTransient
	public final String getDbAttributeName() {
		return objAttribute.getDbAttributeName();
	}

	/*
	 * Attribute related UI information
	 */

	/**
	 * The name of current attribute. This may differ from the table's attribute name.
	 * 
	 * @return the attribute name
	 */
	@XmlElement
	public final String getName() {
		return this.attrName;
	}

	/**
	 * Returns the type of attribute, either given on construction or detected from DAO information.
	 * 
	 * @return String, Integer, Binary, Float, Timestamp, Date, Time, Boolean
	 */
	@XmlElement
	public final String getType() {
		return this.attrType;
	}

	@XmlTransient
	public boolean isNumericType() {
		if (attrType == null)
			return false;
		return (attrType.equals(INTEGER_TYPE) || attrType.equals(FLOAT_TYPE));
	}

	public boolean isTimestampType() {
		if (attrType == null)
			return false;
		return attrType.equals(TIMESTAMP_TYPE);
	}

	public boolean isBinaryType() {
		if (attrType == null)
			return false;
		return attrType.equals(BINARY_TYPE);
	}

	/**
	 * Returns true if the field is user defined and false if it is provided by the system schema
	 */
	@XmlElement
	public final boolean isCustom() {
		return this.isCustomAttr;
	}

	/**
	 * getSelect
	 * 
	 * @return boolean
	 */
	@XmlElement
	public final boolean getSelect() {
		// True when either display bit is set. Example: 4 gives true, 1 gives false.
		return (((this.attrFeatures & SUMMARY_DISPLAY_ATTRIBUTE) != 0) || ((this.attrFeatures & DETAILS_DISPLAY_ATTRIBUTE) != 0));
	}

	/**
	 * getCondition
	 * 
	 * @return boolean
	 */
	@XmlElement
	public final boolean getCondition() {
		// Only the FILTERING_ATTRIBUTE bit counts. Example: 3 gives true, 2 gives false.
		return ((this.attrFeatures & FILTERING_ATTRIBUTE) != 0);
	}

	/**
	 * When <b>true</b> - displaying that the 'All possible values' are avalilable for the attribute
	 * 
	 * @return boolean
	 */
	@XmlTransient
	public boolean getValuesAvailable() {
		return getValuesAvailable;
	}

	@XmlElement(name = "url")
	public String getValuesUrl() {
		// Uses the display name, not the database field name.
		if (getValuesAvailable())
			return "/api/reports/audit/values/" + getName();
		return null;
	}

	/*
	 * Helper getters
	 */

	/**
	 * Returns the fully qualified attribute name with table. I.e 'table.field'.
	 */
	@XmlTransient
	public final String getQualifiedName() {
		// Example: "table.field", built from the DB names.
		return getTableName() + "." + getDbAttributeName();
	}

	private String detectAttributeType() {
		// BIT maps to Integer, not Boolean, and CLOB maps to Binary. Types not listed, such as
		// NVARCHAR, leave the type null after tracing.
		int fieldTypeHint = objAttribute.getDbAttribute().getType();

		String type = null;

		switch (fieldTypeHint) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			type = INTEGER_TYPE;
			break;
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			type = FLOAT_TYPE;
			break;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
			type = STRING_TYPE;
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.ARRAY:
		case Types.BLOB:
		case Types.CLOB:
			type = BINARY_TYPE;
			break;
		case Types.DATE:
			type = DATE_TYPE;
			break;
		case Types.TIME:
			type = TIME_TYPE;
			break;
		case Types.TIMESTAMP:
			type = TIMESTAMP_TYPE;
			break;
		case Types.BOOLEAN:
			type = BOOLEAN_TYPE;
			break;
		default:
			Trace.error("Unknown type field: " + fieldTypeHint + " for " + getQualifiedName());
		}

		return type;
	}
}
