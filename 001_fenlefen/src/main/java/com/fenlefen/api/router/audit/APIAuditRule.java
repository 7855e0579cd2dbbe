/*
 * Describes one API audit rule: which HTTP methods and resource paths it applies to, and a message
 * template to fill in when it applies. isMatch tests the comma-separated method list first. It
 * then tests the path, either against the wildcard or through the inherited evaluate with the
 * configured pathMatch type. formatOutput builds a property map of service, method, path and query
 * arguments, optionally keeping only the argument names listed in queryArgs. It substitutes that
 * map into outputMessage through a Selector and returns null when no template is set.
 */
package com.fenlefen.api.router.audit;

import com.fenlefen.api.topology.model.Service;
import com.fenlefen.circuit.attribute.Compare;
import com.fenlefen.circuit.attribute.CompareAtttributeProcessor;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.el.Selector;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlRootElement;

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
		return this.outputMessage;
	}
	
	public void setOutputMessage(String outputMessage) {
		this.outputMessage = outputMessage;
	}
	
	public boolean isMatch(String method, String path) {
		// A rule without configured methods applies to every method
		String ruleMethods = (this.method != null) ? this.method : WILDCARD;
		// Method names are split on commas without trimming, so "GET, POST" yields " POST", which
		// matches no request method.
		for (String m : ruleMethods.split(",")) {
			if (m.equals(WILDCARD) || m.equalsIgnoreCase(method)) {
				try {
					// A null path, or a null or unknown pathMatch name, throws here; the catch
					// blocks log it and the loop moves on, so the rule does not match.
					if (this.path.trim().equals(WILDCARD))
						return true;
				
					if (evaluate(path, this.path, CompareAtttributeProcessor.MatchType.valueOf(pathMatch)))
						return true;
				} catch (FenlefenException ve) {
					Trace.error(ve);
				} catch (Exception e) {
					Trace.error(e);
				}
			}
		}
		return false;
	}
	
	public String formatOutput(Service service, String method, String path, String args) {
		
		if (this.outputMessage == null || this.outputMessage.trim().equals(""))
			return null;
		
		Selector<String> selector = new Selector<String>(outputMessage, String.class);
		
		Map<String, Object> props = new HashMap<String, Object>();
		
		props.put("serviceId", service.getId());
		props.put("serviceName", service.getName());
		props.put("method", method);
		props.put("path", path);
		
		if (queryArgs != null && !queryArgs.trim().equals("")) {
			Map<String,Object> queryArgValues = new HashMap<String,Object>();
			try {
				if (this.queryArgs.trim().equals(WILDCARD)) {
					// With the wildcard, the raw argument string is passed through, or "[]" when
					// there are no arguments.
					props.put("queryArgs", (args != null) ? args : "[]");
					Map<String,String> argMap = splitQueryArguments(args);
					for (String key : argMap.keySet()) {
						queryArgValues.put(key, argMap.get(key));
					}
				} else {
					// Otherwise queryArgs lists the names to keep: with queryArgs "id,name" and
					// args "id=7&secret=x&name=a", the template sees "id=7&name=a".
					String redactArgs = filterRedactedQueryArguments(args);	
					props.put("queryArgs", redactArgs);
					Map<String,String> argMap = splitQueryArguments(redactArgs);
					for (String key : argMap.keySet()) {
						queryArgValues.put(key, argMap.get(key));
					}
				}
			} catch (Exception e) {
				// A malformed pair stops parsing and leaves queryArgValues empty; in the filtered
				// branch queryArgs is then never set either.
				Trace.error(e);
			}
			props.put("queryArgValues", queryArgValues);
		}
		
		return (String) selector.substitute( new Dictionary.MapAs(props) );
	}
	
	private String filterRedactedQueryArguments(String args) {
		StringBuilder builder = new StringBuilder();
		
		Map<String,String> argMap = splitQueryArguments(args);
		for (String key : this.queryArgs.split(",")) {
			String value = argMap.get(key);
			// Names absent from the request are dropped, and output follows the rule's name order,
			// not the request's.
			if (value != null)
				builder.append(key + "=" + value + "&");
		}
		if (builder.toString().endsWith("&"))
			builder.deleteCharAt(builder.toString().length()-1);
		
		return builder.toString();
	}
	
	/**
	 * Parses &-separated pairs into a key-sorted map, where a repeated key keeps its last value.
	 * Null gives an empty map. A pair without = throws, and formatOutput catches that.
	 */
	private Map<String,String> splitQueryArguments(String args) {
		Map<String, String> map = new TreeMap<String, String>();

		if (args != null) {
			Scanner scanner = new Scanner(args);

			try {
				scanner.useDelimiter("&");

				String pair;
				String[] v;
				while (scanner.hasNext()) {
					pair = scanner.next();
					// The limit of 2 keeps later equals signs in the value, so "a=b=c" maps a to
					// "b=c" and "a=" maps a to an empty string.
					v = pair.split("=", 2);
					map.put(v[0], v[1]);
				}
			} finally {
				scanner.close();
			}
		}
		
		return map;
	}
}
