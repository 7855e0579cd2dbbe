package com.fenlefen.reporting.rtm;

import com.fenlefen.reporting.rtm.api.MetricGroupType;

import java.util.HashMap;

/*
 *  Keep submitted stat targets in a tree like structure
 */
public class StatTargetTree
{
	/**
	 * Lazily created singleton; the null check is not synchronized, so the first call should
	 * happen before several threads use it.
	 */
	private static StatTargetTree instance;

	// Mapping of stat targets. Not just top level ones but also those that have parents.
	// The HashMap key is the type and instance name with an optional suffix of the parent target key.
	HashMap<String, StatTarget> statTargets = new HashMap<String, StatTarget>();

	private StatTargetTree()
	{
	}
	
	public static StatTargetTree getInstance()
	{
		if (instance == null) {
			instance = new StatTargetTree();
		}
		return instance;

	}

	// Look up the stat target by its key, which includes the parent's key if there is a parent
	public StatTarget findStatTarget(String statTargetInstanceName, String statTargetTypeName, StatTarget parentStatTarget)
	{
		// Key is "type:name", plus "/" and the parent's key for children; e.g. type Service, name
		// orders, parent key Api:root gives "Service:orders/Api:root".
		String key = statTargetTypeName + ':' + statTargetInstanceName;
		if (parentStatTarget != null) {
			key += '/' + parentStatTarget.getKey();
		}
		synchronized (statTargets) {
			if (statTargets.containsKey(key)) {
				return statTargets.get(key);
			}
		}
		return null;
	}

	// Create a new top-level stat target.
	public StatTarget createStatTarget(String statTargetInstanceName, MetricGroupType statTargetType)
	{
		// A null or empty name registers nothing and returns null.
		if (statTargetInstanceName == null || statTargetInstanceName.length() == 0) {
			return null;
		}
		StatTarget statTarget = new StatTarget(statTargetInstanceName, statTargetType);
		// Same form as the parentless key in findStatTarget; creating again with the same key
		// replaces the stored target.
		String key = statTargetType.getName() + ':' + statTargetInstanceName;

		synchronized (statTargets) {
			statTargets.put(key, statTarget);
		}
		return statTarget;
	}
	
	public StatTarget createStatTarget(String statTargetInstanceName, MetricGroupType statTargetType, StatTarget parent)
	{
		if (statTargetInstanceName == null || statTargetInstanceName.length() == 0) {
			return null;
		}
		StatTarget statTarget = new StatTarget(statTargetInstanceName, statTargetType, parent);
		// findStatTarget finds this target only if getKey() equals "type:name/parentKey".
		String key = statTarget.getKey();

		synchronized (statTargets) {
			statTargets.put(key, statTarget);
		}
		return statTarget;
	}
}
