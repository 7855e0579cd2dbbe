/*
 * Publishes alerts to an SNS topic. configure builds the client once from the entity's credentials
 * and its referenced client configuration. It also compiles region, topic and subject as
 * selectors. alert substitutes these against the dictionary on every call, so the region, topic
 * and subject can differ from one alert to the next. The message body is the alert's default text
 * unless the notification has a custom message.
 */
package com.fenlefen.alert.aws.sns;

import com.amazonaws.AmazonClientException;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;
import com.fenlefen.alert.AlertEntry;
import com.fenlefen.alert.AlertNotification;
import com.fenlefen.alert.AlertProcessor;
import com.fenlefen.circuit.aws.AWSFactory;
import com.fenlefen.common.Dictionary;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

public class AlertAWSSNSProcessor implements AlertProcessor {

	private AmazonSNSClient snsCLient;
	Selector<String> region;
	Selector<String> topicArn;
	Selector<String> subject;

	@Override
	public void configure(ConfigContext pack, Entity entity) throws EntityStoreException {

		Entity clientConfig = pack.getEntity(entity.getReferenceValue("clientConfiguration"));
		this.snsCLient = getSNSClient(pack, entity, clientConfig);
		this.region = new Selector<String>(entity.getStringValue("region"), String.class);
		this.topicArn = new Selector<String>(entity.getStringValue("topicArn"), String.class);
		this.subject = new Selector<String>(entity.getStringValue("subject"), String.class);
	}

	private AmazonSNSClient getSNSClient(ConfigContext ctx, Entity entity, Entity clientConfig)
			throws EntityStoreException {
		return AWSFactory.createSNSClient(ctx, AWSFactory.getCredentials(ctx, entity), clientConfig);
	}

	protected Region getRegion(String region) {
		return RegionUtils.getRegion(region);
	}

	@Override
	public boolean alert(Dictionary dictionary, AlertEntry message, AlertNotification notification) {
		try {
			// The region is set on the client before every publish because the region selector can
			// give a different value for each dictionary.
			this.snsCLient.setRegion(getRegion(region.substitute(dictionary)));
			PublishRequest request = new PublishRequest();
			request.setTopicArn(topicArn.substitute(dictionary));

			String alertMsg;
			// An empty custom message field selects the alert's own default text; otherwise the
			// custom selector is evaluated against the same dictionary.
			if (notification.isUseDefaultMessage()) {
				alertMsg = message.getDefaultMessage();
			} else {
				alertMsg = notification.evaluateCustomMessage(dictionary);
			}
			request.setMessage(alertMsg);
			request.setSubject(subject.substitute(dictionary));
			if (Trace.isDebugEnabled()) {
				Trace.debug("Publishing SNS request: " + request);
			}
			PublishResult result = this.snsCLient.publish(request);
			if (Trace.isDebugEnabled()) {
				Trace.debug("Published SNS result: " + result);
			}

			return true;
		} catch (AmazonClientException e) {
			Trace.error(e);
			return false;
		}
	}
}
