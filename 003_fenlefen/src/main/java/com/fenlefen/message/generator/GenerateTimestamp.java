/*
 * Produces a timestamp string for a message node, optionally shifted forward or back from the
 * current time. The first parameter names a public field of the filter that holds the format
 * pattern, and an optional second parameter names a public field holding an offset. Both are
 * resolved against the current message before use.
 */
package com.fenlefen.message.generator;

import com.fenlefen.common.util.SimpleDateFormatPool;
import com.fenlefen.el.SelectorString;
import com.fenlefen.trace.Trace;

import java.lang.reflect.Field;
import java.util.Date;

public class GenerateTimestamp extends ValueCalculator{

	@Override
	public NodeValue getValue () {
		// Stays null only if reflection fails, in which case the method has already returned.
		SelectorString <String> timestampFormat = null; 

		// Offset in milliseconds added to the current time; for example 3600000 yields a time one
		// hour ahead.
		long timeOffset = 0;
		try {
			Class c = filter.getClass();
			// Class.getField finds public fields only, and params must hold at least one entry.
			Field classField = c.getField(this.params.get(0));
			timestampFormat = (SelectorString <String>) classField.get(this.filter);
			
			// get the time from now to the timestamp
			if(this.params.size() > 1){
				classField = c.getField(this.params.get(1));
				SelectorString <Long> lifetime = (SelectorString <Long>) classField.get(this.filter);
				timeOffset = lifetime.substitute(this.m);
			}			
			
		} catch (IllegalAccessException e) {
			Trace.error(e);
			return null;
		} catch (NoSuchFieldException e) {
			Trace.error(e);
			return null;
		}

		// The pattern itself is also substituted against the message, so it can vary per message.
		long now = new Date().getTime();
		Date date = new Date(now + timeOffset);
		String dateString = SimpleDateFormatPool.formatGMT(timestampFormat.substitute(this.m), date);
		
		return new TextNodeValue(dateString);
	}

}
