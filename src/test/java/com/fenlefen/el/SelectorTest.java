/*
 * Each test builds a Selector from a template and a result type and substitutes it against a
 * Dictionary made by dict from alternating keys and values. The cases cover dotted names read as a
 * whole key or as a key followed by properties, and arithmetic in an expression. They also cover
 * global namespaces, missing names, a custom encoder, Properties defaults and the listing of
 * wildcard references.
 */
package com.fenlefen.el;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.common.Dictionary;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * ${...} selectors: dotted names, global namespaces, missing names, types and encoders.
 */
public class SelectorTest {

    /**
     * Reads the arguments two at a time, so an odd count fails on the last index and a key that is
     * not a String fails the cast.
     */
    static Dictionary dict(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return new Dictionary.MapAs(m);
    }

    @Test
    public void dottedNamesReadWholeEntriesAndPropertiesOfValues() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "42");
        Dictionary d = dict("http.request.path", "/a/b", "params.path", params, "count", 3);
        assertEquals("/a/b", new Selector<String>("${http.request.path}", String.class).substitute(d));
        // params.path is a whole key holding a map, and .id then reads that map's entry, giving 42
        // inside the text.
        assertEquals("id=42", new Selector<String>("id=${params.path.id}", String.class).substitute(d));
        // count is 3, so the expression yields the Integer 4.
        assertEquals(Integer.valueOf(4), new Selector<Integer>("${count + 1}", Integer.class).substitute(d));
    }

    @Test
    public void globalNamespacesComeBeforeTheDictionary() {
        Selector.addGlobalNamespace("testns", dict("home", "/opt/x"));
        Dictionary d = dict("testns.home", "shadowed");
        // The namespace gives /opt/x although the dictionary also holds testns.home. The namespace
        // is added globally and stays for later tests.
        assertEquals("/opt/x/bin", new Selector<String>("${testns.home}/bin", String.class).substitute(d));
    }

    @Test
    public void missingNamesGiveNullOrEmptyText() {
        assertNull(new Selector<Object>("${no.such.name}", Object.class).substitute(Dictionary.empty));
        // On its own a missing name yields null; inside text it adds nothing.
        assertEquals("Hello ", new Selector<String>("Hello ${no.such.name}", String.class).substitute(Dictionary.empty));
    }

    @Test
    public void encoderEncodesEachSubstitutedValueOnly() {
        StringEncoder slashes = new StringEncoder() {
            public String encode(String s) {
                return s.replace("/", "%2F");
            }
        };
        Dictionary d = dict("a", "x/y");
        // Only the value of ${a} is encoded, x/y becoming x%2Fy, while the template's own slashes
        // stay. The escaped \${a} comes out as the plain ${a}.
        assertEquals("/p/x%2Fy/${a}", new Selector<String>("/p/${a}/\\${a}", String.class, slashes).substitute(d));
    }

    @Test
    public void propertiesAreReadWithTheirDefaults() {
        PropertiesResolver.register();
        Properties defaults = new Properties();
        defaults.setProperty("user", "root");
        // The Properties has no entries of its own, so root comes from its defaults; register runs
        // first so that db.user is resolved.
        assertEquals("root", new Selector<String>("${db.user}", String.class).substitute(dict("db", new Properties(defaults))));
    }

    @Test
    public void wildcardRefsAreTheExpressions() {
        Selector<Object> s = new Selector<Object>("a${x}b${ y.z }\\${w}", Object.class);
        assertTrue(s.containsWildcards());
        // The refs are the expressions with their spaces trimmed; the escaped ${w} is not one.
        assertEquals(Arrays.asList("x", "y.z"), s.getWildcardRefs());
        assertFalse(new Selector<Object>("plain", Object.class).containsWildcards());
    }
}
