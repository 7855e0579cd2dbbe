/*
 * Describes a transport type by name and description, with a link for fetching it, written by JAXB
 * in that element order. The name and description can be set only through the constructor.
 */
package com.fenlefen.api.servicemanager.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"name", "description", "getUri"})
public class TransportType {
    @XmlElement
    private String name;

    @XmlElement
    private String description;

    @XmlElement
    private ServiceManagerURI getUri;


    public TransportType(String name, String description, ServiceManagerURI uri) {
        this.name = name;
        this.description = description;
        this.getUri = uri;

    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ServiceManagerURI getGetUri() {
        return getUri;}

    public void setGetUri(ServiceManagerURI getUri) {
        this.getUri = getUri;
    }

}
