/*
 * A JAXB wrapper around a collection of services. The list starts empty, so addReference works at
 * once, but setReferences swaps in whatever collection it is given, and a null one makes
 * addReference throw.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { 
		"references"
		})
public class ServiceTemplateReferences {
	
	public ServiceTemplateReferences ()
	{
		references = new ArrayList<Service>();
	}

	public Collection<Service> getReferences() {
		return this.references;
	}

	public void setReferences( Collection<Service> references) {
		this.references = references;
	}

	public void addReference( Service reference ) {
		references.add( reference );
	}

	@XmlElement private Collection<Service> references;
}
