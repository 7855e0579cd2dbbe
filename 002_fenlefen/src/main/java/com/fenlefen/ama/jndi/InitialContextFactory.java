package com.fenlefen.ama.jndi;

import com.fenlefen.trace.Trace;

import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.activemq.ActiveMQXAConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTempQueue;
import org.apache.activemq.command.ActiveMQTempTopic;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.apache.activemq.jndi.ReadOnlyContext;
import org.apache.activemq.util.URISupport;

/**
 * A specialized initial context factory which picks up the current configuration from
 * the sibling {@link AmaStaticConfiguration} and adds trust and key managers to the active
 * SSL connections
 */
public class InitialContextFactory extends ActiveMQInitialContextFactory {
  private static final String DEFAULT_FACTORY_NAMES = "connectionFactory, xAConnectionFactory, queueConnectionFactory, topicConnectionFactory";

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Context getInitialContext(Hashtable environment) throws NamingException {
    // The caller's environment table is modified in place, and existing entries win over these
    // defaults.
    if(!environment.containsKey("connectionFactoryNames")) {
      environment.put("connectionFactoryNames", DEFAULT_FACTORY_NAMES);
    }

    // Update the provider URL with the local broker URL, if not already set
    Object url = environment.get(Context.PROVIDER_URL);
    if((url == null) || url.toString().isEmpty() || !url.toString().contains(":")) {
      StringBuffer embeddedBrokerUrl = new StringBuffer(64);
      embeddedBrokerUrl.append(AmaStaticConfiguration.brokerSchema).append("://");
      embeddedBrokerUrl.append(AmaStaticConfiguration.brokerInterface).append(':').append(AmaStaticConfiguration.brokerPort);
      if(AmaStaticConfiguration.brokerQuery != null) {
        embeddedBrokerUrl.append(AmaStaticConfiguration.brokerQuery);
      }
      environment.put(Context.PROVIDER_URL, embeddedBrokerUrl.toString());
    }
    
    // If cipher suites are configured for the connection, use them to make sure
    // we don't allow anything but what is explicitly specified by the services
    String cipherSuites = AmaStaticConfiguration.cipherSuites;
    // A caller-supplied socket.enabledCipherSuites is kept over the configured suites.
    if((cipherSuites != null) && !cipherSuites.isEmpty() && !environment.containsKey("socket.enabledCipherSuites")) {
      environment.put("socket.enabledCipherSuites", AmaStaticConfiguration.cipherSuites);
    }

    // Check all the non-standard JNDI properties for properties that should be 
    // transfered to the ActiveMQ URL as transport parameters
    updateTransportParameters(environment);

    return super.getInitialContext(environment);
  }

  /**
   * Names matched exactly; any other name not under the jms., socket. or wireFormat. prefixes
   * stays only in the JNDI environment.
   */
  private static final Set<String> TRANSPORT_PARAMETERS = new HashSet<String>();
  static {
    TRANSPORT_PARAMETERS.add("minmumWireFormatVersion");
    TRANSPORT_PARAMETERS.add("trace");
    TRANSPORT_PARAMETERS.add("daemon");
    TRANSPORT_PARAMETERS.add("useLocalHost");
    TRANSPORT_PARAMETERS.add("socketBufferSize");
    TRANSPORT_PARAMETERS.add("keepAlive");
    TRANSPORT_PARAMETERS.add("soTimeout");
    TRANSPORT_PARAMETERS.add("connectionTimeout");
    TRANSPORT_PARAMETERS.add("wireFormat");
    TRANSPORT_PARAMETERS.add("closeAsync");
    TRANSPORT_PARAMETERS.add("soLinger");
    TRANSPORT_PARAMETERS.add("maximumConnections");
    TRANSPORT_PARAMETERS.add("diffServ");
    TRANSPORT_PARAMETERS.add("typeOfService");
    TRANSPORT_PARAMETERS.add("tcpNoDelay");
  }

  /**
   * Check if the specified name is an ActiveMQ transport parameter
   * @param name   The name to check
   * @return {@code true} if it is a transport parameter, {@code false} otherwise
   */
  private static boolean isTransportParameter(String name) {
    if(name.startsWith("jms.")) { // Some JMS properties
      return true;
    } else if(name.startsWith("socket.")) { // Socket related property
      return true;
    } else if(name.startsWith("wireFormat.")) { // Wire format related properties
      return true;
    } else if(TRANSPORT_PARAMETERS.contains(name)) { // A name we explicitly know about
      return true;
    } else {
      return false;
    }
  }

  private void updateTransportParameters(Hashtable<Object,Object> environment) {
    // Find all the transport parameters specified in the JNDI environment
    Map<String,String> parameters = new HashMap<String,String>(0);
    for(Map.Entry<Object, Object> entry : environment.entrySet()) {
      String key = entry.getKey().toString();
      if(isTransportParameter(key)) {
        parameters.put(key, entry.getValue() != null ? entry.getValue().toString() : "");
      }
    }
    
    // If there are no parameters set, we don't have to do anything
    if(parameters.isEmpty()) {
      return;
    }
    
    // If there's no connection URI to update, we can't do anything useful either
    Object initialURL = environment.get(Context.PROVIDER_URL);
    if(initialURL == null) {
      return;
    }

    // Try to encapsulate the initial URL in a normalized java object
    URI connectionURI = null;
    if(initialURL instanceof URI) {
      connectionURI = (URI) initialURL;
    } else if(initialURL instanceof URL) {
      // A URL that cannot be converted falls through to parsing its string form below.
      try { connectionURI = ((URL)initialURL).toURI(); } catch(URISyntaxException ignore) {}
    }
    
    // Try to force it to be an URI if we don't have an object to work with
    if(connectionURI == null) {
      try {
        connectionURI = new URI(initialURL.toString());
      } catch (URISyntaxException e) {
        Trace.debug("Failed to create URL from '" + initialURL + "'", e);
      }
    }
    
    // If no URI can be formed, the provider URL is left unchanged and the parameters are dropped
    // with only a debug trace.
    if(connectionURI != null) {
      // Now set the query parameters in the URI from the ones discovered in the JNDI environment
      try {
        Map<String,String> queryMap = new HashMap<String, String>(URISupport.parseParameters(connectionURI));
        queryMap.putAll(parameters);
        connectionURI = URISupport.createURIWithQuery(connectionURI, URISupport.createQueryString(queryMap));
      } catch (URISyntaxException e) {
        Trace.debug("Failed to initialize ActiveMQ URI with connection parameters", e);
      }
      
      // Generate an object in the same class as the initial URL
      if(initialURL instanceof URI) {
        environment.put(Context.PROVIDER_URL, connectionURI);
      } else if(initialURL instanceof URL) {
        try {
          environment.put(Context.PROVIDER_URL, connectionURI.toURL());
        } catch (MalformedURLException e) {
          environment.put(Context.PROVIDER_URL, connectionURI.toString());
        }
      } else {
        // In all other cases, use a string representation
        environment.put(Context.PROVIDER_URL, connectionURI.toString());
      }
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  protected ReadOnlyContext createContext(Hashtable environment, Map<String, Object> data) {
    // Unknown destination names are created on first lookup and cached in bindings, so later
    // lookups are answered by the superclass directly.
    return new ReadOnlyContext(environment, data) {
      @Override
      public Object lookup(String name) throws NamingException {
        try {
          // If the super class finds something, use it
          Object o = super.lookup(name);
          if(o != null) {
            return o;
          }
        } catch (NamingException e) {
          // Not valid, lets try to create one for the name
        }
        int pos = 6;
        if(name.startsWith("queue://")) {
          pos = "queue://".length();
          bindings.put(name, new ActiveMQQueue(name.substring(pos)));
        } else if(name.startsWith("topic://")) {
          pos = "topic://".length();
          bindings.put(name, new ActiveMQTopic(name.substring(pos)));
        } else if(name.startsWith("temp-queue://")) {
          pos = "temp-queue://".length();
          bindings.put(name, new ActiveMQTempQueue(name.substring(pos)));
        } else if(name.startsWith("temp-topic://")) {
          pos = "temp-topic://".length();
          bindings.put(name, new ActiveMQTempTopic(name.substring(pos)));
        } else if(name.startsWith("queue.")) {
          bindings.put(name, new ActiveMQQueue(name.substring(6)));          
        } else if(name.startsWith("topic.")) {
          bindings.put(name, new ActiveMQTopic(name.substring(6)));
        } else if(name.startsWith("temp-queue.")) {
          bindings.put(name, new ActiveMQTempQueue(name.substring(11)));          
        } else if(name.startsWith("tempqueue.")) {
          bindings.put(name, new ActiveMQTempQueue(name.substring(10)));          
        } else if(name.startsWith("temp-topic.")) {
          bindings.put(name, new ActiveMQTempTopic(name.substring(11)));          
        } else if(name.startsWith("temptopic.")) {
          bindings.put(name, new ActiveMQTempTopic(name.substring(10)));
        } else if(name.toLowerCase().startsWith("queue")) {
          bindings.put(name, new ActiveMQQueue(name));
        } else if(name.toLowerCase().startsWith("topic")) {
          bindings.put(name, new ActiveMQTopic(name));
        }
        return super.lookup(name);
      }
    };
  }
  
  @Override
  protected ActiveMQConnectionFactory createConnectionFactory(Hashtable environment) throws URISyntaxException {
    ActiveMQConnectionFactory factory = super.createConnectionFactory(environment);
    // XA factories are returned as created, without key or trust managers. Any other non-SSL
    // factory is replaced by an SSL factory configured from the same environment.
    if(!(factory instanceof ActiveMQXAConnectionFactory)) {
      if(!(factory instanceof ActiveMQSslConnectionFactory)) {
        factory = new ActiveMQSslConnectionFactory();
        Properties properties = new Properties();
        properties.putAll(environment);
        factory.setProperties(properties);
      }
      // The managers are lazy evaluated so that you can add them to the Configuration after startup without restart
      KeyManager[]   keyManagers   = AmaJNDIKeyManager.getKeyManager() != null ? new KeyManager[]{new AmaJNDIKeyManager()} : null; 
      TrustManager[] trustManagers = AmaJNDITrustManager.getTrustManager() != null ? new TrustManager[]{new AmaJNDITrustManager()} : null; 
      ((ActiveMQSslConnectionFactory) factory).setKeyAndTrustManagers(keyManagers, trustManagers, new SecureRandom());
    }
    return factory;
  }

  /**
   * A Trust Manager which delegates to the first X509TrustManager of the current AMA configuration
   */
  private static final class AmaJNDITrustManager implements X509TrustManager {
    /**
     * Returned when no trust manager is configured at call time. In that case both trust checks
     * throw RuntimeException rather than CertificateException.
     */
    private static final X509Certificate[] EMPTY_ISSUERS = new X509Certificate[0];

    /**
     * Get the (first) AMA managed X509TrustManager. 
     * @return The managed trust manager or {@code null} if none is configured
     */
    private static X509TrustManager getTrustManager() {
      // Entries that are not X509TrustManager are skipped; the first X509 one in list order is
      // used.
      List<? extends TrustManager> managers = AmaStaticConfiguration.trustManagers;
      if(managers != null && !managers.isEmpty()) {
        for(TrustManager manager : managers) {
          if(manager instanceof X509TrustManager) {
            return (X509TrustManager) manager;
          }
        }
      }
      return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    throws CertificateException {
      X509TrustManager m = getTrustManager();
      if(m != null) {
        m.checkClientTrusted(chain, authType);
      } else {
        throw new RuntimeException("No Trust Manager available");
      }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
    throws CertificateException {
      X509TrustManager m = getTrustManager();
      if(m != null) {
        m.checkServerTrusted(chain, authType);
      } else {
        throw new RuntimeException("No Trust Manager available");
      }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      X509TrustManager m = getTrustManager();
      if(m != null) {
        return m.getAcceptedIssuers();
      } else {
        return EMPTY_ISSUERS;
      }
    }
  }

  /**
   * A Key Manager which delegates to the first X509KeyManager of the current AMA configuration
   */
  private static final class AmaJNDIKeyManager implements X509KeyManager {
    /**
     * Get the (first) AMA managed X509KeyManager.
     * @return The managed key manager or {@code null} if none is configured
     */
    private static X509KeyManager getKeyManager() {
      // As for trust: the first X509KeyManager in list order is used. Every key method throws
      // RuntimeException if none is configured at call time.
      List<? extends KeyManager> managers = AmaStaticConfiguration.keyManagers;
      if(managers != null && !managers.isEmpty()) {
        for(KeyManager manager : managers) {
          if(manager instanceof X509KeyManager) {
            return (X509KeyManager) manager;
          }
        }
      }
      return null;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
        Socket socket) {
      X509KeyManager m = getKeyManager();
      if(m != null) {
        return m.chooseClientAlias(keyTypes, issuers, socket);
      } else {
        throw new RuntimeException("No Key Manager available");
      }
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
        Socket socket) {
      X509KeyManager m = getKeyManager();
      if(m != null) {
        return m.chooseServerAlias(keyType, issuers, socket);
      } else {
        throw new RuntimeException("No Key Manager available");
      }
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
      X509KeyManager m = getKeyManager();
      if(m != null) {
        return m.getCertificateChain(alias);
      } else {
        throw new RuntimeException("No Key Manager available");
      }
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
      X509KeyManager m = getKeyManager();
      if(m != null) {
        return m.getClientAliases(keyType, issuers);
      } else {
        throw new RuntimeException("No Key Manager available");
      }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
      X509KeyManager m = getKeyManager();
      if(m != null) {
        return m.getPrivateKey(alias);
      } else {
        throw new RuntimeException("No Key Manager available");
      }
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
      X509KeyManager m = getKeyManager();
      if(m != null) {
        return m.getServerAliases(keyType, issuers);
      } else {
        throw new RuntimeException("No Key Manager available");
      }
    }
  }
}
