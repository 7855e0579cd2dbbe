package com.fenlefen.alert;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A filter that raises an alert from a policy: an alert of its level (1 error, 2 warning,
 * 3 information) whose text is its message, with ${...} evaluated against the message, sent
 * through the AlertManager to the alert systems of its AlertNotification children. It passes when
 * every alert system took the alert.
 */
public class AlertFilter extends Filter {

    int level;
    Selector<String> message;
    List<AlertNotification> notifications = new ArrayList<AlertNotification>();

    @Override
    public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
        super.configure(ctx, entity);
        level = entity.getIntegerValue("level");
        message = new Selector<String>(entity.getStringValue("message"), String.class);
        EntityStore es = ctx.getStore();
        for (ESPK pk : es.listChildren(entity.getPK(), es.getTypeForName("AlertNotification")))
            notifications.add(AlertManager.createNotification(es, es.getEntity(pk)));
    }

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass() {
        return Processor.class;
    }

    public static class Processor extends MessageProcessor {
        @Override
        public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
            AlertFilter f = (AlertFilter) getFilter();
            AlertManager manager = AlertManager.getInstance();
            if (manager == null)
                throw new CircuitAbortException("no alert manager is configured");
            Object client = m.get("http.request.clientaddr");
            String clientIP = client instanceof InetSocketAddress
                    ? ((InetSocketAddress) client).getAddress().getHostAddress() : null;
            AlertEntry entry = new AlertEntry(f.getName(), System.currentTimeMillis(), f.level,
                    m.getIDBase().toString(), f.message.substitute(m), clientIP, c.getName(), f.getName());
            return manager.alertTriggered(m, entry, f.notifications);
        }
    }
}
