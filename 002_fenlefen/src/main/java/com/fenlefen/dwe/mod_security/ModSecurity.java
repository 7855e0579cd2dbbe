/*
 * Reports ModSecurity errors by putting the error text into a new message and, when a filter
 * circuit was resolved in configure, running that message through it. invoke wraps invokeDispose
 * in a per-thread disposer scope. invokeDispose counts request-side errors in realtime monitoring
 * and completes the message even if the circuit throws.
 */
package com.fenlefen.dwe.mod_security;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.reporting.rtm.RealtimeMonitoring;
import com.fenlefen.reporting.rtm.api.MetricException;
import com.fenlefen.reporting.rtm.api.MetricGroup;
import com.fenlefen.trace.Trace;

import java.io.IOException;

public class ModSecurity extends NativeModule {
  /**
   * Stays null when no circuit is referenced, and invokeDispose then skips circuit processing.
   */
  private Circuit filterCircuit = null;

  @Override
  public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
    super.configure(pack, obj);
    ESPK circuitPK = obj.getReferenceValue("filterCircuit");
    if (circuitPK == null || circuitPK.equals(EntityStore.ES_NULL_PK)) {
      Trace.debug("ModSecurity: There is no associated circuit - won't invoke error policy");
    }
    else {
      this.filterCircuit = pack.getCircuit(circuitPK);
      Trace.debug("Found the ModSecurity circuit");
    }
  }

  @Override
  public void unload() {
    super.unload();
  }

  public void invoke(String errorMessage) throws IOException, MissingPropertyException {
    // The disposer is pushed before the call and popped in finally, so everything registered
    // during processing is disposed even when an exception escapes.
    Disposer.pushForThread();
    try {
      invokeDispose(errorMessage);
    } finally {
      Disposer.popForThread().disposeAll();
    }
  }
  
  void updateRTMStats(String metricName) {
    if (com.fenlefen.reporting.rtm.RealtimeMonitoring.isMonitoringEnabled()) {
      MetricGroup systemOverViewMG = RealtimeMonitoring.getSystemOverviewMetrics();
      // update statistics for websocket failures on each message
      try {
        systemOverViewMG.increment(metricName);
      } catch (MetricException e) {
        Trace.error("Failed to update websocket realtime monitoring stats", e);
      }
    }      
  }

  public void invokeDispose(String errorMessage) throws IOException, MissingPropertyException {
    Message m = new Message(null, this);
    try {
      m.put("modsec.error.message", errorMessage);

      // Error text containing RESPONSE_ is not counted. Any other text increments the failures
      // metric once per call.
      if(!errorMessage.contains("RESPONSE_")) {
        updateRTMStats("failures"); // REQUEST alarm - once per caught attack
      }      
      
      if (filterCircuit != null)
        InvocationEngine.processMessage(new InvocationContext(this, null, filterCircuit), m);
    }
    finally {
      m.complete();
    }
  }

}
