/*
 * Carries a collection of edit URIs and a ConfSourceList of deploy targets, both bound by JAXB
 * through their fields.
 */
package com.fenlefen.api.servicemanager.model;

import com.fenlefen.api.servicemanager.model.confio.ConfSourceList;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class EditURLList {
	
	@XmlElement
	private Collection<ServiceManagerURI> editURIs;
	@XmlElement
	private ConfSourceList deployTargets;
	
	/**
	 * Default constructor for JAXB
	 */
	public EditURLList() {
	}
	
	@XmlTransient
	public Collection<ServiceManagerURI> getEditURIs() {
		return editURIs;
	}

	public ConfSourceList getDeployTargets() {
		return deployTargets;
	}

	@XmlTransient
	public void setEditURIs(Collection<ServiceManagerURI> editURIs) {
		this.editURIs = editURIs;
	}
	
	/**
	 * 
	 * @param uri the edit URI to add.
	 */
	public void addEditURI(ServiceManagerURI uri) {
		// editURIs stays null until the first addEditURI or setEditURIs.
		if(null == editURIs) {
			editURIs = new ArrayList<ServiceManagerURI>();
		}
		editURIs.add(uri);
	}

	public void addConfSourceList(ConfSourceList targets) {
		// Replaces any earlier deploy targets rather than merging with them.
		this.deployTargets = targets;
	}
	
}
