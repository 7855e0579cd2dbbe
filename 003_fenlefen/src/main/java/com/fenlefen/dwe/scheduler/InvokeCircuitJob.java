package com.fenlefen.dwe.scheduler;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.Service;
import com.fenlefen.system.Disposer;
import com.fenlefen.trace.Trace;

import java.util.concurrent.locks.Lock;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * Quartz job that runs the circuit stored in its job data, once per trigger firing, under the
 * service's read lock. A run is skipped when the lock cannot be taken at once. Otherwise the
 * circuit runs inside a per-thread disposer scope, and the execution count in the job data is
 * bumped afterwards.
 */
public class InvokeCircuitJob implements StatefulJob {

	public static final String CIRCUIT_FIELD = "ciruitField";
	public static final String EXECUTION_COUNT = "executionCount";

	public InvokeCircuitJob() {
	}
	
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Lock readLock = null;
		String jobName = context.getJobDetail().getFullName();
		try {
			Disposer.pushForThread();
			readLock = Service.getInstance().getReadLock();
			// tryLock does not wait, so a run that coincides with reconfiguration is dropped
			// rather than queued.
			if (!readLock.tryLock()) {
				Trace.info("InvokeCircuitJob '" + jobName + "' failed to acquire read lock as reconfiguring is ongoing, exit this run");
				Disposer.popForThread().disposeAll();
				return;
			}
			Trace.debug("InvokeCircuitJob '" + jobName + "' acquired read lock");
			Service.getInstance().active();
			JobDataMap data = context.getJobDetail().getJobDataMap();
			int count = data.getInt(EXECUTION_COUNT);
			Circuit circuit = (Circuit) data.get(CIRCUIT_FIELD);
			Trace.debug("InvokeCircuitJob: '" + jobName + "' invoking '" + circuit.getName() + "' circuit, execution count " + count + " {");
			Trace.indentEnter();
			try {
				invokeCiruit(circuit);
			} finally {
				Trace.indentLeave();
				Trace.debug("}");
				// Because this is a StatefulJob, Quartz keeps the updated map for the next run: a
				// run that logs count 1 stores 2.
				count++;
				data.put(EXECUTION_COUNT, count);
				Disposer.popForThread().disposeAll();
				Service.getInstance().inactive();
			}
		} finally {
			// On the early-return path the lock was never acquired; unlock may then throw
			// IllegalMonitorStateException, which is ignored.
			try {
				readLock.unlock();
				Trace.debug("InvokeCircuitJob '" + jobName + "' released read lock");
			} catch (IllegalMonitorStateException e) {}
		}
	}

	public void invokeCiruit(Circuit circuit) {
		Message m = new Message(null, this);
		try {
			if (circuit != null) {
				InvocationEngine.processMessage(circuit, m, null, this);
			}
		} finally {
			m.complete();
		}
	}

}
