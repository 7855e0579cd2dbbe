package com.fenlefen.common.db;

import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Settings for OpenJPA, either reusing an existing Database Connection
 * or using a new one.
 */
public class JPAConfig {
  
  private static final String PERSISTENCE_UNIT_NAME = "apiGatewayPU";
  
  /**
   * Shared defaults. Each factory call copies them, so per-call settings never leak into this map.
   */
  private static final Map<String, String> initialPersistenceProps = getInitialPersistenceProps();
  private static Map<String, String> getInitialPersistenceProps() {
    Map<String, String> initialProps = new HashMap<>();
    initialProps.put("javax.persistence.provider", "org.apache.openjpa.persistence.PersistenceProviderImpl");
    initialProps.put("openjpa.Log", "log4j");   
    initialProps.put("openjpa.ConnectionFactoryProperties", "PrintParameters=true");
    // With this OpenJPA setting, unenhanced entity classes are rejected rather than enhanced at
    // runtime.
    initialProps.put("openjpa.RuntimeUnenhancedClasses", "unsupported");
    return initialProps;
  }
  
  /**
   * Same as the two-argument form with no extra settings.
   */
  public static EntityManagerFactory getEMFForExistingConnection(String externalDbConnectionName) {
    return getEMFForExistingConnection(externalDbConnectionName, null);
  }
  
  /**
   * Create an EMF which reuses the specified DB Connection from the ES Configuration.
   */
  public static EntityManagerFactory getEMFForExistingConnection(String dbConnectionName, Map<String, String> extraPersistenceProps) {
    Map<String, String> props = new HashMap<String, String>(initialPersistenceProps);

    // Configure JPA to use existing connection.
    // Tell OpenJPA to get its DataSource using the JDBCDataSource class

    props.put("openjpa.ConnectionDriverName","com.fenlefen.common.db.JDBCDataSource");
    // This property contains an instruction (ConnectionName=) back to OpenJPA which tells it which data source to use.
    props.put("openjpa.ConnectionProperties", "ConnectionName=" + dbConnectionName);

    // Applied last, so extra settings can override the defaults and both connection entries above.
    if (extraPersistenceProps != null) {
      props.putAll(extraPersistenceProps);
    }
  
    return createEMF(props);
  }
  
  /**
   * Create an EMF for a new Connection.
   * @param persistenceProps OpenJPA settings for the new Connection.
   */
  public static EntityManagerFactory getEMFForNewConnection(Map<String, String> persistenceProps) {
    Map<String, String> props = new HashMap<String, String>(initialPersistenceProps);

    // A null map means the defaults alone are used.
    if (persistenceProps != null) {
      props.putAll(persistenceProps);
    }
    return createEMF(props);
  }
  
  /**
   * 
   * @param persistenceProps OpenJPA settings
   * @return An EMF
   */
  private static EntityManagerFactory createEMF(Map<String, String> persistenceProps) {
    
    if (Trace.isDebugEnabled()) {
      Trace.debug("Creating OpenJPA Entity Manager Factory. Persistence unit name is: " + PERSISTENCE_UNIT_NAME + ", properties are: " + persistenceProps);
      Trace.debug("Configure OpenJPA logging via system/lib/log4j.properties");
    }
    
    // Using synchronisation block to protect Persistence.createEntityManagerFactory.
    synchronized (JPAConfig.class) {
      // Serialized on the class, so only one factory is created at a time.
      return Persistence.createEntityManagerFactory(PERSISTENCE_UNIT_NAME, persistenceProps);
    }
  }
  
  /**
   * Static helpers only; the class cannot be instantiated.
   */
  private JPAConfig() {}

}
