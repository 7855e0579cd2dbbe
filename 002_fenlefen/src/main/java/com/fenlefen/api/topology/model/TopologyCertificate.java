/*
 * Wraps the certificate a topology component uses to show its role and domain. The certificate is
 * either this component's own, found by alias in the cert store or else through certs.xml under
 * VINSTDIR/conf, or one presented by a peer over SSL, alone or with its chain. On construction the
 * extended key usages are read and custom OIDs are renamed to enum names, which the role checks
 * then look for. Domain matching compares issuer names, then verifies the peer's signature with
 * this side's issuer certificate, taken from the chain if there is one or else from the cert
 * store.
 */
package com.fenlefen.api.topology.model;

import com.fenlefen.common.Config;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopologyCertificate {

    public static final String CERT_ALIAS = "topology-cert";            // applied to the certificate for a given domain

    /**
     * Custom extended key usage OIDs that the role checks look for; each is mapped to its enum
     * name in the static block.
     */
    public static final String NODE_MANAGER_OID = "1.3.6.1.4.1.17998.10.1.1.2.1";
    public static final String ADMIN_NODE_MANAGER_OID = "1.3.6.1.4.1.17998.10.1.1.2.2";
    public static final String GATEWAY_OID = "1.3.6.1.4.1.17998.10.1.1.2.3";

    /**
     * namedUsages looks up each OID in this map, so a role OID missing here is never recognised by
     * the role checks.
     */
    public static Map<String, String> customExtendedKeyUsages = new HashMap<>();

    static {
        // topology cert custom extension key usages
        customExtendedKeyUsages.put(NODE_MANAGER_OID, CustomExtendedKeyUsage.nodeManager.toString());
        customExtendedKeyUsages.put(ADMIN_NODE_MANAGER_OID, CustomExtendedKeyUsage.adminNodeManager.toString());
        customExtendedKeyUsages.put(GATEWAY_OID, CustomExtendedKeyUsage.gateway.toString());
    }

    /**
     * This component's PersonalInfo, holding the certificate and the chain when known; it stays
     * null when the optional constructor finds nothing.
     */
    PersonalInfo domainComponentInfo;
    /**
     * Extended key usages with custom OIDs replaced by enum names; null when the certificate has
     * no such extension or no certificate was found.
     */
    List<String> extendedKeyUsages;

    public enum CustomExtendedKeyUsage {nodeManager, adminNodeManager, gateway}

    public TopologyCertificate() throws CertificateException {
        this(true);
    }

    public TopologyCertificate(boolean topologyCertMustExist) throws CertificateException {
        // look in the cert store first, then fall back to certs.xml on disk
        domainComponentInfo = CertStore.getInstance().getPersonalInfoByAlias(TopologyCertificate.CERT_ALIAS);
        // The fallback creates the disk instance manager through Jython and sets service and group
        // IDs before loading with the service passphrase. Service is written in full because the
        // plain name in this package is the model type.
        if (domainComponentInfo == null) {
            File certsXml = new File(Config.getVDir("VINSTDIR"), "conf");
            certsXml = new File(certsXml, "certs.xml");
            if (certsXml.exists()) {
                final JythonObjectFactory diskInstanceManagerFactory = new JythonObjectFactory(DiskInstanceManagerType.class, "diskinstancemanager", "DiskInstanceManager");
                DiskInstanceManagerType diskInstanceManager = (DiskInstanceManagerType) diskInstanceManagerFactory.createObject();
                diskInstanceManager.setServiceID(com.fenlefen.dwe.Service.getInstance().getID());
                diskInstanceManager.setGroupID(com.fenlefen.dwe.Service.getInstance().getGroupID());
                domainComponentInfo = diskInstanceManager.loadTopologyCert(com.fenlefen.dwe.Service.getInstance().getPassphrase());
            }
        }
        // When topologyCertMustExist is false, a missing certificate is accepted and leaves both
        // fields null, so getCertificate then returns null.
        if ((domainComponentInfo == null) && topologyCertMustExist) {
            throw new CertificateException("No certificate in cert store or certs.xml for alias '" + TopologyCertificate.CERT_ALIAS + "'.");
        }
        if (domainComponentInfo != null) {
            this.extendedKeyUsages = namedUsages(this.domainComponentInfo.certificate);
        }
    }

    public TopologyCertificate(X509Certificate incomingSSLCert) throws CertificateException {
        // wraps a certificate presented on an SSL connection
        domainComponentInfo = new PersonalInfo();
        domainComponentInfo.certificate = incomingSSLCert;
        this.extendedKeyUsages = namedUsages(this.domainComponentInfo.certificate);
    }

    public TopologyCertificate(X509Certificate[] chain) throws CertificateException {
        // wraps a presented certificate chain, the first entry being the leaf
        domainComponentInfo = new PersonalInfo();
        // The chain must hold at least one certificate; an empty array fails here with
        // ArrayIndexOutOfBoundsException.
        domainComponentInfo.certificate = chain[0];
        domainComponentInfo.chain = chain;
        this.extendedKeyUsages = namedUsages(this.domainComponentInfo.certificate);
    }

    /**
     * The certificate's extended key usages, the custom OIDs under their enum names.
     */
    private static List<String> namedUsages(X509Certificate cert) throws CertificateException {
        // getExtendedKeyUsage returns null when the extension is absent, and that null is passed
        // on rather than an empty list. For example, a certificate listing GATEWAY_OID and one
        // other OID yields gateway followed by the other OID unchanged.
        List<String> oids = cert.getExtendedKeyUsage();
        if (oids == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (String oid : oids) {
            result.add(customExtendedKeyUsages.getOrDefault(oid, oid));
        }
        return result;
    }

    public PersonalInfo getPersonalInfo() {
        return domainComponentInfo;
    }

    public X509Certificate getCertificate() {
        if (domainComponentInfo != null) {
            return domainComponentInfo.certificate;
        }
        return null;
    }

    /**
     * With a chain, returns the entry whose subject equals the leaf's issuer, or null if none
     * does, without falling back to the cert store. Without a chain, looks the issuer up in the
     * cert store.
     */
    public X509Certificate getDomainCertificate() {
        if ((domainComponentInfo == null) || (domainComponentInfo.certificate == null)) {
            return null;
        }
        Principal issuer = domainComponentInfo.certificate.getIssuerDN();
        if (domainComponentInfo.chain != null) {
            for (X509Certificate cert : domainComponentInfo.chain) {
                if (cert.getSubjectDN().equals(issuer)) {
                    return cert;
                }
            }
            Trace.error("Failed to find cert for issuer '" + issuer.toString() + "' in chain.");
            return null;
        }
        return CertStore.getInstance().getCertificate(issuer);
    }

    /**
     * The role checks return false when extendedKeyUsages is not set.
     */
    public boolean isAdminNodeManager() {
        return this.extendedKeyUsages != null && this.extendedKeyUsages.contains(TopologyCertificate.CustomExtendedKeyUsage.adminNodeManager.toString());
    }

    public boolean isNodeManager() {
        return this.extendedKeyUsages != null && this.extendedKeyUsages.contains(TopologyCertificate.CustomExtendedKeyUsage.nodeManager.toString());
    }

    public boolean isGateway() {
        return this.extendedKeyUsages != null && this.extendedKeyUsages.contains(TopologyCertificate.CustomExtendedKeyUsage.gateway.toString());
    }

    public boolean matchingDomain(X509Certificate otherCert) {
        final Principal issuer = this.domainComponentInfo.certificate.getIssuerDN();
        // normalise spacing after commas before comparing issuer names
        final String issuerStr = issuer.getName().trim().replaceAll(",\\s+", ",");
        final String otherIssuerStr = otherCert.getIssuerDN().getName().trim().replaceAll(",\\s+", ",");
        // For example, "CN=Domain, O=Org" and "CN=Domain,O=Org" both become "CN=Domain,O=Org";
        // differences in case or attribute order still fail.
        if (!issuerStr.equals(otherIssuerStr)) {
            Trace.error("Topology SSL certificate issuer names differ");
            return false;
        }

        // now try a verify of the incoming with this component's domain certificate
        final X509Certificate issuerCert = this.getDomainCertificate();
        // A null issuer certificate, or any exception from verify such as a signature mismatch,
        // makes the result false.
        if (issuerCert != null) {
            try {
                otherCert.verify(issuerCert.getPublicKey());
            } catch (Exception e) {
                Trace.error(e);
                Trace.error("Failed to verify presented topology SSL certificate with this Node Manager's SSL certificate's issuer.");
                return false;
            }
            Trace.debug("The topology SSL certificate indicates the caller/endpoint is in the same domain as this component.");
            return true;
        }
        Trace.error("Failed to find the issuer certificate with dname '" + issuer + "'.");
        return false;
    }

    /**
     * Both instances must carry chains, since their lengths are read directly. Index 0, the leaf,
     * is skipped and every later entry must be equal; for example, chains of length 3 compare
     * entries 1 and 2 only.
     */
    public boolean matchingDomain(TopologyCertificate other) {
        if (this.domainComponentInfo.chain.length == other.domainComponentInfo.chain.length) {
            for (int i = 1; i < this.domainComponentInfo.chain.length; i++) {
                if (!this.domainComponentInfo.chain[i].equals(other.domainComponentInfo.chain[i])) {
                    Trace.error("Topology SSL certificate entries in chain at index " + i + " are not equal.");
                    return false;
                }
            }
        } else {
            Trace.error("Topology SSL certificate chain lengths are not equal.");
            return false;
        }

        // now try a verify of the incoming with this component's domain certificate
        return this.matchingDomain(other.getCertificate());
    }
}
