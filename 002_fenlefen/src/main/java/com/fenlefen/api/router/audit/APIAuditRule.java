/*
 * Describes one API audit rule: the HTTP methods and paths it covers, and the message to write
 * when a request matches. isMatch checks the comma-separated method list, then checks the path
 * with the inherited Compare evaluate, using the configured pathMatch type. formatOutput builds a
 * property map of service, method, path and query arguments and substitutes it into outputMessage
 * through a Selector. queryArgs decides which query arguments reach the message: "*" passes all of
 * them, otherwise only the listed keys.
 */
package com.fenlefen.api.router.audit;

import com.fenlefen.api.topology.model.Service;
import com.fenlefen.circuit.attribute.Compare;
import com.fenlefen.circuit.attribute.CompareAttributeProcessor;
import com.fenlefen.common.Dictionary;
import com.fenlefen.el.Selector;
import com.fenlefen.trace.Trace;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

@XmlRootElement(name="apiauditrule")
public class APIAuditRule extends Compare {

	String method;
	String path;
	String pathMatch;
	String queryArgs;
	String outputMessage;
	
	static final String WILDCARD = "*";
	
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getPathMatch() {
		return pathMatch;
	}
	public void setPathMatch(String pathMatch) {
		this.pathMatch = pathMatch;
	}
	public String getQueryArgs() {
		return queryArgs;
	}
	public void setQueryArgs(String queryArgs) {
		this.queryArgs = queryArgs;
	}
	public String getOutputMessage() {
		return outputMessage;
	}
	public void setOutputMessage(String outputMessage) {
		this.outputMessage = outputMessage;
	}
	
	/**
	 * Each listed method is tried in turn. An exception during evaluation, such as a null path or
	 * an unknown pathMatch name, is logged and the loop goes on, so such a rule never matches.
	 */
	public boolean isMatch(String method, String path) {
		// a rule without configured methods applies to any method
		String ruleMethods = this.method != null ? this.method : WILDCARD;
		for(String m: ruleMethods.split(",")) {
			if (m.equals(WILDCARD) || m.equalsIgnoreCase(method)) {
				try {
					// A path of "*" matches every request path without consulting pathMatch.
					if (this.path.trim().equals(WILDCARD)) {
						return true;
					}
					
					// pathMatch must exactly name a CompareAttributeProcessor.MatchType constant,
					// or valueOf throws.
					if (evaluate(path, this.path, CompareAttributeProcessor.MatchType.valueOf(pathMatch))) {
						return true;
					}
				} catch (Exception e) {
					Trace.error(e);
				}
			}
		}
		return false;
	}
	
	public String formatOutput(Service service, String method, String path, String args) {
		// A null or blank message makes the rule produce nothing, and APIAuditor then writes no
		// record.
		if (outputMessage == null|| outputMessage.trim().equals("")) {
			return null;
		} else {
			Selector<String> selector = new Selector<String>(outputMessage, String.class);
			Map<String, Object> props = new HashMap<String, Object>();
			
			props.put("serviceId", service.getId());
			props.put("serviceName", service.getName());		
			props.put("method", method);
			props.put("path", path);
			if (queryArgs!=null && !queryArgs.trim().equals("")) {
				Map<String, Object> queryArgValues = new HashMap<String, Object>();
				try {
					if (queryArgs.trim().equals("*")) {				
						// With "*" the raw query string goes in unchanged, or "[]" when there is
						// none.
						props.put("queryArgs", args!=null? args : "[]");
						Map<String, String> argMap = splitQueryArguments(args);
						for(String key : argMap.keySet()) {
							queryArgValues.put(key, argMap.get(key));
						}
					} else {
						// queryArgs lists the keys to keep: with "user,id" and args
						// "id=7&pw=x&user=bob", the result is "user=bob&id=7".
						String redactArgs = filterRedactedQueryArguments(args);
						props.put("queryArgs", redactArgs);
						Map<String, String> argMap = splitQueryArguments(redactArgs);
						for(String key : argMap.keySet()) {
							queryArgValues.put(key, argMap.get(key));
						}
					}				
				} catch (Exception e) {
					Trace.error(e);
				}
				
				// queryArgValues exposes the same pairs by key, so the message expression can read
				// single values.
				props.put("queryArgValues", queryArgValues);
			}
			
			return selector.substitute(new Dictionary.MapAs(props));
	
		}
	}
	
	private String filterRedactedQueryArguments(String args) {
		StringBuilder builder = new StringBuilder();		
		
		Map<String, String> argMap = splitQueryArguments(args);
		
		// The output follows the key order in queryArgs rather than in args, and keys absent from
		// args are dropped.
		for(String key : queryArgs.split(",")) {
			String value = argMap.get(key);
			if (value!=null) {
				builder.append(key+"="+value+"&");
			}			
		}
		
		// Removes the trailing & left by the last pair that was appended.
		if (builder.toString().endsWith("&")) {
			builder.deleteCharAt(builder.toString().length() -1);
		}
		
		return builder.toString();
	}
	
	/**
	 * Keeps only pairs with an "=" and splits each at its first "=", e.g. "a=1&b&c=x=y" gives
	 * {a=1, c=x=y}, and sorts the keys.
	 */
	private Map<String, String> splitQueryArguments(String args) {
		// A repeated key keeps only its last value, and null args give an empty map.
		Map<String, String> map = new TreeMap<String, String>();
		
		if (args!=null) {
			Scanner scanner = new Scanner(args);
			try{			
				scanner.useDelimiter("&");
				while(scanner.hasNext()) {
					String pair = scanner.next();
					String[] v = pair.split("=", 2);
					if (v.length==2) {
						map.put(v[0], v[1]);
					}
				}
			} finally {
				scanner.close();
			}
		}
		
		return map;
	}
}
