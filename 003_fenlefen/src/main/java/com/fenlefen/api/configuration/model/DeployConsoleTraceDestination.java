/*
 * Keeps trace output in memory as a bounded queue of TraceRecord entries and counts error-level
 * writes, so getTrace can return a snapshot as TraceData. All three public methods are
 * synchronized on the instance, so the queue and the counter change under one lock.
 */
package com.fenlefen.api.configuration.model;

import com.fenlefen.trace.AbstractTraceDestination;

import java.util.ArrayDeque;
import java.util.Iterator;

public class DeployConsoleTraceDestination extends AbstractTraceDestination {

    private String REMOTE_TRACE_LIMIT_DEFAULT = "1000";
    private char LF = '\n';
    private char CR = '\r';
    private char TAB = '\t';
    private char SPACE = ' ';
    private char DEL = (char) 0x7f;

    private ArrayDeque<TraceRecord> trace;
    private int errorCount = 0;


    public DeployConsoleTraceDestination() {
        this.trace = new ArrayDeque<>();
    }

    public synchronized TraceData getTrace() {
        return new TraceData(this.trace.toArray(new TraceRecord[0]));
    }

    public synchronized int getErrorCount() {
        return this.errorCount;
    }

    @Override
    public synchronized void write(int flags, long date, String text) {

        // The limit is read from the remoteTraceLimit system property on every write and defaults
        // to 1000; a non-numeric value makes parseInt throw out of write.
        int traceLimit = Integer.parseInt(System.getProperty("remoteTraceLimit", this.REMOTE_TRACE_LIMIT_DEFAULT));

        // when the limit is reached, drop the oldest record at level 5 or 6
        if (this.trace.size() == traceLimit) {
            for (Iterator<TraceRecord> it = this.trace.iterator(); it.hasNext(); ) {
                TraceRecord tr = it.next();
                if (null == tr)
                    continue;
                if (tr.getLevel() != 5 && tr.getLevel() != 6)
                    continue;
                // The loop breaks right after this removal, so the iterator is never advanced
                // after the deque changes.
                this.trace.remove(tr);
                break;
            }
        }

        // if no record could be dropped, the new record is discarded
        if (this.trace.size() < traceLimit) {
            // Only the low byte of flags is the level: flags 0x0102 gives level 2, which counts as
            // an error.
            int level = flags & 0xff;

            if (level == 2 || level == 0) {
                ++this.errorCount;
            }

            StringBuilder message = new StringBuilder();
            // At most 65536 input characters are kept, but escaping can make the stored message
            // longer.
            int length = text.length() > 65536 ? 65536 : text.length();

            for (int i = 0; i < length; i++) {
                char c = text.charAt(i);
                if (isPrintable(c)) {
                    message.append(c);
                } else {
                    // The hex is not padded: ESC (0x1b) becomes %1b and BEL (0x07) becomes %7.
                    message.append("%" + Integer.toHexString(c));
                }
            }
            this.trace.addLast(new TraceRecord(date, level, message.toString()));
        }
    }

    private boolean isPrintable(char c) {
        return c == TAB || c == LF || c == CR ||
                (c >= SPACE && c < DEL);
    }
}
