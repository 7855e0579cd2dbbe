/*
 * Describes one broker destination as a serializable bean: its name, its type and counters copied
 * from the broker's destination statistics. The statistics constructor takes a one-time snapshot,
 * so the counters do not follow later broker activity unless a new instance is built. Equality and
 * hashing look only at the message count, name and type, so two snapshots that differ only in
 * other counters compare equal.
 */
package com.fenlefen.ama.rest.bean;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.activemq.broker.region.DestinationStatistics;

@Summary("Embedded ActiveMQ destination")
@Description("Embedded ActiveMQ destination description")
@XmlRootElement
public class DestinationInfo {
    
    /**
     * No-argument constructor for binding frameworks; leaves name and type null and every counter
     * at 0.
     */
    public DestinationInfo() {
    }

    /**
     * Reads each counter once through getCount(). destinationStatistics must not be null, and the
     * name and type are stored as given, without checks.
     */
    public DestinationInfo(String queueName, String queueType, DestinationStatistics destinationStatistics) {
        this.destinationName = queueName;
        this.destinationType = queueType;
        this.messageCount = destinationStatistics.getMessages().getCount();
        this.enqueuesCount = destinationStatistics.getEnqueues().getCount();
        this.dequeuesCount = destinationStatistics.getDequeues().getCount();
        this.consumersCount = destinationStatistics.getConsumers().getCount();
        this.producersCount = destinationStatistics.getProducers().getCount();
        this.messagesCachedCount = destinationStatistics.getMessagesCached().getCount();
        this.dispatchedCount = destinationStatistics.getDispatched().getCount();
        this.inflightCount = destinationStatistics.getInflight().getCount();
        this.expiredCount = destinationStatistics.getExpired().getCount();
    }
    
    @Summary("Destination name")
    private String destinationName;
    @Summary("Destination type: Queue, Topic, TempQueue, TempTopic")
    private String destinationType;
    @Summary("Number of message available")
    private long messageCount;
    @Summary("Number of enqueue operations")
    private long enqueuesCount;
    @Summary("Number of dequeue operations")
    private long dequeuesCount;
    @Summary("Number of active consumers")
    private long consumersCount;
    @Summary("Number of active producers")
    private long producersCount;
    @Summary("Number of cached messages")
    private long messagesCachedCount;
    @Summary("Number of dispatch operation")
    private long dispatchedCount;
    @Summary("Number of messages being processed")
    private long inflightCount;
    @Summary("Number of expired messages")
    private long expiredCount;

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String queueName) {
        this.destinationName = queueName;
    }

    public String getDestinationType() {
        return destinationType;
    }

    public void setDestinationType(String queueType) {
        this.destinationType = queueType;
    }

    public long getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(long messageCount) {
        this.messageCount = messageCount;
    }
    
    public long getEnqueuesCount() {
        return enqueuesCount;
    }
    
    public void setEnqueuesCount(long enqueuesCount) {
        this.enqueuesCount = enqueuesCount;
    }
    
    public long getDequeuesCount() {
        return dequeuesCount;
    }
    
    public void setDequeuesCount(long dequeuesCount) {
        this.dequeuesCount = dequeuesCount;
    }
    
    public long getConsumersCount() {
        return consumersCount;
    }
    
    public void setConsumersCount(long consumersCount) {
        this.consumersCount = consumersCount;
    }

    public long getProducersCount() {
        return producersCount;
    }

    public void setProducersCount(long producersCount) {
        this.producersCount = producersCount;
    }
    
    public long getMessagesCachedCount() {
        return messagesCachedCount;
    }
    
    public void setMessagesCachedCount(long messagesCachedCount) {
        this.messagesCachedCount = messagesCachedCount;
    }

    public long getDispatchedCount() {
        return dispatchedCount;
    }
    
    public void setDispatchedCount(long dispatchedCount) {
        this.dispatchedCount = dispatchedCount;
    }

    public long getInflightCount() {
        return inflightCount;
    }
    
    public void setInflightCount(long inflightCount) {
        this.inflightCount = inflightCount;
    }

    public long getExpiredCount() {
        return expiredCount;
    }
    
    public void setExpiredCount(long expiredCount) {
        this.expiredCount = expiredCount;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (messageCount ^ (messageCount >>> 32));
        result = prime * result
                + ((destinationName == null) ? 0 : destinationName.hashCode());
        result = prime * result
                + ((destinationType == null) ? 0 : destinationType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof DestinationInfo))
            return false;
        DestinationInfo other = (DestinationInfo) obj;
        if (messageCount != other.messageCount)
            return false;
        if (destinationName == null) {
            if (other.destinationName != null)
                return false;
        } else if (!destinationName.equals(other.destinationName))
            return false;
        if (destinationType == null) {
            if (other.destinationType != null)
                return false;
        } else if (!destinationType.equals(other.destinationType))
            return false;
        return true;
    }
    
}
