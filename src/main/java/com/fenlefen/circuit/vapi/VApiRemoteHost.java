package com.fenlefen.circuit.vapi;

/**
 * The connection settings of one remote host: its id, host name and port.
 */
public class VApiRemoteHost {
    public String id;
    public String name;
    public int port;
}
