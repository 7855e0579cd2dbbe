/*
 * Holds one level of a custom report definition as a JAXB-mapped bean, written in the propOrder
 * sequence: type, chart, top, metrics, groupBy, additionalFields, hiddenFields, conditionGroups.
 * The list fields start empty. Setters store the caller's list itself, so later changes the caller
 * makes to that list show in the level.
 */
package com.fenlefen.api.reports.metrics.model;

import com.fenlefen.api.annotations.md.SampleClass;
import com.fenlefen.api.annotations.md.SampleList;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.api.reports.audit.model.ConditionGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder={"type","chart","top","metrics","groupBy","additionalFields","hiddenFields","conditionGroups"})
@Summary("Analytics custom report level definition.")
public class Level implements Serializable {

	private static final long serialVersionUID = -3066516370058286670L;

	@XmlElement
	@Summary("The report level type, one of: SystemOverview, Service, Client, ServiceUsagePerClient, ServiceUsagePerMethod, RemoteHost, or InboundProtocol")
	@SampleValue("ServiceUsagePerClient")
	private String type;

	@XmlElement
	@Summary("The chart type, one of: line")
	@SampleValue("line")
	private String chart;

	// PortalCustomReport and PortalInfoReport never set this, so it stays null in the levels they
	// build.
	@XmlElement
	@Summary("Internal use only.")
	@SampleClass(Top.class)
	private Top top;

	// The builders in this document put ORGANIZATIONNAME, CLIENTNAME, SERVICENAME or METHODNAME
	// here, one or two at a time.
	@XmlElement
	@Summary("The group by fields.")
	@SampleValue("GROUPNAME,INSTANCENAME,CLIENTNAME,SERVICENAME")
	private List<String> groupBy = new ArrayList<String>();

	@XmlElement
	@Summary("Additonal fields to select.")
	@SampleValue("DISPLAYNAME")
	private List<String> additionalFields = new ArrayList<String>();

	@XmlElement
	@Summary("Hidden fields.")
	@SampleValue("CLIENTNAME")
	private List<String> hiddenFields = new ArrayList<String>();

	@XmlElement
	@Summary("A list of visible metrics.")
	@SampleList
	private List<VisibleMetric> metrics = new ArrayList<VisibleMetric>();

	// Kept in insertion order by addConditionGroup; after setConditionGroups(null),
	// addConditionGroup would throw NullPointerException.
	@XmlElement
	@Summary("A list of condition groups.")
	@SampleList
	private List<ConditionGroup> conditionGroups = new ArrayList<ConditionGroup>(); 
	
	// JAXB needs this no-arg constructor to create instances when unmarshalling.
	public Level() {
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setChart(String chart) {
		this.chart = chart;
	}

	public String getChart() {
		return chart;
	}

	public void setTop(Top top) {
		this.top = top;
	}

	public Top getTop() {
		return top;
	}

	// Stores the given list itself rather than a copy; the builders pass freshly created lists
	// they no longer touch.
	public void setGroupBy(List<String> groupBy) {
		this.groupBy = groupBy;
	}

	public List<String> getGroupBy() {
		return groupBy;
	}

	public void setAdditionalFields(List<String> additionalFields) {
		this.additionalFields = additionalFields;
	}

	public List<String> getAdditionalFields() {
		return additionalFields;
	}

	public void setHiddenFields(List<String> hiddenFields) {
		this.hiddenFields = hiddenFields;
	}

	public List<String> getHiddenFields() {
		return hiddenFields;
	}

	public void setMetrics(List<VisibleMetric> metrics) {
		this.metrics = metrics;
	}

	public List<VisibleMetric> getMetrics() {
		return metrics;
	}
	
	public List<ConditionGroup> getConditionGroups() {
		return conditionGroups;
	}

	public void setConditionGroups(List<ConditionGroup> conditionGroups) {
		this.conditionGroups = conditionGroups;
	}

	// Appends to the current list, so groups keep the order in which they were added.
	public void addConditionGroup(ConditionGroup group) {
		conditionGroups.add(group);
	}	
}
