/*
 * Resolves one destination parameter's value from a request message and checks it before it is
 * sent to the backend. The constructor builds the selector once from the configured expression, so
 * each request only runs evaluate. evaluate substitutes the selector against the message. It
 * throws InvokableMethodException if a required value is missing or a value fails numeric parsing.
 * Otherwise it returns the string as is, which may be empty or null for optional parameters.
 */
package com.fenlefen.coreapireg.runtime.broker;

import com.fenlefen.circuit.Message;
import com.fenlefen.coreapireg.esdao.RESTAPIDestinationParameter;
import com.fenlefen.el.Selector;
import com.fenlefen.trace.Trace;

import java.math.BigDecimal;
import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;

class OutboundParam {

	private final RESTAPIDestinationParameter param;
	private final Selector<String> selValue;

	public OutboundParam(RESTAPIDestinationParameter param) {
		this.param = param;
		this.selValue = new Selector<String>(param.value, String.class);
	}

	public String evaluate(Message m) throws InvokableMethodException {
		String result = selValue.substitute(m);
		// An empty or null result skips type checking; it is only an error when the parameter is
		// required.
		if (StringUtils.isEmpty(result)) {
			if (param.required) {
				throw new InvokableMethodException("Missing parameter " + param.name);
			}
		} else if (isIncorrectValue(result)) {
			throw new InvokableMethodException(MessageFormat.format("Value {0} for parameter {1} not a {2}", result,
					param.name, param.dataType));
		}
		return result;
	}

	private boolean isIncorrectValue(String s) {
		boolean valueIncorrect;
		try {
			if (Trace.isDebugEnabled()) {
				Trace.debug("Validating value " + s + " for " + param.getDescription());
			}
			boolean unknownDataType = false;
			if (null != param.dataType) {
				switch (param.dataType) {
				case "byte":
					// Range is enforced by the parse, so "128" fails as a byte.
					Byte.parseByte(s);
					break;
				case "integer":
					Integer.parseInt(s);
					break;
				case "long":
					Long.parseLong(s);
					break;
				case "float":
				case "double":
					// Float and double are both checked through BigDecimal, so "1e3" passes while
					// "NaN" throws and is rejected.
					new BigDecimal(s);
					break;
				case "string":
					// Do not need parsing for string data type
					break;
				default:
					unknownDataType = true;
				}
			} else {
				unknownDataType = true;
			}
			// A null or unrecognised data type is accepted without checks; only a
			// NumberFormatException marks a value incorrect.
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
}
