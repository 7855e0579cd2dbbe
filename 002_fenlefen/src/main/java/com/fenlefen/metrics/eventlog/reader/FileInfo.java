/*
 * Turns an event log file on disk into a sortable record of its group, gateway and log creation
 * time. create checks the file name first, then opens the file with an EventLogParser just long
 * enough to read the header event, and builds the instance from three header fields. The private
 * constructor derives two keys from those fields: id drives equals and hashCode, and compareId
 * limits compareTo to files of the same group and gateway, which are then ordered by start time.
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
    public String gatewayId;
    public Date startTime;
    
    private String id;
    private String compareId;

    /**
     * A name that fails the format check gives null rather than an exception, so callers must skip
     * nulls; a missing header or a failed parse does throw.
     */
    public static FileInfo create(File file) throws Exception {
        
        Trace.debug("Processing file: " + file.getAbsolutePath());
        if (!isValidEventLogFilename(file)) {
            return null;
        }
        
        EventLogParser eventLogParser = new EventLogParser();
        
        try {
        
            // begin must run before getHeaderEvent; the finally block closes the parser whether
            // the header read succeeds or throws.
            eventLogParser.begin(file);
            
            Event header = eventLogParser.getHeaderEvent();
            if (header == null) {
                throw new RuntimeException("Error: event log header could not be retrieved");
            }
            Trace.debug("Header: " + header);
            Date logCreationTime = Utils.fromEventDateString(header.getStringEventField("logCreationTime"));
            
            // The header field serviceId is stored as gatewayId.
            return new FileInfo(header.getStringEventField("groupId"),
                    header.getStringEventField("serviceId"),
                    logCreationTime,
                    file);
        
        } finally {
        
            eventLogParser.close();
        
        }
        
    }
    
    @Override
    public String toString() {
        return "FileInfo [file=" + file + ", groupId=" + groupId + ", gatewayId=" + gatewayId
                + ", startTime=" + startTime + "]";
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileInfo)) {
            return false;
        }
        FileInfo rhs = (FileInfo) o;
        return this.id.equals(rhs.id);
    }
    
    @Override
    public int hashCode() {
        return this.id.hashCode();
    }
    
    @Override
    public int compareTo(FileInfo o) {
        // Files are comparable only if they share groupId and gatewayId, so sorting a list that
        // mixes them throws.
        if (!this.compareId.equals(o.compareId)) {
            throw new RuntimeException("Cannot compare. Group ids and/or gateway ids do not match: " + this + " != " + o);
        }
        long lhs = this.startTime.getTime();
        long rhs = o.startTime.getTime();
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
        // Both keys are plain concatenations with no separator; id also appends the start time in
        // epoch milliseconds.
        this.compareId = groupId + gatewayId;
        this.id = groupId + gatewayId + startTime.getTime();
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
        name = name.substring(0, name.length() - 4);
        // Example: "g_i_t.log" strips to "g_i_t" and splits into three parts, so it passes, and
        // extra underscores also pass. String.split drops trailing empty strings, so "g_i_.log"
        // yields two parts and fails.
        String[] parts = name.split("_");
        if (parts.length < 3) {
            Trace.debug("Not enough parts. Format is: group-id_instance-id_timestamp.log");
            return false;
        }
        return true;
        
    }

}
