package com.fenlefen.kps;

import java.util.Map;

/*
 * This class processes data that gets saved in a table before returning it to
 * the PCG. For example, with a secrets table would use one of these to automatically
 * encrypt passwords before writing them to disk.
 */
public interface ObjectProcessor {

	/*
	 * Called once at start up.
	 * @param environment The table's configuration
	 */
	public void init(Map<String, Object> environment, Context context);

	/*
	 * Inspect or modify data before creating the object.
	 * Throw an exception for records that are invalid.
	 */
	public void preCreate(Type t, Map<String, Object> o);

	/*
	 * Called after an object is read from disk but before it is send to PCG.
	 */
	public void postRead(Type t, Map<String, Object> o);

	/*
	 * Called just before an object is updated to disk.
	 */
	public void preUpdate(Type t, Map<String,Object> o);
}
