package com.fenlefen.api.deployment.transaction;

/**
 * Data only class that represents tags entries in the Transaction Manifest
 */
public class TransactionTag {
	
	public String name;
	public String value;
	
	public TransactionTag() {}
	
	public TransactionTag(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
