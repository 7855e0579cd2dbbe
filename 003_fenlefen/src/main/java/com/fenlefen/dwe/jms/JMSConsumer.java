/*
 * Listens on one JMS queue or topic, runs each received message through a configured circuit, and
 * can send the circuit's result back to the message's reply-to destination. The constructor only
 * opens the request and response sessions. configure() then loads settings and calls the private
 * initialise(), which resolves the destination, creates the consumer and reply producer, and
 * starts a daemon thread running run(). That thread polls receive() and passes each message to
 * processMessage(), which fills a circuit message, invokes the circuit, replies, acknowledges and
 * reports errors, until shutdown() sets done.
 */
package com.fenlefen.dwe.jms;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.CircuitCache;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.PayloadProcessorFactory;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.TrafficMonitorMessageListener;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.statistics.IMetricsTransaction;
import com.fenlefen.system.Disposer;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.VariantObject;

import java.io.IOException;
import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.NamingException;

/**
 * The consumer is itself the metrics transaction stored on every message, so the byte counts and
 * times it reports always describe the most recent message handled by its single listener thread.
 */
public class JMSConsumer implements IMetricsTransaction, Runnable {
    private Circuit topCircuit;
    private Destination destination;
    private MessageConsumer consumer;
    private JMSService.ExtractMethod extractMethod;
    private String attributeName;
    
    private JMSSession requestSession;
    private Session sessionImpl;
    
    /**
     * Passed to InvocationEngine.processMessage as the fault handler for every message.
     */
    private final GenericFaultProcessor lastChanceHandler =  new GenericFaultProcessor();
    
    private String jmsMetricsId;
    
    private String queueOrTopicName;
    
    private String selector;

    /**
     * Stays true unless the config entity has a "sendReply" key; when false, no reply producer is
     * created and no reply is sent.
     */
    boolean sendReply = true;
    
    /**
     * Its acknowledge mode, not that of sessionImpl, decides whether processMessage calls
     * acknowledge() on the received message.
     */
    private Session responseSession;
    private MessageProducer replyProducer;
    
    private int logMask;
    private int payloadMask;
    
    
    /**
     * bytesReceived is parsed from the body-size property of each message; bytesSent is written
     * only when a reply is sent, so otherwise it keeps its earlier value.
     */
    long bytesSent;
    long bytesReceived;
    /**
     * Volatile because shutdown() writes it from another thread while run() reads it once per
     * loop.
     */
    private volatile boolean done;
    
    //set when a JMS connection exception is reported, see onJmsConnectionException()
    private volatile boolean connectionFailure = false;
    
    /**
     * Slots 0 to 4 hold the receive time. Slots 1 and 3 are set again just before the reply send,
     * and slot 1 is overwritten once the send returns. Slot 5 is set when processing ends.
     * getTime(i) only accepts indexes 0 to 5.
     */
    private long[] times = new long[6];

	private JMSTrafficMonitor jmsTrafficMonitor = new JMSTrafficMonitor();
    
    //default the sleep timeout for the JMS consumer thread to this value
    //the JMS error system property "jmsMsgRcvExceptionTimeoutMillis" 
    //when set will override the value below; otherwise use the default.
    private static int SLEEP_TIMEOUT_DEFAULT = 10000;
    
    /**
     * Setting done first makes run() leave at its next check, which comes within about the 1000 ms
     * receive timeout.
     */
    void shutdown() throws JMSException {
        done = true;
        if (null != consumer)
            consumer.close();
        if (responseSession != null)
        	responseSession.close();
        if (replyProducer != null)
        	replyProducer.close();
    }
    
    /**
     * Only sessions are opened here; no consumer or thread exists until configure() runs.
     */
    JMSConsumer(JMSSession s) throws JMSException, NamingException  {
        this.requestSession = s;
        initialise(false);
    }

    /**
     * Does nothing at all when the service is not connected; with postConfigure true it also
     * rebuilds the consumer and starts another listener thread.
     */
    public void initialise(boolean postConfigure) throws JMSException, NamingException {
  	    if (requestSession.service.isConnected()) {
  	      sessionImpl   = requestSession.createSession(true);
    	  responseSession = requestSession.createSession(false);
    	  if (postConfigure) initialise();
  	    }
    }
    
    /**
     * The destination is refreshed only while connected, and a listener thread is launched only
     * when a consumer could be created.
     */
    private void initialise() throws JMSException, NamingException {
    	if (requestSession.service.isConnected()) destination = requestSession.service.getDestination(queueOrTopicName);
    	
    	if (null != sessionImpl) {
        	consumer = sessionImpl.createConsumer(destination, selector);
    	}
    	
    	if (sendReply && null != responseSession)
    		replyProducer = responseSession.createProducer(null);

    	if (null != consumer)
    		launchListenerThread();
    }
    
    class JMSConsumerException extends JMSException {
        public JMSConsumerException(String reason) {super (reason);}
        /**
         * The JMSException form copies the message and the linked exception; the others make the
         * cause the linked exception, so traceJMSError logs it.
         */
        public JMSConsumerException(JMSException exp) {super(exp.getMessage()); setLinkedException(exp.getLinkedException());}
        public JMSConsumerException(Exception exp) {super(exp.getMessage()); setLinkedException(exp);}
    }

	public void processMessage(Message jmsMessage) throws IOException, JMSException {
		long startTime = System.currentTimeMillis();
		times[0] = startTime;
		times[1] = startTime;
		times[2] = startTime;
		times[3] = startTime;
		times[4] = startTime;
		
		CorrelationID correlationId = null;
		// When ops settings usage is "SYSTEM" the circuit message is built with a null correlation
		// ID.
		if (!requestSession.getAuditSettings().getOpsSettingsUsage().equals("SYSTEM")) {
			correlationId = new CorrelationID(requestSession.getAuditSettings());
		}
		com.fenlefen.circuit.Message msg = new com.fenlefen.circuit.Message(correlationId, this);
		msg.setLogMask(logMask);
		msg.setPayloadMask(payloadMask);
		msg.addMessageListener(TrafficMonitorMessageListener.instance());
		
		Trace.debug("New message read from JMS queue, Fenlefen message ID is: "+msg.get("id"));
		msg.put("monitoring.enabled", Boolean.valueOf(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
		
		if (Trace.isVerboseEnabled())
			trace(jmsMessage, 6);
		
		// The leg may be null; it is closed in the finally block only when present.
		VariantObject leg = jmsTrafficMonitor.onMessageReceive(msg.correlationId, requestSession.service.providerUrl, jmsMessage);
		if(leg != null)
			msg.put("leg0", leg);

		try {
			msg.setPayloadProcessor(PayloadProcessorFactory.createPayloadProcessor());
			msg.put(JMSMessageProperties.JMS_MESSAGE,  jmsMessage);
			msg.put(JMSMessageProperties.JMS_SESSION,  sessionImpl);
			msg.put(JMSMessageProperties.JMS_DESTINATION,  destination);
			msg.put(JMSMessageProperties.JMS_PROVIDER_URL,  requestSession.service.providerUrl);
			msg.put("message.protocol.type", "jms");
			
			// Copies body and properties into msg and returns the encoding that is reused to build
			// any reply.
			JMSService.PopulateMethod responseEncoding = JMSService.jmsExtract(jmsMessage, msg, extractMethod, attributeName);
			
			msg.put("message.source",  requestSession.service.providerUrl + '/'+queueOrTopicName);
			HeaderSet headers = (HeaderSet) msg.get(JMSMessageProperties.JMS_HEADER_SET);
				   msg.put("http.headers", msg.get(JMSMessageProperties.JMS_PROPERTIES));
				   
		    // The size is stored as a String; a missing or non-numeric value throws
		    // NumberFormatException, which the Throwable handler reports as an inbound error.
		    bytesReceived =	new Long((String)msg.get(JMSMessageProperties.JMS_MESSAGE_BODY_SIZE));

			try {
				    // A CircuitAbortException is not caught by the inner handlers, so it reaches
				    // the outer ones and is reported as inbound.
				    InvocationEngine.processMessage(topCircuit, msg, lastChanceHandler,  this);
					
					Destination replyDest = jmsMessage.getJMSReplyTo();
					if (replyDest != null && sendReply) {
						Trace.debug("Sending the response message to the reply-to: "+replyDest);
					    // The reply producer has no fixed destination, so the reply-to address is
					    // passed on each send.
					    Message jmsReply = JMSService.jmsPopulate(msg, responseSession, responseEncoding, attributeName);
					    jmsReply.setJMSCorrelationID(jmsMessage.getJMSCorrelationID());
					    jmsReply.setJMSPriority(jmsMessage.getJMSPriority());
					    long sendTime = System.currentTimeMillis();
					    // For example, received at 1000 and sent at 1040 returning at 1055: slots
					    // 0, 2, 4 stay 1000, slot 3 is 1040, slot 1 ends at 1055.
					    times[1] = sendTime;
					    times[3] = sendTime;
					    replyProducer.send(replyDest, jmsReply);
					    times[1] = System.currentTimeMillis();
					    bytesSent=  bytesReceived;
					    jmsTrafficMonitor.onMessageSend(msg.correlationId, requestSession.service.providerUrl, jmsReply);
					} else {
						Trace.debug("Not sending reply-to response");
					}
					
					// Only in client-acknowledge mode is the message acknowledged, and only after
					// the circuit and reply succeed.
					if (responseSession.getAcknowledgeMode() == Session.CLIENT_ACKNOWLEDGE)
						jmsMessage.acknowledge();
					
			} catch (JMSException jmse) {
				onErrorOutbound(msg, jmse);
			} catch (IOException ioe){
				onErrorOutbound(msg, new JMSConsumerException(ioe));
			} finally {
			    // Slot 5 is recorded even when the circuit or reply fails.
			    times[5] = System.currentTimeMillis();
			}
			
		} catch (JMSException jmse) {
			onErrorInbound(msg, jmse);
		} catch (IOException ioe) {
			onErrorInbound(msg, new JMSConsumerException (ioe));
		} catch (CircuitAbortException ex) {
			onErrorInbound(msg, new JMSConsumerException (ex));
		} catch (Throwable t) {
			// Any other failure, including runtime errors, is wrapped so it goes through the same
			// inbound reporting.
			onErrorInbound(msg, new JMSConsumerException (new Exception(t)));
		} finally {
			// Runs for every message, whatever failed, so the final payload is logged and the
			// message completed.
			msg.put("message.metrics.transaction", this);
			
		    TrafficMonitorMessageListener.instance().logFinalPayload(msg);
   		    
   		    if (leg != null) msg.correlationId.closeLeg(leg);
   		    msg.complete();
		}
	}
	
	/**
	 * Logs the error and any linked exception, then records a receive-side error; a failure while
	 * recording is only logged.
	 */
	public void onErrorInbound(com.fenlefen.circuit.Message msg, JMSException jmse) {
		Trace.fatal("JMS processing error", jmse);
		traceJMSError(jmse);
		
		try {
			jmsTrafficMonitor.onErrorReceive(msg, jmse);
		} catch (JMSException e) {
			Trace.error("Error writing status to events table", e);
		}
	}
	
	public void onErrorOutbound(com.fenlefen.circuit.Message msg, JMSException jmse) {
		Trace.fatal("JMS processing error", jmse);
		traceJMSError(jmse);
		
		try {
			jmsTrafficMonitor.onErrorSend(msg, jmse);
		} catch (JMSException e) {
			Trace.error("Error writing status to events table", e);
		}
	}
	
	private void traceJMSError(JMSException jmse) {
	    Exception linkedException = jmse.getLinkedException();
	    if (linkedException != null) {
	    	Trace.error("JMS Linked Exception:==>");
	    	Trace.error(linkedException);
	    }
	}
    
    /**
     * Returns at once when the trace level is below level; the finally block keeps indentation
     * balanced even if reading a header fails.
     */
    public static void trace(Message jmsMessage, int level) {
    	if (Trace.getLevel()<level)
    		return;
    	Trace.trace("JMS message {", level);
    	Trace.indentEnter();
		try {
			Trace.trace(jmsMessage.toString(), level);
			Trace.trace("Message type: "+jmsMessage.getJMSType(), level);
			Trace.trace("Implementation class: "+jmsMessage.getClass(), level);
			Trace.trace("Destination: "+jmsMessage.getJMSDestination(), level);
			
			Trace.trace("ReplyTo: "+jmsMessage.getJMSReplyTo(), level);
			
			Trace.trace("Message ID: "+jmsMessage.getJMSMessageID(), level);
			Trace.trace("Correlation ID: "+jmsMessage.getJMSCorrelationID(), level);
			Trace.trace("Expiration: "+jmsMessage.getJMSExpiration(), level);
			Trace.trace("Priority: "+jmsMessage.getJMSPriority(), level);
			Trace.trace("Redelivered: "+jmsMessage.getJMSRedelivered(), level);
			Trace.trace("DeliveryMode: "+jmsMessage.getJMSDeliveryMode(), level);
			Trace.trace("Timestamp: "+jmsMessage.getJMSTimestamp(), level);
			for (Enumeration<String> names = jmsMessage.getPropertyNames();names.hasMoreElements();) {
				String name = names.nextElement();
				Trace.trace("Property: name="+name+", value="+jmsMessage.getObjectProperty(name), level);
			}
		} catch (JMSException e) {
			Trace.error("Error tracing JMS message details"+e.getMessage());
		} finally {
			Trace.indentLeave();
			Trace.trace("}", level);
		}
	}



	/**
	 * Each pass marks the service active and pushes a Disposer scope; the finally block disposes
	 * and marks inactive again, also when done causes the break. If active() throws, the thread
	 * ends.
	 */
	public void run() {
        while (true) {
    		    try {
					Service.getInstance().active();
				} catch (Exception e1) {
					return;
				}
    		    Disposer.pushForThread();
    		    try {
	                if (done)
	                    break;
	                
	                Message m = consumer.receive(1000);
	                if (null != m) {
	                    processMessage(m);
	                }
	            } catch (Exception e) {
	            	Trace.fatal("JMS receive failed", e);
	            	
	            	if (connectionFailure) {
	            		// connectionFailure is only ever set to true here, so after the first
	            		// report every failed receive pauses, for 10000 ms unless the system
	            		// property gives another value.
	            		int sleepTimeout = Integer.getInteger("jmsMsgRcvExceptionTimeoutMillis", SLEEP_TIMEOUT_DEFAULT);

	            		try {
	            			Thread.sleep(sleepTimeout);
	            		} catch (InterruptedException ie) {
	            			//if the Thread.sleep() is interrupted then just log the error
	            			//and then set the interrupt flag
	            			Trace.error("JMS consumer interrupted", ie);
	            			
	            			// Restores the interrupt status that catching InterruptedException
	            			// cleared.
	            			Thread.currentThread().interrupt();
	            		}
	            	}
	            } finally {
   	                Disposer.popForThread().disposeAll();
   	                Service.getInstance().inactive();
	            }
    		}
    }

    /**
     * Requires the config entity to hold the read keys except "sendReply"; ends by creating the
     * consumer and starting the listener thread.
     */
    public void configure(CircuitCache cache, Entity config) throws NamingException, JMSException, EntityStoreException {

        extractMethod = JMSService.ExtractMethod.fromInt(config.getIntegerValue("extractMethod"));
        attributeName = config.getStringValue("attributeName");
        
        queueOrTopicName = config.getStringValue("destination");
        jmsMetricsId = "jms://"+queueOrTopicName;
        
        selector = config.getStringValue("selector");
        if (config.containsKey("sendReply"))		
        	sendReply = config.getBooleanValue("sendReply");
        
        topCircuit = cache.getCircuit(config.getReferenceValue("filterCircuit"));
        logMask = config.getIntegerValue("logMask");
        payloadMask = config.getIntegerValue("payloadMask");
		initialise();
    }
    
    private void launchListenerThread() {
        Thread t = new Thread(this);
        // A daemon thread does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        Trace.info("Listening for JMS messages at destination "+queueOrTopicName);
    }

    public long getBytesReceived() {return bytesReceived;}
    public long getBytesSent() {return bytesSent;}
    /**
     * An index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    public long getTime(int i) {
    
        return times[i];
    }
    
    /**
     * Does not stop the loop; it only makes run() pause after later receive failures.
     */
    void onJmsConnectionException(JMSException jmse) {
        connectionFailure = true;
    }
}
