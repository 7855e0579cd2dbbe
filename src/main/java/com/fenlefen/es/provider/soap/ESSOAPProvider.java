/*
 * Carries out one entity store operation for an already parsed request element and builds the
 * answer element in the caller's document. Every pk child of the request is decoded with the store
 * before the operation runs. Entity and export answers are produced by writing to a byte buffer
 * and parsing the result back with EntityCodec, so the answer holds a real DOM subtree. initialise
 * must run before invoke, because every operation uses the store set there.
 */
package com.fenlefen.es.provider.soap;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.impl.EntityCodec;
import com.fenlefen.es.xes.PortableESPK;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Runs entity store operations named by a SOAP body element against a store. Operations (keys in
 * shorthand or text form, &lt;pk&gt; elements):
 * <ul>
 * <li>getRootPK: answers &lt;pk&gt;</li>
 * <li>listChildren &lt;pk&gt;: answers the &lt;pk&gt; of each child</li>
 * <li>getEntity &lt;pk&gt;, exportContents &lt;pk&gt;...: answer &lt;entityStoreData&gt; (entity store file
 * format; getEntity without children)</li>
 * <li>importData &lt;entityStoreData&gt;: answers the &lt;pk&gt; of each entity added or updated</li>
 * <li>deleteEntity &lt;pk&gt;: answers nothing</li>
 * </ul>
 * The answer is the element &lt;operationResponse&gt;.
 */
public class ESSOAPProvider {
    /**
     * Set by initialise. Until then, invoke fails as soon as it uses the store.
     */
    private EntityStore store;

    public void initialise(EntityStore store) {
        this.store = store;
    }

    public Element invoke(Element request, Document answer) throws EntityStoreException {
        // Namespace-aware parsing sets the local name, and the tag name is the fallback otherwise.
        // The response element is named after the operation, for example getEntityResponse.
        String op = request.getLocalName() != null ? request.getLocalName() : request.getTagName();
        Element response = answer.createElement(op + "Response");
        List<ESPK> keys = new ArrayList<ESPK>();
        // All pk children are collected in order. The single-key operations use only the first,
        // and exportContents uses all of them.
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "pk".equals(name((Element) n))) {
                keys.add(store.decodePK(n.getTextContent().trim()));
            }
        }
        if (op.equals("getRootPK")) {
            addKeys(response, Collections.singleton(store.getRootPK()));
        } else if (op.equals("listChildren")) {
            addKeys(response, store.listChildren(first(keys), null));
        } else if (op.equals("getEntity")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // No types are written. The entity's parent is looked up again so that the answer
            // carries a parent attribute whenever that parent is not null.
            EntityCodec.getInstance().write(out, Collections.emptyList(),
                    Arrays.asList(new EntityCodec.Item(store.getEntity(first(keys)), store.getEntity(first(keys)).getParentPK())));
            // The entity written here has no child items, so nested entities are never included.
            // importNode with deep=true copies the parsed element into the answer document,
            // because nodes cannot move between documents.
            response.appendChild(answer.importNode(EntityCodec.getInstance().parse(new ByteArrayInputStream(out.toByteArray())), true));
        } else if (op.equals("exportContents")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Exports with flags 0. Whatever the store writes must parse as entity store data to
            // be added to the answer.
            store.exportContents(out, keys, 0);
            response.appendChild(answer.importNode(EntityCodec.getInstance().parse(new ByteArrayInputStream(out.toByteArray())), true));
        } else if (op.equals("importData")) {
            Element data = null;
            // The loop does not stop at the first match, so with several entityStoreData elements
            // the last one is imported.
            for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "entityStoreData".equals(name((Element) n))) {
                    data = (Element) n;
                }
            }
            if (data == null) {
                throw new EntityStoreException("importData needs <entityStoreData>");
            }
            // The element is serialised back to text and handed to the store as UTF-8 bytes.
            addKeys(response, store.importData(new ByteArrayInputStream(text(data).getBytes(java.nio.charset.StandardCharsets.UTF_8))));
        } else if (op.equals("deleteEntity")) {
            // The response for this operation stays empty.
            store.deleteEntity(first(keys));
        } else {
            throw new EntityStoreException("unknown operation " + op);
        }
        return response;
    }

    private static String name(Element e) {
        return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
    }

    /**
     * Throws instead of returning null, so an operation that needs a key fails before it reaches
     * the store.
     */
    private static ESPK first(List<ESPK> keys) throws EntityStoreException {
        if (keys.isEmpty()) {
            throw new EntityStoreException("the operation needs a <pk>");
        }
        return keys.get(0);
    }

    private void addKeys(Element response, Collection<ESPK> keys) {
        for (ESPK pk : keys) {
            Element e = response.getOwnerDocument().createElement("pk");
            // Each key is converted to portable form relative to this store and sent as its
            // shorthand text.
            e.setTextContent(PortableESPK.toPortableKey(store, pk).toShorthandString());
            response.appendChild(e);
        }
    }

    /**
     * Serialisation failures surface as IllegalStateException, which is unchecked.
     */
    private static String text(Element e) {
        try {
            StringWriter w = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(e), new StreamResult(w));
            return w.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
