/*
 * Validates a method's declared parameters against a message. A static registry maps each
 * parameter type to a ParamValidator and is seeded with header, query, form and body handlers.
 * validate can first reject undeclared query and form names, then dispatches each declared
 * parameter to its type's validator and stops at the first exception.
 */
package com.fenlefen.coreapireg.runtime.broker.parameters;

import com.fenlefen.circuit.Message;
import com.fenlefen.coreapireg.esdao.RESTAPI;
import com.fenlefen.coreapireg.esdao.RESTAPIMethodParameter;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethodParamException;
import com.fenlefen.mime.Headers;
import com.fenlefen.mime.QueryStringHeaderSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ParameterValidator {

    /**
     * Static, so registerValidator affects every instance, and registering a type again replaces
     * the earlier validator.
     */
    private static Map<String, ParamValidator> handlers = new HashMap<String, ParamValidator>();
    private boolean checkUnspecifiedParams = false;

    static {
        registerValidator(RESTAPI.PARAM_TYPE_HEADER, new HeaderParamValidator());
        registerValidator(RESTAPI.PARAM_TYPE_QUERY, new QueryParamValidator());
        registerValidator(RESTAPI.PARAM_TYPE_FORM, new FormParamValidator());
        registerValidator(RESTAPI.PARAM_TYPE_BODY, new BodyParamValidator());
    }

    public ParameterValidator(boolean checkUnspecifiedParams) {
        this.checkUnspecifiedParams = checkUnspecifiedParams;
    }

    public static void registerValidator(String paramType, ParamValidator v) {
        handlers.put(paramType, v);
    }

    /**
     * params is iterated once per incoming name in the unknown-name check and again for dispatch,
     * so it must support repeated iteration.
     */
    public void validate(Iterable<? extends RESTAPIMethodParameter> params, Message m) throws InvokableMethodParamException {

        if (checkUnspecifiedParams) {
            checkParams(params, (QueryStringHeaderSet) m.get("params.query"));
            checkParams(params, (QueryStringHeaderSet) m.get("params.form"));
        }

        for (RESTAPIMethodParameter param : params) {
            ParamValidator v = handlers.get(param.paramType);
            if (null != v) {
                v.validate(param, m);
            } else {
                // An unregistered parameter type fails the whole call rather than being skipped.
                throw new InvokableMethodParamException("Unable to validate parameter '" + param.name + "'. Unknown parameter type '" + param.paramType + "'.");
            }
        }
    }

    private void checkParams(Iterable<? extends RESTAPIMethodParameter> params, Headers h) throws InvokableMethodParamException {
        // An absent query or form set means there is nothing to check.
        if (null == h) {
            return;
        }
        for (Iterator<String> it = h.getHeaderNames(); it.hasNext();) {
            String paramName = it.next();
            // Any declared parameter, whatever its type, makes a name acceptable. Matching is
            // exact and case-sensitive, so "Id" does not match a declared "id".
            if (!isSpecifiedParam(params, paramName)) {
                throw new InvokableMethodParamException("Unknown parameter '" + paramName + "' specified");
            }
        }
    }

    private boolean isSpecifiedParam(Iterable<? extends RESTAPIMethodParameter> params, String paramName) {
        for (RESTAPIMethodParameter param : params) {
            if (param.name.equals(paramName)) {
                return true;
            }
        }
        return false;
    }

}
