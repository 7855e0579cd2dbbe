package com.fenlefen.circuit.cert;

import com.fenlefen.trace.Trace;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

/**
 * Scheduled retrieval of certificate revocation lists. Its job listener is shared with other
 * Quartz schedulers to trace their jobs.
 */
public class CRLRetriever {

    /**
     * Traces each job run of the scheduler it is added to, and its failure if any.
     */
    public static class TraceJobListener implements JobListener {

        public String getName() {
            return "TraceJobListener";
        }

        public void jobToBeExecuted(JobExecutionContext context) {
            Trace.debug("job " + context.getJobDetail().getKey() + " starting");
        }

        public void jobExecutionVetoed(JobExecutionContext context) {
            Trace.debug("job " + context.getJobDetail().getKey() + " vetoed");
        }

        public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
            if (e != null)
                Trace.error("job " + context.getJobDetail().getKey() + " failed", e);
            else
                Trace.debug("job " + context.getJobDetail().getKey() + " done");
        }
    }
}
