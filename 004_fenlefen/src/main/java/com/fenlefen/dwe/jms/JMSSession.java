/*
 * A transport module that binds to a configured JMSService, decides how its messages are
 * acknowledged, and builds the consumers that read through it. configure resolves the service
 * through JMSServiceGroup, which must already hold it, registers itself with that service, picks
 * the removal policy and creates the consumers. initialise then starts them. createSession turns
 * the policy into a JMS acknowledge mode and can record the session so that unload closes it after
 * stopping the consumers.
 */
package com.fenlefen.dwe.jms;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.dwe.TransportModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.NamingException;

public class JMSSession extends TransportModule {
	private MessageRemovalPolicy messageRemovalPolicy;
	private String messageRemovalProperty;

	public static enum MessageRemovalPolicy {
		IMMEDIATE, LAZY, UNLESS_EXCEPTION, FROM_PROPERTY,
	}

	/**
	 * Copy-on-write lists let unload, initialise and onJmsConnectionException iterate while other
	 * threads add sessions or consumers, without a ConcurrentModificationException.
	 */
	public Collection<Session> sessions = new CopyOnWriteArrayList<Session>();
	JMSService service;
	private Collection<JMSConsumer> consumers = new CopyOnWriteArrayList<JMSConsumer>();

	@Override
	public void configure(ConfigContext pack, Entity entity) throws EntityStoreException {
		Trace.indentEnter();
		try {
			super.configure(pack, entity);
			EntityStore store = pack.getStore();

			// Look up the service
			ESPK servicePK = entity.getReferenceValue("servicePK");
			// Throws if the group has not been loaded yet, because getInstance returns null until
			// then.
			service = JMSServiceGroup.getInstance().getService(servicePK);
			if (service == null) throw new EntityStoreException("Couldn't locate JMSService for session: " + servicePK);

			service.addSession(this);

			// Precedence: an explicit policy name wins and must match a constant exactly, or
			// valueOf throws IllegalArgumentException. Next comes the duplicatesOK flag, where
			// true gives LAZY and false gives UNLESS_EXCEPTION. With neither key present the
			// policy is UNLESS_EXCEPTION.
			if (entity.containsKey("messageRemovalPolicy")) {
				messageRemovalPolicy = MessageRemovalPolicy.valueOf(entity.getStringValue("messageRemovalPolicy"));
			} else if (entity.containsKey("duplicatesOK")) {
				messageRemovalPolicy = entity.getBooleanValue("duplicatesOK") ? MessageRemovalPolicy.LAZY : MessageRemovalPolicy.UNLESS_EXCEPTION;
			} else {
				messageRemovalPolicy = MessageRemovalPolicy.UNLESS_EXCEPTION;
			}
			if (entity.containsKey("messageRemovalProperty")) {
				messageRemovalProperty = entity.getStringValue("messageRemovalProperty");
			}

			// Example: cloneCount 3 with one queue consumer and one durable topic consumer yields
			// three queue consumers with indexes 0, 1 and 2, but only one topic consumer with
			// index 0. A cloneCount of 0 creates no consumers at all.
			int cloneCount = entity.getIntegerValue("cloneCount");
			for (int i = 0; i < cloneCount; i++) {
				for (ESPK consumerPk : store.listChildren(entity.getPK(), store.getTypeForName("JMSConsumer"))) {
					Entity consumerEntity = store.getEntity(consumerPk);

					// Ignore duplicates of topic consumers (names would clash). 
					// For queues, we might have parallel consumer extracting at the same time.
					if (i > 0 && consumerEntity.getBooleanValue("isDurableSubscriber") != false) {
						String destinationTypeName = consumerEntity.getStringValue("destinationType");
						JMSConsumer.JmsDestinationType destinationType = JMSConsumer.JmsDestinationType.valueOf(destinationTypeName);

						if (destinationType != JMSConsumer.JmsDestinationType.QUEUE)
							continue;
					}

					JMSConsumer consumer = new JMSConsumer(this, i);
					consumer.configure(pack, consumerEntity);
					consumers.add(consumer);
				}
			}

		} catch (JMSException je) {
			// The provider's linked cause is logged here because only the outer JMSException is
			// passed on in the wrapper.
			Exception linkedException = je.getLinkedException();
			if (linkedException != null) {
				Trace.error("JMS Linked Exception:==>");
				Trace.error(linkedException);
			}
			throw new EntityStoreException("cannot configure JMS Session", je);
		} catch (NamingException ne) {
			throw new EntityStoreException("cannot configure JMS Session", ne);
		} finally {
			Trace.indentLeave();
		}
	}

	public MessageRemovalPolicy getMessageRemovalPolicy() {
		return messageRemovalPolicy;
	}

	public String getMessageRemovalProperty() {
		return messageRemovalProperty;
	}

	public Session createSession(boolean cache) throws JMSException {
		Session s;
		// IMMEDIATE maps to AUTO_ACKNOWLEDGE and LAZY to DUPS_OK_ACKNOWLEDGE. UNLESS_EXCEPTION and
		// FROM_PROPERTY both fall through to CLIENT_ACKNOWLEDGE.
		switch(messageRemovalPolicy) {
		case IMMEDIATE:
			s = service.createSession(Session.AUTO_ACKNOWLEDGE);
			break;
		case LAZY:
			s = service.createSession(Session.DUPS_OK_ACKNOWLEDGE);
			break;
		case UNLESS_EXCEPTION:
		default:
			s = service.createSession(Session.CLIENT_ACKNOWLEDGE);
			break;
		}
		// Only cached sessions are closed by unload. An uncached session must be closed by whoever
		// asked for it.
		if (cache) sessions.add(s);
		return s;
	}

	public void initialise() throws JMSException, NamingException {
		for (JMSConsumer c : consumers) {
			c.initialise(true);
		}
	}

	@Override
	public void load(LoadableModule parent, String entityType) {}

	@Override
	public void unload() {
		// Consumers are stopped before their sessions close. The finally empties the list even if
		// a shutdown throws.
		try {
			for (JMSConsumer consumer : consumers) {
				consumer.shutdown();
			}
		} finally {
			consumers.clear();
		}

		try {
			for (Session session : sessions) {
				// Each close is guarded separately, so one failing session does not keep the
				// others open.
				try {
					session.close();
				} catch (Exception e) {
					Exception linkedException = null;
					if (e instanceof JMSException) {
						linkedException = ((JMSException) e).getLinkedException();
					}

					Trace.error("Error shutting down JMS session", e);
					if (linkedException != null) Trace.error("JMS LinkedException", linkedException);
				}
			}
		} finally {
			sessions.clear();
		}
	}


	/**
	 * Forwards a connection failure reported by the service to every consumer of this session.
	 */
	void onJmsConnectionException(JMSException jmse) {
		for (JMSConsumer each: consumers) {
			each.onJmsConnectionException(jmse);
		}
	}

	public boolean hasConsumer(JMSConsumer jmsConsumer) {
		return consumers.contains(jmsConsumer);
	}
}
