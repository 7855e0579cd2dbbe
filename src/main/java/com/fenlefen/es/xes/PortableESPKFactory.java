/*
 * Turns store keys and text into PortableESPK values. Store keys go through
 * PortableESPK.toPortableKey. Text starting with '/' goes to the shorthand reader. Any other text
 * is parsed as XML and walked down its nested key elements, one level per element. The factory
 * holds no state, so one instance can be shared.
 */
package com.fenlefen.es.xes;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Makes portable keys from store keys and from their text form.
 */
public class PortableESPKFactory {

    public static PortableESPKFactory newInstance() {
        return new PortableESPKFactory();
    }

    public PortableESPK createPortableESPK(EntityStore store, ESPK pk) {
        return PortableESPK.toPortableKey(store, pk);
    }

    /**
     * Reads the text form, <code>&lt;key type='A'&gt;&lt;id field='f' value='v'/&gt;...&lt;/key&gt;</code>,
     * or the shorthand form <code>/[A]f=v/...</code>.
     */
    public PortableESPK createPortableESPK(String xml) {
        // The root key's shorthand "/" also takes this branch.
        if (xml.startsWith("/")) {
            return ShorthandKeyFinder.toPortableKey(xml);
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Rejects any DOCTYPE, so the parser expands no entities declared in the input. A
            // parser without this feature throws here, and the catch below reports the text as not
            // a portable key.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element e = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            List<PortableESPK.Level> levels = new ArrayList<PortableESPK.Level>();
            // Each pass reads one level and then descends into its key child. An element without a
            // type attribute ends the walk, so the root text "<key/>" yields no levels and gives
            // back the root key.
            while (e != null && e.getTagName().equals("key") && e.hasAttribute("type")) {
                List<String[]> ids = new ArrayList<String[]>();
                Element next = null;
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        Element c = (Element) n;
                        if (c.getTagName().equals("id")) {
                            ids.add(new String[] { c.getAttribute("field"), c.getAttribute("value") });
                        } else if (c.getTagName().equals("key")) {
                            // When a level has several key children, the last one is the one
                            // followed.
                            next = c;
                        }
                    }
                }
                levels.add(new PortableESPK.Level(e.getAttribute("type"), ids));
                e = next;
            }
            return new PortableESPK(levels);
        } catch (Exception ex) {
            throw new IllegalArgumentException("not a portable key: " + xml, ex);
        }
    }

    /**
     * The text form of the portable key of a store key.
     */
    public String convertESPKToXML(EntityStore store, ESPK pk) throws EntityStoreException {
        return PortableESPK.toPortableKey(store, pk).toString();
    }
}
