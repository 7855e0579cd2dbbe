package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.trace.Trace;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import org.apache.cayenne.map.ObjAttribute;
import org.apache.cayenne.map.ObjEntity;

/**
 * this class represents an exposed audit trail attribute that can be selected or used as
 * condition, it contains following elements :
 * - attribute name
 * - attribute type (strings, integers, datetime, floating numbers)
 * - attribute nature (attribute belongs to standard audit trail fields or is a custom audit-trail field
 * - characteristics : does it used as a filtering field (autocompleted condition and is it possible
 * to compute max and min from underlying values ?)
 * - does this field available for select (summary vs. detailed transaction, grouping options)
 *
 */

@XmlRootElement()
@XmlType(propOrder={"name", "type", "valuesUrl", "custom", "select", "condition"})
public class AuditTrailAttribute {

	// attribute name exposed to API consumer (can be different from the attribute db name)
	protected final String attrName;

    // attribute type
	protected final String attrType;

	// Cayenne ObjAttribute that represents attribute in the audit trail model
	protected final ObjAttribute objAttribute;

	// true for custom attributes
	protected final boolean isCustomAttr;

	// attribute feature flags
	 @XmlTransient
	 public static final int FILTERING_ATTRIBUTE = 1;
	 // These flags are bits to be OR-ed together. SUMMARY_DISPLAY_AND_FILTERING_ATTRIBUTE (3)
	 // equals FILTERING_ATTRIBUTE | SUMMARY_DISPLAY_ATTRIBUTE.
	 @XmlTransient
	 public static final int SUMMARY_DISPLAY_ATTRIBUTE = 2;
	 @XmlTransient
	 public static final int SUMMARY_DISPLAY_AND_FILTERING_ATTRIBUTE = 3;
	 @XmlTransient
	 public static final int DETAILS_DISPLAY_ATTRIBUTE = 4;


    // attribute characteristics
    protected final int attrFeatures;

    // does values available (used mostly for "/values" endpoint)
    protected final boolean getValuesAvailable;

    // user can pass custom condition provider
    protected final ICustomConditionProvider conditionProvider;

    // in some cases we need to provide custom processing for the value
    protected final ICustomValueProcessor customValueProcessor;

    // Attribute DataTypes
	public static final String STRING_TYPE = "String";
	// The is*Type checks compare against these strings with equals, so they must stay identical to
	// what detectAttributeType returns.
	public static final String BINARY_TYPE = "Binary";
	public static final String INTEGER_TYPE = "Integer";
	public static final String FLOAT_TYPE = "Float";
	public static final String TIMESTAMP_TYPE = "Timestamp";
	public static final String DATE_TYPE = "Date";
	public static final String TIME_TYPE = "Time";
	public static final String BOOLEAN_TYPE = "Boolean";

	/**
	 * Default constructor used only by JAXB to instantiate the object to
	 * include it as a real attribute in the JSON
	 */
	public AuditTrailAttribute() {

		this.attrType = "";
		this.attrName = "";
		this.attrFeatures = 0;
		this.objAttribute = null;
		this.isCustomAttr = false;
		this.getValuesAvailable = false;
		this.customValueProcessor = null;
		// A provider is set even here, so conditionProvider is never null whichever constructor is
		// used.
		this.conditionProvider = new DefaultConditionProvider();
	}

	/**
	 * Convenience constructor used for standard audit trail fields
	 *
	 * Uses a default condition provider, not a custom attribute; values are
	 * available only for detailed-view attributes
	 *
	 * @param attrNameIn name of the attribute.
	 * @param attr  ObjAttribute that represents attribute in the audit trail model
	 * @param attributeFeatures = filtering, display, or both.
	 */
	public AuditTrailAttribute(String attrNameIn, ObjAttribute attr, int attributeFeatures)  {
		// Values become available only when the DETAILS_DISPLAY_ATTRIBUTE bit is set. For example,
		// features 3 gives false and features 4 gives true.
		this(
				attrNameIn,
				attr,
				attributeFeatures,
				false,   // custom attribute
				null,    // detect attribute type
				(attributeFeatures & DETAILS_DISPLAY_ATTRIBUTE) != 0, // available only for standard 'detailed-view' attributes
				new DefaultConditionProvider(),
				null
		);
	}
	/**
	 * Constructor
	 *
	 * @param attrNameIn name of the attribute.
	 * @param attr  ObjAttribute that represents attribute in the audit trail model
	 * @param attributeFeatures = filtering, display, or both.
	 * @param isCustomAttrIn is used as a flag indicating a custom attribute.
	 * @param attrTypeIn is an overidden attribute type if we do not want to use
	 * the one derived from the database.
	 * @param getValuesAvailableIn is used to determine if we store the values for the condition
	 *        endpoint.. We store only the unique occurrences. It is also used to determine
	 *        which attributes are available for searching.
	 * @param customConditionProviderIn is a provider of generated sql condition fragments.
	 * @param customValueProcessorIn - if some custom value processing is needed for this attribute
	 *
	 */
	public AuditTrailAttribute(String attrNameIn, ObjAttribute attr, int attributeFeatures, boolean isCustomAttrIn,
						String attrTypeIn, boolean getValuesAvailableIn, ICustomConditionProvider customConditionProviderIn,
						ICustomValueProcessor customValueProcessorIn)  {

		// Checked before any assignment because type detection and the table-name getters both
		// dereference the ObjAttribute.
		if (attr == null) {
			throw new NullPointerException("Error initializing ObjAttribute for attribute '" + attrNameIn +". The ObjAttribute is null");
		}

		this.attrName = attrNameIn;
		this.objAttribute = attr;
		this.isCustomAttr = isCustomAttrIn;
		this.attrFeatures = attributeFeatures;
		// A null provider falls back to the default, so callers may pass null.
		this.conditionProvider = customConditionProviderIn == null ? new DefaultConditionProvider() : customConditionProviderIn;
		this.customValueProcessor = customValueProcessorIn;
		this.getValuesAvailable = getValuesAvailableIn;

		// An explicit type takes precedence over the database type. Detection must run after
		// objAttribute is assigned, because it reads it.
		if (attrTypeIn != null) {
			this.attrType = attrTypeIn;
		} else {
			this.attrType = detectAttributeType();
		}
	}

	/**
	 * @return the name of the underlying DB table for the attribute
	 */
	public @XmlTransient final String getTableName() {

		return ((ObjEntity) objAttribute.getEntity()).getDbEntityName();
	}

	/**
	 * @return the name of the underlying DB attribute
	 */
	public @XmlTransient final String getDbAttributeName() {

		return objAttribute.getDbAttributeName();
	}

	/**
	 * @return the attribute name exposed to the API consumer
	 */
	@XmlElement
	public final String getName() {

		return attrName;
	}

	/**
	 * @return the attribute type
	 */
	@XmlElement
	public final String getType() {

		return attrType;
	}

	public @XmlTransient boolean isNumericType() {

		// attrType is null when detection met an unknown JDBC type. In that case every type check
		// returns false, and conditions bind the value as VARCHAR.
		if (attrType == null) {
			return false;
		}

		return attrType.equals(INTEGER_TYPE) || attrType.equals(FLOAT_TYPE);
	}


	public  boolean isTimestampType() {

		if (attrType == null) {
			return false;
		}

		return attrType.equals(TIMESTAMP_TYPE);

	}

	public boolean isBinaryType() {

		if (attrType == null) {
			return false;
		}

		return attrType.equals(AuditTrailAttribute.BINARY_TYPE);

	}


	/**
	 * @return true if the attribute is a custom attribute, false otherwise
	 */
	@XmlElement
	public final boolean isCustom() {

		return isCustomAttr;
	}

	/**
	 * @return true if the attribute is used for selection i.e. should
	 * appear when doing the select=??? call
	 */
	@XmlElement
	public final boolean getSelect() {

		// Either display bit makes the attribute selectable. Features 1 (filtering only) gives
		// false.
		return (attrFeatures & SUMMARY_DISPLAY_ATTRIBUTE) != 0 || (attrFeatures & DETAILS_DISPLAY_ATTRIBUTE) != 0;
	}

	/**
	 * @return true if the attribute is used for filtering
	 */
	@XmlElement
	public final boolean getCondition() {
		return (attrFeatures & FILTERING_ATTRIBUTE) != 0;
	}


	/**
	 * @return true if, and only if, the attribute values are available for
	 * condition drop down/autocompletion
	 */
	public @XmlTransient boolean getValuesAvailable() {

		return this.getValuesAvailable;
	}


	/**
	 * @return the url to obtain possible values for the attribute (if any)
	 */
	@XmlElement(name = "url")
	public String getValuesUrl() {

		if(this.getValuesAvailable() ){
			return "/api/reports/audit/values/" + getName();
		}else {
			return null;
		}
	}

	/**
	 * @return the fully qualified field name (db table + db attribute name).
	 */
	public final @XmlTransient String getQualifiedName() {
		// Inserted unquoted into the generated SQL as "table.column".
		return getTableName() + "." + getDbAttributeName();
	}


	/**
	 *
	 * @return detected datatype for the attribute
	 */
	private String detectAttributeType() {

		   // Maps a java.sql.Types code to one of the type strings above. BIT counts as Integer
		   // while BOOLEAN stays Boolean, and CLOB and ARRAY fall under Binary.
		   int fieldTypeHint = this.objAttribute.getDbAttribute().getType();
		   String type = null;
		   switch (fieldTypeHint) {
		   case java.sql.Types.NVARCHAR:
		   case java.sql.Types.LONGVARCHAR:
		   case java.sql.Types.VARCHAR:
		   case java.sql.Types.CHAR:
			   type = STRING_TYPE;
			   break;
		   case java.sql.Types.BOOLEAN:
			   type =  BOOLEAN_TYPE;
			break;

		   case java.sql.Types.BIT:
		   case java.sql.Types.TINYINT:
		   case java.sql.Types.INTEGER:
		   case java.sql.Types.BIGINT:
		   case java.sql.Types.SMALLINT:
			   type = INTEGER_TYPE;
			   break;
		   case java.sql.Types.FLOAT:
		   case java.sql.Types.DOUBLE:
		   case java.sql.Types.DECIMAL:
		   case java.sql.Types.REAL:
		   case java.sql.Types.NUMERIC:
			   type = FLOAT_TYPE;
			   break;
		   case java.sql.Types.BINARY:
		   case java.sql.Types.VARBINARY:
		   case java.sql.Types.LONGVARBINARY:
		   case java.sql.Types.ARRAY:
		   case java.sql.Types.BLOB:
		   case java.sql.Types.CLOB:
			   type = BINARY_TYPE;
			   break;
		   case java.sql.Types.TIMESTAMP:
			   type = TIMESTAMP_TYPE;
			   break;
		   case java.sql.Types.DATE:
			   type = DATE_TYPE;
			   break;
		   case java.sql.Types.TIME:
			   type = TIME_TYPE;
			   break;
		   default:
			   // Unknown codes are only traced, and the returned type is null.
			   Trace.error("Unknown type field: "+ fieldTypeHint + " for " + getQualifiedName());
			   break;		   
		   }
		   return type;
	   }
}
