package com.fenlefen.client.manager;

/**
 * Stand-in for a dialog of the desktop configuration tool, a separate program that is not part
 * of this build: the type that the alert UI hooks name in their signatures.
 */
public class EntityDialog {
}
