/*
 * Wraps a collection of queue destinations as one serializable root object. With Jackson XML it is
 * written as a "queues" element with one "queue" child per entry, and JAXB binds the field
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
public final class QueuesContainer {
    
    public QueuesContainer() {
    }
    
    public QueuesContainer(Collection<DestinationInfo> queues) {
        this();
        this.queues = queues;
    }

    @JacksonXmlElementWrapper(localName = "queues")
    @JacksonXmlProperty(localName = "queue")
    private Collection<DestinationInfo> queues;

    public Collection<DestinationInfo> getQueues() {
        return queues;
    }

    public void setQueues(Collection<DestinationInfo> queues) {
        this.queues = queues;
    }
    
}
