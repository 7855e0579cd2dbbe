/*
 * A JAXB bean wrapping a single nullable Integer, serialized under the default root name top with
 * one top element holding a value such as 5.
 */
package com.fenlefen.api.reports.metrics.model;

import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder={"top"})
@Summary("Top")
public class Top {
	
	@XmlElement
	@Summary("Top value")
	@SampleValue("5")
	private Integer top;

	public void setTop(Integer top) {
		this.top = top;
	} 
	
	public Integer getTop() {
		return top;
	} 
}
