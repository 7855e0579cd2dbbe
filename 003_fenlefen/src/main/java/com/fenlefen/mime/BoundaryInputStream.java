/*
 * Reads one multipart part at a time from a base stream. read returns bytes up to the next
 * delimiter and then -1, and nextPart steps over the delimiter line to start the next part. Bytes
 * sit in a 4096-byte buffer between the read and write indexes, and boundaryPos marks the start of
 * a found delimiter, or -1. The constructor moves everything before the first delimiter into
 * prologue, and after the closing delimiter the rest goes into epilogue. Callers alternate: read a
 * part to -1, then call nextPart, which throws if unread bytes remain.
 */
package com.fenlefen.mime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class BoundaryInputStream extends InputStream {
    private InputStream base;
    private final byte[] buffer = new byte[4096];
    private int read = 0;
    private int write = 0;
    /**
     * Stays -1 until the delimiter has been located in the buffer.
     */
    private int boundaryPos = -1;
    private final byte[] boundary;
    /**
     * The first delimiter is "--" plus the boundary. Later ones need CRLF before "--", so the CRLF
     * ending a part belongs to the delimiter, not to the part's bytes.
     */
    private char[] boundaryPrologue;
    ByteArrayOutputStream prologue;
    ByteArrayOutputStream epilogue;

    private final static char[] initialBoundaryPrologue = { '-', '-' };
    private final static char[] nextBoundaryPrologue = { '\r', '\n', '-', '-' };
    
    BoundaryInputStream(InputStream base, byte[] boundary) throws IOException {
        this.base = base;
        this.boundary = boundary;

        // The boundary may be at most 2048 bytes, half the buffer.
        if (boundary.length > (buffer.length/2)) {
            throw new Error("MIME boundary too large to support: " + boundary.length + " > " + (buffer.length/2));
        }

        boundaryPrologue = initialBoundaryPrologue;

        // Bytes proven not to start a delimiter are moved into prologue until the first delimiter
        // is found. If the stream ends first, fill throws "EOF before expected boundary".
        do {
            findBoundary(false);
            int avail = available();
            if (avail != 0) {
                if (prologue == null) {
                    prologue = new ByteArrayOutputStream();
                }
                prologue.write(buffer, read, avail);
                read += available();
            }

        } while (boundaryPos == -1);
    }

    public int available() {
        if (boundaryPos != -1) {
            return boundaryPos - read;
        } else {
            // we never return bytes from after the boundary start, but if
            // there are any bytes before the boundary start, then we can always
            // return at least 1.
            int rc = write - read - boundary.length - boundaryPrologue.length + 1;
            if (rc < 0) rc = 0;
            return rc;
        }
    }

    /**
     * The base stream stays open, because every part is read from it.
     */
    public void close() { }

    public boolean markSupported() {
        return false;
    }

    public void reset() throws IOException {
        throw new IOException("not supported");
    }

    public int read() throws IOException {
        if (needData() <= 0)
            return -1;

        return buffer[read++] & 0xff;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    private int fill(int required, String onFault) throws IOException {
        int rc = fill(required);
        if (write - read < required)
            throw new IOException(onFault);
        return rc;
    }
    /**
     * Reads until at least required bytes are buffered or EOF is reached. When the buffer is empty
     * it rewinds to 0, and it compacts to the front only when required bytes would not fit after
     * write. It returns the number of new bytes, which findBoundary uses to rescan only near them.
     */
    private int fill(int required) throws IOException {
        
        int newData = 0;

        while (required > (write - read)) {
            if (write == read) {
                write = 0;
                read = 0;
            } else if (required > (buffer.length - write)) {
                // shift back to start of buffer
                write -= read;
                System.arraycopy(buffer, read, buffer, 0, write);
                read = 0;
            }

            int chunk = buffer.length - write;

            // Each read asks for all the free space, so more than required may arrive.
            int rc = base.read(buffer, write, chunk);

            if (rc == -1)
                break;

            newData += rc;
            write += rc;
        }

        return newData;
    }

    private int needData() throws IOException {
        if (available() == 0) {
            // Once the delimiter is known, no more data belongs to this part.
            if (boundaryPos != -1) {
                return 0;
            }
            findBoundary(false);
        }

        return available();
    }

    public int read(byte b[], int start, int length) throws IOException {
        
        // At the delimiter, -1 is returned without touching the base stream.
        if (read == boundaryPos)
            return -1;
        
        int avail = needData();

        if (avail == 0)
            return -1;

        // At most available() bytes are copied, so delimiter bytes are never handed out.
        length = (avail < length) ? avail : length;

        System.arraycopy(buffer, read, b, start, length);

        read += length;
        return length;
    }

    /**
     * @return true iff another part is possible.
     *
     */

    public boolean nextPart() throws IOException {
        if (available() != 0)
            throw new IOException("residual data after reading previous body");

        // Skips "--" plus the boundary the first time, and "\r\n--" plus the boundary afterwards.
        // read is assumed to sit at boundaryPos.
        read += boundary.length + boundaryPrologue.length;

        boundaryPrologue = nextBoundaryPrologue;

        // Two bytes must follow the boundary: "--" for the closing delimiter, or the start of the
        // line end.
        fill(2, "no line terminator/end marker after boundary");

        boolean moreBodies;
        
        if (buffer[read] == '-' && buffer[read+1] == '-') {
            read += 2;
            moreBodies = false;
        } else {
            moreBodies = true;
        }

        // Spaces and tabs are skipped up to CRLF, and any other byte throws. After the closing
        // "--", reaching EOF without CRLF is accepted; after a normal delimiter it is not.
        for (;;) {
            fill(2);
            if (!(write - read >= 2)) {
                if (moreBodies) {
                    throw new IOException("no line terminator after boundary");
                }
                break;
            }
            if (buffer[read] == '\r' &&
                buffer[read+1] == '\n') {
                read += 2;
                break;
            } else if (buffer[read] == '\t' ||
                       buffer[read] == ' ') {
                // folding & linear whitespace are ok
                read++;
            } else {
                throw new IOException("malformed boundary line");
            }
        }

        boundaryPos = -1;

        if (!moreBodies) {
            // absorb the end part
            for (;;) {
                fill(1);
                if (read == write)
                    break;
                
                if (epilogue == null) {
                    epilogue = new ByteArrayOutputStream();
                }
                epilogue.write(buffer, read, write - read);
                read = 0;
                write = 0;

            }
        } else {
            // find the next boundary start
            findBoundary(true);
        }

        return moreBodies;
    }


   /**
     * @return true iff the boundary is found.
     *
     */

    private boolean findBoundary(boolean firstScan) throws IOException {
        // Throws when fewer bytes than one full delimiter remain before EOF.
        int newData = fill(boundary.length + boundaryPrologue.length, "EOF before expected boundary");

        int scan;
        if (firstScan)
            scan = read;
        else {
            // Only positions that can include new bytes are rescanned. Example: delimiter 14,
            // write 100, newData 30 gives 56, and earlier positions were checked before.
            scan = write - newData - boundary.length - boundaryPrologue.length;

            if (scan < read)
                scan = read;
        }

        // The prefix is matched first and then the boundary. A partial match moves on to the next
        // position. A full match sets boundaryPos and returns true; otherwise it stays -1.
        for ( ;scan <= write - (boundary.length + boundaryPrologue.length); scan++) {
            for (int j = 0; ; j++) {
                if (buffer[scan+j] != boundaryPrologue[j])
                    break;

                if (j == (boundaryPrologue.length-1)) {
                    for (int k = 0; ; k++) {
                        if (buffer[scan+k+boundaryPrologue.length] != boundary[k])
                            break;
                        if (k == (boundary.length - 1)) {
                            boundaryPos = scan;
                            return true;
                        }
                    }
                    
                    break;
                }
            }
        }

        return false;
    }
}
