/*
 * Keeps a static registry of solution packs, loaded from `.spar` files and keyed by pack ID, plus
 * a local pack that `Service.refresh` sets separately. `getInstalledPack`,
 * `findBoundCircuitFromActivationFilter` and `ESPKCoercion` resolve pack references against these
 * two. The instance `LoadableModule` methods do nothing.
 */
package com.fenlefen.dwe;

import com.fenlefen.common.util.Glob;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.el.SelectorCoercion;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.BoundCircuit;
import com.fenlefen.precipitate.CacheFactory;
import com.fenlefen.precipitate.JarFileSolutionPack;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SolutionPackModule implements LoadableModule {
	private static final Map<String, SolutionPack> packs = new HashMap<String, SolutionPack>();
	private static SolutionPack local;

	public SolutionPackModule() {

	}

	/**
	 * The local pack, when given, comes first; the rest follow in `HashMap` order.
	 */
	public static Collection<SolutionPack> getInstalledPacks(SolutionPack localPack) {
		List<SolutionPack> l = new ArrayList<SolutionPack>();
		if (localPack != null)
			l.add(localPack);
		l.addAll(packs.values());
		return l;
	}

	/**
	 * Directories are scanned in the order given, and a later pack with the same ID replaces an
	 * earlier one. Packs are never removed here, so a second call adds to the existing registry.
	 */
	public static void init(CacheFactory factory, File[] paths) throws EntityStoreException, IOException {

		for (File dir : paths) {

			Trace.debug("search " + dir.getCanonicalPath() + " for solution packs");
			String pattern = dir.getCanonicalPath() + "/*.spar";
			for (File f : Glob.list(pattern)) {
				SolutionPack pack = new JarFileSolutionPack(f, factory.getNewCache());
				packs.put(pack.getID(), pack);
			}
		}

	}

	public static class ESPKCoercion implements SelectorCoercion<ESPK> {

		public ESPK convert(Object o, Class<ESPK> type) {
			try {
				String full = o.toString();
				int colonLoc = full.indexOf(":");
				// A string with no colon resolves in the local pack. Otherwise the text before the
				// first colon is the pack ID: for `abc:x`, pack `abc` is used, and `getEntity`
				// still receives the full string. An unknown ID ends in a `RuntimeException`.
				ConfigContext pack = colonLoc == -1 ? (ConfigContext) local : (ConfigContext) packs.get(full.substring(0, colonLoc));
				return pack.getEntity(o.toString()).getPK();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		public boolean canConvertFrom(Class<?> type) {
			return String.class.isAssignableFrom(type);
		}

		/**
		 * All `ESPKCoercion` instances share one hash and compare equal.
		 */
		@Override
		public int hashCode() {
			return ESPKCoercion.class.hashCode();
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof ESPKCoercion;
		}
	}

	/**
	 * Logs the problem and returns null when the referenced pack is not installed.
	 */
	public static BoundCircuit findBoundCircuitFromActivationFilter(Entity e) {
		String spid = e.getStringValue("solutionpack");
		SolutionPack pack = getInstalledPack(spid);
		if (pack == null) {
			Trace.error("Couldn't locate soln pack: '" + spid + "'");
		}
		return (pack != null) ? pack.getBoundCircuit(e.getStringValue("circuitPK")) : null;
	}

	public void unload() {

	}

	public void load(LoadableModule dwe, String provider) {

	}

	public void configure(ConfigContext pack, Entity e) throws EntityStoreException {

	}

	public static SolutionPack getInstalledPack(String solpack) {
		// This one fixed ID selects the local pack; every other ID is looked up in the registry.
		return solpack.equals("[local]-0-[local]") ? local : packs.get(solpack);
	}

	public static void setLocal(SolutionPack local) {
		SolutionPackModule.local = local;
	}
}
