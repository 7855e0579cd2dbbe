/*
 * Checked exception that collects one or more code-and-message errors.
 */
package com.fenlefen.ama.rest.bean;

import java.util.ArrayList;
import java.util.List;

public class RestErrorException extends Exception {
    
    public RestErrorException(int code, String message) {
        addError(code, message);
    }
    
    public RestErrorException(List<RestErrorElement> errors) {
        this.errors.addAll(errors);
    }
    
    /**
     * Returns the exception itself, so further errors can be chained before it is thrown.
     */
    public RestErrorException addError(int code, String message) {
        addError(new RestErrorElement(code, message));
        return this;
    }
    
    public RestErrorException addError(final RestErrorElement restErrorElement) {
        errors.add(restErrorElement);
        return this;
    }
    
    /**
     * Set up before any constructor body runs, so the constructors can add to it.
     */
    private final List<RestErrorElement> errors = new ArrayList<>();

    public List<RestErrorElement> getErrors() {
        return errors;
    }
    
}
