package com.fenlefen.circuit.contentfiltering;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;

import java.util.Collection;
import java.util.Collections;

/**
 * Passes when the content type of the message body is one of the allowed types; "*" matches
 * any main type or subtype. A message without a body fails.
 */
public class MatchMimeMessageProcessor extends MessageProcessor {

    private Collection<? extends ContentType> allowed = Collections.emptyList();

    public MatchMimeMessageProcessor() {
    }

    public MatchMimeMessageProcessor(Collection<? extends ContentType> allowed) {
        this.allowed = allowed;
    }

    protected Collection<? extends ContentType> getAllowedTypes() {
        return allowed;
    }

    @Override
    public boolean invoke(Circuit c, Message m) {
        Body body = (Body) m.get("content.body");
        ContentType ct = (body != null) ? body.getContentType() : null;
        if (ct == null)
            return false;
        for (ContentType t : getAllowedTypes()) {
            if (matches(t.getMainType(), ct.getMainType()) && matches(t.getSubType(), ct.getSubType()))
                return true;
        }
        return false;
    }

    private static boolean matches(String pattern, String value) {
        return pattern.equals("*") || pattern.equalsIgnoreCase(value);
    }
}
