/*
 * Turns any fault into a fixed plain-text 500 response.
 */
package com.fenlefen.circuit.faulthandlers;

import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.nio.charset.StandardCharsets;

/**
 * Fault handler of last resort: answers the message with a plain-text 500 Internal Server Error.
 */
public class GenericFaultProcessor extends AbstractFaultProcessor {

    private static final String TEXT = "Internal Server Error";

    @Override
    public boolean invoke(Circuit c, Message m) {
        m.put("http.response.status", 500);
        m.put("http.response.info", TEXT);
        // Replaces whatever body the message had with the UTF-8 bytes of the same text used as the
        // status phrase, and the method always returns true.
        m.put("content.body", Body.create(new HeaderSet(), Body.CT_TEXT_PLAIN,
            new ByteArrayContentSource(TEXT.getBytes(StandardCharsets.UTF_8))));
        return true;
    }
}
