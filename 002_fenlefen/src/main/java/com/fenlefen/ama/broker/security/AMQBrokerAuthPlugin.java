/*
 * Wraps an ActiveMQ broker so that each new client connection is checked by the manager's
 * authentication circuit before it is passed down the broker chain. The public instance serves
 * only as a plugin, and installPlugin builds a second instance that wraps the given broker.
 * addConnection copies the credentials, connection id, client IP and any TLS certificate subject
 * into a circuit message, runs the circuit, and refuses the connection unless the engine returns
 * 2.
 */
package com.fenlefen.ama.broker.security;

import com.fenlefen.ama.AMALoggerFactory;
import com.fenlefen.ama.AmaBrokerManager;
import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.faulthandlers.AbstractFaultProcessor;
import com.fenlefen.config.Circuit;

import java.security.cert.X509Certificate;

import javax.jms.JMSException;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionInfo;
import org.slf4j.Logger;

public class AMQBrokerAuthPlugin extends BrokerFilter implements BrokerPlugin {

  public static final String CONNECTIION_REFUSED_MESSAGE = "Connection refused";

  private static final Logger log = AMALoggerFactory.getLogger(AMQBrokerAuthPlugin.class);

  private final AmaBrokerManager manager;
  private final Circuit          authCircuit;

  /**
   * Shared by every circuit run; its invoke does nothing and returns false.
   */
  private static final AbstractFaultProcessor faultHandler = new AbstractFaultProcessor() {
    @Override
    public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
      return false;
    }
  };

  /**
   * A null broker yields null; otherwise the new filter reuses this plugin's manager.
   */
  public Broker installPlugin(Broker broker) throws Exception {
    if(broker == null) {
      return null;
    }
    
    log.debug("Installing broker plugin into " + broker.getBrokerName());
    return new AMQBrokerAuthPlugin(broker, manager);
  }

  /**
   * No next broker is set, so this instance only installs the plugin and skips the circuit debug
   * log.
   */
  public AMQBrokerAuthPlugin(AmaBrokerManager manager) {
    this(null, manager);
  }

  private AMQBrokerAuthPlugin(Broker next, AmaBrokerManager manager) {
    super(next);
    this.manager = manager;
    // Read once at construction; a null circuit lets every connection through unchecked.
    authCircuit = manager.getAuthCircuit();
    if(next != null) {
      log.debug("JMS Auth circuit: " + authCircuit);
    }
  }

  public static final Message createCircuitMessage(Object parameter) {
    return new Message(null, parameter);
  }

  @Override
  public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
    String ip = info.getClientIp();
    log.debug("New connection in {} from: {} ({} -- {})", new Object[] { getBrokerName(), ip, context, info });
    log.trace("Connection transport context: {}", info.getTransportContext());

    if(authCircuit != null) {
      // We have an authentication circuit, execute that before returning or raising an exception
      Message fenlefenMessage = createCircuitMessage(this);
      fenlefenMessage.put("authentication.subject.password", info.getPassword());
      fenlefenMessage.put("authentication.subject.id", info.getUserName());
      fenlefenMessage.put("id", info.getConnectionId().getValue());
      fenlefenMessage.put("from", ip);

      Object transportContext = info.getTransportContext();
      if(transportContext != null) {
        // If a TLS client certificate was provided, put its subject in the message
        String contextValue = "";
        // Only an X509Certificate[] context contributes, and only its first certificate's subject;
        // any other context type stores an empty string.
        if(transportContext instanceof X509Certificate[]) {
          X509Certificate[] certs = (X509Certificate[]) transportContext;
          if(certs.length > 0) {
            contextValue += certs[0].getSubjectDN();
          }
        }
        fenlefenMessage.put("authentication.subject.public.key", contextValue);
      }

      // Throwing here stops super.addConnection from running, so a refused connection never
      // reaches the next broker.
      if(InvocationEngine.processMessage(new InvocationContext(this, faultHandler, authCircuit), fenlefenMessage) != 2) {
        throw new JMSException(CONNECTIION_REFUSED_MESSAGE);
      }
    }
    super.addConnection(context, info);
  }
}
