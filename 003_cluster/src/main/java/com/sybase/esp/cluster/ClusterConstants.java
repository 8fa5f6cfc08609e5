/*
 * Collects the string literals placed in cluster RPC maps. Some are key names that label request
 * and response entries. Others are fixed values that some of those entries carry, such as status
 * words, affinity kinds, login types and node types. Both sides of a call must use the same
 * strings, so changing a literal changes what is exchanged. These are public static final Strings,
 * which Java inlines into every class that refers to them. A changed value therefore takes effect
 * only after the classes that use it are recompiled.
 */
package com.sybase.esp.cluster;

/**
 * This class contains constants used to communicate with the Cluster.
 *
 */
public final class ClusterConstants
{
    // Key names used in RPC request/response maps.
    public static final String s_applicationName           = "application-name";
    /**
     * The application keys carry an application's identity, runtime, address and session, along
     * with per-instance count, index and name. The two wait-for keys pair a target status with a
     * timeout.
     */
    public static final String s_applicationRuntime        = "application-runtime";
    public static final String s_applicationAddress        = "application-address";
    public static final String s_applicationId             = "application-id";
    public static final String s_applicationSessionId      = "application-session-id";
    public static final String s_applicationList           = "application-list";
    public static final String s_applicationInstanceList   = "application-instance-list";
    public static final String s_applicationInstanceCount  = "application-instance-count";
    public static final String s_applicationInstanceIndex  = "application-instance-index";
    public static final String s_applicationInstanceName   = "application-instance-name";
    public static final String s_applicationKeys           = "application-keys";
    public static final String s_applicationWaitForStatus  = "application-wait-for-status";
    public static final String s_applicationWaitForTimeout = "application-wait-for-timeout";
    public static final String s_applicationHeartbeatTimeout = "application-heartbeat-timeout";
    public static final String s_workspaceName             = "workspace-name";
    public static final String s_workspaceList             = "workspace-list";
    public static final String s_applicationType           = "application-type";
    public static final String s_applicationTypeList       = "application-type-list";
    /**
     * The controller-affinity key and its strength key are matched by name with the strong and
     * weak values defined further down.
     */
    public static final String s_controllerName            = "controller-name";
    public static final String s_controllerAffinity        = "controller-affinity";
    public static final String s_controllerAffinityStrength= "controller-affinity-strength";
    public static final String s_controllerList            = "controller-list";
    /**
     * The node keys describe one node: its name, type, instance, two URLs and role flags for
     * running, manager, controller and service provider. The node-list key holds several such
     * nodes.
     */
    public static final String s_nodeName                  = "node-name";
    public static final String s_nodeType                  = "node-type";
    public static final String s_nodeInstance              = "node-instance";
    public static final String s_nodeUrl                   = "node-url";
    public static final String s_nodeAdminUrl              = "node-admin-url";
    public static final String s_nodeIsRunning             = "node-is-running";
    public static final String s_nodeIsManager             = "node-is-manager";
    public static final String s_nodeIsController          = "node-is-controller";
    public static final String s_nodeIsServiceProvider     = "node-is-service-provider";
    public static final String s_nodeList                  = "node-list";
    /**
     * These keys give the cluster's name and instance, the list of managers, and the primary
     * manager.
     */
    public static final String s_clusterName               = "cluster-name";
    public static final String s_clusterInstance           = "cluster-instance";
    public static final String s_managerList               = "manager-list";
    public static final String s_managerPrimary            = "manager-primary";
    public static final String s_applicationKey            = "application-key";
    public static final String s_propertyList              = "property-list";
    public static final String s_propertyMap               = "property-map";
    public static final String s_dataserviceName           = "dataservice-name";
    public static final String s_dataserviceAttributes     = "dataservice-attributes";
    public static final String s_dataserviceProperties     = "dataservice-properties";
    public static final String s_dataserviceList           = "dataservice-list";
    /**
     * The proxy keys describe a proxied call: its method, an id, the proxy type with two
     * type-specific keys, the properties and the returned value.
     */
    public static final String s_proxyMethod               = "proxy-method";
    public static final String s_proxyId                   = "proxy-id";
    public static final String s_proxyType                 = "proxy-type";
    public static final String s_proxyTypeKeyOwner         = "proxy-type-key-owner";
    public static final String s_proxyTypeKnownId          = "proxy-type-known-id";
    public static final String s_proxyProperties           = "proxy-properties";
    public static final String s_proxyReturn               = "proxy-return";
    /**
     * The service keys identify a service and describe a call to it through service-method and
     * service-args, together with address, keys and the provider list.
     */
    public static final String s_serviceTypeList           = "service-type-list";
    public static final String s_serviceList               = "service-list";
    public static final String s_serviceId                 = "service-id";
    public static final String s_serviceName               = "service-name";
    public static final String s_serviceType               = "service-type";
    public static final String s_serviceMethod             = "service-method";
    public static final String s_serviceArgs               = "service-args";
    public static final String s_serviceAddress            = "service-address";
    public static final String s_serviceKeys               = "service-keys";
    public static final String s_serviceProviderList       = "service-provider-list";
    public static final String s_serviceProviderName       = "service=provider-name";
    /**
     * These keys are named for changes to workspaces and for conditions on whether a workspace,
     * controller or service provider already exists.
     */
    public static final String s_workspaceAdded            = "workspace-added";
    public static final String s_workspaceRemoved          = "workspace-removed";
    public static final String s_workspaceMustExist        = "workspace-must-exist";
    public static final String s_workspaceMustNotExist     = "workspace-must-not-exist";
    public static final String s_controllerMustExist       = "controller-must-exist";
    public static final String s_serviceProviderMustExist  = "service-provider-must-exist";
    /**
     * The affinity keys are affinity-type, subject, strength and charge. The constants named
     * s_affinityType..., s_affinityStrength... and s_affinityCharge... are the values that go with
     * those keys by name. Keys and values share one set of names here, so read the Java name, not
     * the literal, to tell which kind a constant is.
     */
    public static final String s_affinityList              = "affinity-list";
    public static final String s_affinityType              = "affinity-type";
    public static final String s_affinitySubject           = "affinity-subject";
    public static final String s_affinitySubjectMustExist  = "affinity-subject-must-exist";
    public static final String s_affinityStrength          = "affinity-strength";
    public static final String s_affinityCharge            = "affinity-charge";
    public static final String s_affinityTypeController    = "controller";
    public static final String s_affinityTypeServiceProvider = "service-provider";
    public static final String s_affinityTypeInstance      = "instance";
    public static final String s_affinityStrengthStrong    = "strong";
    public static final String s_affinityStrengthWeak      = "weak";
    public static final String s_affinityChargePositive    = "positive";
    public static final String s_affinityChargeNegative    = "negative";
    /**
     * The RPC outcome keys hold the status, the failure and its code, and an exception as a
     * message plus a stack trace. Each stack-trace key uses the Java prefix s_stackTrace, but its
     * literal starts with rpc-stack-trace, which matters when searching by either form.
     */
    public static final String s_rpcList                   = "rpc-list";
    public static final String s_rpcStatus                 = "rpc-status";
    public static final String s_rpcFailure                = "rpc-failure";
    public static final String s_rpcFailureCode            = "rpc-failure-code";
    public static final String s_rpcException              = "rpc-exception";
    public static final String s_rpcExceptionMessage       = "rpc-exception-message";
    public static final String s_rpcExceptionStackTrace    = "rpc-exception-stack-trace";
    public static final String s_stackTraceClass           = "rpc-stack-trace-class";
    public static final String s_stackTraceMethod          = "rpc-stack-trace-method";
    public static final String s_stackTraceFile            = "rpc-stack-trace-file";
    public static final String s_stackTraceLine            = "rpc-stack-trace-line";
    /**
     * The current-status and requested-status keys hold status words like those defined below.
     */
    public static final String s_currentStatus             = "current-status";
    public static final String s_requestedStatus           = "requested-status";

    /**
     * These are values, not keys. True and false are strings here, not booleans, so a received
     * value is compared with equals against these literals. The lifecycle words are starting,
     * started, running, stopping and stopped.
     */
    public static final String s_true                      = "true";
    public static final String s_false                     = "false";
    public static final String s_success                   = "success";
    public static final String s_failure                   = "failure";
    public static final String s_exception                 = "exception";
    public static final String s_timeout                   = "timeout";
    public static final String s_starting                  = "starting";
    public static final String s_started                   = "started";
    public static final String s_running                   = "running";
    public static final String s_stopping                  = "stopping";
    public static final String s_stopped                   = "stopped";
    /**
     * These four have the same values as s_affinityStrengthStrong and s_affinityStrengthWeak:
     * every strong constant is the string strong and every weak one is weak. A received value
     * therefore cannot show which constant the sender used.
     */
    public static final String s_controllerStrongAffinity  = "strong";
    public static final String s_controllerWeakAffinity    = "weak";
    public static final String s_serviceProviderStrongAffinity = "strong";
    public static final String s_serviceProviderWeakAffinity = "weak";

    /**
     * The login-type key is matched by name with the user and rsa values. The other login keys
     * carry credentials, data, signature, digest and encryption details. The Java name
     * s_loginKerberosTicket has the literal login-krb-ticket.
     */
    public static final String s_loginType                 = "login-type";
    public static final String s_loginTypeUser             = "user";
    public static final String s_loginTypeRsa              = "rsa";
    public static final String s_loginUser                 = "login-user";
    public static final String s_loginPassword             = "login-password";
    public static final String s_loginData                 = "login-data";
    public static final String s_loginSignature            = "login-signature";
    public static final String s_loginDigest               = "login-digest";
    public static final String s_loginEncrypt              = "login-encrypt";
    public static final String s_loginEncryptEncoded       = "login-encrypt-encoded";
    public static final String s_loginKerberosTicket       = "login-krb-ticket";
    /**
     * These are the session keys. The session-action key is matched by name with the register and
     * unregister values that follow.
     */
    public static final String s_sessionId                 = "session-id";
    public static final String s_sessionValid              = "session-valid";
    public static final String s_sessionProperties         = "session-properties";
    public static final String s_sessionList               = "session-list";
    public static final String s_sessionTicket             = "session-ticket";
    public static final String s_sessionAction             = "session-action";
    public static final String s_sessionActionRegister     = "register";
    public static final String s_sessionActionUnregister   = "unregister";
    /**
     * These are the role, authorization and key-resolution keys. The resolve-type key is matched
     * by name with the application value.
     */
    public static final String s_roleList                  = "role-list";
    public static final String s_roleMap                   = "role-map";
    public static final String s_authorizationProperties   = "authorization-properties";
    public static final String s_isAuthorized              = "is-authorized";
    public static final String s_resolveKeyList            = "resolve-key-list";
    public static final String s_resolveType               = "resolve-type";
    public static final String s_resolveTypeApplication    = "application";

    /**
     * These keys name the resource, action, type and audit setting of a policy.
     */
    public static final String s_policyResourceName        = "policy-resource-name";
    public static final String s_policyAction              = "policy-action";
    public static final String s_policyType                = "policy-type";
    public static final String s_policyAudit               = "policy-audit";

    /**
     * The failover keys hold whether failover is enabled, a failure interval, and a count of
     * failures per interval.
     */
    public static final String s_failoverEnabled           = "failover-enabled";
    public static final String s_failoverFailuresInterval  = "failover-failures-interval";
    public static final String s_failoverFailuresPerInterval = "failover-failures-per-interval";

    /**
     * These keys hold a certificate alias and a certificate, and text before and after encryption.
     */
    public static final String s_certAlias                 = "cert-alias";
    public static final String s_cert                      = "cert";
    public static final String s_clearText                 = "clear-text";
    public static final String s_encryptedText             = "encrypted-text";

    /**
     * These keys hold data before and after encryption, separate from the clear-text and
     * encrypted-text pair above.
     */
    public static final String s_unencryptedData           = "unencrypted-data";
    public static final String s_encryptedData             = "encrypted-data";
    
    /**
     * The Java name is just s_command, but its literal is manager-command.
     */
    public static final String s_command = "manager-command";
	   
    /**
     * These are values for the command entry, by their names: upload-keystore and purge-session.
     */
    public static final String s_keystoreCommand = "upload-keystore";
    public static final String s_purgeSessionCommand = "purge-session";

    /**
     * These are the node-type values. The any value is the single character * rather than a
     * node-type- prefixed string, so it never equals either of the two specific type literals.
     */
    public static final String s_nodeTypeManager     = "node-type-manager";
    public static final String s_nodeTypeController  = "node-type-controller";
    public static final String s_nodeTypeAny         = "*";
}
