package com.fenlefen.audit;

import com.fenlefen.common.Config;
import com.fenlefen.common.Pair;
import com.fenlefen.log.rolloverfile.FileLogger;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Static-only entry point: each event becomes one JSON line in audit.log and is then passed to
 * every registered listener.
 */
public class Audit {

	public static class MetaDatum extends Pair<String, String> {
		public MetaDatum(String key, String value) {
			super(key, value);
		}
	}

	/**
	 * Forbid the creation of instances, as all the methods in this class are
	 * static
	 */
	private Audit() {}

	/**
	 * Add an EventListener to the structure of registered listeners
	 */
	public static void addListener(EventListener el) {
		// The registration event (id 1) is written before the listener is added, so the new
		// listener never receives its own registration.
		write("Added an EventListener: " + el.getClass().getCanonicalName(), 1);
		listeners.add(el);
	}

	private static File							auditDir			= new File(Constants.AUDIT_LOG_DIR);
	private static FileLogger					flogger				= null;
	private static ObjectMapper					mapper				= null;


	private static File getAuditDir() {
		return new File(Config.getVDirAsString("VINSTDIR") + File.separator + "logs");
	}

	private static synchronized FileLogger getFlogger() {
		if (flogger == null) {
			// Created on first write and then reused; AUDIT_FILE_SIZE sets the rollover size.
			flogger = new FileLogger(auditDir, "audit.log", Constants.AUDIT_FILE_SIZE, false, 50, false, null);
		}
		return flogger;
	}

	private static ObjectMapper getObjectMapper() {
		if (mapper == null) {
			mapper = new ObjectMapper();
		}
		return mapper;
	}

	/**
	 * write an event message to the audit log and notify the registered listeners
	 * 
	 * @param message describing the event
	 * @param eventId associated with the event
	 */
	public static void write(String message, int eventId) {
		Map<String, String> metadata = new HashMap<String, String>();
		write(message, eventId, metadata);
	}
	
	/**
	 * 
	 * @param message
	 * @param eventId
	 * @param metadata is a map of metadata pairs representing values to be recorded with the event
	 */
	public static void write(String message, int eventId, Map<String, String> metadata) {
		EventMessage em = new EventMessage();
		em.setTimestamp(System.currentTimeMillis());
		em.setMessage(message);
		em.setEventId(eventId);
		em.setMetadata(metadata);
		// The log line is written before listeners run, so a listener that throws still leaves the
		// event logged but stops later listeners.
		getFlogger().write(jsonFormat(em));

		for (EventListener el : listeners) {
			el.eventRecorded(em);
		}
	}

	public static void writeEventWithMetaData(String message, int eventID, MetaDatum... metaData) {
		HashMap<String, String> auditMeta = new HashMap<String, String>();

		// A null array is recorded as empty metadata; on duplicate keys the later pair wins.
		if (metaData != null) {
			for (MetaDatum pair : metaData) {
				auditMeta.put(pair.left, pair.right);
			}
		}
		write(message, eventID, auditMeta);
	}

	/**
	 * A call with exactly one map binds to the non-varargs overload, so this one runs only for
	 * zero or several maps.
	 */
	public static void write(String message, int eventId, Map<String, String> ...metadata) {
		Map<String, String> combinedMetadata = new HashMap<String, String>();
		// Maps are merged in argument order, so a later map's value replaces an earlier one for
		// the same key.
		for (Map<String,String> mdm : metadata) {
			for (String key : mdm.keySet()) {
				combinedMetadata.put(key,  mdm.get(key));
			}
		}
		write(message, eventId, combinedMetadata);
	}
	
	
	/**
	 * write a message to the log at most once every five minutes per eventID
	 * 
	 * @param message
	 * @param eventId
	 */
	public static void writeTimecheckedMessage(String message, int eventId) {
		if (shouldLogEvent(eventId)) {
			write(message, eventId);
		}
	}

	/**
	 * Read the audit messages from the logs
	 */
	public static String readAuditMessages() {
		AuditFileReader fr = new AuditFileReader(getAuditDir());
		return fr.readAuditMessages();
	}

	/**
	 * Search the audit messages from the logs
	 */
	public static String searchAuditMessages(int num, int beginId, int endId, long beginStamp, long endStamp) {
		AuditFileReader fr = new AuditFileReader(getAuditDir());
		fr.setEventLimit(num);
		
		// Both ids zero means no id filter.
		if (beginId != 0 || endId != 0) {
			fr.setEventRange(beginId, endId);
		}

		// The time filter is always applied, so callers wanting every event must pass bounds
		// covering all timestamps, such as 0 and Long.MAX_VALUE.
		fr.setTimeRange(beginStamp, endStamp);
		return fr.readAuditMessages();
	}
	
	/**
	 * Read audit messages from logs bounded by specific event id numbers, not time
	 */
	public static String readAuditMessagesById(int beginId, int endId) {
		AuditFileReader fr = new AuditFileReader(getAuditDir());
		fr.setEventRange(beginId, endId);
		return fr.readAuditMessages();
	}

	/*
	 * read one single specific id
	 */
	public static String readAuditMessagesById(int id) {
		AuditFileReader fr = new AuditFileReader(getAuditDir());
		fr.setEventRange(id, id);
		return fr.readAuditMessages();
	}

	/**
	 * Read a limited number of audit messages from the logs
	 */
	public static String readNumberAuditMessages(int num) {
		AuditFileReader fr = new AuditFileReader(auditDir);
		fr.setEventLimit(num);
		return fr.readAuditMessages();
	}

	/**
	 * Read a limited number of audit messages within an event id range
	 */
	public static String readNumberAuditMessagesById(int num, int beginId, int endId) {
		AuditFileReader fr = new AuditFileReader(getAuditDir());
		fr.setEventRange(beginId, endId);
		fr.setEventLimit(num);
		return fr.readAuditMessages();
	}
	
	public static String readNumberAuditMessagesById(int num, int id) {
		AuditFileReader fr = new AuditFileReader(getAuditDir());
		fr.setEventRange(id, id);
		fr.setEventLimit(num);
		return fr.readAuditMessages();
	}


	private static String jsonFormat(EventMessage em) {

		// use the object mapper to format the message JSON
		StringWriter sw = new StringWriter();
		try {
			// On a serialization error the trace is printed and whatever was written so far,
			// possibly an empty string, is still logged.
			getObjectMapper().writeValue(sw, em);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sw.toString();
	}

	/**
	 * What events should be logged. Only log if five minutes have passed since
	 * the last time this event id was logged
	 */
	private static synchronized boolean shouldLogEvent(int eventId) {

		long now = System.currentTimeMillis();
		// A first-seen id is stored as 0, so its delta is the whole current time and the first
		// call always logs.
		if (!eventTimestamps.containsKey(eventId)) {
			eventTimestamps.put(eventId, 0L);
		}
		long    delta  = now - eventTimestamps.get(eventId);
		// The time is updated only when logging. Calls at 0, 4 and 8 minutes log the first and
		// the last, because 8 minutes have passed since the first.

		// 300000 ms is five minutes.
		if (delta >= 300000L) {
			eventTimestamps.put(eventId, now);
			return true;
		}

		return false;
	}

	// internal structures

	private static List<EventListener>			listeners			= new ArrayList<EventListener>();

	// last logged time per event id
	private static Map<Integer, Long> eventTimestamps = new HashMap<Integer, Long>();
}
