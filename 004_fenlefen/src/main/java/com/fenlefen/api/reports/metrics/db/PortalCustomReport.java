/*
 * Builds a "Portal Summary" metrics report definition that filters Client-type metric rows by
 * client, metric group type, service, organization, method and, on the first level, group name,
 * and reports five message statistics as a line chart. The constructor turns the subtype string
 * into an enum and builds level 0, then a drill-down level 1 only for the original subtype.
 * createLevel collects the filters into condition groups, adds only the groups that hold
 * conditions, and picks the group-by columns from the report type and subtype.
 */
package com.fenlefen.api.reports.metrics.db;

import com.fenlefen.api.reports.audit.model.Condition;
import com.fenlefen.api.reports.audit.model.ConditionGroup;
import com.fenlefen.api.reports.metrics.model.CustomReport;
import com.fenlefen.api.reports.metrics.model.Level;
import com.fenlefen.api.reports.metrics.model.VisibleMetric;
import com.fenlefen.dwe.Service;

import java.util.ArrayList;
import java.util.List;

public class PortalCustomReport extends CustomReport
{
	private static final long serialVersionUID = 107838809643183291L;

	/**
	 * Subtypes differ only in grouping: original spreads two columns over two levels, all-traffic
	 * puts both columns on one level, and subset keeps only the first column.
	 */
	protected static enum EReportSubType
	{
		E_REPORT_SUBTYPE_ORIGINAL,
		E_REPORT_SUBTYPE_ALLTRAFFIC,
		E_REPORT_SUBTYPE_SUBSETTRAFFIC
	}

	/** 
	 * Placeholder client name; a NEQ condition on it matches every real client
	 */
	private static final String ALLCLIENTS_DUMMY = "com.axway.allclients";

	public PortalCustomReport(String type, List<String> clients, boolean includeAnonymousClients, List<String> services, String method, String organization, String reportSubType)
	{
		super.setName("Portal Summary");
		super.setType("Service");

		// A null or unrecognised subtype string falls back to the original subtype.
		EReportSubType eReportSubType = getReportSubType(reportSubType);

		List<Level> levels = new ArrayList<Level>();
		levels.add(createLevel(0, type, clients, services, method, organization, includeAnonymousClients, eReportSubType));

		// Only the original subtype gets the second, finer-grained level; the other subtypes
		// produce a single level.
		if(EReportSubType.E_REPORT_SUBTYPE_ORIGINAL == eReportSubType)
			levels.add(createLevel(1, type, clients, services, method, organization, includeAnonymousClients, eReportSubType));

		super.setLevels(levels);
	}

	private EReportSubType getReportSubType(String reportSubType)
	{
		EReportSubType eReportSubType = EReportSubType.E_REPORT_SUBTYPE_ORIGINAL;

		// Matching ignores case, so "TrafficAll" and "trafficall" both select all-traffic; any
		// other value, including null, keeps the default set above.
		if(reportSubType != null && reportSubType.compareToIgnoreCase("trafficSubset")==0)
			eReportSubType = EReportSubType.E_REPORT_SUBTYPE_SUBSETTRAFFIC;
		else if(reportSubType != null && reportSubType.compareToIgnoreCase("trafficAll")==0)
			eReportSubType = EReportSubType.E_REPORT_SUBTYPE_ALLTRAFFIC;
		else if(reportSubType != null && reportSubType.compareToIgnoreCase("original")==0)
			eReportSubType = EReportSubType.E_REPORT_SUBTYPE_ORIGINAL;

		return eReportSubType;
	}
	
	/**
	 * Builds the filters, grouping and metrics for one level; lvl is 0 or 1 and decides both the
	 * group-name filter and, for the original subtype, the group-by column.
	 */
	private Level createLevel(int lvl, String type, List<String> clients, List<String> services, String method, String organization, boolean includeAnonymousClients, EReportSubType eReportSubType)
	{
		Level level = new Level();

		ConditionGroup clientGroup = new ConditionGroup();
		try
		{
			// Client conditions are joined with OR, so a row passes if it matches any listed
			// client; unlike the other groups, no AND logic is set here.
			clientGroup.setWhere("OR");
		}
		catch (Exception e) { }
		// With anonymous clients included, the client list is ignored and a single NEQ on the
		// placeholder name stands in for "any client".
		if(includeAnonymousClients)
		{
			Condition condition = new Condition();
			condition.setName("CLIENTNAME");
			condition.setOperation("NEQ");
			condition.setValue(ALLCLIENTS_DUMMY);
			clientGroup.addCondition(condition);
		}
		else
		{
			for(String client : clients)
			{
				Condition condition = new Condition();
				condition.setName("CLIENTNAME");
				condition.setOperation("EQ");
				condition.setValue(client);
				clientGroup.addCondition(condition);
			}
		}
		// An empty client list would leave this group empty and skipped below, dropping the client
		// filter altogether; the placeholder EQ keeps the group so the filter still applies.
		if(clientGroup.getConditions().size() == 0)
		{
			Condition condition = new Condition();
			condition.setName("CLIENTNAME");
			condition.setOperation("EQ");
			condition.setValue("_fail_condition_");
			clientGroup.addCondition(condition);
		}

		ConditionGroup organizationGroup = new ConditionGroup();
		try
		{
			organizationGroup.setLogic("AND");
			organizationGroup.setWhere("OR");
		}
		catch (Exception e) { }
		// A null or empty organization adds no condition, so the group stays empty and is not
		// attached to the level.
		if(organization != null && organization.length()>0)
		{
			Condition conditionOrg = new Condition();
			conditionOrg.setName("ORGANIZATIONNAME");
			conditionOrg.setOperation("EQ");
			conditionOrg.setValue(organization);
			organizationGroup.addCondition(conditionOrg);
		}

		ConditionGroup methodGroup = new ConditionGroup();
		try
		{
			methodGroup.setLogic("AND");
			methodGroup.setWhere("OR");
		}
		catch (Exception e) { }
		if(method != null && method.length()>0)
		{
			Condition conditionOrg = new Condition();
			conditionOrg.setName("METHODNAME");
			conditionOrg.setOperation("EQ");
			conditionOrg.setValue(method);
			methodGroup.addCondition(conditionOrg);
		}

		ConditionGroup metricGroupType = new ConditionGroup();
		try
		{
			metricGroupType.setLogic("AND");
			metricGroupType.setWhere("OR");
		}
		catch (Exception e) { }
		// This condition is always present, so every level is limited to Client metric group rows.
		Condition conditionMGT2 = new Condition();
		conditionMGT2.setName("CLIENTMETRICGROUPTYPE");
		conditionMGT2.setOperation("EQ");
		conditionMGT2.setValue("Client");
		metricGroupType.addCondition(conditionMGT2);

		ConditionGroup serviceGroup = new ConditionGroup();
		try
		{
			serviceGroup.setLogic("AND");
			serviceGroup.setWhere("OR");
		}
		catch (Exception e) { }
		// Services are ORed together; an empty list leaves the group empty, which means no service
		// filter at all.
		for(String service : services)
		{
			Condition condition = new Condition();
			condition.setName("SERVICENAME");
			condition.setOperation("EQ");
			condition.setValue(service);
			serviceGroup.addCondition(condition);
		}

		// filter by Group
		ConditionGroup groupCG = new ConditionGroup();
		try
		{
			groupCG.setLogic("AND");
			groupCG.setWhere("OR");
		}
		catch (Exception e) { }
		// Only level 0 is restricted to the current group name from the Service singleton; level 1
		// gets no group filter.
		if(lvl == 0)
		{
			Condition condition = new Condition();
			condition.setName("GROUPNAME");
			condition.setOperation("EQ");
			condition.setValue(Service.getInstance().getGroupName());
			groupCG.addCondition(condition);
		}
		
		
		List<String> groupBy = new ArrayList<String>();
		// Example: type "app" with all-traffic groups by ORGANIZATIONNAME then CLIENTNAME on one
		// level, while original groups level 0 by ORGANIZATIONNAME and level 1 by CLIENTNAME; a
		// type other than "app" or "api" leaves groupBy empty.
		if(EReportSubType.E_REPORT_SUBTYPE_ALLTRAFFIC == eReportSubType)
		{
			if(type.equals("app"))
			{
				groupBy.add("ORGANIZATIONNAME");
				groupBy.add("CLIENTNAME");
			}
			else if(type.equals("api"))
			{
				groupBy.add("SERVICENAME");
				groupBy.add("METHODNAME");
			}
		}
		else if(EReportSubType.E_REPORT_SUBTYPE_SUBSETTRAFFIC == eReportSubType)
		{
			if(type.equals("app"))
			{
				groupBy.add("ORGANIZATIONNAME");
			}
			else if(type.equals("api"))
			{
				groupBy.add("SERVICENAME");
			}
		}
		else if(EReportSubType.E_REPORT_SUBTYPE_ORIGINAL == eReportSubType)
		{
			
			if (type.equals("app"))
			{
				if (lvl == 0)
				{
					groupBy.add("ORGANIZATIONNAME");
				}
				else if (lvl == 1)
				{
					groupBy.add("CLIENTNAME");
				}
			}
			else if (type.equals("api"))
			{
				if (lvl == 0)
				{
					groupBy.add("SERVICENAME");
				}
				else if (lvl == 1)
				{
					groupBy.add("METHODNAME");
				}
			} 
		}
		
		List<VisibleMetric> metrics = new ArrayList<VisibleMetric>();
		metrics.add(new VisibleMetric("numMessages"));
		metrics.add(new VisibleMetric("successes"));
		metrics.add(new VisibleMetric("failures"));
		metrics.add(new VisibleMetric("exceptions"));
		metrics.add(new VisibleMetric("processingTimeAvg"));
		
		// Groups are attached in a fixed order and empty ones are skipped, so a filter that was
		// not supplied places no constraint on the level.
		if(clientGroup.getConditions().size()>0) level.addConditionGroup(clientGroup);
		if(metricGroupType.getConditions().size()>0) level.addConditionGroup(metricGroupType);
		if(serviceGroup.getConditions().size()>0) level.addConditionGroup(serviceGroup);
		if(organizationGroup.getConditions().size()>0) level.addConditionGroup(organizationGroup);
		if(methodGroup.getConditions().size()>0) level.addConditionGroup(methodGroup);
		if(groupCG.getConditions().size()>0) level.addConditionGroup(groupCG);
		level.setMetrics(metrics);
		level.setGroupBy(groupBy);
		level.setChart("line");
		level.setType("Service");

		return level;
	}
}
