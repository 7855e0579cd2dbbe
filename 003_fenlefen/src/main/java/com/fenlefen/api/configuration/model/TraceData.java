/*
 * Wraps an array of trace records as a JAXB root element, each record written as a repeated
 * traceRecords element; DeployConsoleTraceDestination builds one as a snapshot.
 */
package com.fenlefen.api.configuration.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "traceRecords" })
public class TraceData {

  public TraceData() {}

  public TraceData(TraceRecord[] traceRecords) {
    this.traceRecords = traceRecords;
  }

  @XmlElement private TraceRecord[] traceRecords;

  public TraceRecord[] getTraceRecords() {
    return traceRecords;
  }

  public void setTraceRecords(TraceRecord[] traceRecords) {
    this.traceRecords = traceRecords;
  }
}
