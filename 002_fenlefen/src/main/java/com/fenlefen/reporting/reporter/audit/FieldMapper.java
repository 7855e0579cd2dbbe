/*
 * Translates upper-case audit column names into short display labels through a fixed map that the
 * constructor fills once.
 */
package com.fenlefen.reporting.reporter.audit;

import java.util.HashMap;
import java.util.Map;

public class FieldMapper {
	
	private Map<String, String> friendlyNames = new HashMap<String, String>();

	public FieldMapper(){
		friendlyNames.put("MESSAGEID", "MessageId");
		friendlyNames.put("TEXT", "Text");
		friendlyNames.put("LOGLEVEL", "Severity");
		friendlyNames.put("LOGTIMESTAMP", "Time");
		friendlyNames.put("FILTERNAME", "Filter");
		friendlyNames.put("FILTERTYPE", "Type");
		friendlyNames.put("FILTERCATEGORY", "Category");
		friendlyNames.put("GATEWAYNAME", "Gateway");
		friendlyNames.put("GATEWAYGROUPNAME", "Group");
		friendlyNames.put("HOST", "Host");
		friendlyNames.put("HTTPREQUESTURI", "Path");
		friendlyNames.put("HTTPREQUESTVERB", "Verb");
		friendlyNames.put("ALERTCOUNT", "AlertCount");
		friendlyNames.put("AUTHENTICATION.SUBJECT.ID", "Subject");
		friendlyNames.put("PARTNER.ID", "Partner");
	}
	
	
	/**
	 * Upper-cases the key before the lookup, so "host" and "Host" both give "Host". A name with no
	 * entry returns null, and a null name throws NullPointerException.
	 */
	public String get(String name){
		return this.friendlyNames.get(name.toUpperCase());
	}
}
