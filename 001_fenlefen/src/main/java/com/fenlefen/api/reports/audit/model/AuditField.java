/*
 * Describes one audit-trail field as a Serializable bean with public fields. It holds the field's
 * name and type, a URL for listing its possible values, and flags for custom, selectable, usable
 * in a condition, timestamp and binary. Summary and SampleValue annotations attach a description
 * and an example to each field.
 */
package com.fenlefen.api.reports.audit.model;

import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import java.io.Serializable;

@Summary("Audit field to be used in the audit [Query](Query.html) and [Condition](Condition.html)")
public class AuditField implements Serializable {
    private static final long serialVersionUID = -3275071368184969674L;

    @SampleValue("HOST")
    @Summary("Attribute name.")
    public String name;

    @SampleValue("String")
    @Summary("Attribute type.")
    public String type;

    @Summary("URL with which to retrieve a list of possible values.")
    @SampleValue("/api/reports/audit/values/HOST")
    public String valuesUrl;

    @Summary("Indicates that the field is a custom field.")
    @SampleValue("false")
    public boolean custom;

    @Summary("Indicates that the field can be used in select.")
    @SampleValue("true")
    public boolean select;

    @Summary("Indicates that the field can be used in a condition.")
    @SampleValue("true")
    public boolean condition;

    @Summary("Indicates that the field is a timestamp.")
    @SampleValue("false")
    public boolean timestampType;

    @Summary("Indicates that the field is binary.")
    @SampleValue("false")
    public boolean binaryType;

    /**
     * Leaves the name, type and URL null and every flag false.
     */
    public AuditField() {
    }

    /**
     * Parameters map to fields in order: url goes to valuesUrl, timestamp to timestampType and
     * binary to binaryType.
     */
    public AuditField(String name,
                      String type,
                      String url,
                      boolean custom,
                      boolean select,
                      boolean condition,
                      boolean timestamp,
                      boolean binary) {
        this.name = name;
        this.type = type;
        this.valuesUrl = url;
        this.custom = custom;
        this.select = select;
        this.condition = condition;
        this.timestampType = timestamp;
        this.binaryType = binary;
    }
}
