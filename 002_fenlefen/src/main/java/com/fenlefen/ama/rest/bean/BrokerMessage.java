/*
 * Carries one broker message as a serializable bean: its type, size, payload, a string-valued
 * property map and the standard JMS header fields. The property map and the header fields are
 * linked both ways. setJMSProperties copies recognized header keys out of the map into the typed
 * fields. findProperty falls back from the map to those fields when a key is absent. Values passed
 * in as objects are converted with toString before they are stored.
 */
package com.fenlefen.ama.rest.bean;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.HashMap;
import java.util.Map;

@Summary("Embedded ActiveMQ message")
@Description("Embedded ActiveMQ message description")
@XmlRootElement
public class BrokerMessage {
    
    public enum BrokerMessageType {
        TEXT,
        BINARY
    }
    
    public BrokerMessage() {
    }
    
    /**
     * Text convenience constructor: marks the message as TEXT and stores the string as its data,
     * leaving size and every header field at its default (0, false or null).
     */
    public BrokerMessage(String textMessage) {
        this();
        setMessageType(BrokerMessageType.TEXT);
        setMessageData(textMessage);
    }

    @Summary("Message type: TEXT, BINARY")
    private BrokerMessageType messageType;

    @Summary("Message size")
    private long messageSize;

    @Summary("Message content")
    private Object messageData;

    @Summary("Map containing message properties")
    private Map<String, String> JMSProperties;

    @Summary("JMS Message ID value")
    private String JMSMessageID;

    @Summary("JMS Correlation ID value")
    private String JMSCorrelationID;

    @Summary("JMS Delivery Mode value")
    private int JMSDeliveryMode;

    @Summary("JMS Expiration date value")
    private long JMSExpiration;

    @Summary("JMS Priority value")
    private int JMSPriority;

    @Summary("JMS Redelivered value")
    private boolean JMSRedelivered;

    @Summary("JMS Timestamp value")
    private long JMSTimestamp;

    @Summary("JMS Type value")
    private String JMSType;

    @Summary("JMS Reply To value")
    private String JMSReplyTo;

    /**
     * Returns the property map itself, not a copy, widened to a wildcard value type; null when no
     * properties are set.
     */
    public Map<String, ?> jmsPropertiesToObjectProperties() {
        return JMSProperties;
    }

    /**
     * A null argument clears the properties; otherwise a new HashMap replaces the old one, so
     * earlier entries are dropped rather than merged.
     */
    public void setJmsPropertiesFromObjectProperties(Map<String, ?> properties) {
        if (properties == null) {
            this.JMSProperties = null;
        } else {
            this.JMSProperties = new HashMap<>();
            for (Map.Entry<String, ?> e : properties.entrySet()) {
                String key = e.getKey();
                // Null and empty keys are skipped and a null value becomes an empty string, so
                // {"a": 3, "b": null} yields {"a": "3", "b": ""}.
                if (key != null && !key.isEmpty()) {
                    Object value = e.getValue();
                    this.JMSProperties.put(key, value != null ? value.toString() : "");
                }
            }
        }
    }

    /**
     * Adds or overwrites one property, creating the map on first use; a null or empty name is
     * ignored, and unlike the bulk setter a null value is stored as null rather than as an empty
     * string.
     */
    public void addJMSProperty(String name, Object value) {
        if (name == null || name.isEmpty()) {
            return;
        }
        if (this.JMSProperties == null) {
            this.JMSProperties = new HashMap<>();
        }
        this.JMSProperties.put(name, value != null ? value.toString() : null);
    }

    public BrokerMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(BrokerMessageType messageType) {
        this.messageType = messageType;
    }

    public long getMessageSize() {
        return messageSize;
    }

    public void setMessageSize(long messageSize) {
        this.messageSize = messageSize;
    }

    public Object getMessageData() {
        return messageData;
    }

    public void setMessageData(Object messageData) {
        this.messageData = messageData;
    }

    public Map<String, String> getJMSProperties() {
        return JMSProperties;
    }

    /**
     * Checks the property map first, then the typed header fields, turning numbers and booleans
     * into strings (JMSPriority 4 gives "4"). A map entry wins over the field of the same name.
     * When no map exists, the result is null even for header keys; unknown keys also give null.
     */
    public String findProperty(String key) {
        if (this.JMSProperties == null) {
            return null;
        }
        if (this.JMSProperties.containsKey(key)) {
            return this.JMSProperties.get(key);
        }
        if ("JMSCorrelationID".equals(key)) {
            return getJMSCorrelationID();
        }
        if ("JMSMessageID".equals(key)) {
            return getJMSMessageID();
        }
        if ("JMSDeliveryMode".equals(key)) {
            return Integer.toString(getJMSDeliveryMode());
        }
        if ("JMSExpiration".equals(key)) {
            return Long.toString(getJMSExpiration());
        }
        if ("JMSPriority".equals(key)) {
            return Integer.toString(getJMSPriority());
        }
        if ("JMSRedelivered".equals(key)) {
            return Boolean.toString(getJMSRedelivered());
        }
        if ("JMSReplyTo".equals(key)) {
            return getJMSReplyTo();
        }
        if ("JMSTimestamp".equals(key)) {
            return Long.toString(getJMSTimestamp());
        }
        if ("JMSType".equals(key)) {
            return getJMSType();
        }
        return null;
    }

    public void setJMSProperties(Map<String, String> properties) {
        // The caller's map is kept by reference, not copied, so its later changes show through
        // here and the removals below alter it.
        this.JMSProperties = properties;
        if (properties != null && !properties.isEmpty()) {
            // Null and empty keys are removed only when the map is a HashMap or a subclass of it;
            // other map types are left as they are.
            if (properties instanceof HashMap) {
                properties.remove("");
                properties.remove(null);
            }
            // Each recognized header key present in the map is copied into its typed field, and
            // absent keys leave the current values. JMSMessageID and JMSTimestamp are not read
            // from the map.
            String value = properties.get("JMSCorrelationID");
            if (value != null) {
                setJMSCorrelationID(value);
            }
            value = properties.get("JMSDeliveryMode");
            if (value != null) {
                // An unparsable number such as "high" is ignored, and the previous delivery mode
                // stays.
                try {
                    setJMSDeliveryMode(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            value = properties.get("JMSExpiration");
            if (value != null) {
                try {
                    setJMSExpiration(Long.parseLong(value));
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            value = properties.get("JMSPriority");
            if (value != null) {
                try {
                    setJMSPriority(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            value = properties.get("JMSRedelivered");
            if (value != null) {
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // text sets the flag to false.
                setJMSRedelivered((Boolean.parseBoolean(value)));
            }
            value = properties.get("JMSReplyTo");
            if (value != null) {
                setJMSReplyTo(value);
            }
            value = properties.get("JMSType");
            if (value != null) {
                setJMSType(value);
            }
        }
    }

    public String getJMSCorrelationID() {
        return JMSCorrelationID;
    }

    public int getJMSDeliveryMode() {
        return JMSDeliveryMode;
    }

    public long getJMSExpiration() {
        return JMSExpiration;
    }

    public String getJMSMessageID() {
        return JMSMessageID;
    }

    public int getJMSPriority() {
        return JMSPriority;
    }

    public boolean getJMSRedelivered() {
        return JMSRedelivered;
    }

    public String getJMSReplyTo() {
        return JMSReplyTo;
    }

    public long getJMSTimestamp() {
        return JMSTimestamp;
    }

    public String getJMSType() {
        return JMSType;
    }

    public void setJMSTimestamp(long jMSTimestamp) {
        JMSTimestamp = jMSTimestamp;
    }

    public void setJMSCorrelationID(String jMSCorrelationID) {
        JMSCorrelationID = jMSCorrelationID;
    }

    public void setJMSDeliveryMode(int jMSDeliveryMode) {
        JMSDeliveryMode = jMSDeliveryMode;
    }

    public void setJMSExpiration(long jMSExpiration) {
        JMSExpiration = jMSExpiration;
    }

    public void setJMSMessageID(String jMSMessageID) {
        JMSMessageID = jMSMessageID;
    }

    public void setJMSPriority(int jMSPriority) {
        JMSPriority = jMSPriority;
    }

    public void setJMSRedelivered(boolean jMSRedelivered) {
        JMSRedelivered = jMSRedelivered;
    }

    public void setJMSReplyTo(String jMSReplyTo) {
        JMSReplyTo = jMSReplyTo;
    }

    public void setJMSType(String jMSType) {
        JMSType = jMSType;
    }

}
