/*
 * Reads the header set from "params.header" and applies the base required check to the header
 * named after the parameter.
 */
package com.fenlefen.coreapireg.runtime.broker.parameters;

import com.fenlefen.circuit.Message;
import com.fenlefen.coreapireg.esdao.RESTAPIMethodParameter;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethodParamException;
import com.fenlefen.mime.HeaderSet;

public class HeaderParamValidator extends ParamValidator {

    @Override
    public void validate(RESTAPIMethodParameter param, Message m) throws InvokableMethodParamException {
        HeaderSet headers = (HeaderSet) m.get("params.header");
        // With no header set at all the check throws regardless of required. An absent single
        // header yields null and fails only required parameters.
        if (null != headers) {
            String value = headers.getHeader(param.name);
            checkIsRequired(param, value);
        } else {
            throw new InvokableMethodParamException("Unable to validate header parameter '" + param.name + "'. No headers present");
        }
    }

}
