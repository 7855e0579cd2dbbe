/*
 * Before a record is created, fills a configured field with the current time in milliseconds,
 * unless the record already holds a non-null value there. The field name comes from the
 * timestampField config entry and is read in init, which must run before preCreate.
 */
package com.fenlefen.kps.processorImpl;

import com.fenlefen.kps.AbstractProcessor;
import com.fenlefen.kps.Context;
import com.fenlefen.kps.Type;
import com.fenlefen.trace.Trace;

import java.util.Map;

public class TimestampGenerator extends AbstractProcessor {
		
	private String timestampField;

	@Override
	public void init(Map<String, Object> config, Context context) {
		timestampField = (String) config.get("timestampField");				
		if (Trace.isDebugEnabled()) {
			Trace.debug("Initializing UUID generator with keyField of: " + timestampField);
		}
	}

	@Override
	public void preCreate(Type type, Map<String, Object> object) {
		
		// set the timestamp only if no timestamp field value is provided
		if (!object.containsKey(timestampField) || null == object.get(timestampField)) {
			// Stores a Long of epoch milliseconds, and also overwrites a key that is present but
			// mapped to null.
			object.put(timestampField, System.currentTimeMillis());
		
			if (Trace.isDebugEnabled()) {
				Trace.debug("Insered UUID: keyField is: " + timestampField + ", UUID is: " + object.get(timestampField));
			}
		}
	}


}
