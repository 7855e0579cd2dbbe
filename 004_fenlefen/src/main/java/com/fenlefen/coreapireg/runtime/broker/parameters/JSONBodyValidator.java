/*
 * Checks that a JSON body's root is an array or an object. If so, it re-parses the body text into
 * the matching Jettison type and stores it as "params.body" for later steps.
 */
package com.fenlefen.coreapireg.runtime.broker.parameters;

import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.Util;
import com.fenlefen.coreapireg.esdao.RESTAPIMethodParameter;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethodParamException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.JSONBody;
import com.fenlefen.trace.Trace;

import java.io.IOException;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;

public class JSONBodyValidator extends BodyValidator {

    @Override
    public void validate(RESTAPIMethodParameter param, Body b, Message m) throws InvokableMethodParamException {

        JSONBody jsonBody = (JSONBody) b;
        try {
            JsonNodeType nodeType = jsonBody.getJsonNode().getNodeType();
            // Other root node types, such as a bare number or string, are rejected unless the
            // legacy-parser system property (default false) is turned on. In that case nothing is
            // stored and validation passes.
            if (JsonNodeType.ARRAY.equals(nodeType)) {
                JSONArray array = new JSONArray(new JSONTokener(jsonBody.getJSON().toString()));
                m.put("params.body", array);
            } else if (JsonNodeType.OBJECT.equals(nodeType)) {
                JSONObject json = new JSONObject(new JSONTokener(jsonBody.getJSON().toString()));
                m.put("params.body", json);
            } else if (!Util.toBoolean(System.getProperty("com.axway.json.parser.legacy", "false"))) {
                Trace.error("Unsupported JSON format, node type: " + nodeType);
                throw new InvokableMethodParamException("Invalid JSON content");
            }
        } catch (IOException | JSONException ex) {
            Trace.error(ex);
            throw new InvokableMethodParamException("Invalid JSON content");
        }
    }

}
