/*
 * Holds one level of a report definition as a JAXB-bound bean: its type, chart, optional top
 * limit, group-by names, visible metrics and condition groups. The metrics group summary report
 * reads the group-by names as result column keys and keeps a summary metric only when its name
 * matches one of these visible metrics. The three lists start empty, so getters return null only
 * after a setter passes null. The getters hand back the live lists, so changes made by callers
 * alter this level.
 */
package com.fenlefen.api.reports.metrics.model;

import com.fenlefen.api.reports.audit.model.ConditionGroup;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the XML element order; a field added to the class must also be listed here.
 */
@XmlRootElement
@XmlType(propOrder = { "type", "chart", "top", "metrics", "groupBy", "conditionGroups" })
public class Level {
	@XmlElement
	private String type;
	@XmlElement
	private String chart;
	@XmlElement
	private Top top;
	@XmlElement
	private List<String> groupBy = new ArrayList<String>();
	@XmlElement
	private List<VisibleMetric> metrics = new ArrayList<VisibleMetric>();
	@XmlElement
	private List<ConditionGroup> conditionGroups = new ArrayList<ConditionGroup>();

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

	public void setGroupBy(List<String> groupBy) {
		this.groupBy = groupBy;
	}

	public List<String> getGroupBy() {
		return groupBy;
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

	// Appends to whichever list is current, including one handed in through setConditionGroups.
	public void addConditionGroup(ConditionGroup conditionGroup) {
		conditionGroups.add(conditionGroup);
	}
}
