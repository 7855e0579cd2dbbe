/*
 * Parses a federated store descriptor into an ordered list of Store entries, one for each direct
 * "store" child of the root element, refusing document type declarations. Callers call load and
 * then getStores; the federated store resolves each entry's url against the descriptor's folder.
 */
package com.fenlefen.es.fed.assembly;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the descriptor of a federated store (configs.xml), which lists its component stores in
 * order:
 * <pre>
 * &lt;configs&gt;
 *   &lt;store id="core" type="PrimaryStore" name="Core configuration" url="core.xml"/&gt;
 *   &lt;store id="env" type="EnvSettingsStore" name="Environment settings" url="env.xml"/&gt;
 * &lt;/configs&gt;
 * </pre>
 */
public class StoreManager {
    /**
     * Filled by load in document order; getStores hands out this same list.
     */
    private final List<Store> stores = new ArrayList<Store>();

    public StoreManager() {
    }

    public void load(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = dbf.newDocumentBuilder().parse(in).getDocumentElement();
            // Cleared only after parsing succeeds, so a descriptor that fails to parse leaves the
            // earlier entries in place.
            stores.clear();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && ((Element) n).getTagName().equals("store")) {
                    Element s = (Element) n;
                    // An absent attribute comes through as an empty string, since getAttribute
                    // returns "" for it.
                    stores.add(new Store(new StoreType(s.getAttribute("type")), s.getAttribute("name"), s.getAttribute("id"),
                            s.getAttribute("description"), s.getAttribute("url")));
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot read federated store descriptor", e);
        } finally {
            // Closes the caller's stream even when parsing fails.
            in.close();
        }
    }

    public List<Store> getStores() {
        return stores;
    }
}
