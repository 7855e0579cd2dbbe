/*
 * Represents a named tag with a list of string values, written by JAXB with the name, the values
 * and the two tag links in that order. Taggable.addTag calls setTaggable before storing a tag, and
 * that call gives the tag its update and delete links.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"name", "values", "updateUri", "deleteUri"})
public class Tag {
    @XmlElement
    private String name;
    @XmlElement
    private List<String> values;
    @XmlElement
    private ServiceManagerURI updateUri;
    @XmlElement
    private ServiceManagerURI deleteUri;

    // Leaves every field null; JAXB needs a no-argument constructor for unmarshalling.
    public Tag() {
    }

    public Tag(String name, List<String> values) {
        this.name = name;
        // The list is kept as passed, not copied, so later changes the caller makes to it show in
        // the tag.
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public ServiceManagerURI getUpdateUri() {
        return updateUri;
    }

    public void setUpdateUri(ServiceManagerURI updateUri) {
        this.updateUri = updateUri;
    }

    public ServiceManagerURI getDeleteUri() {
        return deleteUri;
    }

    public void setDeleteUri(ServiceManagerURI deleteUri) {
        this.deleteUri = deleteUri;
    }

    // Both URIs point at the same tag path and differ only in the HTTP method. The tag name is
    // encoded, so "my tag" becomes "my%20tag". The name must be set before calling this.
    public void setTaggable(Taggable svc) {
        setDeleteUri(new ServiceManagerURI("tagDeleteUri", svc.getResourceRoot() + "/" + UTF8Codec.encode(svc.getId()) + "/tags/" + UTF8Codec.encode(getName()), "DELETE"));
        setUpdateUri(new ServiceManagerURI("tagUpdateUri", svc.getResourceRoot() + "/" + UTF8Codec.encode(svc.getId()) + "/tags/" + UTF8Codec.encode(getName()), "PUT"));
    }

}
