/*
 * A bean describing one broker message for the REST answers, serialised as a message element; it
 * carries only the id, type, size and time, never the body.
 */
package com.fenlefen.ama.rest.bean;

import com.fenlefen.api.annotations.md.Summary;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Short description of one message held by the broker.
 */
@Summary("Embedded ActiveMQ message")
@XmlRootElement(name = "message")
public class MessageInfo {

    /**
     * Needed by XML and JSON binding, which create the bean and then call the setters.
     */
    public MessageInfo() {
    }

    /**
     * Takes the values as given, with no check: a 12-byte text message sent at 1000 ms gives size
     * 12 and timestamp 1000.
     */
    public MessageInfo(String messageId, String messageType, int size, long timestamp) {
        this.messageId = messageId;
        this.messageType = messageType;
        this.size = size;
        this.timestamp = timestamp;
    }

    @Summary("Message id")
    private String messageId;
    @Summary("Message type: text or binary")
    private String messageType;
    @Summary("Message size (in Bytes)")
    private int size;
    @Summary("Message timestamp (ms since the epoch)")
    private long timestamp;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
