package com.fenlefen.dwe;

import com.fenlefen.circuit.CircuitCallRecord;
import com.fenlefen.circuit.CircuitTracker;
import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.FilterInvocation;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.EscapeJSON;
import com.fenlefen.config.Circuit;
import com.fenlefen.es.ESPK;
import com.fenlefen.opentraffic.OpenTrafficConfig;
import com.fenlefen.opentraffic.OpenTrafficLeg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Represents a recorded circuit path.
 *
 */
public class CircuitPath {
	
	
	/**
	 * Maximum number of bytes written to the event log in a single circuit path record.
	 */
	public static final int PAGESIZE=523264;  // fits in the 512K - overhead of log messages
	
	/**
	 * Dump the paths for this invocation of which ever facility.
	 *  
	 * @param	m			Message whose circuit paths are dumped.
	 * @param	includeBrackets	whether to enclose the result in a JSON array.
	 * 
	 * @return	String representing the circuit paths.
	 * 
	 * @throws IOException
	 */
	public static final String dumpPaths(Message m, boolean includeBrackets) throws IOException {
		// A null tracker still yields a well-formed JSON array, "[  ]", when brackets are
		// requested.
		CircuitTracker	ct = Service.getInstance().getCircuitTracker(m);
		
		if (ct == null) {
			// Indicate that the tracker is disabled
			return includeBrackets ? "[  ]" : "  ";
		}
		StringBuilder	output = new StringBuilder();
		if (includeBrackets) {
			output.append("[ ");
		}
		// Records are separated by " , ", with no separator after the last one.
		for (CircuitCallRecord cip = ct.first ; cip != null ; cip = cip.next ){
			output.append("{ ");
			formatCircuitPath(output, cip, m);
			output.append(" }");
			if (cip.next != null) {
				output.append(" , ");
			}
		}
		// The loopback value is appended verbatim through toString, without JSON escaping.
		if (m.containsKey("dwe.protocol.loopback.circuitpath")) {
			Object	val = m.get("dwe.protocol.loopback.circuitpath");
			if (val != null) {
				output.append(" , ");
				output.append(val.toString());
			}
		}
		if (includeBrackets) {
			output.append(" ]");
		}
		return output.toString();
		
		
	}


	/**
	 * Format the path.
	 * 
	 * @param	writer			Result buffer to format the path into.
	 * @param 	cip				Current path being formatted.
	 * @param	message			Message being processed.
	 * 
	 * @throws IOException		if an I/O exception occurs writing the output. 
	 */
	private static final void formatCircuitPath(StringBuilder writer, CircuitCallRecord cip, Message message) throws IOException{


		// Writes one record's fields without the enclosing braces, which the caller supplies. It
		// recurses for sub-paths.
		Circuit		ci = cip.ci;
		writer.append("\"policy\": \"")
				.append(EscapeJSON.escape(ci.getName()))
				.append("\", ");
		writer.append("\"execTime\": ")
				.append(cip.totalExecutionTime);
		Object refContext = cip.referenceContext;
		// viaProperty is only written for String contexts, and it is not escaped.
		if(null != refContext && refContext instanceof String ){
		    writer.append(", \"viaProperty\": \"")
        	        .append(refContext)
        					.append("\"");
		}
		// The "filters" key is left out entirely when the path is empty.
		if (cip.path.size() > 0) {
			writer.append(", \"filters\": [ ");


			int count = 0;
			for (FilterInvocation invocation : cip.path) {

				Filter f = invocation.processor.getFilter();
				// Invocations without a filter are skipped and not counted, so the first written
				// entry still gets no leading comma.
				if( null == f )
					continue;
				writer.append( (count==0)?" { ":", { " );
		    	count++;

				// The espk is found by scanning the circuit's containers for this processor. It is
				// omitted when none matches.
				if( null != f.circuit ) {
					Map<ESPK, FilterContainerImpl> m = f.circuit.getFilterContainersMap();
					for( Map.Entry<ESPK, FilterContainerImpl> filterContainer : m.entrySet() ){
						// Advancing filter align with our current processor?
						if( filterContainer.getValue().equals( invocation.processor ) ){
							writer.append( "\"espk\": \"" )
										.append( EscapeJSON.escape(filterContainer.getKey().toString()) )
										.append( "\", ");
					    			break;
						}
					}
				}
				writer.append( "\"name\": \"" )
							.append( EscapeJSON.escape(f.getName()) )
							.append( "\", ");
				// type and class come from Java class names, so they are written without escaping.
				writer.append( "\"type\": \"" )
							.append( f.getClass().getSimpleName() )
							.append( "\", " );
				writer.append( "\"class\": \"" )
							.append( f.getClass().getName() )
							.append( "\", " );
				writer.append( "\"status\": \"" )
							.append( invocation.getStatus() )
							.append( "\", " );

				String msg = invocation.logText;
				if( null != msg && msg.length()>0 ){
					writer.append( "\"filterMessage\": \"" )
								.append( EscapeJSON.escape(msg) )
								.append( "\", " );
				}
				// filterTime is the completion timestamp, not a duration. The duration is in
				// execTime.
				writer.append( "\"filterTime\": " )
							.append( Long.toString(invocation.completionTimestamp) )
							.append( ", " );
				writer.append( "\"execTime\": " )
							.append( Long.toString(invocation.getExecTime()) );

				if (invocation.subPath != null && !invocation.subPath.isEmpty()) {
					int subPathCount = 0;

					writer.append( ", \"subPaths\": [ ");
					for (CircuitCallRecord scip : invocation.subPath) {
						writer.append( ((subPathCount++)==0)?" { ":", { " );
						formatCircuitPath(writer, scip, message);
						writer.append( " } " );
					}
					writer.append( " ] " );
				}
				writer.append( " } " );
			}
			writer.append( " ]" );
		}
	}



	/**
	 * Log invocation outcome.
	 * 
	 * @param message		Message to write results to.
	 * @throws IOException	if there is an exception writing results.
	 */
	public final static void logPaths(Message message) throws IOException {
		
		// Nothing is built unless recording is on and at least one monitor is enabled, so
		// dumpPaths is not paid for otherwise.
		boolean	isRecord = message.correlationId.getSettings().isRecordCircuitPath();
		if( !isRecord ) {
			return;
		}

		boolean trafficMonitorEnabled = OpenTrafficConfig.getInstance().isTrafficMonitoringEnabled();
        boolean openTrafficMonitorEnabled = OpenTrafficConfig.getInstance().isEnabled();
        if (!(trafficMonitorEnabled || openTrafficMonitorEnabled)) {
            return;
        }
        	
        String	paths = dumpPaths(message, true);
		
        // Provide to legacy Traffic monitor. 
        if (trafficMonitorEnabled) {
            // Pages are cut on UTF-8 byte counts, so a multi-byte character can be split across
            // two records.
            byte[] bytes = paths.getBytes(StandardCharsets.UTF_8);
            // Larger than page size?
            if (bytes.length > PAGESIZE) {
                // Log as seperate pages.
                int length = bytes.length;
                int offset = 0;
                // PAGESIZE is 511 × 1024. A 1,200,000-byte path goes out as two 523,264-byte pages
                // plus a final 153,472-byte page. An exact multiple writes no empty trailing page.
                while ( length >= PAGESIZE) {
                    message.correlationId.eventLog(null, "circuitpath", bytes, offset, PAGESIZE);
                    length -= PAGESIZE;
                    offset += PAGESIZE;
                }
                if (length > 0) {
                    message.correlationId.eventLog(null, "circuitpath", bytes, offset, length);
                }
            } else {
                message.correlationId.eventLog(null, "circuitpath", bytes, 0, bytes.length);
            }
        }
        
        // Provide to OpenTraffic.
        if (openTrafficMonitorEnabled) {
            // OpenTraffic receives the whole string, without paging.
            OpenTrafficLeg.circuitPath(
                message.correlationId.toString(), 
                paths);
        }
	}
}
