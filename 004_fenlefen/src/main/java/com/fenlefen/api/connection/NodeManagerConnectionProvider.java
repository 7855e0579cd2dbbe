/*
 * Supplies the process-wide pair of HTTP connection caches used for node calls, one plain and one
 * SSL. The singleton is built when the class loads. Its constructor loads the Node Manager's
 * topology certificate into a client SSL context as identity and CA set, and it creates a verifier
 * only when that certificate, its personal info and chain are all present. The verifier accepts a
 * peer chain only when it comes from the same domain and, outside EMT mode, when its subject ids
 * match the ids a caller placed in the two thread-locals on the connecting thread.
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

public class NodeManagerConnectionProvider implements ConnectionCacheProvider {
	
	/**
	 * Assigned in the static block below and not reassigned anywhere in this class.
	 */
	private static NodeManagerConnectionProvider instance;
	/**
	 * Passes the "nosslv2" option to the client context at construction; the constructor later
	 * sets the cipher list to DEFAULT.
	 */
	private final SSLContext sslContext = new ClientSSLContext(new String[]{"nosslv2"});
	private final ConnectionCache sslConnectionCache;
	private final ConnectionCache inetConnectionCache;
	private final CertVerifier sslCertVerifier;
	private TopologyCertificate nmTopologyCertificate;

	
	/**
	 * Per-thread topology id that the peer certificate's CN must equal. It is null until a caller
	 * sets it, and a null value makes the check fail.
	 */
	public static ThreadLocal<String> expectedTopologyId = new ThreadLocal<String>(){ @Override public String initialValue() {
		return null;}}; 
	/**
	 * Per-thread host id that the peer certificate's DC must equal, with the same null behaviour.
	 */
	public static ThreadLocal<String> expectedHostId = new ThreadLocal<String>(){ @Override public String initialValue() {
		return null;}}; 
	
	static {
		instance = new NodeManagerConnectionProvider();
	}
	
	private class NodeManagerSSLCertVerifier implements CertVerifier {
		@Override
		public boolean validate(X509Certificate[] chain) {
			Trace.debug("Checking the cert chain for the Node Manager's SSL connection.");
			
			// Rejects an absent or empty chain before any comparison.
			if (chain == null || chain.length == 0) {
				Trace.error("No cert chain given to verify.");
				return false;
			}
			
			if(Trace.isVerboseEnabled()) {
				Trace.verbose("Certs in the chain to verify = " + chain.length);
				for (X509Certificate c : chain)
					Trace.verbose(c.toString());
			}
			
	    	// Get the trusted certs to compare to
			TopologyCertificate nmTopologyCertificate = getNMTopologyCertificate();
	    	// Wraps the peer chain so its domain and role can be compared with the Node Manager's
	    	// own certificate; a chain that cannot be parsed is rejected. nmTopologyCertificate is
	    	// non-null here, because this verifier is created only after the constructor found it
	    	// present.
	    	TopologyCertificate endpointTopologyCertificate = null;
	    	try {
				endpointTopologyCertificate = new TopologyCertificate(chain);
			} catch(CertificateException e) {
				Trace.error(e);
				return false;
			}
	    	// Check if both certificates are from the same domain
	    	if(!nmTopologyCertificate.matchingDomain(endpointTopologyCertificate)) return false;
	    	
	    	// If debugging is enabled, display info
	    	if(Trace.isDebugEnabled()) {
	    		if(endpointTopologyCertificate.isNodeManager()) 
	    			Trace.debug("The cert chain presented is from a Node Manager in the same domain.");
	    		else if(endpointTopologyCertificate.isGateway())
	    			Trace.debug("The cert chain presented is from an API Gateway in the same domain.");
	    	}
	    	
	    	// Check ids if not in EMT mode
			return EmtTopology.isEmtEnabled() ? true : verifyEndpointTopologyIds(endpointTopologyCertificate);
		}
		
		/**
		 * Reads the first CN and DC values from the peer subject name and compares them with this
		 * thread's expected ids. For example, a subject with CN inst-1 and DC host-1 passes only
		 * when the thread-locals hold "inst-1" and "host-1". Because equals is called on the peer
		 * values, unset expectations reject.
		 */
		private boolean verifyEndpointTopologyIds(TopologyCertificate endpointTopologyCertificate) {
			String expectedTopologyId = NodeManagerConnectionProvider.getInstance().expectedTopologyId.get();
			String expectedHostId = NodeManagerConnectionProvider.getInstance().expectedHostId.get();
			X509AttrTokeniser x509Name = new X509AttrTokeniser(endpointTopologyCertificate.getPersonalInfo().certificate.getSubjectDN().getName());
			
			String endpointTopologyId = (String) x509Name.get("CN").get(0);
			String endpointHostId = (String) x509Name.get("DC").get(0);
			
			if(!endpointTopologyId.equals(expectedTopologyId)) {
				Trace.error("This Node Manager intended to call topology component '" + expectedTopologyId + 
						"', but the SSL certificate presented by the endpoint is for topology component with id '" + endpointTopologyId + "'.");
				return false;
			}
			if(!endpointHostId.equals(expectedHostId)) {
				Trace.error("This Node Manager intended to call topology component on host id '" + expectedHostId + 
						"', but the SSL certificate presented by the endpoint has a host id '" + endpointHostId + "'.");
				return false;
			}
			
			return true;
		}
	}
	
	private NodeManagerConnectionProvider() {		    
	    CertVerifier verifier = null;
		sslContext.setCipherList("DEFAULT");

		// set the current SSL identity
		nmTopologyCertificate = NodeManager.getInstance().getTopologyCertificate();
		// An incomplete registration is logged as fatal but does not stop construction. setId is
		// not called and the verifier stays null, so MultiResponseRetriever opens https
		// connections without the custom checks.
		if(nmTopologyCertificate == null || nmTopologyCertificate.getPersonalInfo() == null || 
				nmTopologyCertificate.getPersonalInfo().certificate == null || nmTopologyCertificate.getPersonalInfo().chain == null)
			Trace.fatal("Routing services over SSL will not work. Make sure the Node Manager is correctly registered within domain.");
		else {
		PersonalInfo info = nmTopologyCertificate.getPersonalInfo();
		assert info.certificate.equals(info.chain[0]);
		// chain[0] is expected to be the identity certificate itself, so the loop below adds only
		// entries from index 1 onward as CA certificates.
		sslContext.setId(info.certificate, info.privateKey, null, info.chain);
		for (int i = 1; i < info.chain.length; ++i)
			sslContext.addCaCertificate(info.chain[i]);

		Trace.info("The Node Manager SSL certificates are loaded and valid.");
		verifier = new NodeManagerSSLCertVerifier();
		}
		sslCertVerifier = verifier;

		// Create the connection caches
	    sslConnectionCache = new ConnectionCache(protoHttp, sslContext, "Router (SSL)");
	    inetConnectionCache = new ConnectionCache(protoHttp, null, "Router (basic auth)");
	}

	@Override
	public ConnectionCache getConnectionCache(boolean isSSLConnection) {
		return isSSLConnection ? sslConnectionCache : inetConnectionCache;
	}
	
	/**
	 * Returns the instance built at class load; the assert only triggers when assertions are
	 * enabled.
	 */
	public static NodeManagerConnectionProvider getInstance() throws AssertionError {
		assert instance != null;
		return instance;
	}
	
	public SSLContext getSSLContext() {
		return sslContext;
	}
	
	public TopologyCertificate getNMTopologyCertificate() {		
		return nmTopologyCertificate;
	}

	@Override
	public CertVerifier getSSLCertVerifier() {
		return sslCertVerifier;
	}
}
