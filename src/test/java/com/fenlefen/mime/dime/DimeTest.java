/*
 * Writes two bodies through DimeOutputStream into a byte array. It then parses those bytes as
 * application/dime and checks that each record comes back as a part. Each part is found by its
 * Content-Id and typed by its content type. The native library is loaded before any body is built.
 */
package com.fenlefen.mime.dime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.CompoundBody;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.XMLBody;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * DIME messages: records written by the DIME writer come back as parts of their types.
 */
public class DimeTest {

    /**
     * Same as the MIME test helper, with an optional Content-Id. The records are looked up by that
     * id after parsing; the parsed DIME message itself gets none.
     */
    static Body body(String contentType, String id, byte[] content) {
        HeaderSet h = new HeaderSet();
        h.setHeader("Content-Type", contentType);
        if (id != null)
            h.setHeader("Content-Id", id);
        return Body.create(h, (ContentType) h.getParsed(ContentType.parser), new ByteArrayContentSource(content));
    }

    @Test
    public void recordsComeBackAsTypedParts() throws Exception {
        System.loadLibrary("NetService");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DimeOutputStream dime = new DimeOutputStream(bytes);
        dime.writeBody(body("text/xml", "env", "<e/>".getBytes(StandardCharsets.UTF_8)), false);
        dime.writeBody(body("application/octet-stream", "att", "abcde".getBytes(StandardCharsets.UTF_8)), true);

        // The bytes written by the two writeBody calls are parsed again as one application/dime
        // body.
        CompoundBody parsed = (CompoundBody) body("application/dime", null, bytes.toByteArray());
        parsed.getParts();
        assertEquals(2, parsed.getPartsCount());
        assertTrue(parsed.getPart("env") instanceof XMLBody);
        ByteArrayOutputStream att = new ByteArrayOutputStream();
        // Writing the octet-stream record with flags 0 gives back its five bytes unchanged.
        parsed.getPart("att").write(att, 0);
        assertEquals("abcde", att.toString(StandardCharsets.UTF_8));
    }
}
