/*
 * Quartz job that runs one circuit each time it fires, while holding the service's read lock. Each
 * run tries the lock without waiting and skips the firing if reconfiguration holds it. Otherwise
 * it pushes a per-thread disposer, marks the service active and runs the circuit stored in the job
 * data map. Afterwards it increments the execution count, disposes and marks the service inactive.
 * As a StatefulJob, changes to its data map are kept between runs, which carries the count
 * forward.
 */
package com.fenlefen.dwe.scheduler;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.Service;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.trace.Trace;

import java.util.concurrent.locks.Lock;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

public class InvokeCircuitJob implements StatefulJob
{
	public static final String CIRCUIT_FIELD = "ciruitField";
	public static final String EXECUTION_COUNT = "executionCount";
	
	public InvokeCircuitJob()
	{
	}

	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		Lock readLock = null;
		String jobName = context.getJobDetail().getKey().toString();
		try
		{
			Disposer.pushForThread( );
						
			readLock = Service.getInstance().getReadLock();
			// On failure the disposer pushed above is popped here, because the inner finally is
			// never reached; the outer finally's unlock then throws IllegalMonitorStateException,
			// which is swallowed.
			if (!readLock.tryLock()) 
			{
				Trace.info( "InvokeCircuitJob '"+jobName+"' failed to acquire read lock as reconfiguring is ongoing, exit this run");
				Disposer.popForThread( ).disposeAll( );
				return;
			}
			Trace.debug( "InvokeCircuitJob '"+jobName+"' acquired read lock");
			    
			Service.getInstance().active();
		
			JobDataMap data = context.getJobDetail().getJobDataMap();
			int count = data.getInt(EXECUTION_COUNT);
			Circuit circuit = (Circuit)data.get(CIRCUIT_FIELD);
			Trace.debug( "InvokeCircuitJob: '"+jobName+"' invoking '" + circuit.getName() + "' circuit, execution count " + count + " {"); 
			Trace.indentEnter();
			
			try
			{
	            invokeCiruit(context, circuit);
			}
			catch (Exception ex)
			{
				Trace.error("Error executing circuit invocation job", ex);
		        throw new JobExecutionException(ex);
			}
			finally 
			{
	            Trace.indentLeave();
	            Trace.debug("}"); 
			        
	            // Runs even when the circuit throws: a run logged with count 1 stores 2 for the
	            // next firing.
	            count++;
	            data.put(EXECUTION_COUNT, count);
			    
		        Disposer.popForThread( ).disposeAll( );
				
				Service.getInstance().inactive();
        	}
		}
		finally
		{
	        try
	        {
	        	readLock.unlock();
	        	Trace.debug( "InvokeCircuitJob '"+jobName+"' released read lock");   	
	        }
	        catch (IllegalMonitorStateException e)
	        {
	        		// this can go wrong if acquiring the lock failed for whatever reason
	        }
		}
	}
	
	protected void invokeCiruit(JobExecutionContext context, Circuit circuit) throws Exception	
	{
	    // The message carries no request content, and a null circuit leaves it unprocessed but
	    // still completed.
	    Message m = new Message(null, this);
	    m.put("monitoring.enabled",new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
	    try
	    {
		    if (circuit != null)
		    {
		    	InvocationEngine.processMessage(new InvocationContext(this, null, circuit), m);
    	    }
    	}
    	finally
    	{
            m.complete();
    	}
	}
}
