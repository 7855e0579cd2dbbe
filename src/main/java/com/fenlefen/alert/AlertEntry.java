package com.fenlefen.alert;

import java.rmi.server.UID;

/**
 * One alert raised by a policy or by the gateway: its source, time, level (1 error, 2 warning,
 * 3 information), the message it concerns and the text to show.
 */
public class AlertEntry {

    private String id;
    private String sourceId;
    private long timestamp;
    private int level;
    private String messageID;
    private String defaultMessage;
    private String clientIP;
    private String policyName;
    private String filterName;

    public AlertEntry(String sourceId, long timestamp, int level, String messageID, String defaultMessage,
            String clientIP, String policyName, String filterName) {
        this.id = new UID().toString();
        this.sourceId = sourceId;
        this.timestamp = timestamp;
        this.level = level;
        this.messageID = messageID;
        this.defaultMessage = defaultMessage;
        this.clientIP = clientIP;
        this.policyName = policyName;
        this.filterName = filterName;
    }

    public String getId() { return id; }

    public String getSourceId() { return sourceId; }

    public long getTimestamp() { return timestamp; }

    public int getAlertLevel() { return level; }

    public String getMessageID() { return messageID; }

    public String getDefaultMessage() { return defaultMessage; }

    public String getClientIP() { return clientIP; }

    public String getPolicyName() { return policyName; }

    public String getFilterName() { return filterName; }

    /**
     * The kind of alert is the name of its class, as for the XML element an alert serializes to.
     */
    public String getAlertType() { return getClass().getSimpleName(); }
}
