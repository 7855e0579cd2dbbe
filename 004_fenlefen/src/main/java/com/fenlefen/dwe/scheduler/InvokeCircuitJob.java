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

public class InvokeCircuitJob implements StatefulJob {
	// invoked with this data, bit of a lazy implementation where we find what is needed
	// to fire the right circuit and the number of times for this trigger based on the data.
	public static final String CIRCUIT_FIELD = "ciruitField";
	// init val in the CircuitScheduler configure call 
	public static final String EXECUTION_COUNT = "executionCount";

	@Override
	/*
	 * Invokes the configured circuit under the service read lock and
	 * increments the execution count stored in the job data.
	 * 
	 * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
	 */
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		// We never want the Service reconfigured while this job is executing
		Lock readLock = null;
		String jobName = jec.getJobDetail().getFullName();
		try {
			Disposer.pushForThread();
			readLock = Service.getInstance().getReadLock();
			if ( ! readLock.tryLock() ) {
				Trace.info("InvokeCircuitJob '" + jobName + "' failed to acquire read lock as reconfiguring is ongoing, exit this run");
				Disposer.popForThread().disposeAll();
				return;
			}
			Trace.debug("InvokeCircuitJob '" + jobName + "' acquired read lock");

			Service.getInstance().active();
			JobDataMap map = jec.getJobDetail().getJobDataMap();
			int execCount = map.getInt(EXECUTION_COUNT);
			Circuit circuit = (Circuit) map.get(CIRCUIT_FIELD);

			Trace.debug("InvokeCircuitJob: '" + jobName + "' invoking '" + circuit.getName() + "' circuit, execution count " + execCount + " {");
			Trace.indentEnter();

			try {
				invokeCiruit(jec, circuit);
			}
			catch(Exception ex) {
				Trace.error("Error executing circuit invocation job", ex);
				throw new JobExecutionException(ex);
			}
			finally {
				Trace.indentLeave();
				Trace.debug("}");

				execCount++;
				map.put(EXECUTION_COUNT, execCount);

				Disposer.popForThread().disposeAll();
				Service.getInstance().inactive();
			}
		} finally {
			try {
				readLock.unlock();
				Trace.debug("InvokeCircuitJob '" + jobName + "' released read lock");
			} catch ( IllegalMonitorStateException illegalMonitorStateException ) {
				// ignore, we just failed to get it in this Job due to reconfiguring
			}
		}
	}	
	
	 /* creates and completes a message 
	 */
	protected void invokeCiruit(JobExecutionContext jec, Circuit circuit) throws Exception {
		Message m = new Message(null, this);
		m.put("monitoring.enabled", new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
		try {
			if(circuit != null)
				InvocationEngine.processMessage(new InvocationContext(this, null, circuit), m);			
		}
		finally {
			m.complete();
		}
	}
}
