/*
 * Builds a single-level "Portal Summary" report definition that lists distinct organizations,
 * clients, services or methods, chosen by the type string. Rows are filtered by client, Client
 * metric group type, an optional service and an optional organization. The level requests no
 * metrics, only a group-by column, and is set to a line chart of type Service.
 */
package com.fenlefen.api.reports.metrics.db;

import com.fenlefen.api.reports.audit.model.Condition;
import com.fenlefen.api.reports.audit.model.ConditionGroup;
import com.fenlefen.api.reports.metrics.model.CustomReport;
import com.fenlefen.api.reports.metrics.model.Level;
import com.fenlefen.api.reports.metrics.model.VisibleMetric;

import java.util.ArrayList;
import java.util.List;

public class PortalInfoReport extends CustomReport
{
	private static final long serialVersionUID = 2097600280844876416L;
	/** 
	 * Placeholder client name; a NEQ condition on it matches every real client
	 */
	private static final String ALLCLIENTS_DUMMY = "com.axway.allclients";

	/**
	 * The api argument is applied as a SERVICENAME filter, and exactly one level is built.
	 */
	public PortalInfoReport(String type, List<String> clients, boolean includeAnonymousClients, List<String> services, String api, String organization)
	{
		super.setName("Portal Summary");
		super.setType("Service");

		List<Level> levels = new ArrayList<Level>();
		levels.add(createLevel(0, type, clients, services, api, organization, includeAnonymousClients));

		super.setLevels(levels);
	}

	private Level createLevel(int lvl, String type, List<String> clients, List<String> services, String api, String organization, boolean includeAnonymousClients)
	{
		Level level = new Level();

		ConditionGroup clientGroup = new ConditionGroup();
		try
		{
			clientGroup.setWhere("OR");
		}
		catch (Exception e) { }
		// With anonymous clients included, the client list is ignored and a single NEQ on the
		// placeholder name accepts any client; otherwise each listed client is ORed in.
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
		// An empty client list would leave this group empty and skipped below; the placeholder EQ
		// keeps a client filter in place instead.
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
		// A null or empty organization adds no condition, so no organization filter is attached.
		if(organization != null && organization.length()>0)
		{
			Condition conditionOrg = new Condition();
			conditionOrg.setName("ORGANIZATIONNAME");
			conditionOrg.setOperation("EQ");
			conditionOrg.setValue(organization);
			organizationGroup.addCondition(conditionOrg);
		}

		ConditionGroup serviceGroup = new ConditionGroup();
		try
		{
			serviceGroup.setLogic("AND");
			serviceGroup.setWhere("OR");
		}
		catch (Exception e) { }
		// A null or empty api leaves the service group empty and skipped, so all services are
		// included.
		if(api != null && api.length()>0)
		{
			Condition conditionOrg = new Condition();
			conditionOrg.setName("SERVICENAME");
			conditionOrg.setOperation("EQ");
			conditionOrg.setValue(api);
			serviceGroup.addCondition(conditionOrg);
		}

		ConditionGroup metricGroupType = new ConditionGroup();
		try
		{
			metricGroupType.setLogic("AND");
			metricGroupType.setWhere("OR");
		}
		catch (Exception e) { }
		Condition conditionMGT2 = new Condition();
		conditionMGT2.setName("CLIENTMETRICGROUPTYPE");
		conditionMGT2.setOperation("EQ");
		conditionMGT2.setValue("Client");
		metricGroupType.addCondition(conditionMGT2);

		List<String> groupBy = new ArrayList<String>();
		// Example: "getapps" groups by CLIENTNAME and "getmethods" by METHODNAME; any other type
		// leaves groupBy empty.
		if(type.equals("getorgs"))
		{
			groupBy.add("ORGANIZATIONNAME");
		}
		else if (type.equals("getapps")) 
		{
			groupBy.add("CLIENTNAME");
		}
		else if(type.equals("getapis"))
		{
			groupBy.add("SERVICENAME");
		}
		else if (type.equals("getmethods"))
		{
			groupBy.add("METHODNAME");
		}

		// The metric list stays empty because the level is used only for its distinct group-by
		// values.
		List<VisibleMetric> metrics = new ArrayList<VisibleMetric>();

		// Unlike the summary report, no method or group-name group exists here; empty groups are
		// skipped so absent filters impose nothing.
		if(clientGroup.getConditions().size()>0) level.addConditionGroup(clientGroup);
		if(metricGroupType.getConditions().size()>0) level.addConditionGroup(metricGroupType);
		if(serviceGroup.getConditions().size()>0) level.addConditionGroup(serviceGroup);
		if(organizationGroup.getConditions().size()>0) level.addConditionGroup(organizationGroup);

		level.setMetrics(metrics);
		level.setGroupBy(groupBy);
		level.setChart("line");
		level.setType("Service");

		return level;
	}
}
