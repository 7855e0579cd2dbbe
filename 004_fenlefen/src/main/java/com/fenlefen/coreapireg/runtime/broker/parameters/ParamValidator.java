/*
 * Base for the per-location parameter checks. Subclasses read their value from the message and
 * call checkIsRequired.
 */
package com.fenlefen.coreapireg.runtime.broker.parameters;

import com.fenlefen.circuit.Message;
import com.fenlefen.coreapireg.esdao.RESTAPIMethodParameter;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethodParamException;

public abstract class ParamValidator {
    public abstract void validate(RESTAPIMethodParameter param, Message m) throws InvokableMethodParamException;

    /**
     * Only null counts as missing here, so an empty string satisfies a required parameter unless a
     * subclass overrides this.
     */
    protected void checkIsRequired(RESTAPIMethodParameter param, Object value) throws InvokableMethodParamException {
        if (param.required) {
            if (value == null) {
                throw new InvokableMethodParamException("Required parameter '" + param.name + "' missing");
            }
        }
    }

}
