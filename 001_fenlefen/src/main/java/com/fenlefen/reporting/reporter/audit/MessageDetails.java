/*
 * Serializable holder that pairs a message's summary details with a list of header maps for XML
 * binding. Field access is used (XmlAccessType.FIELD), and details is written before headers as
 * propOrder requires. Because the fields are public, they can be read or set directly as well as
 * through the accessors.
 */
package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.api.annotations.md.SampleClass;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.api.reports.audit.model.SummaryDetails;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "details", "headers" })
@Summary("Message details")
public class MessageDetails implements Serializable {

	private static final long serialVersionUID = -418492286605909066L;

	// No-argument constructor, needed for JAXB unmarshalling; both fields stay null until set.
	public MessageDetails() {
	}

	/**
	 * Constructor
	 * @param details
	 * @param headers
	 */
	public MessageDetails(SummaryDetails details, List<Map<String, String>> headers) {
		super();
		// Stores the given references as they are; changes the caller makes to the header list
		// later show through.
		this.details = details;
		this.headers = headers;
	}

	/**
	 * Set details
	 * @param details
	 */
	public void setDetails(SummaryDetails details) {
		this.details = details;
	}
	
	/**
	 * Set the HTTP headers.
	 * @param headers
	 */
	public void setHeaders(List<Map<String, String>> headers) {
		this.headers = headers;
	}
	
	/**
	 * Get the HTTP header details.
	 * @return
	 */
	public List<Map<String, String>> getHeaders() {
		return headers;
	}
	
	/**
	 * Get the summary details.
	 * @return
	 */
	public SummaryDetails getDetails() {
		return details;
	}
	
	// Each header is a map of strings; the list may hold several maps.
	@XmlElement
	@Summary("The HTTP summary details about the message.")
	@SampleClass(SummaryDetails.class)
	public SummaryDetails details;
	
	@XmlElement
	@Summary("A list of HTTP headers.")
	public List<Map<String, String>> headers;
	
}
