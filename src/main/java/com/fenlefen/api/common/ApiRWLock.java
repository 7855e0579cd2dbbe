package com.fenlefen.api.common;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A read/write lock taken and released by plain calls.
 */
public class ApiRWLock {
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public void readLock() {
		lock.readLock().lock();
	}

	public void readUnlock() {
		lock.readLock().unlock();
	}

	public void writeLock() {
		lock.writeLock().lock();
	}

	public void writeUnlock() {
		lock.writeLock().unlock();
	}
}
