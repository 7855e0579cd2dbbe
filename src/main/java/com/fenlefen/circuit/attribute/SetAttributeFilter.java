/*
 * The filter's two settings are read once when it is configured, and each message run evaluates
 * the value template against that message and stores the text, so the processor either passes or
 * aborts and never fails.
 */
package com.fenlefen.circuit.attribute;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import javax.el.ELException;

/**
 * A filter that sets the message attribute messageAttribute to attributeValue, whose ${...}
 * expressions are evaluated against the message.
 */
public class SetAttributeFilter extends Filter {

    String messageAttribute;
    Selector<String> attributeValue;

    @Override
    public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
        super.configure(ctx, entity);
        messageAttribute = entity.getStringValue("messageAttribute");
        // The template is parsed once here, and that parsed selector is then shared by every
        // message the processor handles.
        attributeValue = new Selector<String>(entity.getStringValue("attributeValue"), String.class);
    }

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass() {
        return Processor.class;
    }

    public static class Processor extends MessageProcessor {
        @Override
        public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
            SetAttributeFilter f = (SetAttributeFilter) getFilter();
            try {
                // put writes to the message's newest scope, so a value of the same name in an
                // older scope stays there but is hidden from get.
                m.put(f.messageAttribute, f.attributeValue.substitute(m));
            } catch (ELException e) {
                // An evaluation error aborts rather than fails, so the engine records
                // circuit.exception and runs the fault handler or last-chance handler.
                throw new CircuitAbortException("cannot evaluate " + f.attributeValue + " for " + f.messageAttribute, e);
            }
            return true;
        }
    }
}
