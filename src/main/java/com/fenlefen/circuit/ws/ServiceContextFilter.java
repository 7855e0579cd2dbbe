/*
 * configure turns the entity's text fields into selectors once. getMessageProcessorClass then
 * names the nested Processor, which reads them back from its filter on each message. So configure
 * must run before any message is processed. For every message the processor sets "service.name".
 * Only when the message carries a MessageMetrics under "statistics" does it also append a
 * ServiceCallSubEvent and map the service to its client.
 */
package com.fenlefen.circuit.ws;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.statistics.MessageMetrics;
import com.fenlefen.statistics.ServiceCallSubEvent;

/**
 * A filter that names the service the message is for: "service.name" is set to serviceName
 * (${...} evaluated against the message), and the message's metrics record a call of that
 * service by the client named in the attribute clientAttributeName (monitored when metricsMask
 * is not 0).
 */
public class ServiceContextFilter extends Filter {

    @SuppressWarnings("rawtypes")
    protected Selector serviceName;
    protected String clientAttributeName;
    @SuppressWarnings("rawtypes")
    protected Selector metricsMask;
    @SuppressWarnings("rawtypes")
    protected Selector compositeContext;

    @Override
    public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
        super.configure(ctx, entity);
        // Selectors keep the configured expression, and substitute resolves it against each
        // message, so the service name can differ from message to message.
        serviceName = new Selector<String>(entity.getStringValue("serviceName"), String.class);
        clientAttributeName = entity.getStringValue("clientAttributeName");
        // The mask is resolved to an Integer per message; only its zero or non-zero value is used
        // below.
        metricsMask = new Selector<Integer>(entity.getStringValue("metricsMask"), Integer.class);
        compositeContext = new Selector<Boolean>(entity.getStringValue("compositeContext"), Boolean.class);
    }

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass() {
        return Processor.class;
    }

    public static class Processor extends MessageProcessor {
        @Override
        public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
            // The cast holds for subclasses too: WSFilter's Processor runs this code on a
            // WSFilter, which extends this class.
            ServiceContextFilter f = (ServiceContextFilter) getFilter();
            String service = (String) f.serviceName.substitute(m);
            m.put("service.name", service);
            // Without metrics on the message, only service.name is set and nothing is recorded.
            MessageMetrics mm = (MessageMetrics) m.get("statistics");
            if (mm != null) {
                ServiceCallSubEvent call = new ServiceCallSubEvent();
                call.service = service;
                call.serviceStartTime = System.currentTimeMillis();
                Integer mask = (Integer) f.metricsMask.substitute(m);
                // A mask that resolves to null counts as not monitored; for example, 0 disables
                // monitoring and 4 enables it.
                call.monitoringEnabled = mask != null && mask.intValue() != 0;
                // If no attribute name is configured, or the attribute is absent, the client is
                // null; the event is still added but serviceSubjects is left unchanged.
                Object client = (f.clientAttributeName != null) ? m.get(f.clientAttributeName) : null;
                call.client = (client != null) ? client.toString() : null;
                mm.serviceCallSubEvents.add(call);
                if (call.client != null)
                    mm.serviceSubjects.put(service, call.client);
            }
            // The filter passes in every case.
            return true;
        }
    }
}
