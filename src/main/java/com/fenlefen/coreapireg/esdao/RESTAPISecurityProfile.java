/*
 * Holds a security profile's key, name and description, fixed at construction. The device list
 * stays null until setDevices stores the given list itself.
 */
package com.fenlefen.coreapireg.esdao;

import com.fenlefen.es.ESPK;

import java.util.List;

/**
 * A named REST API security profile with its devices.
 */
public class RESTAPISecurityProfile {
	private final ESPK pk;
	private final String name;
	private final String description;
	private List<RESTAPISecurityDevice> devices;

	public RESTAPISecurityProfile(ESPK pk, String name, String description) {
		this.pk = pk;
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDevices(List<RESTAPISecurityDevice> devices) {
		this.devices = devices;
	}
}
