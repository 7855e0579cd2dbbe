package com.fenlefen.api.configuration.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element for the XML document that is stores the trace records from a deployment
 */
@XmlRootElement
@XmlType(propOrder = "traceRecords")
public class TraceData
{
	/** List of traces */
	@XmlElement
	private TraceRecord[] traceRecords;

	/**
	 * Default Constructor
	 */
	public TraceData()
	{
	}

	/**
	 * Constructor
	 */
	public TraceData(TraceRecord[] traceRecords)
	{
		// The caller's array is kept as is, and getTraceRecords returns that same array, so
		// changes to it are shared.
		this.traceRecords=traceRecords;
	}

	/**
	 * Get the set of trace records
	 * @return - Trace records
	 */
	public TraceRecord[] getTraceRecords()
	{
		return traceRecords;
	}

	/**
	 * Set the trace records
	 * @param traceRecords - Trace records
	 */
	public void setTraceRecords(TraceRecord[] traceRecords)
	{
		this.traceRecords = traceRecords;
	}
}
