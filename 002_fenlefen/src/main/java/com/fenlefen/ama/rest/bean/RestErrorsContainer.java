/*
 * Wraps a list of error elements as one serializable root object, written with Jackson XML as an
 * "errors" element holding one "error" child each. It is built either from an existing list, kept
 * by reference, or from a single code and message.
 */
package com.fenlefen.ama.rest.bean;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement
@XmlSeeAlso(RestErrorElement.class)
@XmlAccessorType(XmlAccessType.FIELD)
public final class RestErrorsContainer {

    public RestErrorsContainer() {
    }
    
    public RestErrorsContainer(List<RestErrorElement> errors) {
        this();
        this.errors = errors;
    }
    
    /**
     * Builds a fresh list sized for one entry, so the container holds exactly this error.
     */
    public RestErrorsContainer(int code, String message) {
        this.errors = new ArrayList<>(1);
        this.errors.add(new RestErrorElement(code, message));
    }

    @JacksonXmlElementWrapper(localName = "errors")
    @JacksonXmlProperty(localName = "error")
    private List<RestErrorElement> errors;

    public List<RestErrorElement> getErrors() {
        return errors;
    }
    
    public void setErrors(List<RestErrorElement> errors) {
        this.errors = errors;
    }
    
}
