package com.fenlefen.rr;

/**
 * An item of the resource repository (a resource set, a URI map or a payload) that is committed
 * with a version.
 */
public interface Versionable {
}
