/*
 * Wraps one nullable Integer limit as its own XML element, used as the top setting of a report
 * Level.
 */
package com.fenlefen.api.reports.metrics.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = "top")
public class Top {
	@XmlElement
	private Integer top;

	public void setTop(Integer top) {
		this.top = top;
	}

	public Integer getTop() {
		return top;
	}
}
