/*
 * Polls an Amazon SQS queue on a daemon thread and runs each received message through the
 * configured top circuit. The poller waits up to pollRateMs on this object's monitor, and
 * configure and unload call notify on that monitor so new settings or a stop request take effect
 * without waiting out the interval. Each pass connects to the queue, receives up to numMessages
 * messages, turns each into a circuit message carrying its attributes, SQS ids and body, and runs
 * it through a PopMessageItem. After that it deletes the message if configured, and sends a
 * response attribute to a second queue when one is named.
 */
package com.fenlefen.dwe.aws.sqs;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.aws.AWSCredential;
import com.fenlefen.circuit.aws.AWSCredentials;
import com.fenlefen.circuit.aws.sqs.SendToSQSQueueProcessor;
import com.fenlefen.circuit.soap.SOAPFaultProcessor;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.statistics.IMetricsTransaction;
import com.fenlefen.system.ThreadUtil;
import com.fenlefen.trace.Trace;
import com.xerox.amazonws.sqs2.Message;
import com.xerox.amazonws.sqs2.MessageQueue;
import com.xerox.amazonws.sqs2.SQSException;
import com.xerox.amazonws.sqs2.SQSUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * DWE Loadable module for listening to a SQS queue.
 */
public class SQSQueueListener implements LoadableModule {

	/**
	 * These defaults hold only until configure overwrites each of them from the entity.
	 */
	private int pollRateMs = 10000;
	private Thread pollerThread;
	AWSCredential credentials = null;
	private String queueName = "queueXMLInbound";
	private int visibilityTimeout = 1000;
	private int numMessages = 10;
	private String contentType = "text/xml";
	boolean deleteMessageAfterProcessing = true;
	private String responseQueue = "responseQueue";
	private String responseAttributeName = "responseAttributeName";
    /**
     * Set under the monitor by unload; the poller reads it after each wake-up and returns from its
     * loop.
     */
    private boolean stop;
    /**
     * True for the duration of pollSQSQueue and reset in its finally block; poll starts a pass
     * only while it is false.
     */
    private boolean processing = false;
    private Circuit topCircuit;
    // last chance fault processor
    private final SOAPFaultProcessor lastChanceHandler = new SOAPFaultProcessor();

	public SQSQueueListener() {
		// default constructor
	}

	@Override
	public void configure(SolutionPack pack, Entity obj) throws EntityStoreException {
		this.topCircuit = pack.cache.getCircuit(obj.getReferenceValue("filterCircuit"));
		ESPK credentialPK = obj.getReferenceValue("awsCredential");
		this.credentials = AWSCredentials.getInstance().getCredentials(credentialPK);
		this.queueName = obj.getStringValue("queueName");
		this.visibilityTimeout = obj.getIntegerValue("visibilityTimeout");
		this.numMessages = obj.getIntegerValue("numMessages");
		this.pollRateMs = obj.getIntegerValue("pollRateMs");
		this.contentType = obj.getStringValue("contentType");
		this.deleteMessageAfterProcessing = obj.getBooleanValue("deleteMessage");
		this.responseQueue = obj.getStringValue("responseQueue");
		this.responseAttributeName = obj.getStringValue("responseAttributeName");
		
		// Waking the poller here makes it poll at once with the new settings instead of after the
		// rest of pollRateMs; notify must be called while holding the monitor.
		synchronized (this) {
			notify();
		}
		
	}
	
	/**
	 * Runs on the calling poller thread, not a separate worker; an IOException or SQSException
	 * from the circuit or the response send reaches pollSQSQueue, which then does not delete that
	 * message.
	 */
	private void processMessage(Message message)
			throws IOException, SQSException
	{
		Trace.info("passing off sqs message to service thread");
		
		com.fenlefen.circuit.Message m = createFenlefenMessage(message);
		PopMessageItem item = new PopMessageItem(m);
		item.process();
	}
	
	 /**
	  * Builds a circuit message without a correlation id, copying every SQS attribute as a
	  * property under its own key before adding the SQS body, MD5, id, receipt handle and the body
	  * object.
	  */
	 private com.fenlefen.circuit.Message createFenlefenMessage(Message message) {
	    	com.fenlefen.circuit.Message m = new com.fenlefen.circuit.Message(null, this);
	    	 
	    	Trace.debug("SQS message ID is: " + m.get("id"));
	    	// Construct an empty set of headers
	    	HeaderSet headerSet = new HeaderSet();
	    	
	    	Map<String, String> attributes =  message.getAttributes();
	    	
	    	Iterator it = attributes.entrySet().iterator();
	    	 
	    	while(it.hasNext()) {
	    		Map.Entry e = (Map.Entry) it.next();
	    		String key = (String)e.getKey();
	    		String value = (String)attributes.get(key);
	    		m.put(key, value);
	    	}
	    	m.put("SQSBodyMD5", message.getBodyMD5());
	    	String content = message.getMessageBody();
	    	m.put("SQSMessageBody", content);
	    	m.put("SQSMessageId", message.getMessageId());
	    	m.put("SQSReceipteHandle", message.getReceiptHandle());
	    	// String.getBytes() uses the JVM's default charset, so the body bytes depend on that
	    	// platform setting.
	    	ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
	    	// The content type comes from configuration, not from the message, so every message
	    	// from this queue is labelled alike, text/xml by default.
	    	ContentType ct = new ContentType(ContentType.Authority.MIME, contentType);
	        Body body = Body.create(headerSet, ct, new InputStreamContentSource(in));

	        m.put("content.body", body);
	        
	        m.put("message.protocol.type", "sqs");
	        // With the default queue name this gives sqs:queueXMLInbound.
	        m.put("message.source", "sqs:" + queueName);
	        
	        m.put("monitoring.enabled", new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
	        
	    	 return m;
	    	 
	    }

		
	    /**
	     * Runs one message and also serves as the metrics transaction handed to the invocation
	     * engine and stored on the message. No code in this file assigns bytesSent, bytesReceived
	     * or times, so the getters report zero.
	     */
	    private class PopMessageItem implements IMetricsTransaction
		{
			private com.fenlefen.circuit.Message m;
			private long bytesSent, bytesReceived;
			/**
			 * getTime accepts indexes 0 to 5; any other index throws
			 * ArrayIndexOutOfBoundsException.
			 */
			private long[] times = new long[6];

			PopMessageItem(com.fenlefen.circuit.Message m)
			{
				this.m = m;
			}

			/**
			 * The metrics transaction is stored on the message even when processing throws, but
			 * complete is reached only when the circuit and any response send finish without an
			 * exception.
			 */
			private void process()
				throws IOException, SQSException
			{
				try {
					InvocationEngine.processMessage(topCircuit, m, lastChanceHandler, this);

					// handle response if we have a response
					if (responseQueue != null && responseQueue.length()>0) {
						Trace.debug("sending the attribute '"+responseAttributeName+"' to the queue: "+responseQueue);
						// The response carries the value of the message attribute named
						// responseAttributeName as the circuit left it; a null or empty
						// responseQueue skips this step.
						String id = SendToSQSQueueProcessor.sendToQueue(responseQueue, credentials.getAwsAccessKeyId(), credentials.getSecretAccessKey(),
								responseAttributeName, m);
						Trace.debug("Sent message with SQS id "+id);
					}

				} finally {
					m.put("message.metrics.transaction", this);
				}
				m.complete();
			}

			@Override
			public long getBytesReceived()
			{
				return bytesReceived;
			}

			@Override
			public long getBytesSent()
			{
				return bytesSent;
			}

			@Override
			public long getTime(int index)
			{
				return times[index];
			}		 	   
	    }

	/**
	 * Connects anew on every pass. Messages are handled in order: an IOException for one is logged
	 * and that message stays undeleted, while an SQSException ends the pass and leaves the
	 * remaining messages undeleted in the queue.
	 */
	private void pollSQSQueue() throws SQSException {
		this.processing = true;
		try {
			Trace.debug("connecting to "+this.queueName);
			MessageQueue msgQueue = SQSUtils.connectToQueue(this.queueName, credentials.getAwsAccessKeyId(),
					credentials.getSecretAccessKey());
			Message[] messages = msgQueue.receiveMessages(this.numMessages,
					this.visibilityTimeout);

			// If we have messages, process them
			if (messages != null && messages.length > 0) {
				Trace.debug("Received "+messages.length+" message(s) from the SQS queue '"+queueName+"'");

				for (int i=0; i< messages.length; i++)  {

					try {
						processMessage(messages[i]);
						// If the DeleteMessage flag is set, delete the message from the queue
						if (deleteMessageAfterProcessing) {
							// Deletion happens only after processMessage returned normally; with
							// deleteMessage false each message becomes visible again once its
							// visibility timeout lapses and is received again.
							msgQueue.deleteMessage(messages[i]);						
						}
					} catch (IOException fnf) {
						Trace.error("Cannot process message "+messages[i]);
					}
				}

			} else {
				Trace.debug("Received no messages from the SQS queue '"+queueName+"'");
			}
		} finally {
			this.processing = false;
		}
	}
	
	/**
	 * Loops until stop is seen; a pass is skipped while queueName is null, and an SQSException is
	 * logged without ending the loop.
	 */
	private void poll() {
		
		Trace.info("running SQS queue poll thread: poll rate "+pollRateMs);
		    
	     while (true) {
	         synchronized(this) {
	             // wait requires the monitor, hence the synchronized block; a notify from
	             // configure or unload ends the wait early.
	             ThreadUtil.waitNoInterrupt(this, pollRateMs);
	             if (queueName == null)  {
	                 continue;
	             }
	         }
	         
	         // mark the service active while polling
	         Service.getInstance().active();
	         
	         try {
	             // stop is checked after active() so the finally block still calls inactive() on
	             // the way out.
	             if (stop) {
	                 Trace.info("stopping SQS queue scanner poll thread ");
	                 return;
	             }
	             if (!this.processing) {
	            	 pollSQSQueue();
	             }
	         } catch (SQSException e) {
	        	 Trace.error("error processing polling SQS queue ", e);
	         } finally {
	             Service.getInstance().inactive();
	         }
	     }
	}
	
	
	
	@Override
	public void load(LoadableModule parent, String name) {

        // Daemon thread, so it does not keep the JVM alive; the first poll comes only after a full
        // pollRateMs wait or a notify.
        pollerThread = new Thread() {
            @Override
            public void run() {
                poll();
            }
        };
        pollerThread.setDaemon(true);
        pollerThread.start();
	}

	@Override
	public void unload() {
		// Wakes a waiting poller, which then returns; a pass already in progress finishes first.
		synchronized (this) {
			stop = true;
			notify();
		}
	}

}
