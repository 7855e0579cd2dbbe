package com.fenlefen.audit;

import com.fenlefen.trace.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * A class used by Audit to read from the audit file and return formatted
 * message for display.
 */
public class AuditFileReader {
	
	/**
	 * Without setEventLimit, at most EVENT_RETURN_DEFAULT_LIMIT (1000) events are returned.
	 */
	public AuditFileReader(File auditDir) {
		this.auditDir = auditDir;
		setEventLimit(Constants.EVENT_RETURN_DEFAULT_LIMIT);
	}
	
	/**
	 * set the maximum number of events to return when querying 
	 * @param numEvents
	 */
	public void setEventLimit(int numEvents) {
		this.numEvents  = numEvents;
	}
	
	public void setEventRange(int beginId, int endId) {
		// Any range or time filter makes every line be parsed as JSON.
		this.rangeQuery = true;
		this.beginId = beginId;
		this.endId  = endId;
	}
	
	public void setUser(String user) {
		this.user = user;
	}

	public void setOutcome(String outcome) {
		this.outcome = outcome;
	}

	public void setTimeRange(long beginStamp, long endStamp) {
		this.timeQuery = true;
		this.beginStamp = beginStamp;
		this.endStamp   = endStamp;
	}
	
	/**
	 * reads the matching events from the audit log files, newest first, up to
	 * the event limit, and returns them as a JSON document
	 */
	public String readAuditMessages() {
		
		ArrayList<ArrayList<String>> events = new ArrayList<ArrayList<String>>();
		
		// open the JSON event list
		StringBuffer buf = new StringBuffer();
		buf.append("{\"events\":[");
		
		// count number of events
		int eventCounter = 0;
		
		// first get all log files, which could be more than one due to rollover
		// sort them so that the first file read is always the most recent 'audit.log'
		File[] files = auditDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
		        return name.matches("^audit.log(\\.\\d+)?$");
		    }
		});
		
		// a directory that cannot be listed indicates an error
		if (files == null) {
			Trace.error("Audit file directory '" + auditDir + "' does not exist");
			buf.append("]}");
			return buf.toString();
		}
		
		
		
		// Yields audit.log first, then the numbered files in numeric order, for example
		// audit.log.1, audit.log.2, audit.log.10.
		Arrays.sort(files, ascendingInt);
		displayFiles(files);
		
		// Read each file, most recent first
		for (File f : files) {
			// stopProcessing is never reset, so an instance serves a single readAuditMessages
			// call.
			if (stopProcessing) {
				break;
			}
			ArrayList<String> fileEvents = new ArrayList<String>();
			
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(f));
			} catch (FileNotFoundException e1) {
				Trace.error("Event reader could not find File " + f.getName());
				continue;
			}
			try {
				String line;
				while ((line = br.readLine()) != null) {
					
					// parse the line only when a filter applies
					if (isRangeQuery() || isTimeQuery() || user != null || outcome != null) {
						// A line that fails to parse is skipped; the file's other events are kept.
						AuditData em;
						try {
							em = getObjectMapper().readValue(line, AuditData.class);
						} catch (IOException e) {
							Trace.error("Event reader skipped a line it could not parse in file " + f.getName());
							continue;
						}
						if (!inBounds(em)) {
							continue;
						}
					}
					
					// once the limit is reached, no further files are read
					if (eventCounter++ >= numEvents){
						stopProcessing = true;
					}
					
					fileEvents.add(line);
				}
				br.close();
				events.add(fileEvents);
			} catch (IOException e) {
				Trace.error("Event reader error processing file "  + f.getName());
			} finally {
				try {
					br.close();
				} catch (IOException e) {
					Trace.error("Event reader could not close file " + f.getName());
				}
			}
		}
		
		// put them all together now that we have them
		
		// within each file, emit the lines newest first
		int j = 0;
		// Lines within a file are in write order, so each file is walked backwards. j counts
		// across files, capping output at numEvents and placing a comma before every entry but the
		// first.
		for (ArrayList<String> fe : events) {
			int i = fe.size();
			while (--i >= 0 ) {
				if (j++ < numEvents ) {
					
					if (j>1) {
						buf.append(",");
					}
					buf.append(fe.get(i));
				} else {
					break;
				}
			}
		}

		// terminate the event list with our ending marker
		buf.append("]}");
		return buf.toString();
	}


	/**
	 * Comparator class to sort the files
	 */
	private static final Comparator<File> ascendingInt = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			String name1 = f1.getName();
			String name2 = f2.getName();
			if (name1.equals("audit.log") || name2.equals("audit.log")) {
				return name1.compareTo(name2);
			} else {
				int suffix1 = 0;
				int suffix2 = 0;
				try {
					// An unparsable suffix is traced and counts as 0.
					suffix1 = Integer.parseInt(name1.split("audit.log.")[1]);
					suffix2 = Integer.parseInt(name2.split("audit.log.")[1]);
				} catch (Exception e) {
					Trace.error("Error sorting Audit filenames '" + f1 + "' and '" + f2 + "'");
					e.printStackTrace();
				}
				return suffix1 - suffix2;
			}
		}
	};
	
	private static ObjectMapper getObjectMapper() {
		if (mapper == null) {
			mapper = new ObjectMapper();
		}
		return mapper;
	}
	
	private boolean inBounds(AuditData em) {
		if (isTimeQuery()) {
			// Both bounds are inclusive.
			if (em.getTimestamp() > endStamp || em.getTimestamp() < beginStamp) {
				return false;
			}
		}
		
		if (isRangeQuery()) {
			if (em.getEventId() > endId || em.getEventId() <  beginId) {
				return false;
			}
		}

		if (user != null && !user.equals(em.getUser())) {
			return false;
		}

		if (outcome != null && !outcome.equalsIgnoreCase(em.getOutcome())) {
			return false;
		}
		
		return true;
	}
	
	
	private void displayFiles(File[] files) {
		// Skips the loop entirely unless debug tracing is on.
		if (Trace.isDebugEnabled()) {
			for (File f : files) {
				Trace.debug("File is " + f.getName());
			}
		}
	}
	
	private boolean isRangeQuery() {
		return rangeQuery;
	}
	
	private boolean isTimeQuery() {
		return timeQuery;
	}
	
	// private variables
	private static ObjectMapper		mapper	= null;
	
	private File					auditDir	= null;
	
	// for range queries on Event Ids, the bounds of our search
	private int beginId;
	private int endId;
	
	// for time queries the bounds of our search
	private long beginStamp;
	private long endStamp;
	
	// for user and outcome queries, the value wanted (null: any)
	private String user;
	private String outcome;

	// maximum number of events to return
	private int numEvents;
	
	// what kind of query is this?
	private boolean rangeQuery = false;
	private boolean timeQuery = false;
	
	// Flag - have we read enough?
	private boolean stopProcessing = false;
}
