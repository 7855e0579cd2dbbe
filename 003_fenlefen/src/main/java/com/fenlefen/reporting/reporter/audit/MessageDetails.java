/*
 * Bundles a message's summary details with its list of header maps for JAXB. Field access means
 * the two public fields themselves are written, details before headers. The no-argument
 * constructor serves unmarshalling and leaves both null, while the getters and setters pass the
 * references through unchanged.
 */
package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.api.reports.audit.model.SummaryDetails;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "details", "headers"})
public class MessageDetails
{
	@XmlElement
	public SummaryDetails details;
	
	@XmlElement
	public List<Map<String,String>> headers;
	
	public MessageDetails()
	{
	}
	
	public MessageDetails(SummaryDetails details, List<Map<String, String>> headers) {
		super();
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
		return headers;
	}

	public SummaryDetails getDetails() {
		return details;
	}
	
	
}
