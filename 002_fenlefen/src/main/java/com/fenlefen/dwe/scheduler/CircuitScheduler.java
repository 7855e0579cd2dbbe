/*
 * Runs a configured circuit on a cron schedule using Quartz. configure reads the module entity
 * and, when it is enabled, builds a scheduler from a classpath properties file, names it after the
 * entity and starts it. It then registers one InvokeCircuitJob with a cron trigger, and the entity
 * name serves as both the name and the group of the job and the trigger. The factory kept in sf is
 * the state shared with unload, which shuts the scheduler down after running jobs finish and logs
 * how many ran. When the module is disabled or never configured, sf stays null and unload does
 * nothing.
 */
package com.fenlefen.dwe.scheduler;

import com.fenlefen.circuit.cert.CRLRetriever;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.dwe.TransportModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class CircuitScheduler extends TransportModule
{
	/**
	 * Set only once configure has created a scheduler, and reset to null if the cron trigger
	 * cannot be built, so that unload then skips the shutdown.
	 */
	private StdSchedulerFactory sf = null;

    public CircuitScheduler() 
    {
    }
    
    public void unload()
    {
        try
        {
        	if (sf == null) return;
        	Scheduler scheduler = sf.getScheduler();
            // Passing true waits for executing jobs to finish, so the executed-job count read
            // afterwards includes jobs that were still running when unload began.
            scheduler.shutdown(true);
            SchedulerMetaData metaData = scheduler.getMetaData();
            Trace.debug("CircuitScheduler executed " + metaData.getNumberOfJobsExecuted() + " jobs."); 
        }
        catch (SchedulerException e)
        {
        	Trace.error("problem stopping circuit scheduler", e);
            Trace.debug(e);
        }
    }
  
	/**
	 * Does nothing, because all setup happens in configure.
	 */
	public void load(LoadableModule parent, String entityType)
    {
    }

	@Override
	public void configure(ConfigContext pack, Entity entity) throws EntityStoreException
	{
		EntityStore store = pack.getStore();
		String name = entity.getStringValue("name");
		
        if (Trace.isDebugEnabled()) Trace.debug("configuring the circuit scheduler " + name + "{");
        Trace.indentEnter();
        
        try
        {
        	boolean enabled = entity.getBooleanValue("enabled");
        	// The circuit is resolved before the enabled check, so the disabled branch can still
        	// log its name.
        	Circuit topCircuit = pack.getCircuit(entity.getReferenceValue("filterCircuit"));
        	
            if (enabled)
            {
                if (Trace.isDebugEnabled()) Trace.debug("scheduled policy = " + topCircuit.getName());
                ESPK ref =  entity.getReferenceValue("cronExpression");
                Entity expressionEntity = store.getEntity(ref);
                
                String cronExpressionName = expressionEntity.getStringValue("name");
                String cronExpression = expressionEntity.getStringValue("expression");
                
                if (Trace.isDebugEnabled()) Trace.debug("schedule '"+cronExpressionName+"' with expression: "+cronExpression);
                
                Properties props = new Properties();
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                // If the properties resource is absent, the stream is null and props.load throws,
                // and the outer catch reports that as an EntityStoreException.
                try(InputStream stream = loader.getResourceAsStream("com/fenlefen/dwe/scheduler/quartz.properties")) 
                {
                    props.load(stream);
                }
                // Replaces any instance name set in the file with the entity name, so schedulers
                // configured from differently named entities do not share a name.
                props.setProperty("org.quartz.scheduler.instanceName", name);
                
                sf = new StdSchedulerFactory(props);
                Scheduler sched = sf.getScheduler();
                sched.getListenerManager().addJobListener(new CRLRetriever.TraceJobListener());
			    
			    sched.start();
	
                JobDetail job = JobBuilder.newJob(InvokeCircuitJob.class).withIdentity(name ,name).build();
                job.getJobDataMap().put(InvokeCircuitJob.CIRCUIT_FIELD, topCircuit);
                // Starts the run counter at 1; InvokeCircuitJob logs it and stores it incremented
                // after each run.
                job.getJobDataMap().put(InvokeCircuitJob.EXECUTION_COUNT, 1);
	
                CronTrigger trigger;
                try
                {
                	trigger = TriggerBuilder.newTrigger()
                		    .withIdentity(name, name)
                		    .forJob(name, name)
                		    .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
                		    .build();
	            }
	            catch (Exception e)
	            {
					Trace.error("error creating cron expression trigger", e);
					// An invalid cron expression stops the already started scheduler without
					// waiting and clears sf before configuration fails; the outer catch then wraps
					// this exception a second time.
					sched.shutdown(false);
					sf = null;
	            	throw new EntityStoreException("error creating cron expression trigger", e);
	            }
	
                // Obtained again from the same factory that created the scheduler started above.
                Scheduler scheduler = sf.getScheduler();
	            Date ft = scheduler.scheduleJob(job, trigger);
	            Trace.info(job.getKey().toString() + " has been scheduled to run at: " + ft + " and repeat based on expression: " + trigger.getCronExpression());
	        }
            else
            {
                if (Trace.isDebugEnabled()) Trace.debug("scheduled policy = " + topCircuit.getName() + " is disabled");
            }
	    }
        catch (Exception e)
        {
        	Trace.error("error creating scheduler", e);
        	throw new EntityStoreException("error creating scheduler", e);
        }
		finally
    	{
            Trace.indentLeave();
            Trace.debug("}");
    	}
    }
}
