/*
 * Evaluates a destination parameter's selector expression against a message and checks the result.
 * The selector is built once from the parameter's value. evaluate substitutes it, then validate
 * enforces presence and, for strings and string elements of collections, a data-type check through
 * validateValue and isIncorrectValue. Failures surface as InvokableMethodParamException.
 */
package com.fenlefen.coreapireg.runtime.broker.parameters;

import com.fenlefen.circuit.Message;
import com.fenlefen.coreapireg.esdao.RESTAPIDestinationParameter;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethodParamException;
import com.fenlefen.el.Selector;
import com.fenlefen.trace.Trace;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collection;

public class OutboundParam {
    private final RESTAPIDestinationParameter param;
    private final Selector<?> selValue;

    public OutboundParam(RESTAPIDestinationParameter param) {
        this.param = param;
        this.selValue = new Selector<>(param.value, Object.class);
    }

    public Object evaluate(Message m) throws InvokableMethodParamException {
        Object result = selValue.substitute(m);
        // For file parameters in a multipart message, the first result is itself treated as a
        // selector expression, and that second substitution is what gets validated. The first
        // result is still what evaluate returns.
        if (isFileParam() && ParamUtils.isMultiPart(m)) {
            Selector<Object> s = new Selector<>((String) result, Object.class);
            validate(s.substitute(m));
        } else {
            validate(result);
        }
        return result;
    }

    private void validate(Object result) throws InvokableMethodParamException {
        // A null result for an optional parameter passes. Values that are neither strings nor
        // collections, and non-string collection elements, are not checked.
        if (null == result && param.required) {
            throw new InvokableMethodParamException("Missing parameter " + param.name);
        } else if (result instanceof String) {
            validateValue((String) result);
        } else if (result instanceof Collection) {
            for (Object o : (Collection<?>) result) {
                if (o instanceof String) {
                    validateValue((String) o);
                }
            }
        }
    }

    /**
     * Returns true only when parsing throws NumberFormatException. For example, "3.5" passes as
     * double but fails as int, and "300" fails as byte because it exceeds 127. The string, file,
     * unknown and null data types accept any value.
     */
    private boolean isIncorrectValue(String s) {
        boolean valueIncorrect = true;
        try {
            if (Trace.isDebugEnabled()) {
                Trace.debug("Validating value " + s + " for " + param.getDescription());
            }

            boolean unknownDataType = false;
            if (null != param.dataType) {
                switch (param.dataType) {
                case "string":
                case "file": {
                    //Intentionnaly do nothing
                    break;
                }
                case "double":
                case "float": {
                    new BigDecimal(s);
                    break;
                }
                case "int":
                case "integer": {
                    Integer.parseInt(s);
                    break;
                }
                case "byte": {
                    Byte.parseByte(s);
                    break;
                }
                case "long": {
                    Long.parseLong(s);
                    break;
                }
                default: {
                    unknownDataType = true;
                    break;
                }
                }
            } else {
                unknownDataType = true;
            }

            valueIncorrect = false;

            if (Trace.isDebugEnabled() && unknownDataType) {
                Trace.debug("Cannot validate outbound parameters of data type " + param.dataType);
            }
        } catch (NumberFormatException nfe) {
            Trace.debug(nfe);
            valueIncorrect = true;
        }

        return valueIncorrect;
    }

    private void validateValue(String value) throws InvokableMethodParamException {
        // An empty string counts as missing for required parameters and is otherwise accepted
        // without a type check.
        if (value.isEmpty()) {
            if (param.required) {
                throw new InvokableMethodParamException("Missing parameter " + param.name);
            }
        } else {
            if (isIncorrectValue(value)) {
                throw new InvokableMethodParamException(MessageFormat.format("Value {0} for parameter {1} not a {2}", value, param.name, param.dataType));
            }
        }
    }

    private boolean isFileParam() {
        return "file".equals(param.dataType);
    }

}
