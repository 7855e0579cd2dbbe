/*
 * Holds where a window of events came from (domain, host, group and service) and when the window
 * starts. EventLogProcessor fills these public fields one by one from the header event through the
 * no-argument constructor. Nothing is validated, so any field may be null.
 */
package com.fenlefen.metrics.eventlog.reader;

import java.util.Date;

/**
 * Describes the source and start time of a window of events.
 */
public class EventWindow {
    public EventWindow() {}

    public EventWindow(Date startTime, String domainId, String hostname, String groupId, String groupName, String serviceId, String serviceName) {
        this.startTime = startTime;
        this.domainId = domainId;
        this.hostname = hostname;
        this.groupId = groupId;
        this.groupName = groupName;
        this.serviceId = serviceId;
        this.serviceName = serviceName;
    }

    public Date startTime;
    public String domainId;
    public String hostname;
    public String groupId;
    public String groupName;
    public String serviceId;
    public String serviceName;
}
