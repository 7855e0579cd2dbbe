/*
 * Header names used to recognize CORS preflight requests, plus a set type that compares header
 * names without regard to case.
 */
package com.fenlefen.coreapireg.runtime.broker;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public interface HeaderConstants {
    public static final String HEADER_ORIGIN = "Origin";

    public static final String HEADER_ACCESS_CONTROL_REQUEST_METHOD = "Access-Control-Request-Method";
    public static final String HEADER_ACCESS_CONTROL_REQUEST_HEADERS= "Access-Control-Request-Headers";
    
    public static class CorsHeaderSet extends TreeSet<String> {
        private static final long serialVersionUID = 6515378644320614257L;

        CorsHeaderSet(Collection<String> headers) { 
            // The case-insensitive order makes a lookup such as contains("origin") find "Origin",
            // and names differing only in case count as one entry.
            super(String.CASE_INSENSITIVE_ORDER);
            addAll(headers);
        }
    }
    
    // required options/preflight request headers.
    public static final Set<String>REQUEST_HEADERS = new CorsHeaderSet(
        Arrays.asList(new String[] {HEADER_ORIGIN, HEADER_ACCESS_CONTROL_REQUEST_METHOD, HEADER_ACCESS_CONTROL_REQUEST_HEADERS}));
    
}
