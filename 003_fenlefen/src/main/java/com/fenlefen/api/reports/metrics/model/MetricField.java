package com.fenlefen.api.reports.metrics.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * MetricField POJO
 * 
 * This class represents a common set of characteristics for this application to
 * store and represent a metric type and its aggregate name.
 */

@XmlRootElement
@XmlType(propOrder = { "metricType", "aggregateName" })
public class MetricField {
	@XmlElement
	String metricType;
	@XmlElement
	String aggregateName;

	// Used by JAXB, which binds through the annotated fields. The accessors are package-private.
	public MetricField() {
	}

	public MetricField(String metricType, String aggregateName) {
		this.metricType = metricType;
		this.aggregateName = aggregateName;
	}

	String getMetricType() {
		return metricType;
	}

	void setMetricType(String metricType) {
		this.metricType = metricType;
	}

	String getAggregateName() {
		return aggregateName;
	}

	void setAggregateName(String aggregateName) {
		this.aggregateName = aggregateName;
	}
}
