/*
 * Holds a topology group's id and name, fixed at construction, and the gateways added to it; the
 * annotations give its XML form in id, name, gateways order.
 */
package com.fenlefen.api.servicemanager.model.confio;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A group of the topology with the gateways it holds.
 */
@XmlRootElement
@XmlType(propOrder = {"id", "name", "gateways"})
public class Group {
    @XmlElement
    private String id;
    @XmlElement
    private String name;
    @XmlElement
    private Collection<Gateway> gateways = new ArrayList<Gateway>();

    public Group(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // Returns the live list, so a caller's changes alter the group.
    public Collection<Gateway> getGateways() {
        return gateways;
    }

    public void addGateway(Gateway gateway) {
        gateways.add(gateway);
    }
}
