/*
 * Serializable JAXB bean that pairs the HTTP summary details of a message with its list of
 * headers. JAXB reads and writes the fields directly, and the details element comes before the
 * headers element.
 */
package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.api.annotations.md.SampleClass;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.api.reports.audit.model.SummaryDetails;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder={"details", "headers"})
@Summary(value="Message details")
public class MessageDetails implements Serializable {
	
	// A fixed id keeps Java serialization compatible as long as the field layout stays the same.
	private static final long serialVersionUID = -418492286605909066L;

	@XmlElement
	@Summary(value="The HTTP summary details about the message.")
	@SampleClass(SummaryDetails.class)	
	public SummaryDetails details;
	
	// Each item of the list is its own string-to-string map.
	@XmlElement
	@Summary(value="A list of HTTP headers.")
	public List<Map<String, String>> headers;

	// JAXB needs a no-argument constructor to create instances when unmarshalling.
	public MessageDetails(){}
	
	// Stores the given references as they are, so later changes to the caller's list show up here.
	public MessageDetails(SummaryDetails details, List<Map<String, String>> headers) {
		this.details = details;
		this.headers = headers;
	}
	
	public void setDetails(SummaryDetails details) {
		this.details = details;
	}

	public void setHeaders(List<Map<String, String>> headers) {
		this.headers = headers;
	}

	public List<Map<String, String>> getHeaders() {
		return this.headers;
	}
	
	public SummaryDetails getDetails() {
		return this.details;
	}
}
