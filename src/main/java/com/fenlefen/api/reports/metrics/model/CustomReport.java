/*
 * Serializable report definition that JAXB writes as id, name, type and levels, in the order set
 * by propOrder. Its Summary, SampleValue and SampleList annotations are kept at runtime for the
 * API documentation.
 */
package com.fenlefen.api.reports.metrics.model;

import com.fenlefen.api.annotations.md.SampleList;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A custom metrics report: the metric group type it reports on and its drill-down levels,
 * stored by CustomReportCache.
 */
@XmlRootElement
@XmlType(propOrder={"id", "name", "type", "levels"})
@Summary("Analytics custom report definition.")
public class CustomReport implements Serializable {

	// A fixed serialVersionUID keeps serialized copies written earlier readable after compatible
	// field changes. Changing this value makes those copies fail to deserialize.
	private static final long serialVersionUID = -2301412457934611847L;

	@XmlElement
	@Summary("The report identifier.  Automatically assigned.")
	@SampleValue("api-services-clients-of")
	private String id;

	@XmlElement
	@Summary("The report name.")
	@SampleValue("API Services")
	private String name;

	@XmlElement
	@Summary("The metric group type of the report, one of: SystemOverview, Service, Client, ServiceUsagePerClient, ServiceUsagePerMethod, RemoteHost, or InboundProtocol")
	@SampleValue("Service")
	private String type;

	// Starts as an empty list, so a new report returns a list rather than null. setLevels still
	// stores whatever it is given, null included.
	@XmlElement
	@Summary("The report levels, the first one is shown first.")
	@SampleList
	private List<Level> levels = new ArrayList<Level>();

	// JAXB needs this no-argument constructor to create instances. All fields start null except
	// levels.
	public CustomReport() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<Level> getLevels() {
		return levels;
	}

	public void setLevels(List<Level> levels) {
		this.levels = levels;
	}
}
