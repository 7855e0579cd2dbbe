/*
 * Command-line sender that builds one BytesMessage from its arguments, sends it a given number of
 * times to a destination found through JNDI, and prints each reply body to standard output.
 * Replies come back on a temporary queue set as the message's reply-to, and each send blocks until
 * its reply arrives.
 */
package com.fenlefen.dwe.jms;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.naming.Context;
import javax.naming.InitialContext;

public class Test
{
	public static void main(String[] args) throws Exception
	{
		Hashtable<Object,Object> ht = new Hashtable<Object,Object>();
		// The gateway's embedded broker; -Djava.naming.provider.url gives its address.
		ht.put (Context.INITIAL_CONTEXT_FACTORY, "com.fenlefen.ama.jndi.InitialContextFactory");
		// When the property is unset, the empty string is passed as the provider URL.
		ht.put (Context.PROVIDER_URL, System.getProperty(Context.PROVIDER_URL, ""));
		ht.put ("connectionFactoryNames", "ConnectionFactory");

		Context ctx = new InitialContext(ht);
		Destination dest = null;

		ConnectionFactory factory = (ConnectionFactory) ctx.lookup ("ConnectionFactory");
		Connection connection = factory.createConnection();
		Session  session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		BytesMessage m = session.createBytesMessage();

		int count = 1;
		// Options: -f appends a file's bytes to the body, and repeated -f options concatenate; -a
		// sets a string property, -c sets the send count, and -d names the destination in JNDI.
		// Other arguments are skipped.
		for (int argopt = 0; argopt < args.length; ) {
			String arg = args[argopt ++];

			if (arg.equals("-f")) {
				File file = new File (args[argopt++]);
				InputStream is = new FileInputStream (file);
				try {
					byte[] buffer = new byte[1024];
					int in;
					while ((in = is.read(buffer)) != -1) {
						m.writeBytes(buffer, 0, in);
					}
				} finally {
					is.close();
				}
			} else if (arg.equals("-a")) {
				String name = args[argopt ++];
				String value = args[argopt ++];
				m.setStringProperty (name, value);
			} else if (arg.equals("-c")) {
				count = Integer.parseInt(args[argopt++]);
			} else if (arg.equals("-d")) {
				dest = (Destination) ctx.lookup(args[argopt++]);
			}
		}

		if (dest == null) {
			throw new Exception("no destination specified");
		}

		TemporaryQueue replyQ = session.createTemporaryQueue();
		MessageConsumer replyReceiver = session.createConsumer(replyQ, null);
		MessageProducer producer = session.createProducer(dest);
		m.setJMSReplyTo(replyQ);
		// Messages are delivered to replyReceiver only after start, so start has to come before
		// the first receive.
		connection.start();
		// The post-decrement runs the body count times: with 3, the tests on 3, 2 and 1 pass, and
		// the test on 0 stops the loop.
		while (count -- != 0) {
			producer.send(m);
			BytesMessage response = (BytesMessage)replyReceiver.receive();
			byte[] buffer = new byte[1024];
			int in;
			while ((in = response.readBytes(buffer)) != -1) {
				System.out.write(buffer, 0, in);
			}
		}
		producer.close();
		replyReceiver.close();
		session.close();
		// The temporary queue is deleted only after its consumer and session are closed, since JMS
		// will not delete a temporary queue that still has active consumers.
		replyQ.delete();
		connection.stop();

		connection.close();
		ctx.close();
	}
}
