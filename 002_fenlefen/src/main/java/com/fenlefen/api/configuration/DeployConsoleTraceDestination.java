package com.fenlefen.api.configuration;

import com.fenlefen.api.configuration.model.TraceData;
import com.fenlefen.api.configuration.model.TraceRecord;
import com.fenlefen.trace.AbstractTraceDestination;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * The class decides what will get traced onto the console on the UI. 
 */
public class DeployConsoleTraceDestination extends AbstractTraceDestination
{

    /**
     * Default cap on kept records when the "remoteTraceLimit" system property is unset; the
     * property is read again on every write, so a change applies to the next call.
     */
    private String REMOTE_TRACE_LIMIT_DEFAULT = "1000";
    private char LF = 10; //Line Feed
    private char CR = 13; //Carriage Return
    private char TAB = 9; //Horizontal Tab
    private char SPACE = 32; //Spacebar
    private char DEL = 127; //Delete
    private ArrayDeque<TraceRecord> trace;

    private int errorCount = 0;

    /**
     * ID of the thread that built this destination; write keeps messages from this thread only.
     */
    private long threadId;

    /**
     * Constructor
     */
    public DeployConsoleTraceDestination()
    {
        super();

        trace = new ArrayDeque<TraceRecord>();
        threadId = getCurrentThreadId();
    }

    /**
     * Get current thread ID
     * @return long id for the thread
     */
    private long getCurrentThreadId()
    {
        return Thread.currentThread().getId();
    }

    /**
     * Get the trace items that need to be sent to the interface
     */
    public synchronized TraceData getTrace()
    {
        // The deque is copied to an array under the lock, so later writes do not change the
        // returned snapshot.
        return new TraceData(trace.toArray(new TraceRecord[0]));
    }

    /**
     * Get number of errors that came in on the trace
     */
    public synchronized int getErrorCount()
    {
        return errorCount;
    }

    public synchronized void write(int traceLevel, long date, String message)
    {
        if (isNotDeployThread())
        {
            return; // Ignore traces from other threads
        }

        int traceLimit = Integer.parseInt(
            System.getProperty("remoteTraceLimit", REMOTE_TRACE_LIMIT_DEFAULT)
        );

        // When full, the oldest record with level 5 or 6 is evicted; if none exists, nothing is
        // removed and the new message is dropped below.
        if (trace.size() == traceLimit)
        {
            TraceRecord removeMe = null;
            for (TraceRecord tr : trace)
            {
                // Found a record to remove
                if (null != tr && (
                        tr.getLevel() == 5 || tr.getLevel() == 6
                    )
                )
                {
                    removeMe = tr;
                    break;
                }
            }

            if (null != removeMe)
            {
                trace.remove(removeMe);
            }
        }

        if (trace.size() < traceLimit)
        {
            // Only the low 8 bits of traceLevel are kept, e.g. 0x102 gives level 2.
            int level = traceLevel & 255;

            // Levels 2 and 0 count as errors, but only when the record is actually added.
            if (level == 2 || level == 0)
            {
                errorCount++;
            }

            StringBuilder sb = new StringBuilder();
            // Input is cut to 65536 chars before escaping, so the stored text can be longer than
            // that.
            int count = message.length() > 65536 ? 65536 : message.length();
            for (int i = 0; i < count; i++)
            {
                char c = message.charAt(i);

                if (isPrintable(c))
                {
                    sb.append(c);
                }
                else
                {
                    // Non-printable chars become '%' plus unpadded lowercase hex, e.g. char 27
                    // becomes "%1b" and char 7 becomes "%7".
                    sb.append("%" + Integer.toHexString((int)c));
                }
            }

            trace.addLast(
                new TraceRecord(date, level, sb.toString())
            );
        }
    }

    /**
     * Should ignore this trace thread?
     * Current thread doesn't match the thread that created this destination
     * @return boolean
     */
    private boolean isNotDeployThread()
    {
        long currentThreadId = getCurrentThreadId();

        return this.threadId != currentThreadId;
    }

    /**
     * Is this character printable?
     * Check ASCII tables for character flags
     * @param c
     * @return boolean
     */
    private boolean isPrintable(char c)
    {
        // Keeps tab, LF, CR and codes 32 to 126; DEL and all non-ASCII chars are escaped.
        return c == this.TAB || (c == this.LF || c == this.CR) ||
                (c >= this.SPACE && c < this.DEL);
    }

}
