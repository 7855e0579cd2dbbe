package com.fenlefen.apiportal.api.portal.model;

import java.io.Serializable;

/**
 * An organization of the API portal, the owner of client applications. No API manager is
 * installed with this product, so nothing fills one in; it is carried as is.
 */
public class Organization implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
}
