/*
 * Stores and checks role-based access rules in five tables through one JDBC connection: named
 * roles, the permissions each role holds, which users hold which roles and with what grant option,
 * a version row, and a log of allowed checks. Each public method calls its private underscore
 * twin. If that throws SQLException and the connection no longer passes isValid, the public method
 * reconnects through reset and runs the twin once more. A permission check tries session-based
 * rules first, then grants on all resources, then a query chosen by privilege type that widens the
 * match to parent resources and to privilege bit masks. A direct grant to a user is stored as a
 * hidden internal role that holds just that permission. Prepared statements are cached by SQL text
 * for the current connection, and every operation ends in a commit or a rollback.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.policy.Permission;
import com.sybase.esp.cluster.policy.Privilege;
import com.sybase.esp.cluster.policy.PrivilegeType;
import com.sybase.esp.cluster.policy.ResourceType;
import com.sybase.esp.cluster.policy.RolePermission;
import com.sybase.esp.cluster.policy.UserPermission;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

// @formatter:off
public class PolicyDatabaseAccessor {
	/**
	 * Table names. Nothing in this class creates these tables; it only queries and changes them,
	 * so reset fails if the version table is missing or has no row.
	 */
	private static final String DB_TABLE = "ESP_CLUSTER_POLICY_DB";
	private static final String USER_ROLE_TABLE = "ESP_CLUSTER_POLICY_USER_ROLE";
	private static final String PERMISSION_TABLE = "ESP_CLUSTER_POLICY_PERMISSION";
	private static final String ROLE_TABLE = "ESP_CLUSTER_POLICY_ROLE";
	/**
	 * Only the logging overload of _hasPermission writes here, and only after a check has
	 * succeeded.
	 */
	private static final String AUTHORIZATION_LOG_TABLE = "ESP_CLUSTER_POLICY_AUTHORIZATION_LOG";

	/**
	 * Columns of the one-row version table. reset reads them in this order, by position, and
	 * accepts only VERSION 1.
	 */
	private static final String DB_COLUMN_VERSION = "VERSION";
	private static final String DB_COLUMN_TYPE = "TYPE";
	
	private static final String USER_ROLE_COLUMN_ID = "ID";
	private static final String USER_ROLE_COLUMN_USER_NAME = "USER_NAME";
	private static final String USER_ROLE_COLUMN_GRANTOR = "GRANTOR";
	private static final String USER_ROLE_COLUMN_ROLE_ID = "ROLE_ID";
	/**
	 * Stored as an int. The grant-option checks below require exactly 1, while _getGrantsForUser
	 * treats any positive value as true.
	 */
	private static final String USER_ROLE_COLUMN_GRANT_OPTION = "GRANT_OPTION";
	
	private static final String PERMISSION_COLUMN_ID = "ID";
	private static final String PERMISSION_COLUMN_ROLE_ID = "ROLE_ID";
	private static final String PERMISSION_COLUMN_PRIVILEGE = "PRIVILEGE";
	private static final String PERMISSION_COLUMN_PRIVILEGE_TYPE = "PRIVILEGE_TYPE";
	private static final String PERMISSION_COLUMN_RESOURCE_NAME = "RESOURCE_NAME";
	private static final String PERMISSION_COLUMN_RESOURCE_TYPE = "RESOURCE_TYPE";
	/**
	 * Every insert in this class writes null here, INTERNAL_ROLE_EXISTS requires it to be null,
	 * and the exact-match lookups bind null to it.
	 */
	private static final String PERMISSION_COLUMN_ROLE_COPY_FROM = "ROLE_COPY_FROM";

	private static final String ROLE_COLUMN_ID = "ID";
	private static final String ROLE_COLUMN_ROLE_NAME = "ROLE_NAME";
	/**
	 * _addRole writes 0 for named roles, and _grantPermissionToUser writes 1 for the hidden roles
	 * that carry one direct grant. Listing, removal and grant-to-role code selects on this flag so
	 * that hidden roles stay out of role management.
	 */
	private static final String ROLE_COLUMN_INTERNAL = "INTERNAL";
	
	private static final String AUTHORIZATION_LOG_COLUMN_ID = "ID";
	private static final String AUTHORIZATION_LOG_COLUMN_TIME = "TIME_AUTHORIZED";
	private static final String AUTHORIZATION_LOG_COLUMN_USER_NAME = "USER_NAME";
	private static final String AUTHORIZATION_LOG_COLUMN_PRIVILEGE = "PRIVILEGE";
	private static final String AUTHORIZATION_LOG_COLUMN_PRIVILEGE_TYPE = "PRIVILEGE_TYPE";
	private static final String AUTHORIZATION_LOG_COLUMN_RESOURCE_NAME = "RESOURCE_NAME";
	private static final String AUTHORIZATION_LOG_COLUMN_RESOURCE_TYPE = "RESOURCE_TYPE";
	
	// Database Queries
	private static final String ADD_ROLE = new StringBuilder("INSERT INTO ").append(ROLE_TABLE)
			.append(" (").append(ROLE_COLUMN_ROLE_NAME).append(", ").append(ROLE_COLUMN_INTERNAL).append(") VALUES(?, ?)").toString();

	/**
	 * The six placeholders are role id, privilege id, privilege type id, resource name, resource
	 * type id and copy-from source, and every caller binds them in that order.
	 */
	private static final String GRANT_PERMISSION_TO_ROLE = new StringBuilder("INSERT INTO ").append(PERMISSION_TABLE)
			.append(" (").append(PERMISSION_COLUMN_ROLE_ID).append(", ").append(PERMISSION_COLUMN_PRIVILEGE).append(", ")
			.append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(", ").append(PERMISSION_COLUMN_RESOURCE_NAME).append(", ")
			.append(PERMISSION_COLUMN_RESOURCE_TYPE).append(", ").append(PERMISSION_COLUMN_ROLE_COPY_FROM).append(") ")
			.append("VALUES(?, ?, ?, ?, ?, ?)").toString();

	/**
	 * Placeholders: user name, grantor, role id, grant option. One row records one user's
	 * membership in one role.
	 */
	private static final String GRANT_ROLE_TO_USER = new StringBuilder("INSERT INTO ").append(USER_ROLE_TABLE)
			.append(" (").append(USER_ROLE_COLUMN_USER_NAME).append(", ").append(USER_ROLE_COLUMN_GRANTOR).append(", ")
			.append(USER_ROLE_COLUMN_ROLE_ID).append(", ").append(USER_ROLE_COLUMN_GRANT_OPTION).append(") VALUES(?, ?, ?, ?)").toString();

	/**
	 * Returns the role id and its INTERNAL flag for a name. Callers normalise the name first, so a
	 * lookup only finds rows whose stored name was normalised the same way.
	 */
	private static final String SELECT_ROLE_BY_NAME = new StringBuilder("SELECT ").append(ROLE_COLUMN_ID).append(", ").append(ROLE_COLUMN_INTERNAL)
			.append(" FROM ").append(ROLE_TABLE).append(" WHERE ").append(ROLE_COLUMN_ROLE_NAME).append(" = ?").toString();

	/**
	 * Exact match on all six permission columns. Grant code uses it to skip inserting a duplicate,
	 * and revoke code uses it to find the single row to delete.
	 */
	private static final String SELECT_PERMISSION_BY_ROLE = new StringBuilder("SELECT ").append(PERMISSION_COLUMN_ID)
			.append(" FROM ").append(PERMISSION_TABLE).append(" WHERE ").append(PERMISSION_COLUMN_ROLE_ID).append(" = ?")
			.append(" AND ").append(PERMISSION_COLUMN_PRIVILEGE).append(" = ?")
			.append(" AND ").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
			.append(" AND ").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?")
			.append(" AND ").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ?")
			.append(" AND ").append(PERMISSION_COLUMN_ROLE_COPY_FROM).append(" = ?")
			.toString();

	/**
	 * Column positions 1 id, 2 privilege, 3 privilege type, 4 resource name, 5 resource type, 6
	 * copy-from. _getGrantsForRole reads the result by these positions, so reordering the columns
	 * breaks it.
	 */
	private static final String SELECT_PERMISSION_BY_ROLE_ID = new StringBuilder("SELECT ").append(PERMISSION_COLUMN_ID).append(", ")
			.append(PERMISSION_COLUMN_PRIVILEGE).append(", ").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(", ")
			.append(PERMISSION_COLUMN_RESOURCE_NAME).append(", ").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(", ")
			.append(PERMISSION_COLUMN_ROLE_COPY_FROM)
			.append(" FROM ").append(PERMISSION_TABLE).append(" WHERE ").append(PERMISSION_COLUMN_ROLE_ID).append(" = ?").toString();

	/**
	 * Gives the existing membership row id and its grant option, which the grant methods use to
	 * choose between an UPDATE of the option and an INSERT of a new membership.
	 */
	private static final String SELECT_USER_ROLE_BY_USER_AND_ROLE_ID = new StringBuilder("SELECT ").append(USER_ROLE_COLUMN_ID).append(", ").append(USER_ROLE_COLUMN_GRANT_OPTION)
			.append(" FROM ").append(USER_ROLE_TABLE).append(" WHERE ").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?").append(" AND ").append(USER_ROLE_COLUMN_ROLE_ID).append(" = ?")
			.toString();
	
	/**
	 * Finds a hidden role (INTERNAL=1) that already holds exactly this permission, with no
	 * copy-from source, and returns the permission id and then the role id. The callers take the
	 * first row, so every user given the same direct permission ends up sharing one hidden role.
	 */
	private static final String INTERNAL_ROLE_EXISTS = new StringBuilder("SELECT XpermX.").append(PERMISSION_COLUMN_ID)
			.append(", ").append("XroleX.").append(ROLE_COLUMN_ID).append(" FROM ").append(PERMISSION_TABLE).append(" XpermX, ").append(ROLE_TABLE).append(" XroleX WHERE ")
			.append("XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append("=").append("XroleX.").append(ROLE_COLUMN_ID).append(" AND XroleX.").append(ROLE_COLUMN_INTERNAL).append("=1")
			.append(" AND ").append("XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" = ?").append(" AND ").append("XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE)
			.append(" = ?").append(" AND ").append("XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?").append(" AND ").append("XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE)
			.append(" = ?").append(" and ").append(PERMISSION_COLUMN_ROLE_COPY_FROM).append(" IS NULL").toString();
	
	/**
	 * Placeholders are grantor, grant option and membership row id. Changing the option also
	 * replaces the recorded grantor with the user who made the change.
	 */
	private static final String UPDATE_USER_ROLE_GRANT_OPTION = new StringBuilder("UPDATE ").append(USER_ROLE_TABLE).append(" SET ")
			.append(USER_ROLE_COLUMN_GRANTOR).append(" = ?, ").append(USER_ROLE_COLUMN_GRANT_OPTION).append(" = ? WHERE ").append(USER_ROLE_COLUMN_ID).append(" = ?").toString();
	
	/**
	 * Limits the lookup to INTERNAL = 0, so role-level grants and revokes cannot reach a hidden
	 * role even if its generated name is supplied.
	 */
	private static final String SELECT_EXTERNAL_ROLE_BY_NAME = new StringBuilder("SELECT ").append(ROLE_COLUMN_ID)
			.append(" FROM ").append(ROLE_TABLE).append(" WHERE ").append(ROLE_COLUMN_ROLE_NAME).append(" = ?").append(" AND ")
			.append(ROLE_COLUMN_INTERNAL).append(" = 0").toString();

	/**
	 * Feeds _getRoles when no user is given. It returns id and name for every named role and
	 * excludes hidden ones.
	 */
	private static final String SELECT_EXTERNAL_ROLE = new StringBuilder("SELECT ").append(ROLE_COLUMN_ID).append(", ").append(ROLE_COLUMN_ROLE_NAME)
			.append(" FROM ").append(ROLE_TABLE).append(" WHERE ").append(ROLE_COLUMN_INTERNAL).append(" = 0").toString();

	/**
	 * The Admin privilege id and System privilege type id are built into the text when the class
	 * loads, so the user name is the only placeholder.
	 */
	private static final String CHECK_POLICY_ADMIN_FOR_USER = new StringBuilder()
			.append("SELECT XuserX.").append(USER_ROLE_COLUMN_GRANT_OPTION).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" FROM ").append(USER_ROLE_TABLE)
			.append(" XuserX, ").append(PERMISSION_TABLE).append(" XpermX")
			.append(" WHERE XuserX.").append(USER_ROLE_COLUMN_ROLE_ID).append(" = ").append("XpermX.").append(PERMISSION_COLUMN_ROLE_ID)
			.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ").append("?")
			.append(" AND XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" = ").append(Privilege.Admin.getId()).append(" ")
			.append(" AND XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.System.getId())
			.toString();

	/**
	 * Bind the role name, then the user. The inner join with the permission table means a role
	 * without any permission rows yields nothing, so a non-admin cannot pass on an empty role even
	 * while holding it with grant option 1.
	 */
	private static final String CHECK_GRANT_OPTION_ROLE = new StringBuilder()
			.append("SELECT XroleX.").append(ROLE_COLUMN_ID).append(", ")
			.append("XroleX.").append(ROLE_COLUMN_ROLE_NAME).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE)
			.append(" FROM ").append(ROLE_TABLE).append(" XroleX inner join ").append(PERMISSION_TABLE).append(" XpermX")
			.append(" on XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = ").append("XroleX.").append(ROLE_COLUMN_ID)
			.append(" AND XroleX.").append(ROLE_COLUMN_ROLE_NAME).append(" = ?")
			.append(" inner join ").append(USER_ROLE_TABLE).append(" XuserX ON ")
			.append("XuserX.").append(USER_ROLE_COLUMN_ROLE_ID).append(" = ").append("XroleX.").append(ROLE_COLUMN_ID)
			.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
			.append(" AND XuserX.").append(USER_ROLE_COLUMN_GRANT_OPTION).append(" = 1")
			.toString();

	/**
	 * Matches only hidden roles that carry the exact privilege, privilege type, resource and
	 * resource type and that the user holds with grant option 1. Placeholders follow that order,
	 * with the user last.
	 */
	private static final String CHECK_GRANT_OPTION_PRIVILEGE = new StringBuilder()
			.append("SELECT XroleX.").append(ROLE_COLUMN_ID).append(", ")
			.append("XroleX.").append(ROLE_COLUMN_ROLE_NAME).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE)
			.append(" FROM ").append(ROLE_TABLE).append(" XroleX inner join ").append(PERMISSION_TABLE).append(" XpermX")
			.append(" on XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = ").append("XroleX.").append(ROLE_COLUMN_ID)
			.append(" AND XroleX.").append(ROLE_COLUMN_INTERNAL).append(" =1 AND XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" = ?")
			.append(" AND XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
			.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?")
			.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" =? ")
			.append(" inner join ").append(USER_ROLE_TABLE).append(" XuserX ON ")
			.append("XuserX.").append(USER_ROLE_COLUMN_ROLE_ID).append(" = XpermX.").append(PERMISSION_COLUMN_ROLE_ID)
			.append(" AND XuserX.").append(USER_ROLE_COLUMN_GRANT_OPTION).append("=1 AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
			.toString();


	private static final String SELECT_PERMISSION_ID_BY_ROLE_ID = new StringBuilder("SELECT ").append(PERMISSION_COLUMN_ID)
			.append(" FROM ").append(PERMISSION_TABLE).append(" WHERE ").append(PERMISSION_COLUMN_ROLE_ID).append(" = ?").toString();

	/**
	 * Removes the membership of every user in one role. It is the first of the three deletes in
	 * _removeRole.
	 */
	private static final String DELETE_USER_ROLE_BY_ROLE_ID = new StringBuilder("DELETE FROM ").append(USER_ROLE_TABLE)
			.append(" WHERE ").append(USER_ROLE_COLUMN_ROLE_ID).append(" = ?").toString();

	/**
	 * Bind the role id first and the user name second, which is the opposite of the order in
	 * SELECT_USER_ROLE_BY_USER_AND_ROLE_ID.
	 */
	private static final String DELETE_USER_ROLE_BY_ROLE_ID_AND_USER = new StringBuilder("DELETE FROM ").append(USER_ROLE_TABLE)
			.append(" WHERE ").append(USER_ROLE_COLUMN_ROLE_ID).append(" = ? AND ").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?").toString();
	
	private static final String DELETE_PERMISSION_BY_ROLE_ID = new StringBuilder("DELETE FROM ").append(PERMISSION_TABLE)
			.append(" WHERE ").append(PERMISSION_COLUMN_ROLE_ID).append(" = ?").toString();
	
	private static final String DELETE_PERMISSION_BY_ID = new StringBuilder("DELETE FROM ").append(PERMISSION_TABLE)
			.append(" WHERE ").append(PERMISSION_COLUMN_ID).append(" = ?").toString();
	private static final String DELETE_ROLE_BY_ID = new StringBuilder("DELETE FROM ").append(ROLE_TABLE)
			.append(" WHERE ").append(ROLE_COLUMN_ID).append(" = ?").toString();

	/**
	 * Gives one row for each pair of a role held by the user and a permission in that role.
	 * Positions: 1 user, 2 role id, 3 grantor, 4 grant option, 5 role name, 6 internal flag, 7 to
	 * 10 privilege, type, resource and resource type.
	 */
	private static final String SELECT_ROLES_AND_PRIVILEGES_FOR_USER = new StringBuilder("SELECT XuserX.")
			.append(USER_ROLE_COLUMN_USER_NAME).append(", ")
			.append("XuserX.").append(USER_ROLE_COLUMN_ROLE_ID).append(", ")
			.append("XuserX.").append(USER_ROLE_COLUMN_GRANTOR).append(", ")
			.append("XuserX.").append(USER_ROLE_COLUMN_GRANT_OPTION).append(", ")
			.append("XroleX.").append(ROLE_COLUMN_ROLE_NAME).append(", ")
			.append("XroleX.").append(ROLE_COLUMN_INTERNAL).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(", ")
			.append("XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE)
			.append(" FROM ").append(USER_ROLE_TABLE)
			.append(" XuserX INNER JOIN ").append(ROLE_TABLE).append(" XroleX")
			.append(" ON XuserX.").append(USER_ROLE_COLUMN_ROLE_ID).append(" = XroleX.").append(ROLE_COLUMN_ID)
			.append(" INNER JOIN ").append(PERMISSION_TABLE).append(" XpermX ")
			.append("ON XuserX.").append(USER_ROLE_COLUMN_ROLE_ID).append(" = XpermX.").append(PERMISSION_COLUMN_ROLE_ID)
			.append(" WHERE XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" =?").toString();

	/**
	 * Lists each name that appears in at least one membership row. A user who holds no role does
	 * not appear.
	 */
	private static final String SELECT_DISTINCT_USERS = new StringBuilder("SELECT DISTINCT ").append(USER_ROLE_COLUMN_USER_NAME).append(" FROM ").append(USER_ROLE_TABLE).toString();

	/**
	 * Prepared statements are keyed by their exact SQL text, so SQL rebuilt with StringBuilder on
	 * each call finds the same entry as long as the text is identical. Entries belong to
	 * m_connection, which is why close empties the map. A reused statement keeps the parameters
	 * bound on its last run, so each caller sets every placeholder before executing it.
	 */
	private Map<String, PreparedStatement> m_cachedStatements = new HashMap<String, PreparedStatement>();

	/**
	 * Commits on the current connection. If the commit throws, it rolls back and drops the error.
	 * It does nothing when there is no connection.
	 */
	private void commit() {
		if (m_connection != null) {
			try {
				m_connection.commit();
			} catch (Exception ex) {
				rollback();
			}
		}
	}
	
	/**
	 * Rollback errors are ignored so that the cleanup done inside the catch blocks cannot replace
	 * the exception that is already being thrown.
	 */
	private void rollback() {
		if (m_connection != null) {
			try {
				m_connection.rollback();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Returns the cached statement for this text, or prepares one on m_connection and caches it.
	 * It needs an open connection, which reset provides, and a null statement from the driver
	 * becomes a PolicyException.
	 */
	private PreparedStatement prepareStatement(String sql) throws PolicyException, SQLException {
		PreparedStatement statement;
		if ((statement=m_cachedStatements.get(sql)) == null) {
			try {
				statement=m_connection.prepareStatement(sql);
			} catch (SQLException se) {
				throw se;
			}
			if (statement==null)
				throw new PolicyException(Message._700451);
			m_cachedStatements.put(sql,statement);
		}
		return statement;
	}

	/**
	 * Instances come from Factory. Because reset runs here, construction either ends with an open
	 * connection whose schema version has been checked or fails with PolicyException.
	 */
	private PolicyDatabaseAccessor(DatabaseConnection.Factory dcf) throws PolicyException {
		m_factory=dcf;
		reset();
	}

	/**
	 * m_factory supplies a new DatabaseConnection on every reset. m_dc is that wrapper and
	 * m_connection the JDBC connection taken from it, and close sets both to null.
	 */
	private DatabaseConnection.Factory m_factory;
	private DatabaseConnection m_dc;
	private Connection m_connection;
	/**
	 * Set by reset from the version table. The version must be 1, and the type is stored in
	 * lowercase.
	 */
	private int m_dbVersion;
	private String m_dbType;

	/**
	 * Returns false only when a connection exists and reports itself open. In every other case,
	 * including a failed query of its state, it calls close, which drops the wrapper and the
	 * statement cache, and returns true. Factory.isClosed delegates here.
	 */
	public boolean isClosed() {
		if (m_connection != null) {
			try {
				if (!m_connection.isClosed()) {
					return false;
				}
			} catch (SQLException e) {
			}
			close();
		}
		return true;
	}
	
	/**
	 * The public wrappers use this to decide between failing and reconnecting. A connection that
	 * fails the 15-second validity check, or throws during it, is closed here, so the following
	 * reset starts from a null connection.
	 */
	private boolean isValid() {
		if (m_connection != null) {
			try {
				if (m_connection.isValid(15)) {
					return true;
				}
			} catch (SQLException e) {
			}
			close();
		}
		return false;
	}
	
	/**
	 * Errors on close are ignored, and the fields and the cache are cleared in every case, so
	 * isClosed, isValid and reset afterwards see no connection and no stale statements.
	 */
	private void close() {
		if (m_connection != null) {
			try {
				m_connection.close();
			} catch (SQLException ex) {
			}
		}
		m_connection = null;
		m_dc = null;
		m_cachedStatements.clear();
	}

	/**
	 * Starts over: close drops the old connection and its cached statements, then a new connection
	 * is taken from the factory and the version row is read through the cache. Any failure rolls
	 * back and closes again, so the accessor ends without a connection, and SQL errors are wrapped
	 * in a PolicyException with a message.
	 */
	private void reset() throws PolicyException {
		close();
		try {
			m_dc=m_factory.newInstance();
		} catch (DatabaseException de) {
			throw new PolicyException(de);
		}
		// Each reset takes a fresh connection from the new DatabaseConnection, so statements
		// prepared on an earlier connection cannot be reused after this point.
		m_connection=m_dc.connection();;
		try {
			PreparedStatement statement = prepareStatement(new StringBuilder("SELECT ")
					.append(DB_COLUMN_VERSION).append(',')
					.append(DB_COLUMN_TYPE)
					.append(" FROM ").append(DB_TABLE)
					.toString());
			ResultSet rs = statement.executeQuery();
			try {
				// Only the first row of the version table is read. An empty table is an error, not
				// a default.
				if (rs.next()) {
					m_dbVersion = rs.getInt(1);
					m_dbType = rs.getString(2).toLowerCase();
				} else {
					throw new PolicyException(Message._700452);
				}
				// Any other schema version stops start-up, and the version number is included in
				// the message. For example, a stored 2 is rejected with "2".
				if (m_dbVersion != 1) {
					throw new PolicyException(Message._700453,Integer.toString(m_dbVersion));
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
			// Committing ends the read transaction, so the first policy operation runs in a
			// transaction of its own.
			m_connection.commit();
		} catch (PolicyException pe) {
			rollback();
			close();
			throw pe;
		} catch (SQLException se) {
			rollback();
			close();
			throw new PolicyException(Message._700454,se);
		}
	}

	/**
	 * Uses a 10-second validity check. With no connection, an invalid one, or a failed check, it
	 * rebuilds the connection through reset, which throws PolicyException if that also fails.
	 */
	private void validateConnection() throws PolicyException {
		if (m_connection != null) {
			try {
				if (m_connection.isValid(10)) {
					return;
				}
			} catch (SQLException e) {
			}
		}
		reset();
	}

	/**
	 * Admin means holding the Admin privilege of System type on the System resource "policy". The
	 * check runs through the full _hasPermission path, so a session of type 3 passes without a
	 * lookup, and so does a type 5 session because the privilege type is System.
	 */
	private boolean isAdmin(CacheInfoSession session) throws PolicyException, SQLException {
		return _hasPermission(session,new Permission(Privilege.Admin,PrivilegeType.System,ResourceType.System,"policy"));
	}

	/**
	 * Rejects a null permission or a null privilege, privilege type or resource type. The resource
	 * name may still be null here; each per-type check decides for itself whether a null name is
	 * allowed.
	 */
	private void validate(Permission permission) throws PolicyException {
		if (permission==null) {
			throw new PolicyException(Message._700455);
		}

		if (permission.getPrivilege() == null) {
			throw new PolicyException(Message._700456);
		}

		if (permission.getPrivilegeType() == null) {
			throw new PolicyException(Message._700457);
		}

		if (permission.getResourceType() == null) {
			throw new PolicyException(Message._700458);
		}
	}

	/**
	 * Runs the admin check before the role-management operations and lists. A non-admin caller
	 * gets a PolicyException before any table is touched.
	 */
	private void checkAdmin(CacheInfoSession session) throws PolicyException, SQLException {
		if (!isAdmin(session)) {
			throw new PolicyException(Message._700459);
		}
	}
	
	/**
	 * Creates a named role (INTERNAL 0). The name goes through Utils.trim and Utils.toLowerCase
	 * before validation and lookup, so every role method has to normalise the same way to find the
	 * row. Asking for a role that already exists is a successful no-op.
	 */
	private void _addRole(CacheInfoSession session, String roleName) throws PolicyException, SQLException {
		checkAdmin(session);
		roleName=Utils.toLowerCase(Utils.trim(roleName));
		if (!Utils.isValidName(roleName)) {
			throw new PolicyException(Message._700460,roleName);
		}
		PreparedStatement select=prepareStatement(SELECT_ROLE_BY_NAME);
		PreparedStatement insert=prepareStatement(ADD_ROLE);
		try {
			select.setString(1,roleName);
			ResultSet rs = select.executeQuery();
			// An existing role counts as success. The commit closes the read transaction before
			// returning.
			if (rs.next()) {
				rs.close();
				m_connection.commit();
				return;
			}
			rs.close();
			insert.setString(1,roleName);
			insert.setInt(2,0);
			// The insert must report exactly one row, otherwise the transaction is rolled back by
			// the catch below.
			if (insert.executeUpdate()!=1) {
				throw new PolicyException(Message._700461);
			}
			// Runs the select again with the name still bound, to confirm inside this transaction
			// that the new row is visible. Missing it is an error.
			ResultSet rs2 = select.executeQuery();
			m_connection.commit();
			try {
				if (rs2.next()) {
					return;
				}
				throw new PolicyException(Message._700462);
			} finally {
				rs2.close();
			}
		} catch (PolicyException pe) {
			rollback();
			throw pe;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}

	/**
	 * Returns true when the session's own user holds a named role with this already-normalised
	 * name. The SQL is rebuilt on each call, but the cache finds it by text.
	 */
	private boolean hasExternalRole(CacheInfoSession session, String roleName) throws PolicyException, SQLException {
		String user = session.getUser();
		boolean ret=false;
		PreparedStatement select=prepareStatement(new StringBuilder("SELECT XuserX.").append(USER_ROLE_COLUMN_ID)
			.append(" FROM ").append(ROLE_TABLE).append(" XroleX, ").append(USER_ROLE_TABLE).append(" XuserX")
			.append(" WHERE XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
			.append(" AND ").append(" XuserX.").append(USER_ROLE_COLUMN_ROLE_ID).append(" = XroleX.").append(ROLE_COLUMN_ID)
			.append(" AND XroleX.").append(ROLE_COLUMN_INTERNAL).append(" = 0")
			.append(" AND XroleX.").append(ROLE_COLUMN_ROLE_NAME).append(" = ?").toString());
		try {
			select.setString(1,user);
			select.setString(2,roleName);
			ResultSet rs = select.executeQuery();
			if (rs.next()) {
				ret = true;
			}
			rs.close();
			// Commits to end the read transaction even though nothing was written. The result is
			// decided before the commit.
			m_connection.commit();

			return ret;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}
	
	/**
	 * Adds one permission to a named role. Only an admin may do this, and the call is refused when
	 * the calling user holds that role. The permission must pass validate, the role must be
	 * external, and a duplicate of an existing permission returns without inserting.
	 */
	private void _grantPermissionToRole(CacheInfoSession session, Permission permission, String roleName) throws PolicyException, SQLException {	
		checkAdmin(session);
		roleName=Utils.toLowerCase(Utils.trim(roleName));
		if (!Utils.isValidName(roleName)) {
			throw new PolicyException(Message._700463,roleName);
		}
		// The caller's own membership in the target role blocks the grant, and that includes an
		// admin who holds the role.
		if (hasExternalRole(session,roleName)) {
			throw new PolicyException(Message._700464);
		}

		validate(permission);

		PreparedStatement select=prepareStatement(SELECT_PERMISSION_BY_ROLE);
		PreparedStatement insert=prepareStatement(GRANT_PERMISSION_TO_ROLE);
		PreparedStatement selectRole=prepareStatement(SELECT_EXTERNAL_ROLE_BY_NAME);

		try {
			int id;
			selectRole.setString(1,roleName);
			// Resolves the id of the named role. An unknown name, or the name of a hidden role,
			// fails here before any permission lookup.
			ResultSet rs2 = selectRole.executeQuery();		
			try {
				if (rs2.next()) {
					id=rs2.getInt(1);
				} else {
					throw new PolicyException(Message._700465);
				}
			} finally {
				rs2.close();
			}
			
			select.setInt(1,id);
			select.setInt(2,permission.getPrivilege().getId());
			select.setInt(3,permission.getPrivilegeType().getId());
			select.setString(4,permission.getResource());
			select.setInt(5,permission.getResourceType().getId());
			// The copy-from value is bound as null, the same value the insert below writes.
			select.setString(6,null);
			
			ResultSet rs = select.executeQuery();
			
			// The role already holds exactly this permission, so the call commits the read and
			// returns without inserting.
			if (rs.next()) {
				id=rs.getInt(1);
				rs.close();
				m_connection.commit();
				return;
			}
			rs.close();
			insert.setInt(1,id);
			insert.setInt(2,permission.getPrivilege().getId());
			insert.setInt(3,permission.getPrivilegeType().getId());
			insert.setString(4,permission.getResource());
			insert.setInt(5,permission.getResourceType().getId());
			insert.setString(6,null);			
			
			if (insert.executeUpdate()!=1) {
				throw new PolicyException(Message._700466);
			}
			// Runs the exact-match select again after the insert to confirm the new row before the
			// commit. A missing row raises a PolicyException.
			rs2 = select.executeQuery();
			m_connection.commit();				
			try {
				if (rs2.next()) {
					id=rs2.getInt(1);
					return;
				}
				throw new PolicyException(Message._700467);
			} finally {
				rs2.close();
			}			
		} catch (PolicyException pe) {
			rollback();
			throw pe;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}

	/**
	 * Gives a user a role, with grant option 0 or 1 stored as given. A user cannot grant to
	 * themselves. An admin may grant any role found by name. Anyone else must hold that role with
	 * grant option 1, and the role must have permissions. Re-granting an existing membership
	 * changes only its option.
	 */
	private void _grantRoleToUser(CacheInfoSession session, String roleName, String user, int grantOption) throws PolicyException, SQLException {
		String grantor = session.getUser();
		if (grantor.equals(user)) {
			throw new PolicyException(Message._700468);
		}
		// Admin status is worked out once, before normalising the role name, and it decides
		// whether the grant-option query runs at all.
		boolean isAdmin = isAdmin(session);
		roleName=Utils.toLowerCase(Utils.trim(roleName));
		if (!Utils.isValidName(roleName)) {
			throw new PolicyException(Message._700469,roleName);
		}

		PreparedStatement checkRoleGrantOption=prepareStatement(CHECK_GRANT_OPTION_ROLE);
		PreparedStatement selectRole=prepareStatement(SELECT_ROLE_BY_NAME);
		PreparedStatement selectUserRole=prepareStatement(SELECT_USER_ROLE_BY_USER_AND_ROLE_ID);
		PreparedStatement insert=prepareStatement(GRANT_ROLE_TO_USER);		
		PreparedStatement update=prepareStatement(UPDATE_USER_ROLE_GRANT_OPTION);
		
		try {
			// Check role for user					
			if (!isAdmin) {
				checkRoleGrantOption.setString(1,roleName);
				checkRoleGrantOption.setString(2,grantor);
				ResultSet rsp = checkRoleGrantOption.executeQuery();
				try {
					if (!rsp.next()) {
						throw new PolicyException(Message._700470);
					}
				} finally {
					rsp.close();
				}
			}
			int id;
			// check role is existing
			selectRole.setString(1,roleName);
			// Unlike the role-level grant and revoke methods, this lookup does not filter on
			// INTERNAL, so any role whose name matches can be resolved here.
			ResultSet rs2 = selectRole.executeQuery();
			try {
				if (rs2.next()) {
					id = rs2.getInt(1);
				} else {
					rs2.close();
					throw new PolicyException(Message._700471,roleName);
				}
			} finally {
				rs2.close();
			}
			
			// check whether the role is already granted to the user
			selectUserRole.setString(1,user);
			selectUserRole.setInt(2,id);
			ResultSet rs3 = selectUserRole.executeQuery();
			// The user already holds the role, so the existing membership row is kept and at most
			// its grant option changes.
			if (rs3.next()) {
				// checking Grant option of granted role is different from the newly Grant option
				// Only update if it is different
				int prevID = rs3.getInt(1);
				int prevGrantOpstion = rs3.getInt(2);				
				rs3.close();
				int row = 0;
				// Only a different option is written, and the grantor is updated with it. For
				// example, a membership held with option 0 and granted again with 1 becomes 1 with
				// the new grantor, while a repeat with 0 commits without any change.
				if (prevGrantOpstion != grantOption) {
					update.setString(1,grantor);
					update.setInt(2,grantOption);
					update.setInt(3,prevID);
					row = update.executeUpdate();	
					if (row != 1) {
						throw new PolicyException(Message._700472);
					}
				}
			
				rs3.close();								
				m_connection.commit();
				return;
				
			} else {
				// No membership exists yet, so a new row records user, grantor, role id and
				// option, and it must insert exactly one row.
				rs3.close();
				insert.setString(1,user);
				insert.setString(2,grantor);
				insert.setInt(3,id);
				insert.setInt(4,grantOption);
				if (insert.executeUpdate()!=1) {
					throw new PolicyException(Message._700473);
				}
				m_connection.commit();
			}
		} catch (PolicyException pe) {
			rollback();
			throw pe;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}
	
	/**
	 * Gives a user one permission directly by placing them in the hidden role that holds exactly
	 * that permission. The hidden role and its permission row are created first if none exists.
	 * Role creation, the permission row and the membership share one transaction, so a failure at
	 * any step rolls all of them back.
	 */
	private void _grantPermissionToUser(CacheInfoSession session, Permission permission, String user, int grantOption) throws PolicyException, SQLException {
		String grantor = session.getUser();
		if (grantor.equals(user)) {
			throw new PolicyException(Message._700474);
		}
		boolean isAdmin=isAdmin(session);
		validate(permission);

		PreparedStatement checkPrivilegeGrantOption=prepareStatement(CHECK_GRANT_OPTION_PRIVILEGE);

		PreparedStatement selectRole=prepareStatement(INTERNAL_ROLE_EXISTS);
		PreparedStatement insertRole=prepareStatement(ADD_ROLE);
		PreparedStatement selectRoleByName=prepareStatement(SELECT_ROLE_BY_NAME);
		
		PreparedStatement insertPermission=prepareStatement(GRANT_PERMISSION_TO_ROLE);		
		PreparedStatement insert=prepareStatement(GRANT_ROLE_TO_USER);
		PreparedStatement selectUserRole=prepareStatement(SELECT_USER_ROLE_BY_USER_AND_ROLE_ID);
		PreparedStatement update=prepareStatement(UPDATE_USER_ROLE_GRANT_OPTION);
		
		try {
			// Check permission and role for user
			if (!isAdmin) {
				checkPrivilegeGrantOption.setInt(1,permission.getPrivilege().getId());
				checkPrivilegeGrantOption.setInt(2,permission.getPrivilegeType().getId());
				checkPrivilegeGrantOption.setString(3,permission.getResource());
				checkPrivilegeGrantOption.setInt(4,permission.getResourceType().getId());
				checkPrivilegeGrantOption.setString(5,grantor);
				ResultSet rs2 = checkPrivilegeGrantOption.executeQuery();
				try {
					if (!rs2.next()) {
						throw new PolicyException(Message._700475);
					}
				} finally {
					rs2.close();
				}
			}
			
			Integer roleId = null;
			Integer permissionId = null;
			selectRole.setInt(1,permission.getPrivilege().getId());
			selectRole.setInt(2,permission.getPrivilegeType().getId());
			selectRole.setString(3,permission.getResource());
			selectRole.setInt(4,permission.getResourceType().getId());
			
			// The first matching hidden role is used, which gives the sharing described on
			// INTERNAL_ROLE_EXISTS.
			ResultSet rs = selectRole.executeQuery();
			if (rs.next()) {
				permissionId=rs.getInt(1);
				roleId=rs.getInt(2);
			}
			rs.close();
			
			// A null id means no hidden role carries this permission yet, so one is created before
			// the membership step.
			if (null == permissionId) {
				// The name is a fixed prefix followed by a random int, which may be negative, and
				// the current time in milliseconds. For example, int -42 at 1000 ms gives the
				// prefix then "-421000". Unlike named roles, this name is neither validated nor
				// lowercased.
				String roleName = "__ESP__"+(new SecureRandom()).nextInt()+Calendar.getInstance().getTimeInMillis();
				// Add new Role
				insertRole.setString(1,roleName);
				insertRole.setInt(2,1);
				int row = insertRole.executeUpdate();  				
				if(row != 1) {
					throw new PolicyException(Message._700476);
				}
				
				// Reads the generated role back by name to learn the id the database assigned,
				// which the permission row and the membership both need.
				selectRoleByName.setString(1,roleName);
				rs = selectRoleByName.executeQuery();
				try {
					if (rs.next()) {
						roleId=rs.getInt(1);
					} else {
						throw new PolicyException(Message._700477,roleName);
					}
				} finally {
					rs.close();
				}						
				
				// Add permission
				insertPermission.setInt(1, roleId);
				insertPermission.setInt(2, permission.getPrivilege().getId());
				insertPermission.setInt(3, permission.getPrivilegeType().getId());
				insertPermission.setString(4, permission.getResource());
				insertPermission.setInt(5, permission.getResourceType().getId());
				insertPermission.setString(6, null);				
				row = insertPermission.executeUpdate();					
				if(row != 1) {
					throw new PolicyException(Message._700478);
				}					
			}		

			// check whether the role is already granted to the user
			selectUserRole.setString(1,user);
			// roleId now comes either from the existing hidden role or from the one just created.
			// The add-or-update membership logic that follows matches _grantRoleToUser.
			selectUserRole.setInt(2,roleId);
			rs = selectUserRole.executeQuery();
			int row = 0;
			if (rs.next()) {			
				// Column 2 is the stored grant option and column 1 the membership row id. The
				// UPDATE below targets that row id, whatever the variable name suggests.
				int prevGrantOpstion = rs.getInt(2);
				int prevRoleId = rs.getInt(1);
				
				rs.close();
				if (grantOption != prevGrantOpstion) {
					update.setString(1,grantor);
					update.setInt(2,grantOption);
					update.setInt(3,prevRoleId);
					row = update.executeUpdate();
					if (row != 1) {
						throw new PolicyException(Message._700479);
					}
				}
			} else {
				rs.close();
				// Add role to user
				insert.setString(1,user);
				insert.setString(2,grantor);
				insert.setInt(3,roleId);
				insert.setInt(4,grantOption);
				row = insert.executeUpdate();				
				if (row != 1) {
					throw new PolicyException(Message._700480);
				}
			}
			// One commit covers role creation, the permission row and the membership change
			// together.
			m_connection.commit();									
		} catch (PolicyException pe) {
			rollback();
			throw pe;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}
	
	/**
	 * Deletes a named role completely. Only an admin may do this, hidden roles are refused, and an
	 * unknown name is an error. Memberships go first, then permissions, then the role, so no row
	 * is left pointing at a deleted role id. The delete counts are not checked, so a role without
	 * members or permissions is removed just the same.
	 */
	private void _removeRole(CacheInfoSession session, String roleName) throws PolicyException, SQLException {	
		checkAdmin(session);
		roleName=Utils.toLowerCase(Utils.trim(roleName));
		if (!Utils.isValidName(roleName)) {
			throw new PolicyException(Message._700481,roleName);
		}

		PreparedStatement select=prepareStatement(SELECT_ROLE_BY_NAME);
		PreparedStatement deleteUserRole=prepareStatement(DELETE_USER_ROLE_BY_ROLE_ID);
		PreparedStatement deletePermissions=prepareStatement(DELETE_PERMISSION_BY_ROLE_ID);
		PreparedStatement delete=prepareStatement(DELETE_ROLE_BY_ID);
		try {
			int id;
			select.setString(1,roleName);
			ResultSet rs2 = select.executeQuery();
			try {
				if (rs2.next()) {
					id=rs2.getInt(1);
					// Column 2 is the INTERNAL flag. Hidden roles are refused, because removing
					// one would silently drop direct grants held by users.
					if (1 == rs2.getInt(2)) {
						throw new PolicyException(Message._700482,roleName);						
					}
				} else {
					throw new PolicyException(Message._700483,roleName);
				}
			} finally {
				rs2.close();
			}	
			// Delete User-Roles
			deleteUserRole.setInt(1,id);
			deleteUserRole.executeUpdate();			
			// Delete Permissions
			deletePermissions.setInt(1,id);
			deletePermissions.executeUpdate();
			// Delete role
			delete.setInt(1,id);
			delete.executeUpdate();
			m_connection.commit();
		} catch (PolicyException pe) {
			rollback();
			throw pe;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}

	/**
	 * Admin only. With a null user it lists every named role, and otherwise it lists the named
	 * roles that user holds. Hidden roles are excluded either way, and the user name is bound as
	 * given, without normalising. The list is empty when nothing matches.
	 */
	private List<String> _getRoles(CacheInfoSession session, String user) throws PolicyException, SQLException {
		checkAdmin(session);
		PreparedStatement select=prepareStatement(SELECT_EXTERNAL_ROLE);
		try {
			List<String> roles = new LinkedList<String>();
			if (user==null) {
				ResultSet rs = select.executeQuery();
				try {
					while (rs.next()) {
						int id=rs.getInt(1);
						roles.add(rs.getString(2));
					}
				} finally {
					rs.close();
				}
			} else {
				String role = null;
				// The per-user query is built here each time and cached by its text, just like the
				// constant queries.
				select = prepareStatement(new StringBuilder("SELECT XroleX.")
					.append(ROLE_COLUMN_ROLE_NAME)
					.append(" FROM ").append(ROLE_TABLE).append(" XroleX, ").append(USER_ROLE_TABLE).append(" XuserX")
					.append(" WHERE XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
					.append(" AND ").append(" XuserX.").append(USER_ROLE_COLUMN_ROLE_ID).append(" = XroleX.").append(ROLE_COLUMN_ID)
					.append(" AND XroleX.").append(ROLE_COLUMN_INTERNAL).append(" = 0")
					.toString());
				select.setString(1,user);
				ResultSet rs = select.executeQuery();
				try {
					while (rs.next()) {
						role = rs.getString(1);
						roles.add(role);
					}
				} finally {
					rs.close();
				}
			}

			m_connection.commit();
			return roles;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}
	
	/**
	 * Admin only. It returns user names that appear in at least one membership, with duplicates
	 * removed by the SQL.
	 */
	private List<String> _getUsers(CacheInfoSession session) throws PolicyException, SQLException {
		checkAdmin(session);
		PreparedStatement select=prepareStatement(SELECT_DISTINCT_USERS);
		try {
			ResultSet rs = select.executeQuery();
			List<String> users = new LinkedList<String>();
			try {
				while (rs.next()) {
					users.add(rs.getString(1));
				}
			} finally {
				rs.close();
			}		
			m_connection.commit();
			return users;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}

	/**
	 * Admin only. It lists the permissions of one named role, each paired with the normalised role
	 * name. Hidden roles and unknown names fail, and a role without permissions gives an empty
	 * list.
	 */
	private List<RolePermission> _getGrantsForRole(CacheInfoSession session, String roleName) throws PolicyException, SQLException {
		checkAdmin(session);
		roleName=Utils.toLowerCase(Utils.trim(roleName));
		if (!Utils.isValidName(roleName)) {
			throw new PolicyException(Message._700484,roleName);
		}

		PreparedStatement select=prepareStatement(SELECT_ROLE_BY_NAME);
		PreparedStatement selectPermissions=prepareStatement(SELECT_PERMISSION_BY_ROLE_ID);
		try {
			int id;
			select.setString(1,roleName);
			ResultSet rs = select.executeQuery();
			try {
				if (rs.next()) {
					id=rs.getInt(1);
					// Column 2 is INTERNAL. Hidden roles are refused so their generated names
					// never appear in a role listing.
					if (1 == rs.getInt(2)) {
						throw new PolicyException(Message._700485,roleName);
					}
				} else {
					throw new PolicyException(Message._700486,roleName);
				}
			} finally {
				rs.close();
			}
			selectPermissions.setInt(1,id);
			rs = selectPermissions.executeQuery();
			List<RolePermission> permissions = new LinkedList<RolePermission>();
			try {
				while (rs.next()) {
					RolePermission rolePermission = new RolePermission();
					Permission permission = new Permission();
					rolePermission.setRole(roleName);
					// The stored ids are turned back into enum values through each enum's fromId,
					// which reverses the getId values written when the permission was granted.
					permission.setPrivilege(Privilege.fromId(rs.getInt(2)));
					permission.setPrivilegeType(PrivilegeType.fromId(rs.getInt(3)));
					permission.setResource(rs.getString(4));
					permission.setResourceType(ResourceType.fromId(rs.getInt(5)));
					rolePermission.setPermission(permission);
					permissions.add(rolePermission);
				}
			} finally {
				rs.close();
			}
			m_connection.commit();
			return permissions;
		} catch (PolicyException pe) {
			rollback();
			throw pe;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}
	
	/**
	 * Admin only. It returns one entry for each permission the user holds through any role, named
	 * or hidden, and each entry keeps the grantor and grant option of that membership. The user
	 * name is not normalised. A held role with no permissions adds no entries because of the inner
	 * join.
	 */
	private List<UserPermission> _getGrantsForUser(CacheInfoSession session, String user) throws PolicyException, SQLException {
		checkAdmin(session);

		PreparedStatement selectGrantsForUser=prepareStatement(SELECT_ROLES_AND_PRIVILEGES_FOR_USER);
		try {
			selectGrantsForUser.setString(1,user);
			ResultSet rs = selectGrantsForUser.executeQuery();
			List<UserPermission> permissions = new LinkedList<UserPermission>();
			try {
				while (rs.next()) {
					UserPermission userPermission = new UserPermission();
					Permission permission = new Permission();
					userPermission.setGrantor(rs.getString(3));
					// Any positive stored option counts as a grant option.
					userPermission.setGrantOption(rs.getInt(4)>0);
					// Only permissions from named roles record the role name, so direct grants
					// held through hidden roles keep whatever fromRole a new UserPermission starts
					// with, and the generated names stay hidden.
					if (rs.getInt(6)==0) {
						userPermission.setFromRole(rs.getString(5));
					}
					permission.setPrivilege(Privilege.fromId(rs.getInt(7)));
					permission.setPrivilegeType(PrivilegeType.fromId(rs.getInt(8)));
					permission.setResource(rs.getString(9));
					permission.setResourceType(ResourceType.fromId(rs.getInt(10)));
					userPermission.setPermission(permission);
					permissions.add(userPermission);
				}
			} finally {
				rs.close();
			}
			m_connection.commit();
			return permissions;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}

	/**
	 * Admin only. It removes the user's membership in the hidden role that carries exactly this
	 * permission. The hidden role and its permission stay, because other users may share them.
	 * When no such role exists, or the user is not a member, the call commits without error.
	 * Permissions held through named roles are untouched.
	 */
	private void _revokePermissionFromUser(CacheInfoSession session, Permission permission, String user) throws PolicyException, SQLException {
		checkAdmin(session);
		validate(permission);

		PreparedStatement selectRole=prepareStatement(INTERNAL_ROLE_EXISTS);
		// Delete User-Roles
		PreparedStatement deleteUserRole=prepareStatement(DELETE_USER_ROLE_BY_ROLE_ID_AND_USER);
		try {
			Integer roleId = null;
			Integer permissionId = null;
			selectRole.setInt(1,permission.getPrivilege().getId());
			selectRole.setInt(2,permission.getPrivilegeType().getId());
			selectRole.setString(3,permission.getResource());
			selectRole.setInt(4,permission.getResourceType().getId());
			
			ResultSet rs = selectRole.executeQuery();
			if (rs.next()) {
				permissionId=rs.getInt(1);
				roleId=rs.getInt(2);
				rs.close();
				deleteUserRole.setInt(1,roleId);
				deleteUserRole.setString(2,user);
				deleteUserRole.executeUpdate();
			} else {
				rs.close();
			}
			m_connection.commit();
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}
	
	/**
	 * Admin only. It deletes this exact permission from a named role. The role must exist and be
	 * external, while a permission the role does not hold is a silent no-op. Users keep their
	 * membership in the role.
	 */
	private void _revokePermissionFromRole(CacheInfoSession session, Permission permission, String roleName) throws PolicyException, SQLException {	
		checkAdmin(session);	
		roleName=Utils.toLowerCase(Utils.trim(roleName));
		if (!Utils.isValidName(roleName)) {
			throw new PolicyException(Message._700487,roleName);
		}

		validate(permission);

		PreparedStatement select=prepareStatement(SELECT_PERMISSION_BY_ROLE);
		PreparedStatement selectRole=prepareStatement(SELECT_EXTERNAL_ROLE_BY_NAME);
		PreparedStatement delete=prepareStatement(DELETE_PERMISSION_BY_ID);
		
		try {
			int id;
			selectRole.setString(1,roleName);
			ResultSet rs2 = selectRole.executeQuery();		
			try {
				if (rs2.next()) {
					id=rs2.getInt(1);
				} else {
					throw new PolicyException(Message._700488,roleName);
				}
			} finally {
				rs2.close();
			}
			// The exact-match select is bound with the role id and the null copy-from, mirroring
			// _grantPermissionToRole, so revoke finds the same row that grant checks for.
			select.setInt(1,id);
			select.setInt(2,permission.getPrivilege().getId());
			select.setInt(3,permission.getPrivilegeType().getId());
			select.setString(4,permission.getResource());
			select.setInt(5,permission.getResourceType().getId());
			select.setString(6,null);
			ResultSet rs = select.executeQuery();
			
			if (rs.next()) {
				id = rs.getInt(1);
				rs.close();
				delete.setInt(1,id);
				delete.executeUpdate();				
			} else {
				rs.close();
			}
			m_connection.commit();
		} catch (PolicyException pe) {
			rollback();
			throw pe;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}

	/**
	 * Admin only. It removes one user's membership in a named role. The role must exist and be
	 * external, but a user who does not hold it is not an error, because the delete count is
	 * ignored.
	 */
	private void _revokeRoleFromUser(CacheInfoSession session, String roleName, String user) throws PolicyException, SQLException {
		checkAdmin(session);
		roleName=Utils.toLowerCase(Utils.trim(roleName));
		if (!Utils.isValidName(roleName)) {
			throw new PolicyException(Message._700489,roleName);
		}

		PreparedStatement selectRole=prepareStatement(SELECT_EXTERNAL_ROLE_BY_NAME);
		// Delete User-Role
		PreparedStatement deleteUserRole=prepareStatement(DELETE_USER_ROLE_BY_ROLE_ID_AND_USER);
		try {
			int id;
			selectRole.setString(1,roleName);
			ResultSet rs = selectRole.executeQuery();
			try {
				if (rs.next()) {
					id=rs.getInt(1);
				} else {
					throw new PolicyException(Message._700490,roleName);
				}
			} finally {
				rs.close();
			}
			
			deleteUserRole.setInt(1,id);
			deleteUserRole.setString(2,user);
			deleteUserRole.executeUpdate();						
			m_connection.commit();
		} catch (PolicyException pe) {
			rollback();
			throw pe;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}

	/**
	 * Runs the normal check and, only when it succeeds with logAccess set, writes a log row with
	 * the current time, the session user and the four permission fields. A failure while logging
	 * is rolled back and swallowed, so the check still returns true. Denied checks are not logged.
	 */
	private boolean _hasPermission(CacheInfoSession session, Permission permission, boolean logAccess) throws PolicyException, SQLException {
		if (_hasPermission(session,permission)) {
			if (logAccess) {		
				try {
					PreparedStatement authorizationLog = prepareStatement(new StringBuilder("INSERT INTO ")
						.append(AUTHORIZATION_LOG_TABLE)
						.append(" (")
						.append(AUTHORIZATION_LOG_COLUMN_TIME).append(", ")
						.append(AUTHORIZATION_LOG_COLUMN_USER_NAME).append(", ")
						.append(AUTHORIZATION_LOG_COLUMN_PRIVILEGE).append(", ")
						.append(AUTHORIZATION_LOG_COLUMN_PRIVILEGE_TYPE).append(", ")
						.append(AUTHORIZATION_LOG_COLUMN_RESOURCE_NAME).append(", ")
						.append(AUTHORIZATION_LOG_COLUMN_RESOURCE_TYPE)
						.append(") VALUES (?, ?, ?, ?, ?, ?)")
						.toString());
					authorizationLog.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
					authorizationLog.setString(2, session.getUser());
					authorizationLog.setInt(3, permission.getPrivilege().getId());
					authorizationLog.setInt(4, permission.getPrivilegeType().getId());
					authorizationLog.setString(5, permission.getResource());
					authorizationLog.setInt(6, permission.getResourceType().getId());
					authorizationLog.executeUpdate();
					m_connection.commit();
				} catch (Exception e) {
					rollback();					
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false for a missing session or user rather than throwing. The checks run from
	 * cheapest to most specific: session-type rules with no query, then grants on all resources,
	 * then the query for the privilege type. The first success returns true, and malformed
	 * resource names can raise PolicyException from the later stages.
	 */
	private boolean _hasPermission(CacheInfoSession session, Permission permission) throws PolicyException, SQLException {
		if (session==null)
			return false;

		if (session.getUser() == null)
			return false;

		if (hasInternalPermission(session,permission))
			return true;

		if (hasAllPermission(session.getUser(),permission))
			return true;

		if (hasPermission(session.getUser(),permission))
			return true;

		return false;
	}

	/**
	 * Decides some checks from the session alone, without the database. Type 3 allows everything.
	 * Type 5 allows any System privilege type and any View. Type 8 and privileged sessions allow
	 * View. Type 1 allows access when the resource's first two path parts, lowercased and prefixed
	 * with "APPLICATION:", equal the session user exactly.
	 */
	private boolean hasInternalPermission(CacheInfoSession session, Permission permission) throws PolicyException {
		if (session.getType() == 3) {
			return true;
		}

		if (session.getType() == 5) {
			if (permission.getPrivilegeType() == PrivilegeType.System)
				return true;
	
			if (permission.getPrivilege() == Privilege.View)
				return true;
		}

		if (session.getType() == 8 && (permission.getPrivilege() == Privilege.View))
			return true;

		if (session.isPrivileged() && (permission.getPrivilege() == Privilege.View))
			return true;

		if (session.getType() == 1) {
			switch (permission.getPrivilegeType()) {
			case Application:
			case Project:
			case Adapter:
				// Application, Project and Adapter resources must have exactly two "/"-separated
				// parts, otherwise a PolicyException names the resource type.
				String split[] = permission.getResource().trim().split("/");
				if (split.length!=2)
					throw new PolicyException(Message._700491,permission.getResourceType().getText());
				// For example, resource " WS/App " becomes "APPLICATION:ws/app", and that is
				// allowed only for a type-1 session whose user string equals it exactly, because
				// compareTo is case-sensitive.
				if (("APPLICATION:"+split[0].toLowerCase()+"/"+split[1].toLowerCase()).compareTo(session.getUser())==0)
					return true;
				break;
			case Stream:
				// Streams need three parts, but only the first two are compared, so a type-1
				// session whose user matches "ws/app" can reach every stream beneath it.
				split = permission.getResource().trim().split("/");
				if (split.length!=3)
					throw new PolicyException(Message._700492,permission.getResourceType().getText());
				if (("APPLICATION:"+split[0].toLowerCase()+"/"+split[1].toLowerCase()).compareTo(session.getUser())==0)
					return true;
				break;
			default:
				break;
			}
		}
		return false;
	}
	
	/**
	 * Answers Stream checks for resources "workspace/project/stream". A grant matches when it is
	 * on that stream, on the same workspace/project path (as a Project or Application resource),
	 * or on the workspace. Its privilege type must be Stream or All, and its privilege bits must
	 * overlap the requested mask. A null resource or the wrong part count raises PolicyException.
	 */
	private boolean hasPermissionForStream(String user, Permission permission) throws PolicyException, SQLException {
		PreparedStatement selectStream = null;
		try {
			if (permission.getPrivilegeType()!=PrivilegeType.Stream) {
				return false;
			}
		
			if (permission.getResource()==null) {
				throw new PolicyException(Message._700493);
			}

			String split[] = permission.getResource().trim().split("/");

			if (split.length!=3) {
				throw new PolicyException(Message._700494,permission.getPrivilegeType().getText());
			}

			// Workspace and project parts are lowercased but the stream part keeps its case. For
			// example, "WS/Proj/Out" gives "ws", "ws/proj" and "ws/proj/Out".
			String workspaceCheck = split[0].toLowerCase();
			String projectCheck = workspaceCheck+"/"+split[1].toLowerCase(); 
			String streamCheck = projectCheck+"/"+split[2];
			

			selectStream = prepareStatement(new StringBuilder("SELECT XpermX.")
				.append(PERMISSION_COLUMN_ID).append(", XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME)
				.append(" FROM ").append(PERMISSION_TABLE).append(" XpermX, ").append(USER_ROLE_TABLE).append(" XuserX")
				.append(" WHERE XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = XuserX.").append(USER_ROLE_COLUMN_ROLE_ID)
				.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
				.append(" AND ((XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
				.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
				.append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
				.append(" AND (")
					.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Stream.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Project.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Stream.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Project.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
				.append(")")
				.append(")")
				.toString());

			// The privilege ids are treated as bit flags matched with "& ? > 0", so a grant
			// holding any bit in the mask qualifies. The mask is the requested bit plus All, and
			// View also accepts Read, Write or Control. For example, a role holding only Write
			// passes a View check.
			int privilege = permission.getPrivilege().getId()|Privilege.All.getId();

			if (permission.getPrivilege()==Privilege.View) {
				privilege|=Privilege.Read.getId()|Privilege.Write.getId()|Privilege.Control.getId();
			}

			// Placeholder order: 1 user, 2 mask, 3 privilege type, 4 full stream path, 5 and 6 the
			// same project path for the Project and Application resource types, 7 workspace.
			selectStream.setString(1,user);
			selectStream.setInt(2,privilege);
			selectStream.setInt(3,permission.getPrivilegeType().getId());
			selectStream.setString(4, streamCheck);
			selectStream.setString(5, projectCheck);
			selectStream.setString(6, projectCheck);
			selectStream.setString(7, workspaceCheck);

			ResultSet rs = selectStream.executeQuery();
			try {
				if (rs.next())
					return true;

				return false;
			} finally {
				rs.close();
				// The commit in finally ends the read transaction whether or not a row matched,
				// and the catches below roll back on failure.
				m_connection.commit();
			}
		} catch (PolicyException pe) {
			rollback();
			throw pe;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}

	/**
	 * Answers Project checks for "workspace/project" in up to three stages. First, grants on the
	 * project, a same-named Application resource or the workspace. Then, for View only, any
	 * stream-level grant inside the project. Finally, for Control only, Control on the application
	 * with the same path.
	 */
	private boolean hasPermissionForProject(String user, Permission permission) throws PolicyException, SQLException {
		PreparedStatement selectProject = null;
		PreparedStatement select = null;
		ResultSet rs = null;
		try {
			if (permission.getPrivilegeType() != PrivilegeType.Project) {
				return false;
			}

			if (permission.getResource() == null) {
				throw new PolicyException(Message._700495);
			}

			String split[] = permission.getResource().trim().split("/");

			// Exactly two parts are required. For example, "ws" or "ws/p/s" is rejected with a
			// PolicyException.
			if (split.length != 2) {
				throw new PolicyException(Message._700496,permission.getPrivilegeType().getText());
			}

			String workspaceCheck = split[0].toLowerCase();
			String projectCheck = workspaceCheck + "/" + split[1].toLowerCase();

			selectProject = prepareStatement(new StringBuilder("SELECT XpermX.")
					.append(PERMISSION_COLUMN_ID).append(", XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME)
					.append(" FROM ").append(PERMISSION_TABLE).append(" XpermX, ").append(USER_ROLE_TABLE).append(" XuserX")
					.append(" WHERE XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = XuserX.").append(USER_ROLE_COLUMN_ROLE_ID)
					.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
					.append(" AND ((XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
					.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
					.append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
					.append(" AND (")
						.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Project.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
						.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
						.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
						.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Project.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
						.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
						.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
						.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
					.append(")")
					.append(")")
					.toString());

			// Same mask rule as for streams: the requested bit plus All, and View also satisfied
			// by Read, Write or Control.
			int privilege = permission.getPrivilege().getId() | Privilege.All.getId();

			if (permission.getPrivilege() == Privilege.View) {
				privilege |= Privilege.Read.getId() | Privilege.Write.getId() | Privilege.Control.getId();
			}

			selectProject.setString(1, user);
			selectProject.setInt(2, privilege);
			selectProject.setInt(3, permission.getPrivilegeType().getId());
			selectProject.setString(4, projectCheck);
			selectProject.setString(5, projectCheck);
			selectProject.setString(6, workspaceCheck);

			// A match in this first stage ends the check. The commit in finally runs whether or
			// not it matched.
			rs = selectProject.executeQuery();
			try {
				if (rs.next())
					return true;
			} finally {
				m_connection.commit();
				m_connection.commit();
			}

			// The View stage binds the Stream privilege type. A stream grant whose name starts
			// with the project path counts, as do grants on the project, the same-named
			// application or the workspace. For example, Read on stream "ws/proj/out" makes View
			// on "ws/proj" true.
			if (permission.getPrivilege() == Privilege.View) {
				select = prepareStatement(new StringBuilder("SELECT XpermX.")
					.append(PERMISSION_COLUMN_ID).append(", XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME)
					.append(" FROM ").append(PERMISSION_TABLE).append(" XpermX, ").append(USER_ROLE_TABLE).append(" XuserX")
					.append(" WHERE XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = XuserX.").append(USER_ROLE_COLUMN_ROLE_ID)
					.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
					.append(" AND (")
						.append("((XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
						.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
						.append(" OR XpermX.")
						.append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
						.append(" AND (")
							.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Stream.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" LIKE ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Project.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Stream.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Project.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
						.append(")")
					.append(")")
					.append(")").toString());

				select.setString(1, user);
				select.setInt(2, privilege);
				select.setInt(3, PrivilegeType.Stream.getId());
				// The trailing "/%" keeps project "ws/proj" from matching streams of "ws/proj2",
				// because the slash is part of the pattern.
				select.setString(4, projectCheck + "/%");
				select.setString(5, projectCheck);
				select.setString(6, projectCheck);
				select.setString(7, workspaceCheck);

				rs = select.executeQuery();
				try {
					if (rs.next())
						return true;

					return false;
				} finally {
					rs.close();
					m_connection.commit();
				}
			}

			// Only Control continues to the application fallback; any other privilege that found
			// no grant ends as false.
			if (permission.getPrivilege() != Privilege.Control) {
				return false;
			}

			// Control on a project is also granted through control on the application of the same name
			return hasPermissionForApplication(user, new Permission(Privilege.Control, PrivilegeType.Application, projectCheck, ResourceType.Application));
		} catch (PolicyException pe) {
			rollback();
			throw pe;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}

	/**
	 * Answers Application checks for "workspace/application". A first query looks at grants on the
	 * application or its workspace, and for View only a second query accepts any grant inside it.
	 * A null resource or a part count other than two raises PolicyException.
	 */
	private boolean hasPermissionForApplication(String user, Permission permission) throws PolicyException, SQLException {
		PreparedStatement selectApplication = null;
		PreparedStatement select = null;
		ResultSet rs = null;
		try {
			if (permission.getPrivilegeType()!=PrivilegeType.Application) {
				return false;
			}
		
			if (permission.getResource()==null) {
				throw new PolicyException(Message._700497);
			}

			String split[] = permission.getResource().trim().split("/");

			if (split.length!=2) {
				throw new PolicyException(Message._700498,permission.getPrivilegeType().getText());
			}

			String workspaceCheck = split[0].toLowerCase();
			String applicationCheck = workspaceCheck+"/"+split[1].toLowerCase();
			
			selectApplication = prepareStatement(new StringBuilder("SELECT XpermX.")
				.append(PERMISSION_COLUMN_ID).append(", XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME)
				.append(" FROM ").append(PERMISSION_TABLE).append(" XpermX, ").append(USER_ROLE_TABLE).append(" XuserX")
				.append(" WHERE XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = XuserX.").append(USER_ROLE_COLUMN_ROLE_ID)
				.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
				.append(" AND ((XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
				.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
				.append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
				.append(" AND (")
					.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
				.append(")")
				.append(")")
				.toString());

			// Mask is the requested bit plus All. View also accepts Read, Write, Control, Start,
			// Stop, Add or Remove, and Control also accepts Start or Stop. For example, a role
			// holding only Stop passes a Control check on its application.
			int privilege = permission.getPrivilege().getId()|Privilege.All.getId();

			if (permission.getPrivilege()==Privilege.View) {
				privilege|=Privilege.Read.getId()|Privilege.Write.getId()|Privilege.Control.getId()|Privilege.Start.getId()|Privilege.Stop.getId()|Privilege.Add.getId()|Privilege.Remove.getId();
			} else if (permission.getPrivilege()==Privilege.Control) {
				privilege|=Privilege.Start.getId()|Privilege.Stop.getId();
			}

			selectApplication.setString(1,user);
			selectApplication.setInt(2,privilege);
			selectApplication.setInt(3,permission.getPrivilegeType().getId());
			selectApplication.setString(4, applicationCheck);
			selectApplication.setString(5, workspaceCheck);

			rs = selectApplication.executeQuery();

			try {
				if (rs.next())
					return true;
			} finally {
				rs.close();
				m_connection.commit();
			}

			// The View fallback has two OR groups. One looks for grants of the Stream privilege
			// type on streams under the application path or on the enclosing resources. The other
			// looks for grants of the Project privilege type on a project or application with the
			// same path, or on the workspace.
			if (permission.getPrivilege()==Privilege.View) {
				select = prepareStatement(new StringBuilder("SELECT XpermX.")
					.append(PERMISSION_COLUMN_ID).append(", XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME)
					.append(" FROM ").append(PERMISSION_TABLE).append(" XpermX, ").append(USER_ROLE_TABLE).append(" XuserX")
					.append(" WHERE XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = XuserX.").append(USER_ROLE_COLUMN_ROLE_ID)
					.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
					.append(" AND (")
						.append("((XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
						.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
						.append(" OR XpermX.")
						.append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
						.append(" AND (")
							.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Stream.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" LIKE ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Project.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Stream.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Project.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
						.append(")")
					.append(")")
					.append(" OR (")
						.append("(XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
						.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
							.append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
							.append(" AND (")
								.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Project.getId())
									.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
								.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
									.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
								.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
									.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
								.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Stream.getId())
									.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
								.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Project.getId())
									.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
								.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
									.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
								.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
									.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
								.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
									.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(")")
					.append(")")
					.append(")").toString());

				// Both groups use the same mask, All, View, Read, Write and Control, so holding
				// any of these on something inside the application makes the application visible.
				int streamPrivilege = Privilege.All.getId() | Privilege.View.getId() | Privilege.Read.getId()
						| Privilege.Write.getId() | Privilege.Control.getId();
				int projectPrivilege = Privilege.All.getId() | Privilege.View.getId() | Privilege.Read.getId()
						| Privilege.Write.getId() | Privilege.Control.getId();

				// Placeholders 2 to 7 feed the stream group (mask, type, stream pattern, project,
				// application, workspace), and 8 to 12 feed the project group (mask, type,
				// project, application, workspace).
				select.setString(1, user);
				select.setInt(2, streamPrivilege);
				select.setInt(3, PrivilegeType.Stream.getId());
				select.setString(4, applicationCheck + "/%");
				select.setString(5, applicationCheck);
				select.setString(6, applicationCheck);
				select.setString(7, workspaceCheck);
				select.setInt(8, projectPrivilege);
				select.setInt(9, PrivilegeType.Project.getId());
				select.setString(10, applicationCheck);
				select.setString(11, applicationCheck);
				select.setString(12, workspaceCheck);

				rs = select.executeQuery();
				try {
					if (rs.next())
						return true;
				} finally {
					rs.close();
					m_connection.commit();
				}
			}				

			return false;
		} catch (PolicyException pe) {
			rollback();
			throw pe;				
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}

	/**
	 * Answers Workspace checks for a single-segment name. A first query looks only at grants on
	 * the workspace itself. For View only, a second query accepts any stream, project, application
	 * or data-service grant whose name lies inside the workspace.
	 */
	private boolean hasPermissionForWorkspace(String user, Permission permission) throws PolicyException, SQLException {
		PreparedStatement selectWorkspace = null;
		PreparedStatement select = null;
		try {
			if (permission.getPrivilegeType() != PrivilegeType.Workspace) {
				return false;
			}
		
			if (permission.getResource() == null) {
				throw new PolicyException(Message._700499);
			}

			String split[] = permission.getResource().trim().split("/");

			// Exactly one part is required, so "ws/x" is rejected. The name is trimmed and
			// lowercased before matching.
			if (split.length != 1) {
				throw new PolicyException(Message._700500,permission.getPrivilegeType().getText());
			}

			String workspaceCheck = split[0].toLowerCase();

			selectWorkspace = prepareStatement(new StringBuilder("SELECT XpermX.")
					.append(PERMISSION_COLUMN_ID).append(", XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME)
					.append(" FROM ").append(PERMISSION_TABLE).append(" XpermX, ").append(USER_ROLE_TABLE).append(" XuserX")
					.append(" WHERE XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = XuserX.").append(USER_ROLE_COLUMN_ROLE_ID)
					.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
					.append(" AND ((XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
					.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
					.append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
					.append(" AND (")
						.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
						.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
						.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
					.append(")")
					.append(")")
					.toString());
			

			int privilege = permission.getPrivilege().getId()|Privilege.All.getId();

			// View on a workspace is also satisfied by Read, Write, Add or Remove granted on the
			// workspace itself, in addition to the requested bit and All.
			if (permission.getPrivilege()==Privilege.View) {
				privilege|=Privilege.Read.getId()|Privilege.Write.getId()|Privilege.Add.getId()|Privilege.Remove.getId();
			}

			selectWorkspace.setString(1,user);
			selectWorkspace.setInt(2,privilege);
			selectWorkspace.setInt(3,permission.getPrivilegeType().getId());
			selectWorkspace.setString(4, workspaceCheck);

			ResultSet rs = selectWorkspace.executeQuery();
			try {
				if (rs.next())
					return true;
			} finally {
				rs.close();
				m_connection.commit();
			}

			if (permission.getPrivilege()==Privilege.View) {
				select = prepareStatement(new StringBuilder("SELECT XpermX.")
					.append(PERMISSION_COLUMN_ID).append(", XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME)
					.append(" FROM ").append(PERMISSION_TABLE).append(" XpermX, ").append(USER_ROLE_TABLE).append(" XuserX")
					.append(" WHERE XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = XuserX.").append(USER_ROLE_COLUMN_ROLE_ID)
					.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
					.append(" AND (")
					
						.append("((XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
						.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ")
							.append("?").append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
						.append(" AND (")
							.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Stream.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" LIKE ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Project.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" LIKE ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" LIKE ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Stream.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Project.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
						.append(")")
					.append(")")
					
					.append(" OR (")
						.append("(XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
						.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append("?")
							.append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
						.append(" AND (")
							.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Project.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" LIKE ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" LIKE ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Stream.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Project.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
						.append(")")
					.append(")")
					
					.append(" OR (")
						.append("(XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
						.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append("?")
							.append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
						.append(" AND (")
							.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" LIKE ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Stream.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Project.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Application.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
						.append(")")
					.append(")")
					
					.append(" OR (")
						.append("(XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
						.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append("?")
							.append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
						.append(" AND (")
							.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.DataService.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" LIKE ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.DataService.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
							.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
								.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
						.append(")")
					.append(")")
					
					.append(")").toString());

				// One mask for each group of the View fallback. The stream and project masks
				// include View, the application mask adds Add, Remove, Start and Stop but not
				// View, and the data-service mask holds All, Read, Write, Add and Remove.
				int streamPrivilege = Privilege.All.getId() | Privilege.View.getId() | Privilege.Read.getId()
						| Privilege.Write.getId() | Privilege.Control.getId();
				int projectPrivilege = Privilege.All.getId() | Privilege.View.getId() | Privilege.Read.getId()
						| Privilege.Write.getId() | Privilege.Control.getId();
				int applicationPrivilege = Privilege.All.getId() | Privilege.Read.getId() | Privilege.Write.getId()
						| Privilege.Add.getId() | Privilege.Remove.getId() | Privilege.Start.getId() | Privilege.Stop.getId()
						| Privilege.Control.getId();
				int dataServicePrivilege = Privilege.All.getId() | Privilege.Read.getId() | Privilege.Write.getId()
						| Privilege.Add.getId() | Privilege.Remove.getId();

				// Placeholder layout: 1 user; 2 to 7 stream group; 8 to 12 project group; 13 to 16
				// application group; 17 to 20 data-service group. For example, Write on data
				// service "ws/feed" matches "ws/%" in the last group, so View on "ws" is true.
				select.setString(1, user);
				select.setInt(2, streamPrivilege);
				select.setInt(3, PrivilegeType.Stream.getId());
				select.setString(4, workspaceCheck + "/%");
				select.setString(5, workspaceCheck + "/%");
				select.setString(6, workspaceCheck + "/%");
				select.setString(7, workspaceCheck);
				select.setInt(8, projectPrivilege);
				select.setInt(9, PrivilegeType.Project.getId());
				select.setString(10, workspaceCheck + "/%");
				select.setString(11, workspaceCheck + "/%");
				select.setString(12, workspaceCheck);
				select.setInt(13, applicationPrivilege);
				select.setInt(14, PrivilegeType.Application.getId());
				select.setString(15, workspaceCheck + "/%");
				select.setString(16, workspaceCheck);
				select.setInt(17, dataServicePrivilege);
				select.setInt(18, PrivilegeType.DataService.getId());
				select.setString(19, workspaceCheck + "/%");
				select.setString(20, workspaceCheck);

				rs = select.executeQuery();
				try {
					if (rs.next())
						return true;
				} finally {
					rs.close();
					m_connection.commit();
				}
			}				

			return false;
		} catch (PolicyException pe) {
			rollback();
			throw pe;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}
	
	/**
	 * Answers DataService checks. A one-part resource is a data service in the global space, and
	 * "workspace/name" is one inside a workspace. Any other part count raises PolicyException. The
	 * global form accepts exact DataService grants and Globalspace grants, and the workspace form
	 * adds grants on the workspace.
	 */
	private boolean hasPermissionForDataService(String user, Permission permission) throws PolicyException, SQLException {
		PreparedStatement selectDataService = null;
		try {
			if (permission.getPrivilegeType()!=PrivilegeType.DataService) {
				return false;
			}
		
			if (permission.getResource()==null) {
				throw new PolicyException(Message._700501);
			}

			String split[] = permission.getResource().trim().split("/");
			boolean isGlobalspace = false;
			// For example, "Feed" is global with name "feed", while "WS/Feed" gives workspace "ws"
			// and name "ws/feed". "a/b/c" is rejected.
			if (split.length==1) {
				isGlobalspace = true;
			} else if (split.length!=2) {
				throw new PolicyException(Message._700502,permission.getPrivilegeType().getText());
			}

			String workspaceCheck = null;
			String dataServiceCheck = null;
			
			if (isGlobalspace) {
				dataServiceCheck = split[0].toLowerCase();
				selectDataService = prepareStatement(new StringBuilder("SELECT XpermX.")
					.append(PERMISSION_COLUMN_ID).append(", XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME)
					.append(" FROM ").append(PERMISSION_TABLE).append(" XpermX, ").append(USER_ROLE_TABLE).append(" XuserX")
					.append(" WHERE XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = XuserX.").append(USER_ROLE_COLUMN_ROLE_ID)
					.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
					.append(" AND ((XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
					.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
					.append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
					.append(" AND (")
						.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.DataService.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
						.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Globalspace.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
						.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.DataService.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
						.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
					.append(")")
					.append(")")
					.toString());
			} else {
				workspaceCheck = split[0].toLowerCase();
				dataServiceCheck = workspaceCheck+"/"+split[1].toLowerCase(); 
				
				selectDataService = prepareStatement(new StringBuilder("SELECT XpermX.")
					.append(PERMISSION_COLUMN_ID).append(", XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME)
					.append(" FROM ").append(PERMISSION_TABLE).append(" XpermX, ").append(USER_ROLE_TABLE).append(" XuserX")
					.append(" WHERE XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = XuserX.").append(USER_ROLE_COLUMN_ROLE_ID)
					.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
					.append(" AND ((XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
					.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
					.append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
					.append(" AND (")
						.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.DataService.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
						.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
						.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.DataService.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
						.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Workspace.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
						.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
							.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
					.append(")")
					.append(")")
					.toString());
			}

			// View is also satisfied by Read or Write, and Read by Write. For example, a role
			// holding only Write passes both a Read and a View check on its data service.
			int privilege = permission.getPrivilege().getId()|Privilege.All.getId();

			if (permission.getPrivilege()==Privilege.View) {
				privilege|=Privilege.Read.getId()|Privilege.Write.getId();
			} else if (permission.getPrivilege()==Privilege.Read) {
				privilege|=Privilege.Write.getId();
			}

			selectDataService.setString(1,user);
			selectDataService.setInt(2,privilege);
			selectDataService.setInt(3,permission.getPrivilegeType().getId());
			selectDataService.setString(4,dataServiceCheck);
			// Only the workspace query has a fifth placeholder. The global query has four, so
			// binding a fifth there would fail.
			if (!isGlobalspace) {
				selectDataService.setString(5, workspaceCheck);
			}

			ResultSet rs = selectDataService.executeQuery();
			try {
				if (rs.next())
					return true;
			} finally {
				rs.close();
				m_connection.commit();
			}

			return false;
		} catch (PolicyException pe) {
			rollback();
			throw pe;
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}

	/**
	 * Answers Node checks for a single-segment name, lowercased. Matching grants are on that node
	 * or of wider resource types. View is also satisfied by Stop or Control.
	 */
	private boolean hasPermissionForNode(String user, Permission permission) throws PolicyException, SQLException {
		PreparedStatement selectNode = null;
		try {
			if (permission.getPrivilegeType()!=PrivilegeType.Node) {
				return false;
			}
		
			if (permission.getResource()==null) {
				throw new PolicyException(Message._700503);
			}

			String split[] = permission.getResource().trim().split("/");
			if (split.length!=1) {
				throw new PolicyException(Message._700504,permission.getPrivilegeType().getText());
			}

			String nodeCheck = split[0].toLowerCase();
			
			selectNode = prepareStatement(new StringBuilder("SELECT XpermX.")
				.append(PERMISSION_COLUMN_ID).append(", XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME)
				.append(" FROM ").append(PERMISSION_TABLE).append(" XpermX, ").append(USER_ROLE_TABLE).append(" XuserX")
				.append(" WHERE XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = XuserX.").append(USER_ROLE_COLUMN_ROLE_ID)
				.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
				.append(" AND ((XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
				.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
				.append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
				.append(" AND (")
					.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Node.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Node.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
				.append(")")
				.append(")")
				.toString());

			int privilege = permission.getPrivilege().getId()|Privilege.All.getId();

			if (permission.getPrivilege()==Privilege.View) {
				privilege|=Privilege.Stop.getId()|Privilege.Control.getId();
			}

			selectNode.setString(1,user);
			selectNode.setInt(2,privilege);
			selectNode.setInt(3,permission.getPrivilegeType().getId());
			selectNode.setString(4,nodeCheck);

			ResultSet rs = selectNode.executeQuery();
			try {
				if (rs.next())
					return true;
			} finally {
				rs.close();
				m_connection.commit();
			}

			return false;				

		} catch (PolicyException pe) {
			rollback();
			throw pe;				
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}

	/**
	 * Answers Cluster checks without reading the resource name. The first query matches grants of
	 * Cluster or All resource type, and for View the second accepts any grant the user holds at
	 * all.
	 */
	private boolean hasPermissionForCluster(String user, Permission permission) throws PolicyException, SQLException {
		PreparedStatement selectCluster = null;
		try {
			if (permission.getPrivilegeType()!=PrivilegeType.Cluster) {
				return false;
			}
		
			selectCluster = prepareStatement(new StringBuilder("SELECT XpermX.")
				.append(PERMISSION_COLUMN_ID).append(", XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME)
				.append(" FROM ").append(PERMISSION_TABLE).append(" XpermX, ").append(USER_ROLE_TABLE).append(" XuserX")
				.append(" WHERE XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = XuserX.").append(USER_ROLE_COLUMN_ROLE_ID)
				.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
				.append(" AND ((XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
				.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
				.append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
				.append(" AND (")
					.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Cluster.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
				.append(")")
				.append(")")
				.toString());

			int privilege = permission.getPrivilege().getId()|Privilege.All.getId();

			if (permission.getPrivilege()==Privilege.View) {
				privilege|=Privilege.Stop.getId()|Privilege.Control.getId();
			}

			selectCluster.setString(1,user);
			selectCluster.setInt(2,privilege);
			selectCluster.setInt(3,permission.getPrivilegeType().getId());

			ResultSet rs = selectCluster.executeQuery();
			try {
				if (rs.next())
					return true;
			} finally {
				rs.close();
				m_connection.commit();
			}

			if (permission.getPrivilege()==Privilege.View) {
				// Every positive privilege, privilege type and resource type qualifies, so a user
				// who has been granted anything at all can view the cluster.
				PreparedStatement selectClusterView = prepareStatement("SELECT XpermX."+PERMISSION_COLUMN_ID+", XpermX."+PERMISSION_COLUMN_RESOURCE_NAME
						+" FROM "+PERMISSION_TABLE+" XpermX, "+USER_ROLE_TABLE+" XuserX"
						+" WHERE XpermX."+PERMISSION_COLUMN_ROLE_ID+" = XuserX."+USER_ROLE_COLUMN_ROLE_ID
						+" AND XuserX."+USER_ROLE_COLUMN_USER_NAME+" = ?"
						+" AND ((XpermX."+PERMISSION_COLUMN_PRIVILEGE+" > 0)"
						+" AND (XpermX."+PERMISSION_COLUMN_PRIVILEGE_TYPE+" > 0)"
						+" AND (XpermX."+PERMISSION_COLUMN_RESOURCE_TYPE+" > 0))");
				selectClusterView.setString(1,user);

				ResultSet rs2 = selectClusterView.executeQuery();
				try {
					if (rs2.next())
						return true;
				} finally {
					rs2.close();
					m_connection.commit();
				}
			}				

			return false;				
		} catch (PolicyException pe) {
			rollback();
			throw pe;				
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}

	/**
	 * Answers System checks. The resource is only lowercased through Utils.toLowerCase, not split
	 * or checked for a part count. The mask always includes Admin, so an Admin grant satisfies any
	 * System privilege on the matching resource. For example, Admin on "policy" passes a Read
	 * check on "policy".
	 */
	private boolean hasPermissionForSystem(String user, Permission permission) throws PolicyException, SQLException {
		PreparedStatement selectSystem = null;
		try {
			if (permission.getPrivilegeType()!=PrivilegeType.System) {
				return false;
			}
		
			String split = Utils.toLowerCase(permission.getResource());

			selectSystem = prepareStatement(new StringBuilder("SELECT XpermX.")
				.append(PERMISSION_COLUMN_ID).append(", XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME)
				.append(" FROM ").append(PERMISSION_TABLE).append(" XpermX, ").append(USER_ROLE_TABLE).append(" XuserX")
				.append(" WHERE XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = XuserX.").append(USER_ROLE_COLUMN_ROLE_ID)
				.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
				.append(" AND ((XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
				.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
				.append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
				.append(" AND (")
					.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.System.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.System.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
				.append(")")
				.append(")")
				.toString());

			int privilege = permission.getPrivilege().getId()|Privilege.All.getId()|Privilege.Admin.getId();

			selectSystem.setString(1,user);
			selectSystem.setInt(2,privilege);
			selectSystem.setInt(3,permission.getPrivilegeType().getId());
			selectSystem.setString(4,split);

			ResultSet rs = selectSystem.executeQuery();
			try {
				if (rs.next())
					return true;
			} finally {
				rs.close();
				m_connection.commit();
			}		

			return false;				
		} catch (PolicyException pe) {
			rollback();
			throw pe;				
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}

	/**
	 * Answers Service checks for a single-segment name, lowercased. No other privilege stands in
	 * for the requested one; only the requested bit or All matches.
	 */
	private boolean hasPermissionForService(String user, Permission permission) throws PolicyException, SQLException {
		PreparedStatement selectService = null;
		try {
			if (permission.getPrivilegeType()!=PrivilegeType.Service) {
				return false;
			}
		
			if (permission.getResource()==null) {
				throw new PolicyException(Message._700507);
			}

			String split[] = permission.getResource().trim().split("/");
			if (split.length!=1) {
				throw new PolicyException(Message._700508,permission.getPrivilegeType().getText());
			}

			String serviceCheck = split[0].toLowerCase();
			
			selectService = prepareStatement(new StringBuilder("SELECT XpermX.")
				.append(PERMISSION_COLUMN_ID).append(", XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME)
				.append(" FROM ").append(PERMISSION_TABLE).append(" XpermX, ").append(USER_ROLE_TABLE).append(" XuserX")
				.append(" WHERE XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = XuserX.").append(USER_ROLE_COLUMN_ROLE_ID)
				.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
				.append(" AND ((XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
				.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
				.append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
				.append(" AND (")
					.append("(XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Service.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = ?)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.Service.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
					.append(" OR (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
						.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
				.append(")")
				.append(")")
				.toString());

			int privilege = permission.getPrivilege().getId()|Privilege.All.getId();

			selectService.setString(1,user);
			selectService.setInt(2,privilege);
			selectService.setInt(3,permission.getPrivilegeType().getId());
			selectService.setString(4,serviceCheck);

			ResultSet rs = selectService.executeQuery();
			try {
				if (rs.next())
					return true;
			} finally {
				rs.close();
				m_connection.commit();
			}		

			return false;				
		} catch (PolicyException pe) {
			rollback();
			throw pe;				
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}
	
	/**
	 * Looks for grants whose resource type is All and whose privilege type equals the requested
	 * one or All, with the usual mask of requested bit plus All. It runs for every privilege type,
	 * before the check for that type.
	 */
	private boolean hasAllPermission(String user, Permission permission) throws PolicyException, SQLException {
		PreparedStatement selectAll = null;
		try {
			selectAll = prepareStatement(new StringBuilder("SELECT XpermX.")
				.append(PERMISSION_COLUMN_ID).append(", XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME)
				.append(" FROM ").append(PERMISSION_TABLE).append(" XpermX, ").append(USER_ROLE_TABLE).append(" XuserX")
				.append(" WHERE XpermX.").append(PERMISSION_COLUMN_ROLE_ID).append(" = XuserX.").append(USER_ROLE_COLUMN_ROLE_ID)
				.append(" AND XuserX.").append(USER_ROLE_COLUMN_USER_NAME).append(" = ?")
				.append(" AND ((XpermX.").append(PERMISSION_COLUMN_PRIVILEGE).append(" & ? > 0)")
				.append(" AND (XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ?")
				.append(" OR XpermX.").append(PERMISSION_COLUMN_PRIVILEGE_TYPE).append(" = ").append(PrivilegeType.All.getId()).append(")")
				.append(" AND (XpermX.").append(PERMISSION_COLUMN_RESOURCE_TYPE).append(" = ").append(ResourceType.All.getId())
					.append(" AND XpermX.").append(PERMISSION_COLUMN_RESOURCE_NAME).append(" = NULL)")
				.append(")")
				.toString());

			int privilege = permission.getPrivilege().getId()|Privilege.All.getId();

			selectAll.setString(1,user);
			selectAll.setInt(2,privilege);
			selectAll.setInt(3,permission.getPrivilegeType().getId());

			ResultSet rs = selectAll.executeQuery();
			try {
				if (rs.next())
					return true;
			} finally {
				rs.close();
				m_connection.commit();
			}

			return false;				
		} catch (PolicyException pe) {
			rollback();
			throw pe;				
		} catch (SQLException se) {
			rollback();
			throw se;
		} catch (Exception e) {
			rollback();
			throw new PolicyException(e);
		}
	}

	/**
	 * Sends the check to the method for its privilege type. Types not listed, such as All or
	 * Adapter, return false here, though hasInternalPermission or hasAllPermission may already
	 * have allowed them.
	 */
	private boolean hasPermission(String user, Permission permission) throws PolicyException, SQLException {
		boolean ret = false;
		switch (permission.getPrivilegeType()) {
		case Application:
			ret = hasPermissionForApplication(user, permission);
			break;
		case Project:
			ret = hasPermissionForProject(user, permission);
			break;
		case Stream:
			ret = hasPermissionForStream(user, permission);
			break;
		case System:
			ret = hasPermissionForSystem(user, permission);
			break;
		case Cluster:
			ret = hasPermissionForCluster(user, permission);
			break;			
		case Node:
			ret = hasPermissionForNode(user, permission);
			break;
		case Workspace:
			ret = hasPermissionForWorkspace(user, permission);
			break;			
		case DataService:
			ret = hasPermissionForDataService(user, permission);
			break;
		case Service:
			ret = hasPermissionForService(user, permission);
			break;
		default:
			break;
		}		
		return ret;
	}
	
	/**
	 * The pattern shared by every public wrapper: run the private method, and on SQLException
	 * either wrap and throw if the connection still passes isValid, or reset and run it once more.
	 * PolicyException passes through without a retry. The first attempt has already rolled back,
	 * so the retry starts clean.
	 */
	public void addRole(CacheInfoSession session,String roleName) throws PolicyException {
		try {
			_addRole(session,roleName);
		} catch (SQLException e) {
			if (isValid()) {
				throw new PolicyException(e);
			}
			reset();
			try {
				_addRole(session,roleName);
			} catch (SQLException e1) {
				throw new PolicyException(e1);
			}
		}
	}
	
	/**
	 * The retry repeats the admin check and every lookup on the new connection, so a role removed
	 * concurrently in between makes the second attempt fail as unknown.
	 */
	public void removeRole(CacheInfoSession session,String roleName) throws PolicyException {
		try {
			_removeRole(session,roleName);
		} catch (SQLException e) {
			if (isValid()) {
				throw new PolicyException(e);
			}
			reset();
			try {
				_removeRole(session,roleName);
			} catch (SQLException e1) {
				throw new PolicyException(e1);
			}
		}
	}

	/**
	 * The value returned by the retry is the one the caller gets. A second SQLException is wrapped
	 * instead of triggering another reset.
	 */
	public List<String> getRoles(CacheInfoSession session,String grantedTo) throws PolicyException {
		try {
			return _getRoles(session,grantedTo);
		} catch (SQLException e) {
			if (isValid()) {
				throw new PolicyException(e);
			}
			reset();
			try {
				return _getRoles(session,grantedTo);
			} catch (SQLException e1) {
				throw new PolicyException(e1);
			}
		}
	}
	
	/**
	 * The retry path ends in reset, which throws PolicyException if no working connection can be
	 * obtained.
	 */
	public List<String> getUsers(CacheInfoSession session) throws PolicyException {
		try {
			return _getUsers(session);
		} catch (SQLException e) {
			if (isValid()) {
				throw new PolicyException(e);
			}
			reset();
			try {
				return _getUsers(session);
			} catch (SQLException e1) {
				throw new PolicyException(e1);
			}
		}
	}
	
	/**
	 * The whole grant is repeated on the new connection; nothing from the rolled-back first
	 * attempt carries over.
	 */
	public void grantPermissionToRole(CacheInfoSession session,Permission permission,String roleName) throws PolicyException {
		try {
			_grantPermissionToRole(session,permission,roleName);
		} catch (SQLException e) {
			if (isValid()) {
				throw new PolicyException(e);
			}
			reset();
			try {
				_grantPermissionToRole(session,permission,roleName);
			} catch (SQLException e1) {
				throw new PolicyException(e1);
			}
		}
	}
	
	/**
	 * A hidden role created during a failed first attempt was rolled back, so the retry may create
	 * one with another generated name.
	 */
	public void grantPermissionToUser(CacheInfoSession session,Permission permission,String grantedTo, int grantOption) throws PolicyException {
		try {
			_grantPermissionToUser(session,permission,grantedTo, grantOption);
		} catch (SQLException e) {
			if (isValid()) {
				throw new PolicyException(e);
			}
			reset();
			try {
				_grantPermissionToUser(session,permission,grantedTo, grantOption);
			} catch (SQLException e1) {
				throw new PolicyException(e1);
			}
		}
	}
	
	/**
	 * The self-grant and grant-option checks are repeated in the retry, because nothing decided in
	 * the first attempt is kept.
	 */
	public void grantRoleToUser(CacheInfoSession session,String roleName,String user, int grantOption) throws PolicyException {
		try {
			_grantRoleToUser(session,roleName,user,grantOption);
		} catch (SQLException e) {
			if (isValid()) {
				throw new PolicyException(e);
			}
			reset();
			try {
				_grantRoleToUser(session,roleName,user,grantOption);
			} catch (SQLException e1) {
				throw new PolicyException(e1);
			}
		}
	}
	
	/**
	 * The same single-retry wrapping applies to the permission revoke from a role.
	 */
	public void revokePermissionFromRole(CacheInfoSession session,Permission permission,String roleName) throws PolicyException {
		try {
			_revokePermissionFromRole(session,permission,roleName);
		} catch (SQLException e) {
			if (isValid()) {
				throw new PolicyException(e);
			}
			reset();
			try {
				_revokePermissionFromRole(session,permission,roleName);
			} catch (SQLException e1) {
				throw new PolicyException(e1);
			}
		}
	}
	
	/**
	 * The revoke of a direct grant is idempotent, so repeating it after a reconnect cannot remove
	 * more than one membership.
	 */
	public void revokePermissionFromUser(CacheInfoSession session,Permission permission,String grantedFrom) throws PolicyException {
		try {
			_revokePermissionFromUser(session,permission,grantedFrom);
		} catch (SQLException e) {
			if (isValid()) {
				throw new PolicyException(e);
			}
			reset();
			try {
				_revokePermissionFromUser(session,permission,grantedFrom);
			} catch (SQLException e1) {
				throw new PolicyException(e1);
			}
		}
	}
	
	/**
	 * The role revoke is retried the same way, and its result does not depend on whether the first
	 * attempt got as far as the delete.
	 */
	public void revokeRoleFromUser(CacheInfoSession session,String roleName,String grantedFrom) throws PolicyException {
		try {
			_revokeRoleFromUser(session,roleName,grantedFrom);
		} catch (SQLException e) {
			if (isValid()) {
				throw new PolicyException(e);
			}
			reset();
			try {
				_revokeRoleFromUser(session,roleName,grantedFrom);
			} catch (SQLException e1) {
				throw new PolicyException(e1);
			}
		}
	}
	
	/**
	 * The listing is read again from scratch on the new connection, so the returned list reflects
	 * only the retry.
	 */
	public List<RolePermission> getGrantsForRole(CacheInfoSession session,String roleName) throws PolicyException {
		try {
			return _getGrantsForRole(session,roleName);
		} catch (SQLException e) {
			if (isValid()) {
				throw new PolicyException(e);
			}
			reset();
			try {
				return _getGrantsForRole(session,roleName);
			} catch (SQLException e1) {
				throw new PolicyException(e1);
			}
		}
	}

	/**
	 * Same single-retry wrapping, returning the list from whichever attempt completed.
	 */
	public List<UserPermission> getGrantsForUser(CacheInfoSession session,String userName) throws PolicyException {
		try {
			return _getGrantsForUser(session,userName);
		} catch (SQLException e) {
			if (isValid()) {
				throw new PolicyException(e);
			}
			reset();
			try {
				return _getGrantsForUser(session,userName);
			} catch (SQLException e1) {
				throw new PolicyException(e1);
			}
		}
	}
	
	/**
	 * A denied check returns false rather than throwing. PolicyException comes only from malformed
	 * resources, an unknown schema, or a failed reconnect.
	 */
	public boolean hasPermission(CacheInfoSession session,Permission permission) throws PolicyException {
		try {
			return _hasPermission(session,permission);
		} catch (SQLException e) {
			if (isValid()) {
				throw new PolicyException(e);
			}
			reset();
			try {
				return _hasPermission(session,permission);
			} catch (SQLException e1) {
				throw new PolicyException(e1);
			}
		}
	}
	
	/**
	 * The logging variant. A retry after reconnect repeats the check and, if it succeeds, writes
	 * the log row on the new connection.
	 */
	public boolean hasPermission(CacheInfoSession session,Permission permission, boolean logAccess) throws PolicyException {
		try {
			return _hasPermission(session,permission, logAccess);
		} catch (SQLException e) {
			if (isValid()) {
				throw new PolicyException(e);
			}
			reset();
			try {
				return _hasPermission(session,permission, logAccess);
			} catch (SQLException e1) {
				throw new PolicyException(e1);
			}
		}
	}

	/**
	 * Creates accessors for a shared DatabaseFactory interface. newInstance wraps the
	 * constructor's PolicyException in a DatabaseException, and isClosed and close delegate to the
	 * accessor, reaching its private close from this nested class.
	 */
	public static class Factory implements DatabaseFactory<PolicyDatabaseAccessor> {

		public Factory(DatabaseConnection.Factory factory) {
			this.m_factory=factory;
		}

		private DatabaseConnection.Factory m_factory;

		@Override
		public PolicyDatabaseAccessor newInstance() throws DatabaseException {
			try {
				// Each new accessor opens its own connection and checks the schema version through
				// reset, so a failure here means no usable accessor was built.
				return new PolicyDatabaseAccessor(m_factory);
			} catch (PolicyException e) {
				throw new DatabaseException(e);
			}
		}


		@Override
		public boolean isClosed(PolicyDatabaseAccessor connection) {
			return connection.isClosed();
		}
		
		@Override
		public void close(PolicyDatabaseAccessor connection)
				throws DatabaseException {
			connection.close();
		}
	}
}
