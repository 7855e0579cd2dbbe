/*
 * Holds the outcome of a deployment for JAXB XML binding: a success flag, an error count, a
 * failure reason, the collected trace and a bundle identifier. propOrder fixes the XML element
 * order as status, errorCount, failureReason, traceData, bundleId, whatever the order of the field
 * declarations. The no-argument constructor and the setters let JAXB build the object when
 * unmarshalling, and the five-argument constructor sets every field at once.
 */
package com.fenlefen.api.configuration.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"status", "errorCount", "failureReason", "traceData", "bundleId"})
public class DeploymentResult {

  public DeploymentResult() {}

  public DeploymentResult(int errorCount, String failureReason, boolean status, TraceData traceData, String bundleId) {
    this.errorCount = errorCount;
    this.failureReason = failureReason;
    this.status = status;
    this.traceData = traceData;
    this.bundleId = bundleId;
  }

  @XmlElement private boolean status;

  @XmlElement private int errorCount;

  @XmlElement private String failureReason;

  @XmlElement private TraceData traceData;

  @XmlElement private String bundleId;

  public int getErrorCount() {
    return errorCount;
  }

  public void setErrorCount(int errorCount) {
    this.errorCount = errorCount;
  }

  public String getFailureReason() {
    return failureReason;
  }

  public void setFailureReason(String failureReason) {
    this.failureReason = failureReason;
  }

  public boolean getStatus() {
    return status;
  }

  public void setStatus(boolean status) {
    this.status = status;
  }

  public TraceData getTraceData() {
    return traceData;
  }

  public void setTraceData(TraceData traceData) {
    this.traceData = traceData;
  }

  public String getBundleId() {
    return bundleId;
  }

  public void setBundleId(String bundleId) {
    this.bundleId = bundleId;
  }
}
