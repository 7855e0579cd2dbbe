package com.fenlefen.common.apiserver.model;

import java.io.Serializable;

/**
 * An API key of a client application. No API manager is installed with this product, so nothing
 * fills one in; it is carried as is.
 */
public class APIKey implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
}
