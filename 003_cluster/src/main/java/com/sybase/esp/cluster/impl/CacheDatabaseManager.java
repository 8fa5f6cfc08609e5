package com.sybase.esp.cluster.impl;

import java.util.Set;

/**
 * The database cache store, backed by a pool of CacheDatabaseAccessor objects. Each call borrows
 * one accessor for its whole duration, so calls running at the same time never share a
 * connection.
 */
public class CacheDatabaseManager {
	/**
	 * Holds the accessors; each call borrows one for its whole duration.
	 */
	private DatabasePool<CacheDatabaseAccessor> m_pool;

	public CacheDatabaseManager(DatabasePool<CacheDatabaseAccessor> pool) {
		m_pool = pool;
	}

	/**
	 * The number of connections sets the pool size. Each accessor opens its own connection through
	 * connectionFactory.
	 */
	public CacheDatabaseManager(int connections,
		DatabaseConnection.Factory connectionFactory) {
		// The pool creates accessors through this factory, and each one opens its own connection.
		m_pool = new DatabasePool<CacheDatabaseAccessor>(connections,
			new CacheDatabaseAccessor.Factory(connectionFactory));
	}

	/**
	 * After shutdown, acquire fails, and every call throws DatabaseException.
	 */
	public void shutdown() {
		m_pool.shutdown();
	}

	private CacheDatabaseAccessor acquire()
		throws DatabaseException {
		// The accessor stays borrowed until the finally block of the calling method releases it.
		CacheDatabaseAccessor accessor = m_pool.acquire();
		// A null from acquire is treated as an error rather than passed on as a
		// NullPointerException.
		if (accessor == null) {
			throw new DatabaseException(
				"Acquired null CacheDatabaseAccessor");
		}
		return accessor;
	}

	/**
	 * Returns null when the store has no entry for the key and type.
	 */
	public byte[] load(String key, int type)
		throws DatabaseException {
		CacheDatabaseAccessor accessor = acquire();
		// Release happens in finally, so the accessor goes back to the pool even when the
		// operation throws.
		try {
			return accessor.load(key, type);
		} finally {
			m_pool.release(accessor);
		}
	}

	public void store(String key, int type, byte[] data, String userName, String userComment)
		throws DatabaseException {
		// store, delete and keySet follow the same acquire-and-release pattern as load.
		CacheDatabaseAccessor accessor = acquire();
		try {
			accessor.store(key, type, data, userName, userComment);
		} finally {
			m_pool.release(accessor);
		}
	}

	public void delete(String key, int type, String userName, String userComment)
		throws DatabaseException {
		CacheDatabaseAccessor accessor = acquire();
		try {
			accessor.delete(key, type, userName, userComment);
		} finally {
			m_pool.release(accessor);
		}
	}

	public Set<String> keySet(int type)
		throws DatabaseException {
		CacheDatabaseAccessor accessor = acquire();
		try {
			return accessor.keySet(type);
		} finally {
			m_pool.release(accessor);
		}
	}
}
