/*
 * Carries one metric time series as evenly spaced values: data[i] belongs to time pointStart + i *
 * pointInterval, in milliseconds. With pointStart 1363737600000 and pointInterval 300000, data[2]
 * falls at 1363738200000. The bean is serializable and JAXB-bound in the given propOrder.
 */
package com.fenlefen.api.reports.metrics.model;

import com.fenlefen.api.annotations.md.SampleJSONValue;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder={"name", "pointInterval", "pointStart", "data"})
@Summary("A metric time series.")
public class Series implements Serializable {

	private static final long serialVersionUID = 2971053524966995209L;

	@XmlElement
	@Summary("The metric type name")
	@SampleValue("numMessages")
	private String name;

	@XmlElement
	@Summary("The amount of time, in milliseconds, between data points")
	@SampleValue("300000")
	private long pointInterval;

	@XmlElement
	@Summary("The time of the first data point in milliseconds")
	@SampleValue("1363737600000")
	private Long pointStart;

	@XmlElement
	@Summary("The a metric measurement at a specific time interval")
	@SampleJSONValue("[0,0,1,0,2,0,3,0,4]")
	private float[] data;
	
	public Series() {}
	
	public Series(String name, long pointInterval) {
		// Starts with 120 zeroed values and pointStart Long.MAX_VALUE rather than null; at a
		// 300000 interval, 120 points span 36000000 ms, which is ten hours.
		this(name, pointInterval, Long.MAX_VALUE, new float[120]);
	}

	 
	public Series(String name, Long pointInterval, Long pointStart, float[] data) {
		this.name = name; 
		// Unboxes into the primitive field, so a null pointInterval throws NullPointerException
		// here, as it does in setPointInterval.
		this.pointInterval = pointInterval; 
		this.pointStart = pointStart;
		this.data = data;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPointInterval(Long pointInterval) {
		this.pointInterval = pointInterval;
	}
	
	public Long getPointInterval() {
		return pointInterval;
	}

	public void setPointStart(Long pointStart) {
		this.pointStart = pointStart;
	}

	public Long getPointStart() {
		return pointStart;
	}

	public float[] getData() {
		// Returns the stored array itself, so writes through it change this series.
		return data;
	}

	public void setData(float[] data) {
		this.data = data;
	}
}
