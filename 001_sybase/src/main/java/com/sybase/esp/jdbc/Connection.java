/*
 * Wraps an existing JDBC connection together with a session id and forwards every
 * java.sql.Connection method to the wrapped connection unchanged. The only added behavior is in
 * close. After closing the wrapped connection, close also logs off the SDK session named by the
 * id. It turns the SDK's ServerErrorException or IOException into SQLException, so callers see
 * only JDBC exceptions.
 */
package com.sybase.esp.jdbc;

import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.exception.ServerErrorException;

import java.io.IOException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class Connection implements java.sql.Connection {
	/**
	 * Every call goes to this delegate and it is never replaced, so the wrapper's state is exactly
	 * the delegate's state.
	 */
	final java.sql.Connection m_conn;
	/**
	 * Session id passed to SDK.logoffSession when this connection closes.
	 */
	final String m_id;

	/**
	 * Neither argument is checked; a null conn shows up as a NullPointerException on the first
	 * forwarded call.
	 */
	public Connection( java.sql.Connection conn, String id) {
		m_conn = conn;
		m_id = id;
	}

	/**
	 * Both wrapper queries consult only the delegate, so even a question about this wrapper's own
	 * class is answered by the delegate.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
        return m_conn.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return m_conn.isWrapperFor(iface);
	}

	/**
	 * Statements come from the delegate, so their getConnection returns the delegate, and closing
	 * that one does not log off the SDK session.
	 */
	public Statement createStatement() throws SQLException {
		return m_conn.createStatement();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return m_conn.prepareStatement(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		return m_conn.prepareCall(sql);
	}

	public String nativeSQL(String sql) throws SQLException {
		return m_conn.nativeSQL(sql);
	}

	/**
	 * Auto-commit lives in the delegate, so setting it here or directly on the delegate changes
	 * the same value.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		m_conn.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException {
		return m_conn.getAutoCommit();
	}

	/**
	 * Transaction control is handled entirely by the delegate; the SDK session plays no part in
	 * it.
	 */
	public void commit() throws SQLException {
		m_conn.commit();

	}

	public void rollback() throws SQLException {
		m_conn.rollback();
	}

	/**
	 * Order matters: the delegate closes first, so if that throws, logoffSession is never called;
	 * if logoff fails, the delegate is already closed.
	 */
	public void close() throws SQLException {
		m_conn.close();
		try {
			// Both SDK exception types are wrapped with the original as the cause, so callers can
			// reach it through getCause.
			SDK.logoffSession(m_id);
		} catch (ServerErrorException e) {
			throw new SQLException(e);
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Reflects only the delegate's state, not whether the session logoff succeeded.
	 */
	public boolean isClosed() throws SQLException {
		return m_conn.isClosed();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return m_conn.getMetaData();
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		m_conn.setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws SQLException {
		return m_conn.isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException {
		m_conn.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException {
		return m_conn.getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException {
		m_conn.setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException {
		return m_conn.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException {
		return m_conn.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		m_conn.clearWarnings();
	}

	/**
	 * The result-set type, concurrency and holdability constants pass through unchecked; the
	 * delegate decides which combinations it supports.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return m_conn.createStatement(resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return m_conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return m_conn.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return m_conn.getTypeMap();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		m_conn.setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException {
		m_conn.setHoldability(holdability);
	}

	public int getHoldability() throws SQLException {
		return m_conn.getHoldability();
	}

	/**
	 * Savepoints are created and released on the delegate, so a Savepoint from here belongs to
	 * that delegate.
	 */
	public Savepoint setSavepoint() throws SQLException {
		return m_conn.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		return m_conn.setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		m_conn.rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		m_conn.releaseSavepoint(savepoint);
	}

	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return m_conn.createStatement(resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return m_conn.prepareStatement(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return m_conn.prepareCall(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql,
			int autoGeneratedKeys) throws SQLException {
		return m_conn.prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		return m_conn.prepareStatement(sql, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		return m_conn.prepareStatement(sql, columnNames);
	}

	public Clob createClob() throws SQLException {
		return m_conn.createClob();
	}

	public Blob createBlob() throws SQLException {
		return m_conn.createBlob();
	}

	public NClob createNClob() throws SQLException {
		return m_conn.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		return m_conn.createSQLXML();
	}

	public boolean isValid(int timeout) throws SQLException {
		return m_conn.isValid(timeout);
	}

	/**
	 * The client-info setters can throw only SQLClientInfoException, as the interface declares, so
	 * nothing needs wrapping.
	 */
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		m_conn.setClientInfo(name, value);

	}

	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		m_conn.setClientInfo(properties);

	}

	/**
	 * Reads the delegate's values, including any set directly on the delegate.
	 */
	public String getClientInfo(String name) throws SQLException {
		return m_conn.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException {
		return m_conn.getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		return m_conn.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		return m_conn.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException {
		m_conn.setSchema(schema);
	}

	public String getSchema() throws SQLException {
		return m_conn.getSchema();
	}

	/**
	 * Goes straight to the delegate and, unlike close, does not log off the SDK session.
	 */
	public void abort(Executor executor) throws SQLException {
		m_conn.abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		// The timeout is in milliseconds and is applied by the delegate.
		m_conn.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException {
		return m_conn.getNetworkTimeout();
	}
}
