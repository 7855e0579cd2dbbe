/*
 * Turns one configured schedule entity into a Quartz scheduler that runs a circuit on a cron
 * expression. configure reads the enabled flag and the circuit. For an enabled schedule it loads
 * bundled Quartz properties, names the scheduler after the entity, starts it and schedules an
 * InvokeCircuitJob carrying the circuit. unload later shuts down the scheduler of that same
 * factory, which is the only state linking the two calls.
 */
package com.fenlefen.dwe.scheduler;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.cert.CRLRetriever;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.dwe.TransportModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;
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
	 * Set only by configure for an enabled schedule; unload reads it to find the scheduler to shut
	 * down.
	 */
	private StdSchedulerFactory sf = null;

	public void unload() {
		// no scheduler is created when the schedule is disabled
		if (sf == null)
			return;
		try {
			Scheduler scheduler = sf.getScheduler();
			// Passing true waits for running jobs to finish before shutdown returns, so the
			// executed-job count logged next includes them.
			scheduler.shutdown(true);
			SchedulerMetaData metaData = scheduler.getMetaData();
			Trace.debug("CircuitScheduler executed " + metaData.getNumberOfJobsExecuted() + " jobs.");
		} catch (SchedulerException e) {
			Trace.error("problem stopping circuit scheduler", e);
			Trace.debug(e);
		}
	}

	/**
	 * Does no work; all setup happens in configure.
	 */
	public void load(LoadableModule parent, String entityType) {}

	public void configure(SolutionPack pack, Entity entity) throws EntityStoreException {
		EntityStore store = pack.getStore();
		String name = entity.getStringValue("name");
		Trace.debug("configuring the circuit scheduler " + name + "{");
		Trace.indentEnter();
		try {
			boolean enabled = entity.getBooleanValue("enabled");
			Circuit topCircuit = pack.cache.getCircuit(entity.getReferenceValue("filterCircuit"));
			if (enabled) {
				Trace.debug("scheduled policy = " + topCircuit.getName());
				ESPK ref = entity.getReferenceValue("cronExpression");
				Entity expressionEntity = store.getEntity(ref);
				String cronExpressionName = expressionEntity.getStringValue("name");
				String cronExpression = expressionEntity.getStringValue("expression");
				Trace.debug("schedule '" + cronExpressionName + "' with expression: " + cronExpression);

				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				// If the resource is missing the stream is null and Properties.load throws
				// NullPointerException, which the outer catch reports as an EntityStoreException.
				InputStream stream = loader.getResourceAsStream("com/fenlefen/dwe/scheduler/quartz.properties");
				Properties props = new Properties();
				try {
					props.load(stream);
				} finally {
					if (stream != null)
						stream.close();
				}
				props.setProperty("org.quartz.scheduler.instanceName", name);
				// change the name for easy identification in
				// thread names at runtime.
				sf = new StdSchedulerFactory(props);
				Scheduler sched = sf.getScheduler();

				// make sure that we register a job listener which logs all job
				// exceptions.
				sched.addJobListener(new CRLRetriever.TraceJobListener());

				sched.start();

				// The entity name serves as both job name and group, so a schedule named nightly
				// gets the full name nightly.nightly in the log below.
				JobDetail job = new JobDetail(name, name, InvokeCircuitJob.class);
				job.getJobDataMap().put(InvokeCircuitJob.CIRCUIT_FIELD, topCircuit);
				// Starts at 1; InvokeCircuitJob increments the count and stores it back after
				// every run.
				job.getJobDataMap().put(InvokeCircuitJob.EXECUTION_COUNT, 1);

				CronTrigger trigger = null;
				try {
					trigger = new CronTrigger(name, name, name, name, cronExpression);
				} catch (ParseException e) {
					Trace.error("error creating cron expression trigger", e);
					throw new EntityStoreException("error creating cron expression trigger", e);
				}

				Scheduler scheduler = sf.getScheduler();
				Date ft = scheduler.scheduleJob(job, trigger);
				Trace.info(job.getFullName() + " has been scheduled to run at: " + ft + " and repeat based on expression: " + trigger.getCronExpression());
			} else {
				Trace.debug("scheduled policy = " + topCircuit.getName() + " is disabled");
			}
		} catch (Exception e) {
			// Every failure, including the EntityStoreException for a bad expression, is wrapped
			// again here, so callers see one exception type.
			Trace.error("error creating scheduler", e);
			throw new EntityStoreException("error creating scheduler", e);
		} finally {
			Trace.indentLeave();
			Trace.debug("}");
		}
	}
}
