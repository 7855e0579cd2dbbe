package com.fenlefen.persistence.kps;

import com.fenlefen.kps.Model;

/**
 * The KPS as seen by its REST API and the API server's service locator: the configured model.
 */
public interface KPSInterface {

	public Model getModel();
}
