package com.fenlefen.coreapireg.runtime;

import com.fenlefen.circuit.rbac.policy.OperationAtom;
import com.fenlefen.coreapireg.esdao.RESTAPIMethod;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethod;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PathResolver {


    static final public String[] HTTP_METHODS = new String[] {"GET", "PUT", "POST", "DELETE", "PATCH", "HEAD", "OPTIONS", "TRACE", "CONNECT"};

    /**
     * Matches every operation against the request. Method-and-path matches go in one list;
     * path-only matches go in a second list for CORS. Both lists are sorted most concrete first.
     * An empty method list gives empty lists and an empty set.
     */
    static public PathResolverResult match(String httpMethod,
            String path,
            List<InvokableMethod> methods) {

        List<PathMatch> matches = new ArrayList<PathMatch>();
        List<PathMatch> corsMatches = new ArrayList<PathMatch>();
        Set<String> allowedMethods = new TreeSet<String>();
        for(InvokableMethod m : methods) {
            PathMatch match = match(httpMethod, path, m);
            if (match.matchHTTPMethod && match.matchPath)
                matches.add(match);

            if (match.matchPath) {
                corsMatches.add(match);
                // A wildcard operation allows every entry in HTTP_METHODS.
                if (match.httpMethod.equals("*")) {
                    allowedMethods.addAll(Arrays.asList(HTTP_METHODS));
                } else {
                    allowedMethods.add(match.httpMethod);
                    allowedMethods.add("OPTIONS");
                    if (match.httpMethod.equals("GET") || match.httpMethod.equals("*")) {
                        // HEAD is allowed beside GET because a presented HEAD also matches a GET
                        // operation.
                        allowedMethods.add("HEAD");
                    }
                }
            }
        }

        // Sorts by descending concreteness. Collections.sort is stable, so ties keep their input
        // order.
        Comparator<PathMatch> matchComparator = new Comparator<PathMatch>() {
            public int compare(PathMatch o1, PathMatch o2) {
                if(o1.concreteness > o2.concreteness) {
                    return -1;
                } else if(o1.concreteness < o2.concreteness) {
                    return 1;
                }
                return 0;
            }
        };
        Collections.sort(matches, matchComparator);
        Collections.sort(corsMatches, matchComparator);

        return new PathResolverResult(matches, corsMatches, allowedMethods);
    }

    static public PathMatch match(String presentedHTTPMethod,
            String presentedPath,
            InvokableMethod method) {

        RESTAPIMethod restMethod = method.getRestMethod();

        String sourceMethod = restMethod.getSourceHTTPMethod();

        // A presented HEAD matches a GET operation, but a presented GET never matches a HEAD
        // operation.
        boolean matchHTTPMethod = sourceMethod.equals("*") ||	// * matches all methods
                presentedHTTPMethod.equals(sourceMethod) ||	// exact match
                (presentedHTTPMethod.equals("HEAD") && sourceMethod.equals("GET")); 		// presented HEAD matches GET

        boolean matchPath;
        String path = restMethod.getSourcePath();
        // Prefix matching widens the last brace pair only, so "/files/{name}" becomes
        // "/files/{name:.*}" and "/files" becomes "/files{___dummy___:.*}".
        if(!restMethod.isExactPathMatch()) {
            if(path.endsWith("}")) {
                // This path contains a named pattern, we can append to this pattern match
                // e.g. path = /path/{file} becomes /path/{file:.*} and this will match all sub-paths
                int startIndex = path.lastIndexOf('{');
                int endIndex = path.lastIndexOf('}');
                path = path.substring(0, startIndex) + "{" + path.substring(startIndex+1, endIndex) + ":.*}";
            } else {
                path = path + "{___dummy___:.*}";
            }
        }
        OperationAtom atom = new OperationAtom();
        // This map will hold all the path parameters that are specified in the operation
        Map<String, String> pathParams = new HashMap<String, String>();

        // OperationAtom's httpPath is used to construct a regex pattern for matching against the source path
        atom.setHttpPath(path);
        matchPath = atom.matchHttpPath(presentedPath, pathParams);

        // Clean the path params
        if (matchPath) {
            if (pathParams.containsKey("___dummy___")) {
                // Remove the parameter with the weird name that we added above
                pathParams.remove("___dummy___");
            }
            // Cannot just not put these kinds of params in the map because
            // you can say stuff like /this/that/{varName}/still/this/that
            // and have a value for some of the declared varNames and not others.
            // So remove empty values from the map...
            Iterator<Map.Entry<String, String>> it = pathParams.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                if (entry.getValue().isEmpty())
                    it.remove();
            }
        }

        PathMatch match = new PathMatch();
        
        match.method = method;
        match.presentedHTTPMethod = presentedHTTPMethod;
        match.presentedPath = presentedPath;
        match.httpMethod = sourceMethod;
        // Stores the declared path, not the widened one, so exactMatch and concreteness ignore the
        // added pattern.
        match.path = restMethod.getSourcePath();
        match.pathMatching = restMethod.getPathMatching();
        match.matchPath = matchPath;
        match.matchHTTPMethod = matchHTTPMethod;
        match.pathParams = pathParams;

        match.exactMatch = match.presentedHTTPMethod.equals(match.httpMethod) && 
        match.presentedPath.equals(match.path);
        if (match.exactMatch) {
            match.concreteness = match.httpMethod.length() + match.path.length(); // bingo!
        } else {
            // The concreteness counts the path only up to its first path parameter.
            // In case no variable params we will take up all of the length of the path
        	match.concreteness = match.httpMethod.length() + 
                (match.path.contains("{") ? match.path.indexOf("{") : match.path.length()  );                
        }
        
        if(matchHTTPMethod && matchPath) {
            Trace.debug("Resolved '" + match.httpMethod + " " + match.path + "' against '" + presentedHTTPMethod + " " + presentedPath + "'");
        } else {
            Trace.debug("'" + match.httpMethod + " " + match.path + "' does not match '" + presentedHTTPMethod + " " + presentedPath + "'");
        }
        

        return match;
    }
}
