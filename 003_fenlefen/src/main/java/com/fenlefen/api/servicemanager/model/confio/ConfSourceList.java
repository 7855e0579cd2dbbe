/*
 * Holds a collection of Group objects, bound to XML through the field itself because the getter
 * and setter are both marked transient.
 */
package com.fenlefen.api.servicemanager.model.confio;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class ConfSourceList {
    @XmlElement
    private Collection <Group> groups;
    
    @XmlTransient
    public Collection <Group> getGroups() {
        return groups;
    }
    @XmlTransient
    public void setGateways(Collection <Group> groups) {
        this.groups = groups;
    }
    
    /**
     * The collection is created on the first add, so getGroups returns null until a group has been
     * added.
     */
    public void addGroup(Group group){
    	if(null== groups){
    		groups = new ArrayList<Group>();
    	}
    	groups.add(group);
    }
    
}
