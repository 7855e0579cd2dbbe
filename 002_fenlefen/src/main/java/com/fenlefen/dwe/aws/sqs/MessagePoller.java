/*
 * Runs a daemon thread that calls the subclass's run() once per poll interval until the module is
 * unloaded. configure reads pollRateMs and then starts the thread. A later configure does not
 * start a second thread but wakes the one that is waiting. unload sets the stop flag, wakes the
 * thread and calls the subclass's stopped() hook. Each run() is bracketed by Service
 * active/inactive calls, and its errors are traced so the loop keeps polling.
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

/**
 * Message poller to be used as part of SQS.
 * 
 * @see SQSQueueListener
 */
public abstract class MessagePoller extends TransportModule
{
  private Thread pollerThread;
  private int pollRateMs;
  /**
   * Set under the monitor by stop() and read by the poll thread after each wait.
   */
  private boolean stop = false;
  
  @Override
  public void load(LoadableModule parent, String instance) {}
  
  @Override
  public void unload() { stop(); }
  
  @Override
  public void configure(ConfigContext pack, Entity obj)
    throws EntityStoreException
  {
    super.configure(pack, obj);
    synchronized (this)
    {
      // Written under the monitor because the poll thread reads pollRateMs for every wait.
      this.pollRateMs = obj.getIntegerValue("pollRateMs");
    }
    start();
  }
  
  public abstract void run();
  
  public abstract void stopped();
  
  private void start()
  {
    // The first configure creates the thread. Later calls notify instead, so the waiting thread
    // picks up the new rate on its next wait.
    if (null == this.pollerThread)
    {
      this.pollerThread = new Thread()
      {
        public void run()
        {
          MessagePoller.this.poll();
        }
      };
      this.pollerThread.setDaemon(true);
      this.pollerThread.start();
    }
    else
    {
      synchronized (this)
      {
        notify();
      }
    }
  }
  
  private void stop()
  {
    synchronized (this)
    {
      this.stop = true;
      notify();
    }
    try
    {
      // stopped() runs after the flag is set. A Throwable from it is traced so unload still
      // returns.
      stopped();
    }
    catch (Throwable t)
    {
      Trace.error(t);
    }
  }
  
  private void poll()
  {
    Trace.info("Running SQS poll thread: poll rate " + pollRateMs);
    for (;;)
    {
      synchronized (this)
      {
        // Waiting on this monitor lets stop() and start() cut the wait short through notify.
        ThreadUtil.waitNoInterrupt(this, pollRateMs);
      }
      // The flag is checked after every wait, so after a stop the thread returns without calling
      // run() again.
      if (this.stop)
      {
        Trace.info("stopping SQS poll thread ");
        return;
      }
      Service.getInstance().active();
      try
      {
        run();
      }
      catch (Throwable t)
      {
        Trace.error("SQS poll failed.", t);
      }
      finally
      {
        // inactive() sits in finally so every active() is matched, even when run() throws.
        Service.getInstance().inactive();
      }
    }
  }
}
