/*
 * Holds one declared error response: an HTTP status code, its reason text and an entity-store PK.
 */
package com.fenlefen.coreapireg.esdao;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;

public class RESTAPIErrorResponse {

	public ESPK pk = EntityStore.ES_NULL_PK;	// PK
	public int code;			// HTTP code
	public String reason; 		// Reason 
	
	public RESTAPIErrorResponse(ESPK apiPK, int code, String reason) {
		this.pk = apiPK;
		this.code = code;
		this.reason = reason;
	}

	/**
	 * Leaves pk at its null-PK initializer.
	 */
	public RESTAPIErrorResponse(int code, String reason) {
		this.code = code;
		this.reason = reason;
	}
}
