/*
 * The answer of a REST operation that returns no data, serialised as a status element; it has the
 * same fields as the error bean but a different root element name, which is what sets the two
 * apart.
 */
package com.fenlefen.ama.rest.bean;

import com.fenlefen.api.annotations.md.Summary;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Answer of an operation that returns no data: a status code and its text.
 */
@Summary("Operation status")
@XmlRootElement(name = "status")
public final class RestStatusContainer {

    public RestStatusContainer() {
    }

    public RestStatusContainer(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Summary("Status code")
    private int code;
    @Summary("Status message")
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
