/*
 * Wraps a list of consumer descriptions so it serializes as one root object. With Jackson XML, the
 * list becomes a "consumers" element holding one "consumer" element per entry. JAXB binds the
 * field directly and is told about ConsumerInfo. The list-taking constructor and the setter keep
 * the caller's list by reference.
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
@XmlSeeAlso(ConsumerInfo.class)
@XmlAccessorType(XmlAccessType.FIELD)
public final class ConsumersContainer {
    
    public ConsumersContainer() {
    }
    
    public ConsumersContainer(List<ConsumerInfo> consumers) {
        this();
        this.consumers = consumers;
    }

    @JacksonXmlElementWrapper(localName = "consumers")
    @JacksonXmlProperty(localName = "consumer")
    private List<ConsumerInfo> consumers;
    
    public List<ConsumerInfo> getConsumers() {
        return consumers;
    }
    
    public void setConsumers(List<ConsumerInfo> consumers) {
        this.consumers = consumers;
    }

}
