/*
 * Runs each incoming HTTP server transaction through a configured chain of circuit policies and
 * writes the resulting status, headers and body back to the client. configure reads the path
 * prefix, masks and access-logging switch, then configureCircuits assembles the circuit references
 * into one chain processor held in ccp. invoke wraps invokeDispose in a per-thread disposal scope;
 * invokeDispose builds an HTTPMessage, passes it through the chain and sends the reply. The static
 * blocks load the native HTTP library and register named message-property generators that derive
 * URI, address, TLS and query-string values from the transaction when asked.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.circuit.CircuitChainFilter;
import com.fenlefen.circuit.CircuitReference;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.circuit.MessagePropertyGenerator;
import com.fenlefen.circuit.PayloadProcessorFactory;
import com.fenlefen.circuit.SyntheticCircuitChainProcessor;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.circuit.log.AccessLogger2;
import com.fenlefen.circuit.log.LogMessagePayloadProcessor;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.CircuitPath;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.TrafficMonitorMessageListener;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.http.Util;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.FormURLEncodedBody;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.Headers;
import com.fenlefen.mime.QueryStringHeaderSet;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class HTTPPlugin extends NativeModule {
  static {
      System.loadLibrary("HTTP");
         
      // Each registration binds a property name to a generator; the HTTP-only ones go through
      // HTTMessagePropertyGenerator and yield null for other message types.
      Message.registerGenerator("message.metrics.transaction", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
            return m.txn;
         }
      });
      
      // The same parsed transaction URI is published under two names; a URI that fails to parse
      // yields null instead of letting URISyntaxException reach the caller.
      Message.registerGenerator("message.uri", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
             try {
                return m.txn.getTransactionURI();
             } catch(URISyntaxException sx) {
                return null;
             }
         }
      });
      
      Message.registerGenerator("http.request.uri", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
             try {
                return m.txn.getTransactionURI();             
             } catch(URISyntaxException sx) {
                return null;
             }
         }                                                    
      });
      Message.registerGenerator("http.request.path", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
            try {
               return m.txn.getTransactionURI().getPath();
            } catch(URISyntaxException ex) {
               return null;
            }
         }                                                    
      });
   }
   
   /**
    * Native lookup of the reason phrase for a status code; invokeDispose falls back to it when the
    * circuits set no "http.response.info", using 500 when no status was set either.
    */
   public final static native String getResponseText(int code);
   
   private static final Hashtable<Integer,String> codeToResponseText = new Hashtable<Integer,String>();

   /**
    * Distinct bit values, so several can be OR'd into one mask; for example, logging on request
    * and response is 1 | 2 = 3.
    */
   public static final int LOG_PAYLOAD_ON_REQUEST = 1;
   public static final int LOG_PAYLOAD_ON_RESPONSE = 2;
   public static final int LOG_PAYLOAD_ON_REMOTE_SEND = 4;
   public static final int LOG_PAYLOAD_ON_REMOTE_RECV = 8;
   
   /**
    * Defaults to false; configure only overwrites it when the entity has the key,
    * enableAccessLogger can change it later, and invokeDispose reads it on every request.
    */
   private boolean enableAccessLogging = false;
   
   /**
    * Base for generators that only apply to HTTPMessage: any other Message type gets null instead
    * of a ClassCastException, so subclasses can read the HTTP fields directly.
    */
   abstract static class HTTMessagePropertyGenerator implements MessagePropertyGenerator {
      public Object generate(Message m) {
         if(m instanceof HTTPMessage) {
            return generateHTTP((HTTPMessage) m);
         } else {
            return null;
         }
      }
      
      public abstract Object generateHTTP(HTTPMessage m);  
   }
   
   @Override
   public void configure(ConfigContext pack, Entity obj) throws com.fenlefen.es.EntityStoreException {
      super.configure(pack, obj);

      // uriprefix is also used in the misconfiguration trace and is stored on every message as
      // "resolved.to.path".
      uriprefix = obj.getStringValue("uriprefix");
      logMask = obj.getIntegerValue("logMask");
      payloadMask = obj.getIntegerValue("payloadMask");
      // When the key is absent the current value is kept, so a value set through
      // enableAccessLogger survives reconfiguration.
      if(obj.containsKey("enableAccessLogging")) {
         enableAccessLogging = obj.getBooleanValue("enableAccessLogging");
      }
      // Fallback processor passed to the chain on every request through processRequest.
      lastChanceHandler = new GenericFaultProcessor();   
      configureCircuits(pack, obj);      
   }

   LogMessagePayloadProcessor payloadProcessor;

   /**
    * Builds one chain from the entity's own "filterCircuit" reference plus its child
    * CircuitReference entities sorted by "priority", then wraps the chain in the processor stored
    * in ccp; this must run before any request reaches processRequest.
    */
   private void configureCircuits(ConfigContext pack, Entity obj) throws com.fenlefen.es.EntityStoreException {
      ESPK circuitPK = obj.getReferenceValue("filterCircuit");
      boolean evaluate = obj.getBooleanValue("evaluate");

      CircuitReference mainPolicyRef = new CircuitReference(circuitPK);
      mainPolicyRef.label = "PATH_SPECIFIC_POLICY";
      // Even when "evaluate" is false the main reference is still inserted into the chain, only
      // disabled.
      mainPolicyRef.setEnabled(evaluate);

      LinkedList<CircuitReference> refs = new LinkedList<CircuitReference>();
      EntityStore es = pack.getStore();
      for(Entity ref : EntityStoreDelegate.getSortedChildEntities(es, obj.getPK(), es.getTypeForName("CircuitReference"), new String[] {"priority"})) {
         CircuitReference cr = CircuitChainFilter.DEFAULT_CR_FACTORY.createCircuitReference(ref);
         refs.add(cr);
      }

      // the path-specific policy goes third in a chain of four references, otherwise first
      int loc = (refs.size() == 4) ? 2 : 0;
      refs.add(loc, mainPolicyRef);

      // The chain counts as reachable as soon as one reference is enabled and points at a non-null
      // circuit key; a disabled main reference with no children leaves hasCircuit false.
      boolean hasCircuit = false;
      for(CircuitReference ref : refs) {
         if(ref.isEnabled && !EntityStore.ES_NULL_PK.equals(ref.getCircuitPK())) {
            hasCircuit = true;
            break;
         }
      }

      // The check applies only to exact HTTPPlugin instances, so subclasses skip it; it only
      // writes a fatal trace and configuration carries on.
      if (!hasCircuit && this.getClass() == HTTPPlugin.class) {
         Trace.fatal("Misconfiguration: - no circuit is reachable from the path: " + uriprefix);
      }

      CircuitChainFilter ccf = new CircuitChainFilter();
      ccf.setName("Integral Policy Shortcut Chain");
      ccf.setRefs(refs);

      // Any Throwable from building the container is rethrown as EntityStoreException with the
      // cause kept, so configure fails as a configuration error.
      try {
         ccp = (SyntheticCircuitChainProcessor)FilterContainerImpl.createFilterContainer(SyntheticCircuitChainProcessor.class, ccf, null);
      } catch(Throwable t) {
         throw new EntityStoreException("Unable to configure the circuit chain processor", t);
      }   
      ccp.attach(pack, ccf);
      payloadProcessor = PayloadProcessorFactory.createPayloadProcessor();
   }

   public int getLogMask() {
      return logMask;
   }
   
   public int getPayloadMask() {
      return payloadMask;
   }
   
   public void setLogMask(int logMask) {
      this.logMask = logMask;
   }
   
   public void setPayloadMask(int payloadMask) {
      this.payloadMask = payloadMask;
   }
   
   
   public void enableAccessLogger(boolean b) {
      enableAccessLogging = b;
   }
   
   public boolean isAccessLoggingEnabled() {
      return enableAccessLogging;
   }
   
   protected String                 uriprefix;
   int                              logMask;
   int                              payloadMask;
   /**
    * Null until configureCircuits has run; processRequest dereferences it.
    */
   private SyntheticCircuitChainProcessor ccp;
   private GenericFaultProcessor    lastChanceHandler;

   /**
    * Pushes a disposal scope for this thread and always pops it in finally, so everything
    * registered for disposal while the request is handled is released even if invokeDispose
    * throws.
    */
   public void invoke(HTTPProtocol protocol, HTTPProtocol handler, ServerTransaction txn, CorrelationID id, Map<String,Object> loopbackMessage) throws java.io.IOException {
      Disposer.pushForThread();
      try {
         invokeDispose(protocol, handler, txn, id, loopbackMessage);
      } finally {
         Disposer.popForThread().disposeAll();
      }
   }
   /**
    * Splits the raw request URI on every '?', so "/a?b=1" gives ["/a", "b=1"]; a null URI gives an
    * empty array, which callers test by length.
    */
   static String[] splitURI(HTTPMessage m) {
	      String rawURI = m.txn.getRequestURI();
	      if(rawURI == null) return new String[0];
	      String[] tmp = rawURI.split("\\?");
	      return tmp;
   }

   static {
      Message.registerGenerator("http.request.rawURI", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
               return m.txn.getRequestURI();
         }
      });
      // Part before the first '?', e.g. "/svc?x=1" gives "/svc"; null when there is no raw URI.
      Message.registerGenerator("http.request.rawURI.path", new HTTMessagePropertyGenerator() {
    	  public Object generateHTTP(HTTPMessage m) {
    		  String[] split = splitURI(m);
    		  if(split.length>0) {
    			  return split[0];
    		  }
    		  return null;
         }
      });
      // Returns everything after the first '?', keeping any later '?'; "/a?x=1" gives "x=1", while
      // "/a?" or a URI without '?' gives null.
      Message.registerGenerator("http.request.rawURI.query", new HTTMessagePropertyGenerator() {
    	  public Object generateHTTP(HTTPMessage m) {
    		  String rawURI = m.txn.getRequestURI();
    		  if(rawURI == null) return null;
    		  int q = rawURI.indexOf('?');
    		  if(q >= 0 && q < rawURI.length() - 1) {
    			  return rawURI.substring(q + 1);
    		  }
    		  return null;
    	  }
      });
      // Returns the piece after the last '#'; "/a#top" gives "top", but "/a#" gives null because
      // String.split drops the trailing empty string and leaves a single piece.
      Message.registerGenerator("http.request.rawURI.fragment", new HTTMessagePropertyGenerator() {
    	  public Object generateHTTP(HTTPMessage m) {
    		  String rawURI = m.txn.getRequestURI();
		      if(rawURI == null) return null;
    		  String[] split = rawURI.split("#");
    		  if(split.length>1) {
    			  return split[split.length-1];
    		  }
    		  return null;
    	  }
      });


      Message.registerGenerator("http.request.path", new HTTMessagePropertyGenerator() {
    	  public Object generateHTTP(HTTPMessage m) {
    		  try {
    			  return m.txn.getTransactionURI().getPath();
    		  } catch(URISyntaxException ex) {
    			  return null;
    		  }
    	  }
      });

      Message.registerGenerator("http.request.url", new MessagePropertyGenerator() {
         public Object generate(Message m) {
            try {
               String scheme = "http";

               if (m.get("http.request.cipher") != null)
                  scheme = "https";

               HeaderSet httpHeaders = (HeaderSet)m.get("http.headers");
               if(null==httpHeaders) {
                   return null;
               }
               String hostName = (String)httpHeaders.get("Host");
               if(null==hostName) {
                   return null;
               }
               StringBuffer buf = new StringBuffer();
               buf.append(scheme); buf.append("://");
               buf.append(hostName);
               // Without a parsed URI the URL holds only scheme and host.
               URI uri = (URI)m.get("http.request.uri");
               if (uri != null)
                  buf.append(uri.toString());
               return new URL(buf.toString());
            } catch (MalformedURLException x) {
               return null;
            }
         }
      });
      // Chooses "https" whenever the message reports a cipher name, the same rule used for the
      // scheme of "http.request.url".
      Message.registerGenerator("http.request.protocol", new MessagePropertyGenerator() {
         public Object generate(Message m) {
            return (m.get("http.request.cipher") == null ? "http" : "https");
         }
      });
      // Empty string when there is no URI or on any error; otherwise the still-encoded raw query,
      // which is null when the URI has no query.
      Message.registerGenerator("http.raw.querystring", new MessagePropertyGenerator() {
         public Object generate(Message m) {
            try {
			   URI uri = (URI)m.get("http.request.uri");
               if (uri == null)
                  return "";

               return uri.getRawQuery();
            } catch (Exception ex) {
               Trace.error(ex);
               return "";
            }
         }
      });

      // Merges name-value pairs from the raw URI query and, for form-urlencoded bodies, the body
      // text, then parses them as UTF-8; query "a=1" and body "b=2" become "a=1&b=2", and either
      // one alone is used as is.
      Message.registerGenerator("http.querystring", new MessagePropertyGenerator() {
         public Object generate(Message m) {
            try {
               URI uri = (URI)m.get("http.request.uri");
               // No URI means an empty set, and the body is not examined.
               if (uri == null)
                  return new QueryStringHeaderSet();

               String queryString = uri.getRawQuery();

               String queryStringBody = null;
               Body root = (Body)m.get("content.body");
               if (root != null) {
                  ContentType ct = root.getContentType();
                  if (ct != null && ct.equals(FormURLEncodedBody.CT_APPLICATION_FORM_URL_ENCODED)) {

                     // The body is serialised into memory and turned into text by toString, which
                     // uses the platform default charset.
                     ByteArrayOutputStream os = new ByteArrayOutputStream();
                     root.write(os, 64);
                     Trace.debug("getting name value pairs from form urlencoded message");
                     queryStringBody = os.toString();
                  }
               }

               String nvPairs = null;
               if (queryString != null && queryString.length() > 0) {
               	  nvPairs = queryString;
               }	
                  
               if (queryStringBody != null && queryStringBody.length() > 0) { 
               	  nvPairs = (nvPairs == null) ? queryStringBody : nvPairs + "&" + queryStringBody;
               }            
               
               Headers headers = FormURLEncodedBody.parseParams(nvPairs, "utf-8");
               traceQueryString(headers);

               return headers;
            } catch (java.io.IOException io) {
               Trace.error(io);
               return new QueryStringHeaderSet();
            }
         }

         // Only traces when verbose is on: names are listed with a comma after every name but the
         // last, and the finally keeps trace indentation balanced if iteration throws.
         void traceQueryString(Headers headers){
            if (Trace.isVerboseEnabled()) {
               Trace.verbose("querystring names { ");
               Trace.indentEnter();
               try{
                  Iterator<String> names = headers.getHeaderNames();
                  while(names.hasNext()){
                     final String name = names.next();
                     if(names.hasNext()){
                        Trace.verbose(name + ",");
                     }
                     else{
                        Trace.verbose(name);
                     }
                  }
               }finally{
                  Trace.indentLeave();
                  Trace.verbose("}");
               }
            }
         }
      });
      Message.registerGenerator("http.request.verb", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
            return m.txn.getVerb();
         }
      });
      Message.registerGenerator("http.request.version", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
           return m.txn.getVersion();
         }
      });
      Message.registerGenerator("message.protocol.type", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
           return "http";
         }
      });
      Message.registerGenerator("dwe.protocol", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
            return m.protocol;
         }
      });

      // Client IP as text, whereas "http.request.clientaddr" returns the whole remote address
      // value.
      Message.registerGenerator("message.client.name", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
            return m.txn.getRemoteAddr().getAddress().getHostAddress();
         }
      });

      Message.registerGenerator("http.request.clientaddr", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
           return m.txn.getRemoteAddr();
         }
      });
      Message.registerGenerator("http.request.localaddr", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
           return m.txn.getLocalAddr();
         }
      });
      Message.registerGenerator("message.local.address", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
           return m.txn.getLocalAddr();
         }
      });
      Message.registerGenerator("http.request.hostname", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
           return m.txn.getRemoteAddr().getHostName();
         }
      });
      Message.registerGenerator("http.request.ip", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
           // Takes the textual IP from the transaction's local address.
           return m.txn.getLocalAddr().getAddress().getHostAddress();
         }
      });
      Message.registerGenerator("http.request.clientcert", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
           return m.txn.getRemoteCert();
         }
      });
      Message.registerGenerator("http.request.sni", new HTTMessagePropertyGenerator() {
          public Object generateHTTP(HTTPMessage m) {
            return m.txn.getSNI();
          }
       });

      Message.registerGenerator("http.request.cipher", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
           return m.txn.getCipherName();
         }
      });
      Message.registerGenerator("monitoring.enabled", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
            return GlobalMetricsMonitorWrapper.isMonitoringEnabled();
         }
      });            
      Message.registerGenerator("http.content.headers", new HTTMessagePropertyGenerator() {
         public Object generateHTTP(HTTPMessage m) {
            return m.bodyHeaders;
         }
      });  
   }

   /**
    * Handler and loopback map are only stored when non-null, so setLoopbackCircuitPath can test
    * for the map with containsKey.
    */
   public void addMessageAttributes(final Message m, HTTPProtocol handler, Map<String,Object> loopbackMessage) {
      m.put("resolved.to.path", uriprefix);
      if (null != handler) {
          m.put("dwe.protocol.loopback", handler);
      }

      if (null != loopbackMessage) {
         m.put("dwe.protocol.loopback.message", loopbackMessage);
      }
   }

   /**
    * Overridable hook; the default hands the message, the fallback processor and this plugin to
    * the chain processor.
    */
   protected void processRequest(Message m, MessageProcessor lastChanceHandler) {
      ccp.invoke(m, lastChanceHandler, this);
   }

   public void invokeDispose(HTTPProtocol protocol, HTTPProtocol handler, ServerTransaction txn, CorrelationID id, Map<String,Object> loopbackMessage) throws java.io.IOException {
      Message m = new HTTPMessage(this, protocol, txn, id, this, null);
      addMessageAttributes(m, handler, loopbackMessage);
      // The listener is added before processing so the traffic monitor sees the whole exchange;
      // the finally block logs the final payload before completing the message.
      m.addMessageListener(TrafficMonitorMessageListener.instance());
      try {
          // Access logging happens before the circuits run, and only when enabled and a logger
          // instance exists.
          if(enableAccessLogging) {
             if(AccessLogger2.getInstance()!=null) {
                AccessLogger2.getInstance().log(m);
             }
          }
         processRequest(m, lastChanceHandler);

         // The reply is read from message properties left by the circuits; nothing is sent when
         // the transaction is no longer writable.
         if (txn.isWritable()) {
            Body responseBody = (Body)m.get("content.body");
            String responseText = (String)m.get("http.response.info");
            HeaderSet httpHeaders = (HeaderSet)m.get("http.headers");
            Integer responseCode = (Integer)m.get("http.response.status");
            // Base flags are 4; a "dwe.pushresponse" property adds bit 8, giving 12, and calls
            // Service inactive().
            int flags = 4;

			if(m.get("dwe.pushresponse")!=null) {
				flags |= 8;
				Service.getInstance().inactive();
			}

            Util.removeContentTransferEncoding(responseBody);
            // httpHeaders must be non-null here; if it is null the resulting exception lands in
            // the catch below and a 500 is sent.
            httpHeaders.remove("X-CorrelationID");
            httpHeaders.remove("Origin");
            httpHeaders.remove("Access-Control-Request-Method");
            httpHeaders.remove("Access-Control-Request-Headers");

            setLoopbackCircuitPath(m);
            // A missing status becomes 500 both for the reason-phrase lookup and for the code
            // actually sent.
            if (responseText == null) responseText = getResponseText(responseCode == null ? 500 : responseCode.intValue());
            txn.sendResponse(responseCode == null ? 500 : responseCode.intValue(), responseText, httpHeaders, responseBody, flags);
         }
      } catch(Throwable t) {
         Trace.error(t);
         Body errorBody = Body.create(new HeaderSet(), Body.CT_TEXT_PLAIN, new ByteArrayContentSource("Error".getBytes()));
         txn.sendResponse(500, "Error", new HeaderSet(), errorBody, 4);
      } finally {   
         TrafficMonitorMessageListener.instance().logFinalPayload(m);
         m.complete();
      }
   }

   /**
    * Only acts when a loopback map was attached: the circuit path dump "[A, B]" is stored as "A,
    * B" under "dwe.protocol.loopback.circuitpath", and output not wrapped in brackets leaves the
    * map unchanged.
    */
   private void setLoopbackCircuitPath(final Message m) throws IOException {
      if (!m.containsKey("dwe.protocol.loopback.message")) {
  	    return;
      }

      @SuppressWarnings("unchecked")
      Map<String,Object> loopbackMessage = (Map<String,Object>)m.get("dwe.protocol.loopback.message");
      if (null != loopbackMessage) {
         final ByteArrayOutputStream baos = new ByteArrayOutputStream();
         final Writer output = new OutputStreamWriter(baos);
         CircuitPath.dumpPaths(output, m);
         // Closing flushes the writer's buffered characters into baos; reading the buffer before
         // this could give incomplete text.
         output.close();

         String circuitPath = baos.toString();
         if (circuitPath.startsWith("[") && circuitPath.endsWith("]")) {
            circuitPath = circuitPath.substring(1, circuitPath.length() - 1);
            loopbackMessage.put("dwe.protocol.loopback.circuitpath", circuitPath);
         }
      }
   }
}
