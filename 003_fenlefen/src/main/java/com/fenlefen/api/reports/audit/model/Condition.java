/*
 * One filter of name, operation and value, written to XML in that order. The constructor and
 * setters upper-case name and operation, so a null name or operation there throws
 * NullPointerException. The value is kept exactly as given.
 */
package com.fenlefen.api.reports.audit.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "name", "operation", "value"})
public class Condition {
    @XmlElement
    private String name;
    @XmlElement
    private String operation;
    @XmlElement
    private String value;

    public Condition() {}

    public Condition(String name, String operation, String value) {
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
    
    public void setValue(String v) {
    	this.value = v;
    }
}
