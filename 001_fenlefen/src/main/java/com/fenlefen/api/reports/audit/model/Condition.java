/*
 * Holds one audit-trail comparison as three strings, a field name, an operation code and a value,
 * with JAXB element order name, operation, value. The constructor and setters upper-case the name
 * and operation, so QueryBuilder's checks against codes like "GTEQ" and its map lookups by name
 * work whatever case the caller used. The value keeps its case.
 */
package com.fenlefen.api.reports.audit.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"name", "operation", "value"})
@Summary("Audit trail query condition.")
@Description("The audit trail query condition is conditional logic where a field is compared to a value.  " +
        "The __operation__ are comparison operators and are defined as:\n\n" +
        "*    LT: Less than\n" +
        "*    GT: Greater than\n" +
        "*    LTEQ: Less than or equal to\n" +
        "*    GTEQ: Greater than or equal to\n" +
        "*    EQ: Equal\n" +
        "*    NEQ: Not equal\n" +
        "*    CONTAINS: Contains\n" +
        "*    NCONTAINS: Does not contain\n" +
        "*    BEGINS: Begins with\n" +
        "*    ENDS: Ends with\n")
public class Condition implements Serializable {
    private static final long serialVersionUID = 8317351003556911640L;

    @XmlElement
    @Summary("The field name")
    @SampleValue("LASTTEXT")
    private String name;

    @XmlElement
    @Summary("The field comparison operator.")
    @SampleValue("GTEQ")
    private String operation;

    @XmlElement
    @Summary("The value to compare.")
    @SampleValue("Connected")
    private String value;

    // Leaves all three fields null.
    public Condition() {
    }

    // A null name or operation throws NullPointerException from toUpperCase; a null value is
    // accepted.
    public Condition(String name,
                     String operation,
                     String value) {
        this.name = name.toUpperCase();
        this.operation = operation.toUpperCase();
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name.toUpperCase();
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation.toUpperCase();
    }

    public String getValue() {
        return value;
    }

    // Stored without any case change, so comparisons built from it keep the caller's case.
    public void setValue(String value) {
        this.value = value;

    }

}
