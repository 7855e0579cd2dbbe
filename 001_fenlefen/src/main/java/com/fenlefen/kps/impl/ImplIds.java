/*
 * Fully qualified class names of the store and processor implementations that KPS hands to
 * Model.createStore or places under a processor's "className" property.
 */
package com.fenlefen.kps.impl;

public class ImplIds {

	/**
	 * KPS.getImpl returns one of the first five names. The last two are used only for processor
	 * entries built in KPS.createOtherProperties.
	 */
	public static final String FILE_STORE = "com.fenlefen.kps.storeImpl.StoreImpl";
	public static final String DB_READ_STORE = "com.fenlefen.kps.storeImpl.JDBCStore";
	public static final String CERT_STORE_WRAPPER = "com.fenlefen.kps.storeImpl.CertStoreWrapper";
	public static final String DB_STORE = "com.fenlefen.kps.storeImpl.jpa.JpaStoreGeneric";
	public static final String EMBEDDED_STORE = "com.fenlefen.kps.storeImpl.cassandra.CassandraStore";
	public static final String UUID_GENERATOR = "com.fenlefen.kps.processorImpl.UUIDGenerator";
	public static final String SECURE_PROCESSOR = "com.fenlefen.kps.processorImpl.SecureProcessor";
	
}
