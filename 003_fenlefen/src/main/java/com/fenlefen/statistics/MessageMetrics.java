/*
 * Per-message statistics that gather the client response status, outbound call records and
 * service-to-subject mappings while a message is processed. complete is the end point: if the
 * message carries a true monitoring.enabled flag, it increments outcome counters in system,
 * per-client, service, outbound and inbound metric groups, and then it runs the registered
 * completion listeners whether or not metrics were updated. The static setResponseStatus writes a
 * status onto the message and onto the instance stored under its statistics key.
 */
package com.fenlefen.statistics;

import com.fenlefen.circuit.Message;
import com.fenlefen.reporting.rtm.RealtimeMonitoring;
import com.fenlefen.reporting.rtm.api.MetricException;
import com.fenlefen.reporting.rtm.api.MetricGroup;
import com.fenlefen.reporting.rtm.api.MetricGroupType;
import com.fenlefen.reporting.rtm.api.MetricGroupTypeRegistry;
import com.fenlefen.reporting.rtm.api.MetricType;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageMetrics implements Metrics {
    
    /**
     * Called by complete with the finished instance, after any metric updates.
     */
    public static interface CompletionListener {
        void run(MessageMetrics m);
    }
    
    /**
     * Replaced on every status change; the constructor starts it as pass with no category.
     */
    public ResponseStatusRecord clientResponse;
    
    /**
     * Contains outbound calls collected by this runtime message.
     */
    public List<OutboundCallRecord> outboundCalls = new ArrayList<OutboundCallRecord>();
    
    private List<CompletionListener> completionCallbacks = new LinkedList<CompletionListener>();
    /**
     * Inserting at the head makes listeners run newest first: after registering A and then B,
     * complete runs B and then A.
     */
    public void onCompletion(CompletionListener r) {
        completionCallbacks.add(0, r);
    }
    
    /**
     * Values are the subjects; complete counts each distinct subject once and matches these keys
     * against svcCxtResults.
     */
    public Map<String, String> serviceSubjects = new HashMap<String, String>();
    /**
     * Per-service status codes that can override the message outcome for a subject mapped to
     * exactly one service.
     */
    public Map<String, Integer> svcCxtResults = new HashMap<String, Integer>();
    public Set<String> compositeSvcCxtNames = new HashSet<String>();
    public Map<Integer,String> resolvedSvcCxtNames = new HashMap<Integer,String>();

    static {
        // Runs once when the class is initialised; if the native library cannot be loaded, the
        // class fails to initialise.
        System.loadLibrary("RtMonitoring");
    }

    public MessageMetrics() {
        setResponseStatus(ResponseStatusRecord.STATUS_PASS, null);
    }


    /**
     * Only a FAIL status keeps a category: (FAIL, "") stores the unknown-category constant, and
     * (PASS, "x") stores null.
     */
    private void setResponseStatus(int responseStatus, String category) {
        if (responseStatus != ResponseStatusRecord.STATUS_FAIL) {
            category = null;
        } else if (category == null || category.length() == 0) {
            category = ResponseStatusRecord.STR_CATEGORY_UNKNOWN;
        }
        this.clientResponse = new ResponseStatusRecord(responseStatus, category);
    }

    /**
     * The status goes into the message both as its code and as text; the cast expects any
     * statistics entry to be a MessageMetrics.
     */
    public static void setResponseStatus(Message m , int responseStatus, String category) {
        m.put("circuit.response.status", responseStatus);
        m.put("final.status", getStatusAsText(responseStatus));

        MessageMetrics mm = (MessageMetrics)m.get("statistics");
        if (mm != null) {
            mm.setResponseStatus(responseStatus, category);
        }
    }
    
    /**
     * Codes outside the three constants read as Pass here, whereas mapStatusResult names them
     * failures.
     */
    static String getStatusAsText(int status) {
        switch( status ) {
        case ResponseStatusRecord.STATUS_ERROR:
            return "Error";
        case ResponseStatusRecord.STATUS_PASS:
            return "Pass";
        case ResponseStatusRecord.STATUS_FAIL:
            return "Fail";
        }
        return "Pass";
    }

    @SuppressWarnings("unchecked")
	public void complete(Message message) {
    	// A missing flag counts as false, so only messages explicitly marked as monitored update
    	// metrics.
    	Boolean beenMonitored = (Boolean) message.get("monitoring.enabled");
    	if (beenMonitored == null) {
    		beenMonitored = Boolean.FALSE;
    	}
    	if (beenMonitored) {
            try {
                // Update whole-system metrics
                String outcomeMetricName = mapStatusResult(clientResponse.getResponseStatus());
                RealtimeMonitoring.getSystemOverviewMetrics().increment(outcomeMetricName);
                
                // Update metrics per client
                
                // Get unique subject names
                Set<String> uniqueSubjects = new HashSet<String>(this.serviceSubjects.values());
                
                for (String subject : uniqueSubjects) {
                    MetricGroup subjectMG = new MetricGroup(subject, "Client");
                    subjectMG.increment("numMessages");
                    
                    // Counts the services mapped to this subject and keeps the svcCxtResults entry
                    // of the last one reached in map iteration order.
                    int serviceCount = 0;
                    Integer overrideStatusResult = null;
                    for (String service : this.serviceSubjects.keySet()) {
                    	if (this.serviceSubjects.get(service).equals(subject)) {
                    		serviceCount++;
                    		overrideStatusResult = this.svcCxtResults.get(service);
                    	}
                    }
                    // The override applies only to a subject with a single service whose recorded
                    // status differs: with client status PASS and that service at FAIL, the
                    // subject gets failures instead of successes.
                    if (serviceCount == 1 && overrideStatusResult != null && clientResponse.getResponseStatus() != overrideStatusResult) {
                    	// override the result
                        String overrideOutcomeMetricName = mapStatusResult(overrideStatusResult);
                        subjectMG.increment(overrideOutcomeMetricName);
                        if (Trace.isDebugEnabled()) {
                            Trace.debug("For client [" + subject + "], override client response result [" + clientResponse.getResponseStatus() + "] with [" + overrideStatusResult + "]");
                        }
                    }
                    else {
                    	// As normal
                    	subjectMG.increment(outcomeMetricName);
                    }
                }
                
                if (uniqueSubjects.size() > 0) {
                	new MetricGroup("AccumalativeAuthenticatedClientsCount", "Clients").increment("numMessages");
                }
                if (((String)message.get("service.name")) != null) {
                	new MetricGroup("AccumalativeWebServiceCount", "Services").increment("numMessages");
                }
                // A MetricException from any update skips the remaining updates, including these
                // two steps, but the listeners below still run.
                recordOutboundProtocolMetrics(message);
                
                recordInboundProtocolMetrics(message, outcomeMetricName);
                
            } catch (MetricException e) {
            	Trace.error(e);
            }
    	}
    	for (CompletionListener r : completionCallbacks) 
    		r.run(this);
    }

	/**
	 * Unknown codes keep the initial value, so 0 maps to failures just as STATUS_FAIL does.
	 */
	public static String mapStatusResult(int status) {
		String outcomeMetricName = "failures";
        
        switch (status) {
        
        case ResponseStatusRecord.STATUS_ERROR:
        	outcomeMetricName = "exceptions";
        	break;
        
        case ResponseStatusRecord.STATUS_PASS:
        	outcomeMetricName = "successes";
        	break;
        
        case ResponseStatusRecord.STATUS_FAIL:
        	outcomeMetricName = "failures";
        	break;
        	
        default:
        	break;
        }
		return outcomeMetricName;
	}

	/**
	 * Records without metricGroupType are skipped; the rest count against a type named
	 * template:protocol, such as X:http for template X over http, with one group per host. Byte
	 * counts are narrowed to int, which keeps only the low 32 bits.
	 */
	private void recordOutboundProtocolMetrics(Message message) throws MetricException {
		for (OutboundCallRecord ocr : outboundCalls) {
			MetricGroupType targetMGT;
			
			if (ocr.metricGroupType != null) {
				targetMGT = getMetricGroupTypeFromTemplate(ocr.metricGroupType, ocr.metricGroupType + ':' + ocr.protocol);
			}
			else {
				// The outbound call did not demarcate how it is to classified into metric group type
				continue;
			}
			
			MetricGroup metrics = new MetricGroup(ocr.host, targetMGT);
			metrics.increment("numTransactions");
			metrics.increment("volumeBytesIn", (int) ocr.bytesReqOut);
			if (!ocr.success) {
				metrics.increment("numTimeouts");
			} else {
				// Only successful calls report a response time, taken as the difference of two
				// recorded timestamps: times[1] at 1500 and times[3] at 1200 give 300.
				metrics.setValue("responseTime", (int) (ocr.times[1] - ocr.times[3]));
				metrics.increment("volumeBytesOut", (int) ocr.bytesRespIn);
			}
		}
	}

    @SuppressWarnings("unchecked")
	private void recordInboundProtocolMetrics(Message message, String outcomeMetricName) throws MetricException {
		// Both keys are needed; for http the protocol is replaced by http.request.protocol, and if
		// that key is absent the type name becomes InboundProtocol:null.
		String inboundProtocol = (String) message.get("message.protocol.type");
		String inboundProtocolSource = (String) message.get("message.source");
		if (inboundProtocol != null && inboundProtocolSource != null) {
			if (inboundProtocol.equals("http")) {
				inboundProtocol = (String) message.get("http.request.protocol");
			}

        	MetricGroupType inboundProtocolMGT = getMetricGroupTypeFromTemplate("InboundProtocol", "InboundProtocol:" + inboundProtocol);
			MetricGroup inboundProtocolMG = new MetricGroup(inboundProtocolSource, inboundProtocolMGT);

            // For this client, also provide per client metrics
	    	String client = null;

            // With several subjects, the one chosen depends on HashMap iteration order; with none,
            // the authenticated subject id is used.
            if (serviceSubjects.size() > 0)
	        	client = serviceSubjects.values().iterator().next();
	        else
	        	client = (String) message.get("authentication.subject.id");

	    	// Each message raises exactly one outcome counter here: either the per-client group
	    	// chained to the protocol group, or the protocol group itself.
	    	if (client != null) {
	        	// Update metrics per inbound protocol and client
        		MetricGroup inboundProtocolPerClientMG = new MetricGroup(client, "InboundProtocolUsagePerClient", inboundProtocolMG);
        		inboundProtocolPerClientMG.increment(outcomeMetricName);
	    	} else {
	        	// Update metrics per inbound protocol
	        	inboundProtocolMG.increment(outcomeMetricName);
	    	}
		} else {
			Trace.debug("message.protocol.type=" + inboundProtocol + "." + "message.source" + "=" + inboundProtocolSource + ". Cannot generate inbound protocol metrics"); 
		}
	}

    /**
     * Get the MGT with the given name (theMGTName). If no such name, creates a MGT by name theMGTName, and 
     * copying the MTs in the template MGT given by templateMGTName.
     * @param templateMGTName
     * @param theMGTName The name of the MGT to use or create if it does not exist
     * @return The MGT created from the template (or the MGT referred to by theMGTName)
     */
    @SuppressWarnings("unchecked")
	private MetricGroupType getMetricGroupTypeFromTemplate(String templateMGTName, String theMGTName) {
		// The template must be registered, because its metric types are read without a null check;
		// the new type gets its own list copied from the template's values.
		MetricGroupType mgt = MetricGroupTypeRegistry.getInstance().getMetricGroupType(theMGTName);
		if (mgt == null) {
			MetricGroupType templateMgt = MetricGroupTypeRegistry.getInstance().getMetricGroupType(templateMGTName);
			List<MetricType> templateMetricTypes = new ArrayList<MetricType>(templateMgt.getMetricTypes().values());
			mgt = new MetricGroupType(theMGTName, templateMetricTypes);
		}
		return mgt;
	}

	
}
