/*
 * Supplies the Node Manager's one shared pair of outbound HTTP connection caches: one uses a
 * client SSL context built from the Node Manager's own topology certificate, the other uses no
 * SSL. The constructor loads that certificate once, installs it as the SSL identity and trusts the
 * rest of its chain as CA certificates. The inner verifier accepts a peer chain only if it is in
 * the same domain. When EMT is off, the peer must also carry the topology and host ids that the
 * calling thread stored in the two thread-local fields beforehand.
 */
package com.fenlefen.api.connection;

import com.fenlefen.api.topology.emt.EmtTopology;
import com.fenlefen.api.topology.model.TopologyCertificate;
import com.fenlefen.common.util.X509AttrTokeniser;
import com.fenlefen.dwe.ConnectionCache;
import com.fenlefen.nm.NodeManager;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.security.ssl.CertVerifier;
import com.fenlefen.security.ssl.ClientSSLContext;
import com.fenlefen.security.ssl.SSLContext;
import com.fenlefen.trace.Trace;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * This class is an implementation of the ConnectionCacheProvider interface. This
 * connection provider provides connections to endpoints that are within the same
 * domain.
 *
 */
public class NodeManagerConnectionProvider implements ConnectionCacheProvider{

	/**
	 * Created eagerly when the class loads, so the constructor, and with it the only read of the
	 * Node Manager's certificate, happens at that point.
	 */
	private static NodeManagerConnectionProvider instance = new NodeManagerConnectionProvider();
	/**
	 * The constructor narrows this client context further with a cipher list and the Node Manager
	 * identity before either cache is built on it.
	 */
	private final SSLContext sslContext = new ClientSSLContext(new String[]{"nosslv3"});
	private final ConnectionCache sslConnectionCache;
	private final ConnectionCache inetConnectionCache;
	/**
	 * Null when the Node Manager had no complete certificate at construction, so
	 * getSSLCertVerifier returns null in that case.
	 */
	private final CertVerifier sslCertVerifier;
	private TopologyCertificate nmTopologyCertificate;

	/**
	 * Per-thread topology id that the peer certificate's subject CN must equal. It starts as null,
	 * and a null value makes verifyEndpointTopologyIds reject the peer, so it has to be set on the
	 * thread that calls validate.
	 */
	public static ThreadLocal<String> expectedTopologyId = new ThreadLocal<String>() {
		public String initialValue(){
			return null;
		}
	};

	/**
	 * Per-thread host id compared with the peer subject's DC value; it has the same null default
	 * and the same rejection rule as expectedTopologyId.
	 */
	public static ThreadLocal<String> expectedHostId = new ThreadLocal<String>() {
		public String initialValue(){
			return null;
		}
	};

	/**
	 * Only constructed when the Node Manager certificate was fully loaded, so
	 * getNMTopologyCertificate is non-null inside validate.
	 */
	private class NodeManagerSSLCertVerifier implements CertVerifier {
		@Override
		public boolean validate(X509Certificate[] chain) {
			Trace.debug("Checking the cert chain for the Node Manager's SSL connection.");

			if (chain == null || chain.length == 0) {
				Trace.error("No cert chain given to verify.");
				return false;
			}

			if (Trace.isVerboseEnabled()) {
				Trace.verbose("Certs in the chain to verify = " + chain.length);
				for (X509Certificate c : chain)
					Trace.verbose(c.toString());
			}

			TopologyCertificate nmTopologyCertificate = getNMTopologyCertificate();
			TopologyCertificate endpointTopologyCertificate = null;

			// A chain that cannot be turned into a topology certificate is logged and rejected
			// instead of propagating the exception to the SSL layer.
			try {
				endpointTopologyCertificate = new TopologyCertificate(chain);
			} catch (CertificateException e1) {
				Trace.error(e1);
				return false;
			}

			// Verify the endpoint's certificate in the SSL session is in the same domain
			if(!nmTopologyCertificate.matchingDomain(endpointTopologyCertificate))
				return false;

			if (Trace.isDebugEnabled()) {
				if (endpointTopologyCertificate.isNodeManager())
					Trace.debug("The cert chain presented is from a Node Manager in the same domain.");
				else if (endpointTopologyCertificate.isGateway())
					Trace.debug("The cert chain presented is from an API Gateway in the same domain.");
			}

			// Perform additional verification that the endpoint is not somehow impersonating an endpoint from an unexpected host
			// in the topology. E.g. the endpoint discovered from the topology should really be the same as the endpoint
			// certificate presented.
			if (!EmtTopology.isEmtEnabled() && !(verifyEndpointTopologyIds(endpointTopologyCertificate)))
				return false;

			return true;
		}

		/**
		 * Reads the expected ids from the current thread and compares them with the first CN and
		 * DC values of the peer subject. For example, if expectedTopologyId was never set it stays
		 * null, equals(null) is false, and the peer is rejected.
		 */
		private boolean verifyEndpointTopologyIds(TopologyCertificate endpointTopologyCertificate) {
			String expectedTopologyId = NodeManagerConnectionProvider.getInstance().expectedTopologyId.get();
			String expectedHostId = NodeManagerConnectionProvider.getInstance().expectedHostId.get();

			X509AttrTokeniser x509Name = new X509AttrTokeniser(endpointTopologyCertificate.getPersonalInfo().certificate.getSubjectDN().getName());
			// Relies on the subject having CN and DC attributes; only the first value of each is
			// compared.
			String endpointTopologyId = (String) x509Name.get("CN").get(0);
			String endpointHostId = (String) x509Name.get("DC").get(0);

			if (!endpointTopologyId.equals(expectedTopologyId)) {
				Trace.error("This Node Manager intended to call topology component '" + expectedTopologyId + "', but "
						+ "the SSL certificate presented by the endpoint is for topology component with id '" + endpointTopologyId + "'.");
				return false;
			}

			if (!endpointHostId.equals(expectedHostId)) {
				Trace.error("This Node Manager intended to call topology component on host id '" + expectedHostId + "', but "
						+ "the SSL certificate presented by the endpoint has a host id '" + endpointHostId + "'.");
				return false;
			}

			return true;
		}
	}

	private NodeManagerConnectionProvider() {
		CertVerifier verifier = null;

		// The cipher list is set before the identity and CA certificates, and before any cache is
		// given this context.
		this.sslContext.setCipherList("FIPS:!SSLv3:!aNULL");
		this.nmTopologyCertificate = NodeManager.getInstance().getTopologyCertificate();
		// All four parts are needed to build an SSL identity. If any is missing, the provider is
		// still created, but its SSL context has no identity and the verifier stays null.
		if ((nmTopologyCertificate == null) || (nmTopologyCertificate.getPersonalInfo() == null) || (nmTopologyCertificate.getPersonalInfo().certificate == null) || (nmTopologyCertificate.getPersonalInfo().chain == null)) {
			Trace.fatal("Routing services over SSL will not work. Make sure the Node Manager is correctly registered within domain.");
		} else {
			PersonalInfo info = nmTopologyCertificate.getPersonalInfo();
			// The chain must start with the leaf certificate itself, which is why the CA loop
			// below starts at index 1.
			assert info.certificate.equals(info.chain[0]);
			this.sslContext.setId(info.certificate, info.privateKey, null, info.chain);
			for (int i = 1; i < info.chain.length; i++) {
				this.sslContext.addCaCertificate(info.chain[i]);
			}

			Trace.info("The Node Manager SSL certificates are loaded and valid.");
			verifier = new NodeManagerSSLCertVerifier();
		}
		this.sslCertVerifier = verifier;

		// Both caches are built whatever the certificate outcome; the SSL cache shares this
		// provider's context, the other has none.
		this.sslConnectionCache = new ConnectionCache(protoHttp, this.sslContext, "Router (SSL)");
		this.inetConnectionCache = new ConnectionCache(protoHttp, null, "Router (basic auth)");
	}

	@Override
	public ConnectionCache getConnectionCache(boolean isSSLConnection) {
		// Returns one of the two caches built in the constructor; no cache is created per call.
		return isSSLConnection ? sslConnectionCache : inetConnectionCache;
	}

	/**
	 * The assertion is only checked when assertions are enabled; otherwise this simply returns the
	 * eagerly created instance.
	 */
	public static NodeManagerConnectionProvider getInstance() throws AssertionError {
		assert (instance != null);
		return instance;
	}

	public SSLContext getSSLContext() {
		return this.sslContext;
	}

	public TopologyCertificate getNMTopologyCertificate() {
		return this.nmTopologyCertificate;
	}

	@Override
	public CertVerifier getSSLCertVerifier() {
		return this.sslCertVerifier;
	}



}
