/*
 * Contract for body-format checks that BodyParamValidator picks by body class. An implementation
 * may also store parsed content in the message.
 */
package com.fenlefen.coreapireg.runtime.broker.parameters;

import com.fenlefen.circuit.Message;
import com.fenlefen.coreapireg.esdao.RESTAPIMethodParameter;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethodParamException;
import com.fenlefen.mime.Body;

public abstract class BodyValidator {
    public abstract void validate(RESTAPIMethodParameter param, Body b, Message m) throws InvokableMethodParamException;
}
