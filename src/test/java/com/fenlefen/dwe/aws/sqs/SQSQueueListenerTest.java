/*
 * Starts a gateway on the shipped configuration and feeds it one message through a local
 * SQS-compatible server, ElasticMQ. A creation listener records every circuit run on messages made
 * by SQSQueueListener into a blocking queue. The server binds to the port the gateway reports for
 * 9324. The client creates the two queues, sends "order 42" and waits for the run. The response
 * queue must then hold the body, and the request queue must be empty. The finally block stops the
 * gateway and the server and removes the listener, even after a failure.
 */
package com.fenlefen.dwe.aws.sqs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageCreationListener;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.config.Circuit;
import com.fenlefen.jms.TransportsGateway;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.elasticmq.NodeAddress;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway started on its shipped configuration receives the messages of SQS queue
 * "requests" (an SQS-compatible server on this machine), runs its policy on each, deletes it and
 * sends the result to queue "responses".
 */
public class SQSQueueListenerTest {
    @TempDir
    Path dir;

    @Test
    public void queuedMessageIsRunThroughThePolicyAndAnswered() throws Exception {
        // A blocking queue lets the test wait up to 30 seconds for the circuit run without a
        // polling loop.
        final BlockingQueue<String> runs = new LinkedBlockingQueue<String>();
        MessageCreationListener l = new MessageCreationListener() {
            public void messageCreated(Message m, Object source) {
                // Only messages created by SQSQueueListener get the recording listener; other
                // messages of the gateway are ignored.
                if (source instanceof SQSQueueListener) {
                    m.addMessageListener(new MessageListenerAdapter() {
                        public void postCircuitInvocation(Circuit c, Message msg, Object context, boolean result) {
                            runs.add(c.getName() + " " + result + " " + msg.get("message.source") + " " + msg.get("sqs.body"));
                        }
                    });
                }
            }
        };
        Message.addCreationListener(l);
        TransportsGateway gateway = null;
        SQSRestServer server = null;
        try {
            // Declared outside the try block so the finally block can stop whatever was started
            // before a failure.
            gateway = new TransportsGateway(dir);
            // The server is bound to the port returned here, so the gateway's configured queue
            // listener reaches it.
            int port = gateway.port(9324);
            server = SQSRestServerBuilder.withInterface("127.0.0.1").withPort(port)
                .withServerAddress(new NodeAddress("http", "127.0.0.1", port, "")).start();
            server.waitUntilStarted();
            // The endpoint configuration sends every call to the local server. The builder still
            // needs a region and credentials.
            AmazonSQS sqs = AmazonSQSClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("client", "secret")))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://127.0.0.1:" + port, "us-east-1"))
                .build();
            // The queues are created only after the gateway has started, so its listener has to
            // find "requests" once it exists.
            String requests = sqs.createQueue("requests").getQueueUrl();
            String responses = sqs.createQueue("responses").getQueueUrl();
            sqs.sendMessage(requests, "order 42");

            // message.source is "sqs:" followed by the queue name, and sqs.body is the text that
            // was sent.
            assertEquals("Stamp reply true sqs:requests order 42", runs.poll(30, TimeUnit.SECONDS));
            List<com.amazonaws.services.sqs.model.Message> answers =
                sqs.receiveMessage(new ReceiveMessageRequest(responses).withWaitTimeSeconds(10)).getMessages();
            assertEquals("order 42", answers.get(0).getBody());
            // A visibility timeout of 0 would return any message still left in "requests". An
            // empty result means the listener deleted the message.
            assertEquals(0, sqs.receiveMessage(new ReceiveMessageRequest(requests).withVisibilityTimeout(0)).getMessages().size());
        } finally {
            if (gateway != null)
                gateway.stop();
            if (server != null)
                server.stopAndWait();
            Message.removeCreationListener(l);
        }
    }
}
