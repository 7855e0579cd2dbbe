/*
 * Transport module that calls the subclass's run() repeatedly on one daemon thread, waiting
 * pollRateMs before each call. configure reads the rate and then starts the thread or, if it
 * already exists, wakes it; unload sets the stop flag, wakes the thread and calls the stopped()
 * hook. Because a single thread makes every call, run() invocations never overlap, and the service
 * is marked active for the length of each one.
 */
package com.fenlefen.dwe.aws.sqs;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.TransportModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.system.ThreadUtil;
import com.fenlefen.trace.Trace;

public abstract class MessagePoller extends TransportModule{




	private int pollRateMs;
    private Thread pollerThread;
    // if true, then stop the thread.
    private boolean poll_stop = false;

    public void load( LoadableModule module, String type ) {}

    public void unload() { stop();}

    public void configure( ConfigContext ctx, Entity entity ) throws EntityStoreException {
    	super.configure(ctx, entity);
        // Extract the properties we require from the caller's entity.
    	synchronized ( this ) {
    		pollRateMs = entity.getIntegerValue("pollRateMs");            
    	}
         // Runs after pollRateMs is set, so the first wait uses the configured rate; subclasses
         // that set their fields before calling super.configure have them ready before the first
         // run.
         start();

    }


    public abstract void run();

    public abstract void stopped();


    // Start (or re-start) the resource polling
    private void start(){
        if (null==pollerThread) {
            pollerThread = new Thread(){
                public void run() { poll(); }
            };
            pollerThread.setDaemon( true );
            pollerThread.start();
        }
        else {
            synchronized ( this ) { notify(); }
        }
    }

    // ask the scanner to terminate.
    private void stop(){
        synchronized ( this ) {
            poll_stop = true;
            notify();
        }
        try {
            stopped();
        }
        catch (Throwable t) {
            com.fenlefen.trace.Trace.error( t );
        }
    }



    // this is the scan controller.
    private void poll() {
        Trace.info("Running directory scanner poll thread: poll rate "+pollRateMs);
        while(true) {
            // The first run() comes only after a full wait; start and stop notify this same
            // monitor to end the wait early.
            synchronized ( this ) { ThreadUtil.waitNoInterrupt(this, pollRateMs); }
            if ( poll_stop ) {
            	Trace.info("stopping directory scanner poll thread ");
                break;
            }            
            Service.getInstance().active();
            try { 
                run(); 
            } catch (Throwable t) {
                Trace.error( t );
            } finally { 
                Service.getInstance().inactive();
            }
        }
    }

}
