/*
 * Wraps another entity store and forwards every call to it unchanged, except entity reads.
 * getEntity returns an EnvExpandEntity built from the backing store's entity, so env and system
 * placeholders appear substituted, unless expansion was turned off. Writes such as updateEntity
 * and addEntity receive whatever entity the caller passes. An entity read through this wrapper and
 * written back therefore carries the substituted values rather than the placeholders.
 */
package com.fenlefen.store.util.env;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESChangeListener;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.UnknownTypeException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Properties;

public class EnvExpandEntityStore implements EntityStore {
	/**
	 * The wrapped store; reads for expansion and soft-reference lookup both go to it.
	 */
	EntityStore store;
	/**
	 * Passed to each EnvExpandEntity to decrypt and re-encrypt encrypted fields; it is used only
	 * when expand is true.
	 */
	PasswordCipher cipher;

	/**
	 * Defaults to true, so the two-argument constructor gives an expanding store.
	 */
	boolean expand = true;

	public EnvExpandEntityStore(EntityStore store, PasswordCipher cipher) throws EntityStoreException {
		this.store = store;
		this.cipher = cipher;
	}

	/**
	 * With expand false, entities are read through unchanged.
	 */
	public EnvExpandEntityStore(EntityStore store, PasswordCipher cipher, boolean expand) throws EntityStoreException {
		// Delegates first so store and cipher are set before expand is overridden.
		this(store, cipher);
		this.expand = expand;
	}

	/**
	 * Reads through the returned store see entities without any substitution.
	 */
	public EntityStore getBackingStore() { return store; }
	
	public ESPK addEntity(ESPK parentPK, Entity entity) throws EntityStoreException { return store.addEntity(parentPK, entity); }
	public EntityType addType(InputStream stream) throws EntityStoreException { return store.addType(stream); }
	public void commit() throws EntityStoreException { store.commit(); }
	public void connect(String url, Properties credentials) throws EntityStoreException { store.connect(url, credentials); }
	public ESPK decodePK(String stringifiedPK) throws EntityStoreException { return store.decodePK(stringifiedPK); }
	public void deleteEntity(ESPK pk) throws EntityStoreException { store.deleteEntity(pk); }
	public void deregisterChangeListener(ESPK entityPK, ESChangeListener listener) throws EntityStoreException { store.deregisterChangeListener(entityPK, listener); }
	public void disconnect() throws EntityStoreException { store.disconnect(); }
	public void exportContents(OutputStream out, Collection<ESPK> startNodes, int flags) throws EntityStoreException { store.exportContents(out, startNodes, flags); }
	public Collection<ESPK> findChildren(ESPK pk, Field[] fvals, EntityType ofType) throws EntityStoreException { return store.findChildren(pk, fvals, ofType); } 
	public Collection<ESPK> findReferringEntities(ESPK targetEntityPK) throws EntityStoreException { return store.findReferringEntities(targetEntityPK); }
	/**
	 * Each call builds a fresh EnvExpandEntity and nothing is cached here. The backing store is
	 * read once for the entity and again for any soft-reference lookups.
	 */
	public Entity getEntity(ESPK pk) throws EntityStoreException { return expand ? new EnvExpandEntity(store, store.getEntity(pk), cipher) : store.getEntity(pk); }
	/**
	 * The field list is not passed on; the full entity is read and expanded through getEntity(pk).
	 */
	public Entity getEntity(ESPK pk, String [] fields) throws EntityStoreException { return getEntity(pk); }
	public EntityType getBaseType() throws EntityStoreException  { return store.getBaseType(); }
	public ESPK getRootPK() { return store.getRootPK(); } 
	public Collection<String> getSubtypes(String type) throws EntityStoreException { return store.getSubtypes(type); }
	public EntityType getTypeForName(String name) throws EntityStoreException, UnknownTypeException { return store.getTypeForName(name); }
	public Collection<ESPK> importData(InputStream stream) throws EntityStoreException { return store.importData(stream); }
	public void initialize() throws EntityStoreException { store.initialize(); }
	public Collection<ESPK> listChildren(ESPK pk, EntityType type) throws EntityStoreException { return store.listChildren(pk, type); }
	public void registerChangeListener(ESPK entityPK, ESChangeListener listener) throws EntityStoreException { store.registerChangeListener(entityPK,listener); }
	public void reset() throws EntityStoreException { store.reset(); }
	public void rollback() throws EntityStoreException { store.rollback(); }
	public void startTransaction() throws EntityStoreException  { store.startTransaction(); }
	public void updateEntity(Entity entity) throws EntityStoreException { store.updateEntity(entity); }
	public EntityType updateType(InputStream stream) throws EntityStoreException { return store.updateType(stream); }
}
