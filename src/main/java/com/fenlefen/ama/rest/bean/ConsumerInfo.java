/*
 * Copies the state of one broker subscription into a read-only bean for the REST answers. build
 * reads the subscription's connection context, consumer info and counters, and the destination's
 * name and type, once, so later changes in the broker do not show in it. There are no setters: the
 * fields are filled only by build, and a bean made with the public constructor keeps nulls and
 * zeros.
 */
package com.fenlefen.ama.rest.bean;

import com.fenlefen.api.annotations.md.Summary;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.broker.region.Subscription;

/**
 * Snapshot of one consumer of a destination, taken when built.
 */
@Summary("Embedded ActiveMQ consumer")
@XmlRootElement(name = "consumer")
public class ConsumerInfo {

    public ConsumerInfo() {
    }

    /**
     * Null when the subscription has no consumer or no connection behind it.
     */
    public static ConsumerInfo build(Destination dest, Subscription sub) {
        // The context is read first, as clientId and connectionId come from it, and a subscription
        // without one is not reported.
        ConnectionContext context = sub.getContext();
        // Both null checks come before any field is read, so a caller gets either a filled bean or
        // null and must skip null when listing consumers.
        if (context == null || sub.getConsumerInfo() == null)
            return null;
        ConsumerInfo info = new ConsumerInfo();
        info.clientId = context.getClientId();
        // The connection id may be absent from a context, so it becomes null here instead of
        // failing in toString.
        info.connectionId = context.getConnectionId() != null ? context.getConnectionId().toString() : null;
        // getConsumerInfo returns the broker's own ActiveMQ ConsumerInfo, not this class; only its
        // consumer id is taken.
        info.consumerId = sub.getConsumerInfo().getConsumerId().toString();
        info.destinationName = dest.getActiveMQDestination().getPhysicalName();
        // The type string comes from the destination itself, so a temporary queue gives TempQueue.
        info.destinationType = dest.getActiveMQDestination().getDestinationTypeAsString();
        info.selector = sub.getSelector();
        info.pendingQueueSize = sub.getPendingQueueSize();
        info.dispatchedQueueSize = sub.getDispatchedQueueSize();
        // The counters are longs and the queue sizes ints, as the subscription gives them; a
        // consumer given ten messages that acknowledged seven shows 10 and 7.
        info.enqueueCounter = sub.getEnqueueCounter();
        info.dequeueCounter = sub.getDequeueCounter();
        return info;
    }

    @Summary("Client id of the consumer's connection")
    private String clientId;
    @Summary("Connection id")
    private String connectionId;
    @Summary("Consumer id")
    private String consumerId;
    @Summary("Destination name")
    private String destinationName;
    @Summary("Destination type: Queue, Topic, TempQueue, TempTopic")
    private String destinationType;
    @Summary("JMS selector")
    private String selector;
    @Summary("Number of messages waiting for dispatch")
    private int pendingQueueSize;
    @Summary("Number of messages dispatched and not acknowledged")
    private int dispatchedQueueSize;
    @Summary("Number of messages given to the consumer")
    private long enqueueCounter;
    @Summary("Number of messages acknowledged by the consumer")
    private long dequeueCounter;

    public String getClientId() {
        return clientId;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public String getDestinationType() {
        return destinationType;
    }

    public String getSelector() {
        return selector;
    }

    public int getPendingQueueSize() {
        return pendingQueueSize;
    }

    public int getDispatchedQueueSize() {
        return dispatchedQueueSize;
    }

    public long getEnqueueCounter() {
        return enqueueCounter;
    }

    public long getDequeueCounter() {
        return dequeueCounter;
    }
}
