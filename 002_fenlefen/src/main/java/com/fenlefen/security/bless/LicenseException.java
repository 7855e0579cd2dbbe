package com.fenlefen.security.bless;

/**
 * This class represents an exception that occurred while attempting
 * to read the license file. 
 */
public class LicenseException extends java.lang.Exception {
    /**
     * Creates an exception with no detail message, so getMessage returns null.
     */
    public LicenseException() {
    }
    
    /**
     * Creates a new instance of <code>LicenseException</code> with the specified detail message.
     */
    public LicenseException(String msg) {
        super(msg);
    }
}
