package com.fenlefen.circuit.oauth.kps;

/**
 * The OAuth details of a client application, as the client registry keeps them in the KPS.
 */
public class ApplicationDetails {
}
