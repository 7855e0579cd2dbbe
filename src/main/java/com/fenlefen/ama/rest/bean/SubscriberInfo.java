/*
 * A bean describing one durable topic subscription for the REST answers, serialised as a
 * subscriber element; the full constructor fills every field at once, and the setters let binding
 * fill them one by one.
 */
package com.fenlefen.ama.rest.bean;

import com.fenlefen.api.annotations.md.Summary;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A durable topic subscription: who subscribed, under which name, to which topic.
 */
@Summary("Embedded ActiveMQ durable subscriber")
@XmlRootElement(name = "subscriber")
public class SubscriberInfo {

    /**
     * The no-argument constructor is what binding uses; the fields stay null and false until they
     * are set.
     */
    public SubscriberInfo() {
    }

    /**
     * The client id and subscription name together identify the durable subscription, followed by
     * the topic, the selector and whether a subscriber is connected.
     */
    public SubscriberInfo(String clientId, String subscriberName, String destination, String selector,
            boolean active) {
        this.clientId = clientId;
        this.subscriberName = subscriberName;
        this.destination = destination;
        this.selector = selector;
        this.active = active;
    }

    @Summary("Subscriber client id")
    private String clientId;
    @Summary("Subscription name")
    private String subscriberName;
    @Summary("Subscribed topic")
    private String destination;
    @Summary("Subscription JMS selector")
    private String selector;
    @Summary("Indicates that the subscriber is connected")
    private boolean active;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSubscriberName() {
        return subscriberName;
    }

    public void setSubscriberName(String subscriberName) {
        this.subscriberName = subscriberName;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
