package com.fenlefen.metrics.eventlog.logger;

import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * A temporary store for messages while they are in transit through the Gateway.
 * </p>
 *
 * Implemented as a singleton:
 * <ol>
 *   <li>Singleton using a private static variable.</li>
 *   <li>A private constructor so only instances can be made within the class.</li>
 *   <li>And a public static getter for the global singleton value.</li>
 * </ol>
 */
public class EventLoggingStore {

    /**
     * Initial capacities only; both maps grow as needed.
     */
    private static final int LOG_ENTRY_INITIAL_CAPACITY = 200;
    private static final int LEGS_INITIAL_CAPACITY = 1000;
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final EventLoggingStore instance = new EventLoggingStore();
    
    /**
     * Key = correlationID
     */
    private final Map<String, List<Object>> logEntryStore = new ConcurrentHashMap<>(LOG_ENTRY_INITIAL_CAPACITY);
    
    /**
     * Key = correlationID
     */
    private final Map<String, List<TxnLeg>> legsStore = new ConcurrentHashMap<>(LEGS_INITIAL_CAPACITY);
    
    public static EventLoggingStore getInstance() {
        return EventLoggingStore.instance;
    }
    
    // Private constructor - all instances must access this
    private EventLoggingStore() {}
    
    /**
     * Clears out the cache.
     */
    synchronized void clearCache() {
        // Both maps are cleared together so no legs are left behind without their entry.
        logEntryStore.clear();
        legsStore.clear();
    }

    /**
     * Caches the leg for the given correlation ID
     * 
     * @param correlationId - correlation ID
     * @param legId - leg ID
     * @param label - label
     * @param leg - leg
     */
    public void addTransactionLeg(final String correlationId, final int legId, final String label, final String leg) {
        final TxnLeg txnLeg = new TxnLeg(legId, label, leg);
        // Legs for one correlation ID accumulate in arrival order. They are sorted only when the
        // entry is completed.
        List<TxnLeg> txnLegs = legsStore.get(correlationId);
        if (txnLegs == null) {
            txnLegs = new ArrayList<>();
            legsStore.put(correlationId, txnLegs);
            if (Trace.isDebugEnabled()) Trace.debug("Metrics: Added CorrelationId '" + correlationId + "' to legsCache (size=" + legsStore.size() + ")");
        }
        txnLegs.add(txnLeg);
        if (Trace.isDebugEnabled()) Trace.debug("Metrics: Cached leg" + legId + " for correlationId '" + correlationId + "' (label=" + label + ", numLegsCached=" + txnLegs.size() + ")");
    }
    
    /**
     * Caches this incoming log entry under the message's correlation ID for later completion when the leg entries
     * are added. Without a correlation ID the entry is written at once.
     * 
     * @param message
     * @param logEntry
     */
    public void cacheLogEntry(final Message message, final List<Object> logEntry) {
        final CorrelationID corId = message.getIDBase();
        if (corId == null) {
            // With no correlation ID, later legs cannot be matched. The entry is therefore written
            // at once with an empty correlation ID and legs "[]".
            completeLogEntry("", logEntry, null);
        } else {
            final String correlationId = corId.toString();
            // A second entry for the same correlation ID replaces the first.
            logEntryStore.put(correlationId, logEntry);
            if (Trace.isDebugEnabled()) Trace.debug("Metrics: Added CorrelationId '" + correlationId + "' to logEntryCache (size=" + logEntryStore.size() + ")");
        }
    }

    /**
     * Completes the event log entry logging
     * 
     * @param correlationId
     */
    public void transactionFinished(final String correlationId) {
        if (Trace.isDebugEnabled()) Trace.debug("Metrics: Transaction completed for correlationId '" + correlationId + "'");
        // Both maps are emptied for this ID before writing. A repeated call finds no entry and
        // only logs at debug.
        completeLogEntry(correlationId, logEntryStore.remove(correlationId), legsStore.remove(correlationId));
    }
    
    //
    // Implementation
    //
    private void completeLogEntry(final String correlationId, final List<Object> logEntry, final List<TxnLeg> txnLegs) {
        if (logEntry != null) {
            final StringBuilder sb = new StringBuilder("[");
            if (txnLegs != null) {
                // Sorts by ascending leg ID, with "opevent" after the other legs of the same ID.
                // For example, arrivals (1), (0, opevent), (0) come out as 0, 0 opevent, 1.
                Collections.sort(txnLegs);
                String separator = "";
                for (final TxnLeg txnLeg : txnLegs) {
                    sb.append(separator);
                    sb.append(txnLeg.leg);
                    separator = ", ";
                }
            }
            // For example, legs "a" and "b" give "[a, b]"; no legs give "[]".
            final String legs = sb.append("]").toString();
            // The correlation ID and legs are appended as name/value pairs after the cached
            // fields. This mutates the cached list itself.
            logEntry.add("correlationId");
            logEntry.add(correlationId);
            logEntry.add("legs");
            logEntry.add(new PreformattedString(legs));
            if (Trace.isDebugEnabled()) Trace.debug("Metrics: Writing event log record for CorrelationId '" + correlationId + "' (legsCache.size=" + legsStore.size() + ", logEntryCache.size=" + logEntryStore.size() + ")");
            EventLoggers.get().log(logEntry.toArray());
        } else {
            if (Trace.isDebugEnabled()) Trace.debug("Metrics: Failed to write entry to event log - CorrelationId '" + correlationId + "' not present in logEntryCache");
        }
    }
    
    private final static class TxnLeg implements Comparable<TxnLeg> {
        final int legId;
        final String label;
        final String leg; // serialized leg
        
        private TxnLeg(final int legId, final String label, final String leg) {
            this.legId = legId;
            this.label = label;
            this.leg = leg;
        }

        @Override
        public int compareTo(final TxnLeg other) {
            // A null leg sorts before this one.
            if (other == null) {
                return 1;
            }
            // A nonzero ID difference decides the order, lowest ID first.
            if (legId - other.legId != 0) {
                return (legId - other.legId);
            }
            // legs have the same ID: an "opevent" leg sorts after the other legs with that ID
            if (label.equals("opevent")) {
                return 1;
            }
            if (other.label.equals("opevent")) {
                return -1;
            }
            // neither leg is an "opevent"
            return 0;
        }
    }
    
    // Should not escape the message/txn/entity/attribute
    private final static class PreformattedString {
        final String s;

        private PreformattedString(final String s) {
            this.s = s;
        }
        
        @Override
        public String toString() {
            // Returns the text exactly as given.
            return s;
        }
    }
    
}
