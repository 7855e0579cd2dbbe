/*
 * Holds, for each service id, the last time window whose aggregation finished, together with when
 * the whole set was last saved, and is read from and written to JSON on disk by
 * MetricsTimeWindowAggregator. The aggregator reads the per-service entry to find where catch-up
 * should start, and records each finished window with complete().
 */
package com.fenlefen.metrics.aggregate;

import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.metrics.eventlog.reader.TimeWindow;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "lastUpdatedTimestamp", "instanceAggregations" })
public class InstanceAggregations implements Cloneable {
    @XmlElement
    private long lastUpdatedTimestamp;
    @XmlElement
    private Map<String, Aggregation> instanceAggregations = new HashMap<>();

    public InstanceAggregations() {
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public void setLastUpdatedTimestamp(long timestamp) {
        this.lastUpdatedTimestamp = timestamp;
    }

    public Map<String, Aggregation> getInstanceAggregations() {
        return instanceAggregations;
    }

    public void setInstanceAggregations(Map<String, Aggregation> instanceAggregations) {
        this.instanceAggregations = instanceAggregations;
    }

    @Override
    public String toString() {
        // The same JSON form that is written to disk is used as the text form; if that
        // serialization throws IOException, the default Object.toString() is returned instead.
        JSONOnDisk<InstanceAggregations> writer = new JSONOnDisk<InstanceAggregations>();

        try {
            return writer.asString(this);
        } catch (IOException e) {
            return super.toString();
        }
    }

    // Stamps the aggregation with the current wall-clock time and replaces any earlier entry for
    // the service, so only the most recently completed window is kept per service.
    public void complete(String serviceId, Aggregation aggregation) {
        aggregation.setCompletedTimestamp(System.currentTimeMillis());
        instanceAggregations.put(serviceId, aggregation);
    }

    public TimeWindow getLastAgggregatedTimeWindowForInstance(String serviceId) {
        Aggregation aggregation = instanceAggregations.get(serviceId);

        // A service with no entry yields null, which the aggregator treats as nothing to catch up
        // on.
        if (aggregation == null)
            return null;

        return aggregation.getTimeWindow();
    }
}
