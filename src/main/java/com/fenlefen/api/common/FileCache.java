package com.fenlefen.api.common;

import com.fenlefen.common.Config;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serializable entities kept in memory by id and, one file each, in a folder under VINSTDIR
 * (e.g. "/emc/analytics/reports").
 */
public class FileCache<T> {
	protected final Map<String, T> entities = new LinkedHashMap<String, T>();
	protected final IdGenerator idGenerator = new IdGenerator();
	private final File dir;

	/**
	 * New numeric ids, above every numeric id already stored.
	 */
	public class IdGenerator {
		private long last;

		public synchronized long newID() {
			for (String id : entities.keySet()) {
				try {
					last = Math.max(last, Long.parseLong(id));
				} catch (NumberFormatException e) {
					// not one of ours
				}
			}
			return ++last;
		}
	}

	public FileCache(String path) {
		dir = new File(Config.getVDir("VINSTDIR"), path);
		refresh();
	}

	public synchronized String add(T entity) throws IOException, Exception {
		return update(String.valueOf(idGenerator.newID()), entity);
	}

	public synchronized String update(String id, T entity) throws IOException, Exception {
		dir.mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, id)))) {
			out.writeObject((Serializable) entity);
		}
		entities.put(id, entity);
		return id;
	}

	/** @return the entity of the id, or null */
	public synchronized T get(String id) {
		return entities.get(id);
	}

	public synchronized Collection<T> getAll() {
		return new ArrayList<T>(entities.values());
	}

	public synchronized boolean exists(String id) {
		return entities.containsKey(id);
	}

	public synchronized void remove(String id) {
		entities.remove(id);
		new File(dir, id).delete();
	}

	/** Reads the entities again from the folder. */
	@SuppressWarnings("unchecked")
	public synchronized void refresh() {
		entities.clear();
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
				entities.put(f.getName(), (T) in.readObject());
			} catch (IOException | ClassNotFoundException e) {
				Trace.error("Cannot read cached entity " + f, e);
			}
		}
	}
}
