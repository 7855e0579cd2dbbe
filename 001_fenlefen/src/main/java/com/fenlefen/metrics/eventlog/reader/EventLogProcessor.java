package com.fenlefen.metrics.eventlog.reader;

import com.fenlefen.metrics.eventlog.Utils;
import com.fenlefen.metrics.eventlog.events.Event;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.List;

/**
 * Drains the events directory one group of files at a time, oldest first, passing each event to
 * the consumer.
 */
public class EventLogProcessor {

	private EventConsumer eventConsumer;
	private File eventsDir;
	private volatile boolean stop;

	public EventLogProcessor(File eventsDir, EventConsumer eventConsumer) {
		this.eventsDir = eventsDir;
		this.eventConsumer = eventConsumer;
		stop = false;
	}

	/**
	 * Checked only between groups, so the group being processed is finished first.
	 */
	public void stop() {
		stop = true;
	}

	public void process() throws Exception {
		if (eventsDir == null) {
			// This is bad - why was a null set? Report as an error.
			Trace.error("The events directory has not been configued.");
			return;
		}

		if (! eventsDir.exists()) {
			Trace.debug("The events directory does not exist (yet). Will try again later.");
			return;
		}

		Directory dir = new Directory(eventsDir);

		// A group is removed after it is processed, whether or not that failed, so a failing group
		// is dropped rather than retried forever.
		List<FileInfo> fileList = dir.getOldest();
		while ((! fileList.isEmpty()) && (! stop)) {
			try {
				process(fileList);
			}
			catch (Exception e) {
				Trace.error("Failed to log events to database", e);
			}

			// Anything that errors, we have to remove.
			dir.removeOldest(fileList.get(0).gatewayId);
			fileList = dir.getOldest();
		}
	}

	private EventLogProcessor() { }

	/**
	 * All files in the list share one window. start() is sent at the first event and end() only if
	 * start() returned, then also when a later data() call or parse throws.
	 */
	private void process(List<FileInfo> fileList) throws Exception {
		if (Trace.isDebugEnabled()) {
			Trace.debug("Got files to process: ");
			for (FileInfo file : fileList) Trace.debug("    " + file);
		}

		// Process each file in the list and send to the 
		// event consumer.
		EventWindow eventWindow = null;
		boolean started = false;
		try {
			for (FileInfo fileInfo : fileList) {
				// Process the events
				EventLogParser evp = new EventLogParser();
				try {
					evp.begin(fileInfo.file);
					Event event = evp.next();
					while (event != null) {
						// Start and end are called once. These are only started when
						// there are events in the window.
						if (eventWindow == null) {
							eventWindow = new EventWindow();

							// Window fields come from the header of the first file that has any
							// events.
							Event headerEvent = evp.getHeaderEvent();
							eventWindow.domainId = headerEvent.getStringEventField("domainId");
							eventWindow.groupId = headerEvent.getStringEventField("groupId");
							eventWindow.groupName = headerEvent.getStringEventField("groupName");
							eventWindow.hostname = headerEvent.getStringEventField("hostname");
							eventWindow.serviceId = headerEvent.getStringEventField("serviceId");
							eventWindow.serviceName = headerEvent.getStringEventField("serviceName");
							// The window start is the file's start rounded down to five minutes, e.g.
							// 10:07:30 becomes 10:05:00.
							eventWindow.startTime = new TimeWindow(fileInfo.startTime).getStartTime();

							if (Trace.isDebugEnabled()) {
								Trace.debug("startOfEventWindow: " + Utils.toDateString(eventWindow.startTime) + " from file: " + fileInfo);
							}

							eventConsumer.start(eventWindow);
							started = true;
						}

						eventConsumer.data(eventWindow, event);
						event = evp.next();
					}
				} finally {
					evp.close();
				}
			}
		} finally {
			// Only if start was sent, do we send the end message.
			if (started) {
				eventConsumer.end(eventWindow);
			}
		}
	}
}
