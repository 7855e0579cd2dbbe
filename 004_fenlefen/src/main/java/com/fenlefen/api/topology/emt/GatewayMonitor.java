package com.fenlefen.api.topology.emt;

import com.fenlefen.trace.Trace;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans through the stored gateways and times out any that have not registered within the supplied
 * timeout duration.
 */
public class GatewayMonitor implements Runnable
{
    ConcurrentHashMap<String, EmtTopology.RegistryEntry> gatewayRegistry;
    private volatile boolean quit;
    private EmtTopology emtTopology;
    private int timeout;
    // Extra seconds allowed on top of the supplied timeout before a gateway is timed out
    private static int TIMEOUT_BUFFER = 20;

    /**
     * Constructor - load the reference to the gateway registry
     */
    public GatewayMonitor(EmtTopology emtTopology, ConcurrentHashMap<String, EmtTopology.RegistryEntry> gatewayRegistry, int timeout)
    {
        this.gatewayRegistry = gatewayRegistry;
        this.emtTopology = emtTopology;
        this.timeout = timeout;
    }

    /**
     * Tells the task to quit at next execution
     */
    public synchronized void quit()
    {
        quit = true;
    }

    /**
     * Gets the quit flag
     *
     * @return quit flag
     */
    public synchronized boolean getQuit()
    {
        return quit;
    }

    /**
     * Each call makes one pass over the registry, and the quit flag is checked before the pass and
     * after each gateway. ConcurrentHashMap iteration tolerates entries being added or removed
     * during the loop.
     */
    public void run()
    {
        // User has requested the timer to quit prematurely
        if (getQuit())
        {
            return;
        }

        Trace.debug("E-Gateway Monitor details: " + gatewayRegistry.toString());

        // Loop through the gateways and time out any where the last update is past the configured limit
        for (Map.Entry<String, EmtTopology.RegistryEntry> gatewayEntry : gatewayRegistry.entrySet())
        {
            // A gateway times out only after more than timeout + TIMEOUT_BUFFER seconds since
            // registration. For example, timeout 60 allows up to 80 seconds.
            if (Math.floorMod(ChronoUnit.SECONDS.between(gatewayEntry.getValue().getRegistrationTime(), LocalTime.now()), ChronoUnit.DAYS.getDuration().getSeconds()) > (timeout + TIMEOUT_BUFFER))
            {
                try
                {
                    Trace.info("Registration timeout for API Gateway: " + gatewayEntry.getKey());
                    // get details and deregister
                    GatewayDetails gatewayDetails = emtTopology.getGatewayDetails(gatewayEntry.getKey());
                    emtTopology.deregisterGateway(gatewayDetails, "System");
                }
                catch (Throwable t)
                {
                    Trace.error("Problem removing gateway " + gatewayEntry.getKey() + " at Gateway Monitor timeout");
                }
            }
            if (getQuit())
            {
                break;
            }
        }
    }
}
