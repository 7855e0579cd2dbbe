/*
 * Writes a message's circuit call history as JSON text to a Writer. dumpPaths walks the linked
 * list of call records that the service's tracker keeps for the message, and emits one object per
 * record between brackets. formatCircuitPath writes the fields for one record and its filter
 * invocations, and calls itself for nested sub-paths. This gives the output the same nesting as
 * the call tree.
 */
package com.fenlefen.dwe;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.CircuitCallRecord;
import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.FilterContainer;
import com.fenlefen.circuit.FilterInvocation;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.EscapeJSON;
import com.fenlefen.es.ESPK;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class CircuitPath {

	public static void dumpPaths(Writer output, Message m) throws IOException {
		output.write("[ ");
		// Records are chained through next; a null first record gives an empty array "[  ]".
		CircuitCallRecord cip = Service.getInstance().getCircuitTracker(m).first;
		while (cip != null) {
			output.write("{ ");
			formatCircuitPath(output, cip, m);
			output.write(" }");
			cip = cip.next;
			// A separator is written only when another record follows, so there is no trailing
			// comma.
			if (cip != null) {
				output.write(" , ");
			}
		}

		// This value is inserted after a separator and is not escaped, so it must already be one
		// or more well-formed JSON objects.
		if (m.containsKey("dwe.protocol.loopback.circuitpath")) {
			output.write(" , ");
			output.write((String) m.get("dwe.protocol.loopback.circuitpath")) ;
		}

		output.write(" ]");
	}
	
	private static void formatCircuitPath(Writer writer, CircuitCallRecord cip, Message message) throws IOException {
		Circuit ci = cip.ci;
		writer.append("\"policy\": \"" + EscapeJSON.escape(ci.getName()) + "\", ");
		writer.append("\"execTime\": " + Long.toString(cip.totalExecutionTime));
		
		// add information (if any) for the context that lead to this invocation
		Object refContext = cip.referenceContext;
		// Only a String context is reported, so contexts of any other type are left out.
		if ((null != refContext) && (refContext instanceof String)) {
			String vars = EscapeJSON.escape(refContext.toString());
			writer.append(", \"viaProperty\": \"" + vars + "\"");
		}
		
		// The "filters" key is left out when the record has no invocations.
		if (cip.path.size() > 0) {
			writer.append(", \"filters\": [ ");
			int count = 0;
			for (FilterInvocation filterInvocation : cip.path) {
				Filter f = filterInvocation.processor.getFilter();
				// Invocations without a filter are skipped before count is incremented, so the
				// leading comma depends only on entries actually written.
				if (null == f) { continue; }
				if (count == 0) {
					writer.append(" { ");
				}
				else {
					writer.append(", { ");
				}
				count++;
				if (f.circuit != null) {
					// The ESPK is found by a linear search for the container equal to this
					// invocation's processor; when no entry matches, the "espk" field is omitted.
					Map<ESPK, FilterContainer> m = f.circuit.getFilterContainersMap();
					for (Map.Entry<ESPK, FilterContainer> filterContainer : m.entrySet()) {
						if (filterContainer.getValue().equals(filterInvocation.processor)) {
							writer.append("\"espk\": \"" + filterContainer.getKey().toString() + "\", ");
							break;
						}
					}
				}
				writer.append("\"name\": \""+EscapeJSON.escape(f.getName())+"\", ");
				writer.append("\"type\": \"" + f.getClass().getSimpleName() +"\", ");
				writer.append("\"class\": \"" + f.getClass().getName() + "\", ");
				writer.append("\"status\": \"" + filterInvocation.getStatus() + "\", ");

				String msg = EscapeJSON.escape(filterInvocation.processor.getFilterMessage());
				// An empty or null filter message leaves out the "filterMessage" key.
				if (null != msg && msg.length() > 0) {
					writer.append("\"filterMessage\": \"" + msg + "\", ");
				}

				writer.append("\"filterTime\": " + Long.toString(filterInvocation.completionTimestamp) + ", ");
				writer.append("\"execTime\": " + Long.toString(filterInvocation.getExecTime()));
				
				// expose sub-paths as a JSON array with one object per sub-path
				if (filterInvocation.subPath != null && !filterInvocation.subPath.isEmpty()) {
					writer.append(", \"subPaths\": [ ");
					boolean firstSub = true;
					for (CircuitCallRecord scip : filterInvocation.subPath) {
						writer.append(firstSub ? "{ " : " , { ");
						firstSub = false;
						// Each sub-path record is formatted recursively inside its own braces,
						// which gives nested "subPaths" arrays.
						formatCircuitPath(writer, scip, message);
						writer.append(" }");
					}
					writer.append(" ] ");
				}

				writer.append(" } ");
			}
			writer.append(" ]");
		}
	}	
}
