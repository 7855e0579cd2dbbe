/*
 * Holds the HTTP method and URI of a request as two strings, with JAXB element order method then
 * uri. It has a no-arg constructor and plain getters and setters.
 */
package com.fenlefen.api.reports.audit.model;

import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"method", "uri"})
@Summary("HTTP summary")
public class SummaryDetails implements Serializable  {
    private static final long serialVersionUID = -992198855211050275L;
    
    @XmlElement
    @Summary("The HTTP method")
    @SampleValue("GET")    
    private String method;
    
    @XmlElement
    @Summary("The HTTP URI")
    @SampleValue("http://localhost:8080/users")    
    private String uri;

    public SummaryDetails() {
    }

 // Neither argument is checked, so null or empty strings are stored as they are.
 public SummaryDetails(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

    
  

}
