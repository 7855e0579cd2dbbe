package com.fenlefen.apiportal.runtime.virtualized;

import com.fenlefen.es.ESPK;

import java.util.UUID;

/**
 * Key of a virtualized API object that lives in memory only: it names no entity of the store.
 */
public class UUESPK implements ESPK {
	private final UUID id;

	public UUESPK(UUID id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UUESPK && id.equals(((UUESPK) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id.toString();
	}
}
