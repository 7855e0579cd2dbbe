/*
 * Posts each alert as a status update on Twitter through twitter4j. configure decrypts the
 * consumer key and secret and the access token pair from the entity with the given cipher, then
 * builds an OAuth-authorized client. process posts the message text, but only when an access token
 * was configured. A failed post is rethrown as an Error rather than swallowed.
 */
package com.fenlefen.alert.twitter;

import com.fenlefen.alert.AlertMessage;
import com.fenlefen.alert.AlertProcessor;
import com.fenlefen.common.ResourceBase;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

/**
 *  This class represents the data and behavior unit of a Twitter Alert to
 *  publish a status to Twitter.
 */
public class AlertTwitterProcessor implements AlertProcessor {  
  /**
   * Stays empty unless the entity holds both consumerKey and consumerSecret; the client is built
   * with whatever values are present.
   */
  private String consumerKey = "";
  private String consumerSecret = "";
  /**
   * Stays null unless both access token fields exist; process checks it to decide whether to post
   * at all.
   */
  private AccessToken accessToken = null;
  private Twitter twitter = null;
  ResourceBase bundle = new ResourceBase(this.getClass());;


	  public void configure(EntityStore es, Entity obj, PasswordCipher cipher) throws EntityStoreException
	  {
		try {
			  if ( obj.containsKey("consumerKey") && obj.containsKey("consumerSecret") )
				{
				  byte[] key = obj.getBinaryValue("consumerKey");
				  // Each value is stored encrypted as binary; it is decrypted with the supplied
				  // cipher and turned into a string with the platform default charset.
				  key = cipher.decrypt(key);		
			      consumerKey = new String(key);
			      
			      byte[] secret = obj.getBinaryValue("consumerSecret");
			      secret = cipher.decrypt(secret);		
			      consumerSecret = new String(secret);
				}

			  if ( obj.containsKey("accessToken") && obj.containsKey("accessTokenSecret") )
			  {
				  byte[] token = obj.getBinaryValue("accessToken");
				  token = cipher.decrypt(token);		
				  String accToken = new String(token);
				  
				  byte[] tokenSecret = obj.getBinaryValue("accessTokenSecret");
				  tokenSecret = cipher.decrypt(tokenSecret);		
				  String accTokenSecret = new String(tokenSecret);
				  
				  accessToken = new AccessToken(accToken , accTokenSecret);  
			  }
			  TwitterFactory tf = new TwitterFactory();
			  twitter = tf.getOAuthAuthorizedInstance(consumerKey, consumerSecret, accessToken);	        
		  } catch (GeneralSecurityException exp) {
		    	Trace.error(exp);
		  }  
	  }    
	  
	  public void process(AlertMessage message) 
	  {
		try {
		    if(accessToken!=null)
		    {
		      Status status = twitter.updateStatus(message.getAlertMessage());
		      if (Trace.isDebugEnabled()) {
		    	  Trace.debug("AlertTwitter.process: TwitterStatus  = " + status);
		      }
		    }
		} catch (TwitterException te) {
			throw new Error("Twitter service is not available: " + te.getMessage());
		}		
	  }
	  
	  public String __(String name)
	  {
	    return this.bundle.getResourceString(name);
	  }

}
