package com.fenlefen.api.connection;

import com.sun.jersey.core.util.StringKeyIgnoreCaseMultivaluedMap;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.ConnectionCache;
import com.fenlefen.dwe.http.ConnectFailedException;
import com.fenlefen.dwe.http.Response;
import com.fenlefen.mime.Body;
import com.fenlefen.system.Disposer;
import com.fenlefen.trace.Trace;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Queries nodes on one new thread per call. Each response goes to responseCallback before its
 * transaction is finalized and its connection is released.
 */
public class MultiResponseRetriever {

    private ConnectionCacheProvider connCacheProvider;
    private IFinished responseCallback;


    public MultiResponseRetriever(ConnectionCacheProvider connCacheProvider, IFinished responseCallback) {
        this.connCacheProvider = connCacheProvider;
        this.responseCallback = responseCallback;
    }


    /**
     * Method that sets up the retrieval of the responses from the nodes using multiple threads.
     *
     * @param node:     The node to be queried
     * @param hostname: The hostname associated with the node.
     * @param verb:     The HTTP method verb.
     * @param headers:  The header parameters to be sent.
     * @param what:     The extra information in the url.
     * @param args:     The query parameters to be added on to the url.
     * @param body:     The body to be used in the request.
     */
    public void queryNodeStart(Service node, String hostname, String verb, MultivaluedMap<String, String> headers, String what, String args, Body body) {
        CachedConnection cc = null;

        // The same case-insensitive test in queryNodeFinish must pick the same cache, so the
        // connection goes back to the pool it came from.
        boolean ssl = "https".equalsIgnoreCase(node.getScheme());
        ConnectionCache mainCC = connCacheProvider.getConnectionCache(ssl);
        try {
            Trace.debug("Start query '" + node.getId() + "' [" + node.getName() + "] " + node.getScheme() + "://" + hostname + ":" + node.getManagementPort() + what + (args != null ? "?" + args : ""));

            if (ssl && connCacheProvider.getSSLCertVerifier() != null)
                cc = mainCC.getConnectionWithCustomVerifier(hostname, Integer.toString(node.getManagementPort()), null, false, connCacheProvider.getSSLCertVerifier());
            else
                cc = mainCC.getConnection(hostname, Integer.toString(node.getManagementPort()), null, false, null);

            // A non-null map from the caller is changed in place, because Host is set on it.
            if (headers == null)
                headers = new StringKeyIgnoreCaseMultivaluedMap<>();
            // The Host header carries the management port as well as the name.
            headers.putSingle("Host", hostname + ":" + node.getManagementPort());

            ResponseRetriever rr = new ResponseRetriever(node, cc);

            // When the thread ends, this releases the connection the retriever reports, not the
            // local cc.
            ResponseRetrieverThread rrt = new ResponseRetrieverThread(node, verb, headers, what, args, body, rr, new IFinished() {
                @Override
                public void finishedProcessing(Service node, Response response) {
                    queryNodeFinish(node, rr.getConnection(), response);
                }
            });
            // This returns without waiting. Finishing happens on the new thread.
            rrt.start();

        } catch (ConnectFailedException e) {
            // A connect failure maps to 503 and any other failure to 500. On these paths
            // queryNodeFinish runs on the calling thread, and cc may still be null.
            Response errResp = Response.buildResponseWithException(503, e);
            queryNodeFinish(node, cc, errResp);

        } catch (Exception ex) {
            Response errResp = Response.buildResponseWithException(500, ex);
            queryNodeFinish(node, cc, errResp);
        }
    }

    /**
     * Called after a node response has been retrieved and the associated thread is closing. The responses
     * (if responseCallback is defined) are processed, the transaction is finalized and the connection gets released.
     * @param node: The service node that hosts the URL.
     * @param connection: The connection to be returned to the pool. A null value means no connection to return.
     * @param response: The response received from the query.
     */
    private void queryNodeFinish(Service node, CachedConnection connection, Response response) {
        Trace.debug("Finish query '" + node.getId() + "' [" + node.getName() + "] with response status " +
                (response != null ? response.code : "500 (null)"));

        // Let the callback process the response first; the connection is released below.
        if (responseCallback != null) {
            // The callback runs while the transaction and connection are still held. After it
            // returns, neither should be relied on.
            responseCallback.finishedProcessing(node, response);
        }

        // Determine if the response needs to be finalized.
        if (response != null && response.transaction != null) {
            response.transaction.finalize(); // finalize stack(s)
            // Clearing the transaction keeps it from being finalized a second time.
            response.transaction = null;
        }

        if (connection != null) {
            connCacheProvider.getConnectionCache("https".equalsIgnoreCase(node.getScheme())).releaseConnection(connection, true);
        }
    }

    /**
     * Interface that can be used to define what to do with the node response.
     */
    public interface IFinished {
        /**
         * If this callback is defined it gets called at the start of the queryNodeFinish method.
         * @param node The node that was queried.
         * @param response The response received from the node, possibly null.
         */
        void finishedProcessing(Service node, Response response);
    }
    

    /**
     * Inner static class that allows the retrieval of the responses using multiple threads.
     */
    public static class ResponseRetrieverThread extends Thread {
        /**
         * Runs one request on its own thread. The finished callback is always called once, from
         * the finally block.
         */
        private final Service node;
        private final String verb;
        private final MultivaluedMap<String, String> headers;
        private final String what;
        private final String args;
        private final Body body;
        private final ResponseRetriever retriever;
        /**
         * volatile, so getResponse called on another thread sees the value written by run.
         */
        private volatile Response result;
        private final IFinished finishedCallback;


        public ResponseRetrieverThread(Service node, String verb,
                                       MultivaluedMap<String, String> headers, String what, String args, Body body,
                                       ResponseRetriever retriever, IFinished finishedCallback) {
            this.node = node;
            this.verb = verb;
            this.headers = headers;
            this.what = what;
            this.args = args;
            this.body = body;
            this.retriever = retriever;
            this.result = null;
            this.finishedCallback = finishedCallback;
        }

        /**
         * Method to return the response when ready.
         *
         * @return The Response instance.
         */
        public Response getResponse() {
            return result;
        }

        public void run() {
            // Each thread gets its own Disposer scope. It is disposed only after the callback, so
            // resources registered during the request stay usable inside it.
            Disposer.pushForThread();
            try {
                if (retriever != null) {
                    result = retriever.retrieveData(verb, headers, what, args, body);
                }
                // No Runnable is passed to Thread, so this call does nothing.
                super.run();
            } catch(Throwable t) {
                // Any Throwable, including an Error, becomes a 500 response. If retriever is null,
                // result stays null and the callback receives null.
                result = Response.buildResponseWithException(500, t);
            } finally {
                if (finishedCallback != null)
                    finishedCallback.finishedProcessing(node, result);
                Disposer.popForThread().disposeAll();
            }
        }
    }

}
