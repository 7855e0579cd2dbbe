/*
 * Native module whose class initialisation loads the opsdb native library.
 */
package com.fenlefen.dwe;

public class OPSDb extends NativeModule {
	static {
		System.loadLibrary("opsdb");
	}

}
