package com.fenlefen.log;

/**
 * A log point of a message passing a filter, as loggers store it.
 */
public interface LogMsg
{
    String getMessageID();

    String getLogText();

    /** 0 failure, 1 success, 2 fatal; other values are plain log entries. */
    int getLevel();

    long getTimeStamp();

    String getFilterName();

    String getFilterType();

    String getCategory();
}
