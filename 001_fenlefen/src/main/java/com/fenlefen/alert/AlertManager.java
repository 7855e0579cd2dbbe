/*
 * Loads alert processors from configuration and routes alert entries to them. configure lists the
 * AlertSystem children of the module entity and builds a processor for each by reflection. It
 * first instantiates the class named in the entity's "class" field as an AlertInterface, then
 * instantiates and configures the class that getProcessor returns. sendAlert updates monitoring
 * metrics first, then finds each notification's processor by alert system key and calls it. The
 * static factories build notification objects, choosing the email variant by entity type name. The
 * static instance is set only at the end of configure, so getInstance returns null until configure
 * has run once.
 */
package com.fenlefen.alert;

import com.fenlefen.alert.email.EmailAlertNotification;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.Dictionary;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.util.TraceEntity;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.reporting.rtm.MonitoringLogger;
import com.fenlefen.reporting.rtm.RealtimeMonitoring;
import com.fenlefen.reporting.rtm.api.MetricException;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;

public class AlertManager implements LoadableModule {

	private static final String FIELD_ALERT_SYSTEM = "alertSystem";
	private static final String TYPE_ALERT_NOTIFICATION = "AlertNotification";
	private static final String TYPE_EMAIL_ALERT_SYSTEM = "EmailAlertSystem";
	private static final String TYPE_EMAIL_ALERT_NOTIFICATION = "EmailAlertNotification";
	private static AlertManager instance;

	public static AlertManager getInstance() {
		return instance;
	}

	/**
	 * Chooses the class by the entity's type name: an EmailAlertNotification type gives
	 * EmailAlertNotification, and every other type gives DefaultAlertNotification.
	 */
	public static AlertNotification createNotification(EntityStore es, Entity alertFilter)
			throws EntityStoreException {
		AlertNotification result;
		if (TYPE_EMAIL_ALERT_NOTIFICATION.equals(alertFilter.getType().getName())) {
			result = new EmailAlertNotification(es, alertFilter);
		} else {
			result = new DefaultAlertNotification(es, alertFilter);
		}
		return result;
	}

	/**
	 * Builds a notification for an alert system that has no stored notification entity: a
	 * defaulted entity of the matching type (an email system gets an email notification) is
	 * pointed at the system key and passed to createNotification.
	 */
	public static AlertNotification createNotificationForAlertSystem(EntityStore es, ESPK alertSystemPk)
			throws EntityStoreException {
		Entity alertSys = es.getEntity(alertSystemPk);
		String notificationType;
		if (TYPE_EMAIL_ALERT_SYSTEM.equals(alertSys.getType().getName())) {
			notificationType = TYPE_EMAIL_ALERT_NOTIFICATION;
		} else {
			notificationType = TYPE_ALERT_NOTIFICATION;
		}

		Entity notifEntity = EntityStoreDelegate.createDefaultedEntity(es, notificationType);
		notifEntity.setReferenceField(FIELD_ALERT_SYSTEM, alertSystemPk);
		return createNotification(es, notifEntity);
	}

	/**
	 * Each configured processor is stored twice, under the portable key and the plain key of its
	 * AlertSystem entity, and configure rebuilds the map.
	 */
	private Map<ESPK, AlertProcessor> alertProcessors = new HashMap<ESPK, AlertProcessor>();

	@Override
	public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
		EntityStore es = pack.getStore();
		EntityType alertType = es.getTypeForName("AlertSystem");

		Trace.debug("configure AlertManager {");
		Trace.indentEnter();
		// Clearing first means a reconfigure drops processors for alert systems that no longer
		// exist.
		alertProcessors.clear();
		try {
			PortableESPKFactory ppkf = PortableESPKFactory.newInstance();

			for (ESPK alertPK : es.listChildren(obj.getPK(), alertType)) {
				Entity entity = es.getEntity(alertPK);
				TraceEntity.trace(entity, 5);

				String alertClassName = entity.getStringValue("class");

				// A bad class name, a failed cast or a configure error is logged and skips only
				// this alert system. The put comes after configure, so a processor that fails to
				// configure never enters the map.
				try {
					Class<?> c = Class.forName(alertClassName);
					AlertInterface alertObj = (AlertInterface) c.newInstance();
					c = alertObj.getProcessor();
					AlertProcessor processor = (AlertProcessor) c.newInstance();

					processor.configure(pack, entity);

					// Both key forms map to the same processor, so a lookup with either form finds
					// it.
					alertProcessors.put(ppkf.createPortableESPK(es, alertPK), processor);
					alertProcessors.put(alertPK, processor);
				} catch (Throwable e) {
					Trace.error(e);
				}

			}
		} finally {
			Trace.indentLeave();
			Trace.debug("}");
		}

		// Set even when some processors failed, so getInstance serves whatever subset was
		// configured.
		instance = this;
	}

	@Override
	public void load(LoadableModule l, String type) {
	}

	@Override
	public void unload() {
		Trace.debug("unloading AlertManager instance");
	}

	public void process(AlertEntry msg, Iterable<AlertNotification> notifications) {
		process(msg, notifications, 0);
	}

	public boolean process(AlertEntry alertMessage, Iterable<AlertNotification> notifications, int priority) {
		// Passes a null message, which sendAlert replaces with Dictionary.empty before calling
		// processors.
		return sendAlert(null, alertMessage, notifications);
	}

	public boolean alertTriggered(Message m, AlertEntry alertMessage, Iterable<AlertNotification> notifications) {
		return sendAlert(m, alertMessage, notifications);
	}

	/**
	 * Metrics are updated first, and if that fails nothing is sent. A notification whose alert
	 * system has no processor is skipped silently. The first false result or thrown error returns
	 * false at once. For example, if the second of three notifications fails, the third is never
	 * tried. An empty notification list returns true once the metrics update succeeds.
	 */
	public boolean sendAlert(Message message, AlertEntry alertEntry, Iterable<AlertNotification> notifications) {

		// send the alert to the appropriate alert destinations
		if (!updateMetrics(alertEntry)) {
			Trace.error("failed to update metrics");
			return false;
		}
		for (AlertNotification each : notifications) {
			AlertProcessor processor = alertProcessors.get(each.getAlertSystemPk());
			if (processor != null) {
				Trace.debug("Sending alert to component " + processor);
				try {
					// Replacing a null message means processors always get a non-null dictionary
					// for selector substitution.
					if (!processor.alert(message == null ? Dictionary.empty : message, alertEntry, each)) {
						Trace.error("failed to send alert to " + processor.toString());
						return false;
					}
				} catch (Throwable t) {
					Trace.error(t);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * SLA clear and breach entries are logged as LogMessageType_SLABreach, and only breaches are
	 * counted. All other entries are logged as LogMessageType_Alert and counted in numAlerts. A
	 * metric error returns before the global log.
	 */
	public boolean updateMetrics(AlertEntry msg) {
		if ((msg instanceof SlaClearAlertMessage) || (msg instanceof SlaBreachAlertMessage)) {
			MonitoringLogger.log(MonitoringLogger.LogMessageType_SLABreach, msg);
			if (msg instanceof SlaBreachAlertMessage) {
				try {
					RealtimeMonitoring.getSystemOverviewMetrics().increment("numSLABreaches");
				} catch (MetricException e) {
					Trace.error(e);
					return false;
				}
			}
		} else {
			MonitoringLogger.log(MonitoringLogger.LogMessageType_Alert, msg);
			try {
				RealtimeMonitoring.getSystemOverviewMetrics().increment("numAlerts");
			} catch (MetricException e) {
				Trace.error(e);
				return false;
			}
		}
		GlobalMetricsMonitorWrapper.getInstance().logAlert(msg);
		return true;
	}
}
