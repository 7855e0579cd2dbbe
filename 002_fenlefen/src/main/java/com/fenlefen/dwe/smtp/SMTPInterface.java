/*
 * Loads the SMTPInterface native library and calls attach when the class loads; configure resolves
 * the filterCircuit reference to the circuit that SMTP messages run through.
 */
package com.fenlefen.dwe.smtp;

import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public class SMTPInterface extends NativeModule {
    static {
        System.loadLibrary("SMTPInterface");
        attach();
    }

    /**
     * Read by SMTPTransaction.invoke, paired with lastChanceHandler for faults.
     */
    Circuit topCircuit;
    final GenericFaultProcessor lastChanceHandler = new GenericFaultProcessor();

    private static native void attach();

    @Override
    public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
        super.configure(pack, obj);
        topCircuit = pack.getCircuit(obj.getReferenceValue("filterCircuit"));
    }
}
