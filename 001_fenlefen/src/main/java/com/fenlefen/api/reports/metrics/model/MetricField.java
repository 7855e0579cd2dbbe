/*
 * Pairs a metric type name with its aggregate name, as in numMessages and totalNumMessages,
 * written by JAXB in that element order.
 */
package com.fenlefen.api.reports.metrics.model;

import com.fenlefen.api.annotations.md.DescriptionMarkdown;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder={"metricType","aggregateName"})
@Summary("Queryable metric type information")
@DescriptionMarkdown("_MetricField.md")
public class MetricField implements Serializable {

	private static final long serialVersionUID = 538058834700643955L;

	// The annotated fields are package-private, and so are both setters, so outside this package
	// values can only be set through the two-argument constructor.
	@XmlElement
	@Summary("The metric type name")
	@SampleValue("numMessages")
	String metricType;

	@XmlElement
	@Summary("The metric aggregate name")
	@SampleValue("totalNumMessages")
	String aggregateName;
	
	// JAXB uses this no-arg constructor when unmarshalling.
	public MetricField() {}
	
	public MetricField(String metricType,String aggregateName) {
		this.metricType = metricType;
		this.aggregateName = aggregateName;
	}

	public String getMetricType() {
		return metricType;
	}
	
	void setMetricType(String metricType) {
		this.metricType = metricType;
	}
	
	public String getAggregateName() {
		return aggregateName;
	}
	
	void setAggregateName(String aggregateName) {
		this.aggregateName = aggregateName;
	}	
}
