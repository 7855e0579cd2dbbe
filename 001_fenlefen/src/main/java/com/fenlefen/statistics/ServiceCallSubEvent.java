/*
 * Holds the results of one service call made during message processing and renders them as a
 * single-line JSON object, with toString giving the same text.
 */
package com.fenlefen.statistics;

public class ServiceCallSubEvent {	
	public String service;
	public long serviceStartTime;
	public boolean monitoringEnabled = false;
	public String client;
	public String organization;
	public String application;
	public String method;
	public String status;
	public int processingTime;

	/**
	 * Null string fields come out as JSON null, because escape returns null and the builder
	 * appends it as "null". organization and application are written under the keys "org" and
	 * "app".
	 */
	public String toJson()
	  {
	    StringBuilder sb = new StringBuilder("{");
	    sb.append("\"").append("service").append("\":").append(escape(service));
	    sb.append(", \"").append("monitor").append("\":").append(monitoringEnabled);
	    sb.append(", \"").append("client").append("\":").append(escape(client));
	    sb.append(", \"").append("org").append("\":").append(escape(organization));
	    sb.append(", \"").append("app").append("\":").append(escape(application));
	    sb.append(", \"").append("method").append("\":").append(escape(method));
	    sb.append(", \"").append("status").append("\":").append(escape(status));
	    sb.append(", \"").append("duration").append("\":").append(processingTime);
	    return sb.append("}").toString();
	  }

	/**
	 * Backslashes are doubled before quotes are escaped, so a"b becomes "a\"b" and the added
	 * backslash is not doubled again.
	 */
	private String escape(String s)
	  {
		if(s != null)
	    return new StringBuilder("\"").append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"").toString();
		else
			return null;
	  }
	
	@Override
	public String toString(){
		return this.toJson();
	}
}
