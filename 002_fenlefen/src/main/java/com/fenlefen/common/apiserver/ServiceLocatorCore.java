/*
 * Supplies API-server code with its collaborators. Controller getters delegate to the IStoreAccess
 * passed in at construction, while the KPS, entity store and API manager bridge come from
 * process-wide singletons. getAuthorizationStore builds a new KPS-backed authorization store on
 * every call from the "OAuthAuthorizations" KPS store and the cached access token stores. It
 * traces any failure and rethrows it as an HTTP 500 WebApplicationException. getAuditor also
 * returns a new object per call, and the same-site rule is fixed at None.
 */
package com.fenlefen.common.apiserver;

import com.fenlefen.api.common.SessionSameSiteRule;
import com.fenlefen.apiportal.ApiManagerBridgeSingleton;
import com.fenlefen.circuit.oauth.common.AuthorizationStore;
import com.fenlefen.circuit.oauth.common.KPSAuthorizationStoreImpl;
import com.fenlefen.circuit.oauth.persistence.OauthLoadableCache;
import com.fenlefen.circuit.oauth.store.TokenStore;
import com.fenlefen.common.apiserver.controller.BaseApplicationController;
import com.fenlefen.common.apiserver.controller.CoreAPIKeyController;
import com.fenlefen.common.apiserver.controller.CoreDiscoveryController;
import com.fenlefen.common.apiserver.controller.CoreOAuthAuthorizationController;
import com.fenlefen.common.apiserver.controller.CoreOAuthController;
import com.fenlefen.common.apiserver.controller.CoreOAuthResourceController;
import com.fenlefen.common.apiserver.controller.IStoreAccess;
import com.fenlefen.common.apiserver.service.AuditorService;
import com.fenlefen.common.apiserver.service.AuditorServiceImpl;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.EntityStore;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.impl.KPS;
import com.fenlefen.persistence.kps.KPSInterface;
import com.fenlefen.trace.Trace;

import java.util.Collection;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class ServiceLocatorCore implements ServiceLocatorInterface {

	/**
	 * The only per-object state; every controller getter forwards to it.
	 */
	private IStoreAccess storeAccess;
	
	public ServiceLocatorCore(IStoreAccess storeAccess)
	{
		this.storeAccess = storeAccess;
	}
	
	public KPSInterface getKPS()
	{
		return KPS.getInstance();	
	}

	public EntityStore getEntityStore()
	{
		return Service.getInstance().getStore();
	}

	public IStoreAccess getStoreAccess()
	{
		return storeAccess;
	}

	public AuthorizationStore getAuthorizationStore()
	{
		try {
			// Both lookups run on every call, so no store reference is held between calls.
			Store authzStoreKPS = KPS.getInstance().getStore("OAuthAuthorizations");
			Collection<TokenStore> tokenStores = OauthLoadableCache.getInstance().getAccessTokenStores();
			return new KPSAuthorizationStoreImpl(authzStoreKPS, tokenStores);
		} catch (Exception e) {
			Trace.error(e);
			throw new WebApplicationException(e,Response.Status.INTERNAL_SERVER_ERROR);
		}
	}	
	
	public CoreDiscoveryController getCoreDiscoveryController()
	{
		return storeAccess.getDiscoveryController();
	}

	public CoreOAuthResourceController getCoreOAuthResourceController() {
		return storeAccess.getOAuthResourceController();
	}
	
	public CoreOAuthController getCoreOAuthController() {
		return storeAccess.getOAuthController();
	}

	public CoreAPIKeyController getCoreApiKeyController() {
		return storeAccess.getApiKeyController();
	}
	
	public CoreOAuthAuthorizationController getCoreOAuthAuthzController() {
		return storeAccess.getOAuthAuthzController();
	}
	
	@Override
	public BaseApplicationController getBaseApplicationController() {
		return storeAccess.getApplicationController();
	}
	
	public AuditorService getAuditor() {
		// A new auditor is created on each call; nothing is cached here.
		return new AuditorServiceImpl();
	}
	
	public ApiManagerBridge getApiManagerBridge() {
		return ApiManagerBridgeSingleton.getInstance();
	}
	
	public boolean isApiMgmtInstalled() {
		return ApiManagerBridgeSingleton.isApiManagerInstalled();
	}

	public SessionSameSiteRule getSessionSameSiteRule() {
		// Fixed value; no configuration is consulted.
		return SessionSameSiteRule.None;
	}

	
}
