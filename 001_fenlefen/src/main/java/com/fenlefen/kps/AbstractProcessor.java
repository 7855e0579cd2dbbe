package com.fenlefen.kps;

import java.util.Map;

/*
 * Extend this class if you only want to override one or two of the callbacks.
 */
public class AbstractProcessor implements ObjectProcessor {
	/**
	 * Every callback is a no-op, so records pass through unchanged unless a subclass overrides it.
	 */
	public void init(Map<String, Object> config, Context sc) {

	}

	public void preCreate(Type type, Map<String, Object> object) {

	}

	public void postRead(Type type, Map<String, Object> object) {

	}

	public void preUpdate(Type type, Map<String, Object> object) {

	}

}
