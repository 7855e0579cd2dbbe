/*
 * A named, typed group of metrics that forwards each update to a StatTarget found or made in the
 * StatTargetTree singleton. The group's type is either looked up by name in
 * MetricGroupTypeRegistry or registered there on construction. While monitoring is disabled no
 * stat target exists and updates are ignored; the target is created lazily on the first update
 * once monitoring is enabled. Every update first checks the metric name and the calling API method
 * against the metric's MetricType.
 */
package com.fenlefen.reporting.rtm.api;

import com.fenlefen.reporting.rtm.RealtimeMonitoring;
import com.fenlefen.reporting.rtm.StatTarget;
import com.fenlefen.reporting.rtm.StatTargetTree;

public class MetricGroup
{
	private String name;
	/**
	 * Null while monitoring is disabled; filled by getStatTarget on the first update after it is
	 * enabled.
	 */
	private StatTarget statTarget;
	private MetricGroupType metricGroupType;
	private MetricGroup parent;

	// construct with a registered MetricGroupType
	public MetricGroup(String name,String type)
	{
		this.name = name;
		// Throws IllegalArgumentException when no type of this name is registered.
		this.metricGroupType = getRegisteredMetricGroupType(type);

		// construct/get the stat target
		this.statTarget = createStatTarget(name, metricGroupType, null);
	}

	// construct with a registered MetricGroupType
	public MetricGroup(String name,String type, MetricGroup parent)
	{
		this.name = name;
		this.metricGroupType = getRegisteredMetricGroupType(type);
		
		// construct/get the stat target
		this.statTarget = createStatTarget(name, metricGroupType, parent);
		this.parent = parent;
		
	}

	public MetricGroup(String name, MetricGroupType metricGroupType)
	{
		// Registration is skipped when a type with the same name is already registered, and that
		// earlier instance stays in the registry.
		MetricGroupTypeRegistry.getInstance().registerMetricGroupType(metricGroupType);
		this.name = name;
		this.metricGroupType = metricGroupType;
		
		// construct/get the stat target
		this.statTarget = createStatTarget(name, metricGroupType, null);
	}

	public MetricGroup(String name, MetricGroupType metricGroupType, MetricGroup parent)
	{
		MetricGroupTypeRegistry.getInstance().registerMetricGroupType(metricGroupType);
		this.name = name;
		this.metricGroupType = metricGroupType;
		
		// construct/get the stat target
		this.statTarget = createStatTarget(name, metricGroupType, parent);
		this.parent = parent;
	}


	public String getName() {
		// While monitoring is disabled there is no stat target, and the name field is returned.
		StatTarget target = getStatTarget();
		// While monitoring is disabled there is no stat target, so the name field is returned.
		return target != null ? target.getName() : name;
	}
	
	public int getId() {
		return statTarget.getId();
	}

	public MetricGroupType getMetricGroupType() {
		return metricGroupType;
	}
	public MetricGroup getParent(){
		return parent;
	}
	
	public void increment(String metricName) throws MetricException{
		if( !RealtimeMonitoring.isMonitoringEnabled() )
			return;
        
		validateMetric(metricName);
		getStatTarget().incrementMetric(metricName, 1);
	}

	public void increment(String metricName, int amount) throws MetricException{
		if( !RealtimeMonitoring.isMonitoringEnabled() )
			return;
        
		validateMetric(metricName);
		getStatTarget().incrementMetric(metricName, amount);
	}
	
	public void setValue(String metricName, int value) throws MetricException{
		if( !RealtimeMonitoring.isMonitoringEnabled() )
			return;
		validateMetric(metricName);
		// Like increment, this returns silently when monitoring is disabled, before any
		// validation.
		getStatTarget().setMetricValue(metricName, value);
	}

	public void addSample(String metricName, int sample) throws MetricException{
		if( !RealtimeMonitoring.isMonitoringEnabled() )
			return;
        
		validateMetric(metricName);
		// A sample is passed on as an increment by the sample's value, e.g. addSample("latency",
		// 40) adds 40.
		getStatTarget().incrementMetric(metricName, sample);
	}
	
	private MetricGroupType getRegisteredMetricGroupType(String type){
		
		MetricGroupType monitoredType = MetricGroupTypeRegistry.getInstance().getMetricGroupType(type);
		
		if(monitoredType == null)
			throw new IllegalArgumentException("The MetricGroupType ["+type+"] is not registered. If you are constructing a new MetricGroup, construct with MetricGroupType, or register the MetricGroupType first, or define in entity store.");
		
		return monitoredType;
		
	}
	
	private StatTarget createStatTarget(String name, MetricGroupType statTargetType, MetricGroup parent){
		if( !RealtimeMonitoring.isMonitoringEnabled() )
			return null;		
		// The parent's stat target key is part of the lookup key, so the same name under different
		// parents gives different targets.
		StatTarget statTarget = StatTargetTree.getInstance().findStatTarget(name, statTargetType.getName(), parent == null ? null : parent.statTarget);
		if (statTarget == null) {
			if(parent != null)
				statTarget = StatTargetTree.getInstance().createStatTarget(name, statTargetType, parent.statTarget);
			else
				statTarget = StatTargetTree.getInstance().createStatTarget(name, statTargetType);
		}
		return statTarget;
	}
	
	private StatTarget getStatTarget(){
		if(statTarget == null){
			statTarget = createStatTarget(name, metricGroupType, parent);
		}
		return statTarget;
	}
	
	/**
	 * Both checks expect metricName to be a MetricType name from the group type's map, not one of
	 * its generated names.
	 */
	private void validateMetric(String metricName) throws MetricException{
		if(metricGroupType.getMetricType(metricName) == null)
			throw new IllegalArgumentException("MetricGroup ["+name+"] of type ["+metricGroupType.getName()+"] does not have a metric named ["+metricName+"]");
		
		if(MetricGroupTypeRegistry.getInstance().getMetricGroupType(metricGroupType.getName()) == null )
			throw new IllegalArgumentException("MetricGroupType ["+name+"] of type ["+metricGroupType.getName()+"] does not have a metric named ["+metricName+"]");
		
		MetricType metricType = metricGroupType.getMetricType(metricName);
		
		// get calling method
		String callingMethodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		if(!metricType.isAllowedAPIMethod(callingMethodName))
			throw new MetricException("Cannot call method "+callingMethodName+"() for metric ["+metricName+"] on type ["+metricType.getClass().getName()+"].");
	}
}
