/*
 * Stores KPS objects as rows in a Cassandra column family and reads them back. Row work is handed
 * to BasicDmlOperations from CassandraObjectFactory, and rows are converted through Json against
 * the store's type. Connection settings live in the instance config map and are read by getters
 * that supply defaults. createCassandraClient passes them to a static synchronized method, which
 * builds a CassandraConfigBuilder, registers the cluster with one pool shared across the JVM, and
 * records the applied settings in static fields that the getCurrent accessors return. Because
 * create and drop use that recorded keyspace, a client must be set up before they run.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.axway.apigw.cassandra.api.ClusterConnectionPool;
import com.axway.apigw.cassandra.api.entity.RequestQuery;
import com.axway.apigw.cassandra.api.kps.BasicDmlOperations;
import com.axway.apigw.cassandra.api.kps.KpsObjectConvertable;
import com.axway.apigw.cassandra.factory.CassandraObjectFactory;
import com.fenlefen.ama.broker.security.MinimalTrustManagerWithCA;
import com.fenlefen.common.ldap.Credentials;
import com.fenlefen.common.ldap.SSLKeyManager;
import com.fenlefen.kps.Context;
import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.LoadFailure;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.kps.storeImpl.Utils;
import com.fenlefen.trace.Trace;

import java.io.FileNotFoundException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link com.fenlefen.kps.Store} implementation for Cassandra.
 */
public class CassandraStore extends AbstractStore implements KpsObjectConvertable {

    /**
     * Read once when the class loads, with a default of 5. A value that is not numeric makes
     * Integer.parseInt throw during class initialization. The number is passed as the attempt
     * budget to primaryKeyQuery and makeMapIterator.
     */
    private static final int NUMBER_OF_RECONNECTS_TRIES = Integer.parseInt(System.getProperty("NUMBER_OF_RECONNECTS_TRIES", "5"));
    /**
     * These are keys into the config map inherited from AbstractStore. The getters and setters
     * below read and write that map through them.
     */
    private static final String STORE_PROPERTY_KEYSPACE = "keyspace";
    private static final String STORE_PROPERTY_REPLICATION = "replication";
    private static final String STORE_PROPERTY_REPLICATION_STRATEGY = "replicationStrategy";
    private static final String STORE_PROPERTY_USERNAME = "username";
    private static final String STORE_PROPERTY_PASSWORD = "password";
    private static final String STORE_PROPERTY_HOSTS = "hosts";
    private static final String STORE_PROPERTY_PORT = "port";
    private static final String STORE_PROPERTY_READ_CONSISTENCY_LEVEL = "readConsistencyLevel";
    private static final String STORE_PROPERTY_WRITE_CONSISTENCY_LEVEL = "writeConsistencyLevel";
    private static final String STORE_PROPERTY_USE_SSL = "useSSL";
    private static final String STORE_PROPERTY_SSL_TRUSTED_CERTS = "sslTrustedCerts";
    private static final String STORE_PROPERTY_SSL_CIPHER_SUITE = "sslCipherSuite";
    private static final String STORE_PROPERTY_SSL_CERTIFICATE = "sslCertificate";
    private static final String STORE_PROPERTY_SSL_PROTOCOL_OPTIONS = "sslProtocolOptions";
    private static final String DESC = "Fenlefen cassandra store implementation.";

    /**
     * One pool is shared by every CassandraStore instance, so setting up or destroying the cluster
     * from any instance affects all of them.
     */
    private static final ClusterConnectionPool CLUSTER_CONNECTION_POOL = CassandraObjectFactory.getClusterConnectionPool();

    /**
     * These fields hold the settings applied at the last cluster setup, not any single instance's
     * config. They are written only in getOrCreateCurrentCassandraClient and stay null or false
     * until a setup has run.
     */
    private static String clusterHosts, username, password, keyspace, sslCipherSuite;
    private static boolean useSSL;
    private static ArrayList<X509Certificate> sslTrustedCerts;
    private static Credentials sslClientCredentials;
    private static Integer sslProtocolOptions;
    private static KeyManager[] keyManagers;
    private static TrustManager[] trustManagers;
    private static String[] sslCipherSuites;
    private Json json;

    public String getKeyspace() {
        // Returns null when no keyspace is configured.
        return config.containsKey(STORE_PROPERTY_KEYSPACE) ? (String) config.get(STORE_PROPERTY_KEYSPACE) : null;
    }

    public void setKeyspace(String keyspace) {
        this.config.put(STORE_PROPERTY_KEYSPACE, keyspace);
    }

    public String getReplication() {
        // Defaults to the string "1" when replication is not configured.
        return config.containsKey(STORE_PROPERTY_REPLICATION) ? (String) config.get(STORE_PROPERTY_REPLICATION) : "1";
    }

    public void setReplication(String replication) {
        this.config.put(STORE_PROPERTY_REPLICATION, replication);
    }

    public String getNetworkStrategy() {
        return config.containsKey(STORE_PROPERTY_REPLICATION_STRATEGY) ? (String) config.get(STORE_PROPERTY_REPLICATION_STRATEGY) : null;
    }

    public void setNetworkStrategy(String strategy) {
        this.config.put(STORE_PROPERTY_REPLICATION_STRATEGY, strategy);
    }

    public String getHosts() {
        return config.containsKey(STORE_PROPERTY_HOSTS) ? (String) config.get(STORE_PROPERTY_HOSTS) : null;
    }

    public void setHosts(String hosts) {
        this.config.put(STORE_PROPERTY_HOSTS, hosts);
    }

    public Integer getPort() {
        // The stored value must be an Integer, or this cast throws ClassCastException.
        return config.containsKey(STORE_PROPERTY_PORT) ? (Integer) config.get(STORE_PROPERTY_PORT) : null;
    }

    public void setPort(Integer port) {
        this.config.put(STORE_PROPERTY_PORT, port);
    }

    public String getReadConsistencyLevel() {
        return config.containsKey(STORE_PROPERTY_READ_CONSISTENCY_LEVEL) ? (String) config.get(STORE_PROPERTY_READ_CONSISTENCY_LEVEL) : null;
    }

    public void setReadConsistencyLevel(String level) {
        this.config.put(STORE_PROPERTY_READ_CONSISTENCY_LEVEL, level);
    }

    public String getWriteConsistencyLevel() {
        return config.containsKey(STORE_PROPERTY_WRITE_CONSISTENCY_LEVEL) ? (String) config.get(STORE_PROPERTY_WRITE_CONSISTENCY_LEVEL) : null;
    }

    public void setWriteConsistencyLevel(String level) {
        this.config.put(STORE_PROPERTY_WRITE_CONSISTENCY_LEVEL, level);
    }

    public String getUsername() {
        // Returns an empty string rather than null when unset, so the config builder always
        // receives a non-null login.
        return config.containsKey(STORE_PROPERTY_USERNAME) ? (String) config.get(STORE_PROPERTY_USERNAME) : "";
    }

    public void setUsername(String username) {
        this.config.put(STORE_PROPERTY_USERNAME, username);
    }

    public String getPassword() {
        // Returns an empty string when unset, the same as getUsername.
        return config.containsKey(STORE_PROPERTY_PASSWORD) ? (String) config.get(STORE_PROPERTY_PASSWORD) : "";
    }

    public void setPassword(String password) {
        this.config.put(STORE_PROPERTY_PASSWORD, password);
    }

    private boolean getUseSSL() {
        // Returns false when the key is absent. When the key is present, its value must be a
        // non-null Boolean for the unboxing to succeed.
        return config.containsKey(STORE_PROPERTY_USE_SSL) && (Boolean) config.get(STORE_PROPERTY_USE_SSL);
    }

    public void setUseSSL(boolean useSSL) {
        this.config.put(STORE_PROPERTY_USE_SSL, useSSL);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<X509Certificate> getSslTructedCerts() {
        // This is an unchecked cast, so the element types of the stored list are not verified
        // here.
        return config.containsKey(STORE_PROPERTY_SSL_TRUSTED_CERTS) ? (ArrayList<X509Certificate>) config.get(STORE_PROPERTY_SSL_TRUSTED_CERTS) : null;
    }

    public void setSslTructedCerts(ArrayList<X509Certificate> trustedCerts) {
        this.config.put(STORE_PROPERTY_SSL_TRUSTED_CERTS, trustedCerts);
    }

    private String getSslCipherSuite() {
        return config.containsKey(STORE_PROPERTY_SSL_CIPHER_SUITE) ? (String) config.get(STORE_PROPERTY_SSL_CIPHER_SUITE) : null;
    }

    public void setSslCipherSuite(String cipherSuite) {
        this.config.put(STORE_PROPERTY_SSL_CIPHER_SUITE, cipherSuite);
    }

    public Credentials getSslCertificate() {
        return config.containsKey(STORE_PROPERTY_SSL_CERTIFICATE) ? (Credentials) config.get(STORE_PROPERTY_SSL_CERTIFICATE) : null;
    }

    public void setSslCertificate(Credentials sslCertificate) {
        this.config.put(STORE_PROPERTY_SSL_CERTIFICATE, sslCertificate);
    }

    private Integer getSslProtocolOptions() {
        return config.containsKey(STORE_PROPERTY_SSL_PROTOCOL_OPTIONS) ? (Integer) config.get(STORE_PROPERTY_SSL_PROTOCOL_OPTIONS) : null;
    }

    public static String getCurrentHosts() {
        // Returns the hosts recorded at the last cluster setup, or null if no setup has completed.
        return clusterHosts;
    }

    public static String getCurrentKeyspace() {
        return keyspace;
    }

    public static String getCurrentUsername() {
        return username;
    }

    public static String getCurrentPassword() {
        return password;
    }

    public static boolean getCurrentUseSSL() {
        return useSSL;
    }

    public static ArrayList<X509Certificate> getCurrentSslTructedCerts() {
        return sslTrustedCerts;
    }

    public static String getCurrentSslCipherSuite() {
        return sslCipherSuite;
    }

    public static Credentials getCurrentSslCertificate() {
        return sslClientCredentials;
    }

    /**
     * These key managers are rebuilt on each cluster setup. They stay null unless SSL is on and a
     * client certificate was given.
     */
    static KeyManager[] getCurrentKeyManagers() {
        return keyManagers;
    }

    static TrustManager[] getCurrentTrustManagers() {
        return trustManagers;
    }

    public static String[] getCurrentSslCipherSuites() {
        return sslCipherSuites;
    }

    static Integer getCurrentSslProtocolOptions() {
        return sslProtocolOptions;
    }

    /**
     * Shuts down the shared cluster and then clears quota data. It locks on the class, the same
     * lock getOrCreateCurrentCassandraClient uses, so teardown and setup never interleave.
     */
    public static synchronized void

    destroyCassandraClient() {
        CLUSTER_CONNECTION_POOL.shutdownCluster();
        //Clean quota data
        CassandraObjectFactory.getQuotaDmlOperations().cleanData(new String[0]);
    }

    /**
     * Gathers this instance's config values and hands them to the static setup. When
     * forceResetCassandra is true, the existing cluster is torn down first, so the new settings
     * take effect.
     */
    public void createCassandraClient(boolean forceResetCassandra, boolean isKps) {

        Trace.debug("Reconnect to cassandra");

        if (forceResetCassandra)
            Trace.debug("reset connection with cassandra true");

        getOrCreateCurrentCassandraClient(getKeyspace(), getHosts(), getPort(), getUsername(), getPassword(), getUseSSL(),getSslCipherSuite(),getSslCertificate(),getSslTructedCerts(),getSslProtocolOptions(),forceResetCassandra);
    }

    public CassandraStore() {
        // The description is seeded into the config at construction, so it is present before init
        // runs.
        this.config.put("description", DESC);
        this.json = new Json();
    }

    public void init(String identity, String description, Type type, Map<String, Object> config, Context context) {
        super.init(identity, description, type, config, context);
    }

    /**
     * This leaves the shared cluster connection open. Teardown happens only through
     * destroyCassandraClient.
     */
    public synchronized void disconnect() {

    }

    public void create() {
        String storeColumnFamilyName = CassandraSchema.getColumnFamilyName(this);
        // Uses the static keyspace recorded by the last setup, not this instance's configured
        // keyspace.
        CassandraSchema.initColumnFamily(this,keyspace,storeColumnFamilyName);
    }

    public void drop() {
        // Drops the column family from the keyspace recorded at the last cluster setup.
        CassandraObjectFactory.getConfigCassandraKeySpace().dropColumnFamily(keyspace, CassandraSchema.getColumnFamilyName(this));
    }

    public Transaction beginTransaction() {
        // The transaction wraps this store and forwards each operation back to it.
        return new CassandraTransaction(this);
    }

    public void create(Map<String, Object> o, int ttl) throws ObjectExists {
        Utils.debug(this, "CassandraStore Create object" + o);
        // No existence check is made here, so this method itself never throws ObjectExists.
        updateInternal(o,ttl);
    }


    public void update(Map<String, Object> o) throws ObjectNotFound, FileNotFoundException, LoadFailure, InterruptedException {
        // Passes a ttl of 0. BasicDmlOperations decides how that combines with the configured
        // "ttl" value.
        update(o, 0);
    }

    public void update(Map<String, Object> o, int ttl) throws ObjectNotFound, FileNotFoundException, LoadFailure, InterruptedException {
        Utils.debug(this, "CassandraStore Update object" + o);
        // The id is computed only for the error message below.
        String id = keys.getPrimaryId(o).toString();

        // The existence check runs first, so a missing object raises ObjectNotFound before any
        // write is attempted.
        if (!objectExists(o)) {
            Trace.error(Utils.getMsgPrefix(getIdentity()) + "Object: " + o + ", with id: " + id + ", does not exist in store.");
            throw new ObjectNotFound(Utils.getMsgPrefix(getIdentity()) + "Object: " + o + ", does not exist in store.");
        }
        updateInternal(o,ttl);
    }

    public void delete(Object id) throws ObjectNotFound, FileNotFoundException, LoadFailure, InterruptedException {
        Utils.debug(this, "CassandraStore Delete object" + id);
        String ids = id.toString();
        // The row is looked up before deleting. A missing row raises ObjectNotFound from
        // primaryKeyQuery.
        Map<String, Object> o = primaryKeyQuery(ids, NUMBER_OF_RECONNECTS_TRIES);
        if (o == null) {
            Trace.error(Utils.getMsgPrefix(getIdentity()) + "Object: null, with id: " + id + ", does not exist in store.");
            throw new ObjectNotFound(Utils.getMsgPrefix(getIdentity()) + "Object: null, does not exist in store.");
        }

        String storeColumnFamilyName =CassandraSchema.getColumnFamilyName(this);
        CassandraObjectFactory.getBasicDmlOperations().deleteRow(storeColumnFamilyName, ids);

    }

    public Map<String, Object> get(KeyQuery query) throws ObjectNotFound, FileNotFoundException, LoadFailure, InterruptedException {
        // Only the first query value is used as the primary id, and any other keys are ignored. An
        // empty values list throws IndexOutOfBoundsException.
        String value = query.getValues().get(0).toString();
        return primaryKeyQuery(value, NUMBER_OF_RECONNECTS_TRIES);
    }

    @Override
    public void close() {
    }


    /**
     * Writes into the caller's config map. It forces both consistency levels to "ONE" and copies
     * this store's keyspace, replication, hosts, credentials and SSL settings over any values
     * already there. It then builds a new store of the same implementation through Factory.
     */
    public Store createSchemaStore(Type type, Map<String, Object> config) throws CreateObjectFailure {

        config.put(STORE_PROPERTY_READ_CONSISTENCY_LEVEL, "ONE");
        config.put(STORE_PROPERTY_WRITE_CONSISTENCY_LEVEL, "ONE");
        config.put(STORE_PROPERTY_KEYSPACE, getKeyspace());
        config.put(STORE_PROPERTY_REPLICATION, getReplication());
        config.put(STORE_PROPERTY_HOSTS, getHosts());
        config.put(STORE_PROPERTY_USERNAME, getUsername());
        config.put(STORE_PROPERTY_PASSWORD, getPassword());
        config.put(STORE_PROPERTY_USE_SSL, getUseSSL());
        config.put(STORE_PROPERTY_SSL_CIPHER_SUITE, getSslCipherSuite());
        config.put(STORE_PROPERTY_SSL_CERTIFICATE, getSslCertificate());
        config.put(STORE_PROPERTY_SSL_TRUSTED_CERTS, getSslTructedCerts());
        config.put(STORE_PROPERTY_SSL_PROTOCOL_OPTIONS, getSslProtocolOptions());

        return Factory.createStore(getImplId(), "KPS Schema", "Schema store for cassandra storeage.", type, config, getContext());

    }


    public Iterator<Map<String, Object>> iterator() throws FileNotFoundException, LoadFailure, InterruptedException {
        return makeMapIterator(NUMBER_OF_RECONNECTS_TRIES);
    }

    /**
     * Performs one getById lookup. The count only guards against a budget of zero or less. For
     * example, a budget of 5 gives a single lookup, while 0 throws RuntimeException.
     */
    Map<String, Object> primaryKeyQuery(String id, final int numberOfIterations) throws ObjectNotFound, FileNotFoundException, LoadFailure, InterruptedException {

        if (numberOfIterations <= 0)
            throw new RuntimeException("Can not reconnect to Cassandra after " + NUMBER_OF_RECONNECTS_TRIES + " tries");

        BasicDmlOperations basicDmlOperations = CassandraObjectFactory.getBasicDmlOperations();
        Map<String, Object> result = basicDmlOperations.getById(CassandraSchema.getColumnFamilyName(this), id);
        // An empty map means no row was found. A non-empty row is converted in place by
        // toKpsObject.
        if (!result.isEmpty()) {
            return toKpsObject(result);
        }

        throw new ObjectNotFound(Utils.getMsgPrefix(getIdentity()) + "Object with id: " + id + ", not found.");
    }

    /**
     * Pairs each key with the value at the same index, so the keys and values lists must have the
     * same length. Each value is sent as its JSON text from Json.toJson.
     */
    Iterator<Map<String, Object>> queryIterator(KeyQuery query) {
        BasicDmlOperations basicDmlOperations = CassandraObjectFactory.getBasicDmlOperations();
        final RequestQuery requestQuery = new RequestQuery();
        for (int i = 0; i < query.getKeys().size(); i++) {
            String queryKey = (String) query.getKeys().get(i);
            String queryValue = json.toJson(query.getValues().get(i));
            requestQuery.put(queryKey, queryValue);
        }
        // The type's properties travel with the query so that readQuery can handle the columns.
        requestQuery.setProperties(this.type.getProperties());
        return basicDmlOperations.readQuery(this, CassandraSchema.getColumnFamilyName(this), requestQuery);
    }

    private void updateInternal(Map<String, Object> o,int ttl) {
        BasicDmlOperations basicDmlOperations = CassandraObjectFactory.getBasicDmlOperations();

        if (Trace.isDebugEnabled())
            Utils.debug(this, "Cassandra update (" + basicDmlOperations.getClass().getName() + "), arg ttl: " + ttl + ", config ttl: " + config.get("ttl"));

        // Passes both the argument ttl and the config "ttl". The config value is cast to Integer
        // and is null when absent.
        basicDmlOperations.updateInternal(this, o, ttl, (Integer) config.get("ttl"));
    }

    /**
     * Synchronized on the class, so concurrent callers from different instances set up the shared
     * pool one at a time.
     */
    private static synchronized void getOrCreateCurrentCassandraClient(String cassandraKeyspace, String cassandraNodes, Integer cassandraPort, String cassandraUser, String cassandraPwd, boolean cassandraUseSSL, String cassandraSslCipherSuite ,
                                                                         Credentials cassandraSslCredentials, ArrayList<X509Certificate> cassandraSslTrustedCerts, Integer cassandraSslProtocolOptions, boolean forceRecetCassandra) {
        CassandraConfigBuilder configBuilder = CassandraConfigBuilder.builder();

        // Blank or null hosts tear down any existing cluster and return without configuring a new
        // one.
        if (StringUtils.isBlank(cassandraNodes)) {
            destroyCassandraClient();
            return;
        }

        if (forceRecetCassandra) {
            destroyCassandraClient();
        }

        // The builder is applied only when the pool has no connection. Otherwise the passed
        // settings are ignored. For example, a second call with different hosts and no forced
        // reset keeps the first cluster and leaves the recorded fields unchanged.
        if (!CLUSTER_CONNECTION_POOL.isConnectionSetUp()) {
            configBuilder
                    .withLogin(cassandraUser)
                    .withPassword(cassandraPwd);

            useSSL = cassandraUseSSL;
            sslCipherSuite = cassandraSslCipherSuite;
            sslClientCredentials = cassandraSslCredentials;
            sslTrustedCerts = cassandraSslTrustedCerts;
            sslProtocolOptions =  cassandraSslProtocolOptions;

            // These are cleared on each setup so managers from an earlier SSL configuration are
            // not reported through getCurrentKeyManagers or getCurrentTrustManagers.
            keyManagers = null;
            trustManagers = null;

            configBuilder.withNodes(cassandraNodes);
            configBuilder.withPort(cassandraPort);

            if (useSSL) {
                configBuilder.withUseSsl(Boolean.TRUE);
                // With a client certificate, the builder receives a key manager built from the
                // chain and key. It also receives the raw chain and key.
                if (sslClientCredentials != null) {
                    keyManagers = new KeyManager[1];
                    keyManagers[0] = new SSLKeyManager(sslClientCredentials.chain, sslClientCredentials.key);
                    configBuilder.withKeyManagers(keyManagers);
                    //private trust chain is used for client auth.
                    configBuilder.withPrivatTrustChain(sslClientCredentials.chain);
                    configBuilder.withPrivateKey(sslClientCredentials.key);
                }
                // Trust managers and the trusted chain are set only for a non-empty certificate
                // list. A null or empty list passes neither.
                if (sslTrustedCerts != null && !sslTrustedCerts.isEmpty()) {
                    //trust managers
                    trustManagers = new TrustManager[1];
                    trustManagers[0] = new MinimalTrustManagerWithCA(sslTrustedCerts);
                    configBuilder.withTrustManager(trustManagers);
                    configBuilder.withTrustedCertsKeyChain(sslTrustedCerts.toArray(new X509Certificate[sslTrustedCerts.size()]));
                }
                // Specify cipher suites
                if (sslCipherSuite != null && !sslCipherSuite.trim().isEmpty()) {
                    // Outer whitespace and whitespace around commas are dropped. For example,
                    // "A,B" and " A, B " both give ["A","B"].
                    sslCipherSuites = sslCipherSuite.trim().split("\\s*,\\s*");
                } else {
                    sslCipherSuites = null;
                }
                // Called even when no suites are configured, in which case it passes null.
                configBuilder.withSslCipherSuite(sslCipherSuites);

            }

            // The keyspace and protocol options are applied whether or not SSL is on.
            configBuilder.withCassandraKeyspace(cassandraKeyspace);
            configBuilder.withSslProtocolOptions(sslProtocolOptions);
            // Uses the same cluster id on every call, so each setup targets one entry in the pool.
            CLUSTER_CONNECTION_POOL.createOrUpdateCluster("client-side-only-cluster-id",configBuilder.build());
            // The hosts, credentials and keyspace are recorded only after createOrUpdateCluster
            // returns.
            clusterHosts=cassandraNodes;
            username = cassandraUser;
            password = cassandraPwd;
            keyspace = cassandraKeyspace;
        }

    }

    public Map<String, Object> toKpsObject(Map<String, Object> result) {
        // Converts the row's JSON properties in place against this store's type and returns the
        // same map.
        json.fromJsonProperties(result, type);
        return result;
    }

    public void toJsonProperties(Map<String, Object> object) {
        json.toJsonProperties(object);
    }

    public String getColumnFamilyName() {
        return CassandraSchema.getColumnFamilyName(this);
    }

    public String getId(Map<String, Object> o) {
        // Returns the string form of the primary id that keys derives from the object.
        return keys.getPrimaryId(o).toString();
    }


    private Iterator<Map<String, Object>> makeMapIterator(int iteration) {
        // A budget of zero or less throws. Otherwise the keys from getAllKeysIterable are wrapped,
        // together with this store, in a CassandraObjectIterator.
        if (iteration <= 0) {
            throw new RuntimeException("Cannot create connection to Cassandra after " + NUMBER_OF_RECONNECTS_TRIES + " attempts.");
        }
        BasicDmlOperations basicDmlOperations = CassandraObjectFactory.getBasicDmlOperations();

        String colFamilyName = CassandraSchema.getColumnFamilyName(this);
        return new CassandraObjectIterator(this, basicDmlOperations.getAllKeysIterable(colFamilyName).iterator());
    }

    /**
     * Checks if object exists in store.
     *
     * @param o Object.
     * @return true if checked object exists in store.
     */
    private boolean objectExists(Map<String, Object> o) throws FileNotFoundException, LoadFailure, InterruptedException {

        // Only ObjectNotFound is turned into false. Other exceptions from the lookup propagate to
        // the caller.
        try {
            primaryKeyQuery(keys.getPrimaryId(o).toString(), NUMBER_OF_RECONNECTS_TRIES);
        } catch (ObjectNotFound exception) {
            return false;
        }
        return true;
    }

}
