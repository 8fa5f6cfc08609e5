/*
 * Implements the ConfigManager operations over a pool of ConfigDatabaseAccessor instances, so each
 * call works on one accessor taken from the pool. Every operation acquires an accessor, rejects a
 * null one, delegates the call, and returns the accessor to the pool in a finally block, so it
 * goes back even when the call throws. A DatabaseException from acquire is rewrapped as
 * ConfigException.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.config.Config;
import com.sybase.esp.cluster.config.ConfigException;
import com.sybase.esp.cluster.config.ConfigManager;

public class ConfigDatabaseManager
	extends ConfigManager {
	private DatabasePool<ConfigDatabaseAccessor> m_pool;

	public ConfigDatabaseManager(DatabasePool<ConfigDatabaseAccessor> pool) {
		m_pool = pool;
	}

	/**
	 * Builds a pool sized by connections whose accessors obtain their connections from
	 * connectionFactory.
	 */
	public ConfigDatabaseManager(int connections,
		DatabaseConnection.Factory connectionFactory) {
		m_pool = new DatabasePool<ConfigDatabaseAccessor>(connections,
			new ConfigDatabaseAccessor.Factory(connectionFactory));
	}

	/**
	 * Same, building the connection factory from a JDBC URL and credentials.
	 */
	public ConfigDatabaseManager(int connections, String url, String userName,
		String userPassword) {
		m_pool = new DatabasePool<ConfigDatabaseAccessor>(connections,
			new ConfigDatabaseAccessor.Factory(new DatabaseConnection.Factory(
				url, userName, userPassword)));
	}

	public void shutdown() {
		m_pool.shutdown();
	}

	/**
	 * Returns the new version id produced by the accessor; storing does not deploy it.
	 */
	@Override
	public long store(Config config, String userName, String userComment)
		throws ConfigException {
		ConfigDatabaseAccessor accessor = null;
		try {
			accessor = m_pool.acquire();
		} catch (DatabaseException e) {
			throw new ConfigException(e);
		}
		if (accessor == null) {
			throw new ConfigException(
				"Acquired null ConfigDatabaseAccessor");
		}
		try {
			return accessor.store(config, userName, userComment);
		} finally {
			m_pool.release(accessor);
		}
	}

	@Override
	public Config load(long version)
		throws ConfigException {
		ConfigDatabaseAccessor accessor = null;
		try {
			accessor = m_pool.acquire();
		} catch (DatabaseException e) {
			throw new ConfigException(e);
		}
		if (accessor == null) {
			throw new ConfigException(
				"Acquired null ConfigDatabaseAccessor");
		}
		try {
			return accessor.load(version);
		} finally {
			m_pool.release(accessor);
		}
	}

	@Override
	public Config load()
		throws ConfigException {
		ConfigDatabaseAccessor accessor = null;
		try {
			accessor = m_pool.acquire();
		} catch (DatabaseException e) {
			throw new ConfigException(e);
		}
		if (accessor == null) {
			throw new ConfigException(
				"Acquired null ConfigDatabaseAccessor");
		}
		try {
			return accessor.load();
		} finally {
			m_pool.release(accessor);
		}
	}

	/**
	 * Returns true once the accessor has committed the deployment; failures arrive as
	 * ConfigException.
	 */
	@Override
	public boolean deploy(long version, String userName, String userComment)
		throws ConfigException {
		ConfigDatabaseAccessor accessor = null;
		try {
			accessor = m_pool.acquire();
		} catch (DatabaseException e) {
			throw new ConfigException(e);
		}
		if (accessor == null) {
			throw new ConfigException(
				"Acquired null ConfigDatabaseAccessor");
		}
		try {
			return accessor.deploy(version, userName, userComment);
		} finally {
			m_pool.release(accessor);
		}
	}

	/**
	 * Returns -1 when no version is deployed, as the accessor reports.
	 */
	@Override
	public long deployedVersion()
		throws ConfigException {
		ConfigDatabaseAccessor accessor = null;
		try {
			accessor = m_pool.acquire();
		} catch (DatabaseException e) {
			throw new ConfigException(e);
		}
		if (accessor == null) {
			throw new ConfigException(
				"Acquired null ConfigDatabaseAccessor");
		}
		try {
			return accessor.deployedVersion();
		} finally {
			m_pool.release(accessor);
		}
	}
}
