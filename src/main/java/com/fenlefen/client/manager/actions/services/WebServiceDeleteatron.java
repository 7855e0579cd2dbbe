package com.fenlefen.client.manager.actions.services;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.BranchPruner;

/**
 * Deletes a web service from the configuration with the listeners that serve it, and the
 * container of the policies generated for it when one is given.
 */
public class WebServiceDeleteatron {
	private final EntityStore es;
	private final ESPK wsPK;
	private final ESPK containerPK;

	public WebServiceDeleteatron(EntityStore es, Entity ws) {
		this(es, ws.getPK(), null);
	}

	public WebServiceDeleteatron(EntityStore es, ESPK wsPK, ESPK containerPK) {
		this.es = es;
		this.wsPK = wsPK;
		this.containerPK = containerPK;
	}

	public void deleteWS() throws EntityStoreException {
		BranchPruner pruner = new BranchPruner(es);
		if (containerPK != null && !EntityStore.ES_NULL_PK.equals(containerPK))
			pruner.prune(containerPK);
		for (ESPK pk : es.findReferringEntities(wsPK))
			if (es.getEntity(pk).getType().isA("WebServicePlugin"))
				pruner.prune(pk);
		pruner.prune(wsPK);
	}
}
