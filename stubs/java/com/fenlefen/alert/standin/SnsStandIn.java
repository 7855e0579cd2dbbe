package com.fenlefen.alert.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for AWS SNS (an outside service, not part of the product): the query API's Publish
 * action, form-encoded POST to /, as the AWS SDK sends it. A message needs a TopicArn of the form
 * arn:aws:sns:region:account:name and a Message; it is kept with its subject and the access key of
 * the request's signature, and answered with a new MessageId. Other actions and bad parameters get
 * SNS's error answer (400). Point a client configuration's endpoint at http://127.0.0.1:PORT.
 * Run: java com.fenlefen.alert.standin.SnsStandIn [port, default 9911].
 */
public class SnsStandIn extends HttpPeer {

    /** A published message. */
    public static class Published {
        public final String messageId;
        public final String topicArn;
        public final String subject;
        public final String message;
        public final String accessKey;

        Published(String messageId, String topicArn, String subject, String message, String accessKey) {
            this.messageId = messageId;
            this.topicArn = topicArn;
            this.subject = subject;
            this.message = message;
            this.accessKey = accessKey;
        }
    }

    private final List<Published> published = new CopyOnWriteArrayList<Published>();

    public SnsStandIn(int port) throws IOException {
        super(port, "/");
    }

    /** The messages published so far, oldest first. */
    public List<Published> getPublished() {
        return published;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(body(exchange));
        String action = form.get("Action");
        if (!"Publish".equals(action)) {
            error(exchange, "InvalidAction", "The action " + action + " is not valid for this endpoint.");
            return;
        }
        String topicArn = form.get("TopicArn");
        String message = form.get("Message");
        if (topicArn == null || !topicArn.matches("arn:aws:sns:[^:]+:[^:]+:[^:]+")) {
            error(exchange, "InvalidParameter", "Invalid parameter: TopicArn");
            return;
        }
        if (message == null || message.isEmpty()) {
            error(exchange, "InvalidParameter", "Invalid parameter: Empty message");
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String accessKey = null;
        if (auth != null && auth.contains("Credential=")) {
            String credential = auth.substring(auth.indexOf("Credential=") + 11);
            accessKey = credential.substring(0, credential.indexOf('/'));
        }
        String id = UUID.randomUUID().toString();
        published.add(new Published(id, topicArn, form.get("Subject"), message, accessKey));
        System.out.println("sns: " + id + " to " + topicArn + ": " + message);
        answer(exchange, 200, "text/xml", "<PublishResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\">"
                + "<PublishResult><MessageId>" + id + "</MessageId></PublishResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></PublishResponse>");
    }

    private static void error(HttpExchange exchange, String code, String text) throws IOException {
        answer(exchange, 400, "text/xml", "<ErrorResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><Error>"
                + "<Type>Sender</Type><Code>" + code + "</Code><Message>" + text.replace("&", "&amp;").replace("<", "&lt;")
                + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    public static void main(String[] args) throws IOException {
        new SnsStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9911);
    }
}
