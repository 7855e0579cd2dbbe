/*
 * Makes IDs from random UUIDs with the hyphens removed, leaving 32 hex characters.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.UUID;

public class IDGenerator {
	
	static String generate() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

}
