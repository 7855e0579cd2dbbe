/*
 * JAXB bean for a transport and its interfaces. Equality and hashing use only the type and the
 * name. Two transports with different interface lists therefore count as the same key in sets and
 * maps.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A transport of the configuration on which services listen: its entity type (e.g. "HTTP") and
 * name, with the interfaces it listens on. Transports are equal by type and name.
 */
@XmlRootElement
@XmlType(propOrder = {"type", "name", "interfaces"})
public class Transport {
    @XmlElement
    private String type;
    @XmlElement
    private String name;
    @XmlElement
    private Collection<HTTPInterface> interfaces = new ArrayList<HTTPInterface>();

    public Transport() {
    }

    public Transport(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Collection<HTTPInterface> getInterfaces() {
        return interfaces;
    }

    public void addInterface(HTTPInterface ifc) {
        interfaces.add(ifc);
    }

    @Override
    public boolean equals(Object other) {
        // String.valueOf turns a null field into "null", so null fields compare without throwing.
        // For example, two transports with a null type and the name "t" are equal.
        return other instanceof Transport && String.valueOf(type).equals(String.valueOf(((Transport) other).type))
                && String.valueOf(name).equals(String.valueOf(((Transport) other).name));
    }

    @Override
    public int hashCode() {
        // Built from the same String.valueOf values as equals, so equal transports get equal
        // hashes. For type "HTTP" and name "a" it is "HTTP".hashCode() * 31 + "a".hashCode().
        return String.valueOf(type).hashCode() * 31 + String.valueOf(name).hashCode();
    }

    @Override
    public String toString() {
        // For type "HTTP" and name "main" this gives HTTP 'main'.
        return type + " '" + name + "'";
    }
}
