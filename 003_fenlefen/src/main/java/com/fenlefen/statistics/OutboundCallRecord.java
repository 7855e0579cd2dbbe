/*
 * Mutable record of one backend call. The constructor stores the call's identity; complete then
 * copies the byte counts and six timestamps from the transaction, fills any unset timestamp with
 * the current time and appends the record to its owner's outboundCalls, where MessageMetrics later
 * turns it into metrics.
 */
package com.fenlefen.statistics;

import java.net.URI;

/**
 * This class is used to store a complete record of a
 * single gateway to backend system call.
 */
public class OutboundCallRecord {

    public String componentID;
    public String protocol;
    public String host;
    public String port;
    public URI uri;
    public String soapRequestMethod;
    public String soapRequestMethodNamespace;
    public String serviceName;
    public long bytesReqOut, bytesRespIn;
    public long[] times = new long[6];
    public boolean success;
    public String metricGroupType;
    public MessageMetrics metrics;

    public OutboundCallRecord(MessageMetrics metrics, String componentId, String protocol, String host, String port, URI uri, String method, String methodNamespace, String serviceName) {
        this.metrics = metrics;
        this.componentID = componentId;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.uri = uri;
        this.soapRequestMethod = method;
        this.soapRequestMethodNamespace = methodNamespace;
        this.serviceName = serviceName;
    }
    
    /**
     * Leaves metrics null, so complete attaches the record nowhere unless that field is set first.
     */
    public OutboundCallRecord() {}

    /**
     * Each call appends the record again, so completing twice lists it twice; with a null
     * transaction the byte counts keep their prior values and every still-zero timestamp becomes
     * the current time.
     */
    public void complete(IMetricsTransaction transaction, boolean success) {
        this.success = success;
        if (transaction != null) {
            this.bytesReqOut = transaction.getBytesSent();
            this.bytesRespIn = transaction.getBytesReceived();
            for (int i = 0; i < this.times.length; i++) {
                this.times[i] = transaction.getTime(i);
            }
        }
        
        for (int i = 0; i < this.times.length; i++) {
    		if (this.times[i] == 0) {
    			this.times[i] = System.currentTimeMillis();
    		}
    	}
        if (metrics != null) {
        	metrics.outboundCalls.add(this);
        	
        }
    }
}
