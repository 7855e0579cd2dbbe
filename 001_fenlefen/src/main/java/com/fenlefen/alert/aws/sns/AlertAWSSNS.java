/*
 * Registers the SNS alert type. Its processor and UI classes are loaded by name only when
 * getProcessor or getUI is called, and a missing class surfaces as ClassNotFoundException.
 */
package com.fenlefen.alert.aws.sns;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

public class AlertAWSSNS extends AlertBase {

	@Override
	public Class<?> getProcessor() throws ClassNotFoundException {
		return Class.forName("com.fenlefen.alert.aws.sns.AlertAWSSNSProcessor");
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
