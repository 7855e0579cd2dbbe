package com.fenlefen.jms;

import com.fenlefen.common.ldap.Credentials;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of a JMS service that a provider's JNDI factory applies to the connection factories it
 * makes: the SSL client credentials, the trusted certificates, the cipher suites, and provider
 * factory properties ("Factory.setXxx" -> value). The service hands it over in the JNDI environment
 * under "Factory.JmsServiceContext".
 */
public class JmsServiceContext {
    public final Map<String, Object> properties = new HashMap<String, Object>();
    public Credentials clientCredentials;
    public List<X509Certificate> trustedCerts;
    public String cipherSuite;

    public void setSecurityElements(Credentials clientCredentials, List<X509Certificate> trustedCerts,
            String cipherSuite) {
        this.clientCredentials = clientCredentials;
        this.trustedCerts = trustedCerts;
        this.cipherSuite = cipherSuite;
    }
}
