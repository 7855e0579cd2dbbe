/*
 * Turns a type string such as java.lang.Long, java.util.List<java.lang.Integer> or
 * java.util.Map<java.lang.String,java.lang.Long> into up to three Class objects, then checks
 * runtime values against them. The constructor runs parse before storing ptype, so a rejected
 * string throws IllegalArgumentException and no instance is made. validate chooses one of three
 * checks by which classes are set: a plain class match, a match on each list element, or a match
 * on map keys and values. Json.refine reads the same three getters to convert values.
 */
package com.fenlefen.kps.impl;

import java.util.List;
import java.util.Map;

/* 
* Utility class that parses type specification strings, it checks whether the persistent rep of properties is of the right type
*/
public class PropertyImpl {

	private String ptype;
	/**
	 * Always set by parse; for a list or map type it holds the container class.
	 */
	private Class<?> requiredClass;
	/**
	 * Set only for three-part map types, so a null here with a non-null value class means a list
	 * type.
	 */
	private Class<?> requiredKeyClass;
	private Class<?> requiredValueClass;

	public PropertyImpl(String ptype) {
		parse(ptype);
		this.ptype = ptype;
	}

	public String getType() {
		return ptype;
	}

	@Override
	public String toString() {
		return ptype;
	}

	public void validate(Object value) {
		// Classes are compared by exact name, so a subclass of the required class does not match.
		// value must be non-null; TypeImpl.validate skips null values before calling.
		String className = value.getClass().getName();
		String requiredClassName = requiredClass.getName();
		if (requiredValueClass == null) {
			// A bare java.util.List or java.util.Map type takes any list or map.
			if (className.equals(requiredClassName) || requiredClass.isInterface() && requiredClass.isInstance(value)) {
				return;
			}
		} else if (requiredKeyClass == null) {
			// Empty lists pass; a null element or any element of another class fails the whole
			// list.
			if (value instanceof List) {
				String requiredValueClassName = requiredValueClass.getName();
				boolean ok = true;
				List<?> v = (List<?>) value;
				for (Object o : v) {
					if (o == null || !o.getClass().getName().equals(requiredValueClassName)) {
						ok = false;
					}
				}
				if (ok) {
					return;
				}
			}
		} else {
			// Map keys and values are compared ignoring case, and null values are allowed, unlike
			// list elements. Empty maps pass.
			if (value instanceof Map) {
				boolean ok = true;
				Map<?, ?> v = (Map<?, ?>) value;
				String requiredKeyClassName = requiredKeyClass.getName();
				String requiredValueClassName = requiredValueClass.getName();
				for (Map.Entry<?, ?> entry : v.entrySet()) {
					if (!entry.getKey().getClass().getName().equalsIgnoreCase(requiredKeyClassName)) {
						ok = false;
					}
					Object val = entry.getValue();
					if ((val != null)
					        && !val.getClass().getName().equalsIgnoreCase(requiredValueClassName)) {
						ok = false;
					}
				}
				if (ok) {
					return;
				}
			}
		}
		// Reached whenever a branch above did not return, including a value of the wrong container
		// kind.
		throw new IllegalArgumentException("Unsupported value: " + value + ". Type is: " + className + ". Expected: " + ptype);

	}

	public Class<?> getRequiredClass() {
		return requiredClass;
	}

	public Class<?> getRequiredValueClass() {
		return requiredValueClass;
	}

	public Class<?> getRequiredKeyClass() {
		return requiredKeyClass;
	}

	/**
	 * A single part is loaded from the whole string, since there is nothing to split off.
	 */
	private void parse(String ptype) {
		String[] parts = Validator.parseTypeProperty(ptype);
		try {
			if (parts.length == 1) {
				requiredClass = Class.forName(ptype);
			} else if (parts.length == 2) {
				requiredClass = Class.forName(parts[0]);
				requiredValueClass = Class.forName(parts[1]);
			} else if (parts.length == 3) {
				requiredClass = Class.forName(parts[0]);
				requiredKeyClass = Class.forName(parts[1]);
				requiredValueClass = Class.forName(parts[2]);
			}
		} catch (ClassNotFoundException e) {
			// ClassNotFoundException is rethrown as IllegalArgumentException, so callers only
			// handle one exception type.
			throw new IllegalArgumentException("Unsupported type: " + ptype, e);
		}
	}
}
