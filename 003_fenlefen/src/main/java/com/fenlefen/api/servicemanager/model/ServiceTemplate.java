/*
 * A JAXB-bound service template that adds a description, a reference count, a last-modified string
 * and a collection of steps to the name, tags and URIs it inherits from Taggable. Binding happens
 * through the annotated fields, since every getter and setter here is marked transient.
 * getResourceRoot supplies "/servicetemplates", which Step uses to build its own URIs under this
 * template.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { 
		"name",
		"description",
		"serviceReferences",
		"lastModified",
		"tags",
		"steps",
		"getUri",
		"updateUri",
		"deleteUri",
		"cloneUri"
		})
public class ServiceTemplate extends Taggable {
	

	public ServiceTemplate() {
	}
	
	public ServiceTemplate(String name) {
		super(name);
	}

	
	public ServiceTemplate(String name, String description, int serviceReferences, String lastModified) 
	{
		super(name);
		this.description = description;
		this.serviceReferences = serviceReferences;
		this.lastModified = lastModified;
	}
	
	// The steps collection is copied into a new list, so adding or removing steps on the copy
	// leaves the original alone, but both templates share the same Step objects.
	public ServiceTemplate(ServiceTemplate t) {
		super( t );
		description = t.getDescription();
		serviceReferences = t.getServiceReferences();
		lastModified = t.getLastModified();
		if ( null != t.getSteps() )
			steps = new ArrayList<Step>( t.getSteps() );
	}
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlElement	private String description;

	@XmlTransient
	public int getServiceReferences() {
		return serviceReferences;
	}

	@XmlTransient
	public void setServiceReferences(int serviceReferences) {
		this.serviceReferences = serviceReferences;
	}

	@XmlElement
	private int serviceReferences;

	@XmlTransient
	public String getLastModified() {
		return lastModified;
	}

	@XmlTransient
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	@XmlElement
	private String lastModified;


	@XmlTransient
	public Collection<Step> getSteps() 
	{
		return steps;
	}

	@XmlTransient
	public void setSteps( Collection<Step> steps) 
	{
		this.steps = steps;
	}

	@XmlElement private Collection<Step> steps;


	@Override
	protected String getResourceRoot() {
		// With a template id of "t1", Step builds its root as "/servicetemplates/t1/steps".
		return "/servicetemplates";
	}

	@XmlTransient
	protected Step getStep( String stepID ) {
		Step s = null;
		if ( null != steps )
		for( Step step : steps ) {
			if ( step.getId().equals( stepID ) ) {
				s = step;
				break;
			}
		}
		return s;
	}

}
