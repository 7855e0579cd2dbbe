/*
 * Wraps a collection of topic destinations as one serializable root object. With Jackson XML it is
 * written as a "topics" element with one "topic" child per entry, and JAXB binds the field
 * directly and knows DestinationInfo. The constructor and the setter keep the caller's collection
 * by reference.
 */
package com.fenlefen.ama.rest.bean;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.Collection;

@XmlRootElement
@XmlSeeAlso(DestinationInfo.class)
@XmlAccessorType(XmlAccessType.FIELD)
public final class TopicsContainer {
    
    public TopicsContainer() {
    }
    
    public TopicsContainer(Collection<DestinationInfo> topics) {
        this();
        this.topics = topics;
    }

    @JacksonXmlElementWrapper(localName = "topics")
    @JacksonXmlProperty(localName = "topic")
    private Collection<DestinationInfo> topics;

    public Collection<DestinationInfo> getTopics() {
        return topics;
    }

    public void setTopics(Collection<DestinationInfo> topics) {
        this.topics = topics;
    }
    
}
