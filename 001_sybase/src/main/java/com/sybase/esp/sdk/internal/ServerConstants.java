/*
 * Shared string vocabulary: key names as constants, plus enums that pair each symbolic member with
 * a fixed string. The enums render their strings through accessor methods, which add a prefix for
 * the two method enums. The class holds no state and no logic beyond string concatenation.
 */
package com.sybase.esp.sdk.internal;

public final class ServerConstants {

	/**
	 * Each member carries one literal key. ALL carries "*", unlike the other keys.
	 */
	public enum ApplicationKey {
		HOST("host"), COMMAND_PORT("command-port"), SQL_PORT("sql-port"), PID(
				"pid"), USE_CONFIG_TOPOLOGY("use-config-topology"), WS_ENABLED(
				"ws-enabled"), ALL("*");

		/**
		 * This field is public, so callers can read it directly as well as through key(). Both
		 * give the same string.
		 */
		public final String m_key;

		ApplicationKey(String key) {
			m_key = key;
		}

		public String key() {
			return m_key;
		}
	}

	/**
	 * Each constant is a plain literal compared by value. Renaming a Java field keeps the string,
	 * but changing a value changes what is matched.
	 */
	public static final String s_applicationInstanceList = "application-instance-list";
	public static final String s_applicationInstanceCount = "application-instance-count";
	public static final String s_applicationInstanceIndex = "application-instance-index";
	public static final String s_applicationInstanceName = "application-instance-name";
	public static final String s_controllerAffinity = "controller-affinity";
	/**
	 * The value here is "instance-id", without the "application-" prefix the neighbouring values
	 * carry, so anything matching by prefix will not find it.
	 */
	public static final String s_applicationInstanceId = "instance-id";
	public static final String s_nodeList = "node-list";
	public static final String s_nodeType = "node-type";
	public static final String s_nodeName = "node-name";
	public static final String s_nodeUrl = "node-url";
	public static final String s_nodeIsManager = "node-is-manager";
	public static final String s_nodeIsController = "node-is-controller";
	public static final String s_rpcList = "rpc-list";
	public static final String s_command = "manager-command";
	public static final String s_keystoreCommand = "upload-keystore";
	public static final String s_applicationKey = "application-key";
	public static final String s_sessionValid = "session-valid";
	public static final String s_sessionProperties = "session-properties";
	public static final String s_authorizationProperties = "authorization-properties";
	public static final String s_isAuthorized = "is-authorized";
	public static final String s_policyResourceName = "policy-resource-name";
	public static final String s_policyAction = "policy-action";
	public static final String s_policyType = "policy-type";
	public static final String s_failoverEnabled = "failover-enabled";
	public static final String s_failoverFailuresInterval = "failover-failures-interval";
	public static final String s_failoverFailuresPerInterval = "failover-failures-per-interval";
	public static final String s_certAlias = "cert-alias";
	/**
	 * s_encText and s_encryptedText further down both hold "encrypted-text". They are
	 * interchangeable, and editing one leaves the other unchanged.
	 */
	public static final String s_cert = "cert";
	public static final String s_clearText = "clear-text";
	public static final String s_encText = "encrypted-text";
	public static final String s_applicationName = "application-name";
	public static final String s_applicationRuntime = "application-runtime";
	public static final String s_applicationAddress = "application-address";
	public static final String s_applicationId = "application-id";
	public static final String s_applicationList = "application-list";
	public static final String s_applicationKeys = "application-keys";
	public static final String s_applicationWaitForStatus = "application-wait-for-status";
	public static final String s_applicationWaitForTimeout = "application-wait-for-timeout";
	public static final String s_workspaceName = "workspace-name";
	public static final String s_workspaceList = "workspace-list";
	public static final String s_applicationType = "application-type";
	public static final String s_applicationTypeList = "application-type-list";
	public static final String s_controllerName = "controller-name";
	public static final String s_controllerAffinityStrength = "controller-affinity-strength";
	public static final String s_controllerList = "controller-list";
	public static final String s_managerList = "manager-list";
	public static final String s_managerPrimary = "manager-primary";
	public static final String s_encryptedText = "encrypted-text";
	/**
	 * Holds the same "ws-enabled" string as ApplicationKey.WS_ENABLED, kept as a separate literal.
	 */
	public static final String s_wsenabled = "ws-enabled";
	public static final String s_dataserviceList = "dataservice-list";
	public static final String s_workspaceAdded = "workspace-added";
	public static final String s_workspaceRemoved = "workspace-removed";
	public static final String s_workspaceMustExist = "workspace-must-exist";
	public static final String s_workspaceMustNotExist = "workspace-must-not-exist";
	public static final String s_controllerMustExist = "controller-must-exist";
	public static final String s_policyGrantList = "policy-grant-list";
	public static final String s_policyRoleList = "policy-role-list";
	public static final String s_policyUserList = "policy-user-list";
	public static final String s_policyGrantType = "policy-grant-type";
	public static final String s_policyGrantee = "policy-grantee";
	public static final String s_policyGranteeType = "policy-grantee-type";
	public static final String s_policyGrantOption = "policy-grant-option";
	public static final String s_policyGrantor = "policy-grantor";
	public static final String s_policyPrivilege = "policy-privilege";
	public static final String s_policyPrivilegeType = "policy-privilege-type";
	public static final String s_policyResource = "policy-resource";
	public static final String s_policyResourceType = "policy-resource-type";
	public static final String s_policyRole = "policy-role";
	public static final String s_policyGrantRole = "policy-grant-role";
	public static final String s_serviceType = "service-type";
	public static final String s_serviceMethod = "service-method";
	public static final String s_serviceArgs = "service-args";
	public static final String s_serviceResult = "service-result";
	public static final String s_rpcStatus = "rpc-status";
	public static final String s_rpcFailure = "rpc-failure";
	public static final String s_rpcFailureCode = "rpc-failure-code";
	public static final String s_rpcException = "rpc-exception";
	public static final String s_rpcExceptionMessage = "rpc-exception-message";
	public static final String s_rpcExceptionStackTrace = "rpc-exception-stack-trace";
	/**
	 * These four field names drop the "rpc" word, but their values still begin with
	 * "rpc-stack-trace-".
	 */
	public static final String s_stackTraceClass = "rpc-stack-trace-class";
	public static final String s_stackTraceMethod = "rpc-stack-trace-method";
	public static final String s_stackTraceFile = "rpc-stack-trace-file";
	public static final String s_stackTraceLine = "rpc-stack-trace-line";
	public static final String s_currentStatus = "current-status";
	public static final String s_requestedStatus = "requested-status";
	/**
	 * Literal "true" and "false" strings rather than booleans. Comparisons against them are string
	 * comparisons and depend on case.
	 */
	public static final String s_true = "true";
	public static final String s_false = "false";
	public static final String s_success = "success";
	public static final String s_failure = "failure";
	public static final String s_exception = "exception";
	public static final String s_timeout = "timeout";
	public static final String s_starting = "starting";
	public static final String s_started = "started";
	public static final String s_running = "running";
	public static final String s_stopping = "stopping";
	public static final String s_stopped = "stopped";
	/**
	 * The strong/weak pair follows the controller-affinity keys above, and the three login-type
	 * values follow s_loginType. Each is a bare word such as "user".
	 */
	public static final String s_ccx = "ccx";
	public static final String s_ccr = "ccr";
	public static final String s_controllerStrongAffinity = "strong";
	public static final String s_controllerWeakAffinity = "weak";
	public static final String s_loginType = "login-type";
	public static final String s_loginTypeUser = "user";
	public static final String s_loginTypeRsa = "rsa";
	public static final String s_loginTypeKerberos = "krb";
	public static final String s_loginUser = "login-user";
	public static final String s_loginPassword = "login-password";
	public static final String s_loginData = "login-data";
	public static final String s_loginSignature = "login-signature";
	public static final String s_loginDigest = "login-digest";
	public static final String s_loginEncrypt = "login-encrypt";
	public static final String s_loginEncryptEncoded = "login-encrypt-encoded";
	public static final String s_loginKerberosTicket = "login-krb-ticket";
	public static final String s_loginCsiConf = "csi-conf";
	public static final String s_sessionId = "session-id";
	public static final String s_resolveKeyList = "resolve-key-list";
	public static final String s_resolveType = "resolve-type";
	/**
	 * Shares the plain word "application" used as a value, distinct from the many
	 * "application-..." key strings.
	 */
	public static final String s_resolveTypeApplication = "application";

	/**
	 * method() builds the full name from a fixed prefix. STOP_NODE gives "Admin.stopNode".
	 */
	public enum AdminMethod {
		STOP_NODE("stopNode");

		public final String m_method;

		AdminMethod(String method) {
			m_method = method;
		}

		public String method() {
			return "Admin." + m_method;
		}
	};

	/**
	 * Some member names differ from their strings. GET_ENCTEXT carries "encryptText",
	 * GET_DEPLOYKEY carries "deployRsaPublicKey" and RELOAD_POLICY carries "uploadPolicy", so
	 * matching must use the strings.
	 */
	public enum Method {
		LOGIN("login"), LOGOUT("logout"), GET_MANAGERS("getManagers"), GET_CONTROLLERS(
				"getControllers"), GET_NODES("getNodes"), GET_WORKSPACES(
				"getWorkspaces"), ADD_DATASERVICE("addDataService"), REMOVE_DATASERVICE(
				"removeDataService"), UPDATE_DATASERVICE("updateDataService"), GET_DATASERVICES(
				"getDataServices"), ADD_WORKSPACE("addWorkspace"), REMOVE_WORKSPACE(
				"removeWorkspace"), GET_APPLICATIONS("getApplications"), ADD_APPLICATION(
				"addApplication"), REMOVE_APPLICATION("removeApplication"), START_APPLICATION(
				"startApplication"), STOP_APPLICATION("stopApplication"), RESOLVE_KEYS(
				"resolveKeys"), GET_ENCTEXT("encryptText"), GET_DEPLOYKEY(
				"deployRsaPublicKey"), WAIT_APPLICATION_STATUS(
				"waitForApplication"), GET_PUBLIC_KEY("getPublicKey"), EXECUTE_SERVICE(
				"executeService"), RELOAD_POLICY("uploadPolicy"), GRANT_POLICY(
				"grantPolicy"), REVOKE_POLICY("revokePolicy"), GET_POLICIES(
				"getPolicies"), GET_ROLES("getRoles"), ADD_ROLE("addRole"), REMOVE_ROLE(
				"removeRole"), GET_USERS("getUsers");

		public final String m_name;

		Method(String name) {
			m_name = name;
		}

		/**
		 * Builds a new string on each call. LOGIN gives "Cluster.login" and GET_USERS gives
		 * "Cluster.getUsers".
		 */
		public String method() {
			return "Cluster." + m_name;
		}
	};

}
