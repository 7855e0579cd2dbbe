/*
 * Read-only view over one MessagePayload, where each getter forwards to it, turning the attachment
 * count into text and copying the attachment map.
 */
package com.fenlefen.reporting.dataholders;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Payload {

	MessagePayload mpl = null;
	
	public Payload(MessagePayload pl)
	{
		mpl=pl;
	}
	public String getHttpRequest()
	{
		return mpl.getHttpRequest();
	}
	
	public String getBody()
	{
		return mpl.getMessageBodyByteArrayAsString();
	}
	
	public int getBodySize()
	{
		return mpl.getMessageBodyByteArray().length;
	}
	public String getHeader()
	{
		return mpl.getMessageHeaderByteArrayAsString();
	}
	
	public String getAttachmentCount()
	
	{
		// Gives "-99" when attachments were never determined and "0" for a non-multipart message.
		return Integer.toString(mpl.getNumAttachments());
	}
	
	public HashMap<Object, Object> getAttachmentInfo()
	{
		// A new map, keyed by content id, so callers can change it without touching the payload's
		// map; the byte arrays themselves are shared.
		HashMap<Object,Object> nameType = new HashMap<Object,Object>();
		HashMap<?,?> at=mpl.getAttachmentsBodyByteArrayMap();
		
		Iterator<?> iter = at.entrySet().iterator();
		while(iter.hasNext()) {
		    Map.Entry<?,?> entry = (Map.Entry<?,?>)iter.next();
		    nameType.put(entry.getKey(), entry.getValue());
		}
			
		return nameType;
	}


}
