package com.fenlefen.api.reports.metrics.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Series POJO
 * 
 * This class represents a single data serie that consists of a name and a
 * colection of values. It is used to represent a single element in the charts
 * section of the API.
 */
@XmlRootElement
@XmlType(propOrder = { "name", "pointInterval", "pointStart", "data" })
public class Series<IntervalType, DataType> {
	// pointInterval and pointStart share the IntervalType parameter.
	@XmlElement
	private String name;
	@XmlElement
	private IntervalType pointInterval;
	@XmlElement
	private IntervalType pointStart;
	@XmlElement
	private List<DataType> data;

	// Used by JAXB. Every field stays null until it is set.
	public Series() {

	}

	// The data list is kept as given, not copied, so later changes to it show in the series.
	public Series(String name, IntervalType pointInterval, IntervalType pointStart, List<DataType> data) {
		this.name = name;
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

	public void setPointInterval(IntervalType interval) {
		this.pointInterval = interval;
	}

	public IntervalType getPointInterval() {
		return pointInterval;
	}

	public void setPointStart(IntervalType start) {
		this.pointStart = start;
	}

	public IntervalType getPointStart() {
		return pointStart;
	}

	public List<DataType> getData() {
		return data;
	}

	public void setData(List<DataType> data) {
		this.data = data;
	}
}
