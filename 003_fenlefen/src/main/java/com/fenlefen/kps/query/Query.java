/*
 * Base for KPS queries whose identity is the getCacheKey string, which equals, hashCode and
 * toString all use. returnSingleValue reduces a result list to one row.
 */
package com.fenlefen.kps.query;

import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.impl.PropertyImpl;

import java.util.List;
import java.util.Map;

/**
 * KPS Query.
 * Equality and hash code are based on the cache key.
 * */
public abstract class Query { 
	
	public abstract String getCacheKey();
	
	static void validateKeyType(Object v){
		PropertyImpl.validateKeyField(v.getClass().getName());
	}
	
	/**
	 * A list with one row returns that row. An empty list raises ObjectNotFound and more than one
	 * row raises a RuntimeException, and both messages name the cache key.
	 */
	public Map<String, Object> returnSingleValue(List<Map<String, Object>>  result) throws ObjectNotFound{
		
		if(result.size() == 1){
			return result.get(0);
		}else if (result.size() == 0){
			throw new ObjectNotFound("Could not find an object with query: " + getCacheKey());
		}else{
			throw new RuntimeException("Non unique result found. Query: " + getCacheKey());
		}
	}
	
	@Override
	public int hashCode() {
		
		// Zero means the hash is not yet computed, so a key that hashes to 0 is recomputed on
		// every call.
		if(hashCode == 0){
			hashCode =  getCacheKey().hashCode(); 
		}
		return hashCode;
		
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Query && getCacheKey().equals(((Query) obj).getCacheKey());
	}
	
	@Override
	public String toString() {
		return getCacheKey();
	} 
	
	private int hashCode = 0;

}
