package com.fenlefen.circuit.net;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

/**
 * A filter that sends the message to the URL of its field "url" (${...} evaluated against the
 * message) and takes the response into the message.
 */
public class ConnectToURLFilter extends Filter {

    Selector<String> url;

    @Override
    public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
        super.configure(ctx, entity);
        url = new Selector<String>(entity.getStringValue("url"), String.class);
    }

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass() {
        return ConnectionProcessor.class;
    }
}
