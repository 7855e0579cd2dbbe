/*
 * A bean of one REST error, serialised as an error element with the status code and text given to
 * it; nothing checks the code against the message.
 */
package com.fenlefen.ama.rest.bean;

import com.fenlefen.api.annotations.md.Summary;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * One error of a REST answer: a status code and its text.
 */
@Summary("Error")
@XmlRootElement(name = "error")
public class RestErrorElement {

    /**
     * For XML and JSON binding, which set code and message afterwards.
     */
    public RestErrorElement() {
    }

    public RestErrorElement(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Summary("Error code")
    private int code;
    @Summary("Error message")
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
