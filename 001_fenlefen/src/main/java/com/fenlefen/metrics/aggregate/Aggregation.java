/*
 * Pairs an aggregated TimeWindow with the epoch-millisecond time at which its aggregation was
 * completed, laid out for JAXB field access in the order timeWindow, then completedTimestamp.
 */
package com.fenlefen.metrics.aggregate;

import com.fenlefen.metrics.eventlog.reader.TimeWindow;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"timeWindow", "completedTimestamp"})
public class Aggregation {
	
	@XmlElement
	private TimeWindow timeWindow;
	@XmlElement
	private long completedTimestamp;
	
	// JAXB needs this no-argument constructor to build instances when unmarshalling.
	public Aggregation(){		
	}
	
	public Aggregation(TimeWindow tw){
		this.timeWindow = tw;
	}
		
	public TimeWindow getTimeWindow() {
		return timeWindow;
	}

	public void setTimeWindow(TimeWindow tw) {
		this.timeWindow = tw;
	}
	
	// InstanceAggregations.complete sets this from System.currentTimeMillis; until then it stays
	// 0.
	public void setCompletedTimestamp(long completedTimestamp) {
		this.completedTimestamp = completedTimestamp;
	}
	
	public long getCompletedTimestamp() {
		return completedTimestamp;
	}

}
