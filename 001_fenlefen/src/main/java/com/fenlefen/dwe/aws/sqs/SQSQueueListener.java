/*
 * Polls an Amazon SQS queue and pushes each received message through the configured filter
 * circuit. On each poll, run fetches up to numMessages messages and turns each into a circuit
 * message carrying the SQS metadata and the payload, either as a MIME body or in one attribute.
 * SQSMessageItem then invokes the circuit and, if configured, sends text from the result to a
 * response queue, and the SQS message is deleted when deleteMessage is set. configure reads every
 * setting before calling super.configure, because that call starts the poller thread that invokes
 * run.
 */
package com.fenlefen.dwe.aws.sqs;

import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.sqs.AmazonSQS;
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

public class SQSQueueListener extends MessagePoller{

    /**
     * Built in configure from the referenced client configuration and the credentials; used for
     * receiving, deleting and sending responses.
     */
    AmazonSQS sqsClient;
    private String queueName = "requestQueue";
    /**
     * Passed to SQS as the visibility timeout, which SQS counts in seconds; while it lasts, other
     * receivers do not get a received message.
     */
    private int visibilityTimeout = 1000;
    /**
     * Maximum number of messages per receive call; SQS accepts 1 to 10.
     */
    private int numMessages = 10;

    /**
     * Constant names must match the configured strings exactly, since configure uses valueOf; the
     * same enum chooses where the inbound payload goes and where response text comes from.
     */
    enum ProcessSQSMessageAs {

        Body,

        Attribute;
    }

    private ProcessSQSMessageAs processSQSMessageAs = ProcessSQSMessageAs.Body;

    private String contentType = "text/xml";
    /**
     * Not read from configuration, so the payload is always stored under "sqs.body".
     */
    private String storeInAttribute = "sqs.body";

    boolean deleteMessage = true;

    boolean sendResponse = false;

    private String responseQueue = "outQueue";

    ProcessSQSMessageAs takeResponseFrom = ProcessSQSMessageAs.Body;

    private Selector<String> responseAttributeName;

    private Circuit topCircuit;

    /**
     * Given to every InvocationContext together with topCircuit.
     */
    private final SOAPFaultProcessor lastChanceHandler = new SOAPFaultProcessor();

    public void configure( ConfigContext ctx, Entity obj ) throws EntityStoreException{

        Entity clientConfig = ctx.getEntity(obj.getReferenceValue("clientConfiguration"));
        sqsClient = AWSFactory.createSQSClient(ctx, AWSFactory.getCredentials(ctx, obj), clientConfig);

        sqsClient.setRegion(RegionUtils.getRegion(obj.getStringValue("region")));

        queueName = obj.getStringValue("queueName");
        visibilityTimeout = obj.getIntegerValue("visibilityTimeout");
        numMessages = obj.getIntegerValue("numMessages");

        // valueOf throws IllegalArgumentException for any value other than "Body" or "Attribute".
        processSQSMessageAs= ProcessSQSMessageAs.valueOf(obj.getStringValue("processSQSMessageAs"));
        contentType = obj.getStringValue("contentType");
        deleteMessage = obj.getBooleanValue("deleteMessage");

        sendResponse = obj.getBooleanValue("sendResponse");

        responseQueue = obj.getStringValue("responseQueue");

        takeResponseFrom = ProcessSQSMessageAs.valueOf(obj.getStringValue("takeResponseFrom"));
        responseAttributeName = new Selector<String>(obj.getStringValue("responseAttributeName"), String.class);

        topCircuit = ctx.getCircuit(obj.getReferenceValue("filterCircuit"));

        // Must stay last: it reads pollRateMs and starts or wakes the poll thread, which would
        // otherwise call run on a half-configured listener.
        super.configure(ctx, obj);
    }



    private int processMessage(Message message){
        Trace.info("passing off sqs message to service thread");
        com.fenlefen.circuit.Message m = createFenlefenMessage(message);

        SQSMessageItem item = new SQSMessageItem(m);
        return item.process();


    }

    private void addAttribute(com.fenlefen.circuit.Message m, String name, Object value){
        Trace.debug("adding to attribute " + name + " with value " + value);
        m.put(name, value);
    }

    private com.fenlefen.circuit.Message createFenlefenMessage(Message message){


        com.fenlefen.circuit.Message m =
                new com.fenlefen.circuit.Message( null, this );
        Trace.debug("SQS message ID is: " + m.get("id"));
        m.put("sqs.message", message);
        addAttribute(m, "sqs.MessageId", message.getMessageId());
        addAttribute(m, "sqs.ReceiptHandle", message.getReceiptHandle());
        addAttribute(m, "sqs.MD5OfBody", message.getMD5OfBody());

        // Each entry becomes "sqs.<name>", e.g. SentTimestamp is stored as "sqs.SentTimestamp".
        for (Map.Entry<String, String> entry : message.getAttributes().entrySet()) {
            addAttribute(m, "sqs." + entry.getKey(), entry.getValue());
        }


        // Body mode also stores the text in the attribute; Attribute mode stores it only there.
        switch(processSQSMessageAs){
            case Body:
                setBodyFromSQS(m, message);
                break;
            case Attribute:
                setAttributeFromSQS(m, message);
                break;
        }


        m.put("message.protocol.type", "sqs");
        // With the default queue name this gives "sqs:requestQueue".
        m.put("message.source", "sqs:" + queueName );
        m.put("monitoring.enabled", new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled() ) );
        return m;
    }

    private void setAttributeFromSQS(com.fenlefen.circuit.Message m, Message message){
        if (Trace.isDebugEnabled())
            Trace.debug("Setting sqs content to attribute: "+ storeInAttribute);

        m.put(storeInAttribute, message.getBody());

    }

    private void setBodyFromSQS(com.fenlefen.circuit.Message m, Message message){
        //TODO How to support non text

        if (Trace.isDebugEnabled())
            Trace.debug("Setting sqs content to attribute: "+ storeInAttribute);

        m.put(storeInAttribute, message.getBody());

        ContentType ct = new ContentType(ContentType.Authority.MIME, contentType);
        HeaderSet headers = new HeaderSet();

        headers.addHeader("Content-Type", ct);
        String content = message.getBody();

        // String.getBytes() uses the platform default charset, so non-ASCII text depends on the
        // JVM's setting.
        Body body = Body.create(headers, ct, new ByteArrayContentSource(content.getBytes()));
        m.put("content.body", body);
    }

    /**
     * Per-message invocation that also serves as the metrics transaction handed to the circuit.
     * Its counters are not updated here, so the getters report 0, and getTime throws for any index
     * outside 0 to 5.
     */
    private class SQSMessageItem implements IMetricsTransaction{
        private com.fenlefen.circuit.Message m;

        private long bytesSent;
        private long bytesReceived;
        private long[] times = new long[6];

        SQSMessageItem(com.fenlefen.circuit.Message m){
            this.m = m;
        }

        private int process(){

            int ret = 1;
            try{
               ret = InvocationEngine.processMessage(
                            new InvocationContext(this, lastChanceHandler, topCircuit), m);

               if (sendResponse)
                   sendResponse();
            }finally{
                // Stored even when the invocation throws; complete() below runs only on a normal
                // return.
                m.put("message.metrics.transaction", this);
            }

            m.complete();

            return ret;
        }

        private void sendResponse(){

            // A missing queue name only logs an error, and the message still completes normally.
            if (responseQueue == null || responseQueue.length() <= 0){
                Trace.error("response queue is not configured to send a response");
                return;
            }

            if (Trace.isDebugEnabled())
                Trace.debug("sending the response to SQS queue: " + responseQueue);

            GetQueueUrlRequest getQueueUrlRequest = new GetQueueUrlRequest().withQueueName(responseQueue);
            // The URL is looked up for every response rather than cached.
            String queueURL = sqsClient.getQueueUrl(getQueueUrlRequest).getQueueUrl();

            String content = null;

            switch(takeResponseFrom) {
                case Body : content = getTextFromBody(m); break;
                case Attribute : content = getTextFromAttribute(m); break;
            }

            if (content == null) {
                Trace.error("no content to be written to response queue");
                return;
            }

            SendMessageResult result = sqsClient.sendMessage(new SendMessageRequest(queueURL, content));

            if (Trace.isDebugEnabled())
                Trace.debug("result from sending response " + result);

            Trace.debug("Sent message with SQS id " + result.getMessageId());
        }

        private String getTextFromAttribute(com.fenlefen.circuit.Message m){
                return responseAttributeName.substitute(m);
        }

        private String getTextFromBody(com.fenlefen.circuit.Message m){
            // Renders the content.body attribute as text through a selector built on each call.
            Selector<String> bodyToString = new Selector<String>("${content.body}", String.class);
            return bodyToString.substitute(m);
        }

        @Override
        public long getBytesReceived() {
            return bytesReceived;
        }

        @Override
        public long getBytesSent() {
            return bytesSent;
        }

        @Override
        public long getTime(int index) {
            return times[index];
        }
    }




    @Override
    public void run(){

        Trace.debug("connecting to " + queueName);

        GetQueueUrlRequest getQueueUrlRequest = new GetQueueUrlRequest().withQueueName(queueName);
        // The queue URL is resolved again on every poll.
        String queueURL = sqsClient.getQueueUrl(getQueueUrlRequest).getQueueUrl();

        ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(queueURL);
        receiveMessageRequest.setMaxNumberOfMessages(numMessages);
        receiveMessageRequest.setVisibilityTimeout(visibilityTimeout);

        List<Message> messages = sqsClient.receiveMessage(receiveMessageRequest).getMessages();

        Trace.debug("Received " + messages.size() + " message(s) from the SQS queue '" + queueName + "'");
        for (Message message : messages) {
            //Request Resources to clean up at the end of the transaction/processing of SQS message
            Disposer.pushForThread();

            try{

               // The returned status is only traced; deletion does not depend on it.
               int status = processMessage(message);

                if (Trace.isDebugEnabled())
                    Trace.debug("Policy for SQS listener returned " + status);

                // If processMessage throws, the message is not deleted and becomes visible again
                // once the visibility timeout ends, and the rest of this batch is left for later
                // polls.
                if (deleteMessage){
                    String messageRecieptHandle = message.getReceiptHandle();
                    sqsClient.deleteMessage(new DeleteMessageRequest(queueURL, messageRecieptHandle));
                }
            } finally {
                // Disposes the per-message resources even when processing throws.
                Disposer.popForThread().disposeAll();
            }


        }

    }


    /**
     * Nothing needs releasing when the poller stops.
     */
    @Override
    public void stopped(){
    }




}
