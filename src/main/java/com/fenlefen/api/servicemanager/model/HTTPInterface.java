/*
 * JAXB bean for one listening interface, whose type, address and port are written in that order.
 */
package com.fenlefen.api.servicemanager.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An interface of a transport: "HTTP" or "HTTPS", with its address and port.
 */
@XmlRootElement
@XmlType(propOrder = {"type", "address", "port"})
public class HTTPInterface {
    @XmlElement
    private String type;
    @XmlElement
    private String address;
    // The port is kept as text, so nothing here checks that it is a number or within range.
    @XmlElement
    private String port;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
