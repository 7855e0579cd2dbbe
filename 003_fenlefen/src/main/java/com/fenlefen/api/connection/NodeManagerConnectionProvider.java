/*
 * Builds one process-wide provider of router connection caches: one cache uses an SSL context that
 * presents the Node Manager's own certificate, and the other is built without an SSL context. At
 * class load the constructor reads the domain certificate from a PKCS#12 file and the Node Manager
 * identity from the cert store, then drops the leaf from that identity's chain. The SSL identity
 * and a peer-chain verifier are enabled only when the root of that chain equals the domain
 * certificate; otherwise the verifier stays null and fatal traces are written. The verifier
 * accepts a peer chain ending in the same root that either mirrors this Node Manager's chain or is
 * a gateway certificate issued by this Node Manager.
 */
package com.fenlefen.api.connection;

import com.fenlefen.common.Config;
import com.fenlefen.dwe.ConnectionCache;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.security.openssl.CertVerifier;
import com.fenlefen.security.openssl.ClientSSLContext;
import com.fenlefen.security.openssl.SSLContext;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;

import java.security.cert.X509Certificate;

public class NodeManagerConnectionProvider implements ConnectionCacheProvider {
	
	/**
	 * Created eagerly during class initialisation, so certificate loading and its fatal traces
	 * happen the first time the class is touched, before getInstance can return.
	 */
	private static NodeManagerConnectionProvider instance = new NodeManagerConnectionProvider();
	
	private final SSLContext sslContext;
	private final ConnectionCache sslConnectionCache;
	private final ConnectionCache inetConnectionCache;
	private final CertVerifier sslCertVerifier;
	/**
	 * Node Manager identity from the cert store; after loadCertificate its chain holds the
	 * intermediates and root but no longer the leaf. Null when lookup failed or found nothing.
	 */
	private PersonalInfo info = null;
	private PersonalInfo domainInfo = null;	
	
	/**
	 * Both caches are built in every case; only the SSL identity and sslCertVerifier depend on the
	 * certificate checks, so on failure the SSL cache runs on a context without identity and the
	 * verifier is null.
	 */
	private NodeManagerConnectionProvider() {
		this.sslContext = new ClientSSLContext(new String[] { "nosslv2" });
		CertVerifier verifier = null;
		sslContext.setCipherList("DEFAULT");
		// Must run before getTrustedCACertificate, which reads the chain this call shortens.
		loadCertificate();
		if (info != null && domainInfo != null) {
			X509Certificate trustedCA = getTrustedCACertificate();
			if (trustedCA != null && trustedCA.equals(domainInfo.certificate)) {
				sslContext.setId(info.certificate, info.privateKey, null, info.chain);
				// Each remaining chain entry, intermediates and root, is added as a CA the context
				// accepts from peers.
				for (X509Certificate caCert : info.chain) {
					sslContext.addCaCertificate(caCert);
				}
				Trace.info("The Node Manager SSL certificates are loaded and valid.");
				verifier = new NodeManagerSSLCertVerifier();
			} else {
				Trace.fatal("Cannot trust the Node Manager SSL certificate. Routing services over SSL will not work. Make sure the Node Manager is correctly registered within domain.");
			}
		} else {
			Trace.fatal("Routing services over SSL will not work. Make sure the Node Manager is correctly registered within domain.");	
		}
		sslCertVerifier = verifier;
		sslConnectionCache = new ConnectionCache(protoHttp, sslContext, "Router (SSL)");
		inetConnectionCache = new ConnectionCache(protoHttp, null, "Router (basic auth)");
	}
	
	private void loadCertificate() {
		String certPath = Config.getVDirAsString("VINSTDIR") + "/conf/certs/domain.p12";
		Trace.verbose("Loading domain SSL certificate from " + certPath);
		try {
			// A failure here only leaves domainInfo null, which the constructor treats as SSL
			// routing being unavailable rather than aborting.
			CertificateHandler certHandler = new CertificateHandler(certPath, "");
			domainInfo = certHandler.getCertInfo();
		} catch (Exception e) {
			Trace.fatal("Cannot load domain SSL certificate.", e);
		}
		try {
			info = CertStore.getInstance().getPersonalInfoByAlias("nodemanager");
			if (info == null) {
				Trace.fatal("Cannot load Node Manager SSL certificate.");
			} else {
				// Checked only when assertions are enabled; the shift below assumes index 0 is the
				// leaf.
				assert info.certificate.equals(info.chain[0]);
				// Drops the leaf: a chain {nm, intermediate, root} of length 3 becomes
				// {intermediate, root} of length 2. An empty chain gives a negative array size,
				// and that exception is traced by the catch below.
				X509Certificate[] chain = new X509Certificate[info.chain.length - 1];
				for (int i=0; i < chain.length; i++) {
					chain[i] = info.chain[i+1];
				}
				info.chain = chain;
			}
		} catch (Exception e) {
			Trace.fatal("Cannot find Node Manager SSL certificate.", e);
		}
	}
	
	@Override
	public ConnectionCache getConnectionCache(boolean isSSLConnection) {
		return isSSLConnection ? sslConnectionCache : inetConnectionCache;
	}

	public static NodeManagerConnectionProvider getInstance() throws AssertionError {
		assert instance != null;
		return instance;
	}
	
	public SSLContext getSSLContext() {
		return sslContext;
	}
	
	public PersonalInfo getSSLCertificateInfo() {
		return info;
	}

	/**
	 * Root of the stripped chain, e.g. root from {intermediate, root}. Null when no identity was
	 * loaded, or when the identity carried only its own certificate so stripping left nothing.
	 */
	public X509Certificate getTrustedCACertificate() {
		if (info == null || info.chain.length == 0) {
			return null;
		}
		return info.chain[info.chain.length - 1];
	}
	
	public PersonalInfo getDomainCertificateInfo() {
		return domainInfo;
	}
	
	@Override
	public CertVerifier getSSLCertVerifier() {
		return sslCertVerifier;
	}
	
	/**
	 * validate stores the outer info in nmCertInfo on each call, and isNodeManager and isGateway
	 * read that field, so they must only be called after validate has set it.
	 */
	private class NodeManagerSSLCertVerifier implements CertVerifier {
		
		private PersonalInfo nmCertInfo;
		@Override
		public boolean validate(X509Certificate[] chain) {
			Trace.debug("Checking the cert chain for the Node Manager's SSL connection.");
			if (chain == null || chain.length == 0) {
				Trace.error("No cert chain given to verify.");
				return false;
			}

			if (Trace.isVerboseEnabled()) {
				Trace.verbose("Certs in the chain to verify = "+ chain.length);
				for (X509Certificate c : chain) {
					Trace.verbose(c.toString());
				}
			}
			
			/**
			 * Check if the trusted CA cert matches the one found at the end of the given chain
			 **/
			X509Certificate caForNodeManager = getTrustedCACertificate();
			// Holds because this verifier is only constructed after the constructor found a
			// non-null trusted CA equal to the domain certificate.
			assert caForNodeManager != null;
			X509Certificate caFromChain = chain[chain.length - 1];
			if (!caForNodeManager.equals(caFromChain)) {
				Trace.error("Domain certificates are different. Cannot connect to a Node Manager or Gateway from another domain.");
				return false;
			}
			
			nmCertInfo = getSSLCertificateInfo();
			assert nmCertInfo != null;
			assert nmCertInfo.certificate != null;
			assert nmCertInfo.chain != null;
			Trace.verbose("The Node Manager cert chain = "+ nmCertInfo.chain.length);
			/**
			 * The given chain can be from a Node Manager or from a Gateway. Therefore:
			 * 	chainFromNodeManager = NodeManagerCert, NodeManagerIntermediary1, ..., DomainCA
			 *  chainFromGateway = GatewayCert, ThisNodeManagerCert, NodeManagerIntermediary1, ..., DomainCA
			 **/
			if (chain.length - 1 < nmCertInfo.chain.length) {
				Trace.error("The Node Manager cannot trust the certificates in the given cert chain.");
				return false;
			}
			// With nmCertInfo.chain = {intermediate, root}, a peer chain of length 3 can only
			// match isNodeManager and one of length 4 only isGateway; chains of length 2 or less
			// were rejected just above.
			if (isNodeManager(chain)) {
				Trace.debug("The cert chain provided by a Node Manager from the same domain.");
				return true;
			} else if (isGateway(chain)) {
				Trace.debug("The cert chain provided by a Gateway instantiated by this Node Manager.");
				return true;
			}
			Trace.error("The Node Manager cannot trust the certificates in the given cert chain.");	
			return false;
		}
		
		/**
		 * Verify that the given chain matches {nm cert, nm intermediary certs..., domain CA cert}
		 * @param chain, a chain of X509 certs
		 * @return true if the given chain matches {nm cert, nm intermediary certs..., domain CA cert}
		 */
		private boolean isNodeManager(X509Certificate[] chain) {
			// Peer chain must be exactly one leaf followed by the stripped Node Manager chain; the
			// leaf itself is not compared, only its issuer name against the issuer name of this
			// Node Manager's certificate.
			if (chain.length - 1  != nmCertInfo.chain.length) {
				return false;
			}
			for (int i=0; i < nmCertInfo.chain.length; i++) {
				if (!nmCertInfo.chain[i].equals(chain[i+1])) {
					return false;
				}
			}
			return nmCertInfo.certificate.getIssuerDN().equals(chain[0].getIssuerDN());
		}
		
		/**
		 * Verify that the given chain matches {gw cert, this nm cert, nm intermediary certs..., domain CA cert}.
		 * The end-cert is not compared with a known gateway from domain.
		 * @param chain, a chain of X509 certs
		 * @return true if the given chain matches {gw cert, this nm cert, nm intermediary certs..., domain CA cert}
		 */
		private boolean isGateway(X509Certificate[] chain) {
			// Index 1 must be this Node Manager's own certificate, the leaf at index 0 must name
			// it as issuer by distinguished name, and entries from index 2 on must match the
			// stripped chain one by one.
			if (chain.length - 2  != nmCertInfo.chain.length) {
				return false;
			}
			for (int i=0; i < nmCertInfo.chain.length; i++) {
				if (!nmCertInfo.chain[i].equals(chain[i+2])) {
					return false;
				}
			}
			return chain.length > 1 && nmCertInfo.certificate.equals(chain[1])
							&& nmCertInfo.certificate.getSubjectDN().equals(chain[0].getIssuerDN());
		}	
	}

}
