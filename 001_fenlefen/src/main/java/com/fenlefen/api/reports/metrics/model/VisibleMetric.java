/*
 * Pairs a metric name with a flag saying whether that metric appears in the summary report, as a
 * serializable JAXB bean.
 */
package com.fenlefen.api.reports.metrics.model;

import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Defines whether or not a metric should be displayed in the metric summary report.
 */
@XmlRootElement
@XmlType(propOrder={"name", "visible"})
@Summary("Defines a visible metric")
public class VisibleMetric implements Serializable{

	private static final long serialVersionUID = 8394933310340365013L;

	@XmlElement
	@Summary("The metric name.")
	@SampleValue("numMessages")
	private String name;

	@XmlElement
	@Summary("Indicates whether or not the field should appear in the summary report.")
	@SampleValue("true")
	private boolean visible;
	
	// Leaves visible false; JAXB uses this constructor, so unmarshalled XML without a visible
	// element yields false.
	public VisibleMetric() {}
	
	// Unlike the no-arg constructor, this marks the metric visible by default.
	public VisibleMetric(String name) {
		this.name = name;
		this.visible = true;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean getVisible() {
		return visible;
	}
}
