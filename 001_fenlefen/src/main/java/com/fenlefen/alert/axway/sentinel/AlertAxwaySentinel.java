/*
 * Registers this alert type by naming its processor and UI classes. The classes are loaded by name
 * only when getProcessor or getUI is called, and a missing class gives ClassNotFoundException.
 */
package com.fenlefen.alert.axway.sentinel;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

public class AlertAxwaySentinel extends AlertBase {

	@Override
	public Class<?> getProcessor() throws ClassNotFoundException {
		return Class.forName("com.fenlefen.alert.axway.sentinel.AlertAxwaySentinelProcessor");
	}

	@Override
	public String getResourceID() {
		return "ALERT_TWITTER_RESOURCE_ID";
	}

	@Override
	public Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException {
		return Class.forName("com.fenlefen.client.manager.filter.aws.sns.SNSAlertUIEntity")
				.asSubclass(AlertUIEntity.class);
	}
}
