/*
 * Decides whether a body passes a whitelist or blacklist of MIME types held in a StringTree,
 * descending into compound bodies so that their parts are judged too. The Body overload and the
 * CompoundBody overloads call each other recursively. Each leaf part yields isWhiteList == found.
 */
package com.fenlefen.mime;

import com.fenlefen.common.util.StringTree;
import com.fenlefen.trace.Trace;

import java.io.IOException;

/**
 * Utility class for testing whether a set of MIME Types is known for all parts
 * of a recursively decomposable Body hierarchy.
 * 
 */
public class MimeTypeUtils {
    
    public static boolean testContentTypes(Body body, StringTree<String> mimeTypes, boolean isWhiteList) throws IOException {
        
        // found is true when the body's own type matches an entry in the tree. Whitelist mode
        // passes on a match, and blacklist mode passes when there is no match.
        boolean found = body.getContentType().matches(mimeTypes);
        // Compound bodies are checked part by part unless their own type already settles it
        if (body instanceof CompoundBody
                && (isWhiteList != found || !mimeTypes.containsOnly(body.getContentType().getMainType() + "/"))) {
            // Example: in whitelist mode, an unmatched multipart/mixed gives found false, so
            // isWhiteList != found holds and its parts are checked instead. The cast selects the
            // three-argument CompoundBody overload, which requires every part to pass.
            return testContentTypes((CompoundBody)body, mimeTypes, isWhiteList);
        } else {
            if (Trace.isDebugEnabled()) {
                Trace.debug("verify " + body.getContentType().getType()
                        + " MIME type is " + (isWhiteList?"":"not ") + "allowed: "
                        + (isWhiteList == found) );
            }
            return isWhiteList == found;
        }
    }

    
    public static boolean testContentTypes(CompoundBody compoundBody, StringTree<String> mimeTypes, boolean isWhiteList) throws IOException {
        return testContentTypes(compoundBody, mimeTypes, isWhiteList, true);
    }
    
    public static boolean testContentTypes(CompoundBody compoundBody, StringTree<String> mimeTypes,         
            boolean isWhiteList, boolean allChildrenRequired) throws IOException {
                
        if (Trace.isDebugEnabled()) {
            Trace.debug("verify " + compoundBody.getContentType().getType() + " compound MIME type is " + (isWhiteList?"":"not ") + "allowed...");
        }
        
        boolean anyMatch = false;
        for(Body part : compoundBody.getParts()) {
            // part is typed as Body, so this call resolves to the Body overload, which may recurse
            // again for nested compound parts.
            boolean found = testContentTypes(part, mimeTypes, isWhiteList);
            anyMatch = anyMatch || found;
            // When every part is required, the first failing part ends the check with false, and
            // later parts are not visited.
            if (!found && allChildrenRequired) return false;
        }
        
        // In whitelist mode at least one part must have passed. Example: with allChildrenRequired
        // false and parts [allowed, denied], anyMatch is true, so the check continues.
        if (!anyMatch && isWhiteList)
            return false;
        
        if (isWhiteList && compoundBody.getPartsCount()<=0)
            return false;
        
        return true;
    }
}
