/*
 * A bean of one broker connection for the REST answers, serialised as a connection element; it
 * holds only what its setters were given. The boolean properties use get rather than is accessors,
 * and the list of consumers is held as given, not copied.
 */
package com.fenlefen.ama.rest.bean;

import com.fenlefen.api.annotations.md.Summary;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * State of one client connection of the broker and its consumers.
 */
@Summary("Embedded ActiveMQ connection")
@XmlRootElement(name = "connection")
public class ConnectionInfo {

    /**
     * The no-argument constructor lets XML and JSON binding create the bean before setting its
     * fields.
     */
    public ConnectionInfo() {
    }

    @Summary("Connection id")
    private String connectionId;
    @Summary("Remote address of the client")
    private String remoteAddress;
    @Summary("Indicates that the connection is active")
    private boolean active;
    @Summary("Indicates that the connection is blocked")
    private boolean blocked;
    @Summary("Indicates that the connection is connected")
    private boolean connected;
    @Summary("Indicates that the connection is slow")
    private boolean slow;
    @Summary("Number of messages waiting for dispatch on the connection")
    private int dispatchQueueSize;
    /**
     * Null until setConsumers is called.
     */
    @Summary("Consumers of the connection")
    private List<ConsumerInfo> consumers;

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean getSlow() {
        return slow;
    }

    public void setSlow(boolean slow) {
        this.slow = slow;
    }

    public int getDispatchQueueSize() {
        return dispatchQueueSize;
    }

    public void setDispatchQueueSize(int dispatchQueueSize) {
        this.dispatchQueueSize = dispatchQueueSize;
    }

    public List<ConsumerInfo> getConsumers() {
        return consumers;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show in this bean.
     */
    public void setConsumers(List<ConsumerInfo> consumers) {
        this.consumers = consumers;
    }
}
