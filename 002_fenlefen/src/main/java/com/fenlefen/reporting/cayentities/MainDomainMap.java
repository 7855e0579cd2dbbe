/*
 * Holds one shared domain map, built on the first getInstance call and returned on every later
 * call.
 */
package com.fenlefen.reporting.cayentities;

import com.fenlefen.reporting.cayentities.auto._MainDomainMap;

/**
 * Lazily created singleton instance of the domain map.
 */
public class MainDomainMap extends _MainDomainMap {

	private static MainDomainMap instance = null;
	
	/**
	 * Being private leaves getInstance as the way to obtain the map.
	 */
	private MainDomainMap(){
		super();
	}
	
	public static MainDomainMap getInstance(){
		if(instance == null){
			instance = new MainDomainMap();
		}
		return instance;
	}
	
}
