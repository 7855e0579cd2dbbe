/*
 * Includes content only when the filter's Selector field named by params.get(0) substitutes to a
 * non-empty string against the message. Reflection errors and unknown properties during
 * substitution are logged and give false.
 */
package com.fenlefen.message.generator;

import com.fenlefen.circuit.Filter;
import com.fenlefen.el.Selector;
import com.fenlefen.trace.Trace;

import java.lang.reflect.Field;

import javax.el.PropertyNotFoundException;

public class WildcardedStringFieldNonNullIncludeCondition extends BaseIncludeCondition {	

	private Filter filter;
	
	@Override
	public void setFilter(Filter f) {
		this.filter = f;
	}
	
	@Override
	public boolean include() {
		try {
			Class c = filter.getClass();
			Field field = c.getField(params.get(0));
			// The field is read by reflection from the filter passed to setFilter.
			Selector<String> wild = (Selector<String>) field.get(filter);
			String wilded = wild.substitute(m);
			
			if (wilded == null || wilded.equals("")) {
				return false;
			} else {
				return true;
			}
			
		} catch (IllegalAccessException e) {
			Trace.error(e);
			return false;
		} catch (NoSuchFieldException e) {
			Trace.error(e);
			return false;
		} catch (PropertyNotFoundException e) {
			Trace.error(e);
			return false;
		}
	}

}
