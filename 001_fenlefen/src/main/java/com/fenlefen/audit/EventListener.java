/*
 * Single callback through which an implementer receives an AuditData message.
 */
package com.fenlefen.audit;

public interface EventListener {

	public void eventRecorded (AuditData msg) ;

}
