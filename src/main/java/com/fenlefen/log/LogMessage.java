/*
 * Builds one log entry for a message at a filter: the constructor takes the level, message ID and
 * filter name and type from the message and its processor and stamps the time, while text,
 * category and payload come only from setters; loggers read it through LogMsg.
 */
package com.fenlefen.log;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;

/**
 * The log point of a message at a filter of a policy. It takes the message's ID, the filter's
 * name and type and the time it is made; the setters change them. The policy name is not kept.
 */
public class LogMessage implements LogMsg
{
    private final int level;
    private String messageID;
    private String logText;
    private String filterName;
    private String filterType;
    private String category;
    private byte[] payload;
    /**
     * Milliseconds since the epoch, taken when the entry is made; setTimeStamp replaces it.
     */
    private long timeStamp = System.currentTimeMillis();

    public LogMessage(int level, Message m, MessageProcessor proc, String circuitName)
    {
        this.level = level;
        // With no message, or a message without an ID base, messageID stays null.
        if (m != null && m.getIDBase() != null)
            messageID = m.getIDBase().toString();
        // Without a processor or filter, filterName and filterType stay null until their setters
        // are called.
        Filter f = proc == null ? null : proc.getFilter();
        if (f != null)
        {
            filterName = f.getName();
            // The type comes from the filter's entity type name; a filter with no entity falls
            // back to its own simple class name.
            filterType = f.getEntity() != null ? f.getEntity().getType().getName() : f.getClass().getSimpleName();
        }
    }

    public int getLevel()
    {
        return level;
    }

    public String getMessageID()
    {
        return messageID;
    }

    public String getLogText()
    {
        return logText;
    }

    public void setLogText(String logText)
    {
        this.logText = logText;
    }

    public String getFilterName()
    {
        return filterName;
    }

    public void setFilterName(String filterName)
    {
        this.filterName = filterName;
    }

    public String getFilterType()
    {
        return filterType;
    }

    public void setFilterType(String filterType)
    {
        this.filterType = filterType;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public void setPayload(byte[] payload)
    {
        this.payload = payload;
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }
}
