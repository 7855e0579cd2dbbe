/*
 * A JAXB-bound set of services held in a map keyed by service id. Adding a service whose id is
 * already present replaces the stored one. Readers get fresh lists, so changing them never alters
 * the map.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {
		"services"
		})
public class Services {

	public Services() {
		services = new HashMap <String, Service>();
	}
	public Collection<Service> getServices() {
		return new ArrayList<Service>(services.values());
	}
	public void addService(Service service) {
		services.put( service.getId() , service );
	}

	public Service getServiceByID(String id) {
		return services.get(id);
	}

	
	// Scans every service and compares names ignoring case, so "Orders" and "orders" count as the
	// same name.
	public Service getServiceByName(String name) {
		Service found = null;
		for (Service s : services.values()) {
			if (s.getName().equalsIgnoreCase(name)) {
				found = s;
				break;
			}
		}
		return found;
	}

	public Service removeService(String id) {
		return services.remove(id);
	}

	// Takes a copied list before clearing, so the caller still holds every removed service.
	public Collection<Service> removeAll() {
		Collection<Service> copy = getServices();
		services.clear();
		return copy;
	}

	// Gathers the tag names of all services into a set, so a name used by several services is
	// listed once.
	protected Collection<String> getTagNames() {
		Set<String> tags = new HashSet<String>();

		for (Service s : services.values()) {
			for (Tag t : s.getTags()) {
				tags.add(t.getName());
			}
		}

		return new ArrayList<String>(tags);
	}

	@XmlElement
	private Map <String, Service> services;

}
