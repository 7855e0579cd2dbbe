/*
 * Builds the definition of a "Portal Summary" report of type Service from portal filter inputs and
 * hands it to the CustomReport superclass as one or two Level objects. The constructor turns the
 * subtype string into EReportSubType, then calls createLevel for level 0, and for level 1 only
 * under the original subtype. Each level filters by client names, by the client metric group type,
 * by service names and, when given, by organization and method. It groups by columns chosen from
 * the type ("app" or "api"), the subtype and the level index, and shows five fixed metrics on a
 * line chart.
 */
package com.fenlefen.api.reports.metrics.db;

import com.fenlefen.api.reports.audit.model.Condition;
import com.fenlefen.api.reports.audit.model.ConditionGroup;
import com.fenlefen.api.reports.metrics.model.CustomReport;
import com.fenlefen.api.reports.metrics.model.Level;
import com.fenlefen.api.reports.metrics.model.VisibleMetric;

import java.util.ArrayList;
import java.util.List;

public class PortalCustomReport extends CustomReport {

	private static final long serialVersionUID = 107838809643183291L;

	/**
	 * Internal form of the reportSubType argument; it decides how many levels are built and which
	 * group-by columns each level gets.
	 */
	protected enum EReportSubType {
		E_REPORT_SUBTYPE_ORIGINAL,
		E_REPORT_SUBTYPE_ALLTRAFFIC,
		E_REPORT_SUBTYPE_SUBSETTRAFFIC }
	
	public PortalCustomReport(String type, List<String> clients, boolean
			includeAnonymousClients, List<String> services, String method,
			String organization, String reportSubType) {
		super.setName("Portal Summary");
		super.setType("Service");
		
		EReportSubType eReportSubType = this.getReportSubType(reportSubType);
		
		List<Level> levels = new ArrayList<>();
		levels.add(createLevel(0, type, clients, services, method, organization, includeAnonymousClients, eReportSubType));
		
		// only the original report subtype gets a second grouping level
		if(EReportSubType.E_REPORT_SUBTYPE_ORIGINAL == eReportSubType)
			levels.add(createLevel(1, type, clients, services, method, organization, includeAnonymousClients, eReportSubType));

		super.setLevels(levels);
	}

	/**
	 * Matches case-insensitively, so "TrafficAll" and "trafficall" both give
	 * E_REPORT_SUBTYPE_ALLTRAFFIC; null or any unrecognised value, such as "summary", falls back
	 * to E_REPORT_SUBTYPE_ORIGINAL.
	 */
	private EReportSubType getReportSubType(String reportSubType)
	{
		EReportSubType eReportSubType = EReportSubType.E_REPORT_SUBTYPE_ORIGINAL;

		if (reportSubType != null && reportSubType.compareToIgnoreCase("trafficSubset") == 0)
			eReportSubType = EReportSubType.E_REPORT_SUBTYPE_SUBSETTRAFFIC;
		else if (reportSubType != null && reportSubType.compareToIgnoreCase("trafficAll") == 0)
			eReportSubType = EReportSubType.E_REPORT_SUBTYPE_ALLTRAFFIC;
		else if (reportSubType != null && reportSubType.compareToIgnoreCase("original") == 0)
			eReportSubType = EReportSubType.E_REPORT_SUBTYPE_ORIGINAL;
		
		return(eReportSubType);
	}

	/**
	 * Requires non-null clients and services, since both are iterated, and a non-null type, since
	 * it is compared with equals; lvl only changes the group-by columns, and only for the original
	 * subtype.
	 */
	private Level createLevel(int lvl, String type, List<String> clients, List<String> services, String method,
			String organization, boolean includeAnonymousClients, EReportSubType eReportSubType) {

		Level level = new Level();

		// add client conditions
		ConditionGroup clientGroup = new ConditionGroup();
		
		// Unlike the other groups, the client group sets only where and not logic.
		try  { clientGroup.setWhere("OR"); } catch(Exception ex) {}
		for (String client : clients) {
			Condition condition = new Condition();
			condition.setName("CLIENTNAME");
			condition.setOperation("EQ");
			condition.setValue(client);
			clientGroup.addCondition(condition);
		}

		// Anonymous clients are matched by a BEGINS condition on the "Pass Through" prefix rather
		// than by an exact name.
		if (includeAnonymousClients) {
			Condition condition = new Condition();
			condition.setName("CLIENTNAME");
			condition.setOperation("BEGINS");
			condition.setValue("Pass Through");
			clientGroup.addCondition(condition);
		}

		// With no clients and includeAnonymousClients false, the "_fail_condition_" value is added
		// so the client group is never empty; it therefore always passes the size check further
		// down and is attached to every level.
		if(clientGroup.getConditions().size() == 0) {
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
		}
		catch(Exception ex){}

		// add organization condition
		if(null != organization && organization.length() > 0) {
			// Reached only for a non-null, non-empty organization; otherwise organizationGroup
			// stays empty and is left off the level, so no organization condition applies.
			Condition conditionOrg = new Condition();
			conditionOrg.setName("ORGANIZATIONNAME");
			conditionOrg.setOperation("EQ");
			conditionOrg.setValue(organization);
			organizationGroup.addCondition(conditionOrg);
		}

		// add method conditions
		ConditionGroup methodGroup = new ConditionGroup();
		try {
			methodGroup.setLogic("AND");
			methodGroup.setWhere("OR");
		}
		catch(Exception ex){}

		// add method condition
		if(null != method && method.length() > 0) {
			// Same rule for method: null or "" leaves methodGroup empty, and it is skipped when
			// groups are attached.
			Condition conditionOrg = new Condition();
			conditionOrg.setName("METHODNAME");
			conditionOrg.setOperation("EQ");
			conditionOrg.setValue(method);
			methodGroup.addCondition(conditionOrg);
		}

		// Always holds exactly one condition, CLIENTMETRICGROUPTYPE EQ "Client", so it is attached
		// to every level.
		ConditionGroup metricGroupType = new ConditionGroup();
		try {
			metricGroupType.setLogic("AND");
			metricGroupType.setWhere("OR");
		}
		catch(Exception ex){}
		Condition conditionMGT2 = new Condition();
		conditionMGT2.setName("CLIENTMETRICGROUPTYPE");
		conditionMGT2.setOperation("EQ");
		conditionMGT2.setValue("Client");
		metricGroupType.addCondition(conditionMGT2);

		// add service conditions
		ConditionGroup serviceGroup = new ConditionGroup();
		try {
			serviceGroup.setLogic("AND");
			serviceGroup.setWhere("OR");
		}
		catch(Exception ex){}

		// One EQ condition per service; an empty services list leaves the group empty, so no
		// service condition is attached.
		for (String service : services) {
			Condition condition = new Condition();
			condition.setName("SERVICENAME");
			condition.setOperation("EQ");
			condition.setValue(service);
			serviceGroup.addCondition(condition);
		}

		// ALLTRAFFIC groups by two columns at once, SUBSETTRAFFIC by the first of those two, and
		// ORIGINAL splits them across the two levels. Example: type "api" with the original
		// subtype gives SERVICENAME at level 0 and METHODNAME at level 1. A type other than "app"
		// or "api" leaves groupBy empty.
		List<String> groupBy = new ArrayList<>();		
		{
			// add group by
			if(EReportSubType.E_REPORT_SUBTYPE_ALLTRAFFIC == eReportSubType) {
				if (type.equals("app")) {
					groupBy.add("ORGANIZATIONNAME");
					groupBy.add("CLIENTNAME");
				}
				else if (type.equals("api")) {
					groupBy.add("SERVICENAME");
					groupBy.add("METHODNAME");
				}
			}
			else if(EReportSubType.E_REPORT_SUBTYPE_SUBSETTRAFFIC == eReportSubType) {
				if (type.equals("app")) {
					groupBy.add("ORGANIZATIONNAME");
				}
				else if (type.equals("api")) {
					groupBy.add("SERVICENAME");
				}
			}
			else if(EReportSubType.E_REPORT_SUBTYPE_ORIGINAL == eReportSubType) {
				if (type.equals("app")) {
					if(lvl == 0)
						groupBy.add("ORGANIZATIONNAME");
					else if(lvl == 1)
						groupBy.add("CLIENTNAME");
				}
				else if (type.equals("api")) {
					if(lvl == 0)
						groupBy.add("SERVICENAME");
					else if(lvl == 1)
						groupBy.add("METHODNAME");
				}
			}
		}

		// add metrics
		List<VisibleMetric> metrics = new ArrayList<>();
		// Every level gets the same five metrics, in this order.
		metrics.add(new VisibleMetric("numMessages"));
		metrics.add(new VisibleMetric("successes"));
		metrics.add(new VisibleMetric("failures"));
		metrics.add(new VisibleMetric("exceptions"));
		metrics.add(new VisibleMetric("processingTimeAvg"));

		// only display if there are conditions
		if(clientGroup.getConditions().size() > 0)
			level.addConditionGroup(clientGroup);
		if(metricGroupType.getConditions().size() > 0)
			level.addConditionGroup(metricGroupType);
		if(serviceGroup.getConditions().size() > 0)
			level.addConditionGroup(serviceGroup);
		if(organizationGroup.getConditions().size() > 0)
			level.addConditionGroup(organizationGroup);
		if(methodGroup.getConditions().size() > 0)
			level.addConditionGroup(methodGroup);
		
		// Condition groups were attached in the fixed order client, metric group type, service,
		// organization, method, and empty groups were skipped.
		level.setMetrics(metrics);
		level.setGroupBy(groupBy);
		level.setChart("line");
		level.setType("Service");
		return level;
	}
}
