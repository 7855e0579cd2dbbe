/*
 * Describes one event log file by the group id, service id and log creation time read from its
 * header, so that files from the same source can be ordered by time. create() first checks the
 * file name, then opens the file with EventLogParser only long enough to read the header event.
 * Two instances are equal when group id, service id and start time all match. compareTo accepts
 * only instances with the same group and service id and orders them by start time.
 */
package com.fenlefen.metrics.eventlog.reader;

import com.fenlefen.metrics.eventlog.Utils;
import com.fenlefen.metrics.eventlog.events.Event;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.Date;

public class FileInfo implements Comparable<FileInfo> {
    public File file;
    public String groupId;
    /**
     * Filled from the header's serviceId field, not from the file name.
     */
    public String gatewayId;
    public Date startTime;

    private String id;
    private String compareId;

    public static FileInfo create(File file) throws Exception {

        Trace.debug("Processing file: " + file.getAbsolutePath());

        // Check the file name
        if (!isValidEventLogFilename(file)) {
            // A null result means the name does not look like an event log, so callers must check
            // for null.
            return null;
        }

        // Only the header event at the start of the file is read.
        EventLogParser eventLogParser = new EventLogParser();

        try {
            eventLogParser.begin(file);

            Event header = eventLogParser.getHeaderEvent();
            if (header == null) {
                // Reached when the file is empty or does not start with a JSON object, because
                // begin() then leaves the header unset.
                throw new RuntimeException("Error: event log header could not be retrieved");
            }

            Trace.debug("Header: " + header);

            // Get the event log creation time.
            String logCreationTimeStr = header.getStringEventField("logCreationTime");
            Date logCreationTime = Utils.fromDateString(logCreationTimeStr);

            return new FileInfo(header.getStringEventField("groupId"), header.getStringEventField("serviceId"), logCreationTime, file);
        } finally {
            // Runs on success and on every exception, so the file is released even when its header
            // is rejected.
            eventLogParser.close();
        }

    }

    @Override
    public String toString() {
        return "FileInfo [file=" + file + ", groupId=" + groupId + ", gatewayId=" + gatewayId + ", startTime=" + startTime + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileInfo)) {
            return false;
        }
        FileInfo rhs = (FileInfo) o;
        return id.equals(rhs.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int compareTo(FileInfo o) {
        if (!compareId.equals(o.compareId)) {
            // Files from different sources cannot be ordered, so sorting a mixed list throws here.
            throw new RuntimeException("Cannot compare. Group ids and/or gateway ids do not match: " + this + " != " + o);
        }

        // Compare the times
        long lhs = startTime.getTime();
        long rhs = o.startTime.getTime();

        // The explicit comparisons avoid casting a long difference to int, which could overflow.
        if (lhs < rhs) {
            return -1;
        } else if (lhs > rhs) {
            return 1;
        } else {
            return 0;
        }
    }

    private FileInfo(String groupId, String gatewayId, Date startTime, File file) {
        this.groupId = groupId;
        this.gatewayId = gatewayId;
        this.startTime = startTime;
        this.file = file;

        // This is what we use to compare between members of the FileInfo
        // class.
        compareId = groupId + gatewayId;

        // This makes the object unique for it's context - to be used in
        // a hash map.
        id = groupId + gatewayId + startTime.getTime();
    }

    private FileInfo() {
    }

    private static boolean isValidEventLogFilename(File file) {
        if (file.isDirectory()) {
            Trace.debug("Is a directory. Ignoring");
            return false;
        }

        String name = file.getName();
        if (!name.endsWith(".log")) {
            Trace.debug("does not contain .log extension. Ignoring");
            return false;
        }

        // Strips the four-character ".log" suffix. For example, a_b_c.log becomes a_b_c and splits
        // into three parts, which passes. Because split drops trailing empty strings, a_b_.log
        // yields only two parts and is rejected.
        name = name.substring(0, name.length() - 4);
        String[] parts = name.split("_");

        // Only the number of parts is checked here. The group and service ids come from the
        // header, not from these parts.
        if (parts.length < 3) {
            Trace.debug("Not enough parts. Format is: group-id_instance-id_timestamp.log");
            return false;
        }

        return true;
    }
}
