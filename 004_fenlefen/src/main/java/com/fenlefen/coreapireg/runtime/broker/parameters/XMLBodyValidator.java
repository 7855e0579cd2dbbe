/*
 * Registered for XML bodies, so they pass body validation without any format check and without
 * storing anything in the message.
 */
package com.fenlefen.coreapireg.runtime.broker.parameters;

import com.fenlefen.circuit.Message;
import com.fenlefen.coreapireg.esdao.RESTAPIMethodParameter;
import com.fenlefen.mime.Body;

public class XMLBodyValidator extends BodyValidator {

    @Override
    public void validate(RESTAPIMethodParameter param, Body b, Message m) {
        // nothing to do
    }

}
