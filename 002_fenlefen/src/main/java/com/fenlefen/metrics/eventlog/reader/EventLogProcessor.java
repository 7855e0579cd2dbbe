package com.fenlefen.metrics.eventlog.reader;

import com.fenlefen.metrics.eventlog.Utils;
import com.fenlefen.metrics.eventlog.events.Event;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.List;

/**
 * Processes new event logs files as they appear in the eventlogs directory.
 */
public class EventLogProcessor {
    
    /**
     * Constructor
     * 
     * @param eventsDir the name of the events directory to read
     * @param eventConsumer the implementation of {@link EventConsumer} for processing the new log files
     */
    public EventLogProcessor(File eventsDir, EventConsumer eventConsumer) {
        
        this.eventsDir = eventsDir;
        this.eventConsumer = eventConsumer;

        stop = false;
    }

    /**
     * Signal the process() method to exit at the earliest possible opportunity
     */
    public void stop() {
        // stop is checked only between time windows; a window already in progress is finished.
        stop = true;
    }

    /**
     * Processes the files in the events directory, oldest time window first, until they are all processed
     * or stop() is called.
     */
    public void process() throws Exception {
        if (eventsDir == null) {
            Trace.error("The events directory has not been configued.");
            return;
        } else if (!eventsDir.exists()) {
            Trace.debug("The events directory does not exist (yet). Will try again later.");
            return;
        }

        Directory dir = new Directory(eventsDir);
        // Each pass takes the oldest window across all gateways. The window is removed even if
        // processing failed, so a failing window is not retried.
        for (List<FileInfo> fileList = dir.getOldest(); !fileList.isEmpty() && !stop; fileList = dir.getOldest()) {
            try {
                process(fileList);
            } catch (Exception ex) {
                Trace.error("Failed to log events to database", ex);
            }
            // All files of a window come from one gateway's list, so the first file's ID
            // identifies that gateway.
            dir.removeOldest(fileList.get(0).gatewayId);
        }
    }

    //
    // Implementation
    //
    private void process(List<FileInfo> fileList) throws Exception {
        if (Trace.isDebugEnabled()) {
            Trace.debug("Got files to process: ");
            for (FileInfo fi : fileList) {
                Trace.debug("    " + fi);
            }
        }

        // One EventWindow spans all files of the time window. It is created on the first event, so
        // a window without events never calls start or end.
        EventWindow eventWindow = null;
        boolean started = false;
        try {
            for (FileInfo fi : fileList) {
            
                // The parser for each file is closed even when a consumer call throws.
                try (EventLogParser evp = new EventLogParser()) {
                    // Feed header and data into processors
                    evp.begin(fi.file);
                    for (Event event = evp.next(); event != null; event = evp.next()) {
                        // If the eventWindow is null, we have gotten the first event.
                        // Use that to start a new eventWindow transaction.
                        if (eventWindow == null) {
                            eventWindow = new EventWindow();
                            // The header of the first file that has events describes the whole window.
                            Event headerEvent = evp.getHeaderEvent();
                            eventWindow.domainId = headerEvent.getStringEventField("domainId");
                            eventWindow.groupId = headerEvent.getStringEventField("groupId");
                            eventWindow.groupName = headerEvent.getStringEventField("groupName");
                            eventWindow.hostname = headerEvent.getStringEventField("hostname");
                            eventWindow.serviceId = headerEvent.getStringEventField("serviceId");
                            eventWindow.serviceName = headerEvent.getStringEventField("serviceName");

                            // The start time comes from the file's start time through TimeWindow, not
                            // from any event.
                            eventWindow.startTime = new TimeWindow(fi.startTime).getStartTime();

                            if (Trace.isDebugEnabled()) Trace.debug("startOfEventWindow: " + Utils.toEventDateString(eventWindow.startTime) + " from file: " + fi);
                            // If start or data throws, the remaining files are not read and the
                            // exception reaches the caller's catch. Once start has returned, end is
                            // still called.
                            eventConsumer.start(eventWindow);
                            started = true;
                        }
                        eventConsumer.data(eventWindow, event);
                    }
                }
            }
        } finally {
            if (started) {
                eventConsumer.end(eventWindow);
            }
        }
    }

    private EventLogProcessor() {}
    
    private File eventsDir;
    private volatile boolean stop;
    private EventConsumer eventConsumer;
}
