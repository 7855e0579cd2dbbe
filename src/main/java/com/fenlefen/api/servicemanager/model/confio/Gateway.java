package com.fenlefen.api.servicemanager.model.confio;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import javax.xml.bind.annotation.XmlElement;

/**
 * A gateway of the topology as a configuration source or deployment target of a workspace. Its
 * fields (and its subclasses' link fields) are its JSON form.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class Gateway {
    @XmlElement
    private String id;
    @XmlElement
    private String name;
    @XmlElement
    private String groupName;

    protected Gateway(String id, String name, String groupName) {
        this.id = id;
        this.name = name;
        this.groupName = groupName;
    }
}
