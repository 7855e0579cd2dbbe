package com.fenlefen.api.servicemanager.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An input of a policy package: its name, its Java type and the selector that gives its value.
 */
@XmlRootElement
@XmlType(propOrder = {"name", "type", "value"})
public class PolicyPackageParameter {
    @XmlElement
    private String name;
    @XmlElement
    private String type;
    @XmlElement
    private String value;

    public PolicyPackageParameter() {
    }

    public PolicyPackageParameter(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
