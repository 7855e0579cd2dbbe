/*
 * Collects per-message results for analytics and, when a message completes, feeds them to realtime
 * monitoring counters and the metrics event log, then runs the registered completion listeners.
 * While the message is processed, callers fill the public lists and maps: sub-events,
 * service-to-client subjects and per-service results. The static setResponseStatus records the
 * client outcome both on the Message and in the MessageMetrics stored under its "statistics"
 * property. complete should be called last, because updateRtmMetrics and logMetricsEvent read that
 * accumulated state and clientResponse. Status codes 1, 2 and 3 are turned into text separately
 * for message properties, metric counter names and event log records.
 */
package com.fenlefen.statistics;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.format.MessagePropertiesFormatter;
import com.fenlefen.circuit.format.MessagePropertiesFormatterRegistry;
import com.fenlefen.metrics.eventlog.logger.EventLoggers;
import com.fenlefen.metrics.eventlog.logger.EventLoggingCache;
import com.fenlefen.reporting.rtm.RealtimeMonitoring;
import com.fenlefen.reporting.rtm.api.MetricGroup;
import com.fenlefen.reporting.rtm.api.MetricGroupTypeRegistry;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances of this class represent filtered metrics for a VEmessage.
 * For efficiency, these objects only accumulate the data currently needed for
 * analytics.
 */
public class MessageMetrics {
	
	/**
	 * Interface for receiving a callback on MessageMetrics completion.
	 */
	public interface CompletionListener {
		/**
		 * Called during complete with the MessageMetrics that finished, after any monitoring and
		 * event logging for that message.
		 */
		public void run(MessageMetrics m);
	}
	
	/**
	 * The status as recorded for the client by way of {@link #setResponseStatus(Message, int, String)}.
	 */
	public ResponseStatusRecord clientResponse;
			
	/**
	 * List of outbound calls made during processing of a Message. The calls appear in the order in which
	 * they were made.
	 */
	public List<OutboundCallRecord> outboundCalls = new ArrayList<OutboundCallRecord>();
	
	/**
	 * Held newest-first because onCompletion inserts at the head, and complete walks it in that
	 * order.
	 */
	private List<CompletionListener> completionCallbacks = new LinkedList<CompletionListener>();
	
	// Define a List of ServiceCallSubEvents...
	public List<ServiceCallSubEvent> serviceCallSubEvents =  new ArrayList<ServiceCallSubEvent>();
	
	/**
	 * Keyed by service name with the client subject as the value; updateRtmMetrics counts the
	 * services for each client here and looks up the same keys in svcCxtResults.
	 */
	public Map<String,String> serviceSubjects = new HashMap<String, String>();
	
	// For realtime metrics
	public Map<String, Integer> svcCxtResults = new HashMap<String, Integer>();
	
	public Set<String> compositeSvcCxtNames = new HashSet<String>();
/**
	 * Register a CompletionListener to receive a callback when the message completes. 
	 * If multiple listeners are registered, the first one registered receives its callback last.
	 * @param listener The callback listener to be registered.
	 */
	public void onCompletion(CompletionListener listener) {
		completionCallbacks.add(0,listener);		
	}
	
	/**
	 * Starts at status 2 (Pass) with no fail code, so clientResponse is set before any caller
	 * records a status.
	 */
	public MessageMetrics() {
		setResponseStatus(2, null);		
	}

	/**
	 * Keeps a fail code only for status 3, where a null or empty code becomes "UNKNOWN". For
	 * example, (3, "") records "UNKNOWN" while (2, "X") records null.
	 */
	private void setResponseStatus(int resultCode, String failCode) {
		if(resultCode != 3)
			failCode = null;
		else if(failCode == null || failCode.length() == 0)
			failCode = "UNKNOWN";

		clientResponse = new ResponseStatusRecord(resultCode, failCode);
	}
	
	/**
	 * Writes the numeric status and its text to the message, then updates the MessageMetrics under
	 * "statistics" if one is attached; without it only the message properties change.
	 */
	public static void setResponseStatus(Message m, int resultCode, String failCode) {
		m.put("circuit.response.status", resultCode);
		m.put("final.status", getStatusAsText(resultCode));
		MessageMetrics mm = (MessageMetrics)m.get("statistics");
		if(mm != null) {
			mm.setResponseStatus(resultCode, failCode);
		}
	}
	
	/**
	 * Any code other than 1 or 3 reads as "Pass", so 0 gives "Pass".
	 */
	static String getStatusAsText(int resultCode)
	{
		switch(resultCode)
		{
		case 1:
			return "Error";
		case 2:
			return "Pass";
		case 3:
			return "Fail";
		default:
			return "Pass";
		}
	}
	
	/**
	 * Monitoring and event logging run only when "monitoring.enabled" is a Boolean true, and an
	 * absent or false value skips them. Listeners run in every case, newest registered first.
	 */
	public void complete(Message m) {
		Boolean enabled = (Boolean)m.get("monitoring.enabled");
        if(enabled != null && enabled) {
            updateRtmMetrics(m);
            logMetricsEvent(m);
        }
        for(CompletionListener cl : completionCallbacks) {
			cl.run(this);
		}
	}

	/**
	 * Returns early when realtime monitoring is off. Any exception below is traced, not thrown, so
	 * complete still goes on to the listeners.
	 */
	private void updateRtmMetrics(Message m) {
		if(!RealtimeMonitoring.isMonitoringEnabled())
			return;
		try {
			// update TrafficOverview metrics
			String outcomeMetricName = mapStatusResult(clientResponse.getResponseStatus());
			RealtimeMonitoring.getSystemOverviewMetrics().increment(outcomeMetricName);
			if(MetricGroupTypeRegistry.getInstance().getMetricGroupType("Client").isEnabled()){
				// A set, so a client seen in several sub-events is counted once per message; only
				// sub-events with monitoring on and a client name are counted.
				Set<String> uniqueSubjects = new HashSet<String>();
				for(ServiceCallSubEvent subevent : serviceCallSubEvents ) {
					if(subevent.monitoringEnabled && subevent.client != null) {
						uniqueSubjects.add(subevent.client);	
					}
				}
				for(String subject : uniqueSubjects) {
					// The per-client try keeps one client's failing counter from stopping the
					// rest.
					try {
						MetricGroup subjectMG = new MetricGroup(subject, "Client");
						subjectMG.increment("numMessages");
						int serviceCount = 0;
						Integer overrideStatusResult = null;
						// Counts the services whose subject is this client and keeps the result of
						// the last one matched, which is used only when exactly one matched.
						for(String service : serviceSubjects.keySet()) {
						   if(serviceSubjects.get(service).equals(subject)) {
							   	serviceCount = serviceCount + 1;
							   	overrideStatusResult = svcCxtResults.get(service);
						   }
						}

						// Worked case: one service maps to client c1 with result 3 while the
						// client response is 2, so c1 gets "failures" instead of "successes". With
						// two matching services, no recorded result or an equal result, the
						// overall outcome is used.
						if(serviceCount == 1 && overrideStatusResult != null && clientResponse.getResponseStatus() != overrideStatusResult) {				    
							String overrideOutcomeMetricName = mapStatusResult(overrideStatusResult);
							subjectMG.increment(overrideOutcomeMetricName);
							if(Trace.isDebugEnabled()){
								Trace.debug("For client [" + subject + "], override client response result [" + clientResponse.getResponseStatus() + "] with [" + overrideStatusResult + "]");
							    }
						} else {
							subjectMG.increment(outcomeMetricName);
						}
					}
					catch(Exception e) {
						Trace.error("Failed to increment metrics counters for client" + e);
					}
				}
			}
			// Counted once per message that has any service-to-client subject recorded.
			if(serviceSubjects.size() > 0){
				MetricGroup accumalativeSubjectMG = new MetricGroup("AccumalativeAuthenticatedClientsCount","Clients");
				accumalativeSubjectMG.increment("numMessages");
			}
			if(m.get("service.name") != null) {
				MetricGroup accumalativeWebServiceMG = new MetricGroup("AccumalativeWebServiceCount","Services");
				accumalativeWebServiceMG.increment("numMessages");
			}
		}catch(Exception e) {
			Trace.error("Error updating realtime metrics on message completion", e);
		}
	}

	/**
	 * Returns early when the event log is disabled; otherwise builds one transaction record and
	 * hands it to EventLoggingCache, tracing any error instead of throwing.
	 */
	private void logMetricsEvent(Message m) {
		// Capture message completion metrics and write them to the metrics event log...
		if(!EventLoggers.get().getConfig().isEnabled()){
			return;
		}
		try {
			// Values potentially required for the EventLog record
			String inboundProtocolType = (String)m.get("message.protocol.type");
			// An "http" protocol is replaced by the request's own protocol value when present, and
			// otherwise stays "http".
			if(inboundProtocolType != null && inboundProtocolType.equals("http")) {
				inboundProtocolType = (String)m.get("http.request.protocol");
				if(inboundProtocolType == null)
					inboundProtocolType = "http";
			}
			String inboundProtocolSource = (String)m.get("message.source");
			String path = (String)m.get("resolved.to.path");
			String apiPath = (String)m.get("api.path");

			// The API path plus the method path replaces the resolved path only when both are set,
			// so "/api" and "/items" give "/api/items".
			if(apiPath != null) {
				String methodPath = (String)m.get("api.method.path");
				if(methodPath != null) {
					path = apiPath + methodPath;
				}
			}

			long timeNow = new Date().getTime();
			// Unboxing fails if the reception time is missing; the exception reaches the catch
			// below and no record is written.
			long startTime = (Long)m.get("message.reception_time");
			// Elapsed milliseconds narrowed to int, so a reception time of 1000 with now at 1250
			// gives 250.
			int timeToProcessMessage = (int)(timeNow - startTime);

			// Alternating name and value entries: nine pairs, eighteen elements, in this order.
			List<Object> logValues = new ArrayList<Object>();
            logValues.add("type");
            logValues.add("transaction");
            logValues.add("time");
            logValues.add(Long.valueOf(System.currentTimeMillis()));
            logValues.add("path");
            logValues.add(path);
            logValues.add("protocol");
            logValues.add(inboundProtocolType);
            logValues.add("protocolSrc");
            logValues.add(inboundProtocolSource);
            logValues.add("duration");
            logValues.add(Integer.valueOf(timeToProcessMessage));
            logValues.add("status");
            logValues.add(mapStatusResultForEventLog(clientResponse.getResponseStatus()));
            logValues.add("serviceContexts");
            // The sub-event list itself is added, not a copy made here.
            logValues.add(serviceCallSubEvents);
            logValues.add("customMsgAtts");
            logValues.add(getCustomAttributes(m));
            
			EventLoggingCache.getInstance().cacheLogEntry(m, logValues);
		}
		catch(Exception e) {
			Trace.error("Error writing record to metrics event log on message completion", e);
		}
	}

	/**
	 * Codes outside 1 to 3 map to "unknown".
	 */
	public static String mapStatusResultForEventLog(int status) {
		switch(status) {
		case 1:
			return "exception";
		case 3:
			return "failure";
		case 2:
			return "success";
		default:
			return "unknown";
		}
	}

	/**
	 * Unknown codes count as "failures", whereas getStatusAsText reads them as "Pass".
	 */
	public static String mapStatusResult(int resultCode) {
		String outcomeMetricName;
		switch(resultCode) {
		case 1:
			outcomeMetricName = "exceptions";
			break;
		case 3:
			outcomeMetricName = "failures";
			break;
		case 2:
			outcomeMetricName = "successes";
			break;
		default:
			outcomeMetricName = "failures";
		}
		return outcomeMetricName;
	}

	/**
	 * Includes only configured attribute names that are present on the message, each rendered
	 * through the formatter registered for that name.
	 */
	private Map<String,String> getCustomAttributes(Message m) {
        Map<String,String> customAttributes = new HashMap<String, String>();
        Collection<String> attrNames = EventLoggers.get().getConfig().getCustomMessageAttributes();
        for(String key : attrNames){
        	MessagePropertiesFormatter formatter = MessagePropertiesFormatterRegistry.get(key); 	
        	Object value = m.get(key); 	
        	if (value != null) { 
        		customAttributes.put(key, formatter.displayFormat(value)); 
        	} 		
        }
        return customAttributes;
	}
}
