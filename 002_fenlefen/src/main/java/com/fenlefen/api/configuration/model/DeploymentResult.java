package com.fenlefen.api.configuration.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element for the XML document that stores the deployment result of an archive.
 */
@XmlRootElement
@XmlType(propOrder = {"status", "errorCount", "failureReason", "traceData", "archiveId"})
public class DeploymentResult
{
	/** Status (true/false)*/
	@XmlElement
	private boolean status;
	
	/** Error Count */  
	@XmlElement
	private int errorCount;
	
	/** Failure Reason */   
	@XmlElement
	private String failureReason;
	
	/** TraceData */ 
	@XmlElement
	private TraceData traceData;
	
	/** Archive Id */ 
	@XmlElement
	private String archiveId;

	/**
	 * Default Constructor
	 */
	public DeploymentResult()
	{
	}

	/**
	 * Constructor
	 */
	public DeploymentResult(int errorCount, String failureReason, boolean status, TraceData traceData, String archiveId)
	{
		// Parameter order here differs from the element order in propOrder; only propOrder sets
		// the XML order.
		this.errorCount = errorCount;
		this.failureReason  = failureReason;
		this.status = status;
		// The given TraceData is kept by reference, so changes the caller makes later show up in
		// the result.
		this.traceData = traceData;
		this.archiveId = archiveId;
	}

	/**
	 * Gets the errorCount during Deployment
	 * @return - Returns the errorCount
	 */
	public int getErrorCount()
	{
		return errorCount;
	}

	/**
	 * Sets the errorCount
	 * @param errorCount - Error Count
	 */
	public void setErrorCount(int errorCount)
	{
		this.errorCount = errorCount;
	}

	/**
	 * Gets the failure reason
	 * @return - Returns the failure reason
	 */
	public String getFailureReason()
	{
		return failureReason;
	}

	/**
	 * Sets the failure reason
	 * @param failureReason - Failure Reason
	 */
	public void setFailureReason(String failureReason)
	{
		this.failureReason = failureReason;
	}

	/**
	 * Status (true/false)
	 * @return - Status
	 */
	public boolean getStatus()
	{
		return status;
	}

	/**
	 * Set Status (true / false)
	 * @param status - Status
	 */
	public void setStatus(boolean status)
	{
		this.status=status;
	}

	/**
	 * Get trace data object
	 * @return - Trace Data
	 */
	public TraceData getTraceData()
	{
		return traceData;
	}

	/**
	 * Set trace data object
	 * @param traceData - tracData
	 */
	public void setTraceData(TraceData traceData)
	{
		this.traceData = traceData;
	}

	/**
	 * Get the archive id
	 * @return - Archive Id
	 */
	public String getArchiveId()
	{
		return archiveId;
	}

	/**
	 * Sets the archive id
	 * @param archiveId - Archive Id
	 */
	public void setArchiveId(String archiveId)
	{
		this.archiveId = archiveId;
	}
}
