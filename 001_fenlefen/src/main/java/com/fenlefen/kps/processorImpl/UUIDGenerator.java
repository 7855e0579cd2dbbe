/*
 * Before each record is created, gives it a random UUID string in the configured key field,
 * leaving any existing non-null value untouched. init must run first so that the field name from
 * the keyField config entry is known to preCreate and getKeyField.
 */
package com.fenlefen.kps.processorImpl;

import com.fenlefen.kps.AbstractProcessor;
import com.fenlefen.kps.Context;
import com.fenlefen.kps.Type;
import com.fenlefen.trace.Trace;

import java.util.Map;
import java.util.UUID;

public class UUIDGenerator extends AbstractProcessor {
	
	static final public String KEY_FIELD = "keyField";
	
	private String keyField;

	@Override
	public void init(Map<String, Object> config, Context context) {
		keyField = (String) config.get(KEY_FIELD);			
		if (Trace.isDebugEnabled()) {
			Trace.debug("Initializing UUID generator with keyField of: " + keyField);
		}
	}

	@Override
	public void preCreate(Type type, Map<String, Object> object) {
		
		// generate UUID if no Key field is provided
		if (!object.containsKey(keyField) || null == object.get(keyField)) {
			// Random type-4 UUID in its 36-character hyphenated text form.
			object.put(keyField, UUID.randomUUID().toString());
		
			if (Trace.isDebugEnabled()) {
				Trace.debug("Insered UUID: keyField is: " + keyField + ", UUID is: " + object.get(keyField));
			}
		}
	}


	public String getKeyField() {
		return keyField;
	}
}
