/*
 * Runs ring, repair or compact against a Cassandra node over JMX through NodeProbe, for every
 * keyspace the node reports. Everything printed is collected into one string, and getLines splits
 * that string into non-empty lines for tracing. Each command call opens its own probe and closes
 * it in finally.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.kps.storeImpl.cassandra.config.JmxConfig;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cassandra.tools.NodeCmd;
import org.apache.cassandra.tools.NodeProbe;

/**
 * Executes node tool commands programmatically. Used by housekeeping tasks.
 *
 */
public class NodeToolWrapper {

	private String host;
	private int port;
	
	/**
	 * Delegates to JmxConfig.
	 */
	public static boolean isEnabled() {
		return JmxConfig.isEnabled();
	}
	
	public NodeToolWrapper(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	/**
	 * An unknown command name prints nothing, and the result is just the line separator. Errors
	 * are traced rather than thrown, so the caller gets whatever output was printed before the
	 * failure.
	 */
	public String command(String command) {	
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    PrintStream ps = new PrintStream (baos); 
	    
	    NodeProbe probe = null;
	    try {
	        probe = new NodeProbe(host, port);
	        List<String> keyspaces = probe.getKeyspaces();
	        NodeCmd cmd = new NodeCmd(probe);
	        
	        for (String keyspace : keyspaces) {
	            if (command.equals("ring")) {
	                  ps.println("Keyspace: " + keyspace);
	                  cmd.printRing(ps, keyspace);
	            } else if (command.equals("repair")) {
	            	boolean snapshot = false;
	            	boolean localDC = false;
	            	boolean primaryRange = false;
	            	String[] columnFamilies = new String[0];
	            	// Starts an asynchronous repair of each keyspace with snapshot, local-DC and
	            	// primary-range all off and no column families named; progress is written to
	            	// the same stream.
	            	probe.forceRepairAsync(ps, keyspace, snapshot, localDC, primaryRange, columnFamilies);
	            } else if (command.equals("compact")) {
	            	String[] columnFamilies = new String[0];
	            	ps.println("Keyspace: " + keyspace);
	            	probe.forceTableCompaction(keyspace, columnFamilies);
	            }
	        }       
	    }
	    catch (Exception e) {
	          Trace.error("Error executing nodetool ring",e);
	    }
	    finally {
	          // The probe is closed on both the success path and the failure path.
	          closeProbe(probe);
	    } 
	
	    // The leading separator produces an empty first line, which getLines drops.
	    return System.getProperty("line.separator") + baos.toString();
	}
	
	
	public List<String> getLines(String output) {
		List<String> result = new ArrayList<String>();	
		// The separator is used as a regex; for "\n" or "\r\n" it splits plainly, and empty lines
		// are dropped.
		String[] lines = output.split(System.getProperty("line.separator"));
		
		for (String line : lines) {
			if (line.length() > 0) result.add(line);
		}		
		return result;
	}
	
	 private static void closeProbe(NodeProbe probe) {
	        if (probe != null) {
	          try {
	            probe.close();
	          }
	          catch (Exception e) {
	            Trace.error("Error closing  probe",e);
	          }
	        }
    }
}
