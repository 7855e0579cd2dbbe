package com.fenlefen.kps.query;

/**
 * KPS Query.
 * Set the value to null to find all objects.
 * */
public class ContainsQuery extends Query{

	public ContainsQuery(){
		this.value = null;
	}
	
	public ContainsQuery(String value) {
		this.value = value;
	}

	private final String value;

	@Override
	public String getCacheKey() {
		return "ContainsQuery: " + value;
	}

	public String getValue() {
		return value;
	}

}
