/*
 * Holds a method string and a URI string, both written to XML with method first. Both constructors
 * and all setters store values without any check.
 */
package com.fenlefen.api.reports.audit.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "method", "uri"})
public class SummaryDetails {
    @XmlElement
    private String method;
    @XmlElement
    private String uri;

    public SummaryDetails() {}

    public SummaryDetails(String method, String uri) {
    	this.method = method;
    	this.uri = uri;
    }

    public String getMethod() {
    	return method;
    }

    public void setMethod(String m) {
    	this.method = m;
    }

    public String getUri() {
    	return uri;
    }

    public void setUri(String u) {
    	this.uri = u;
    }    
}
