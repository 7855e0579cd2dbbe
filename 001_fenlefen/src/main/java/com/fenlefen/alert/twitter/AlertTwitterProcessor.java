/*
 * Posts alert text as a Twitter status through twitter4j. configure decrypts the OAuth consumer
 * and access credentials from the entity with the config context, then builds the Twitter client.
 * alert picks the default or the custom message and posts it only when an access token was loaded.
 * configure must run before alert, because alert uses the client and token that configure sets.
 */
package com.fenlefen.alert.twitter;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.alert.AlertNotification;
import com.fenlefen.alert.AlertProcessor;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.ResourceBase;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * This class provides the data transport implementation for twitter. It is
 * used to send alert messages to Twitter.
 * 
 */
public class AlertTwitterProcessor implements AlertProcessor {
	/**
	 * Stays the empty string unless both consumer fields are in the entity; it is passed to
	 * setOAuthConsumer either way.
	 */
	private String consumerKey = "";
	private String consumerSecret = "";
	/**
	 * Null unless both access-token fields are present; alert checks it to decide whether to post
	 * at all.
	 */
	private AccessToken accessToken = null;
	private Twitter twitter = null;

	/**
	 * Creates a link to the twitter object and sets up the consumer key, consumer secret, access token, etc.
	 * 
	 * @see com.fenlefen.alert.AlertProcessor#configure(com.fenlefen.config.ConfigContext, com.fenlefen.es.Entity)
	 */
	public void configure(ConfigContext pack, Entity obj)
			throws EntityStoreException {
		try {
			// Each pair is read only when both halves exist, so one half alone is ignored. Each
			// value is stored as encrypted bytes, decrypted by the config context and read as
			// UTF-8 text.
			if (obj.containsKey("consumerKey")
					&& obj.containsKey("consumerSecret")) {
				byte[] key = obj.getBinaryValue("consumerKey");
				key = pack.decrypt(key);
				consumerKey = new String(key, "utf-8");
				byte[] secret = obj.getBinaryValue("consumerSecret");
				secret = pack.decrypt(secret);
				consumerSecret = new String(secret, "utf-8");
			}

			if (obj.containsKey("accessToken")
					&& obj.containsKey("accessTokenSecret")) {

				byte[] token = obj.getBinaryValue("accessToken");
				token = pack.decrypt(token);
				String accToken = new String(token, "utf-8");
				
				byte[] tokenSecret = obj.getBinaryValue("accessTokenSecret");
				tokenSecret = pack.decrypt(tokenSecret);
				String accTokenSecret = new String(tokenSecret, "utf-8");				

				this.accessToken = new AccessToken(accToken, accTokenSecret);
			}

			// A new client is built on every configure call, even without credentials, so
			// configuring again replaces the earlier client.
			twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(consumerKey, consumerSecret);
			twitter.setOAuthAccessToken(accessToken);

		} catch (GeneralSecurityException exp) {
			Trace.error(exp);
		} catch (UnsupportedEncodingException uex) {
			Trace.error(uex);
		}
	}

	/**
	 * If there is an {@link AccessToken} available, then will send the message
	 * to the Twitter feed.
	 * 
	 * @see com.fenlefen.alert.AlertProcessor#alert(com.fenlefen.common.Dictionary,
	 *      com.fenlefen.alert.AlertEntry,
	 *      com.fenlefen.alert.AlertNotification)
	 */
	public boolean alert(Dictionary dictionary, AlertEntry message,
			AlertNotification notification) {

		try {

			// With no access token nothing is sent and the method still returns true, so a missing
			// token is not reported as a failure.
			if (accessToken != null) {

				String alertMsg = "";

				if (notification.isUseDefaultMessage()) {
					alertMsg = message.getDefaultMessage();
				} else {
					alertMsg = notification.evaluateCustomMessage(dictionary);
				}

				// The returned status is used only for debug tracing.
				Status status = twitter.updateStatus(alertMsg);
				if (Trace.isDebugEnabled()) {
					Trace.debug("AlertTwitter.process: TwitterStatus  = "
							+ status);
				}
			}

			return true;
		} catch (TwitterException te) {
			Trace.error("Twitter service is not available: " + te.getMessage());
			return false;
		}
	}

	/**
	 * Looks up strings by name for __ through a ResourceBase created for this class.
	 */
	ResourceBase bundle = new ResourceBase(this.getClass());

	public String __(String name) {
		return bundle.getResourceString(name);
	}
}
