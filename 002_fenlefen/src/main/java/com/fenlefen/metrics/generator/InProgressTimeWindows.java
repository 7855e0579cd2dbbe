/*
 * Records the time windows registered for each topology id and answers which of them fall inside a
 * given window. Every method synchronizes on the instance, so concurrent add, remove and query
 * calls see a consistent map and lists.
 */
package com.fenlefen.metrics.generator;

import com.fenlefen.metrics.eventlog.reader.TimeWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InProgressTimeWindows
{
	private Map<String,List<TimeWindow>> inProgress = new HashMap<String, List<TimeWindow>>();
			
	public synchronized void add(String topologyId, TimeWindow tw)
	{
		// Lists are created on the first add for a topology; remove never deletes a list that has
		// become empty, so the key stays in the map.
		List<TimeWindow> inProgressTws = inProgress.get(topologyId);
		if(inProgressTws == null)
		{
			inProgressTws = new ArrayList<TimeWindow>();
			inProgress.put(topologyId, inProgressTws);
		}
		inProgressTws.add(tw);
	}
	
	public synchronized void remove(String topologyId, TimeWindow tw)
	{
		List<TimeWindow> inProgressTws = inProgress.get(topologyId);
		if(inProgressTws == null)
		{
			return;
		}
		// List.remove matches by TimeWindow.equals and removes one occurrence; a window that was
		// never added is ignored.
		inProgressTws.remove(tw);		
	}
	
	public synchronized List<TimeWindow> getTimeWindowsInProgress(String topologyId, TimeWindow twToCheck)
	{
		// A new list is returned on every call, so callers can iterate it after the lock is
		// released; the TimeWindow objects inside are the same ones held here.
		List<TimeWindow> inProgressForTW = new ArrayList<TimeWindow>();
		List<TimeWindow> inProgressTws = inProgress.get(topologyId);
		if(inProgressTws == null)
		{
			return inProgressForTW;
		}
		for(TimeWindow inProgressTw : inProgressTws)
		{
			if(twToCheck.contains(inProgressTw))
			{
				inProgressForTW.add(inProgressTw);		
			}
		}
		
		return inProgressForTW;
	}
}
