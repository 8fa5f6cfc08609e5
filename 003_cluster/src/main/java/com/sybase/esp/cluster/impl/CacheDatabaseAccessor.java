package com.sybase.esp.cluster.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Wraps one pooled database connection for the cache store table, with a cache of prepared
 * statements that is valid only for that connection. Each entry is the serialized value of one
 * cache map key, where the type tells the maps apart: 1 data service, 2 workspace, 3 application,
 * 4 application runtime. Every public operation commits or rolls back its own work before it
 * returns, and retries once after reconnecting if the connection has gone bad.
 */
public class CacheDatabaseAccessor {
	private static final String ENTRY_TABLE = "ESP_CLUSTER_CACHE_ENTRY";
	private static final String ENTRY_COLUMN_TYPE = "CACHE_TYPE";
	private static final String ENTRY_COLUMN_KEY = "CACHE_KEY";
	private static final String ENTRY_COLUMN_VALUE = "CACHE_VALUE";
	private static final String ENTRY_COLUMN_TIME_MODIFIED = "TIME_MODIFIED";
	private static final String ENTRY_COLUMN_USER_NAME = "USER_NAME";
	private static final String ENTRY_COLUMN_USER_COMMENT = "USER_COMMENT";

	private static final String SELECT_ENTRY_VALUE = "SELECT " + ENTRY_COLUMN_VALUE
				+ " FROM " + ENTRY_TABLE
				+ " WHERE " + ENTRY_COLUMN_TYPE
				+ " = ? AND " + ENTRY_COLUMN_KEY
				+ " = ?";
	private static final String SELECT_ENTRY_KEYS = "SELECT " + ENTRY_COLUMN_KEY
				+ " FROM " + ENTRY_TABLE
				+ " WHERE " + ENTRY_COLUMN_TYPE
				+ " = ?";
	private static final String UPDATE_ENTRY = "UPDATE " + ENTRY_TABLE
				+ " SET " + ENTRY_COLUMN_VALUE
				+ " = ?, " + ENTRY_COLUMN_TIME_MODIFIED
				+ " = ?, " + ENTRY_COLUMN_USER_NAME
				+ " = ?, " + ENTRY_COLUMN_USER_COMMENT
				+ " = ? WHERE " + ENTRY_COLUMN_TYPE
				+ " = ? AND " + ENTRY_COLUMN_KEY
				+ " = ?";
	/**
	 * The column order matches UPDATE_ENTRY, so _store binds both statements with the same indexes
	 * 1..6.
	 */
	private static final String INSERT_ENTRY = "INSERT INTO " + ENTRY_TABLE
				+ " (" + ENTRY_COLUMN_VALUE
				+ ", " + ENTRY_COLUMN_TIME_MODIFIED
				+ ", " + ENTRY_COLUMN_USER_NAME
				+ ", " + ENTRY_COLUMN_USER_COMMENT
				+ ", " + ENTRY_COLUMN_TYPE
				+ ", " + ENTRY_COLUMN_KEY
				+ ") VALUES(?, ?, ?, ?, ?, ?)";
	private static final String DELETE_ENTRY = "DELETE FROM " + ENTRY_TABLE
				+ " WHERE " + ENTRY_COLUMN_TYPE
				+ " = ? AND " + ENTRY_COLUMN_KEY
				+ " = ?";

	private DatabaseConnection.Factory m_factory;
	/**
	 * m_dc and m_connection are both null whenever the accessor is closed.
	 */
	private DatabaseConnection m_dc;
	private Connection m_connection;
	private Map<String, PreparedStatement> m_cachedStatements;

	/**
	 * Lets DatabasePool create accessors, each with its own connection, and discard closed ones.
	 */
	public static class Factory implements DatabaseFactory<CacheDatabaseAccessor> {
		private DatabaseConnection.Factory m_factory;

		public Factory(DatabaseConnection.Factory factory) {
			m_factory = factory;
		}

		public CacheDatabaseAccessor newInstance()
			throws DatabaseException {
			return new CacheDatabaseAccessor(m_factory);
		}

		public boolean isClosed(CacheDatabaseAccessor object) {
			return object.isClosed();
		}

		public void close(CacheDatabaseAccessor object)
			throws DatabaseException {
			object.close();
		}
	}

	private CacheDatabaseAccessor(DatabaseConnection.Factory factory)
		throws DatabaseException {
		// The map must exist before reset, because reset calls close, which clears it.
		m_cachedStatements = new HashMap<String, PreparedStatement>();
		m_factory = factory;
		// A connection failure propagates from the constructor, so no accessor exists without a
		// connection.
		reset();
	}

	/**
	 * Uses a 15-second validity check. A dead connection is closed here as a side effect, so the
	 * reset that follows starts clean.
	 */
	private boolean isValid() {
		if (m_connection != null) {
			try {
				// The timeout is in seconds.
				if (m_connection.isValid(15)) {
					return true;
				}
			} catch (SQLException e) {}
			close();
		}
		return false;
	}

	public boolean isClosed() {
		if (m_connection != null) {
			try {
				if (!m_connection.isClosed()) {
					return false;
				}
			} catch (SQLException e) {}
			close();
		}
		return true;
	}

	/**
	 * Clearing the cache matters: the cached statements belong to the closed connection and would
	 * fail if they were reused.
	 */
	private void close() {
		if (m_connection != null) {
			try {
				m_connection.close();
			} catch (SQLException e) {}
		}
		m_connection = null;
		m_dc = null;
		m_cachedStatements.clear();
	}

	/**
	 * Replaces the connection. A failure leaves the accessor closed and raises DatabaseException.
	 */
	private void reset()
		throws DatabaseException {
		close();
		// If newInstance throws, the fields stay null from close, and isClosed reports true.
		m_dc = m_factory.newInstance();
		m_connection = m_dc.connection();
	}

	/**
	 * Rollback errors are swallowed so the exception that caused the rollback is the one thrown.
	 */
	private void rollback() {
		if (m_connection != null) {
			try {
				m_connection.rollback();
			} catch (Exception e) {}
		}
	}

	/**
	 * Statements are cached by their SQL text and reused, so parameters left from an earlier call
	 * stay set until they are overwritten.
	 */
	private PreparedStatement prepareStatement(String sql)
		throws DatabaseException {
		PreparedStatement stmt = m_cachedStatements.get(sql);
		if (stmt == null) {
			try {
				stmt = m_connection.prepareStatement(sql);
			} catch (SQLException e) {
				throw new DatabaseException(e);
			}
			if (stmt == null) {
				throw new DatabaseException("Could not create PreparedStatement");
			}
			m_cachedStatements.put(sql,  stmt);
		}
		return stmt;
	}

	/**
	 * Returns null when there is no entry for the key.
	 */
	private byte[] _load(String key, int type)
		throws DatabaseException, SQLException {
		try {
			PreparedStatement stmt = prepareStatement(SELECT_ENTRY_VALUE);
			stmt.setInt(1, type);
			stmt.setString(2, key);
			byte[] data = null;
			ResultSet rs = stmt.executeQuery();
			try {
				// Only the first matching row is read.
				if (rs.next()) {
					data = rs.getBytes(1);
				}
			} finally {
				rs.close();
			}
			// Reads commit too, so every call leaves no open transaction on the pooled connection.
			m_connection.commit();
			return data;
		} catch (DatabaseException e) {
			rollback();
			throw e;
		} catch (SQLException e) {
			rollback();
			throw e;
		} catch (Exception e) {
			rollback();
			throw new DatabaseException(e);
		}
	}

	/**
	 * Updates the entry, and inserts it when the update finds no row; both happen in one
	 * transaction.
	 */
	private void _store(String key, int type, byte[] data, String userName, String userComment)
		throws DatabaseException, SQLException {
		try {
			// One timestamp serves both the update and the insert.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			PreparedStatement stmt = prepareStatement(UPDATE_ENTRY);
			stmt.setBytes(1, data);
			stmt.setTimestamp(2, now);
			stmt.setString(3, userName);
			stmt.setString(4, userComment);
			stmt.setInt(5, type);
			stmt.setString(6, key);
			int count = stmt.executeUpdate();
			if (count == 0) {
				stmt = prepareStatement(INSERT_ENTRY);
				stmt.setBytes(1, data);
				stmt.setTimestamp(2, now);
				stmt.setString(3, userName);
				stmt.setString(4, userComment);
				stmt.setInt(5, type);
				stmt.setString(6, key);
				count = stmt.executeUpdate();
			}
			// An update touching several rows also fails here and is rolled back.
			if (count != 1) {
				throw new DatabaseException("Row count returned for storing a cache entry not equal to 1");
			}
			m_connection.commit();
		} catch (DatabaseException e) {
			rollback();
			throw e;
		} catch (SQLException e) {
			rollback();
			throw e;
		} catch (Exception e) {
			rollback();
			throw new DatabaseException(e);
		}
	}

	/**
	 * Deleting a key that has no entry is not an error. The entry is gone afterwards, so the user
	 * name and comment leave no trace.
	 */
	private void _delete(String key, int type, String userName, String userComment)
		throws DatabaseException, SQLException {
		try {
			PreparedStatement stmt = prepareStatement(DELETE_ENTRY);
			stmt.setInt(1, type);
			stmt.setString(2, key);
			// The row count is ignored, since a missing row is not an error.
			stmt.executeUpdate();
			m_connection.commit();
		} catch (DatabaseException e) {
			rollback();
			throw e;
		} catch (SQLException e) {
			rollback();
			throw e;
		} catch (Exception e) {
			rollback();
			throw new DatabaseException(e);
		}
	}

	private Set<String> _keySet(int type)
		throws DatabaseException, SQLException {
		try {
			PreparedStatement stmt = prepareStatement(SELECT_ENTRY_KEYS);
			stmt.setInt(1, type);
			// A HashSet drops duplicate keys. The result is empty, not null, when no row matches.
			Set<String> keys = new HashSet<String>();
			ResultSet rs = stmt.executeQuery();
			try {
				while (rs.next()) {
					keys.add(rs.getString(1));
				}
			} finally {
				rs.close();
			}
			m_connection.commit();
			return keys;
		} catch (DatabaseException e) {
			rollback();
			throw e;
		} catch (SQLException e) {
			rollback();
			throw e;
		} catch (Exception e) {
			rollback();
			throw new DatabaseException(e);
		}
	}

	/**
	 * A SQLException on a connection that is still valid is passed on as DatabaseException. Only
	 * a broken connection triggers one reset and one retry; a failure on the retry is not retried
	 * again.
	 */
	public byte[] load(String key, int type)
		throws DatabaseException {
		try {
			return _load(key, type);
		} catch (SQLException e) {
			// isValid closes a dead connection as a side effect.
			if (isValid()) {
				throw new DatabaseException(e);
			}
			// reset may throw DatabaseException and leave the accessor closed, which the pool sees
			// through isClosed.
			reset();
			try {
				// The retry runs on a new connection with an empty statement cache.
				return _load(key, type);
			} catch (SQLException e1) {
				throw new DatabaseException(e1);
			}
		}
	}

	/**
	 * Uses the same retry rule as load.
	 */
	public void store(String key, int type, byte[] data, String userName, String userComment)
		throws DatabaseException {
		try {
			_store(key, type, data, userName, userComment);
		} catch (SQLException e) {
			if (isValid()) {
				throw new DatabaseException(e);
			}
			reset();
			try {
				_store(key, type, data, userName, userComment);
			} catch (SQLException e1) {
				throw new DatabaseException(e1);
			}
		}
	}

	/**
	 * Uses the same retry rule as load.
	 */
	public void delete(String key, int type, String userName, String userComment)
		throws DatabaseException {
		try {
			_delete(key, type, userName, userComment);
		} catch (SQLException e) {
			if (isValid()) {
				throw new DatabaseException(e);
			}
			reset();
			try {
				_delete(key, type, userName, userComment);
			} catch (SQLException e1) {
				throw new DatabaseException(e1);
			}
		}
	}

	/**
	 * Uses the same retry rule as load.
	 */
	public Set<String> keySet(int type)
		throws DatabaseException {
		try {
			return _keySet(type);
		} catch (SQLException e) {
			if (isValid()) {
				throw new DatabaseException(e);
			}
			reset();
			try {
				return _keySet(type);
			} catch (SQLException e1) {
				throw new DatabaseException(e1);
			}
		}
	}
}
