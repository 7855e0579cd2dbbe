package com.fenlefen.api.servicemanager.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A link of the service manager API: its name, the path below /servicemanager and the HTTP
 * method to use on it.
 */
@XmlRootElement
@XmlType(propOrder = {"name", "uri", "method"})
public class ServiceManagerURI {
    @XmlElement
    private String name;
    @XmlElement
    private String uri;
    @XmlElement
    private String method;

    public ServiceManagerURI() {
    }

    public ServiceManagerURI(String name, String uri, String method) {
        this.name = name;
        this.uri = uri;
        this.method = method;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public String getMethod() {
        return method;
    }
}
