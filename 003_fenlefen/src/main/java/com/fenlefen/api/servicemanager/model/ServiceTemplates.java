/*
 * A JAXB-bound list of service templates with lookups by name and by id. templateExists matches
 * names ignoring case, while getTemplate needs an exact id.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { 
		"serviceTemplates" })
public class ServiceTemplates 
{	
	public ServiceTemplates()
	{
		serviceTemplates =  new ArrayList<ServiceTemplate>();
	}
	
	public Collection<ServiceTemplate> getServiceTemplates() {
		return serviceTemplates;
	}

	public void setServiceTemplates( Collection<ServiceTemplate> templates) {
		this.serviceTemplates = templates;
	}

	public void addTemplate( ServiceTemplate template ) {
		serviceTemplates.add( template );
	}
	
	public boolean templateExists( String name )
	{
		boolean found = false;
		// A null name never matches, because equalsIgnoreCase returns false for null.
		for ( ServiceTemplate t : serviceTemplates )
		{
			if ( t.getName().equalsIgnoreCase( name ) )
			{
				found = true;
				break;
			}
		}
		return found;
	}
	
	public ServiceTemplate getTemplate( String id ) {
		ServiceTemplate found = null;
		// Returns the first template whose id matches exactly, or null when none does.
		for ( ServiceTemplate t : serviceTemplates ) {
			if ( t.getId().equals( id ) )
			{
				found = t;
				break;
			}
		}
		return found;
	}

	
	public void removeTemplate( String id )
	{
		// An unknown id is ignored instead of raising an error.
		ServiceTemplate st = getTemplate( id );
		if ( null != st )
			serviceTemplates.remove( st );
	}

	// Empties the list and returns a snapshot of what it held, so the caller can act on the
	// removed templates.
	public Collection<ServiceTemplate> removeAll() {
		Collection<ServiceTemplate> copy = new ArrayList<ServiceTemplate>( getServiceTemplates() );
		serviceTemplates.clear();
		return copy;
	}
	
	@XmlElement	private Collection<ServiceTemplate> serviceTemplates;
}
