/*
 * Drains a directory of event-log files one group at a time. process asks Directory for the oldest
 * group and replays every event in its files into one EventWindow sent to the EventConsumer. It
 * then removes that group by its gateway id and repeats until no files remain or stop is called.
 * Failures while replaying a group are traced, and the loop moves on.
 */
package com.fenlefen.metrics.eventlog.reader;

import com.fenlefen.metrics.eventlog.Utils;
import com.fenlefen.metrics.eventlog.events.Event;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.List;

public class EventLogProcessor
{
	public EventLogProcessor(File eventsDir, EventConsumer eventConsumer)
	{
		this.eventsDir = eventsDir;
		this.eventConsumer = eventConsumer;
		this.stop = false;
	}

	/**
	 * Only checked between groups, so the group in progress still finishes.
	 */
	public void stop()
	{
		stop = true;
	}

	public void process() throws Exception
	{
		if (eventsDir == null)
		{
			Trace.error("The events directory has not been configued.");
			return;
		}

		if (!eventsDir.exists())
		{
			Trace.debug("The events directory does not exist (yet). Will try again later.");
			return;
		}

		Directory dir = new Directory(eventsDir);
		List<FileInfo> fileList = dir.getOldest();
		while(!fileList.isEmpty() && !stop)
		{
			try
			{
				process(fileList);
			}
			catch(Exception e)
			{
				Trace.error("Failed to log events to database",e);
			}

			// Runs whether or not the group was processed without error.
			dir.removeOldest(fileList.get(0).gatewayId);
			fileList = dir.getOldest();
		}
	}

	private void process(List<FileInfo> fileList) throws Exception
	{
		if (Trace.isDebugEnabled()) 
		{
			Trace.debug("Got files to process: ");
			for(FileInfo file : fileList)
			{
				Trace.debug("    "+file);
			}
		}

		// One window covers all files of a group and is created on the first event. A group with
		// no events never calls start or end.
		EventWindow eventWindow = null;
		boolean started = false;
		try
		{
			for(FileInfo fileInfo : fileList)
			{
				EventLogParser evp = new EventLogParser();
				evp.begin(fileInfo.file);

				for(Event event=evp.next(); event != null; event=evp.next())
				{
					if (eventWindow==null)
					{
						eventWindow = new EventWindow();
						Event headerEvent = evp.getHeaderEvent();
						// Identity fields come from the header of the file holding the first
						// event. Headers of later files in the group are not copied into the
						// window.
						eventWindow.domainId = headerEvent.getStringEventField("domainId");
						eventWindow.groupId = headerEvent.getStringEventField("groupId");
						eventWindow.groupName = headerEvent.getStringEventField("groupName");
						eventWindow.hostname = headerEvent.getStringEventField("hostname");
						eventWindow.serviceId = headerEvent.getStringEventField("serviceId");
						eventWindow.serviceName = headerEvent.getStringEventField("serviceName");
						// Uses the start time of the file holding the first event, rounded down by
						// TimeWindow to a five-minute boundary; for example, 10:07:42 becomes
						// 10:05:00.
						eventWindow.startTime = new TimeWindow(fileInfo.startTime).getStartTime();

						if (Trace.isDebugEnabled()) Trace.debug("startOfEventWindow: " + Utils.toEventDateString(eventWindow.startTime) + " from file: " + fileInfo);

						eventConsumer.start(eventWindow);
						started = true;
					}

					eventConsumer.data(eventWindow, event);
				}
			}
		}
		finally
		{
			// end is sent only if start returned, also when a later data call or parse throws.
			if (started)
			{
				eventConsumer.end(eventWindow);
			}
		}
	}

	private EventConsumer eventConsumer;
	private File eventsDir;
	/**
	 * Declared volatile so that a stop call from another thread is seen by the loop in process.
	 */
	private volatile boolean stop;

	private EventLogProcessor()
	{
	}
}
