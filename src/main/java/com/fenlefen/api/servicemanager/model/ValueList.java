package com.fenlefen.api.servicemanager.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The values of a tag, as sent in a request body.
 */
@XmlRootElement
public class ValueList {
    @XmlElement
    private List<String> values;

    public List<String> getValues() {
        return values;
    }
}
