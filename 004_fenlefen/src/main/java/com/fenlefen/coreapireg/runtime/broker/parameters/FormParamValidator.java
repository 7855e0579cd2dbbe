/*
 * Checks a form parameter against the "params.form" attribute of the message, looking up its value
 * by parameter name and applying the base null-only required check.
 */
package com.fenlefen.coreapireg.runtime.broker.parameters;

import com.fenlefen.circuit.Message;
import com.fenlefen.coreapireg.esdao.RESTAPIMethodParameter;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethodParamException;
import com.fenlefen.mime.QueryStringHeaderSet;

public class FormParamValidator extends ParamValidator {

    @Override
    public void validate(RESTAPIMethodParameter param, Message m) throws InvokableMethodParamException {
        Object value = null;
        // A missing form set fails even for optional parameters. A present set that lacks the name
        // only fails when the parameter is required.
        if (m.get("params.form") != null) {
            QueryStringHeaderSet headers = (QueryStringHeaderSet) m.get("params.form");
            value = headers.get(param.name);
            checkIsRequired(param, value);
        } else {
            throw new InvokableMethodParamException(new StringBuilder().append("Failed to validate parameter '").append(param.name).append("'. Reason: ").append("params.form").append(" message attribute not found").toString());
        }
    }

}
