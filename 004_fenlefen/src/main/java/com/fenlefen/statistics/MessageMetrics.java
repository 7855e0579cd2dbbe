/*
 * Collects per-message outcome data: the client response status, service-call sub-events and
 * per-service results. On completion it publishes them to realtime monitoring counters, the
 * metrics event log and the open-traffic log. complete() runs those sinks only when the message's
 * monitoring.enabled attribute is true, then runs the registered completion listeners in every
 * case. The integer statuses 1, 2 and 3 are mapped to text separately for the message attribute,
 * the metric names and the log records. Most of each sink's work runs inside a try block that
 * traces errors instead of propagating them.
 */
package com.fenlefen.statistics;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.Util;
import com.fenlefen.circuit.format.MessagePropertiesFormatter;
import com.fenlefen.circuit.format.MessagePropertiesFormatterRegistry;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.el.Selector;
import com.fenlefen.metrics.eventlog.Utils;
import com.fenlefen.metrics.eventlog.logger.EventLoggers;
import com.fenlefen.metrics.eventlog.logger.EventLoggingStore;
import com.fenlefen.opentraffic.OpenTrafficLogger;
import com.fenlefen.reporting.rtm.RealtimeMonitoring;
import com.fenlefen.reporting.rtm.api.MetricGroup;
import com.fenlefen.reporting.rtm.api.MetricGroupTypeRegistry;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageMetrics {

  /**
   * Starts as status 2 with no category from the constructor; setResponseStatus replaces the whole
   * record rather than changing it.
   */
  public ResponseStatusRecord clientResponse;

  public List<OutboundCallRecord> outboundCalls = new ArrayList<OutboundCallRecord>();

  private List<CompletionListener> completionCallbacks = new LinkedList<CompletionListener>();

  public List<ServiceCallSubEvent> serviceCallSubEvents = new ArrayList<ServiceCallSubEvent>();
  /**
   * Maps a service context name to the client subject it belongs to, as read in updateRtmMetrics.
   */
  public Map<String, String> serviceSubjects = new HashMap<String, String>();
  /**
   * Status per service context, keyed like serviceSubjects; used to override a single-service
   * client's outcome.
   */
  public Map<String, Integer> svcCxtResults = new HashMap<>();
  public Set<String> compositeSvcCxtNames = new HashSet<>();

  public static interface CompletionListener {
    public void run(MessageMetrics metrics);
  }

  public void onCompletion(CompletionListener r) {
    // Listeners are inserted at the head, so they run in reverse order of registration: the last
    // one added runs first.
    this.completionCallbacks.add(0, r);
  }

  public MessageMetrics() {
    setResponseStatus(2, null);
  }

  /**
   * A category is kept only for status 3. For 3, a null or empty category becomes UNKNOWN; for any
   * other status it is dropped.
   */
  private void setResponseStatus(int status, String category) {
    if (status != 3) {
      category = null;
    } else {
      if (category == null || category.length() == 0) {
        category = "UNKNOWN";
      }
    }
    this.clientResponse = new ResponseStatusRecord(status, category);
  }

  /**
   * Writes the numeric and text status onto the message, and keeps the MessageMetrics stored under
   * statistics in step when there is one.
   */
  public static void setResponseStatus(Message m, int status, String category) {
    m.put("circuit.response.status", status);
    m.put("final.status", getStatusAsText(status));

    MessageMetrics mm = (MessageMetrics) m.get("statistics");
    if (mm != null) {
      mm.setResponseStatus(status, category);
    }
  }

  /**
   * Any status other than 1 or 3 reads as Pass, including unrecognised values.
   */
  static String getStatusAsText(int status) {
    switch (status) {
      case 1:
        return "Error";

      case 3:
        return "Fail";

      case 2:
        return "Pass";
    }

    return "Pass";
  }

  public void complete(Message message) {
    if (Util.toBoolean(message.get("monitoring.enabled"))) {
      updateRtmMetrics(message);
      logMetricsEvent(message);
      logOpenTrafficEvent(message);
    }
    // Listeners run after the sinks, and they run even when monitoring is off for this message.
    for (CompletionListener cl : this.completionCallbacks) {
      cl.run(this);
    }
  }

  private void updateRtmMetrics(Message message) {
    if (!RealtimeMonitoring.isMonitoringEnabled()) {
      return;
    }

    try {
      // Computed once from the client response and reused for the system overview and for any
      // client without an override.
      String outcomeMetricName = mapStatusResult(clientResponse.getResponseStatus());
      // 1. update the global system overview metrics
      RealtimeMonitoring.getSystemOverviewMetrics().increment(outcomeMetricName);

      // 2. update the metrics of each distinct client
      if (MetricGroupTypeRegistry.getInstance().getMetricGroupType("Client").isEnabled()) {
        // Only sub-events with monitoring on and a client are counted. The set makes a client with
        // several sub-events count once per message.
        Set<String> uniqueSubjects = new HashSet<String>();
        for (ServiceCallSubEvent serviceCallSubEvent : serviceCallSubEvents) {
          if (serviceCallSubEvent.monitoringEnabled && serviceCallSubEvent.client != null) {
            uniqueSubjects.add(serviceCallSubEvent.client);
          }
        }
        for (String subject : uniqueSubjects) {
          try {
            // Constructing the group throws if Client is not registered. Each client has its own
            // try block, so one client's failure leaves the rest counted.
            MetricGroup subjectMG = new MetricGroup(subject, "Client");
            // increment numMessages
            subjectMG.increment("numMessages");
            // increment outcome counter (if the client has exactly 1 service context, that context's result overrides the client response)
            int serviceCount = 0;
            // Example: if svcA is the only service mapped to client C, svcCxtResults has svcA=3
            // and the client response is 2, then C gets failures instead of successes. With two
            // services for C, or with equal statuses, the client response's outcome is used.
            Integer overrideStatusResult = null;
            for (String service: serviceSubjects.keySet()) {
              if (serviceSubjects.get(service).equals(subject)) {
                serviceCount++;
                overrideStatusResult = svcCxtResults.get(service);
              }
            }
            if (serviceCount == 1 && overrideStatusResult != null && clientResponse.getResponseStatus() != overrideStatusResult) {
              String overrideOutcomeMetricName = mapStatusResult(overrideStatusResult);
              subjectMG.increment(overrideOutcomeMetricName);
              if (Trace.isDebugEnabled()) {
                Trace.debug("For client [" + subject + "], override client response result [" + clientResponse.getResponseStatus() + "] with [" + overrideStatusResult + "]");
              }
            } else {
              subjectMG.increment(outcomeMetricName);
            }
          } catch (Exception e) {
            Trace.error("Failed to increment metrics counters for client" + e);
          }
        }
      }

      // inc Accumulative clients if (serviceSubjects.size() > 0)
      if (serviceSubjects.size() > 0) {
        // Counted once per message whenever any service context recorded a client subject, however
        // many there are.
        MetricGroup accumalativeClientsCount = new MetricGroup("AccumalativeAuthenticatedClientsCount", "Clients");
        accumalativeClientsCount.increment("numMessages");
      }
      // inc Accumulative webservices if (service.name exist)
      if (message.get("service.name") != null) {
        MetricGroup accumalativeWebServicesCount = new MetricGroup("AccumalativeWebServiceCount", "Services");
        accumalativeWebServicesCount.increment("numMessages");
      }
    } catch (Exception e) {
      Trace.error("Error updating realtime metrics on message completion", e);
    }
  }

  private void logMetricsEvent(Message message) {
    if (!EventLoggers.get().getConfig().isEnabled()) {
      return;
    }

    try {
      long timeNow = new Date().getTime();
      // reception_time must hold a Long; a missing or differently typed value throws, is caught
      // below and no event is logged. Example: received at 1000 ms and completed at 1250 ms gives
      // a duration of 250.
      long startTime = (Long) message.get("message.reception_time");
      int timeToProcessMessage = (int) (timeNow - startTime);

      // Alternating key and value entries. The time field is read from the clock again rather than
      // taken from timeNow.
      List<Object> logValues = new ArrayList<>();
      logValues.add("type");
      logValues.add("transaction");
      logValues.add("time");
      logValues.add(System.currentTimeMillis());
      logValues.add("path");
      logValues.add((String) message.get("http.request.incoming.path"));
      logValues.add("protocol");
      logValues.add(getInboundProtocolType(message));
      logValues.add("protocolSrc");
      logValues.add((String) message.get("message.source"));
      logValues.add("duration");
      logValues.add(timeToProcessMessage);
      logValues.add("status");
      logValues.add(mapStatusResultForEventLog(clientResponse.getResponseStatus()));
      logValues.add("serviceContexts");
      logValues.add(serviceCallSubEvents);
      logValues.add("customMsgAtts");
      logValues.add(getCustomAttributes(message));

      // The record is cached against the message rather than written directly here.
      EventLoggingStore.getInstance().cacheLogEntry(message, logValues);
    } catch (Exception e) {
      Trace.error("Error writing record to metrics event log on message completion", e);
    }
  }

  private String getInboundProtocolType(Message message) {
    String inboundProtocolType = (String) message.get("message.protocol.type");
    // For http, the request protocol replaces the type when present; other types, including null,
    // are returned unchanged.
    if (inboundProtocolType != null && inboundProtocolType.equals("http")) {
      inboundProtocolType = (String) message.get("http.request.protocol");
      if (inboundProtocolType == null) {
        inboundProtocolType = "http";
      }
    }
    return inboundProtocolType;
  }

  private void logOpenTrafficEvent(Message message) {
    if (!OpenTrafficLogger.isEnabled()) {
      return;
    }
    CorrelationID corId = message.getIDBase();
    // Without a correlation ID there is no key for the open-traffic record, so nothing is logged.
    if (corId == null) {
      return;
    }

    try {
      // Same fields as the event-log record minus time, duration and custom attributes, serialised
      // to one string and keyed by the correlation ID.
      List<Object> logValues = new ArrayList<>();
      logValues.add("path");
      logValues.add((String) message.get("http.request.incoming.path"));
      logValues.add("protocol");
      logValues.add(getInboundProtocolType(message));
      logValues.add("protocolSrc");
      logValues.add((String) message.get("message.source"));
      logValues.add("status");
      logValues.add(mapStatusResultForEventLog(clientResponse.getResponseStatus()));
      logValues.add("serviceContexts");
      logValues.add(serviceCallSubEvents);

      OpenTrafficLogger.logWithJsonValue(corId.toString(), "transactionSummary", Utils.logToString(logValues.toArray()));
    } catch (Exception e) {
      Trace.error("Error writing record to open traffic event log on message completion", e);
    }
  }

  /**
   * Unlike getStatusAsText, an unrecognised status gives unknown here.
   */
  public static String mapStatusResultForEventLog(int status) {
    switch (status) {
      case 1:
        return "exception";

      case 3:
        return "failure";

      case 2:
        return "success";
    }

    return "unknown";
  }

  public static String mapStatusResult(int status) {
    // Unrecognised statuses fall through to the default and count as failures. These three names
    // must exist as metrics in the group types used above, or increment throws
    // IllegalArgumentException.
    String outcomeMetricName = "failures";
    switch (status) {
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
        break;
    }
    return outcomeMetricName;
  }

  private Map<String, String> getCustomAttributes(Message m) {
    Map<String, String> customAttributes = new HashMap<String, String>();
    // Configured attribute names are formatted by their registered formatter; attributes absent
    // from the message are skipped.
    for (String msgAtt : EventLoggers.get().getConfig().getCustomMessageAttributes()) {
      MessagePropertiesFormatter formatter = MessagePropertiesFormatterRegistry.get(msgAtt);
      Object value = m.get(msgAtt);
      if (value != null) {
        customAttributes.put(msgAtt, formatter.displayFormat(value));
      }
    }

    // Selector results are keyed by the selector's string form and may overwrite a
    // message-attribute entry with the same key; null results are skipped.
    for (Selector<String> selectorAtt : EventLoggers.get().getConfig().getCustomSelectorAttributes()) {
      String value = selectorAtt.substitute(m);
      if (value != null) {
        customAttributes.put(selectorAtt.toString(), value);
      }
    }

    return customAttributes;
  }

}
