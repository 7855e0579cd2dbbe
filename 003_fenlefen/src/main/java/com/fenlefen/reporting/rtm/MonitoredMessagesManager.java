/*
 * Copies selected attributes of completed monitored messages into MetricsManager storage.
 * configure sets which attributes to copy and setEnabled turns copying on or off. While it is
 * enabled, each completed message has every listed attribute with a non-null value recorded under
 * the message's id and reception time, followed by one commit for that message.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.circuit.Message;
import com.fenlefen.reporting.metricsmanagement.MetricsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class MonitoredMessagesManager {

    /**
     * volatile, and configure builds a complete new list before swapping the reference, so a
     * message completing on another thread iterates either the old list or the new one, never a
     * partly filled list.
     */
    private volatile ArrayList<String> attrsToStore = new ArrayList<String>();
    private MetricsManager mManager;
    private boolean enabled;
    
    public MonitoredMessagesManager(MetricsManager mManager) {
        this.mManager = mManager;
    }
    
    public void onMonitoredMessageCompleted(Message m) {
        
        if(enabled) {
            // The message must carry a String id and a Long reception time; a missing reception
            // time fails on unboxing with NullPointerException.
            String mid = (String)m.get("id");
            // All attributes of one message share this timestamp and id.
            long timestamp = (Long)m.get("message.reception_time");
            for (Iterator i = attrsToStore.iterator(); i.hasNext();) {
                String attr = (String)i.next();
                Object value = m.get(attr);
                if (value != null)
                    mManager.recordMonitoredAttribute(timestamp, mid, attr, value.toString());
            }
            
            // Commits once per message, even when none of the listed attributes had a value.
            mManager.commitMonitoredAttributes();
        }
    }
    
    public void configure(Collection<String> storeAttrs) {
        ArrayList<String> newAttrs = new ArrayList<String>();
        for (Iterator i = storeAttrs.iterator(); i.hasNext();) {
            String attr = (String)i.next();
            newAttrs.add(attr);
        }
        attrsToStore = newAttrs;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isEnabled() {
        return enabled;
    }


}
