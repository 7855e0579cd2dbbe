/*
 * Keeps, per service id, the last completed Aggregation plus a separately set last-updated
 * timestamp, serialized through JAXB annotations or as JSON via JSONOnDisk. Callers record a
 * finished window with complete, which stamps and stores it, and later ask
 * getLastAgggregatedTimeWindowForInstance where that service left off.
 */
package com.fenlefen.metrics.aggregate;

import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.metrics.eventlog.reader.TimeWindow;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"lastUpdatedTimestamp", "instanceAggregations"})
public class InstanceAggregations implements Cloneable {
	@XmlElement
	private long lastUpdatedTimestamp;
	
	@XmlElement
	private Map<String, Aggregation> instanceAggregations = new HashMap<String, Aggregation>();
	
	public InstanceAggregations() {};
	
	public long getLastUpdatedTimestamp() {
		return lastUpdatedTimestamp;
	}

	public void setLastUpdatedTimestamp(long timestamp) {
		this.lastUpdatedTimestamp = timestamp;
	}
	
	// Returns the live map, so changes made through it alter this object.
	public Map<String, Aggregation> getInstanceAggregations() {
		return instanceAggregations;
	}

	public void setInstanceAggregations(Map<String, Aggregation> ca) {
		this.instanceAggregations = ca;
	}
	
	// Falls back to Object.toString when JSON serialization throws IOException, so that exception
	// does not reach the caller.
	public String toString(){
		JSONOnDisk<InstanceAggregations> writer = new JSONOnDisk<InstanceAggregations>();
		try {
			return writer.asString(this);
		} catch (IOException e){
			return super.toString();
		}
	}
	
	// Overwrites the argument's completion time and replaces any earlier entry for the same
	// service id.
	public void complete(String serviceId, Aggregation aggregation) {
		aggregation.setCompletedTimestamp(System.currentTimeMillis());
		instanceAggregations.put(serviceId, aggregation);
	}
		
	// Returns null both when the service has no entry and when its stored aggregation has a null
	// window.
	public TimeWindow getLastAgggregatedTimeWindowForInstance(String serviceId){
		Aggregation aggregation = instanceAggregations.get(serviceId);
		if (aggregation == null){
			return null;
		}
		return aggregation.getTimeWindow();
	}
	

}
