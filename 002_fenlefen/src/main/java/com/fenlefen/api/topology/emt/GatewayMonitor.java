/*
 * Periodic task that deregisters gateways whose registration time is older than the configured
 * timeout plus a 20-second buffer, walking the registry shared through EmtTopology. A volatile
 * quit flag, set from another thread by quit(), is checked before the walk and after each entry,
 * so a stop takes effect promptly.
 */
package com.fenlefen.api.topology.emt;

import com.fenlefen.trace.Trace;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;

public class GatewayMonitor implements Runnable {

    private static final int TIMEOUT_BUFFER_SECS = 20;

    private final EmtTopology emtTopology;
    private final int timeout;

    private volatile boolean quit;

    public GatewayMonitor(EmtTopology emtTopology, int timeout) {
        this.emtTopology = emtTopology;
        this.timeout = timeout;
    }

    public void quit() {
        this.quit = true;
    }

    @Override
    public void run() {
        if (this.quit) {
            return;
        }
        Trace.debug("EMT Mode - monitored Gateways: " + emtTopology.gatewayRegistry.toString());
        for (Map.Entry<String, EmtTopology.RegistryEntry> gatewayEntry : emtTopology.gatewayRegistry.entrySet()) {
            // Registration times are LocalTime values, so the seconds difference goes negative
            // across midnight and floorMod by the seconds in a day wraps it back; for example,
            // registered 23:59:50 and checked 00:00:30 gives -86360, which becomes 40.
            if (Math.floorMod(ChronoUnit.SECONDS.between(gatewayEntry.getValue().getRegistrationTime(), LocalTime.now()), ChronoUnit.DAYS.getDuration().getSeconds()) > (timeout + TIMEOUT_BUFFER_SECS)) {
                // Each entry catches Throwable, so one failed deregistration does not end the rest
                // of the sweep.
                try {
                    Trace.info("Registration timeout for API Gateway: " + gatewayEntry.getKey());
                    emtTopology.deregisterGateway(gatewayEntry.getValue().getGatewayDetails(), "System");
                } catch (Throwable t) {
                    Trace.error("Problem removing gateway " + gatewayEntry.getKey() + " at Gateway Monitor timeout");
                }
            }
            if (this.quit) {
                break;
            }
        }
    }
}
