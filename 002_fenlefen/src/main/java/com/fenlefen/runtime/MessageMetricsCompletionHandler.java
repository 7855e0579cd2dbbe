package com.fenlefen.runtime;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.format.MessagePropertiesFormatter;
import com.fenlefen.circuit.format.MessagePropertiesFormatterRegistry;
import com.fenlefen.common.util.BooleanUtil;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.el.Selector;
import com.fenlefen.metrics.eventlog.Utils;
import com.fenlefen.metrics.eventlog.logger.EventLoggers;
import com.fenlefen.metrics.eventlog.logger.EventLoggingStore;
import com.fenlefen.opentraffic.OpenTrafficLogger;
import com.fenlefen.reporting.rtm.RealtimeMonitoring;
import com.fenlefen.reporting.rtm.api.MetricGroup;
import com.fenlefen.reporting.rtm.api.MetricGroupTypeRegistry;
import com.fenlefen.runtime.interfaces.MessageMetricsCompletionListener;
import com.fenlefen.statistics.IMessageMetrics;
import com.fenlefen.statistics.ResponseStatusRecord;
import com.fenlefen.statistics.ServiceCallSubEvent;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listener which fires on message completion and logs all required message metrics data to the relevant places
 *
 */
public class MessageMetricsCompletionHandler implements MessageMetricsCompletionListener {

	/**
	 * Log all metrics data for message {@code m} to the relevant places, i.e. to the realtime metrics,
	 * to the metrics event log and to the open traffic log, if monitoring is enabled for the message.
	 * @param m The message to retrieve metrics from
	 * @param mm For a wrapper around metrics recorded in the request/response
	 */
	public void notifyMessageMetricsComplete(Message m, IMessageMetrics mm) {
		// If this attribute does not convert to true, none of the three sinks is updated. Each
		// sink checks its own enable flag and catches its own exceptions, so a failure in one
		// never stops the others.
		if (!BooleanUtil.toBoolean(m.get("monitoring.enabled")))
			return;
				
		//update the realtime monitoring agent with accumulative metrics
		updateRtmMetrics(m, mm);

		//log metrics information to metrics event log file
		logMetricsEvent(m, mm);
		
		// Open Traffic: log monitoring event to the open traffic log
		logOpenTrafficEvent(m, mm);
	}

	/**
	 * Updates all realtime metrics for a single message {@code m}.
	 * This includes enabled metrics for clients which are recorded in the message.
	 * @param m The message to retrieve metrics from
	 * @param mm For a wrapper around metrics recorded in the request/response
	 */
	private void updateRtmMetrics(Message m, IMessageMetrics mm) {
		//exit if realtime monitoring not enabled
		if(!RealtimeMonitoring.isMonitoringEnabled()){
			return;
		}

		try
		{
			// The overall client response outcome is mapped once; it feeds the system overview
			// count and is the default outcome for every client below.
			ResponseStatusRecord clientResponse = mm.getClientResponse();
			/* convert the outcome/result recorded for the client response 
					into the correct metric name */
			String metricName = IMessageMetrics.mapStatusResult(
				mm.getClientResponse().getResponseStatus()
			);

			/* increment this outcome metric */
			RealtimeMonitoring.getSystemOverviewMetrics().increment(metricName);

			/* now do something similar for all authenticated clients that
				the message has had some interaction with
			*/
			if (MetricGroupTypeRegistry.getInstance()
				.getMetricGroupType("Client").isEnabled()) {

				/* get all interactions with clients out of the provider events
					recorded with the message
				*/
				List<ServiceCallSubEvent> serviceCallSubEvents 
					= mm.getServiceCallSubEvents();
			
				//collate the subjects
				Set<String> subjects = new HashSet<>();
				// Only events with monitoring enabled and a non-null client are used; the set
				// makes a client reached by several service calls count once per message.
				for (ServiceCallSubEvent sevtEvent : serviceCallSubEvents) {
					if (sevtEvent.monitoringEnabled && sevtEvent.client != null) {
						subjects.add(sevtEvent.client);
					}
				}
				
				//we have a deduped list of subject identifiers, now increment the relevant counts
				for (String subjectId : subjects) {
					// A failure for one client is traced, and the remaining clients are still
					// counted.
					try {
						MetricGroup subjectMG = new MetricGroup(subjectId, "Client");
						subjectMG.increment("numMessages");
						int numClientServices = 0;
						Integer serviceResultOutcome = null; 
						Map<String, String> ssubjects = mm.getServiceSubjects();
						// service outcomes...
						Map<String, Integer> svcSubjResults = mm.getSvcCxtResults(); // [serviceName, resultoutcome]
						// Counts the services on this message whose subject is this client;
						// serviceResultOutcome keeps the outcome of the last match found, in
						// HashMap key order.
						for (String serviceName : ssubjects.keySet()) {
							if (ssubjects.get(serviceName).equals(subjectId)) {
								numClientServices++;
								serviceResultOutcome = svcSubjResults.get(serviceName);
							}
						}
						// A client gets its own service's outcome only when exactly one service
						// belongs to it and that outcome was recorded and differs from the client
						// response. Otherwise the overall outcome is used.
						if (numClientServices == 1 && serviceResultOutcome != null && clientResponse.getResponseStatus() != serviceResultOutcome) {
							String overrideMetricName = IMessageMetrics.mapStatusResult(serviceResultOutcome);
							subjectMG.increment(overrideMetricName);
							if (Trace.isDebugEnabled())
								Trace.debug("For client [" + subjectId + "], override client response result ["
										+ clientResponse.getResponseStatus() + "] with [" + serviceResultOutcome + "]");
						} else
							subjectMG.increment(metricName);
					}
					catch (Exception e) {
						Trace.error("Failed to increment metrics counters for client" + e);
					}
				}
			}
			/* Update message counters for accumulative metrics */
			if (mm.getServiceSubjects().size() > 0)
				new MetricGroup("AccumalativeAuthenticatedClientsCount", "Clients").increment("numMessages");
			// These accumulative counters sit outside the Client group check, so they are updated
			// even when that group type is disabled. The clients counter counts a message when any
			// service subject is recorded; this one counts it when service.name is set.
			if (m.get("service.name") != null)
				new MetricGroup("AccumalativeWebServiceCount", "Services").increment("numMessages");
		} 
		catch (Exception e) {
			// Any failure before this point also skips the accumulative counters for this message;
			// it is only traced.
			Trace.error("Error updating realtime metrics on message completion", e);
		}
	}

	/**
	 * Log a metric event entry in the metrics event log, including the details of the message {@code m}, 
	 * if the metrics event log is enabled in the system.
	 * @param m The message to log
	 * @param mm For a wrapper around metrics recorded in the request/response
	 */
	private void logMetricsEvent(Message m, IMessageMetrics mm) {
			
		//check metrics event logging is enabled
		if(!EventLoggers.get().getConfig().isEnabled()){
			return;
		}

		try {

			//determine the time taken to process the message
			long tFinish = new Date().getTime();
			// The cast needs a Long; a missing attribute unboxes to a NullPointerException, and
			// the entry is skipped via the catch below. Example: received at 1000 ms and finished
			// at 1250 ms gives a duration of 250. Spans longer than about 24.8 days overflow the
			// int.
			long tStart = (Long)m.get("message.reception_time");
			int duration = (int)(tFinish - tStart);
						
			//log message information to the metric event log file
			ArrayList<Object> values = new ArrayList<Object>();
			// Entries are flat name/value pairs: each name is added immediately before its value.
			values.add("type"); values.add("transaction");
			values.add("time"); values.add(System.currentTimeMillis());
			values.add("path"); values.add((String)m.get("http.request.incoming.path"));
			values.add("protocol"); values.add(mm.getInboundProtocolType(m));
			values.add("protocolSrc"); values.add((String)m.get("message.source"));
			values.add("duration"); values.add(duration);
			values.add("status"); 
			values.add(
				IMessageMetrics.mapStatusResultForEventLog(
					mm.getClientResponse().getResponseStatus()
				)
			);
			values.add("serviceContexts"); values.add(mm.getServiceCallSubEvents());
			values.add("customMsgAtts"); values.add(getCustomAttributes(m));
			EventLoggingStore.getInstance().cacheLogEntry(m, values);
		}
		catch(Exception e){
			Trace.error("Error writing record to metrics event log on message completion", e);
		}	
	}
	
	/**
	 * Log a transaction summary entry in the open traffic log, including the details of the message {@code message}, 
	 * if open traffic logging is enabled and the message has a correlation ID.
	 * @param message The message to log
	 * @param mm For a wrapper around metrics recorded in the request/response
	 */
	private void logOpenTrafficEvent(Message message, IMessageMetrics mm) {
		
		//check open traffic logging is enabled
		if (!OpenTrafficLogger.isEnabled()) {
			return;
		}
		
		// Open traffic entries are keyed by correlation ID, so a message without one is not
		// logged.
		CorrelationID corId = message.getIDBase();
		if (corId == null) {
			return;
		}

		try {
			//log message information to the open traffic log
			ArrayList<Object> values = new ArrayList<Object>();
			values.add("path"); values.add((String)message.get("http.request.incoming.path"));
			values.add("protocol"); values.add(mm.getInboundProtocolType(message));
			values.add("protocolSrc"); values.add((String)message.get("message.source"));
			values.add("status"); 
			values.add( IMessageMetrics.mapStatusResultForEventLog
							(mm.getClientResponse().getResponseStatus())
			);
			values.add("serviceContexts"); values.add(mm.getServiceCallSubEvents());
			// Uses the same name/value layout as the metrics event entry, without type, time,
			// duration or custom attributes.
			String output = Utils.logToString(values.toArray());
			
			OpenTrafficLogger.logWithJsonValue(corId.toString(), "transactionSummary", output);
		}
		catch(Exception e){
			Trace.error("Error writing record to open traffic event log on message completion", e);
		}
	
	}

	
	
	
	/**
	 * Message attributes are keyed by attribute name and formatted by their registered formatter;
	 * selector attributes are keyed by the selector's string form. Null values are left out, and a
	 * selector key equal to an attribute name overwrites that attribute's entry.
	 */
	private Map<String,String> getCustomAttributes(Message m) {
		Map<String,String> customAttributes = new HashMap<String,String>();
		
		for (String msgAtt : EventLoggers.get().getConfig().getCustomMessageAttributes()) {
			MessagePropertiesFormatter formatter = MessagePropertiesFormatterRegistry.get(msgAtt);
			Object value = m.get(msgAtt);
			if (value != null) {
				customAttributes.put(msgAtt, formatter.displayFormat(value));
			}
		}
		
		for (Selector<String> selectorAtt : EventLoggers.get().getConfig().getCustomSelectorAttributes()) {
			String value = selectorAtt.substitute(m);
			if (value != null) {
				customAttributes.put(selectorAtt.toString(), value);
			}
		}
		
		return customAttributes;
		
	}
	
	
}
