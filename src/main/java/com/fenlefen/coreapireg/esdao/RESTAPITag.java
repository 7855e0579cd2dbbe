package com.fenlefen.coreapireg.esdao;

import com.fenlefen.es.ESPK;

import java.util.List;

/**
 * A tag of a REST API or method: a name with its values, stored as an MVProperty entity.
 */
public class RESTAPITag {
	private final ESPK pk;
	private final String name;
	private final List<String> values;

	public RESTAPITag(ESPK pk, String name, List<String> values) {
		this.pk = pk;
		this.name = name;
		this.values = values;
	}

	public ESPK getPK() {
		return pk;
	}

	public String getName() {
		return name;
	}

	public String[] getValues() {
		return values.toArray(new String[values.size()]);
	}
}
