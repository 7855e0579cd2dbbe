/*
 * A transaction's manifest, held in public fields that Jackson reads from and writes to
 * manifest.json. Each add method records a file or tag and refreshes updated, while commit only
 * stamps committed.
 */
package com.fenlefen.api.deployment.transaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Data only class that represents manifest representations of transactions
 */
public class TransactionManifest {
	
	public HashMap<String, TransactionFile> files = new HashMap<>();
	public ArrayList<TransactionTag> tags = new ArrayList<>();
	public String id;
	public Date created;
	public Date updated;
	public Date committed;
	public String username;
	
	/**
	 * Jackson also builds manifests through this constructor, then replaces created and updated
	 * with the stored values, so age() measures from the transaction's first creation.
	 */
	public TransactionManifest() {
		created = new Date();
		updated = created;	
	}
	
	public TransactionManifest(String transactionId, String username) {
		this();
		this.id = transactionId;
		this.username = username;
	}
	
	public long age() {
		return System.currentTimeMillis() - created.getTime();
	}

	public void addFile(String id, String name, String contentType) {  
		TransactionFile file = new TransactionFile(id, name, contentType, new Date());
		files.put(id, file);
		updated = new Date();
	}

	public void addTag(String name, String value) {
		TransactionTag transactionTag = new TransactionTag(name, value);
		tags.add(transactionTag);
		updated = new Date();
	}

	public void commit() {
		committed = new Date();
	}
}
