package com.fenlefen.circuit.ip;

/**
 * Conversions of raw IP addresses.
 */
public class IpProcessor {

    private IpProcessor() {
    }

    /**
     * The first four bytes of the address as a big-endian int.
     */
    public static int byteArrayToInt(byte[] address) {
        int value = 0;
        for (int i = 0; i < 4; i++)
            value = (value << 8) | (address[i] & 0xff);
        return value;
    }
}
