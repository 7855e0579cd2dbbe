/*
 * Tests the stream that splits a byte stream at lines of "--" plus a boundary. The constructor
 * reads up to the first delimiter into prologue. Each nextPart call moves to the next part, which
 * is then read to its end. After the closing delimiter, nextPart returns false and the remaining
 * bytes land in epilogue.
 */
package com.fenlefen.mime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BoundaryInputStreamTest {

    private static String readPart(BoundaryInputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Every test stream uses the boundary XyZ. It is encoded in ISO-8859-1, which maps each char
     * to exactly one byte in both directions, so the strings and the bytes compare one to one.
     */
    private static BoundaryInputStream stream(String body) throws IOException {
        return new BoundaryInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)),
                "XyZ".getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void splitsPartsAndKeepsPrologueAndEpilogue() throws IOException {
        // The second delimiter has a space and a tab before its CRLF and is still accepted. The
        // CRLF before each delimiter belongs to the delimiter, so "first" and "second part" come
        // back without it.
        BoundaryInputStream in = stream("pre\r\n--XyZ\r\nfirst\r\n--XyZ \t\r\nsecond part\r\n--XyZ--\r\ntrailer");
        assertEquals("pre\r\n", in.prologue.toString(StandardCharsets.ISO_8859_1));
        assertTrue(in.nextPart());
        assertEquals("first", readPart(in));
        assertTrue(in.nextPart());
        assertEquals("second part", readPart(in));
        assertFalse(in.nextPart());
        assertEquals("trailer", in.epilogue.toString(StandardCharsets.ISO_8859_1));
    }

    @Test
    void rejectsMissingBoundaryAndUnreadParts() throws IOException {
        // The constructor alone throws when no delimiter is found. Text after a delimiter on its
        // line fails only at nextPart. Calling nextPart again while the current part is unread
        // also throws.
        assertThrows(IOException.class, () -> stream("no delimiter here at all"));
        assertThrows(IOException.class, () -> stream("--XyZ junk\r\n").nextPart());
        BoundaryInputStream in = stream("--XyZ\r\nunread\r\n--XyZ--");
        assertTrue(in.nextPart());
        assertThrows(IOException.class, in::nextPart);
    }
}
