/*
 * Reads a string as a boolean: true, yes, y, on, + or 1 in any letter case give true, and every
 * other value gives false.
 */
package com.fenlefen.dwe;

public abstract class Util
{
	public static boolean trueString(String test)
	{
		if (test.equalsIgnoreCase("true") 
		|| test.equalsIgnoreCase("yes") 
		|| test.equalsIgnoreCase("y") 
		|| test.equalsIgnoreCase("on") 
		|| test.equalsIgnoreCase("+")
		|| test.equalsIgnoreCase("1")) return true;
		return false;
	}
}
