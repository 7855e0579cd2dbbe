package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

/**
 * A filter that answers the message with itself: the transport sends the message's headers and
 * body back with the status httpResponseStatus.
 */
public class ReflectFilter extends Filter {

    int httpResponseStatus;

    @Override
    public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
        super.configure(ctx, entity);
        httpResponseStatus = entity.getIntegerValue("httpResponseStatus");
    }

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass() {
        return Processor.class;
    }

    public static class Processor extends MessageProcessor {
        @Override
        public boolean invoke(Circuit c, Message m) {
            m.put("http.response.status", ((ReflectFilter) getFilter()).httpResponseStatus);
            return true;
        }
    }
}
