/*
 * Builds a single-level "Portal Summary" report definition of type Service whose one level groups
 * by a single column picked by the type string. The filters follow PortalCustomReport: client
 * names, optional anonymous prefix, the client metric group type and an optional organization.
 * Here the api argument becomes a SERVICENAME condition and there is no method filter. The level
 * gets an empty metric list and a line chart.
 */
package com.fenlefen.api.reports.metrics.db;

import com.fenlefen.api.reports.audit.model.Condition;
import com.fenlefen.api.reports.audit.model.ConditionGroup;
import com.fenlefen.api.reports.metrics.model.CustomReport;
import com.fenlefen.api.reports.metrics.model.Level;
import com.fenlefen.api.reports.metrics.model.VisibleMetric;

import java.util.ArrayList;
import java.util.List;

public class PortalInfoReport extends CustomReport {

	private static final long serialVersionUID = 2097600280844876416L;

	public PortalInfoReport(String type, List<String> clients, boolean includeAnonymousClients,
			List<String> services, String api, String organization) {
		super.setName("Portal Summary");
		super.setType("Service");

		List<Level> levels = new ArrayList<>();
		levels.add(createLevel(0, type, clients, services, api, organization, includeAnonymousClients));

		super.setLevels(levels);
	}

	/**
	 * Requires non-null clients and type: clients is iterated and type is compared with equals.
	 */
	private Level createLevel(int lvl, String type, List<String> clients, List<String> services, String api,
			String organization, boolean includeAnonymousClients) {

		Level level = new Level();

		// add client conditions
		ConditionGroup clientGroup = new ConditionGroup();
		try {
			clientGroup.setWhere("OR");
		} catch (Exception ex) {
		}
		for (String client : clients) {
			Condition condition = new Condition();
			condition.setName("CLIENTNAME");
			condition.setOperation("EQ");
			condition.setValue(client);
			clientGroup.addCondition(condition);
		}

		if (includeAnonymousClients) {
			Condition condition = new Condition();
			condition.setName("CLIENTNAME");
			condition.setOperation("BEGINS");
			condition.setValue("Pass Through");
			clientGroup.addCondition(condition);
		}

		// With no clients and no anonymous option, the "_fail_condition_" value keeps the client
		// group non-empty, so it is always attached.
		if (clientGroup.getConditions().size() == 0) {
			// add fail condition if necessary
			Condition condition = new Condition();
			condition.setName("CLIENTNAME");
			condition.setOperation("EQ");
			condition.setValue("_fail_condition_");
			clientGroup.addCondition(condition);
		}

		// add organization conditions
		ConditionGroup organizationGroup = new ConditionGroup();
		try {
			organizationGroup.setLogic("AND");
			organizationGroup.setWhere("OR");
		} catch (Exception ex) {
		}

		// add organization condition
		if (null != organization && organization.length() > 0) {
			// Only a non-null, non-empty organization adds a condition; otherwise the organization
			// group stays empty and is not attached.
			Condition conditionOrg = new Condition();
			conditionOrg.setName("ORGANIZATIONNAME");
			conditionOrg.setOperation("EQ");
			conditionOrg.setValue(organization);
			organizationGroup.addCondition(conditionOrg);
		}

		// add service conditions
		ConditionGroup serviceGroup = new ConditionGroup();
		try {
			serviceGroup.setLogic("AND");
			serviceGroup.setWhere("OR");
		} catch (Exception ex) {
		}

		// add api conditions
		if (null != api && api.length() > 0) {
			// The single api value, when non-empty, becomes a SERVICENAME EQ condition; null or ""
			// leaves serviceGroup empty and it is skipped.
			Condition conditionOrg = new Condition();
			conditionOrg.setName("SERVICENAME");
			conditionOrg.setOperation("EQ");
			conditionOrg.setValue(api);
			serviceGroup.addCondition(conditionOrg);
		}

		ConditionGroup metricGroupType = new ConditionGroup();
		try {
			metricGroupType.setLogic("AND");
			metricGroupType.setWhere("OR");
		} catch (Exception ex) {
		}
		Condition conditionMGT2 = new Condition();
		conditionMGT2.setName("CLIENTMETRICGROUPTYPE");
		conditionMGT2.setOperation("EQ");
		conditionMGT2.setValue("Client");
		metricGroupType.addCondition(conditionMGT2);

		List<String> groupBy = new ArrayList<>();
		// Exactly one group-by column per recognised type, for example "getapis" gives
		// SERVICENAME; matching is case-sensitive, and any other value leaves groupBy empty.
		if (type.equals("getorgs")) {
			groupBy.add("ORGANIZATIONNAME");

		} else if (type.equals("getapps")) {
			groupBy.add("CLIENTNAME");

		} else if (type.equals("getapis")) {
			groupBy.add("SERVICENAME");

		} else if (type.equals("getmethods")) {
			groupBy.add("METHODNAME");
		}
		// add metrics
		List<VisibleMetric> metrics = new ArrayList<>();

		// only display if there are conditions
		if (clientGroup.getConditions().size() > 0)
			level.addConditionGroup(clientGroup);
		if (metricGroupType.getConditions().size() > 0)
			level.addConditionGroup(metricGroupType);
		if (serviceGroup.getConditions().size() > 0)
			level.addConditionGroup(serviceGroup);
		if (organizationGroup.getConditions().size() > 0)
			level.addConditionGroup(organizationGroup);

		// Groups were attached in the order client, metric group type, service, organization; the
		// metrics list is empty, so this level carries no visible metrics.
		level.setMetrics(metrics);
		level.setGroupBy(groupBy);
		level.setChart("line");
		level.setType("Service");
		return level;
	}

}
