package com.fenlefen.alert.twitter;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

/*
 *
 * This class represents the interface of a Twitter Alert to
 * publish a status to Twitter.
 */
public class AlertTwitter extends AlertBase 
{

@Override
public Class<?> getProcessor () throws ClassNotFoundException
{
	return Class.forName ("com.fenlefen.alert.twitter.AlertTwitterProcessor");
}
  
@Override
public String getResourceID ()
{
	return "ALERT_TWITTER_RESOURCE_ID";
}


@Override
public Class< ? extends AlertUIEntity > getUI () throws ClassNotFoundException
{
	// The UI class is looked up by name. asSubclass throws ClassCastException if the class found
	// is not an AlertUIEntity.
	return Class.forName("com.fenlefen.client.manager.filter.alert.TwitterAlertUIEntity").asSubclass (AlertUIEntity.class);
}

    

}
