/*
 * Holds the outcome of resolving a request against API methods and picks the one method to invoke.
 * getBestMatch(Message) filters the method-and-path matches by the request body's content type
 * against each method's declared content types. It then folds the remaining candidates pairwise:
 * an exact match beats a template match, and two exact matches leave no single winner. The
 * path-only matches and allowed method names are stored for callers; hasPathMatch reports whether
 * either match list is non-empty.
 */
package com.fenlefen.coreapireg.runtime;

import com.fenlefen.circuit.Message;
import com.fenlefen.coreapireg.esdao.RESTAPIContentType;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethodMimeException;
import com.fenlefen.mime.Body;
import com.fenlefen.trace.Trace;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PathResolverResult {
    
    public List<PathMatch> methodAndPathMatches = new ArrayList<PathMatch>();
    public List<PathMatch> pathMatches = new ArrayList<PathMatch>();
    public Set<String> allowedMethods = new TreeSet<String>();
    
    public PathResolverResult (List<PathMatch> methodAndPathMatches,
                               List<PathMatch> pathMatches,
                               Set<String> allowedMethods) {
        this.methodAndPathMatches = methodAndPathMatches;
        this.pathMatches = pathMatches;
        this.allowedMethods = allowedMethods;
    }
    
    public boolean hasPathMatch() {
        return pathMatches.size() > 0 || methodAndPathMatches.size() > 0;
    }
    
    private Collection<RESTAPIContentType> getMatchCTs(PathMatch m) {
        Collection<RESTAPIContentType> cts = 
            (m.method == null)? null : m.method.getRestMethod().getContentTypes();
        // A missing method or a null content-type collection both count as declaring no content
        // types.
        return (cts != null)? cts : Collections.<RESTAPIContentType>emptyList();
    }
    
    private boolean getMatchCT(PathMatch m, Message msg) {
        // A method with no declared content types counts as not matching here, so callers test for
        // that case before calling.
        return getMatchCTs(m).isEmpty()? false : m.method.checkContentType(msg);
    }
    
    private PathMatch getBestMatch(PathMatch best, List<PathMatch> matches)  {
        try {
            // Folds the list left to right into best, starting from the given match; e.g.
            // [template A, exact B, template C] yields B. Two exact matches anywhere make the
            // pairwise step throw, and the fold returns null.
            for(int i = 0; i < matches.size(); i++) {
                if (best != null)
                    best = getBestMatch(best, matches.get(i));
                else
                    best = matches.get(i);
            }
            return best;
            
        } catch (IllegalArgumentException e) {
            // more than one exact match, so no single best match
            return null;
        }
    }
    
    private PathMatch getBestMatch(PathMatch m1, PathMatch m2) {
        if (m1.exactMatch && m2.exactMatch) {
            throw new IllegalArgumentException();
        }
        // With neither exact, the first argument wins, so among template matches the one earlier
        // in sort order is kept.
        return m1.exactMatch ? m1 : (m2.exactMatch? m2 : m1);
    }
    
    public PathMatch getBestMatch(Message msg) throws InvokableMethodMimeException {
        if (methodAndPathMatches.size() == 0)
            return null;
        
        Body body = (Body)msg.get("content.body");
        
        // When this system property is true and a body is present, a content-type matching
        // candidate is returned even if it is not exact.
        boolean optionalSlash = Boolean.valueOf(System.getProperty("com.fenlefen.apimanager.uri.path.trailingSlash.preserve", "false"));
        if (methodAndPathMatches.size() == 1) {
            PathMatch best = methodAndPathMatches.get(0);
            // A single candidate is accepted when there is no body, when it declares no content
            // types, or when the body passes its content-type check; otherwise the request is
            // rejected.
            if (body == null || getMatchCTs(best).isEmpty() || getMatchCT(best, msg)) {
                return best;
            }
            if (Trace.isDebugEnabled()) {
                Trace.debug(MessageFormat.format("No method match found for {0}. Method consumes {1}.", body.getContentType(), getMatchCTs(best)));
            }
            throw new InvokableMethodMimeException("No match found for Content Type");
        } else {
            Trace.debug("determine best match out of " + methodAndPathMatches.size() + " found");
            if (Trace.isVerboseEnabled()) {
                Trace.verbose("matches: " + methodAndPathMatches);
            }
            // split into methods declaring content types and methods without any
            List<PathMatch> matchesWithCT = new LinkedList<PathMatch>();
            List<PathMatch> matchesNoCT = new LinkedList<PathMatch>();
            
            // Methods declaring content types are kept only if there is no body or the body passes
            // their check; the others are dropped entirely.
            for (PathMatch m : methodAndPathMatches) {
                if (getMatchCTs(m).isEmpty()) {
                    matchesNoCT.add(m);
                } else if (body == null || getMatchCT(m, msg)) {
                    matchesWithCT.add(m);
                }
            }
            PathMatch best = null;
            if (body == null) {
                // Without a body, methods declaring no content types are tried first and an exact
                // one is returned at once; otherwise the fold continues over the content-type
                // methods, starting afresh if the first fold gave null.
                best = getBestMatch(best, matchesNoCT);
                if (best != null && best.exactMatch) {
                    return best;
                }
                best = getBestMatch(best, matchesWithCT);
            } else {
                // body != null
                // prefer content type matching methods even in the presence of an exact match 
                // without content type
                best = getBestMatch(best, matchesWithCT);
                // Content-type matches are preferred; the no-content-type methods are folded in
                // only when the best so far is not exact and the trailing-slash property is off.
                if (best != null && (best.exactMatch || optionalSlash))
                    return best;
                best = getBestMatch(best, matchesNoCT);
            }
            
            // Null here means no candidate remained or two exact matches collided.
            if (best == null) {
                // for debugging and problem diagnosis
                if (Trace.isDebugEnabled()) {
                    if (body == null) {
                        Trace.debug(MessageFormat.format("No method match found among {0} methods.", methodAndPathMatches.size()));
                    } else {
                        Trace.debug(MessageFormat.format("No method match found among {0} methods for Content-Type {1}", methodAndPathMatches.size(), body.getContentType()));
                    }
                }
                throw new InvokableMethodMimeException("Unable to determine best match for Content Type");
            }
            
            return best;
        }
    }
}
