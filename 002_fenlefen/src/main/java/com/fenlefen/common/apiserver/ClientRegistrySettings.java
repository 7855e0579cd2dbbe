/*
 * Holds client registry settings read from configuration. These are three selector expressions
 * (subject, role, email) from the configured entity, cookie settings from that entity's first
 * Cookie child, and an optional circuit. The configure(ConfigContext, Entity) overload fills the
 * fields and then publishes this object as the static instance that getInstance returns; until
 * then getInstance returns null. The SolutionPack configure overload, load and unload do nothing.
 */
package com.fenlefen.common.apiserver;

import com.fenlefen.api.common.SessionSameSiteRule;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;

import java.util.Collection;
import java.util.Iterator;

public class ClientRegistrySettings implements LoadableModule {
	
	public void configure(SolutionPack pack, Entity e) throws EntityStoreException, FatalException { }

	public void load(LoadableModule parent, String entityType) throws FatalException {}

	public void unload() {}
	
	public static ClientRegistrySettings getInstance() {
		return instance;
	}
	
	public Selector<String> getSubject(){
		return subject;
	}
	
	public Selector<String> getRole(){
		return role;
	}
	
	public Selector<String> getEmail(){
		return email;
	}

	public Circuit getCircuit() {
		return circuit;
	}

	public String getHeaderType() {
		return headerType;
	}

	public String getCookieName() {
		return cookieName;
	}

	public String getCookieValue() {
		return cookieValue;
	}

	public String getCookieDomain() {
		return cookieDomain;
	}

	public String getCookiePath() {
		return cookiePath;
	}

	public int getCookieMaxAge() {
		return cookieMaxAge;
	}

	public boolean getCookieSecure() {
		return cookieSecure;
	}

	public boolean getCookieHttpOnly() {
		return cookieHttpOnly;
	}
	
	public SessionSameSiteRule getCookieSameSite() {
		return cookieSameSite;
	}

	/**
	 * Null until a configure call succeeds; each successful call replaces it with the object that
	 * was configured.
	 */
	private static ClientRegistrySettings instance = null;
	private Selector<String> subject;
	private Selector<String> role;
	private Selector<String> email;
	private String headerType;
	private String cookieName;
	private String cookieValue;
	private String cookieDomain;
	private String cookiePath;
	private int cookieMaxAge;
	private boolean cookieSecure;
	private boolean cookieHttpOnly;
	private SessionSameSiteRule cookieSameSite;
	private Circuit circuit;

	public void configure(ConfigContext pack, Entity object) throws EntityStoreException, FatalException {
		
		// Only the first Cookie child is read, and any others are ignored. With no Cookie child an
		// EntityStoreException is thrown and instance keeps its previous value.
		Collection<ESPK> children = pack.getStore().listChildren(object.getPK(), pack.getStore().getTypeForName("Cookie"));
		Iterator<ESPK> iter = children.iterator();
		if (iter.hasNext()) {
			Entity cookieEntity = pack.getStore().getEntity(iter.next());
			headerType = cookieEntity.getStringValue("headerType");
			cookieName = cookieEntity.getStringValue("cookieName");
			cookieValue = cookieEntity.getStringValue("cookieValue");
			cookieDomain = cookieEntity.getStringValue("cookieDomain");
			cookiePath = cookieEntity.getStringValue("cookiePath");
			cookieMaxAge = cookieEntity.getIntegerValue("cookieMaxAge");
			cookieSecure = cookieEntity.getBooleanValue("cookieSecure");
			cookieHttpOnly = cookieEntity.getBooleanValue("cookieHttpOnly");
			cookieSameSite = SessionSameSiteRule.fromString(cookieEntity.getStringValue("cookieSameSite"));
			
			// When the reference is the null PK, circuit keeps its previous value, which is null
			// on a fresh object.
			ESPK circuitPK = object.getReferenceValue("circuitPK");
			if (!EntityStore.ES_NULL_PK.equals(circuitPK)) {
				circuit = pack.getCircuit(circuitPK);
			}
			
			// Each selector is built from the raw configured string with a String result type.
			subject = new Selector<>(object.getStringValue("subject"), String.class);
			role = new Selector<>(object.getStringValue("role"), String.class);
			email = new Selector<>(object.getStringValue("email"), String.class);
			// Published only after every field above has been assigned.
			instance = this;
			
		} else {
			throw new EntityStoreException("No cookie settings found for entity " +  object.getType());
		}
		
	}
}
