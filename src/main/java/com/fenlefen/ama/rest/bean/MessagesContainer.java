/*
 * Wraps a list of message beans so that one REST answer can carry them all; JAXB reads the field
 * directly, and Jackson's XML annotations name the wrapper and each item.
 */
package com.fenlefen.ama.rest.bean;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

/**
 * Serialises as <messages><message>…</message></messages>.
 */
@XmlRootElement
@XmlSeeAlso(MessageInfo.class)
@XmlAccessorType(XmlAccessType.FIELD)
public final class MessagesContainer {

    public MessagesContainer() {
    }

    public MessagesContainer(List<MessageInfo> messages) {
        this();
        this.messages = messages;
    }

    /**
     * Without these names Jackson would write the entries under the field's name; the list is kept
     * as passed in, not copied.
     */
    @JacksonXmlElementWrapper(localName = "messages")
    @JacksonXmlProperty(localName = "message")
    private List<MessageInfo> messages;

    public List<MessageInfo> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageInfo> messages) {
        this.messages = messages;
    }
}
