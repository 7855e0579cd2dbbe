package com.fenlefen.circuit.oauth.scopes;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.precipitate.SolutionPack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The OAuth scopes of the configuration: the OauthScope children (fields scope, description) of
 * an OauthScopeGroup. The last configured set is the current one.
 */
public class Scopes {
	private static volatile Scopes instance = new Scopes();

	private final List<Scope> scopes = new ArrayList<Scope>();

	public static Scopes getInstance() {
		return instance;
	}

	public Collection<Scope> getScopes() {
		return scopes;
	}

	public void configure(SolutionPack pack, Entity scopesGroup) {
		EntityStore es = pack.store;
		for (ESPK pk : es.listChildren(scopesGroup.getPK(), es.getTypeForName("OauthScope"))) {
			Entity e = es.getEntity(pk);
			scopes.add(new Scope(e.getStringValue("scope"), pk.toString(), e.getStringValue("description")));
		}
		instance = this;
	}
}
