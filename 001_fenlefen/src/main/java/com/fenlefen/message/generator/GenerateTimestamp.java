/*
 * Formats the current time in GMT, shifted by an optional offset, using a format read from a
 * filter field; a missing or inaccessible field is logged and gives null.
 */
package com.fenlefen.message.generator;

import com.fenlefen.common.util.SimpleDateFormatPool;
import com.fenlefen.el.Selector;
import com.fenlefen.trace.Trace;

import java.lang.reflect.Field;
import java.util.Date;

public class GenerateTimestamp extends ValueCalculator {
	
	@Override
	public NodeValue getValue() {
		Selector<String> timestampFormat = null;
		long timeOffset = 0;
		try {
			
			Class c = filter.getClass();
			// params.get(0) names a public field of the filter holding a Selector for the format,
			// and an optional second name gives a Selector for the offset.
			Field field = c.getField(params.get(0));
			timestampFormat = (Selector<String>) field.get(filter);
			if (params.size() > 1) {
				field = c.getField(params.get(1));
				Selector<Long> lifetime = (Selector<Long>) field.get(filter);
				timeOffset = lifetime.substitute(m);
			}
			
		} catch (IllegalAccessException e) {
			Trace.error(e);
			return null;
		} catch (NoSuchFieldException e) {
			Trace.error(e);
			return null;
		}
		
		// The offset is added to epoch milliseconds, so 60000 moves the timestamp one minute
		// ahead.
		long now = new java.util.Date().getTime();
		Date date = new Date(now + timeOffset);
		String dateString = SimpleDateFormatPool.formatGMT(timestampFormat.substitute(m), date);
		return new TextNodeValue(dateString);
	}
}
