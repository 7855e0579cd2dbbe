package com.fenlefen.alert;

import com.fenlefen.common.xml.XMLUtils;
import com.fenlefen.statistics.Metrics;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.rmi.server.UID;

/**
 * Encapsulates the notion of an Alert. This class should be extended by classes with more
 * domain specific semantics in order to enable filtering of important message via the UI
 * or programmatically.
 *
 */
public class AlertMessage extends AlertEntry implements Metrics {
    /** Severities used to group alert messages. */
    public static final int ERROR = 1;
    /**
     * Any level other than ERROR or WARN is serialized as INFO.
     */
    public static final int WARN = 2;
    public static final int INFO = 3;

    private int level;
    private long timestamp;
    private String sourceID;
    private String id;
    private String msgID;
    private String message;
    private String clientIP;

    public AlertMessage(String sourceID, long timestamp, int level, String messageID, String message, String ip) {
        super(sourceID, timestamp, level, messageID, message, ip, null, null);
        init(sourceID, timestamp, level, message);
        this.msgID = messageID;
        this.clientIP = ip;
    }
    
    /**
     * Creates an alert message instance for the sourceID with the given level for the message.
     * @param sourceID Source identification.
     * @param type How important is this message.
     * @param message Text of the alert.
     */
    public AlertMessage(String sourceID, int type, String message) {
        super(sourceID, System.currentTimeMillis(), type, null, message, null, null, null);
        // The timestamp is taken at construction. messageID and clientIP stay null and are left
        // out of serialize.
        init(sourceID, System.currentTimeMillis(), type, message);
    }

    private void init(String sourceID, long timestamp, int level, String message) {
        this.timestamp = timestamp;
        this.level = level;
        this.message = message;
        
        // A null source is stored as "ANON", so getSourceId never returns null.
        if (sourceID == null) sourceID = "ANON";
        this.sourceID = sourceID;
        
        // A fresh UID per message becomes its id attribute.
        id = new UID().toString();
    }

    public String getId() { return id;}
    
    public String getSourceId() { return sourceID; }
    
    public long getTimestamp() { return timestamp; }
    
    public String getMessageID() { return msgID; }
    
    public int getAlertLevel() { return level; }
    
    public String getAlertMessage() { return message; }
    
    public String getClientIP() { return clientIP; }

    /**
     * Writes one self-closing XML element named after the concrete class, e.g.
     * <SlaBreachAlertMessage id="..." sourceID="..." timestamp="..." level="WARN" message="..."
     * />. Flushes the stream but does not close it.
     */
    @Override
    public final void serialize(OutputStream os) {
        PrintWriter p = new PrintWriter(os);
        p.print("<");
        p.print(getClass().getSimpleName());
        p.print(" id=\"");
        p.print(id);
        p.print("\" sourceID=\"");
        p.print(XMLUtils.escape(sourceID));
        p.print("\" timestamp=\"");
        p.print(timestamp);
        
        p.print("\" level=\"");
        switch (level) {
            case ERROR:
                p.print("ERROR");
                break;
            case WARN:
                p.print("WARN");
                break;
            default:
                p.print("INFO");
                break;
        }
        
        // Null optional fields are omitted. Each attribute begins by closing the quote of the one
        // before it, and the final line closes the last one.
        if (msgID!=null) {
            p.print("\" messageID=\"");
            p.print(XMLUtils.escape(msgID));
        }

        if (clientIP != null) {
            p.print("\" clientIP=\"");
            p.print(XMLUtils.escape(clientIP));
        }

        if (message != null) {
            p.print("\" message=\"");
            p.print(XMLUtils.escape(message));
        }

        p.println("\" />");
        p.flush();
    }
}
