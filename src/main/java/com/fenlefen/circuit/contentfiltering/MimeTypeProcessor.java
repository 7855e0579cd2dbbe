package com.fenlefen.circuit.contentfiltering;

import com.fenlefen.mime.ContentType;

import java.util.Collection;

/**
 * Passes when the body's content type is one its MimeTypeFilter allows.
 */
public class MimeTypeProcessor extends MatchMimeMessageProcessor {

    @Override
    protected Collection<? extends ContentType> getAllowedTypes() {
        return ((MimeTypeFilter) getFilter()).types;
    }
}
