/*
 * Wraps an input stream and passes each chunk it reads to the correlation ID's event log, tagged
 * with the leg and "received". Every read form funnels into the array-range read, so single-byte
 * reads are logged as one-byte chunks and end of stream logs nothing.
 */
package com.fenlefen.dwe;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TMRecordingInputStream extends FilterInputStream {
    private final CorrelationID id;

    private final Leg leg;

    public TMRecordingInputStream(InputStream in, CorrelationID id, Leg leg) throws IOException {
        super(in);
        this.id = id;
        this.leg = leg;
    }

    public int read(byte[] data, int offset, int len) throws IOException {
        int rc = super.read(data, offset, len);
        if (rc != -1) {
            id.eventLog(leg, "received", data, offset, rc);
        }
        return(rc);
    }

    public int read(byte[] data) throws IOException {
        return(read(data, 0, data.length));
    }

    private byte[] onebyte;

    public int read() throws IOException {
        if (onebyte == null) {
            onebyte = new byte[1];
        }
        // Maps the signed byte to 0..255, e.g. -1 becomes (-1+256)%256 = 255.
        return(read(onebyte) != -1 ? (onebyte[0]+256)%256 : -1);
    }

}
