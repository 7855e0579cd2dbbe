package com.fenlefen.kps.query;

import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.impl.Validator;

import java.util.List;
import java.util.Map;

/**
 * A query operation is how the KPS accesses data from the KPS stores.
 * <p>
 * If additional Query functionality is desired, extend this
 * abstract query implementation with the additional functionality.
 */
public abstract class Query {
	
	/**
	 * The cache key for subsequent lookups.
	 * @return The Key.
	 */
	public abstract String getCacheKey();
	
	/**
	 * Null is rejected here. Any other value is checked by its class name through
	 * Validator.validateKeyField.
	 */
	static void validateKeyType(Object v) {
		if(v == null) {
			throw new IllegalArgumentException("The key value for a query cannot be null.");
		}
		// Use KeyField validator
		Validator.validateKeyField(v.getClass().getName());

	}
	
	/**
	 * Returns a single result value from the result list. Throws an exception if 
	 * result list contains zero or more than one element.
	 * 
	 * This method should be called before returning a result 
	 * so that if result list contains more than one element, 
	 * an exception is thrown.
	 * 
	 * @param result List of results on which this method is to be called.
	 * @return A single Map of results on which this method is called. If result list contains more than one element, this method throws a <code>RuntimeException</code>.
	 * @throws ObjectNotFound Thrown if the result list does not contain any results.
	 */
	public Map<String, Object> returnSingleValue(List<Map<String, Object>> result) throws ObjectNotFound {
		// Zero rows throw ObjectNotFound. Two or more rows throw RuntimeException.
		if(result.size() == 1) {
			return result.get(0);
		} else if(result.size() == 0) {
			throw new ObjectNotFound("Could not find an object with query: " + this.getCacheKey());
		} else {
			throw new RuntimeException("Non unique result found. Query: " + this.getCacheKey());
		}
	}
		
	/**
	 * The hash is computed from getCacheKey on first use and cached, so getCacheKey must not
	 * change afterwards. A key whose hash is 0 is simply recomputed on every call.
	 */
	@Override
	public int hashCode() {
		if(hashCode == 0) {
			hashCode = getCacheKey().hashCode();
		}
		return hashCode;
	}
	
	/**
	 * Equality is by cache key. A Query also equals a plain String that is equal to its cache key.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Query) {
			obj = ((Query) obj).getCacheKey();
		}
		return getCacheKey().equals(obj);
	}
	
	@Override
	public String toString() {
		return getCacheKey();
	}
	
	private int hashCode = 0;

}
