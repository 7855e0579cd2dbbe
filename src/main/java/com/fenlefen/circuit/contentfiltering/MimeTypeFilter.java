/*
 * Collects the content types this filter allows when it is configured, one from each MimeType
 * child entity, and leaves the matching to MimeTypeProcessor, which reads the package-private
 * types list through getFilter(). Matching itself compares only the main type and subtype, with
 * "*" as a wildcard.
 */
package com.fenlefen.circuit.contentfiltering;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.ContentType;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter that checks the content type of the message body against the types of its MimeType
 * children (field mimeType, e.g. "application/json" or "text/*").
 */
public class MimeTypeFilter extends Filter {

    final List<ContentType> types = new ArrayList<ContentType>();

    @Override
    public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
        super.configure(ctx, entity);
        // Emptied first so that configuring the filter again replaces the allowed types instead of
        // adding to them.
        types.clear();
        EntityStore store = ctx.getStore();
        for (ESPK pk : store.listChildren(entity.getPK(), store.getTypeForName("MimeType"))) {
            String type = store.getEntity(pk).getStringValue("mimeType");
            // Any parameters after ';' are cut off and the rest trimmed, so "text/xml;
            // charset=utf-8" is stored as "text/xml".
            int params = type.indexOf(';');
            types.add(new ContentType(ContentType.Authority.MIME, (params < 0 ? type : type.substring(0, params)).trim()));
        }
    }

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass() {
        return MimeTypeProcessor.class;
    }
}
