/*
 * Pulls messages from a configured SQS queue on each poll and runs each one through a configured
 * circuit as a gateway message. Every run() looks up the queue URL, receives up to numMessages
 * messages, and converts each one. The SQS id, receipt handle, body digest and returned attributes
 * become sqs.* attributes. The body goes into an attribute and, in Body mode, into content.body as
 * well. After the circuit returns, a response can be sent to a second queue, and the received
 * message is deleted if configured.
 */
package com.fenlefen.dwe.aws.sqs;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.GetQueueUrlRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.aws.AWSFactory;
import com.fenlefen.circuit.soap.SOAPFaultProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.statistics.IMetricsTransaction;
import com.fenlefen.trace.Trace;

import java.util.List;
import java.util.Map;

public class SQSQueueListener extends MessagePoller 
{
	AmazonSQSClientBuilder sqsClientBuilder;

	private String queueName="requestQueue";
	/**
	 * Passed to the receive request as the number of seconds received messages stay hidden from
	 * other consumers.
	 */
	private int visibilityTimeout=1000;
	/**
	 * Maximum messages per receive call. SQS accepts values from 1 to 10.
	 */
	private int numMessages=10;
	
	/**
	 * Chooses where the SQS body goes on input (Body or Attribute), and where the response text
	 * comes from on output.
	 */
	enum ProcessSQSMessageAs { Body, Attribute };
	private ProcessSQSMessageAs processSQSMessageAs = ProcessSQSMessageAs.Body;
	private String contentType = "text/xml";
	/**
	 * Receives the raw SQS body in both input modes. configure does not change it, so it stays
	 * sqs.body.
	 */
	private String storeInAttribute = "sqs.body";
	
	boolean deleteMessage=true;
	boolean sendResponse=false;
	private String responseQueue = "outQueue";
	ProcessSQSMessageAs takeResponseFrom = ProcessSQSMessageAs.Body;
	/**
	 * Expression evaluated against the message to produce the response text when takeResponseFrom
	 * is Attribute.
	 */
	private Selector<String> responseAttributeName;

	private Circuit topCircuit;
	
	/**
	 * One SOAPFaultProcessor, created once and shared by the InvocationContext of every message.
	 */
	private final SOAPFaultProcessor lastChanceHandler;
	
	public SQSQueueListener() {
		lastChanceHandler = new SOAPFaultProcessor();		
	}
	
	@Override
	public void configure(ConfigContext pack, Entity obj) throws EntityStoreException
	{
		// The clientConfiguration reference is resolved to its entity and used to build the SQS
		// client builder, along with credentials from the same config.
		Entity clientConfig = pack.getEntity(obj.getReferenceValue("clientConfiguration"));
		this.sqsClientBuilder = AWSFactory.createSQSClientBuilder(pack, AWSFactory.getCredentials(pack,obj), clientConfig);
		this.sqsClientBuilder.withRegion(obj.getStringValue("region"));
		
		this.queueName = obj.getStringValue("queueName");
		this.visibilityTimeout = obj.getIntegerValue("visibilityTimeout");
		this.numMessages = obj.getIntegerValue("numMessages");
		// valueOf throws IllegalArgumentException unless the configured string is exactly Body or
		// Attribute. The same applies to takeResponseFrom.
		this.processSQSMessageAs = ProcessSQSMessageAs.valueOf(obj.getStringValue("processSQSMessageAs"));
		this.contentType = obj.getStringValue("contentType");
		
		this.deleteMessage = obj.getBooleanValue("deleteMessage");
		this.sendResponse = obj.getBooleanValue("sendResponse");
		this.responseQueue = obj.getStringValue("responseQueue");
		this.takeResponseFrom = ProcessSQSMessageAs.valueOf(obj.getStringValue("takeResponseFrom"));
		// The configured string is compiled once here as a selector that yields a String.
		this.responseAttributeName = new Selector<String>(obj.getStringValue("responseAttributeName"),String.class);
		
		this.topCircuit = pack.getCircuit(obj.getReferenceValue("filterCircuit"));
		// The superclass call comes last because it starts the poller thread, and run() needs
		// every field above to be set already.
		super.configure(pack,obj);		
	}

	private int processMessage(Message message) 
	{
		Trace.info("passing off sqs message to service thread");
		com.fenlefen.circuit.Message m = createFenlefenMessage(message);
		SQSMessageItem item = new SQSMessageItem(m);
		// Returns the int that InvocationEngine gives for this message.
		return item.process();
	}
	
	private void addAttribute(com.fenlefen.circuit.Message m, String name, Object value)
	{
		Trace.debug("adding to attribute " + name + " with value " + value);
		m.put(name, value);
	}
	
	private com.fenlefen.circuit.Message createFenlefenMessage(Message message) 
	{
		com.fenlefen.circuit.Message m = new com.fenlefen.circuit.Message(null,this);
		Trace.debug("SQS message ID is: " + m.get("id"));
		m.put("sqs.message", message);
		
		addAttribute(m,"sqs.MessageId",message.getMessageId());
		addAttribute(m,"sqs.ReceiptHandle",message.getReceiptHandle());
		addAttribute(m,"sqs.MD5OfBody",message.getMD5OfBody());
		
		// Each attribute SQS returned is copied with an sqs. prefix. For example, SentTimestamp
		// becomes sqs.SentTimestamp.
		for (Map.Entry<String,String> entry : message.getAttributes().entrySet()) addAttribute(m,"sqs." + entry.getKey(),entry.getValue());
		
		switch (processSQSMessageAs)
		{
		case Body:
			setBodyFromSQS(m,message);
			break;
		case Attribute:
			setAttributeFromSQS(m,message);
			break;
		}
		
		m.put("message.protocol.type", "sqs");
		m.put("message.source", "sqs:" + queueName);
		// Records whether global metrics monitoring was on when the message was created.
		m.put("monitoring.enabled", new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
		
		return m;
	}

	private void setAttributeFromSQS(com.fenlefen.circuit.Message m, Message message) 
	{
		if (Trace.isDebugEnabled())
		{
			Trace.debug("Setting sqs content to attribute: " + storeInAttribute);
		}
		m.put(storeInAttribute, message.getBody());
	}

	private void setBodyFromSQS(com.fenlefen.circuit.Message m, Message message) 
	{
		if (Trace.isDebugEnabled())
		{
			Trace.debug("Setting sqs content to attribute: " + storeInAttribute);
		}
		// In Body mode the raw text is also stored in the attribute, so circuits can read it
		// either way.
		m.put(storeInAttribute, message.getBody());

		// store incoming request as the message body
		ContentType ct = new ContentType(ContentType.Authority.MIME, contentType);
		HeaderSet headers = new HeaderSet();
		headers.addHeader("Content-Type", ct);
		String content = message.getBody();
		// getBytes() uses the platform default charset, so non-ASCII text depends on the JVM's
		// settings.
		Body body = Body.create(headers, ct, new ByteArrayContentSource(content.getBytes()));
		m.put("content.body", body);
	}

	/**
	 * Per-message metrics transaction that drives the circuit run and the optional response, and
	 * is attached to the message when processing ends.
	 */
	private class SQSMessageItem implements IMetricsTransaction
	{
      private com.fenlefen.circuit.Message m;
      private long bytesSent;
      private long bytesReceived;
      private long[] times = new long[6];
      
      SQSMessageItem(com.fenlefen.circuit.Message m) { this.m = m; }
      

      private int process() 
      {
    	  int ret = 1;
          try
          {
          	InvocationContext ic = new InvocationContext(this, lastChanceHandler, topCircuit);  
        	ret = InvocationEngine.processMessage(ic, m); 
            // The response is sent only after the circuit returns normally. If sending throws, the
            // exception reaches run(), which then skips deleting the message.
            if (sendResponse) sendResponse();
          }
          finally
          {
             // In finally, so the metrics transaction is attached and complete() runs even when
             // the circuit or the response fails.
             m.put("message.metrics.transaction", this);
             m.complete();
          }
          return ret;
		}

	private void sendResponse() 
	{
	      if (responseQueue==null || responseQueue.length()==0)
	      {
	    	  Trace.error("response queue is not configured to send a response");
	    	  return;
	      }
	      if (Trace.isDebugEnabled())
		{
		      Trace.debug("sending the response to SQS queue: " + responseQueue);
		}
	      
		// A new client is built and the response queue URL is looked up for every response sent.
		AmazonSQS sqsClient = sqsClientBuilder.build();
		GetQueueUrlRequest getQueueUrlRequest = 
	            new GetQueueUrlRequest().withQueueName(responseQueue);
	    String queueURL = sqsClient.getQueueUrl(getQueueUrlRequest).getQueueUrl();
	    
	    String content = null;
	    switch (takeResponseFrom)
		{
		case Body:
			content = getTextFromBody(m);
			break;
		case Attribute:
			content = getTextFromAttribute(m);
			break;
		}
	    
	    // Nothing is sent when the chosen source yields null. For example, this happens when the
	    // response attribute expression resolves to nothing.
	    if (content==null)
	    {
	    	Trace.error("no content to be written to response queue");
	    } 
	    else 
	    {
	    	SendMessageResult result = sqsClient.sendMessage(new SendMessageRequest(queueURL, content));
	  
	    if (Trace.isDebugEnabled())
		{
			Trace.debug("result from sending response " + result);
		}

		Trace.debug("Sent message with SQS id " + result.getMessageId());
	  }
	}

	private String getTextFromAttribute(com.fenlefen.circuit.Message m) 
	{
		return responseAttributeName.substitute(m);
	}

	private String getTextFromBody(com.fenlefen.circuit.Message m) 
	{
		// Substituting ${content.body} renders the message body as text for the response.
		Selector<String> bodyToString = new Selector<String>("${content.body}",String.class);
		return bodyToString.substitute(m);
	}

	@Override
	public long getBytesReceived() { return bytesReceived; }

	@Override
	public long getBytesSent() { return bytesSent; }

	/**
	 * Valid indexes are 0 to 5. Any other index throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public long getTime(int index) { return times[index]; }
	}
	

	@Override
	public void run() 
	{
		Trace.debug("connecting to " + queueName);
		// The client and queue URL are rebuilt on every poll, not cached between runs.
		AmazonSQS sqsClient = sqsClientBuilder.build();
		GetQueueUrlRequest getQueueUrlRequest = 
                new GetQueueUrlRequest().withQueueName(queueName);
        String queueURL = sqsClient.getQueueUrl(getQueueUrlRequest).getQueueUrl();
	
        ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(queueURL);
        receiveMessageRequest.setMaxNumberOfMessages(numMessages);
        receiveMessageRequest.setVisibilityTimeout(visibilityTimeout);
        List<Message> messages = sqsClient.receiveMessage(receiveMessageRequest).getMessages();
        
        Trace.debug("Received " + messages.size() + " message(s) from the SQS queue '" + queueName + "'");
        for (Message message: messages) 
        {       	
        	// Opens a disposal scope per message. It is closed and emptied in finally, so
        	// resources from one message never carry over to the next.
        	Disposer.pushForThread();
            try 
            {
        		int status = processMessage(message); 
        		if (Trace.isDebugEnabled())
        		{
        			Trace.debug("Policy for SQS listener returned " + status);
        		}
                // Delete the message
                if (deleteMessage)
                {
                	// Deletion depends only on processMessage returning normally, not on its
                	// status. A message whose processing throws is left in the queue and becomes
                	// visible again after the visibility timeout.
                	String messageRecieptHandle = message.getReceiptHandle();
                	sqsClient.deleteMessage(new DeleteMessageRequest(queueURL, messageRecieptHandle));
                }
            }
            catch (Throwable t)
            {
               // One failed message is traced and the loop goes on with the rest of the batch.
               Trace.error("Processing of received SQS message failed: '" + message + "'", t);
            }
            finally 
            {
              Disposer.popForThread().disposeAll();
            }
         }
	}

	/**
	 * The poller needs no extra cleanup at stop, because each run() builds and drops its own
	 * client.
	 */
	@Override
	public void stopped() 
	{
		// Nothing to do
	}

}
