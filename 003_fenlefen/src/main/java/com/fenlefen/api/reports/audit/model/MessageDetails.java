/*
 * Pairs one SummaryDetails with a list of header maps, written to XML as details then headers.
 * With field access, JAXB reads and writes the public fields directly. The setters and getters
 * give the same fields to other code.
 */
package com.fenlefen.api.reports.audit.model;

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
public class MessageDetails {
  @XmlElement
  public SummaryDetails details;
  @XmlElement
  public List<Map<String, String>> headers;

  public MessageDetails() {
  }

  public MessageDetails(final SummaryDetails details, final List<Map<String, String>> headers) {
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
