package com.fenlefen.reporting.util;

import com.fenlefen.trace.Trace;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Resources {

	/**
	 * Base name of the bundle, which ResourceBundle looks up on the classpath for the default
	 * locale.
	 */
	private static String RESOURCES = "com.fenlefen.reporting.applResources";
	private static ResourceBundle resources	= null;
	
	static { 
		try{
			// If loading fails, the error is only traced and resources stays null.
			resources = ResourceBundle.getBundle(RESOURCES);
		}
		catch(Exception e){
			Trace.error(RESOURCES+ " not found");
			Trace.error(e);
		}
	}
	
	
	/************************************
	 * Gets a string resource for the passed key.
	 * @param key the resource key
	 * @return the resource string
	 ***********************************/
	public static String get(String key){
		return getResourceString(key);
	}

	
	/************************************
	 * Gets a string resource for the passed key and format.
	 * @param key the resource key
	 * @param params an array of parameters that will be inserted in the string
     * @return the resource string
	 ***********************************/
	public static String get(String key, Object [] params){
		return getResourceString(key, params);
	}


	/************************************
	 * Gets a string resource for the passed key.
	 * @param key the resource key
	 * @return the resource string
	 ***********************************/
	public static String getResourceString(String key){
		try{	
			return resources.getString(key);
		}catch(MissingResourceException exp){
			Trace.debug("Couldn't find the resource string: "+key);
			Trace.debug("The file com/fenlefen/reporting/applResources.properties does not contain the resource "+key);
			// A missing key gives back the key itself, so callers still get a string to show.
			return key;
		}

	}

	
	/************************************
	 * Gets a string resource for the passed key and format.
	 * @param key the resource key
	 * @param params an array of parameters that will be inserted in the string
     * @return the resource string
	 ***********************************/
	public static String getResourceString(String key, Object [] params){
		try{
			String resource = resources.getString(key);
			// Only a missing key is caught here; a pattern that cannot be formatted is handled
			// inside format().
			return format(resource, params);
		}catch(MissingResourceException exp){
			Trace.debug("Couldn't find the resource string: "+key);
			return key;
		}

	}

	
	
	/************************************
	 * Formats a string pattern
     * @param pattern pattern to be formatted
	 * @param params an array of parameters that will be inserted in pattern
     * @return the formatted string
	 ***********************************/
	private static String format(String pattern, Object [] params){
		try{
			// For pattern "{0} of {1}" with params {3, 5} the result is "3 of 5".
			return MessageFormat.format(pattern, params);
		}catch(IllegalArgumentException e){
			Trace.error("Couldn't format the string: "+pattern);
			Trace.error(e);
			// A rejected pattern yields an empty string rather than the key, so callers cannot
			// tell it apart from an empty resource.
			return "";
		}

	}
	


}
