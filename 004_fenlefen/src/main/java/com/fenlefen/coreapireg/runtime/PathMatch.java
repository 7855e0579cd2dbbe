/*
 * Holds the result of testing one API method against a presented HTTP method and path: what was
 * declared, what was presented, whether each part matched, whether both were literally equal, and
 * the captured path parameters. PathResolver fills every field.
 */
package com.fenlefen.coreapireg.runtime;

import com.fenlefen.circuit.rbac.policy.OperationAtom;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethod;

import java.util.HashMap;
import java.util.Map;

public class PathMatch {
    
    public String path;
    public String httpMethod;
    public String pathMatching;
    public String presentedPath;
    public String presentedHTTPMethod;
    public boolean matchPath = false;
    public boolean matchHTTPMethod = false;
    public boolean exactMatch = false;
    public InvokableMethod method;
    public Map<String, String> pathParams = new HashMap<String, String>();
    /**
     * Package-private; PathResolver.compare reads it to rank matches by path applicability.
     */
    OperationAtom operationAtom;

    public String toString() {
        return new StringBuffer()
            .append("{")
            .append("match: \"")
            .append(exactMatch ? "exact" : matchPath ? "template" : "none")
            .append("\", method: \"")
            .append(httpMethod)
            .append("\" , path: \"")
            .append(path)
            .append("\" , consumes: \"")
            .append(method != null ? method.getRestMethod().getContentTypes() : "[]")
            .append("\"}").toString();
    }
}
