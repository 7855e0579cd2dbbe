/*
 * Pairs the HTTP summary of an audit message (its method and URI) with a list of header rows, each
 * row a map from string keys to string values. JAXB reads and writes the public fields directly,
 * in the order details then headers.
 */
package com.fenlefen.api.reports.audit.model;

import com.fenlefen.api.annotations.md.SampleClass;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"details", "headers"})
@Summary("Message Details.")
public class MessageDetails {

    @XmlElement
    @Summary("The summary details")
    @SampleClass(value = SummaryDetails.class, isArray = false)
    public SummaryDetails details;

    // The sample shows each map holding a userName entry and an ID entry.
    @XmlElement
    @Summary("The headers")
    @SampleValue("[" +
    		"{userName:\"foo1\",ID:123}," +
    		"{userName:\"foo2\",ID:124}," +
    		"{userName:\"\"foo2\"\",ID:125}]")
    public List<Map<String,String>> headers;    

    public MessageDetails() {
    }

 // Stores both references as given, without checking for null.
 public MessageDetails(SummaryDetails details, List<Map<String,String>> headers) {
        this.details = details;
       	this.headers = headers;
    }
 
    public void setDetails(SummaryDetails details) {
    	this.details = details;
    }
    
    public void setHeaders(List<Map<String,String>> headers) {
    	this.headers = headers;
    }

    public List<Map<String,String>> getHeaders() {
		return headers;
	}


    public SummaryDetails getDetails() {
        return details;
    }

}
