/*
 * Checks the MIME body model end to end. One helper builds a Body from a Content-Type header and
 * raw bytes, and another writes a body back to bytes. The tests parse multipart, form, zip and
 * text bodies, change them, write them and parse the written bytes again. Body.create picks the
 * body class from the parsed content type, so the casts and instance checks pin that mapping.
 */
package com.fenlefen.mime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.dwe.InputStreamContentSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MIME bodies as the transports hand them on: a body is made from its headers by Body.create,
 * parsed lazily into the body kind of its content type, changed and written back.
 */
public class MimeBodyTest {

    @BeforeAll
    public static void nativeHost() {
        // content buffers live in the host; the program's Service loads this library first
        System.loadLibrary("NetService");
    }

    /**
     * The header is parsed once through ContentType.parser, and the result goes to Body.create
     * together with the bytes. No Content-Transfer-Encoding header is set, so the bytes are taken
     * as they are.
     */
    static Body body(String contentType, byte[] content) {
        HeaderSet h = new HeaderSet();
        h.setHeader("Content-Type", contentType);
        return Body.create(h, (ContentType) h.getParsed(ContentType.parser), new ByteArrayContentSource(content));
    }

    /**
     * With flags 0, the content goes out in its Content-Transfer-Encoding; the 7bit test shows its
     * line breaks rewritten. WRITE_NO_CTE, used elsewhere, gives the decoded bytes instead.
     */
    static byte[] write(Body b) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        b.write(os, 0);
        return os.toByteArray();
    }

    @Test
    public void blankLineAloneEndsAnEmptyHeaderBlock() throws Exception {
        // a mail without any content header reaches the POP3 transport as just the blank line
        ByteArrayInputStream in = new ByteArrayInputStream("\r\norder".getBytes(StandardCharsets.US_ASCII));
        HeaderSet h = new HeaderSet();
        // parseMIME stops right after the blank line. The next byte read is therefore 'o', the
        // first byte of the content, and no header has been set.
        h.parseMIME(in);
        assertEquals('o', in.read());
        assertEquals(null, h.getHeader("Content-Type"));
    }

    @Test
    public void multipartPartsParseChangeAndWriteBack() throws Exception {
        // A preamble is followed by four parts of different content types. The last part is base64
        // split over two lines.
        String message = "preamble\r\n--b1\r\nContent-Type: text/xml\r\n\r\n<a><b>1</b></a>\r\n"
                + "--b1\r\nContent-Type: application/json\r\n\r\n{\"x\":[1,2]}\r\n"
                + "--b1\r\nContent-Type: application/x-www-form-urlencoded\r\n\r\nk=v+w&z=%41&k=2\r\n"
                + "--b1\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n\r\naGVs\r\nbG8=\r\n"
                + "--b1--\r\n";
        // The part classes follow the content types: text/xml gives XMLBody, application/json
        // gives JSONBody, form-urlencoded gives FormURLEncodedBody and octet-stream gives RawBody.
        CompoundBody mp = (CompoundBody) body("multipart/related; boundary=b1", message.getBytes(StandardCharsets.ISO_8859_1));
        Iterator<Body> parts = mp.getParts().iterator();
        XMLBody xml = assertInstanceOf(XMLBody.class, parts.next());
        JSONBody json = assertInstanceOf(JSONBody.class, parts.next());
        FormURLEncodedBody form = assertInstanceOf(FormURLEncodedBody.class, parts.next());
        Body raw = assertInstanceOf(RawBody.class, parts.next());

        // This change is made on the parsed DOM. It must survive write(mp), and the reparse checks
        // it at the attribute assertion below.
        xml.getDocument().getDocumentElement().setAttribute("z", "9");
        assertEquals(2, json.getJsonNode().get("x").get(1).asInt());
        // Form values are URL-decoded: "v+w" becomes "v w" and "%41" becomes "A". The repeated key
        // k keeps both of its values, in order.
        assertEquals(Arrays.asList("v w", "2"), form.getParameters().getHeaderValues("k"));
        assertEquals("A", form.getParameters().get("z"));
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        // WRITE_NO_CTE undoes the base64 transfer encoding, so the two base64 lines come out as
        // the five bytes asserted.
        raw.write(decoded, Body.WRITE_NO_CTE);
        assertEquals("hello", decoded.toString(StandardCharsets.ISO_8859_1));

        // binary content bound for a 7-bit transport gets base64, and the parts after it still follow
        CompoundBody again = (CompoundBody) body("multipart/related; boundary=b1", write(mp));
        Iterator<Body> it = again.getParts().iterator();
        assertEquals(4, again.getPartsCount());
        assertEquals("9", ((XMLBody) it.next()).getDocument().getDocumentElement().getAttribute("z"));
        it.next();
        it.next();
        // Bytes 0, 0xff, LF and CR are not plain 7-bit text. sevenbit is called after the part is
        // already in the compound body, and the check on the reparsed part shows base64 was
        // chosen.
        Body binary = body("application/octet-stream", new byte[] { 0, (byte) 0xff, 10, 13 });
        again.replacePart(it.next(), binary);
        binary.sevenbit();
        again.addPart(body("text/plain", "last".getBytes(StandardCharsets.ISO_8859_1)));
        // Reparsed parts are collected by position. Index 3 is the replaced binary part and index
        // 4 is the added text part.
        Body[] third = new Body[6];
        Iterator<Body> reparsed = ((CompoundBody) body("multipart/mixed; boundary=b1", write(again))).getParts().iterator();
        for (int i = 0; reparsed.hasNext(); i++)
            third[i] = reparsed.next();
        assertEquals("base64", third[3].getHeaders().getHeader("Content-Transfer-Encoding"));
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        third[3].write(bin, Body.WRITE_NO_CTE);
        assertArrayEquals(new byte[] { 0, (byte) 0xff, 10, 13 }, bin.toByteArray());
        assertEquals("last", new String(write(third[4]), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void lengthOfAStreamAlreadyHandedOutIsAnIOError() throws Exception {
        // a transport's stream, read once by a body that may invalidate its source, is gone from it
        ContentSource source = new InputStreamContentSource(new ByteArrayInputStream("order".getBytes(StandardCharsets.US_ASCII)));
        source.getInputStream().close();
        assertThrows(IOException.class, source::getLength);
    }

    @Test
    public void sevenBitWriteKeepsEveryLineBreak() throws Exception {
        // Each bare CR counts as a line break. The three CRs in "a\r\rb\r" therefore become three
        // CRLF pairs under 7bit.
        Body text = body("text/plain", "a\r\rb\r".getBytes(StandardCharsets.ISO_8859_1));
        text.getHeaders().setHeader("Content-Transfer-Encoding", "7bit");
        assertEquals("a\r\n\r\nb\r\n", new String(write(text), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void eightBitWriteKeepsByteFF() throws Exception {
        // Under 8bit the byte 0xff passes through unchanged.
        Body text = body("text/plain; charset=iso-8859-1", new byte[] { 'a', (byte) 0xff, 'b' });
        text.getHeaders().setHeader("Content-Transfer-Encoding", "8bit");
        assertArrayEquals(new byte[] { 'a', (byte) 0xff, 'b' }, write(text));
    }

    @Test
    public void formParamsAreReadInTheDeclaredCharset() throws Exception {
        // The charset parameter makes the byte 0xe9 decode as ISO-8859-1, which gives é.
        Body form = body("application/x-www-form-urlencoded; charset=iso-8859-1", new byte[] { 'k', '=', (byte) 0xe9 });
        assertEquals("\u00e9", ((FormURLEncodedBody) form).getParameters().get("k"));
    }

    @Test
    public void formParamsOfAReceivedMessageAreParsed() throws Exception {
        // getParams takes the body from the message's "content.body" entry.
        Message m = new Message(null, this);
        m.put("content.body", body("application/x-www-form-urlencoded", "k=v".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals(Arrays.asList("v"), FormURLEncodedBody.getParams(m).get("k").getStringValuesArray());
    }

    @Test
    public void zipEntriesBecomePartsTypedByExtension() throws Exception {
        ByteArrayOutputStream zb = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zb)) {
            z.putNextEntry(new ZipEntry("data.json"));
            z.write("{\"n\":1}".getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("doc.xml"));
            z.write("<d/>".getBytes(StandardCharsets.UTF_8));
        }
        // Zip entries are looked up by entry name. Each entry's class follows its file extension,
        // and the start part is the XML entry, as asserted.
        CompoundBody zip = (CompoundBody) body("application/zip", zb.toByteArray());
        assertEquals(1, ((JSONBody) zip.getPart("data.json")).getJsonNode().get("n").asInt());
        assertTrue(zip.getPart("doc.xml") instanceof XMLBody);
        assertEquals("doc.xml", zip.getStartPart().getContentId());
    }
}
