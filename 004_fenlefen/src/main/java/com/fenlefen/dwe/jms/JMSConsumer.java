/*
 * Receives messages from one configured queue, topic or JNDI-resolved destination on a daemon
 * listener thread and runs each one through the configured circuit. After the circuit runs, it can
 * send a reply to the message's reply-to destination, and it then acknowledges, commits, rolls
 * back or recovers according to the session's message removal policy. The constructor opens a
 * receive session and a response session through initialise(false). configure() later reads the
 * entity settings, resolves the destination, creates the consumer and reply producer, and starts
 * the thread. shutdown() closes every JMS resource and clears listenerThread, which makes the
 * running thread leave its loop. Byte counts and timestamps are exposed to the metrics transaction
 * interface.
 */
package com.fenlefen.dwe.jms;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.PayloadProcessorFactory;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.Leg;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.TrafficMonitorMessageListener;
import com.fenlefen.es.Entity;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.statistics.IMetricsTransaction;
import com.fenlefen.trace.Trace;

import java.util.Arrays;
import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.NamingException;

public class JMSConsumer implements IMetricsTransaction {
	/**
	 * Chooses how initialise() resolves queueOrTopicName: QUEUE and TOPIC by name through the
	 * receive session, JNDI_LOOKUP through the service.
	 */
	public enum JmsDestinationType {  QUEUE,  TOPIC,  JNDI_LOOKUP; };
	private Circuit topCircuit;
	private Destination destination;

	private MessageConsumer consumer;
	private JMSService.ExtractMethod extractMethod;
	private String attributeName;
	
	private final JMSSession requestSession;
	private final int cloneNumber;
	
	private String description;

	private Session sessionImpl;

	/**
	 * Handed to every InvocationContext built in processMessage as its last-chance fault handler.
	 */
	private final GenericFaultProcessor lastChanceHandler = new GenericFaultProcessor();

	private JmsDestinationType destinationType;

	private String queueOrTopicName;

	private String selector;

	private boolean isDurableSubscriber = false;
	
	private String subscriberName;

	/**
	 * Defaults to true, and configure only overrides it when the entity has a sendReply field;
	 * when false no reply producer is created and no reply is sent.
	 */
	boolean sendReply = true;

	//JMS session for response messages
	private Session responseSession;
	private MessageProducer replyProducer;
	
	private int logMask;
	private int payloadMask;
	long bytesSent, bytesReceived;

	
	/**
	 * The listener loop keeps running only while this field refers to that thread, so nulling or
	 * replacing it stops the old thread at its next check.
	 */
	private volatile JMSConsumerThread listenerThread;	
	/**
	 * Set by onJmsConnectionException and cleared by shutdown; while set, the listener waits the
	 * fixed exception timeout after each failure instead of backing off gradually.
	 */
	private volatile boolean connectionFailure = false;

	/**
	 * Millisecond timestamps read through getTime: slots 0 to 4 start at the processing start,
	 * slot 3 becomes the moment a reply send begins, slot 1 when it returns, and slot 5 the end of
	 * the reply and acknowledge phase.
	 */
	private long[] times = new long[6];

	private JMSTrafficMonitor jmsTrafficMonitor=new JMSTrafficMonitor();
	/**
	 * When false, processMessage starts with acked set to true, so its finally block never rolls
	 * back or recovers the session.
	 */
	private boolean rollbackEnabled = true;
	
	/**
	 * Defaults for the listener's millisecond timeouts when the matching system properties are
	 * absent.
	 */
	private static int SLEEP_MAX_TIMEOUT = 10*1000;
	private static int SLEEP_INITIAL_TIMEOUT = 10;

	
	/**
	 * The thread is read before the field is cleared so it can be woken after cleanup; notify cuts
	 * short any backoff wait, and because listenerThread is now null the thread exits. Close
	 * failures are ignored so the remaining resources are still released.
	 */
	void shutdown() {
		JMSConsumerThread t = listenerThread;
		
		connectionFailure=false;
		listenerThread = null;
		destination = null;
		if(sessionImpl != null){
			try{ sessionImpl.close(); }catch(Exception ex){}
			sessionImpl = null;
		}
		
		if(null!=consumer){
			try{ consumer.close(); }catch(Exception ex){}
			consumer = null;
		}
		
		if(responseSession != null){
			try{ responseSession.close(); }catch(Exception ex){}
			responseSession = null;
		}

		if(replyProducer != null) {
			try{ replyProducer.close(); }catch(Exception ex){}				
			replyProducer = null;
		}
		
		if(t != null){
			synchronized(t){
				t.notify();
			}
		}
	}

	JMSConsumer(JMSSession session, int cloneCount) throws JMSException, NamingException {
		this.requestSession = session;
		// One-based, so the description carries a number only for later clones; for example
		// cloneCount 1 gives "JMS Cousumer 2".
		this.cloneNumber = cloneCount +1;
		
		description = "JMS Cousumer"+( cloneNumber > 1 ? " "+cloneNumber : "");
		
		initialise(false);
	}

	/**
	 * Always starts from a shut-down state; if the service is not connected, everything stays
	 * closed. With postConfigure false a failure to create the receive session is logged and
	 * swallowed, with true it is rethrown, and a failure creating the response session always
	 * propagates. Only the postConfigure path goes on to resolve the destination and start the
	 * listener.
	 */
	public void initialise(boolean postConfigure) throws JMSException, NamingException{
		shutdown();
		
		if(!requestSession.service.isConnected()){
			return;
		}
		
		try{
			sessionImpl = requestSession.createSession(true);
		}catch(JMSException ex){
			if(postConfigure){
				throw ex;
			}else{
				Trace.error("Failed to initialise " + description, ex);
				return; 
			}
		}
		
		responseSession = requestSession.createSession(false);
		
		if(postConfigure){
			initialise();
		}
	}
	
	
	/**
	 * Returns null when there is no session or destination yet. Queues and non-durable
	 * subscriptions get a plain consumer with the selector, while a durable subscription needs a
	 * Topic; for example, a JNDI_LOOKUP that yields a queue with isDurableSubscriber set throws
	 * NamingException.
	 */
	private MessageConsumer createConsumer() throws JMSException,	NamingException {
		MessageConsumer rc = null;

		if(null!=sessionImpl && destination!=null) {		
			if(destinationType==JmsDestinationType.QUEUE || !isDurableSubscriber){				
				rc = sessionImpl.createConsumer(destination, selector);				
			} else if(destination instanceof Topic) {
				rc = sessionImpl.createDurableSubscriber((Topic) destination, subscriberName, selector, false);					
			} else {
				throw new NamingException("Cannot create topic durable subscription: destination '"+destination+"' not a topic");
			}
		}
		return rc;
	}
	
	/**
	 * The destination is resolved only with a session and a live connection; otherwise it keeps
	 * its current value, null after shutdown, so createConsumer returns null and no thread starts.
	 */
	private void initialise() throws JMSException, NamingException {
		if(null!=sessionImpl && requestSession.service.isConnected()){
			switch (destinationType) {
			case QUEUE:
				destination = sessionImpl.createQueue(queueOrTopicName);
				break;
			case TOPIC:
				destination = sessionImpl.createTopic(queueOrTopicName);
				break;
			case JNDI_LOOKUP:
				destination = requestSession.service.getDestination(queueOrTopicName);
				break;
			default:
				throw new NamingException("Destination type '"+destinationType+"' not handled by JMS consumer");
			}
		}		
		
		consumer = createConsumer();
		
		if(sendReply && null != responseSession){
			// Created with no fixed destination so each send names the request's reply-to.
			replyProducer = responseSession.createProducer(null);
		}

		if(null!=consumer){
			launchListenerThread();
		}
	}

	/**
	 * Runs one received message end to end: wraps it in a circuit message, invokes the circuit,
	 * optionally replies, then settles the message according to the removal policy. A correlation
	 * ID is created unless the ops settings usage is "SYSTEM".
	 */
	private final void processMessage(Message jmsMessage){
		long startTime = System.currentTimeMillis();
		times[0] = startTime; times[1] = startTime; times[2] = startTime; times[3] = startTime; times[4] = startTime;
		CorrelationID correlationId = !requestSession.getAuditSettings().getOpsSettingsUsage().equals("SYSTEM") ? 
												new CorrelationID(requestSession.getAuditSettings()) : null;
		com.fenlefen.circuit.Message fenlefenMessage = new com.fenlefen.circuit.Message(correlationId, this);
		fenlefenMessage.setLogMask(logMask);
		fenlefenMessage.setPayloadMask(payloadMask);
		fenlefenMessage.addMessageListener(TrafficMonitorMessageListener.instance());
		Trace.debug("New message read from JMS queue, Fenlefen message ID is: " + fenlefenMessage.get("id"));
		fenlefenMessage.put("monitoring.enabled", new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
	
		JMSSession.MessageRemovalPolicy messageAckMode = requestSession.getMessageRemovalPolicy();		
		boolean acked = !rollbackEnabled; // if set to true, allows rollback override
		if(Trace.isVerboseEnabled()){
			trace(jmsMessage, 6);
			if(messageAckMode != JMSSession.MessageRemovalPolicy.IMMEDIATE && messageAckMode != JMSSession.MessageRemovalPolicy.LAZY)
				Trace.trace("Message removal: "+messageAckMode, 6);
		}

		Leg leg = jmsTrafficMonitor.createInboundLeg(fenlefenMessage.correlationId); 
		if (leg!=null) fenlefenMessage.put("leg0", leg.vo);
		try{
			jmsTrafficMonitor.onMessage(leg, requestSession.service.providerUrl, jmsMessage);
			
			fenlefenMessage.setPayloadProcessor(PayloadProcessorFactory.createPayloadProcessor());
			fenlefenMessage.put(JMSMessageProperties.JMS_MESSAGE, jmsMessage);
			fenlefenMessage.put(JMSMessageProperties.JMS_SESSION, sessionImpl);
			fenlefenMessage.put(JMSMessageProperties.JMS_DESTINATION, destination);			
			fenlefenMessage.put(JMSMessageProperties.JMS_PROVIDER_URL, requestSession.service.providerUrl);
			fenlefenMessage.put("message.protocol.type", "jms");
			// Fills the circuit message from the JMS message according to extractMethod; the
			// returned encoding is reused to build the reply.
			JMSService.PopulateMethod responseEncoding = JMSService.jmsExtract(jmsMessage, fenlefenMessage, extractMethod, attributeName);
			fenlefenMessage.put("message.source", requestSession.service.providerUrl + '/' + queueOrTopicName);
			
			// The property is preset to "true" so the circuit can set it to "false", which the ack
			// decision below reads to keep the message.
			if(messageAckMode == JMSSession.MessageRemovalPolicy.FROM_PROPERTY){
				fenlefenMessage.put(requestSession.getMessageRemovalProperty(), "true");
			}

			// Captured before the circuit runs so the reply carries the request's correlation ID
			// and priority.
			Destination replyDest = jmsMessage.getJMSReplyTo();
			String jmsCorrelationID = jmsMessage.getJMSCorrelationID();
			int jmsPriority = jmsMessage.getJMSPriority();

			fenlefenMessage.put("http.headers", fenlefenMessage.get(JMSMessageProperties.JMS_PROPERTIES));
			// Expects the extraction step to have stored the body size as a numeric string;
			// otherwise the exception reaches the outer catch and the circuit is not invoked.
			bytesReceived = new Long((String)fenlefenMessage.get("_fenlefenBodySize"));
			
			int result = InvocationEngine.processMessage(new InvocationContext(this, lastChanceHandler, topCircuit), fenlefenMessage);
			// Any result other than 2 is reported as an error on the inbound leg, but reply and
			// acknowledgement still go ahead.
			if (result!=2) jmsTrafficMonitor.onError(leg, null);

			Leg outLeg = null;
			try {
				boolean to_ack;
				boolean to_reply;
				// UNLESS_EXCEPTION always acknowledges; FROM_PROPERTY acknowledges and replies
				// unless the circuit set the property to "false" (any case); LAZY, IMMEDIATE and
				// any other policy never acknowledge here and reply per sendReply.
				switch(messageAckMode){
				case UNLESS_EXCEPTION:
					to_ack = true;
					to_reply = sendReply;
					break;
				case FROM_PROPERTY:
					String removalProperty = requestSession.getMessageRemovalProperty();
					if(fenlefenMessage.containsKey(removalProperty) && 
							fenlefenMessage.get(removalProperty).toString().equalsIgnoreCase("false")){
						to_ack = false;
						to_reply = false;
					}else{
						to_ack = true;
						to_reply = sendReply;
					}
					break;
				case LAZY:
				case IMMEDIATE:
				default:
					to_ack = false;
					to_reply = sendReply;
				}
				// A reply goes out only when the request named a reply-to destination.
				if (replyDest!=null && to_reply) {
					outLeg = jmsTrafficMonitor.createOutboundLeg(fenlefenMessage.correlationId);
					Trace.debug("Sending the response message to the reply-to: " + replyDest);
					Message jmsReply = JMSService.jmsPopulate(fenlefenMessage, responseSession, responseEncoding, this.attributeName);
					jmsReply.setJMSCorrelationID(jmsCorrelationID);
					jmsReply.setJMSPriority(jmsPriority);
					jmsReply.setJMSReplyTo(null);
					jmsTrafficMonitor.onMessage(outLeg, requestSession.service.providerUrl, jmsReply);
					long sendTime = System.currentTimeMillis(); times[1] = sendTime; times[3] = sendTime;
					replyProducer.send(replyDest, jmsReply);
					times[1] = System.currentTimeMillis();
					// Records the request size as the bytes sent; the reply's own size is not
					// measured.
					bytesSent = bytesReceived;
				} else {
					Trace.debug("Not sending reply-to response");
				}
	
				// Reached only when the reply step did not throw; a transacted session commits,
				// otherwise the message is acknowledged, and only then is acked set.
				if (to_ack) {
					if(sessionImpl.getTransacted()){
						sessionImpl.commit();
					}else{
						jmsMessage.acknowledge();
					}
					acked = true;
				}
			} catch (Throwable t) {
				jmsTrafficMonitor.onError(outLeg, t);
				traceJMSError(t);
			} finally {
				jmsTrafficMonitor.closeLeg(outLeg);
				times[5] = System.currentTimeMillis();
			}
		} catch (Throwable t) {
			jmsTrafficMonitor.onError(leg,t);
			traceJMSError(t);
		}finally{
			// For UNLESS_EXCEPTION and FROM_PROPERTY an unsettled message is rolled back or the
			// session recovered, so the provider delivers it again; this includes FROM_PROPERTY
			// messages the circuit marked "false".
			switch(messageAckMode){
			case UNLESS_EXCEPTION:
			case FROM_PROPERTY:

				if(!acked){
					try{
						Trace.debug("Recovering session '"+queueOrTopicName+"' for message '"+jmsMessage.getJMSMessageID()+"'");
						
						if(sessionImpl.getTransacted()){
							sessionImpl.rollback();
						}else{
							sessionImpl.recover();
						}
					}catch(Throwable ex){
						Trace.debug("Failed to rollback session", ex);
					}
				}
				break;
			}
			
			// Completion and final logging run on every path, including failures.
			fenlefenMessage.put("message.metrics.transaction", this);	
			TrafficMonitorMessageListener.instance().logFinalPayload(fenlefenMessage);	
			fenlefenMessage.complete();
			jmsTrafficMonitor.closeLeg(leg);
		}
	}
	
	/**
	 * Logs the error and, for a JMSException, its linked provider exception as well.
	 */
	private void traceJMSError(Throwable t) {
		Trace.fatal("JMS processing error", t);
		if (t instanceof JMSException) {
			Exception e2 = ((JMSException)t).getLinkedException();
			if (e2!=null) {
				Trace.error("JMS Linked Exception:==>");
				Trace.error(e2);
			}
		}
	}

	/**
	 * Returns at once when the trace level is below the requested one; a JMSException while
	 * reading headers stops the dump, but the closing brace and indentation are still restored.
	 */
	public static void trace(Message jmsMessage, int level) {
		if (Trace.getLevel()<level) return;
		Trace.trace("JMS message {",level);
		Trace.indentEnter();
		try {
			Trace.trace(jmsMessage.toString(),level);
			Trace.trace("Message type: "+jmsMessage.getJMSType(),level);
			Trace.trace("Implementation class: "+jmsMessage.getClass(),level);
			Trace.trace("Destination: "+jmsMessage.getJMSDestination(),level);
			Trace.trace("ReplyTo: "+jmsMessage.getJMSReplyTo(),level);
			Trace.trace("Message ID: "+jmsMessage.getJMSMessageID(),level);
			Trace.trace("Correlation ID: "+jmsMessage.getJMSCorrelationID(),level);
			Trace.trace("Expiration: "+jmsMessage.getJMSExpiration(),level);
			Trace.trace("Priority: "+jmsMessage.getJMSPriority(),level);
			Trace.trace("Redelivered: "+jmsMessage.getJMSRedelivered(),level);
			Trace.trace("DeliveryMode: "+jmsMessage.getJMSDeliveryMode(),level);
			Trace.trace("Timestamp: "+jmsMessage.getJMSTimestamp(),level);			
			for (Enumeration<String> props = jmsMessage.getPropertyNames();props.hasMoreElements();) {
				String property = props.nextElement();
				Trace.trace("Property: name="+property+", value="+jmsMessage.getObjectProperty(property),level);
			}			
		} catch (JMSException e) {
			Trace.error("Error tracing JMS message details" + e.getMessage());
		} finally {
			Trace.indentLeave();
			Trace.trace("}",level);
		}
	}

	private class JMSConsumerThread extends Thread {
		/**
		 * Each pass registers as active, receives for at most one second, processes any message,
		 * and backs off on failure; timeouts come from system properties, in milliseconds.
		 */
		public void run() {
			// note the duration in milliseconds
			long jmsMsgRcvExceptionTimeout = Long.getLong("jmsMsgRcvExceptionTimeoutMillis", JMSConsumer.SLEEP_MAX_TIMEOUT);
			
			long jmsMsgRcvInitialErrorTimeout = Long.getLong(
					"jmsMsgRcvInitialExceptionTimeoutMillis",
					JMSConsumer.SLEEP_INITIAL_TIMEOUT);
			
			long jmsMsgRcvMaxErrorTimeout = Long.getLong(
					"jmsMsgRcvMaxExceptionTimeoutMillis",
					JMSConsumer.SLEEP_MAX_TIMEOUT);
			Exception lastError = null;
			boolean errorLogged = false;
			
			long errCount = 0;
			while(listenerThread == this){
				try {
					// If active() throws, the thread ends without the matching inactive() call.
					Service.getInstance().active();
				} catch(Exception ex) {
					return;
				}

				// Pushed and popped each pass so resources registered while handling one message
				// are disposed before the next receive.
				Disposer.pushForThread();
				try{
					if(listenerThread != this) return;
					
					MessageConsumer c = consumer;
					// Recreates the consumer if it has been cleared and stores it back in the
					// field.
					if(c == null) consumer = c = createConsumer();
					Message m = c.receive(1000);
					if(null!=m) {
						// success!!
						errorLogged = false; 
						errCount = 0; 
						lastError = null;
						processMessage(m);
					}					
				} catch (Exception e) {
					// The first failure is always logged; later ones only if they differ from the
					// previous one in class, message or stack, and only until a connection failure
					// has been logged.
					boolean sameError =  (errCount == 0) ? false : compareExceptions(e, lastError);
					if (!errorLogged && (errCount == 0 || !sameError)) {
						  Trace.fatal(description + " failed to receive message", e);						
					}
					
					++errCount;
					lastError = e;
					// duration to sleep for in milliseconds.
					long sleepTimeout; 
					if(connectionFailure){
						if (!errorLogged) {
							  Trace.fatal("JMS connection has failed with " + requestSession.service.getName() + ": " + destination);
							  errorLogged = true;
						}	
						// milliseconds
						sleepTimeout = jmsMsgRcvExceptionTimeout;
					}else if(errCount > 1){
						// increase the timeout with each failure up to a maximum limit. A success re-initialises
						// note sleepTimeout is in milliseconds. Increase with every ignored failure
						sleepTimeout = Math.min(jmsMsgRcvInitialErrorTimeout * 2 * errCount, jmsMsgRcvMaxErrorTimeout);
					}else{
						sleepTimeout = 0;
					}
					
					// At the cap or every hundredth consecutive error, a rolled-up count is logged
					// when the connection has not failed, and a consumer the session no longer
					// lists shuts itself down.
					if (sleepTimeout >= jmsMsgRcvMaxErrorTimeout || errCount % 100 == 0) {
						//Trace the rolled up count
						if (!connectionFailure && errCount % 100 == 0) {
							Trace.error(description + " faced " + errCount + " consecutive errors");
						}
						
						if (!requestSession.hasConsumer(JMSConsumer.this)) {
							Trace.error("Shutting down failing " + JMSConsumer.this.description);
							JMSConsumer.this.shutdown();
						}						
					}

					try{
						// The wait ends early when shutdown calls notify on this thread.
						if(listenerThread == this && sleepTimeout > 0){
							synchronized (this) {
								this.wait(sleepTimeout);
							}
						}
					}catch(InterruptedException ex){
						Trace.error("Listener of " + JMSConsumer.this.description
								+ "was interrupted", ex);
						// Restores the interrupt flag that the caught exception cleared.
						Thread.currentThread().interrupt();
					}					
				}finally{
					Disposer.popForThread().disposeAll();
					Service.getInstance().inactive();
				}
			}
		}
	}
	
	/**
	 * The same instance counts as equal; messages are compared only when the first exception has
	 * one, and stack traces must match element by element.
	 */
	private static final boolean compareExceptions(Exception e1, Exception e2) {
		if (e1==e2) return true;
		if (e2==null) return false;
		if (e1.getClass()!=e2.getClass()) return false;
		String message = e1.getMessage();
		if (message!=null) if (!message.equals(e2.getMessage())) return false;
		if (!Arrays.deepEquals(e1.getStackTrace(), e2.getStackTrace())) return false;
		return true;
	}
	
	/**
	 * An unknown destinationType name makes Enum.valueOf throw IllegalArgumentException. Without
	 * an entity setting, rollbackEnabled comes from the JMS_ROLLBACK_ENABLED system property,
	 * which defaults to true. For example, clone 2 on TOPIC "a" is described as "JMS Consumer 2
	 * for topic 'a'".
	 */
	public void configure(ConfigContext ctx, Entity entity) throws NamingException,	JMSException {
		extractMethod = JMSService.ExtractMethod.fromInt(entity.getIntegerValue("extractMethod"));
		attributeName = entity.getStringValue("attributeName");
		destinationType = Enum.valueOf(JmsDestinationType.class, entity.getStringValue("destinationType"));
		queueOrTopicName = entity.getStringValue("destination");
		selector = entity.getStringValue("selector");		
		if (entity.containsKey("sendReply")) {
			sendReply = entity.getBooleanValue("sendReply");
		}
		isDurableSubscriber = entity.getBooleanValue("isDurableSubscriber");
		if(entity.containsKey("subscriberName")){
			subscriberName = entity.getStringValue("subscriberName");
		}
		topCircuit = ctx.getCircuit(entity.getReferenceValue("filterCircuit"));
		logMask = entity.getIntegerValue("logMask");
		payloadMask = entity.getIntegerValue("payloadMask");
		if (entity.containsKey("rollbackEnabled")) {
			rollbackEnabled  = entity.getBooleanValue("rollbackEnabled");
		} else {
			rollbackEnabled = Boolean.parseBoolean(System.getProperty("JMS_ROLLBACK_ENABLED", Boolean.TRUE.toString()));
		}
		
		description = "JMS Consumer"+( cloneNumber > 1 ? " "+cloneNumber : "") + " for "
				+ (destinationType == JmsDestinationType.QUEUE ? "queue" :
					(destinationType == JmsDestinationType.TOPIC ? "topic" : "destination"))+
					" '" + queueOrTopicName + "'";
		
		initialise();
	}

	private void launchListenerThread() {
		JMSConsumerThread t = new JMSConsumerThread();
		// As a daemon, the listener does not keep the JVM running.
		t.setDaemon(true);
		// Set before start: the thread runs only while it is the listener.
		listenerThread = t;
		t.start();
		Trace.info("Starting " + description);
	}

	public long getBytesReceived() {
		return bytesReceived;
	}

	public long getBytesSent() {
		return bytesSent;
	}

	/**
	 * Valid indexes are 0 to 5; slot meanings are described at the times field.
	 */
	public long getTime(int index) {
		return times[index];
	}

	public boolean isDurableSubscriber() {
		return isDurableSubscriber;
	}

	/**
	 * Only sets the flag; the listener reacts on its next receive failure.
	 */
	void onJmsConnectionException(JMSException ex) {
		connectionFailure = true;
	}
}
