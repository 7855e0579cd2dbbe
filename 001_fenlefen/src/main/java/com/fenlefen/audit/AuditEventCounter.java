/*
 * Groups each recorded audit event by its event id and traces the group's size once it holds five
 * or more. The groups sit in a static map, so every counter instance adds to and reads the same
 * counts.
 */
package com.fenlefen.audit;

import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.HashMap;

public class AuditEventCounter implements EventListener {

	private final int	THRESHOLD	= 5;

	@Override
	public void eventRecorded(AuditData em) {
		Trace.info("event Recorded triggered");
		bucketEvent(em);
	}

	private void bucketEvent(AuditData em) {
		if (eventBucket.containsKey(em.getEventId())) {
			eventBucket.get(em.getEventId()).add(em);
		} else {
			ArrayList<AuditData> eml = new ArrayList<AuditData>();
			eml.add(em);
			eventBucket.put(em.getEventId(), eml);
		}

		// There is no reset, so from the fifth event on, every further event with that id is
		// traced again.
		if (eventBucket.get(em.getEventId()).size() >= THRESHOLD) {
			Trace.info("Number of '" + em.getEventId() + "' events is "
					+ eventBucket.get(em.getEventId()).size());
		}
	}

	// recorded EventMessages grouped by event id; the count is reported
	// once a group reaches the threshold
	private static HashMap<Integer, ArrayList<AuditData>>	eventBucket			= new HashMap<Integer, ArrayList<AuditData>>();
}
