/*
 * Wraps a list of subscriber descriptions as one serializable root object. With Jackson XML it
 * appears as a "subscribers" element holding one "subscriber" child per entry, and JAXB binds the
 * field directly and knows SubscriberInfo. The constructor and the setter keep the caller's list
 * by reference.
 */
package com.fenlefen.ama.rest.bean;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

@XmlRootElement
@XmlSeeAlso(SubscriberInfo.class)
@XmlAccessorType(XmlAccessType.FIELD)
public class SubscribersContainer {
    
    public SubscribersContainer() {
    }

    public SubscribersContainer(List<SubscriberInfo> subscribers) {
        this();
        this.subscribers = subscribers;
    }
    
    @JacksonXmlElementWrapper(localName = "subscribers")
    @JacksonXmlProperty(localName = "subscriber")
    private List<SubscriberInfo> subscribers;

    public List<SubscriberInfo> getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(List<SubscriberInfo> subscribers) {
        this.subscribers = subscribers;
    }

}
