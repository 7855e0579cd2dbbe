/*
 * Holds what PathResolver.match finds: methods whose HTTP method and path both matched, methods
 * whose path alone matched, and the HTTP methods those path matches allow.
 */
package com.fenlefen.coreapireg.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PathResolverResult {
    
    public List<PathMatch> methodAndPathMatches = new ArrayList<PathMatch>();
    public List<PathMatch> pathMatches = new ArrayList<PathMatch>();
    public Set<String> allowedMethods = new TreeSet<String>();
    
    /**
     * Stores the given lists and set as they are, replacing the empty field initializers.
     */
    public PathResolverResult(List<PathMatch> methodAndPathMatches, List<PathMatch> pathMatches, Set<String> allowedMethods) {
        this.methodAndPathMatches = methodAndPathMatches;
        this.pathMatches = pathMatches;
        this.allowedMethods = allowedMethods;
    }
    
}
