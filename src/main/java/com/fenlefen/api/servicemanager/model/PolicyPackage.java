/*
 * JAXB bean for a policy package. It is created with a fixed id, given its other fields through
 * setters, and its parameters are added one at a time. Parameters are written after the other
 * fields, in propOrder order.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A policy package offered to service template steps: a bound circuit of a solution pack, its id
 * being "<pack id>:<bound circuit key>", with the parameters it requires.
 */
@XmlRootElement
@XmlType(propOrder = {"id", "name", "description", "location", "parameters"})
public class PolicyPackage {
    @XmlElement
    private String id;
    @XmlElement
    private String name;
    @XmlElement
    private String description;
    @XmlElement
    private String location;
    // Starts as an empty list, so addParameter works on a new package. Duplicates are kept, since
    // an ArrayList does no uniqueness check.
    @XmlElement
    private Collection<PolicyPackageParameter> parameters = new ArrayList<PolicyPackageParameter>();

    // The id is set only here and has no setter, so it cannot change after creation.
    public PolicyPackage(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    // Returns the live collection, so anything added through it changes this package.
    public Collection<PolicyPackageParameter> getParameters() {
        return parameters;
    }

    public void addParameter(PolicyPackageParameter parameter) {
        parameters.add(parameter);
    }
}
