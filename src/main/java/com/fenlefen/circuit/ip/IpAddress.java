package com.fenlefen.circuit.ip;

/**
 * IPv4 addresses written as dotted quads.
 */
public class IpAddress {

    private IpAddress() {
    }

    /**
     * "192.168.0.1" gives the four bytes as a big-endian int (0xC0A80001).
     *
     * @throws NumberFormatException when the text is not four numbers 0-255 joined by dots
     */
    public static int splitString(String dottedQuad) {
        String[] parts = dottedQuad.trim().split("\\.", -1);
        if (parts.length != 4)
            throw new NumberFormatException("not an IPv4 address: " + dottedQuad);
        int address = 0;
        for (String part : parts) {
            int b = Integer.parseInt(part);
            if (b < 0 || b > 255)
                throw new NumberFormatException("not an IPv4 address: " + dottedQuad);
            address = (address << 8) | b;
        }
        return address;
    }
}
