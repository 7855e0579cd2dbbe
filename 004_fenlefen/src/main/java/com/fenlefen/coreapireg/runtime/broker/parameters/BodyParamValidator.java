/*
 * Validates a body-type parameter against the message's "content.body" value. validate first runs
 * the overridden required check, then looks up a BodyValidator for the body's class in a static
 * registry seeded with XML and JSON handlers, and delegates to it.
 */
package com.fenlefen.coreapireg.runtime.broker.parameters;

import com.fenlefen.circuit.Message;
import com.fenlefen.coreapireg.esdao.RESTAPIMethodParameter;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethodParamException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.JSONBody;
import com.fenlefen.mime.XMLBody;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BodyParamValidator extends ParamValidator {

    /**
     * Shared by every instance. Keys are exact body classes, so a later registerHandler call for
     * the same class replaces the earlier handler.
     */
    private static Map<Class<? extends Body>, BodyValidator> handlers = new HashMap<Class<? extends Body>, BodyValidator>();

    static {
        registerHandler(XMLBody.class, new XMLBodyValidator());
        registerHandler(JSONBody.class, new JSONBodyValidator());
    }

    public static void registerHandler(Class<? extends Body> bodyType, BodyValidator handler) {
        handlers.put(bodyType, handler);
    }

    @Override
    public void validate(RESTAPIMethodParameter param, Message m) throws InvokableMethodParamException {
        Body b = (Body) m.get("content.body");

        checkIsRequired(param, b);

        // Lookup uses the exact runtime class, so a subclass of a registered body type finds no
        // handler and is only logged at debug level, not rejected.
        BodyValidator bv = handlers.get(b.getClass());
        if (null != bv) {
            bv.validate(param, b, m);
        } else {
            Trace.debug("Unable to validate parameter '" + param.name + "'. Validation for body type '" + b.getClass() + "' not supported.");
        }
    }

    @Override
    protected void checkIsRequired(RESTAPIMethodParameter param, Object o) throws InvokableMethodParamException {
        // param type is body, object must therefore be a body instance
        Body b = null;
        // A null or non-Body value fails here whether or not the parameter is required, so
        // validate never reaches the handler lookup without a body.
        if (o instanceof Body) {
            if (param.required) {
                try {
                    b = (Body) o;
                    // Parsing runs before the length check. An IOException from this block is
                    // rethrown as a parameter exception carrying its message.
                    b.parse();
                    if (b.getContentLength(0) <= 0) {
                        throw new InvokableMethodParamException("Required parameter '" + param.name + "' missing");
                    }
                } catch (IOException ioe) {
                    throw new InvokableMethodParamException("Unable to check if parameter '" + param.name + "' is required. Reason: " + ioe.getMessage());
                }
            }
        } else {
            throw new InvokableMethodParamException("Unable to check if parameter '" + param.name + "' is required. No body specified");
        }
    }

}
