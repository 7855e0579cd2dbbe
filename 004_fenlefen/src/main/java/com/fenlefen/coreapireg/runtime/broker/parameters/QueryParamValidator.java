/*
 * Fetches the parameter's value from the HTTP transaction stored as "http.client" and applies the
 * base null-only required check.
 */
package com.fenlefen.coreapireg.runtime.broker.parameters;

import com.fenlefen.circuit.Message;
import com.fenlefen.coreapireg.esdao.RESTAPI;
import com.fenlefen.coreapireg.esdao.RESTAPIMethodParameter;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethodParamException;
import com.fenlefen.dwe.http.ServerTransaction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class QueryParamValidator extends ParamValidator {

    @Override
    public void validate(RESTAPIMethodParameter param, Message m) throws InvokableMethodParamException {
        ServerTransaction txn = (ServerTransaction) m.get("http.client");
        String value = null;
        try {
            // The name is URL-encoded in ISO-8859-1 before lookup only when the parameter's type
            // is form. All other names, including query names, are looked up as given.
            value = txn.getCgiArgument(param.paramType.equals(RESTAPI.PARAM_TYPE_FORM) ? URLEncoder.encode(param.name,"ISO-8859-1") : param.name);
        } catch (UnsupportedEncodingException e) {
            throw new InvokableMethodParamException("Failed to validate parameter '" + param.name + "'. Reason: " + e.getMessage());
        }
        checkIsRequired(param, value);
    }
}
