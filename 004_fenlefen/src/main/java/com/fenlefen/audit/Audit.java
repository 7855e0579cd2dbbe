/*
 * Records audit events as JSON lines in a rolling file log and reads them back with filters.
 * Writes pass EventMap's enabled check (message generators are filtered by event id up front).
 * writeForced then serializes the data, appends it through a lazily built FileLogger and notifies
 * each registered listener in order. Each read builds a fresh AuditFileReader over auditDir and
 * sets its filters before reading. Shared static state is the directory, logger, JSON mapper,
 * listener list and the per-event timestamps that throttle frequent events.
 */
package com.fenlefen.audit;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.common.Pair;
import com.fenlefen.common.util.Functional;
import com.fenlefen.log.rolloverfile.FileLogger;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Audit 
{
	private static File auditDir;
	private static FileLogger flogger;
        private static ObjectMapper mapper;
        
        
        
	/**
	 * Runs before the field initializers at the bottom of the class, so it must not touch
	 * listeners or eventTimestamps, which are still null here.
	 */
	static 
        {
            auditDir = new File (Constants.AUDIT_LOG_DIR);
	    flogger = null;
	    mapper = null;
        }
	
	/**
	 * Supplies a batch for write(MessageGenerator). Its supported ids are filtered to the enabled
	 * ones before getMessages is called, its metadata is attached to every message, and it is
	 * closed once the batch ends.
	 */
	public static interface MessageGenerator extends AutoCloseable
	{
		public Iterable<Integer> getSupportedEventIds();
		public Iterable<Pair<String, Integer>> getMessages(Set<Integer> enabledIds);
		public Map<String, String> getMetaData();
	}
	
	public static class MetaDatum extends Pair<String, String>
	{
		public MetaDatum(String key, String value)
		{
			super (key, value);
		}
	}
	
	private Audit (){}
        
        /**
         * The list accepts duplicates, so a listener added twice is notified twice per event.
         */
        public static void addListener (EventListener el)
        {
            listeners.add (el);
        }
        
	/**
	 * Synchronized so concurrent first writes build one logger. If the directory cannot be
	 * created, auditDir switches to the default location, which also redirects every later read,
	 * because the readers use the same field.
	 */
	private static synchronized FileLogger getFlogger ()
	{
		if (flogger == null)
		{
			if (auditDir.exists() == false)
				try{ Files.createDirectories (auditDir.toPath()); } catch (Exception e ){ Trace.error ("Failed to create audit logging directory at '" + auditDir + "'", e); auditDir = new File (Constants.DEFAULT_AUDIT_LOG_DIR); }
			
			flogger = new FileLogger (auditDir, Constants.EVENT_LOG, Constants.AUDIT_FILE_SIZE, true, Constants.AUDIT_FILE_MAX_FILES, false, null);
		}
		
		return flogger;
	}
        
        private static ObjectMapper getObjectMapper ()
        {
            if (mapper == null)
                mapper = new ObjectMapper ();
            
            return mapper;
        }
        
        /**
         * Single-event path: events disabled in EventMap are dropped without notice.
         */
        public static void write (AuditData data)
        {
    		EventMap emap = EventMap.getInstance ();
    		if (emap.isEnabled (data.getEventId ()) == true)
        		writeForced (data);
        }
        
                
	public static void write (String message, int eventId, String user, String outcome, String additionalInfo)
	{
                write (new AuditData (message, eventId, user, outcome, additionalInfo));
	}
        
        public static void write (String message, int eventId, String user, String outcome, String additionalInfo, Map<String, String> metadata)
	{
            AuditData data = new AuditData (message, eventId, user, outcome, additionalInfo);
            data.putMetaMap (metadata);
            write (data);
	}
	
	/**
	 * Every message is written with outcome "success", empty additional info and the "userID"
	 * metadata value as user. Any exception from generating, writing or closing is traced at debug
	 * level and ends the batch. Messages already written stay in the log.
	 */
	public static void write (MessageGenerator messageProducer)
	{
            try (MessageGenerator mp = messageProducer)
            {
                EventMap eventMap = EventMap.getInstance();
                Iterable<Integer> enabled = Functional.filter (mp.getSupportedEventIds(), new Functional.Filter<Integer>() 
                {
                    public boolean filter(Integer t) {return eventMap.isEnabled (t);}
                });
                Set<Integer> enabledSet = Functional.mapDrain (new HashSet<Integer> (), enabled, new Functional.Identity<Integer>());
                String userName = mp.getMetaData().get("userID");
                for (Pair<String, Integer> each : mp.getMessages (enabledSet))
                {
                    AuditData data = new AuditData (each.left, each.right, userName, "success", "");
                    data.putMetaMap (mp.getMetaData ());
                    writeForced (data);
                }
            }
            catch (Exception ex)
            {
                    Trace.debug("Error closing audit message producer", ex);
            }
	}
        
	/*
	 * Always file the event
	 */
        private static void writeForced (AuditData data)
        {
            // The file write happens before listeners run, so a throwing listener cannot keep the
            // event out of the file, though later listeners are skipped.
            getFlogger().write (jsonFormat (data));
            for (EventListener el : listeners)
                el.eventRecorded (data);
        }
    	
	/**
	 * The throttle check runs before EventMap's check in write, so a disabled event that passes
	 * the throttle still resets its five-minute window.
	 */
	public static void writeTimecheckedMessage (String message, int eventId, String user)
    	{
    		if (shouldLogEvent (eventId) == true)
    			write (message, eventId, user, "success", "");
    	}

	public static String readAuditMessages ()
	{
		AuditFileReader fr = new AuditFileReader (auditDir);
		return fr.readAuditMessages ();
	}

	/**
	 * Zero for both ids means no id filter, while the time range is always applied. For example,
	 * (10, 0, 0, t1, t2) sets a limit of 10 and the t1 to t2 range with no id range.
	 */
	public static String searchAuditMessages (int num, int beginId, int endId, long beginStamp, long endStamp)
	{
		AuditFileReader fr = new AuditFileReader (auditDir);
		fr.setEventLimit (num);
		if (!(beginId == 0 && endId == 0))
			fr.setEventRange (beginId, endId);
		fr.setTimeRange (beginStamp, endStamp);
		return fr.readAuditMessages ();
	}

	public static String readAuditMessagesByUser (String user)
	{
		AuditFileReader fr = new AuditFileReader (auditDir);
		fr.setUser (user);
		return fr.readAuditMessages ();
	}

	public static String readAuditMessagesByOutcome (String outcome)
	{
		AuditFileReader fr = new AuditFileReader (auditDir);
		fr.setOutcome (outcome);
		return fr.readAuditMessages ();
	}
	
	public static String readAuditMessagesById (int beginId, int endId)
	{
		AuditFileReader fr = new AuditFileReader (auditDir);
		fr.setEventRange (beginId, endId);
		return fr.readAuditMessages ();
	}

	public static String readAuditMessagesById (int id)
	{
		AuditFileReader fr = new AuditFileReader (auditDir);
		fr.setEventRange (id, id);
		return fr.readAuditMessages ();
	}

	public static String readNumberAuditMessages (int num)
	{
		AuditFileReader fr = new AuditFileReader (auditDir);
		fr.setEventLimit (num);
		return fr.readAuditMessages ();
	}

	public static String readNumberAuditMessagesById (int num, int beginId, int endId)
	{
		AuditFileReader fr = new AuditFileReader (auditDir);
		fr.setEventRange (beginId, endId);
		fr.setEventLimit (num);
		return fr.readAuditMessages ();
	}

	/**
	 * A single id is expressed as the range id to id.
	 */
	public static String readNumberAuditMessagesById (int num, int id)
	{
		AuditFileReader fr = new AuditFileReader (auditDir);
		fr.setEventRange (id, id);
		fr.setEventLimit (num);
		return fr.readAuditMessages ();
	}

	/**
	 * Builds the logger first if no event has been written yet.
	 */
	public static void forceRoll ()
	{
		Trace.debug ("Forced audit log rollover");
		getFlogger().forceRoll ();
	}

	/**
	 * On a serialization failure the stack trace is printed and whatever was written so far,
	 * possibly an empty string, is returned and still logged.
	 */
	private static String jsonFormat(AuditData data) 
        {
		StringWriter sw = new StringWriter();
		try 
                {
                    Audit.getObjectMapper().writeValue(sw, data);
		} 
                catch (JsonGenerationException e) 
                {
                    e.printStackTrace();
		} 
                catch (JsonMappingException e) 
                {
                    e.printStackTrace();
		} 
                catch (IOException e) 
                {
                    e.printStackTrace();
		}

            return sw.toString();
	}

	//
	// These types of events can be triggered upon every request, 
	// only allow one incident every
	// five minutes
	//
	private static synchronized boolean shouldLogEvent (int eventId)
	{
		long now = System.currentTimeMillis();
		
		if (eventTimestamps.containsKey (eventId) == false)
			eventTimestamps.put(eventId, 0L);
	
		// On first sighting the stored time is 0, so delta is the full epoch time and the event
		// logs. The timestamp updates only when an event logs. Seen at 0, 4 and 8 minutes, the
		// events at 0 and 8 log, because 8 minutes since the last logged one is at least
		// 300000 ms (5 minutes).
		long delta = now - eventTimestamps.get (eventId).longValue();

		// If we've logged this event more than
		// five minutes ago, then update the map with
		// the last time we logged it and return true
		if (delta >= 300000L)
		{
			eventTimestamps.put (eventId, now);
			return true;
		}
		else
			return false;
	}
	
        /**
         * eventTimestamps is only touched inside the synchronized shouldLogEvent.
         */
        private static List<EventListener> listeners = new ArrayList<EventListener>();
        private static Map<Integer, Long> eventTimestamps = new HashMap<Integer, Long>();
}
