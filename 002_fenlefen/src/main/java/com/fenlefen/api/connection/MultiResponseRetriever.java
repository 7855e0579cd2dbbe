package com.fenlefen.api.connection;

import com.fenlefen.api.topology.model.Service;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.ConnectionCache;
import com.fenlefen.dwe.http.ConnectFailedException;
import com.fenlefen.dwe.http.Response;
import com.fenlefen.mime.Body;
import com.fenlefen.trace.Trace;

import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.internal.util.collection.StringKeyIgnoreCaseMultivaluedMap;

/**
 * Creates asnychronous threads to get 1 to many responses from a number of sources.  Designed to do HealthService and Logging calls but could be used by other services
 * which require management of connections to all nodes in the cluster.
 */
public class MultiResponseRetriever {
	
	private ConnectionCacheProvider connCacheProvider = null;
	/**
	 * Optional; when null, queryNodeFinish skips the callback.
	 */
	private IFinished responseCallback = null;

	/**
	 * Constructor, initializes this controller with the given connection cache provider and response callback.
	 * @param connCacheProvider 	Provider of the connection cache(s) used to reach the nodes.
	 * @param responseCallback 		Optional callback invoked when each query has finished.
	 */
	public MultiResponseRetriever(ConnectionCacheProvider connCacheProvider, IFinished responseCallback) {
		this.connCacheProvider = connCacheProvider;
		this.responseCallback = responseCallback;
	}
	
	/**
	 * Initialize a query to one particular service with the verb, headers etc to go out to it.  Method is async on the thread to the target so we can ask for
	 * something and go back to retrieving other response(s).
	 * 
	 * @param service
	 * @param hostName
	 * @param verb
	 * @param headers
	 * @param what
	 * @param args
	 * @param body
	 */
	public void queryNodeStart(Service service, String hostName, String verb, MultivaluedMap<String,String> headers, String what, String args, Body body) {
		// The scheme is compared case-insensitively; any other scheme uses the plain cache, and
		// queryNodeFinish repeats this test to release to the same cache.
		final boolean useSSL = "https".equalsIgnoreCase(service.getScheme());	
		
		//Get connection cache 
		ConnectionCache connCache = this.connCacheProvider.getConnectionCache(useSSL);
		
		CachedConnection connection = null;
		try {
			if (Trace.isDebugEnabled()) {
				Trace.debug(
					"start query '" + service.getId() + "' [" + service.getName() + "] " + 
					service.getScheme() + "://" + hostName + ":" + service.getManagementPort() + what + (args != null ? "?" + args : ""));
			}
			// A custom verifier is used only for HTTPS and only when the provider supplies one.
			if (useSSL && this.connCacheProvider.getSSLCertVerifier() != null) {
				// tell the node manager verifier which topology and host id the peer is expected to have
				NodeManagerConnectionProvider.getInstance();
				// The expected IDs are set before the connection is requested, so the verifier can
				// compare them with the peer.
				NodeManagerConnectionProvider.expectedTopologyId.set (service.getId());
				NodeManagerConnectionProvider.expectedHostId.set (service.getHostID());	
					
	        	connection = connCache.getConnectionWithCustomVerifier(hostName, Integer.toString(service.getManagementPort()), null, false, this.connCacheProvider.getSSLCertVerifier());
	        }
	        else {
	        	connection = connCache.getConnection(hostName, Integer.toString(service.getManagementPort()), null, false, null);
	        }
			
			// A caller-supplied map is modified in place; a missing one is replaced with a
			// case-insensitive map.
			if (headers == null) {
				headers = new StringKeyIgnoreCaseMultivaluedMap<String>();
			}
			// putSingle replaces any Host value the caller set.
			headers.putSingle("Host", hostName + ":" + service.getManagementPort());
									
			// The retriever holds the connection, so the finish callback releases the same
			// connection that was opened here.
			final ResponseRetriever respRetriever = new ResponseRetriever (service, connection);
			ResponseRetrieverThread retrvrThread = new ResponseRetrieverThread (service, verb, headers, what, args, body, respRetriever, new IFinished() {

				/**
				 *  now wash up and finish the query...
				 */
				@Override
				public void finishedProcessing(Service service, Response response) {
					queryNodeFinish(service,  respRetriever.getConnection(), response);		
				}					
			});
			// Returns at once; finishing and releasing the connection happen later on the new
			// thread.
			retrvrThread.start();
			
		}
		catch (ConnectFailedException e) {
			// Connect failures become a 503 response, finished on the caller's thread; connection
			// is still null here, so no release occurs.
			Response failedToConnect = Response.buildResponseWithException(503, e);
			queryNodeFinish (service, connection, failedToConnect);
		}
		catch (Exception e) {
			Trace.error(e);
			// Other failures become a 500 response; a connection already obtained is still
			// released.
			Response unexpectedErrorResponse = Response.buildResponseWithException(500, e);
			queryNodeFinish(service, connection, unexpectedErrorResponse);				
		}
	}
	
	/**
	 * When a connection becomes dormant or finished it needs to wash up and push a callback of this into the system as part of it completion or something disconnected?
	 * Things part of the asynchronous model like healthservice or logging need this as part of their 1-to-many requests.
	 * @param service
	 * @param connection
	 * @param response
	 */
	private void queryNodeFinish(Service service, CachedConnection connection, Response response) {
		if (Trace.isDebugEnabled()) {
			// A null response is logged as 500 without building a response.
			Trace.debug("Finish query '" + service.getId() + "' [" + service.getName() + "] with response status " + (response != null ? Integer.valueOf(response.code) : "500 (null)") );
		}
		
		
		// trigger the callback if present... this is part of our async model and we may not have a tracker on it being finished...
		if (this.responseCallback != null) {
			// The callback runs before the transaction is finalized and the connection released,
			// so both are still usable inside it.
			this.responseCallback.finishedProcessing (service, response);
		}
		 
		if (response != null && response.transaction != null) {
			// the transaction is not finalized by the ResponseRetriever but is part of the Response... it needs to be finished at some point... do it at the end
			// of its life inside this controller.
			response.transaction.finalize();
			// Cleared after finalizing so the transaction cannot be finalized twice.
			response.transaction = null;
		}
		
		if (connection != null)	{
			// release the connection now!
			connCacheProvider.getConnectionCache("https".equalsIgnoreCase(service.getScheme())).releaseConnection(connection, true);				
		}
	}
	
	/**
	 * Method and/or interface to call when the thread has completed.
	 * 
	 * 
	 *
	 */
	public static interface IFinished {
		/**
		 * response is null when the thread ran without a retriever.
		 */
		void finishedProcessing(Service service, Response response);
	}
	
	/**
	 * Takes a ResponseRetriever and processes it a as targeted thread using output as the input parameter for status/exception/json response.  This is fire and forget in nature so no
	 * join or cancel; basically ideall for side channel type activities.
	 *
	 */
	public static class ResponseRetrieverThread extends Thread {
		private final Service service;
		private final String verb;
		private final MultivaluedMap<String,String> headers;
		private final String what;
		private final String args;
		private final Body body;
		private final ResponseRetriever retriever;
		
		// not really set until run has finished... so will look un-initialized if trying to poricess too early
		private volatile Response result;
		
		// callback optional; only want or need it for some things, other times our special purpose thread kickoff is adequate
		private final IFinished finishedCallback;
		
		/**
		 * Constructor which does simple attribute assignment so the thread can initialize the query later on during its run.
		 * @param svc				service not used by thread other than to push back finished callback for identification
		 * @param verbIn
		 * @param headersIn
		 * @param whatIn
		 * @param arguments
		 * @param bodyIn
		 * @param retrieverIn			a ResponseRetiever this thread is managing; created by the controller as a context and possibly to track the connection chosen for the task.
		 * @param callback		if not null this will be the method called to finish the work supposedly asynchronously of the calling invoker
		 */
		public ResponseRetrieverThread(
				Service svc, String verbIn, MultivaluedMap<String,String> headersIn, String whatIn, String arguments, 
				Body bodyIn, ResponseRetriever retrieverIn, IFinished callback) {
			
			this.service = svc;
			this.verb = verbIn;
			this.headers = headersIn;
			this.what = whatIn;
			this.args = arguments;
			this.body = bodyIn;
			this.retriever = retrieverIn;
			this.result = null;
			
			this.finishedCallback = callback;
		}
		
		/**
		 * One-shot disposable response so these are made once to be tied to a service for the retrieve done async, but anything of course can be picked off since it sits on heap.  Do
		 * this within a reasonable time.
		 * @return
		 */
		public Response getResponse() {
			// Null until run has finished.
			return this.result;
		}
		
		
		
		/**
		 * Fairly simply deals with the case of an unexpected runtime exception but basically the thread goes in/out like all of them, either having something
		 * and exiting, or just having been error'd out.
		 */
		@Override
		public void run() {
			// The push and the pop in finally bracket the whole run, so objects registered on this
			// thread are disposed even after an error.
			Disposer.pushForThread();		
			try {
				if (this.retriever != null) {
					this.result = this.retriever.retrieveData(this.verb, this.headers, this.what, this.args, this.body);
				}
				
				// No Runnable is passed to this Thread, so this call does nothing.
				super.run();
				
			} catch (Throwable t) {
				// Throwable, including Errors, becomes a 500 response so the callback still gets a
				// result.
				this.result = Response.buildResponseWithException(500, t);
			}
			finally {
				// an exception at worst is an error condition that never allows our retrieve to happen... 
				
				if (this.finishedCallback != null) {					
					// The callback releases the connection before disposeAll runs.
					this.finishedCallback.finishedProcessing (this.service,  this.result);
				}
				
				Disposer.popForThread().disposeAll();
			}		
		}		
	}		
}
