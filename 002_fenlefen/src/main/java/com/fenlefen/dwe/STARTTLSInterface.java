/*
 * STARTTLS interface type with no members of its own; all behaviour comes from
 * NegotiableSSLInterface.
 */
package com.fenlefen.dwe;

public class STARTTLSInterface extends NegotiableSSLInterface { }
