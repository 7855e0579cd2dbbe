/*
 * Holds, per correlation id, a transaction's pending log entry and its legs until
 * transactionFinished or capacity pressure writes them as one event through EventLoggers.get().
 * Each public method is synchronized on the singleton, so the two maps change together. Both maps
 * keep insertion order, so the first key is the oldest transaction, which is the one evicted when
 * a map is full.
 */
package com.fenlefen.metrics.eventlog.logger;

import static com.fenlefen.metrics.eventlog.EventLogAttributes.TRANSACTION_CORRELATION_ID;
import static com.fenlefen.metrics.eventlog.EventLogAttributes.TRANSACTION_LEGS;

import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton class to track log and leg entries for transactions that are currently being processed by the DWE.
 * At the end of the transaction, the legs can be appended to the "log entry" as a single event
 * 
 */
public class EventLoggingCache {

	private static final int LOGENTRY_CACHE_CAPACITY = 5000;
	/**
	 * Five times the entry limit, i.e. 25000 correlation ids.
	 */
	private static final int LEGS_CACHE_CAPACITY = LOGENTRY_CACHE_CAPACITY * 5;

	private static final EventLoggingCache instance = new EventLoggingCache();
	public static EventLoggingCache getInstance() {
		return instance;
	}
	
	/**
	 * The initial capacities only presize the maps; the size limits are enforced by the checks in
	 * addTransactionLeg and cacheLogEntry.
	 */
	private final Map<String, List<Object>> logEntryCache = new LinkedHashMap<String, List<Object>>(LOGENTRY_CACHE_CAPACITY);	
	private final Map<String, List<TxnLeg>> legsCache = new LinkedHashMap<String, List<TxnLeg>>(LEGS_CACHE_CAPACITY);
	
	private EventLoggingCache() {
		// Nothing to do
	}
	
	public synchronized void clearCache() {
		logEntryCache.clear();
		legsCache.clear();
	}

	/**
	 * Legs may arrive before, or without, a cached log entry; they are kept under the correlation
	 * id and sorted only when the entry is written.
	 */
	public synchronized void addTransactionLeg(String correlationId, int legId, String label, String leg) {
		TxnLeg txnLeg = new TxnLeg(legId, label, leg);
		List<TxnLeg> txnLegs = legsCache.get(correlationId);
		if (txnLegs == null) {
			txnLegs = new ArrayList<TxnLeg>();
			legsCache.put(correlationId, txnLegs);
			if (Trace.isDebugEnabled()) {
				Trace.debug("Metrics: Added CorrelationId '" + correlationId + "' to legsCache (size=" + legsCache.size() + ")");
			}
		}
		txnLegs.add(txnLeg);
		if (Trace.isDebugEnabled()) {
			Trace.debug("Metrics: Cached leg" + legId + " for correlationId '" + correlationId + "' (label=" + label + ", numLegsCached=" + txnLegs.size() + ")");
		}
		
		// Checked after inserting, so the map may briefly hold 25001 ids; the oldest id's legs are
		// discarded without anything being written.
		if (legsCache.size() > LEGS_CACHE_CAPACITY) {
			String oldestCorrelationId = legsCache.keySet().iterator().next();
			Trace.error("Metrics legs cache full - dropping legs for oldest incomplete transaction (CorrelationId=" + oldestCorrelationId + ")");
			legsCache.remove(oldestCorrelationId);
		}
	}

	public synchronized void cacheLogEntry(Message message, List<Object> logEntry) {
		CorrelationID corId = message.getIDBase();

		if (corId == null) { 
			// No correlation id: write the entry immediately without legs
			completeLogEntry("", logEntry, null);
			return;
		}
		
		String correlationId = corId.toString();
		
		// Evicting before inserting keeps the map at no more than 5000 entries; the oldest entry
		// is written at once with whatever legs it has, so legs arriving for it afterwards are not
		// attached.
		if (logEntryCache.size() >= LOGENTRY_CACHE_CAPACITY) {
			String oldestCorrelationId = logEntryCache.keySet().iterator().next();
			Trace.error("Metrics logging cache full - writing record for oldest incomplete transaction (CorrelationId=" + oldestCorrelationId + ")");
			completeLogEntry(
					oldestCorrelationId,
					logEntryCache.remove(oldestCorrelationId),
					legsCache.remove(oldestCorrelationId));
		}
		
		// A repeated correlation id replaces the earlier, unwritten entry but keeps its original
		// position in eviction order.
		logEntryCache.put(correlationId, logEntry);

		if (Trace.isDebugEnabled()) {
			Trace.debug("Metrics: Added CorrelationId '" + correlationId + "' to logEntryCache (size=" + logEntryCache.size() + ")");
		}
	}

	/**
	 * If no entry is cached for the id, nothing is written, but its legs are still removed.
	 */
	public synchronized void transactionFinished(String correlationId) {
		if (Trace.isDebugEnabled()) {
			Trace.debug("Metrics: Transaction completed for correlationId '" + correlationId + "'");
		}
		completeLogEntry(
				correlationId,
				logEntryCache.remove(correlationId),
				legsCache.remove(correlationId));
	}
	
	/**
	 * Example: legs (2,"x"), (1,"opevent"), (1,"y") are joined in the order 1 y, 1 opevent, 2 x,
	 * and the entry gains correlationId and legs pairs before logging.
	 */
	private void completeLogEntry(String correlationId, List<Object> logEntry, List<TxnLeg> txnLegs) {
		if (logEntry != null) {
			StringBuilder sb = new StringBuilder("[");
			if (txnLegs != null) {
				Collections.sort(txnLegs);
				String separator = "";
				for (TxnLeg txnLeg : txnLegs) {
					sb.append(separator).append(txnLeg.leg);
					separator = ", ";
				}
			}
			String legs = sb.append("]").toString();

			logEntry.add(TRANSACTION_CORRELATION_ID);
			logEntry.add(correlationId);
			logEntry.add(TRANSACTION_LEGS);
			// Wrapped so the legs array, already JSON text, is written without being quoted again.
			logEntry.add(new PreformattedString(legs));
			
			if (Trace.isDebugEnabled()) {
				Trace.debug("Metrics: Writing event log record for CorrelationId '" + correlationId +
						"' (legsCache.size=" + legsCache.size() + ", logEntryCache.size=" + logEntryCache.size() + ")");
			}

			EventLoggers.get().log(logEntry.toArray());
		}
		else if (Trace.isDebugEnabled()) {
			Trace.debug("Metrics: Failed to write entry to event log - CorrelationId '" + correlationId + "' not present in logEntryCache");
		}
	}
	
	private static final class TxnLeg implements Comparable<TxnLeg> {
		final int legId;
		final String label;
		final String leg;
		
		private TxnLeg(int legId, String label, String leg) {
			this.legId = legId;
			this.label = label;
			this.leg = leg;
		}

		@Override
		public int compareTo(TxnLeg other) {
			if (other == null) {
				return 1;
			}
			// Orders by legId ascending; for equal ids an "opevent" leg sorts after the others,
			// and two non-opevent legs compare equal.
			if ((legId - other.legId) != 0) {
				return (legId - other.legId);
			}
			
			// If 2 legs have the same ID, the "opevent" leg is sorted last
			if (label.equals("opevent")) {
				return 1;
			}
			else if (other.label.equals("opevent")) {
				return -1;
			}
			
			return 0;
		}
}

	/**
	 * Simple class to inject a leg string into a log entry, without any extra double-quotes or backslashes
	 */
	private static final class PreformattedString {
		final String s;
		
		private PreformattedString(String s) {
			this.s = s;
		}
		
		@Override
		public String toString() {
			// Utils.toJson writes objects of unknown type by toString, so this text goes out
			// unquoted.
			return s;
		}
	}

}
