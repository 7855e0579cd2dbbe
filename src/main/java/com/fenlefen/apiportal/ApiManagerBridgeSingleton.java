package com.fenlefen.apiportal;

import com.fenlefen.common.apiserver.ApiManagerBridge;

/**
 * The bridge to an API manager. No API manager comes with this program, so there is no bridge:
 * callers see it as not installed.
 */
public class ApiManagerBridgeSingleton {

	private ApiManagerBridgeSingleton() {
	}

	/** @return the bridge, or null when no API manager is installed */
	public static ApiManagerBridge getInstance() {
		return null;
	}

	public static boolean isApiManagerInstalled() {
		return getInstance() != null;
	}
}
