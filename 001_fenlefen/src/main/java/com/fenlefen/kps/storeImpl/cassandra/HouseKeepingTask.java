/*
 * Runs as a Quartz job that applies repair, compact and ring to a list of Cassandra nodes. It
 * reads "endpoints" and "commands" from the job data map, pairs the endpoint parts into address
 * and port, and runs the named commands on each node in that fixed order. Output is traced line by
 * line. A failure on one node is traced and the loop moves on; the last failure is rethrown as a
 * JobExecutionException after the run.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.trace.Trace;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/*
 * This task performs housekeeping on the cassandra nodes.
 */
public class HouseKeepingTask implements Job {

	/**
	 * All exceptions are traced, and the last one is thrown to the scheduler after the run. A
	 * failure on one endpoint does not stop the remaining endpoints.
	 */
	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		// Holds the most recent exception; later failures overwrite earlier ones.
		Exception failure = null;
		try {
			JobDataMap dataMap = context.getJobDetail().getJobDataMap();
			String endpoints = dataMap.getString("endpoints");
			Trace.info("Housekeeping task. Endpoints are: " + endpoints);
			// Splits on both colon and comma, so "h1:7199,h2:7199" becomes [h1, 7199, h2, 7199],
			// which is read as address and port pairs.
			String[] endpoint = endpoints.split("(:|,)");
			
			Set<String> commands = new HashSet<String>();
			// Names must match exactly, and unknown names are ignored; the set removes duplicates,
			// so each command runs at most once per endpoint, whatever order they are listed in.
			for (String cmd : dataMap.getString("commands").split(",")) {
				commands.add(cmd);
			}
			Trace.info("Commands are: " + commands);
			
			// An odd number of parts makes endpoint[i+1] throw for the last endpoint, which is
			// traced and reported as a failure.
			for (int i=0; i < endpoint.length; i=i+2) {
				String address = endpoint[i]; 
				try {
				// A port that is not numeric throws here, and that is caught below, so the next
				// endpoint still runs.
				Integer port = Integer.valueOf(endpoint[i+1]);
				Trace.info("Applying admin tasks to: " + address + ":" + port);
				Trace.indentEnter();
				try {
					if (commands.contains("repair")) repair(address, port);
					if (commands.contains("compact")) compact(address, port);
					if (commands.contains("ring")) ring(address, port);
				} finally {
					// Leaving in finally keeps the trace indentation balanced even when a command
					// throws.
					Trace.indentLeave();
				}
				} catch (Exception e) {
					Trace.error(e);
					failure = e;
				}
			}
			
			Trace.info(" ");
		} catch (Exception e) {
			Trace.error(e);
			failure = e;
		}
		
		Trace.info(" ");
		Trace.info(" ");
		Trace.info(" ");
		if (failure != null) {
			throw new JobExecutionException(failure);
		}
	}
		
	private static void repair(String listenAddress, Integer port) {
		Trace.info("Invoking repair on all keyspaces:");
		// Each command builds its own wrapper, so each one opens and closes its own JMX probe.
		NodeToolWrapper ntw = new NodeToolWrapper(listenAddress, port);
		HouseKeepingTask.traceOutput(ntw.getLines(ntw.command("repair")));			
	}
	
	private static void compact(String listenAddress, Integer port) {
		Trace.info("Invoking compact on all keyspaces:");
		NodeToolWrapper ntw = new NodeToolWrapper(listenAddress, port);
		HouseKeepingTask.traceOutput(ntw.getLines(ntw.command("compact")));				
	}	
	
	private static void ring(String listenAddress, Integer port) {
		Trace.info("Getting ring status for all keyspaces:");
		NodeToolWrapper ntw = new NodeToolWrapper(listenAddress, port);
		HouseKeepingTask.traceOutput(ntw.getLines(ntw.command("ring")));				
	}	
	
	/**
	 * Keeps the text after the first ']', up to any second one, so "[info] done" traces " done"; a
	 * line with nothing after a ']' is traced whole.
	 */
	private static void traceOutput(List<String> output) {
		Trace.indentEnter();
		for (String line : output) { 
		    String[] parts = line.split("]");
		    if (parts.length > 1) {
        	    Trace.info(parts[1]);
            } else {
                Trace.info(line);
        	}
		}		
		Trace.indentLeave();
	}
}
