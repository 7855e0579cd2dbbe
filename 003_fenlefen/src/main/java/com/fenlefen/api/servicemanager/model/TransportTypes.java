/*
 * Wraps the transport types as one JAXB root element. addTransportType appends to the current
 * collection, and setTransportTypes stores the given collection itself, so later additions go into
 * that object.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"transportTypes"})
public class TransportTypes {

	@XmlElement
	private Collection<TransportType> transportTypes = new ArrayList<TransportType>();

	public Collection<TransportType> getTransportTypes() {
		return transportTypes;
	}

	public void setTransportTypes(Collection<TransportType> transportTypes) {
		this.transportTypes = transportTypes;
	}

	public void addTransportType(TransportType tt) {
		transportTypes.add(tt);
	}
}
