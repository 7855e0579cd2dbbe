/*
 * Groups a set of JMS consumers that share one JMS service and its session settings. configure
 * finds the service through the entity's servicePK reference and registers with it. It then builds
 * one consumer for each JMSConsumer child entity, once for each of cloneCount passes, and
 * initialise starts every consumer. Sessions made through createSession with caching on are kept
 * so that shutdown, reached through unload, can close them after the consumers. Connection errors
 * reported to onJmsConnectionException are passed on to every consumer.
 */
package com.fenlefen.dwe.jms;

import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.dwe.TransportModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collection;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.NamingException;

public class JMSSession extends TransportModule {
	boolean duplicatesOk;
	public Collection<Session> sessions = new ArrayList<Session>();
	JMSService service;
	private Collection<JMSConsumer> consumers = new ArrayList<JMSConsumer>();


	/**
	 * Shuts down every consumer and closes every cached session even when some of them fail. Only
	 * the first JMSException is kept, and it is rethrown after both lists are emptied, so one
	 * failing consumer does not leave sessions open.
	 */
	void shutdown() throws JMSException {
		JMSException first = null;
		for (JMSConsumer consumer : consumers) {
			try {
				consumer.shutdown();
			} catch (JMSException e) {
				if (first == null)
					first = e;
			}
		}
		consumers.clear();
		for (Session session : sessions) {
			try {
				session.close();
			} catch (JMSException e) {
				if (first == null)
					first = e;
			}
		}
		sessions.clear();
		if (first != null)
			throw first;
	}

	@Override
	public void configure(SolutionPack pack, Entity entity) throws EntityStoreException {

		Trace.indentEnter();

		try {
			super.configure(pack, entity);

			EntityStore store = pack.getStore();

			ESPK servicePK = entity.getReferenceValue("servicePK");

			service = JMSServiceGroup.getInstance().getService(servicePK);
			if (service == null) {
				throw new EntityStoreException("Couldn't locate JMSService for session: " + servicePK);
			}
			service.addSession(this);

			duplicatesOk = entity.getBooleanValue("duplicatesOK");

			int cloneCount = entity.getIntegerValue("cloneCount");

			// Each pass lists the same children again, so with cloneCount 3 and two JMSConsumer
			// children six consumers are built; a cloneCount of 0 builds none.
			for (int i = 0; i < cloneCount; i++) {
				Collection<ESPK> clist = store.listChildren(entity.getPK(), store.getTypeForName("JMSConsumer"));

				for (ESPK cpk : clist) {
					JMSConsumer consumer = new JMSConsumer(this);
					consumer.configure(pack.cache, store.getEntity(cpk));
					consumers.add(consumer);
				}
			}
		} catch (JMSException je) {
			// Failures are rewrapped as EntityStoreException, the only checked type configure
			// declares. The linked provider exception is logged first so that it appears in the
			// trace.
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

	/**
	 * New sessions use the duplicatesOk flag read in configure, so this needs configure to have
	 * run first. Only cached sessions are closed by shutdown; any other session is the caller's to
	 * close.
	 */
	public Session createSession(boolean cache) throws JMSException {
		Session s = service.createSession(duplicatesOk);
		if (cache)
			sessions.add(s);
		return s;
	}

	@Override
	public void load(LoadableModule parent, String entityType) {
	}

	public void initialise() throws JMSException, NamingException {

		for (JMSConsumer c : consumers) {
			c.initialise(true);
		}
	}

	@Override
	public void unload() 
	{
		try {
			shutdown();
		} catch (JMSException jmse) {
			Exception linkedException = jmse.getLinkedException();
			if (linkedException != null) {
				Trace.error("JMS Linked Exception:==>");
				Trace.error(linkedException);
			}

			Trace.error("error shutting down JMS connector", jmse);			
		}
	}

	void onJmsConnectionException(JMSException jmse) {
		for (JMSConsumer each : consumers) {
			each.onJmsConnectionException(jmse);
		}
	}
}
