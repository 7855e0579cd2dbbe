package com.fenlefen.coreapireg.runtime;

import com.fenlefen.coreapireg.runtime.broker.InvokableMethod;

import java.util.HashMap;
import java.util.Map;

public class PathMatch {
    public String                       path;       // the registered path
    public String                       httpMethod; // the registered HTTP method
    public String                       pathMatching;
    public String                       presentedPath;
    public String                       presentedHTTPMethod;
    public boolean                      matchPath       = false;
    public boolean                      matchHTTPMethod = false;
    public boolean                      exactMatch      = false;
    /**
     * For example, "/pets/{id}/toys" has concreteness 2. getBestMatch treats equal values of the
     * top two matches as a tie.
     */
    public int                          concreteness    = 0; // A measure of the number of concrete (I.e. non-path parameter) paths elements specified
    public InvokableMethod              method;
    /**
     * The broker copies this map before putting it on the message as params.path.
     */
    public Map<String, String>          pathParams      = new HashMap<String, String>();
}
