package com.fenlefen.api.deployment.transaction;

import java.util.Date;

/**
 * Data only class that represents files entries in the Transaction Manifest
 */
public class TransactionFile {
	
	public String id;
	public String name;
	public String contentType;
	public Date created;
	
	public TransactionFile() {}
	
	public TransactionFile(String id, String name, String contentType, Date created) {
		this.id = id;
		this.name = name;
		this.contentType = contentType;
		this.created = created;
	}
}
