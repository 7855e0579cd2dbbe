/*
 * Include condition that keeps a template node only when a filter field's selector resolves to a
 * non-empty string for the current message. The field is named by the first parameter and must be
 * public. Reflection errors and missing properties all count as exclude.
 */
package com.fenlefen.message.generator;

import com.fenlefen.circuit.Filter;
import com.fenlefen.el.SelectorString;
import com.fenlefen.trace.Trace;

import java.lang.reflect.Field;

import javax.el.PropertyNotFoundException;

public class WildcardedStringFieldNonNullIncludeCondition extends BaseIncludeCondition {

	private Filter filter;
	
	@Override
	public void setFilter (Filter f) {
		this.filter = f;
	}
	
	@Override
	public boolean include() {
		SelectorString <String> wild;
		String wilded;
		
		try {
			Class c = filter.getClass();
			Field classField = c.getField(this.params.get(0));
			wild = (SelectorString <String>) classField.get(this.filter);
			wilded = wild.substitute(this.m);
			// Null and "" both exclude the node; any other string, even whitespace, includes it.
			if(wilded == null || wilded.equals("")){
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
		} catch(PropertyNotFoundException e) {
			Trace.error(e);
			return false;
		}
	}

}
