/*
 * Sends one HTTP request to a topology service on its own thread and reports the outcome through a
 * callback. queryNodeStart picks the SSL or plain connection cache from the service scheme, takes
 * a cached connection and starts a ResponseRetrieverThread. When that thread ends, or when opening
 * fails, queryNodeFinish hands the response to the registered IFinished, finalizes the response
 * transaction and returns the connection to the cache. Each successful call starts its own thread,
 * so several calls can run at once and their callbacks may fire on different threads.
 */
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

public class MultiResponseRetriever {
	
	private ConnectionCacheProvider connCacheProvider;
	private IFinished responseCallback;
	
	public MultiResponseRetriever(ConnectionCacheProvider connCacheProvider, IFinished responseCallback) {
		super();
		this.connCacheProvider = connCacheProvider;
		this.responseCallback = responseCallback;
	}

	public void queryNodeStart(Service service, String hostName, String verb, MultivaluedMap<String, String> headers, String what,
			String args, Body body) {
		// The scheme comparison ignores case, so "HTTPS" also selects the SSL cache.
		// queryNodeFinish repeats the same test to release the connection into the matching cache.
		boolean useSSL = "https".equalsIgnoreCase(service.getScheme());
		ConnectionCache connCache = connCacheProvider.getConnectionCache(useSSL);
		
		CachedConnection connection = null;
		try {
			Trace.debug("start query '" + service.getId() + "' [" + service.getName() + "] " + 
					service.getScheme() + "://" + hostName + ":" + service.getManagementPort() + what + (args != null ? "?" + args : ""));
			// Stores the expected topology and host ids in NodeManagerConnectionProvider's
			// thread-locals on the calling thread; its certificate verifier compares them with the
			// ids in the peer certificate. Without a verifier, an https connection is taken
			// without those checks.
			if(useSSL  && connCacheProvider.getSSLCertVerifier() != null) {
				NodeManagerConnectionProvider.getInstance();
				NodeManagerConnectionProvider.expectedTopologyId.set(service.getId());
				NodeManagerConnectionProvider.getInstance();
				NodeManagerConnectionProvider.expectedHostId.set(service.getHostID());
				connection = connCache.getConnectionWithCustomVerifier(hostName, Integer.toString(service.getManagementPort()) , null, false, 
						connCacheProvider.getSSLCertVerifier());
			} else {
				connection = connCache.getConnection(hostName, Integer.toString(service.getManagementPort()), null, false, null);
			}
			
			if(headers == null) headers = new StringKeyIgnoreCaseMultivaluedMap<>();
			// Overwrites any Host value from the caller. For example, host "node1" with management
			// port 8090 gives "node1:8090".
			headers.putSingle("Host", hostName + ":" + service.getManagementPort());
			
			ResponseRetriever respRetriever = new ResponseRetriever(service, connection);
			// The callback runs on the worker thread and passes the connection held by the
			// retriever, so the release happens there once the response is done.
			ResponseRetrieverThread retrvrThread = new ResponseRetrieverThread(service, verb, headers, what, args, body, respRetriever, 
					new IFinished() {
						@Override
						public void finishedProcessing(Service service, Response response) {
							queryNodeFinish(service, respRetriever.getConnection(), response);
						}
					});
			
			retrvrThread.start();
		} catch(ConnectFailedException e) {
			Response failedToConnect = Response.buildResponseWithException(503, e);
			queryNodeFinish(service, connection, failedToConnect);
		} catch(Exception e) {
			Trace.error(e);
			Response unexpectedErrorResponse = Response.buildResponseWithException(500, e);
			queryNodeFinish(service, connection, unexpectedErrorResponse);
		}
	}
	
	private void queryNodeFinish(Service service, CachedConnection connection, Response response) {
		Trace.debug("Finish query '" + service.getId() + "' [" + service.getName() + "] with response status " + 
				(response != null ? response.code : "500 (null)"));
		// The callback sees the response before its transaction is finalized and cleared, so it
		// must finish reading the response during the call.
		if(responseCallback != null) responseCallback.finishedProcessing(service, response);
		if(response != null && response.transaction != null) {
			response.transaction.finalize();
			response.transaction = null;
		}
		if(connection != null)
			connCacheProvider.getConnectionCache("https".equalsIgnoreCase(service.getScheme())).releaseConnection(connection, true);
	}

	/**
	 * Runs one retrieval inside its own per-thread Disposer scope.
	 */
	public static class ResponseRetrieverThread extends Thread {
		
		private final Service service;
		private final String verb;
		private final MultivaluedMap<String, String> headers;
		private final String what;
		private final String args;
		private final Body body;
		private final ResponseRetriever retriever;
		
		/**
		 * Volatile so another thread calling getResponse sees the value written by run.
		 */
		private volatile Response result;
		private final IFinished finishedCallback;
		
		public ResponseRetrieverThread(Service service, String verb, MultivaluedMap<String, String> headers, 
				String what, String args, Body body, ResponseRetriever retriever, IFinished finishedCallback) {
			super();
			this.service = service;
			this.verb = verb;
			this.headers = headers;
			this.what = what;
			this.args = args;
			this.body = body;
			this.retriever = retriever;
			result = null;
			this.finishedCallback = finishedCallback;
		}
		
		public Response getResponse() {
			return result;
		}

		@Override
		public void run() {
			Disposer.pushForThread();
			try {
				// A null retriever leaves result null, which queryNodeFinish logs as "500 (null)".
				if(retriever != null) result = retriever.retrieveData(verb, headers, what, args, body);
				super.run();
			} catch(Throwable t){
				result = Response.buildResponseWithException(500, t);
			} finally {
				if(finishedCallback != null) 
					finishedCallback.finishedProcessing(service, result);
				Disposer.popForThread().disposeAll();
			}
		}
	}
	
	public static interface IFinished {
		public void finishedProcessing(Service service, Response response);
	}

}
