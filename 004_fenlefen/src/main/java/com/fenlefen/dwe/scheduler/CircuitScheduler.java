/*
 * Runs a referenced circuit on a cron schedule using a Quartz scheduler. When the entity is
 * enabled, configure loads the bundled quartz.properties, names the scheduler after the entity,
 * and starts it. It then registers an InvokeCircuitJob that carries the circuit and a starting
 * execution count, and schedules it with a CronTrigger built from the referenced cron expression
 * entity. The factory is kept in sf so that unload can shut the same scheduler down. Any failure
 * during configure is reported as an EntityStoreException.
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
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.impl.StdSchedulerFactory;

public class CircuitScheduler extends TransportModule {

	/**
	 * Stays null when the entity is disabled or configure fails before the factory is built;
	 * unload relies on that to skip shutdown.
	 */
	private StdSchedulerFactory sf = null;
	@Override
	public void unload() {
		// nothing was scheduled if the scheduler was disabled
		if (sf == null)
			return;
		try {
			Scheduler sched = sf.getScheduler();
			// Passing true makes shutdown wait for running jobs to finish, so the executed-jobs
			// count read next includes them.
			sched.shutdown(true);
			SchedulerMetaData md = sched.getMetaData();
			Trace.debug("CircuitScheduler executed " + md.getNumberOfJobsExecuted() + " jobs.");
		}
		catch(SchedulerException se) {
			Trace.error("problem stopping circuit scheduler", se);
			Trace.debug(se);
		}
	}

	/**
	 * Does nothing; all scheduler setup happens in configure.
	 */
	@Override
	public void load(LoadableModule parent, String entityType) { }
	
	/* 
	 * Build a new Invoke Circuit job and trigger to fire based on a cron expression.
	 */
	@Override
	public void configure(ConfigContext pack, Entity entity) throws EntityStoreException {
		EntityStore store = pack.getStore();
		
		String name = entity.getStringValue("name");

		if (Trace.isDebugEnabled()) 
			Trace.debug("Configuring the circuit scheduler " + name + " {");
		// Paired with indentLeave in the finally block so trace nesting stays balanced even when
		// configure throws.
		Trace.indentEnter();
		try {
			boolean enabled = entity.getBooleanValue("enabled");
			// The circuit is resolved whether or not the entity is enabled, because the disabled
			// branch also logs its name.
			Circuit _topCircuit = pack.getCircuit(entity.getReferenceValue("filterCircuit"));
			if (enabled) {
				if (Trace.isDebugEnabled()) 
					Trace.debug("scheduled policy = " + _topCircuit.getName());
				
				ESPK ref = entity.getReferenceValue("cronExpression");
				Entity cs = store.getEntity(ref);
				
				String ex_name = cs.getStringValue("name");
				String ex = cs.getStringValue("expression");
				if (Trace.isDebugEnabled()) 
					Trace.debug("schedule '" + ex_name + "' with expression: " + ex);
			
				Properties props = new Properties();
				ClassLoader ccl = Thread.currentThread().getContextClassLoader();
				// A missing resource yields a null stream, and Properties.load then throws; the
				// outer catch turns that into an EntityStoreException.
				try (InputStream is = ccl.getResourceAsStream("com/fenlefen/dwe/scheduler/quartz.properties")) {
					props.load(is);
				}
				// Overrides whatever instance name the bundled properties set, so each scheduler
				// entity gets a scheduler named after itself.
				props.setProperty("org.quartz.scheduler.instanceName", name);
				
				sf = new StdSchedulerFactory(props);
				Scheduler sched = sf.getScheduler();
				// The listener is added before start and before the job is scheduled, so it sees
				// every run.
				sched.addJobListener(new CRLRetriever.TraceJobListener());
				
			    sched.start();

			    JobDetail job = new JobDetail(name, name, com.fenlefen.dwe.scheduler.InvokeCircuitJob.class);
			    
			    job.getJobDataMap().put(InvokeCircuitJob.CIRCUIT_FIELD, _topCircuit);
			    // Runs start counting at 1; InvokeCircuitJob reads this value and stores it back
			    // incremented. Because that job is a StatefulJob, the updated map carries over to
			    // the next firing.
			    job.getJobDataMap().put(InvokeCircuitJob.EXECUTION_COUNT, 1);
			 
			    /* 
			     * Build the cron expression-based trigger for the job. 
			     */
			    CronTrigger trigger;
				try {
					// The arguments are the trigger name and group, then the job name and group.
					// The last two must match the JobDetail above, which uses name for both.
					trigger = new CronTrigger(name, name, name, name, ex); // name clashes okay
				} catch (ParseException pex) {
					Trace.error("error creating cron expression trigger", pex);
					// A malformed cron expression ends here; the outer catch logs it again and
					// wraps it a second time as "error creating scheduler".
					throw new EntityStoreException("error creating cron expression trigger", pex);
				}
			    
			    Scheduler scheduler = sf.getScheduler();
			    // scheduleJob returns the first time the trigger will fire, and that time is
			    // logged.
			    Date ft = scheduler.scheduleJob(job, trigger);
			    Trace.info(job.getFullName() + " has been scheduled to run at: " + ft + " and repeat based on expression: " + trigger.getCronExpression() );
			}
			else if (Trace.isDebugEnabled())
				Trace.debug("scheduled policy = " + _topCircuit.getName() + " is disabled");
		}
		catch(Exception e) {
			Trace.error("error creating scheduler", e);
			throw new EntityStoreException("error creating scheduler", e);			
		}
		finally {
			Trace.indentLeave();
			Trace.debug("}");
		}
	}
}
