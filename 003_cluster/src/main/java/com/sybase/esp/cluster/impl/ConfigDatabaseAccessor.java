/*
 * Stores, loads and deploys cluster configurations in a relational database through one JDBC
 * connection per instance, serializing a Config to bytes and splitting those bytes across numbered
 * segment rows. Each public operation runs its private underscore counterpart. On SQLException it
 * rethrows if the connection still validates; otherwise it reconnects through reset and retries
 * once. Each private operation ends with a commit, or with a rollback on its error paths. Prepared
 * statements are cached per SQL string and tied to the current connection, so close clears the
 * cache whenever the connection is dropped. Instances are created only through the nested Factory,
 * which a pool uses to create, check and close them.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.config.Config;
import com.sybase.esp.cluster.config.ConfigException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class ConfigDatabaseAccessor {
	private static final String DB_TABLE = "ESP_CLUSTER_CONFIG_DB";
	private static final String ENTRY_TABLE = "ESP_CLUSTER_CONFIG_ENTRY";
	private static final String VERSION_TABLE = "ESP_CLUSTER_CONFIG_VERSION";
	private static final String VERSION_ID_TABLE = "ESP_CLUSTER_CONFIG_VERSION_ID";
	private static final String HISTORY_TABLE = "ESP_CLUSTER_CONFIG_HISTORY";
	private static final String VERSION_HISTORY_TABLE = "ESP_CLUSTER_CONFIG_VERSION_HISTORY";
	private static final String DB_COLUMN_VERSION = "VERSION";
	private static final String DB_COLUMN_TYPE = "TYPE";
	private static final String ENTRY_COLUMN_VERSION = "VERSION";
	private static final String ENTRY_COLUMN_SEQUENCE_NUMBER = "SEQUENCE_NUMBER";
	private static final String ENTRY_COLUMN_SEGMENT = "SEGMENT";
	private static final String VERSION_ID_COLUMN_ID = "ID";
	private static final String HISTORY_COLUMN_VERSION = "VERSION";
	private static final String HISTORY_COLUMN_TIME_CREATED = "TIME_CREATED";
	private static final String HISTORY_COLUMN_USER_NAME = "USER_NAME";
	private static final String HISTORY_COLUMN_USER_COMMENT = "USER_COMMENT";
	private static final String VERSION_COLUMN_CURRENT_VERSION = "CURRENT_VERSION";
	private static final String VERSION_COLUMN_PREVIOUS_VERSION = "PREVIOUS_VERSION";
	private static final String VERSION_HISTORY_COLUMN_OLD_VERSION = "OLD_VERSION";
	private static final String VERSION_HISTORY_COLUMN_NEW_VERSION = "NEW_VERSION";
	private static final String VERSION_HISTORY_COLUMN_TIME_MODIFIED = "TIME_MODIFIED";
	private static final String VERSION_HISTORY_COLUMN_USER_NAME = "USER_NAME";
	private static final String VERSION_HISTORY_COLUMN_USER_COMMENT = "USER_COMMENT";
	
	/**
	 * Increments the version-id counter row; newConfigVersionId then reads the new value back in
	 * the same transaction.
	 */
	private static final String UPDATE_VERSION_ID = "UPDATE " + VERSION_ID_TABLE
				+ " SET " + VERSION_ID_COLUMN_ID
				+ " = " + VERSION_ID_COLUMN_ID
				+ " + 1";
	private static final String SELECT_VERSION_ID = "SELECT " + VERSION_ID_COLUMN_ID
				+ " from " + VERSION_ID_TABLE;
	private static final String INSERT_ENTRY_SEGMENT = "INSERT INTO " + ENTRY_TABLE
				+ " VALUES(?, ?, ?)";
	private static final String SELECT_ENTRY_SEGMENT = "SELECT "
				+ ENTRY_COLUMN_SEGMENT
				+ " FROM " + ENTRY_TABLE
				+ " WHERE " + ENTRY_COLUMN_VERSION
				+ " = ? ORDER BY " + ENTRY_COLUMN_SEQUENCE_NUMBER;
	/**
	 * WHERE 1 = 0 returns no rows but still carries the SEGMENT column's result-set metadata, from
	 * which its precision can be read.
	 */
	private static final String SELECT_ENTRY_SEGMENT_EMPTY_RESULT = "SELECT " + ENTRY_COLUMN_SEGMENT
				+ " FROM " + ENTRY_TABLE
				+ " WHERE 1 = 0";
	private static final String INSERT_HISTORY = "INSERT INTO " + HISTORY_TABLE
				+ " VALUES(?, ?, ?, ?)";
		
	/**
	 * Right-hand values in an SQL UPDATE refer to the row before the change, so PREVIOUS_VERSION
	 * receives the old CURRENT_VERSION.
	 */
	private static final String UPDATE_VERSION = "UPDATE " + VERSION_TABLE
				+ " SET " + VERSION_COLUMN_CURRENT_VERSION
				+ " = ?, " + VERSION_COLUMN_PREVIOUS_VERSION
				+ " = " + VERSION_COLUMN_CURRENT_VERSION;
	private static final String SELECT_VERSION_PREVIOUS = "SELECT "
				+ VERSION_COLUMN_PREVIOUS_VERSION
				+ " FROM " + VERSION_TABLE
				+ " WHERE " + VERSION_COLUMN_CURRENT_VERSION
				+ " = ?";
	private static final String SELECT_VERSION_CURRENT = "SELECT "
				+ VERSION_COLUMN_CURRENT_VERSION
				+ " FROM " + VERSION_TABLE;
	private static final String INSERT_VERSION_HISTORY = "INSERT INTO "
				+ VERSION_HISTORY_TABLE
				+ " VALUES(?, ?, ?, ?, ?)";
	
	/**
	 * Source of new connections; reset calls it each time the connection is replaced.
	 */
	private DatabaseConnection.Factory m_factory;
	/**
	 * Wrapper returned by the factory; it and m_connection are null after close until reset runs
	 * again.
	 */
	private DatabaseConnection m_dc;
	private Connection m_connection;
	/**
	 * Prepared statements keyed by their SQL text; they belong to m_connection, so close empties
	 * the map.
	 */
	private Map<String, PreparedStatement> m_cachedStatements;
	/**
	 * Maximum bytes per segment row, read from the database catalog for the SEGMENT column during
	 * reset; insertConfig splits data by it.
	 */
	private int m_configSegmentSize = 0;
	/**
	 * Schema version read from DB_TABLE in reset; only version 1 is accepted.
	 */
	private int m_dbVersion;
	private String m_dbType;
	
	/**
	 * Lets a DatabasePool create, test and close accessors, wrapping a ConfigException from
	 * construction in DatabaseException.
	 */
	public static class Factory implements DatabaseFactory<ConfigDatabaseAccessor> {
		private DatabaseConnection.Factory m_factory;
		
		public Factory(DatabaseConnection.Factory factory) {
			m_factory = factory;
		}
		
		public ConfigDatabaseAccessor newInstance()
			throws DatabaseException {
			try {
				return new ConfigDatabaseAccessor(m_factory);
			} catch (ConfigException e) {
				throw new DatabaseException(e);
			}
		}
		
		public boolean isClosed(ConfigDatabaseAccessor object) {
			return object.isClosed();
		}
		
		public void close(ConfigDatabaseAccessor object)
			throws DatabaseException {
			object.close();
		}
	}
	
	/**
	 * Private so that instances come only from Factory; reset connects and checks the schema, so
	 * construction fails with ConfigException unless both succeed.
	 */
	private ConfigDatabaseAccessor(DatabaseConnection.Factory factory)
		throws ConfigException {
		m_cachedStatements = new HashMap<String, PreparedStatement>();
		m_factory = factory;
		reset();
	}
	
	/**
	 * Checks the connection with a 15-second timeout; a failed or erroring check closes it, so a
	 * false result leaves no connection and the caller must reset.
	 */
	private boolean isValid() {
		if (m_connection != null) {
			try {
				if (m_connection.isValid(15)) {
					return true;
				}
			} catch (SQLException e) {}
			close();
		}
		return false;
	}

	/**
	 * Returns true when no connection is held or the driver reports it closed; in that case, and
	 * on error, it also runs close to drop the cached statements.
	 */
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
	 * Errors from closing are ignored; the fields and statement cache are cleared regardless so
	 * the next reset starts fresh.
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
	 * Replaces the connection: drops the old one, opens a new one, reads the segment size and
	 * verifies the schema, committing after each step so the reads leave no transaction open. On a
	 * failure after the connection opens it rolls back, closes and throws ConfigException, leaving
	 * the accessor without a connection.
	 */
	private void reset()
		throws ConfigException {
		close();
		try {
			m_dc = m_factory.newInstance();
		} catch (DatabaseException e) {
			throw new ConfigException(e);
		}
		m_connection = m_dc.connection();
		// Get the size of the configuration segments
		try {
			m_configSegmentSize = _getColumnSize(ENTRY_TABLE, ENTRY_COLUMN_SEGMENT);
			m_connection.commit();
		} catch (SQLException e) {
			rollback();
			close();
			throw new ConfigException("Could not  determine segment size", e);
		}
		// Verify the database
		try {
			// DB_TABLE must return a row with version 1; an empty result or any other version
			// aborts the reset.
			PreparedStatement stmt = prepareStatement("SELECT " + DB_COLUMN_VERSION + "," + DB_COLUMN_TYPE + " FROM " + DB_TABLE);
			ResultSet rs = stmt.executeQuery();
			try {
				if (rs.next()) {
					m_dbVersion = rs.getInt(1);
					m_dbType = rs.getString(2);
				} else {
					throw new ConfigException("Could not determine database schema version");
				}
				if (m_dbVersion != 1) {
					throw new ConfigException("Invalid database schema version (" + m_dbVersion + ")");
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
			m_connection.commit();
		} catch (ConfigException e) {
			rollback();
			close();
			throw e;
		} catch (SQLException e) {
			rollback();
			close();
			throw new ConfigException("Could not  verify database schema", e);
		}
	}
	
	/**
	 * Keeps the connection when it validates within 10 seconds, otherwise reconnects through
	 * reset.
	 */
	private void validateConnection()
		throws ConfigException {
		if (m_connection != null) {
			try {
				if (m_connection.isValid(10)) {
					return;
				}
			} catch (SQLException e) {}
		}
		reset();
	}
	
	/**
	 * A failed commit is followed by a rollback, and the error is not rethrown.
	 */
	private void commit() {
		if (m_connection != null) {
			try {
				m_connection.commit();
			} catch (Exception e) {
				rollback();
			}
		}
	}
	
	private void rollback() {
		if (m_connection != null) {
			try {
				m_connection.rollback();
			} catch (Exception e) {}
		}
	}
	/**
	 * Returns the cached statement for this SQL text or prepares and caches a new one on
	 * m_connection. The same statement object is reused across calls, so parameters must be set
	 * before each execution.
	 */
	private PreparedStatement prepareStatement(String sql)
		throws ConfigException {
		PreparedStatement stmt = m_cachedStatements.get(sql);
		if (stmt == null) {
			try {
				stmt = m_connection.prepareStatement(sql);
			} catch (SQLException e) {
				throw new ConfigException(e);
			}
			if (stmt == null) {
				throw new ConfigException("Could not create PreparedStatement");
			}
			m_cachedStatements.put(sql,  stmt);
		}
		return stmt;
	}
	
	/**
	 * Allocates the next configuration version id by incrementing the counter row and reading it
	 * back. Exactly one row must be updated, and the value read must be non-null and positive,
	 * else ConfigException. Example: counter 41 becomes 42 and 42 is returned.
	 */
	private long newConfigVersionId()
			throws SQLException, ConfigException {
		PreparedStatement stmt = prepareStatement(UPDATE_VERSION_ID);
		PreparedStatement stmt2 = prepareStatement(SELECT_VERSION_ID);
		int count = stmt.executeUpdate();
		if (count != 1) {
			throw new ConfigException("Row count returned for UPDATE_VERSION_ID not equal to 1");
		}
		long id = 0;
		ResultSet rs = stmt2.executeQuery();
		if (rs.next()) {
			id = rs.getLong(VERSION_ID_COLUMN_ID);
			if (rs.wasNull()) {
				throw new ConfigException("Null value returned from SELECT_VERSION_ID");
			}
			if (id <= 0) {
				throw new ConfigException("Invalid value returned from SELECT_VERSION_ID");
			}
			rs.close();
		} else {
			throw new ConfigException("Empty result set returned for SELECT_VERSION_ID");
		}		
		return id;
	}
	
	/**
	 * Makes version current and returns the one it replaced, or -1 when the previous column is
	 * null. The UPDATE must touch exactly one row. Example: with current 5, deploying 7 leaves
	 * current 7, previous 5 and returns 5.
	 */
	private long updateDeploymentVersion(long version)
		throws SQLException, ConfigException {
		PreparedStatement stmt = prepareStatement(UPDATE_VERSION);
		PreparedStatement stmt2 = prepareStatement(SELECT_VERSION_PREVIOUS);
		stmt.setLong(1, version);
		int count = stmt.executeUpdate();
		if (count != 1) {
			throw new ConfigException("Row count returned for UPDATE_VERSION not equal to 1");
		}
		long oldVersion = -1;
		// Reads the row back by its new current value to get the PREVIOUS_VERSION just written.
		stmt2.setLong(1,  version);
		ResultSet rs = stmt2.executeQuery();
		if (rs.next()) {
			oldVersion = rs.getLong(VERSION_COLUMN_PREVIOUS_VERSION);
			if (rs.wasNull()) {
				oldVersion = -1;
			}
			rs.close();
		} else {
			throw new ConfigException("Empty result set returned for SELECT_VERSION_PREVIOUS");
		}
		return oldVersion;
	}
	
	/**
	 * Returns CURRENT_VERSION, or -1 when it is null; an empty version table is an error.
	 */
	private long getDeployedVersion()
		throws SQLException, ConfigException {
		PreparedStatement stmt = prepareStatement(SELECT_VERSION_CURRENT);
		long version = -1;
		ResultSet rs = stmt.executeQuery();
		if (rs.next()) {
			version = rs.getLong(VERSION_COLUMN_CURRENT_VERSION);
			if (rs.wasNull()) {
				version = -1;
			}
			rs.close();
		} else {
			throw new ConfigException("Empty result set returned for SELECT_VERSION_CURRENT");
		}
		return version;
	}

	/**
	 * Records one deployment with the current time, user name and comment, storing -1 for either
	 * version as SQL NULL.
	 */
	private int insertConfigDeploymentHistory(long oldVersion, long newVersion, String userName, String userComment)
		throws SQLException, ConfigException {
		PreparedStatement stmt = prepareStatement(INSERT_VERSION_HISTORY);

		if (oldVersion == -1) {
			stmt.setNull(1, Types.BIGINT);
		} else {
			stmt.setLong(1, oldVersion);
		}

		if (newVersion == -1) {
			stmt.setNull(2, Types.BIGINT);
		} else {
			stmt.setLong(2, newVersion);
		}

		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setString(4, userName);
		stmt.setString(5, userComment);
		int count = stmt.executeUpdate();
		if (count != 1) {
			throw new ConfigException("Row count returned for INSERT_VERSION_HISTORY not equal to 1");
		}
		return count;
	}

	/**
	 * Writes data as consecutive rows for versionId, each at most m_configSegmentSize bytes, with
	 * sequence numbers from 1. Each setBinaryStream call reads the next segmentBytes from the same
	 * stream, so the rows follow the array in order. Example: 10000 bytes with a segment size of
	 * 4000 give rows 1, 2 and 3 holding 4000, 4000 and 2000 bytes. Empty data inserts no rows.
	 */
	private boolean insertConfig(long versionId, byte[] data)
		throws SQLException, ConfigException {
		PreparedStatement stmt = prepareStatement(INSERT_ENTRY_SEGMENT);
		int count;
		int seqNum = 1;
		int curIndex;
		int len = data.length;
		int segmentBytes;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try {
			for (curIndex = 0; len > 0; len -= m_configSegmentSize ) {
				stmt.setLong(1,  versionId);
				stmt.setInt(2, seqNum);
				if (m_configSegmentSize < len) {
					segmentBytes = m_configSegmentSize;
				} else {
					segmentBytes = len;
				}
				stmt.setBinaryStream(3, bais, segmentBytes);
				count = stmt.executeUpdate();
				if (count != 1) {
					throw new ConfigException("Row count returned for INSERT_ENTRY_SEGMENT not equal to 1");
				}
				curIndex += segmentBytes;
				seqNum += 1;
			}
		} catch (SQLException e) {
			throw e;
		}
		return true;
	}
	
	/**
	 * Rebuilds a stored configuration by concatenating its segment rows in sequence-number order;
	 * a version with no rows yields an empty array.
	 */
	private byte[] getConfig(long version)
		throws SQLException, ConfigException {
		PreparedStatement stmt = prepareStatement(SELECT_ENTRY_SEGMENT);
		stmt.setLong(1, version);
		ResultSet rs = stmt.executeQuery();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bytes;
		int byteCount;
		while (rs.next()) {
			bytes = rs.getBytes(ENTRY_COLUMN_SEGMENT);
			byteCount = bytes.length;
			baos.write(bytes, 0, byteCount);
		}
		return baos.toByteArray();
	}
	
	/**
	 * Adds the creation record for a stored version with the current time; exactly one row must be
	 * inserted.
	 */
	private int insertConfigHistory(long version, String userName, String userComment)
		throws SQLException, ConfigException {
		PreparedStatement stmt = prepareStatement(INSERT_HISTORY);
		stmt.setLong(1, version);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setString(3, userName);
		stmt.setString(4, userComment);
		int count = stmt.executeUpdate();
		if (count != 1) {
			throw new ConfigException("Row count returned for INSERT_HISTORY not equal to 1");
		}
		return count;
	}
	
	private int getConfigSegmentColumnSize() {
		return m_configSegmentSize;
	}

	/**
	 * Reads the segment size as the precision in the result-set metadata of a query that returns
	 * no rows, instead of the catalog lookup in _getColumnSize.
	 */
	private int _getConfigSegmentColumnSize2()
		throws SQLException {
		Statement sstmt = m_connection.createStatement();
		ResultSet rs = sstmt.executeQuery(SELECT_ENTRY_SEGMENT_EMPTY_RESULT);
		int size = rs.getMetaData().getPrecision(1);
		rs.close();
		sstmt.close();
		return size;
	}

	/**
	 * Looks up a column's declared size through the JDBC catalog, where column 7 of getColumns is
	 * COLUMN_SIZE. Names are lower-cased first when the database stores identifiers in lower case,
	 * so they match the stored names. A column that is not found is an error.
	 */
	private int _getColumnSize(String tableName, String columnName)
		throws SQLException, ConfigException {
		DatabaseMetaData meta = m_connection.getMetaData();
		if (meta.storesLowerCaseIdentifiers()) {
			tableName = tableName.toLowerCase();
			columnName = columnName.toLowerCase();
		}
		ResultSet rs = meta.getColumns(null, null, tableName, columnName);
		int size = 0;
		if (rs.next()) {
			size = rs.getInt(7);
			rs.close();
		} else {
			throw new ConfigException("Cannot get size for column " + columnName + " in table " + tableName);
		}
		return size;
	}
	
	/**
	 * Serializes config and stores it under a fresh version id, which is returned; storing does
	 * not deploy it.
	 */
	private long _store(Config config, String userName, String userComment)
		throws ConfigException, SQLException {
		byte[] data;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dataos = new DataOutputStream(baos);
			config.writeData(dataos);
			data = baos.toByteArray();
		} catch (Exception e) {
			throw new ConfigException(e);
		}
		try {
			// The counter increment is committed on its own, so a later rollback of the segment
			// and history inserts does not undo it and the id is not handed out again.
			long old = newConfigVersionId();
			m_connection.commit();
			insertConfig(old, data);
			insertConfigHistory(old, userName, userComment);
			// Segment rows and the history row become visible together in one commit.
			m_connection.commit();
			return old;
		} catch (ConfigException e) {
			rollback();
			throw e;
		} catch (SQLException e) {
			rollback();
			throw e;
		} catch (Exception e) {
			rollback();
			throw new ConfigException(e);
		}
	}
	
	/**
	 * Reads the segments of version and deserializes them into a new Config. The transaction ends
	 * before parsing, so a parse error does not involve the database.
	 */
	private Config _load(long version)
		throws ConfigException, SQLException {
		Config config = null;
		byte[] data;
		try {
			data = getConfig(version);
			m_connection.commit();
		} catch (ConfigException e) {
			rollback();
			throw e;
		} catch (SQLException e) {
			rollback();
			throw e;
		} catch (Exception e) {
			rollback();
			throw new ConfigException(e);
		}
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream datais = new DataInputStream(bais);
			config = new Config();
			config.readData(datais);
		} catch (Exception e) {
			throw new ConfigException(e);
		}
		return config;
	}
	
	/**
	 * Like _load(long) but for the version currently deployed, read in the same transaction as its
	 * segments.
	 */
	private Config _load()
		throws ConfigException, SQLException {
		Config config = null;
		byte[] data;
		try {
			data = getConfig(getDeployedVersion());
			m_connection.commit();
		} catch (ConfigException e) {
			rollback();
			throw e;
		} catch (SQLException e) {
			rollback();
			throw e;
		} catch (Exception e) {
			rollback();
			throw new ConfigException(e);
		}
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream datais = new DataInputStream(bais);
			config = new Config();
			config.readData(datais);
		} catch (Exception e) {
			throw new ConfigException(e);
		}
		return config;
	}

	/**
	 * Rejects versions below 1, then switches the deployed version and logs the change in one
	 * transaction. It does not check that the version has stored segments.
	 */
	private boolean _deploy(long version, String userName, String userComment)
		throws ConfigException, SQLException {
		if (version <= 0) {
			throw new ConfigException("Invalid value for version");
		}
		try {
			long oldVersion = updateDeploymentVersion(version);
			insertConfigDeploymentHistory(oldVersion, version, userName, userComment);
			m_connection.commit();
		} catch (ConfigException e) {
			rollback();
			throw e;
		} catch (SQLException e) {
			rollback();
			throw e;
		} catch (Exception e) {
			rollback();
			throw new ConfigException(e);
		}
		return true;
	}

	/**
	 * Reads the deployed version, -1 if none is set, and ends the read-only transaction.
	 */
	private long _deployedVersion()
		throws ConfigException, SQLException {
		try {
			long version = getDeployedVersion();
			m_connection.commit();
			return version;
		} catch (ConfigException e) {
			rollback();
			throw e;
		} catch (SQLException e) {
			rollback();
			throw e;
		} catch (Exception e) {
			rollback();
			throw new ConfigException(e);
		}
	}
	
	/**
	 * Retries once, after reconnecting, only when an SQLException comes with a connection that no
	 * longer validates; if the connection still validates the error is wrapped and thrown. A
	 * second SQLException is wrapped, not retried. A retried store takes a new version id, since
	 * the first id's counter increment may already be committed.
	 */
	public long store(Config config, String userName, String userComment)
		throws ConfigException {
		try {
			return _store(config, userName, userComment);
		} catch (SQLException e) {
			if (isValid()) {
				throw new ConfigException(e);
			}
			reset();
			try {
				return _store(config, userName, userComment);
			} catch (SQLException e1) {
				throw new ConfigException(e1);
			}
		}
	}
	
	/**
	 * Follows the same single reconnect-and-retry rule as store.
	 */
	public Config load(long version)
		throws ConfigException {
		try {
			return _load(version);
		} catch (SQLException e) {
			if (isValid()) {
				throw new ConfigException(e);
			}
			reset();
			try {
				return _load(version);
			} catch (SQLException e1) {
				throw new ConfigException(e1);
			}
		}
	}
	
	/**
	 * Follows the same single reconnect-and-retry rule, re-reading the deployed version on retry.
	 */
	public Config load()
			throws ConfigException {
			try {
				return _load();
			} catch (SQLException e) {
				if (isValid()) {
					throw new ConfigException(e);
				}
				reset();
				try {
					return _load();
				} catch (SQLException e1) {
					throw new ConfigException(e1);
				}
			}
		}

	/**
	 * Follows the same rule; the version check in _deploy throws ConfigException directly, so it
	 * is never retried.
	 */
	public boolean deploy(long version, String userName, String userComment)
		throws ConfigException {
		try {
			return _deploy(version, userName, userComment);
		} catch (SQLException e) {
			if (isValid()) {
				throw new ConfigException(e);
			}
			reset();
			try {
				return _deploy(version, userName, userComment);
			} catch (SQLException e1) {
				throw new ConfigException(e1);
			}
		}
	}

	/**
	 * Returns -1 when no version is deployed, with the same reconnect-and-retry rule.
	 */
	public long deployedVersion()
		throws ConfigException {
		try {
			return _deployedVersion();
		} catch (SQLException e) {
			if (isValid()) {
				throw new ConfigException(e);
			}
			reset();
			try {
				return _deployedVersion();
			} catch (SQLException e1) {
				throw new ConfigException(e1);
			}
		}
	}
}
