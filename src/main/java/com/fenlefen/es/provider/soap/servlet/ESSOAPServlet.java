/*
 * Handles SOAP POSTs by parsing the envelope, handing the first body element to the provider, and
 * writing back a new envelope. A runtime failure in the operation becomes a SOAP fault with status
 * 500. Any failure outside that step becomes a ServletException, except IOException, which is
 * rethrown as is. Subclasses implement initializeDelegateStore, which init calls once, and there
 * they must give esSOAPProvider its store.
 */
package com.fenlefen.es.provider.soap.servlet;

import com.fenlefen.es.provider.soap.ESSOAPProvider;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Takes entity store requests as SOAP 1.1 over HTTP POST: the first element of the body names
 * the operation (see {@link ESSOAPProvider}); the answer is a SOAP envelope, a SOAP fault when
 * the operation fails. Subclasses bind the provider to their store.
 */
public abstract class ESSOAPServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Shared by all requests. Its store is set once, during init.
     */
    protected ESSOAPProvider esSOAPProvider = new ESSOAPProvider();

    protected abstract void initializeDelegateStore(ServletConfig conf) throws ServletException;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Runs after super.init, so the subclass can already use getServletConfig while binding
        // the store.
        initializeDelegateStore(config);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required here, because the Body lookup and the provider's
            // operation name depend on local names.
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element request = null;
            // Body is found by local name among the envelope's direct children. The namespace is
            // not checked.
            Element body = first(dbf.newDocumentBuilder().parse(req.getInputStream()).getDocumentElement(), "Body");
            if (body != null) {
                // Stops at the first element child. Text and comment nodes before it leave request
                // null and are skipped.
                for (Node n = body.getFirstChild(); n != null && request == null; n = n.getNextSibling()) {
                    request = n instanceof Element ? (Element) n : null;
                }
            }
            Document answer = dbf.newDocumentBuilder().newDocument();
            Element env = answer.createElementNS(SOAP_NS, "soap:Envelope");
            answer.appendChild(env);
            Element answerBody = answer.createElementNS(SOAP_NS, "soap:Body");
            env.appendChild(answerBody);
            try {
                if (request == null) {
                    throw new IllegalArgumentException("no SOAP body element");
                }
                answerBody.appendChild(esSOAPProvider.invoke(request, answer));
                resp.setStatus(HttpServletResponse.SC_OK);
            } catch (RuntimeException e) {
                Element fault = answer.createElementNS(SOAP_NS, "soap:Fault");
                Element code = answer.createElement("faultcode");
                code.setTextContent(e instanceof IllegalArgumentException ? "soap:Client" : "soap:Server");
                Element text = answer.createElement("faultstring");
                // String.valueOf keeps a null message from failing and writes it as "null".
                text.setTextContent(String.valueOf(e.getMessage()));
                fault.appendChild(code);
                fault.appendChild(text);
                answerBody.appendChild(fault);
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            resp.setContentType("text/xml; charset=UTF-8");
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(resp.getOutputStream()));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException("cannot answer entity store request", e);
        }
    }

    /**
     * Direct children only. Returns null when no child has that local name.
     */
    private static Element first(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }
}
