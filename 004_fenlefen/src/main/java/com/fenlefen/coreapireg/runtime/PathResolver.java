/*
 * Matches a request's HTTP method and path against a list of API methods and gathers the results
 * into a PathResolverResult. The list overload calls the single-method overload for each method.
 * Matches on both method and path are collected apart from path-only matches, which come with the
 * set of allowed method names. Before matching, a non-exact declared path gets a trailing template
 * variable with the pattern .* appended. Both lists are then sorted by compare.
 */
package com.fenlefen.coreapireg.runtime;

import com.fenlefen.circuit.rbac.policy.OperationAtom;
import com.fenlefen.circuit.rbac.policy.PathApplicabilityComparator;
import com.fenlefen.coreapireg.esdao.RESTAPIMethod;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethod;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PathResolver {
    
    /**
     * Full list that a wildcard '*' method expands to when building the allowed method names.
     */
    public static final String[] HTTP_METHODS = {
        "GET",
        "PUT",
        "POST",
        "DELETE",
        "PATCH",
        "HEAD",
        "OPTIONS",
        "TRACE",
        "CONNECT"
    };
    
    public static PathResolverResult match(String httpMethod,String path,List<InvokableMethod>methods)
    {
        List<PathMatch>     matches = new ArrayList<PathMatch>();
        
        // potential preflight response contains all methods that could be used with a path 
        // but don't actually match a method in the preflight request
        List<PathMatch>     corsMatches = new ArrayList<PathMatch>();
        // The TreeSet keeps names unique and in alphabetical order; e.g. GET and PUT declared on
        // one path give GET, HEAD, OPTIONS, PUT.
        Set<String> allowedMethods = new TreeSet<String>();
        
        for (InvokableMethod m : methods) {
            PathMatch ret = match(httpMethod, path, m);
            // Both lists hold the same PathMatch objects, so a method-and-path match also appears
            // among the path matches.
            if (ret.matchHTTPMethod && ret.matchPath)
                matches.add(ret);
            if (ret.matchPath) {
                corsMatches.add(ret);
                if (ret.httpMethod.equals("*"))
                    allowedMethods.addAll(Arrays.asList(HTTP_METHODS));
                else {
                    // A concrete method also permits OPTIONS, and GET also permits HEAD, in line
                    // with the HEAD-on-GET acceptance in the single-method match.
                    allowedMethods.add(ret.httpMethod);
                    allowedMethods.add("OPTIONS");
                    if (ret.httpMethod.equals("GET") || ret.httpMethod.equals("*")) {
                        allowedMethods.add("HEAD");
                    }
                }
            }
        }
        Collections.sort(matches, PathResolver::compare);
        Collections.sort(corsMatches, PathResolver::compare);
        return new PathResolverResult(matches, corsMatches, allowedMethods);
    }
    
    public static PathMatch match(String presentedHTTPMethod, String presentedPath, InvokableMethod method) {
        RESTAPIMethod restMethod = method.getRestMethod();
        String sourceMethod = restMethod.getSourceHTTPMethod();
        // A '*' method accepts any presented method and HEAD is accepted for GET; the comparison
        // is case sensitive.
        boolean matchHTTPMethod =
            sourceMethod.equals("*") || 
            presentedHTTPMethod.equals(sourceMethod) || 
            (presentedHTTPMethod.equals("HEAD") && sourceMethod.equals("GET"));
        
        String  path = restMethod.getSourcePath();
        Trace.debug("API method path for matching '" + path + "'");
        // Non-exact paths end in a .* template variable; e.g. /items/{id} becomes /items/{id:.*}
        // and /items becomes /items{___dummy___:.*}.
        if (restMethod.isExactPathMatch() == false) {
            if (path.endsWith("}")) {
                int startIndex = path.lastIndexOf('{');
                int endIndex = path.lastIndexOf('}');

                path = path.substring(0, startIndex) + 
                       "{" + path.substring(startIndex+1, endIndex) + ":.*}";
            } else {
                path += "{___dummy___:.*}";
            }
        }

        OperationAtom atom = new OperationAtom("");
        Map<String, String>pathParams = new HashMap<String, String>();
        atom.setHttpPath(path);
        boolean matchPath = atom.matchHttpPath(presentedPath, pathParams);
        if (matchPath) {
            // The synthetic variable is dropped so callers see only declared parameters, and
            // parameters captured as empty strings are removed as well.
            if (pathParams.containsKey("___dummy___")) {
                pathParams.remove("___dummy___");
            }

            for (Iterator<Map.Entry<String, String>> it = pathParams.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String> entry = it.next();
                if (entry.getValue().isEmpty()) {
                    it.remove();
                }
            }
        }
        
        PathMatch match = new PathMatch();
        match.method = method;
        match.presentedHTTPMethod = presentedHTTPMethod;
        match.presentedPath = presentedPath;
        match.httpMethod = sourceMethod;
        // Keeps the declared path rather than the rewritten one, so exactMatch and the trace
        // output use the declared form.
        match.path = restMethod.getSourcePath();
        match.pathMatching = restMethod.getPathMatching();
        match.matchPath = matchPath;
        match.matchHTTPMethod = matchHTTPMethod;
        match.pathParams = pathParams;
        // Exact only when both presented values literally equal the declared ones; a HEAD request
        // on a GET method does not qualify, nor does /items/{id} against /items/7.
        match.exactMatch = match.presentedHTTPMethod.equals(match.httpMethod) &&
                           match.presentedPath.equals(match.path);
        match.operationAtom = atom;
        if (matchHTTPMethod && matchPath)
            Trace.debug("Resolved '" + match.httpMethod + " " + match.path + "' against '" + presentedHTTPMethod + " " + presentedPath + "'");
        else
            Trace.debug("'" + match.httpMethod + " " + match.path + "' does not match '" + presentedHTTPMethod + " " + presentedPath + "'");
        
        return match;
    }
    
    /**
     * Orders first by the applicability comparator on the atoms; ties go to the longer declared
     * method name, so GET sorts before *.
     */
    static int compare(PathMatch p1, PathMatch p2) {
        int pathApplicability = PathApplicabilityComparator.INSTANCE.compare(p1.operationAtom, p2.operationAtom);
        if (pathApplicability != 0)
            return pathApplicability;
        int httpMethodConcreteness = Integer.compare(p2.httpMethod.length(), p1.httpMethod.length());
        return httpMethodConcreteness;
    }
}
