package com.fenlefen.runtime;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.alert.AlertNotificationService;
import com.fenlefen.alert.SlaBreachAlertMessage;
import com.fenlefen.alert.SlaClearAlertMessage;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.reporting.rtm.MonitoringLogger;
import com.fenlefen.reporting.rtm.RealtimeMonitoring;
import com.fenlefen.reporting.rtm.api.MetricException;
import com.fenlefen.trace.Trace;

public class AlertNotificationServiceImpl implements AlertNotificationService {

	/**
	 * This method will deploy an alert on RTMM system metrics, write log entry to runtime monitoring logs and GMM 
	 * @param msg
	 * @return success
	 */
	@Override
	public boolean updateMetrics(AlertEntry msg){
		// SLA clear and breach alerts are logged as monitoring data (type 1); every other alert is
		// logged as a monitoring alert (type 2) and counted in numAlerts.
		try {
			
			//check for alert type
			if(msg instanceof SlaClearAlertMessage || msg instanceof SlaBreachAlertMessage){
				//log to runtime monitoring logs (type 1: monitoring data)
				runtimeMonitorLog(1,  msg);
				
				// Only breaches count towards numSLABreaches; clears are logged but not counted.
				if(msg instanceof SlaBreachAlertMessage){
					//update RTM metrics
					updateSystemMetrics("numSLABreaches");
				}
				
			}			
			else{
				//log to runtime monitoring logs (type 2: monitoring alert)
				runtimeMonitorLog(2, msg);
				//update RTM metrics				
				updateSystemMetrics("numAlerts");
			}			
			
			
			//log to GMM
			GlobalMetricsMonitorWrapper.getInstance().logAlert(msg);
			
			
			
		} catch (MetricException e) {
			// A MetricException from the metrics update skips the GMM log call and reports
			// failure; other exception types are not caught here.
			Trace.error(e);
			return false;
		}

		return true;
	}


	
	/**
	 * RTMM update system metrics
	 * 
	 * @param metricName
	 * @throws MetricException
	 */
	private void updateSystemMetrics(String metricName) throws MetricException{
		RealtimeMonitoring.getSystemOverviewMetrics().increment(metricName);
	}

	
	/**
	 * RTMM log trace
	 */
	private void runtimeMonitorLog(int logMessageType, AlertEntry msg){
		//map alert levels to event log severity levels
		int severity;
		// Alert levels 1, 2 and 3 map to severities 0, 1 and 2; any other level, including 0 or a
		// negative one, maps to 6.
		switch (msg.getAlertLevel()) {
		case 1:
			severity = 0;
			break;
		case 2:
			severity = 1;
			break;
		case 3:
			severity = 2;
			break;
		default:
			severity = 6;
			break;
		}
		MonitoringLogger.logMessage(logMessageType, severity, msg.getTimestamp(), msg.getDefaultMessage(), "", msg.getMessageID());
	}

	

}
