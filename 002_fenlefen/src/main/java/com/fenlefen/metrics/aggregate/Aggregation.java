package com.fenlefen.metrics.aggregate;

import com.fenlefen.metrics.eventlog.reader.TimeWindow;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * 
 * Represents an Aggregation result.  This class is
 * persisted by the InstanceAggregations class, which keeps track of the last period
 * of time that aggregation completed for. It is the point from which
 * to start aggregating for this dependent when new database inserts are
 * made. For example, if you are aggregating 1 min data into
 * 15 min, if the APIM service goes down for several hours
 * facilitates knowing what data needs to be aggregated when
 * it comes back up. 
 * 
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "timeWindow", "completedTimestamp" })
public class Aggregation {
    @XmlElement
    private TimeWindow timeWindow;
    @XmlElement
    private long completedTimestamp;

    // No-arg constructor needed so the record can be rebuilt when read back from disk.
    public Aggregation() {
    }

    public Aggregation(TimeWindow tw) {
        this.timeWindow = tw;
    }

    // The window held here is the last 'to' window aggregated; catch-up resumes from the window
    // after it.
    public TimeWindow getTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(TimeWindow tw) {
        this.timeWindow = tw;
    }

    public void setCompletedTimestamp(long completedTimestamp) {
        this.completedTimestamp = completedTimestamp;
    }

    public long getCompletedTimestamp() {
        return completedTimestamp;
    }
}
