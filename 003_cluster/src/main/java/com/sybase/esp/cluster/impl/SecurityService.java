/*
 * Handles security for a cluster node: login and logout that create and drop sessions, session and
 * role checks, export of the node's public key, deployment of RSA certificates, encryption and
 * decryption of caller data, and the policy grant, revoke and query RPCs. initialize must run
 * first. It loads a key pair from the configured keystore through KeyStoreService and builds the
 * AsymmetricCipher from that pair. On manager nodes it also sets up CsiService, which creates
 * login contexts, and PolicyService, which makes authorization decisions through
 * PolicyDatabaseManager. RPC methods take a parameter map and return a response map whose
 * "rpc-status" is set to "success" or filled in by Utils.rpcFailure. The reload methods build a
 * fresh service and swap it in only when the new one initializes.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.policy.GrantType;
import com.sybase.esp.cluster.policy.GranteeType;
import com.sybase.esp.cluster.policy.Permission;
import com.sybase.esp.cluster.policy.Privilege;
import com.sybase.esp.cluster.policy.PrivilegeType;
import com.sybase.esp.cluster.policy.RolePermission;
import com.sybase.esp.cluster.policy.UserPermission;
import com.sybase.esp.cluster.security.AuthServiceCallback;
import com.sybase.esp.cluster.security.KerberosCallback;
import com.sybase.esp.cluster.security.RsaCallback;
import com.sybase.esp.system.crypto.AsymmetricCipher;
import com.sybase.esp.system.crypto.CipherException;
import com.sybase.esp.system.nio.charset.StandardCharsets;
import com.sybase.security.SecContext;
import com.sybase.security.SecContextFactory;
import com.sybase.security.SecException;
import com.sybase.security.SecSubject;
import com.sybase.security.core.PasswordUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * The keystore and cipher are created on every node, but m_csiService and m_policyService are
 * created only when the node is a manager.
 */
public class SecurityService {

    /**
     * Set by initialize. Used for configuration, the session store, authorization checks and topic
     * publishing.
     */
    protected Node m_node;

    protected Node getNode() {
        return m_node;
    }

    /**
     * Runs each step in order and, at the first step that fails, logs a fatal message and returns
     * false, so later steps never run. The keystore has to load before the cipher is built,
     * because the cipher is created from the key pair that the keystore step extracts. Manager
     * nodes then set up CSI and then policy, and finally add the configured users to the admin
     * service's user service.
     */
    protected boolean initialize(Node node) {
        m_node = node;

        // A new KeyStoreService is created on every call, so a repeated initialize never reuses
        // keys that were loaded earlier.
        m_keyStoreService = new KeyStoreService();

        /* Load keys. */
        if (!m_keyStoreService.initialize(node)) {
            Message._700127.fatal(LOGGER);
            return false;
        }

        try {
            // The pair comes from the first keystore alias that yielded a private key. The cipher
            // algorithm name is read from the security config.
            m_cryptoService = AsymmetricCipher.getInstance(
                    new KeyPair(m_keyStoreService.m_publicKey, m_keyStoreService.m_privateKey),
                    node.getConfig().m_securityConfig.m_cipherAlgorithm);
        }
        catch (CipherException ce) {
            Message._700224.fatal(LOGGER);
            return false;
        }

        if (m_node.isManager()) {

            m_csiService = new CsiService();

            /* Initialize CSI. */
            if (!m_csiService.initialize(node)) {
                Message._700128.fatal(LOGGER);
                return false;
            }

            m_policyService = new PolicyService();

            /* Initialize policy service. */
            if (!m_policyService.initialize(node)) {
                Message._700129.fatal(LOGGER);
                return false;
            }

            // Adding users is the last manager step; if it fails, the node reports that
            // initialization failed even though CSI and policy are already set up.
            if (!node.getConfig().m_securityConfig.addUsers(node.getAdminService().getUserService())) {
                Message._700202.fatal(LOGGER);
                return false;
            }
        }

        return true;
    }

    /**
     * The flag is an outer field that PolicyService.initialize writes. PolicyService.deinitialize
     * checks it again and clears it after shutting the manager down, so a second call does
     * nothing.
     */
    protected void deinitialize() {
        if (m_policyServiceInitialized) {
            m_policyService.deinitialize();
        }
    }

    /** Logs the start of the security service. */
    protected void start() throws Exception {
        Message._700130.info(LOGGER);
        Message._700131.info(LOGGER);
    }

    /**
     * A null id returns null without touching the session store. Otherwise the node's session
     * table decides, and each outcome is logged at debug or trace level.
     */
    protected CacheInfoSession getSession(String sessionId) {
        if (sessionId == null) {
            Message._700132.debug(LOGGER);
            return null;
        }

        CacheInfoSession session = m_node.getSession(sessionId);

        if (session != null) {
            Message._700133.trace(LOGGER);
            return session;
        }

        Message._700134.trace(LOGGER);
        return null;
    }

    protected boolean isValidSession(String sessionId) {
        if (getSession(sessionId) == null) {
            return false;
        }

        return true;
    }

    protected boolean isValidSession(String sessionId, String requestorId) {
        return isValidSession(sessionId);
    }

    /**
     * The checks run in order, and each flag defaults to false when its key is absent. Flags can
     * be combined. For example, setting both "session-must-be-application" and
     * "session-must-be-node" always gives false, because a session's type cannot be both 1 and 2.
     */
    protected boolean isValidSession(Map<String, Object> parms) {
        if (parms == null) {
            return false;
        }

        CacheInfoSession session = getSession((String) parms.get("session-id"));

        if (session == null) {
            return false;
        }

        /* Check if the caller has permission to access this session. */
        if (Utils.getBooleanValue(parms, "session-must-be-privileged", false) == true) {
            if (session.isPrivileged() == false) {
                return false;
            }
        }

        if (Utils.getBooleanValue(parms, "session-must-be-application", false) == true) {
            if (session.getType() != SESSION_TYPE_APPLICATION) {
                return false;
            }
        }

        if (Utils.getBooleanValue(parms, "session-must-be-node", false) == true) {
            if (session.getType() != SESSION_TYPE_NODE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Credentials may arrive encrypted. They are decoded and written back into parms in clear
     * text, so the callback handler that CSI login uses later reads plain values. The fixed system
     * user name is checked first against a stored encoded password. Every other user goes through
     * CSI login, and the session user becomes the name of the authenticated subject.
     */
    protected Map<String, Object> rpcClusterLogin(Map<String, Object> parms) {
        Map<String, Object> response = new HashMap<String, Object>();

        CacheInfoSession session = new CacheInfoSession();

        String user = null;

        try {
            // "login-encrypt-encoded" means the encrypted bytes are already Base64 text; without
            // it, getActualValue Base64-encodes them before decrypting.
            boolean encryptedLogin = Utils.getBooleanValue(parms, "login-encrypt", Boolean.FALSE);
            boolean encodedLogin = Utils.getBooleanValue(parms, "login-encrypt-encoded", Boolean.FALSE);

            /* Decrypt the user and password if requested. */
            user = getActualValue(parms.get("login-user"), encryptedLogin, encodedLogin);
            // This changes the caller's map: the decrypted user name replaces the encrypted bytes
            // under the same key.
            if (user != null) {
                parms.put("login-user", user);
            }

            String clearTextPassword = getActualValue(parms.get("login-password"), encryptedLogin, encodedLogin);
            if (clearTextPassword != null) {
                parms.put("login-password", clearTextPassword);
            }

            // The shortcut needs an exact, case-sensitive match on the user name (compareTo
            // returns 0) and a password that PasswordUtils matches against the encoded password in
            // m_hazelcastConfig. Such a session is marked with setSystemUser and gets no CSI
            // security context.
            if (user != null
                    && clearTextPassword != null
                    && user.compareTo("espsysusr") == 0
                    && PasswordUtils.checkPassword(clearTextPassword.toCharArray(),
                            getNode().getConfig().m_hazelcastConfig.m_encodedPassword)) {
                session.setSystemUser(user);
                session.setToken((String) parms.get("session-token"));

                String sessionId = m_node.putSession(session);

                response.put("rpc-status", "success");
                response.put("session-id", sessionId);

                Message._701001.warn(Loggers.SECURITY_AUDIT_LOGGER, user);

                return response;
            }

            // On success the CSI login has stored the security context in this session. Any
            // exception in this block, including a decryption failure in getActualValue, produces
            // the _710011 failure instead.
            if (m_csiService.login(parms, session) == false) {
                return Utils.rpcFailure(response, Message._710012);
            }
        }
        catch (Exception e) {
            return Utils.rpcFailure(response, Message._710011);
        }

        String mappedUser = null;
        try {
            // The session's user is the subject name from the security context that the factory
            // produced, which can differ from the login name that was supplied.
            mappedUser = session.getSecContext(m_csiService.m_factory).getSubject().getName();
        }
        catch (com.sybase.security.SecException se) {
            /* TODO: Is this really ok? */
            mappedUser = user;
        }

        session.setUser(mappedUser);
        // Both login paths store the caller's "session-token" on the session before it is
        // published.
        session.setToken((String) parms.get("session-token"));

        // putSession returns the id that the client must send as "session-id" in later calls.
        String sessionId = m_node.putSession(session);

        response.put("rpc-status", "success");
        response.put("session-id", sessionId);

        // Both login paths write an audit entry at warn level naming the user who logged in.
        Message._701001.warn(Loggers.SECURITY_AUDIT_LOGGER, mappedUser);

        return response;
    }

    /**
     * A missing or unknown session id still returns success, so logging out twice gives the same
     * response. Only an actual removal writes an audit entry with that session's user.
     */
    protected Map<String, Object> rpcClusterLogout(Map<String, Object> parms) {
        Map<String, Object> response = new TreeMap<String, Object>();

        String sessionId = (String) parms.get("session-id");

        CacheInfoSession session = m_node.getSession(sessionId);

        if (session == null) {
            response.put("rpc-status", "success");
            return response;
        }

        m_node.removeSession(session.getId(), true);

        response.put("rpc-status", "success");

        Message._701002.warn(Loggers.SECURITY_AUDIT_LOGGER, session.getUser());

        return response;
    }

    /**
     * CsiService.checkRoles returns null when "role-list" is missing or empty, which maps to
     * _710141. Any exception it throws, for example a SecException from the security context, maps
     * to _710142.
     */
    protected Map<String, Object> rpcCheckRoles(Map<String, Object> parms) {
        Map<String, Object> response = new TreeMap<String, Object>();

        try {
            Map<String, String> roleMap = m_csiService.checkRoles(parms);

            if (roleMap == null) {
                return Utils.rpcFailure(response, Message._710141);
            }

            response.put("role-map", roleMap);
            response.put("rpc-status", "success");

            return response;
        }
        catch (Exception e) {
            return Utils.rpcFailure(response, Message._710142);
        }
    }

    /**
     * A null map is denied here. Otherwise PolicyService reads the session id and the "policy-*"
     * keys from the map.
     */
    protected boolean isAuthorized(Map<String, Object> parms) {
        if (parms == null) {
            return false;
        }

        return m_policyService.isAuthorized(parms);

    }

    /**
     * Positionally, the third argument reaches the policy check as both the privilege type and the
     * resource type, and the fourth as the resource. For example, (id, admin, system, "rsa")
     * checks privilege type system on the resource "rsa".
     */
    protected boolean isAuthorized(String sessionId, String privilege, String resource, String objectType, boolean audit) {
        return m_policyService.isAuthorized(sessionId, privilege, resource, objectType, audit);
    }

    protected boolean isAuthorized(CacheInfoSession session, String privilege, String resource, String objectType, boolean audit) {
        return m_policyService.isAuthorized(session, privilege, resource, objectType, audit);
    }

    /**
     * The cipher's public-key bytes are nested under "cert" in an inner map, the same nesting that
     * rpcDeployRsaPublicKey reads.
     */
    protected Map<String, Object> rpcGetPublicKey(Map<String, Object> parms) {
        Map<String, Object> response = new TreeMap<String, Object>();

        try {
            byte[] cert = m_cryptoService.getPublicKey();

            response.put("rpc-status", "success");
            Map<String, Object> certData = new HashMap<String, Object>();
            certData.put("cert", cert);
            response.put("cert", certData);
        }
        catch (Exception e) {
            return Utils.rpcFailure(response, Message._705012, e);
        }

        return response;
    }

    /** @throws RpcAuthException */
    protected Map<String, Object> rpcDeployRsaPublicKey(Map<String, Object> parms) throws RpcAuthException {

        String sessionId = (String) parms.get("session-id");
        m_node.checkAuthorization(sessionId, Privilege.Admin.getText(), PrivilegeType.System.getText(), "rsa", false);

        Map<String, Object> response = new TreeMap<String, Object>();

        String name = (String) parms.get("cert-alias");
        byte[] cert = null;

        try {
            // A missing "cert" map or a wrong value type raises NullPointerException or
            // ClassCastException; either is reported as _705013.
            Map<String, Object> certData = (Map<String, Object>) parms.get("cert");
            cert = (byte[]) certData.get("cert");
        }
        catch (Exception e) {
            return Utils.rpcFailure(response, Message._705013, e);
        }

        try {
            // deployRsaPublicKey either returns true or throws. Its own SecurityMessageException,
            // such as a duplicate alias, has its message, code and cause copied into the response
            // without change.
            if (m_keyStoreService.deployRsaPublicKey(name, cert) == false) {
                return Utils.rpcFailure(response, Message._710015);
            }
        }
        catch (SecurityMessageException sme) {
            response.put("rpc-status", "failure");
            response.put("rpc-failure", sme.getMessage());
            response.put("rpc-failure-code", sme.getCode());

            if (sme.getCause() != null) {
                response.put("rpc-exception", Utils.getStackTrace(sme.getCause()));
            }

            return response;
        }
        catch (Exception e) {
            return Utils.rpcFailure(response, Message._705014, e);
        }

        response.put("rpc-status", "success");

        Map<String, Object> mgrParms = new HashMap<String, Object>();
        mgrParms.put("manager-command", "upload-keystore");
        // This is published only after the keystore file has been rewritten. It asks managers on
        // the topic to run "upload-keystore"; this node's cipher keeps its current key pair.
        m_node.publishToTopic(mgrParms);

        return response;
    }

    /**
     * This decrypts with the cipher service from the security config, not with the node key pair
     * that m_cryptoService uses. Its exception code is copied into "rpc-failure-code".
     */
    protected Map<String, Object> rpcDecrypt(Map<String, Object> parms) {
        Map<String, Object> response = new TreeMap<String, Object>();

        try {
            byte[] data = m_node.getConfig().m_securityConfig.m_cipherService.decrypt((byte[]) parms
                    .get("encrypted-data"));

            response.put("unencrypted-data", data);
            response.put("rpc-status", "success");

            return response;
        }
        catch (CipherService.CipherServiceException e) {
            response.put("rpc-status", "failure");
            response.put("rpc-failure", e.getMessage());
            response.put("rpc-failure-code", e.getCode());

            if (e.getCause() != null) {
                response.put("rpc-exception", Utils.getStackTrace(e.getCause()));
            }

            return response;
        }
        catch (Exception e) {
            return Utils.rpcFailure(response, Message._705015, e);
        }
    }

    /**
     * The input must be a byte array under "encrypted-text". Any other value type raises
     * ClassCastException and is reported as _705015, while a cipher error is reported as _705021
     * with the cipher's cause.
     */
    protected Map<String, Object> rpcDecryptText(Map<String, Object> parms) {
        Map<String, Object> response = new TreeMap<String, Object>();

        try {
            byte[] data = m_cryptoService.decrypt((byte[]) parms.get("encrypted-text"));

            response.put("clear-text", data);
            response.put("rpc-status", "success");

            return response;
        }
        catch (CipherException e) {
            return Utils.rpcFailure(response, Message._705021, e.getCause());
        }
        catch (Exception e) {
            return Utils.rpcFailure(response, Message._705015, e);
        }
    }

    /**
     * The status starts as failure, so every path that does not reach an encrypt call leaves it
     * that way. Strings are UTF-8 encoded before encryption; byte arrays are encrypted as they
     * are.
     */
    protected Map<String, Object> rpcEncryptText(Map<String, Object> parms) {
        Map<String, Object> response = new TreeMap<String, Object>();
        response.put("rpc-status", "failure");

        try {

            Object clearText = parms.get("clear-text");

            if (clearText instanceof byte[])
            {
                response.put("encrypted-text",
                        m_cryptoService.encrypt((byte[]) clearText));
                response.put("rpc-status", "success");
            }
            else if (clearText instanceof String)
            {
                response.put("encrypted-text",
                        m_cryptoService.encrypt(((String) clearText).getBytes(StandardCharsets.UTF_8)));
                response.put("rpc-status", "success");
            }
            else {
                // Reached when "clear-text" is missing or is neither a byte array nor a String.
                // The return value of rpcFailure is discarded, so the response sent is this
                // method's own map.
                Utils.rpcFailure(response, Message._710140);
            }
        }
        catch (CipherException e) {
            Utils.rpcFailure(response, Message._705022, e.getCause());
            return response;
        }
        catch (Exception e) {
            Utils.rpcFailure(response, Message._705016, e);
        }

        return response;
    }

    /**
     * These public entry points read m_policyService on every call, so a policy reload takes
     * effect for the next request.
     */
    public Map<String, Object> rpcClusterGrantPolicy(Map<String, Object> parms) {
        return m_policyService.rpcGrantPolicy(parms);
    }

    public Map<String, Object> rpcClusterRevokePolicy(Map<String, Object> parms) {
        return m_policyService.rpcRevokePolicy(parms);
    }

    public Map<String, Object> rpcClusterGetPolicies(Map<String, Object> parms) {
        return m_policyService.rpcGetPolicies(parms);
    }

    public Map<String, Object> rpcClusterAddRole(Map<String, Object> parms) {
        return m_policyService.rpcAddRole(parms);
    }

    public Map<String, Object> rpcClusterRemoveRole(Map<String, Object> parms) {
        return m_policyService.rpcRemoveRole(parms);
    }

    public Map<String, Object> rpcClusterGetRoles(Map<String, Object> parms) {
        return m_policyService.rpcGetRoles(parms);
    }

    public Map<String, Object> rpcClusterGetUsers(Map<String, Object> parms) {
        return m_policyService.rpcGetUsers(parms);
    }

    /**
     * Synchronized on this service, so two reloads cannot interleave. The new PolicyService is
     * fully initialized before it replaces the current one. Its initialize also rewrites the
     * shared m_policyServiceInitialized flag.
     */
    protected synchronized Map<String, Object> rpcReloadPolicy(Map<String, Object> parms) {
        Map<String, Object> response = new TreeMap<String, Object>();

        response.put("rpc-status", "failure");

        PolicyService newPolicy = new PolicyService();

        if (newPolicy.initialize(m_node)) {
            m_policyService = newPolicy;
            response.put("rpc-status", "success");
            return response;
        }

        return Utils.rpcFailure(response, Message._710017);
    }

    /**
     * Only the keystore service is replaced, so RSA logins and later certificate deployments use
     * the reloaded store. m_cryptoService still holds the key pair from the first initialize. A
     * failed load or an exception is logged as a warning, and the old service stays.
     */
    protected void reloadKeystore(Map<String, Object> parms) {
        try {
            KeyStoreService newKeyStoreService = new KeyStoreService();

            if (newKeyStoreService.initialize(m_node)) {
                m_keyStoreService = newKeyStoreService;
            }
            else {
                Message._700230.warn(LOGGER);
            }
        }
        catch (Exception e) {
            Message._700135.warn(LOGGER, e);
        }
    }

    /**
     * Converts a login parameter to text. Unencrypted values pass through: a String is returned as
     * it is, a byte array is decoded as UTF-8, and anything else gives null. An encrypted value
     * must be a byte array, otherwise the result is null. For example, raw ciphertext bytes with
     * isBase64 false are Base64-encoded, decrypted, and the clear bytes are decoded as UTF-8.
     */
    private String getActualValue(Object value, boolean isEncrypted, boolean isBase64) throws Exception {
        if (value == null) {
            return null;
        }

        byte[] wrappedValue;
        if (isEncrypted) {
            if (!(value instanceof byte[])) {
                return null;
            }
            else {
                wrappedValue = (byte[]) value;

                if (!isBase64) {
                    // The false argument turns off chunking, so the Base64 text has no line
                    // breaks. The cipher's decrypt therefore receives Base64 text whether or not
                    // the caller encoded it.
                    wrappedValue = Base64.encodeBase64((byte[]) wrappedValue, false);
                }

                value = m_cryptoService.decrypt(wrappedValue);
            }
        }

        if (value instanceof String) {
            return (String) value;
        }
        else if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }

        return null;
    }

    private CsiService m_csiService;
    private KeyStoreService m_keyStoreService;
    private PolicyService m_policyService;
    /**
     * Shared with the inner PolicyService: its initialize sets this flag, and both deinitialize
     * methods read it.
     */
    private boolean m_policyServiceInitialized = false;

    private AsymmetricCipher m_cryptoService;

    /**
     * Also used by the inner CsiService, KeyStoreService and PolicyService classes.
     */
    private static Logger LOGGER = Logger.getLogger(SecurityService.class);

    /**
     * Compared with CacheInfoSession.getType() in isValidSession; checkRoles treats type 0
     * separately.
     */
    private static final int SESSION_TYPE_APPLICATION = 1;
    private static final int SESSION_TYPE_NODE = 2;

    /**
     * Holds the SecContextFactory configured from the security config; logins and role lookups
     * create or read contexts through it.
     */
    private class CsiService {

        private SecContextFactory m_factory;

        /**
         * With no security configuration it returns false without logging, and the outer
         * initialize logs the failure. Errors while creating or configuring the factory are logged
         * as fatal.
         */
        public boolean initialize(Node node) {
            if (node.getConfig().m_securityConfig.m_secConfiguration == null) {
                return false;
            }

            try {
                m_factory = SecContextFactory.newInstance();
                m_factory.setConfiguration(node.getConfig().m_securityConfig.m_secConfiguration);
            }
            catch (Exception e) {
                Message._700118.fatal(LOGGER, e);
                return false;
            }

            return true;
        }

        public boolean login(Map<String, Object> parms) throws SecurityMessageException {
            return login(parms, null);
        }

        /**
         * Creating the context runs the login callbacks through LoginCallbackHandler. An
         * unauthenticated subject, or any exception, returns false, and the exception is logged
         * only at debug level.
         */
        public boolean login(Map<String, Object> parms, CacheInfoSession session) throws SecurityMessageException {

            try {
                // The handler reads the clear-text user and password that rpcClusterLogin wrote
                // back into parms.
                SecContext ctx = m_factory.newContext(new LoginCallbackHandler(parms));

                if (ctx.getSubject().isAuthenticated() == false) {
                    return false;
                }

                if (session != null) {
                    // The context is stored only after authentication succeeds. rpcClusterLogin
                    // later reads it back with the same factory to get the subject name.
                    session.setSecContext(ctx, m_factory);
                }

                Message._700119.debug(LOGGER);
            }
            catch (Exception e) {
                Message._700120.debug(LOGGER, e);
                return false;
            }

            return true;
        }

        /**
         * "role-list" must be an Object array of Strings, and a missing or empty list returns
         * null. The session is looked up from "session-id" in the same map.
         */
        public Map<String, String> checkRoles(Map<String, Object> parms) throws SecException {

            Object[] inputRoles = (Object[]) parms.get("role-list");

            if (inputRoles == null || inputRoles.length == 0) {
                return null;
            }

            String sessionId = (String) parms.get("session-id");

            CacheInfoSession session = m_node.getSession(sessionId);

            SecSubject subject = null;
            // Only a type 0 session has its security context consulted, so roles are checked only
            // for that type.
            if (session.getType() == 0) {
                subject = session.getSecContext(m_factory).getSubject();
            }

            Map<String, String> roleMap = new HashMap<String, String>();

            // A user's roles come from its security context; other session types hold every role.
            for (Object role : inputRoles) {
                // For example, role-list ["a", "b"] on a type 2 session gives {a: "true", b:
                // "true"}. The values are the strings "true" or "false", and a role listed twice
                // becomes one entry.
                roleMap.put((String) role, String.valueOf(subject == null || subject.checkRole((String) role)));
            }

            return roleMap;
        }

        /**
         * Supplies login values from the RPC parameter map to whichever callbacks the security
         * framework asks for.
         */
        public class LoginCallbackHandler implements CallbackHandler {

            private Map<String, Object> m_map;

            public LoginCallbackHandler(Map<String, Object> map) {
                m_map = map;
            }

            @Override
            public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {

                // Callbacks are filled in the order they are given. The first unsupported callback
                // aborts the login with UnsupportedCallbackException, and CsiService.login turns
                // that into false.
                for (int i = 0; i < callbacks.length; i++) {
                    if (callbacks[i] instanceof NameCallback) {
                        ((NameCallback) callbacks[i]).setName((String) m_map.get("login-user"));

                    }
                    else if (callbacks[i] instanceof PasswordCallback) {
                        // The password is set only from a String. A value of another type leaves
                        // the PasswordCallback empty.
                        Object o = m_map.get("login-password");
                        if (o != null && o instanceof String) {

                            ((PasswordCallback) callbacks[i]).setPassword(((String) o).toCharArray());

                        }
                    }
                    else if (callbacks[i] instanceof RsaCallback) {
                        ((RsaCallback) callbacks[i]).setAlias((String) m_map
                                .get("login-user"));
                        ((RsaCallback) callbacks[i]).setData((byte[]) m_map.get("login-data"));
                        ((RsaCallback) callbacks[i]).setSignature((byte[]) m_map
                                .get("login-signature"));
                        ((RsaCallback) callbacks[i]).setDigest((byte[]) m_map.get("login-digest"));

                        // The verifying key is the public key of the keystore certificate whose
                        // alias equals the login user, so an RSA login needs that user's
                        // certificate deployed first. A missing alias gives a null certificate,
                        // and the resulting exception is wrapped in an IOException.
                        try {
                            ((RsaCallback) callbacks[i]).setPublicKey(m_keyStoreService.m_keyStore.getCertificate(
                                    (String) m_map.get("login-user")).getPublicKey());
                        }
                        catch (Exception e) {
                            throw new IOException(e);
                        }

                    }
                    else if (callbacks[i] instanceof KerberosCallback) {
                        ((KerberosCallback) callbacks[i]).setTicket((byte[]) m_map
                                .get("login-krb-ticket"));
                    }
                    else if (callbacks[i] instanceof AuthServiceCallback) {
                        ((AuthServiceCallback) callbacks[i]).setAuthService(getNode().getAdminService()
                                .getAuthService());
                    }
                    else {
                        throw new UnsupportedCallbackException(callbacks[i]);
                    }
                }
            }
        }

    }

    /**
     * Loads the configured keystore file and keeps the first private key found, along with its
     * certificate's public key. It also stores trusted certificates that are deployed later.
     */
    private class KeyStoreService {

        private KeyStore m_keyStore;

        private PrivateKey m_privateKey;
        private PublicKey m_publicKey;

        /**
         * A missing or empty keystore type or file name returns false without logging; the outer
         * initialize logs the failure.
         */
        public boolean initialize(Node node) {
            String keyStoreType = node.getConfig().m_securityConfig.m_keyStoreType;
            String keyStoreName = node.getConfig().m_securityConfig.m_keyStoreFile;

            if (keyStoreType == null || keyStoreType.isEmpty()) {
                return false;
            }

            if (keyStoreName == null || keyStoreName.isEmpty()) {
                return false;
            }

            FileInputStream f = null;
            try {
                f = new FileInputStream(keyStoreName);
                m_keyStore = KeyStore.getInstance(keyStoreType);
                // The keystore password opens the file. Keys are read with the key password, or
                // with the keystore password when no key password is configured.
                m_keyStore.load(f, node.getConfig().m_securityConfig.m_keyStorePassword);

                char[] keyPassword = node.getConfig().m_securityConfig.m_keyPassword;

                if (keyPassword == null) {
                    keyPassword = node.getConfig().m_securityConfig.m_keyStorePassword;
                }

                // Aliases are tried in enumeration order until one yields a private key. For
                // example, with a trusted-certificate alias first and a key entry second, the
                // first getKey returns null and the loop moves on to the key entry.
                for (Enumeration<String> enumeration = m_keyStore.aliases(); enumeration.hasMoreElements();)
                {
                    String alias = enumeration.nextElement();

                    try {
                        m_privateKey = (PrivateKey) m_keyStore.getKey(alias, keyPassword);
                    }
                    catch (Exception e) {
                        // Do nothing, just move along to the next certificate; an error
                        // is reported later if no key is found.
                    }

                    if (m_privateKey != null) {
                        // The public key comes from the certificate of the same alias as the
                        // private key, so the two form a matching pair.
                        m_publicKey = m_keyStore.getCertificate(alias).getPublicKey();
                        break;
                    }
                }

                if (m_privateKey == null) {
                    Message._700505.error(LOGGER);
                    return false;
                }

                if (m_publicKey == null) {
                    Message._700506.error(LOGGER);
                    return false;
                }

                return true;
            }
            catch (Exception e) {
                Message._700122.error(LOGGER, e);
                // Any failure clears the keystore reference, so this instance never keeps a
                // half-loaded store.
                m_keyStore = null;
                return false;
            }
            finally {
                // The input file is closed on every path, and an error while closing is ignored.
                if (f != null) {
                    try {
                        f.close();
                    }
                    catch (IOException ioe) {
                    }
                }
            }
        }

        /**
         * Rejects an alias that already exists. Otherwise it parses the bytes as an X.509
         * certificate, adds it as a trusted-certificate entry and rewrites the whole keystore file
         * with the keystore password. It returns true or throws a SecurityMessageException
         * carrying a code.
         */
        public boolean deployRsaPublicKey(String name, byte[] encodedStream) throws SecurityMessageException {
            try {
                if (m_keyStore.containsAlias(name)) {
                    throw new SecurityMessageException(Message._710008.getMessage(), Message._710008.getCode());
                }

                FileOutputStream f = null;

                try {
                    ByteArrayInputStream inStream = new ByteArrayInputStream(encodedStream);

                    CertificateFactory cf;
                    cf = CertificateFactory.getInstance("X.509");

                    X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);

                    KeyStore.TrustedCertificateEntry trustedCertEntry = new KeyStore.TrustedCertificateEntry(cert);

                    // The entry is added to the in-memory store before the file is written, so a
                    // failure while writing leaves the entry in memory only.
                    m_keyStore.setEntry(name, trustedCertEntry, null);

                    String keyStoreName = m_node.getConfig().m_securityConfig.m_keyStoreFile;

                    // FileOutputStream truncates the configured file, and store then writes every
                    // entry, old and new.
                    f = new FileOutputStream(keyStoreName);
                    m_keyStore.store(f,
                            m_node.getConfig().m_securityConfig.m_keyStorePassword);

                    Message._700123.info(LOGGER, name);
                }
                finally {
                    if (f != null) {
                        try {
                            f.close();
                        }
                        catch (Exception e) {
                            // Do nothing, nothing to do with the keystore.
                        }
                    }
                }
            }
            catch (SecurityMessageException sme) {
                // Rethrown as it is, so the duplicate-alias code is not replaced by the generic
                // _705020 wrapping below.
                throw sme;
            }
            catch (Exception e) {
                throw new SecurityMessageException(Message._705020.getMessage(), Message._705020.getCode(), e);
            }

            return true;
        }

    }

    /**
     * Carries a numeric code alongside the message; the RPC handlers copy the code into
     * "rpc-failure-code".
     */
    private class SecurityMessageException extends Exception {
        private static final long serialVersionUID = 1L;

        int m_code;

        public SecurityMessageException(String message, int code) {
            super(message);

            m_code = code;
        }

        public SecurityMessageException(String message, int code, Throwable cause) {
            super(message, cause);

            m_code = code;
        }

        public int getCode() {
            return m_code;
        }
    }

    /**
     * Makes authorization decisions and handles policy administration through
     * PolicyDatabaseManager. When policy management is disabled, every check for an existing
     * session passes and every management RPC returns a failure.
     */
    private class PolicyService {

        private PolicyDatabaseManager m_policyManager;
        private boolean m_policyManagementEnabled = false;

        /**
         * Returns true in both branches. When policy is disabled in the config, or no database
         * connection factory exists, management stays disabled and no manager is created.
         */
        public boolean initialize(Node node) {
            Message._700124.info(LOGGER);

            m_policyServiceInitialized = false;

            if (!node.getConfig().m_securityConfig.m_policyEnabled
                    || node.getConfig().m_databaseConnectionFactory == null) {
                return true;
            }

            m_policyManager = new PolicyDatabaseManager(3,
                    node.getConfig().m_databaseConnectionFactory);

            m_policyServiceInitialized = true;
            m_policyManagementEnabled = true;

            return true;
        }

        /**
         * The manager is shut down at most once: the shared flag is cleared only when a manager
         * exists to shut down.
         */
        public synchronized void deinitialize() {
            if (m_policyServiceInitialized) {
                if (m_policyManager != null) {
                    m_policyManager.shutdown();
                    m_policyServiceInitialized = false;
                }
            }
        }

        /**
         * Reads the session id, privilege, privilege type, resource and resource type from the
         * map; audit defaults to false.
         */
        public boolean isAuthorized(Map<String, Object> parms) {
            boolean audit = Utils.getBooleanValue(parms, "policy-audit", Boolean.FALSE);
            return isAuthorized((String) parms.get("session-id"),
                    Utils.getStringValue(parms, "policy-privilege"),
                    Utils.getStringValue(parms, "policy-privilege-type"),
                    Utils.getStringValue(parms, "policy-resource"),
                    Utils.getStringValue(parms, "policy-resource-type"), audit);
        }

        /**
         * An unknown session id resolves to a null session, which the six-argument check denies.
         */
        public boolean isAuthorized(String sessionId, String privilege, String resource, String objectType,
                boolean audit) {
            return isAuthorized(m_node.getSession(sessionId), privilege, resource, objectType, audit);
        }

        public boolean isAuthorized(String sessionId, String privilege,
                String privilegeType, String resource, String resourceType, boolean audit) {
            return isAuthorized(m_node.getSession(sessionId), privilege, privilegeType, resource, resourceType, audit);
        }

        public boolean isAuthorized(CacheInfoSession session, String privilege, String resource, String objectType,
                boolean audit) {
            // The third parameter is passed both as the privilege type and as the resource type,
            // and the fourth as the resource.
            return isAuthorized(session, privilege, resource, objectType, resource, audit);
        }

        /**
         * A null session is always denied. A null resource type is replaced by the privilege type.
         * With management disabled, any existing session is allowed. Otherwise a PolicyException
         * counts as a denial. For example, privilege type "system" with a null resource type
         * queries hasPermission with "system" for both.
         */
        public boolean isAuthorized(CacheInfoSession session, String privilege, String privilegeType, String resource, String resourceType, boolean audit) {
            if (session == null) {
                return false;
            }

            boolean result = false;
            String objectTypeStr = resourceType;
            if (objectTypeStr == null) {
                objectTypeStr = privilegeType;
            }

            if (!m_policyManagementEnabled) {
                result = true;
            }
            else {
                try {
                    result = m_policyManager.hasPermission(session, privilege, privilegeType ,resource, objectTypeStr, audit);
                }
                catch (PolicyException pe) {
                    result = false;
                }
            }

            return result;
        }

        /**
         * Checks run in this order: policy management enabled, session found, grantee type known,
         * grant type known. Each failure returns its own message before any database call.
         */
        public Map<String, Object> rpcGrantPolicy(Map<String, Object> parms) {
            if (!m_policyManagementEnabled) {
                return Utils.rpcFailure(Message._710175);
            }

            String sessionId = (String) parms.get("session-id");
            CacheInfoSession session = m_node.getSession(sessionId);

            if (session == null) {
                return Utils.rpcFailure(Message._710176);
            }

            Map<String, Object> response = new TreeMap<String, Object>();

            GrantType grantType = GrantType.fromText(Utils.getStringValue(parms, "policy-grant-type", true));
            String grantee = Utils.getStringValue(parms, "policy-grantee", true);

            GranteeType granteeType = GranteeType.fromText(Utils.getStringValue(parms, "policy-grantee-type",
                    true));

            if (granteeType == null) {
                return Utils.rpcFailure(Message._710177);
            }

            if (grantType == null) {
                return Utils.rpcFailure(Message._710178);
            }

            try {
                // A permission grant builds a Permission from the four "policy-*" keys. Only user
                // grantees can carry a grant option.
                if (grantType == GrantType.PERMISSION) {

                    Permission permission = new Permission();
                    permission.setPrivilege(Utils.getStringValue(parms, "policy-privilege", true));
                    permission.setPrivilegeType(Utils.getStringValue(parms, "policy-privilege-type", true));
                    permission.setResource(Utils.getStringValue(parms, "policy-resource", true));
                    permission.setResourceType(Utils.getStringValue(parms, "policy-resource-type", true));

                    if (granteeType == GranteeType.USER) {
                        boolean grantOption = Utils.getBooleanValue(parms, "policy-grant-option",
                                Boolean.FALSE);

                        m_policyManager.grantPermissionToUser(session, permission, grantee, grantOption);
                    }
                    else if (granteeType == GranteeType.ROLE) {
                        m_policyManager.grantPermissionToRole(session, permission, grantee);
                    }
                    else {
                        return Utils.rpcFailure(Message._710179, granteeType.getText());
                    }
                }
                else if (grantType == GrantType.ROLE) {
                    if (!granteeType.equals(GranteeType.USER)) {
                        return Utils.rpcFailure(Message._710180, granteeType.getText());
                    }

                    String role = Utils.getStringValue(parms, "policy-grant-role", true);
                    boolean grantOption = Utils.getBooleanValue(parms, "policy-grant-option",
                            Boolean.FALSE);

                    m_policyManager.grantRoleToUser(session, role, grantee, grantOption);
                }
                else {
                    return Utils.rpcFailure(Message._710181, grantType.getText());
                }
            }
            catch (PolicyException e) {
                if (e.hasCode()) {
                    if (e.getCause() != null) {
                        return Utils.rpcFailure(Message._705032, e.getCause(), e.getMessage(),
                                Integer.toString(e.getCode()));
                    }
                    else {
                        return Utils
                                .rpcFailure(Message._710201, e.getMessage(), Integer.toString(e.getCode()));
                    }
                }
                else {
                    return Utils.rpcFailure(Message._705033, e.getCause());
                }
            }

            response.put("rpc-status", "success");

            return response;
        }

        /**
         * Follows the same validation order as rpcGrantPolicy, but a revoke carries no grant
         * option. A non-permission grant type must be ROLE, and a role can only be revoked from a
         * user.
         */
        public Map<String, Object> rpcRevokePolicy(Map<String, Object> parms) {
            if (!m_policyManagementEnabled) {
                return Utils.rpcFailure(Message._710182);
            }

            String sessionId = (String) parms.get("session-id");
            CacheInfoSession session = m_node.getSession(sessionId);

            if (session == null) {
                return Utils.rpcFailure(Message._710183);
            }

            Map<String, Object> response = new TreeMap<String, Object>();

            GrantType grantType = GrantType.fromText(Utils.getStringValue(parms, "policy-grant-type", true));
            String grantee = Utils.getStringValue(parms, "policy-grantee", true);

            GranteeType granteeType = GranteeType.fromText(Utils.getStringValue(parms, "policy-grantee-type",
                    true));

            if (granteeType == null) {
                return Utils.rpcFailure(Message._710184);
            }

            if (grantType == null) {
                return Utils.rpcFailure(Message._710185);
            }

            try {
                if (grantType == GrantType.PERMISSION) {

                    Permission permission = new Permission();
                    permission.setPrivilege(Utils.getStringValue(parms, "policy-privilege", true));
                    permission.setPrivilegeType(Utils.getStringValue(parms, "policy-privilege-type", true));
                    permission.setResource(Utils.getStringValue(parms, "policy-resource", true));
                    permission.setResourceType(Utils.getStringValue(parms, "policy-resource-type", true));

                    if (granteeType == GranteeType.USER) {
                        m_policyManager.revokePermissionFromUser(session, permission, grantee);
                    }
                    else if (granteeType == GranteeType.ROLE) {
                        m_policyManager.revokePermissionFromRole(session, permission, grantee);
                    }
                    else {
                        return Utils.rpcFailure(Message._710186, granteeType.getText());
                    }
                }
                else {
                    if (!grantType.equals(GrantType.ROLE)) {
                        return Utils.rpcFailure(Message._710188, grantType.getText());
                    }

                    if (granteeType != GranteeType.USER) {
                        return Utils.rpcFailure(Message._710187, granteeType.getText());
                    }

                    String role = Utils.getStringValue(parms, "policy-grant-role", true);

                    m_policyManager.revokeRoleFromUser(session, role, grantee);
                }
            }
            catch (PolicyException e) {
                if (e.hasCode()) {
                    if (e.getCause() != null) {
                        return Utils.rpcFailure(Message._705034, e.getCause(), e.getMessage(),
                                Integer.toString(e.getCode()));
                    }
                    else {
                        return Utils
                                .rpcFailure(Message._710202, e.getMessage(), Integer.toString(e.getCode()));
                    }
                }
                else {
                    return Utils.rpcFailure(Message._705035, e.getCause());
                }
            }

            response.put("rpc-status", "success");

            return response;
        }

        /**
         * Each grant becomes a sorted map containing only its non-null fields. User grants also
         * include "policy-grant-option" as "true" or "false", the grantor, and the role the grant
         * came from. Role grants include the role name.
         */
        public Map<String, Object> rpcGetPolicies(Map<String, Object> parms) {

            if (!m_policyManagementEnabled) {
                return Utils.rpcFailure(Message._710189);
            }

            String sessionId = (String) parms.get("session-id");
            CacheInfoSession session = m_node.getSession(sessionId);

            if (session == null) {
                return Utils.rpcFailure(Message._710190);
            }

            Map<String, Object> response = new TreeMap<String, Object>();

            String grantee = Utils.getStringValue(parms, "policy-grantee", true);

            GranteeType granteeType = GranteeType.fromText(Utils.getStringValue(parms, "policy-grantee-type",
                    true));

            if (granteeType == null) {
                return Utils.rpcFailure(Message._710191);
            }

            try {
                if (granteeType == GranteeType.USER) {
                    List<UserPermission> result = m_policyManager.getGrantsForUser(session, grantee);

                    List<Map<String, String>> grantEntry = new LinkedList<Map<String, String>>();

                    for (UserPermission permission : result) {
                        Map<String, String> entry = new TreeMap<String, String>();

                        entry.put("policy-grant-option", Boolean.toString(permission.getGrantOption())
                                .toLowerCase());

                        if (permission.getGrantor() != null) {
                            entry.put("policy-grantor", permission.getGrantor());
                        }

                        if (permission.getPermission().getPrivilege() != null) {
                            entry.put("policy-privilege", permission.getPermission()
                                    .getPrivilege().getText());
                        }

                        if (permission.getPermission().getPrivilegeType() != null) {
                            entry.put("policy-privilege-type", permission.getPermission()
                                    .getPrivilegeType().getText());
                        }

                        if (permission.getPermission().getResource() != null) {
                            entry.put("policy-resource", permission.getPermission()
                                    .getResource());
                        }

                        if (permission.getPermission().getResourceType() != null) {
                            entry.put("policy-resource-type", permission.getPermission()
                                    .getResourceType().getText());
                        }

                        if (permission.getFromRole() != null) {
                            entry.put("policy-role", permission.getFromRole());
                        }

                        grantEntry.add(entry);
                    }

                    response.put("policy-grant-list", grantEntry);
                }
                else if (granteeType == GranteeType.ROLE) {
                    List<RolePermission> result = m_policyManager.getGrantsForRole(session, grantee);

                    List<Map<String, String>> grantEntry = new LinkedList<Map<String, String>>();

                    for (RolePermission permission : result) {
                        Map<String, String> entry = new TreeMap<String, String>();

                        if (permission.getPermission().getPrivilege() != null) {
                            entry.put("policy-privilege", permission.getPermission()
                                    .getPrivilege().getText());
                        }

                        if (permission.getPermission().getPrivilegeType() != null) {
                            entry.put("policy-privilege-type", permission.getPermission()
                                    .getPrivilegeType().getText());
                        }

                        if (permission.getPermission().getResource() != null) {
                            entry.put("policy-resource", permission.getPermission()
                                    .getResource());
                        }

                        if (permission.getPermission().getResourceType() != null) {
                            entry.put("policy-resource-type", permission.getPermission()
                                    .getResourceType().getText());
                        }

                        if (permission.getRole() != null) {
                            entry.put("policy-role", permission.getRole());
                        }

                        grantEntry.add(entry);
                    }

                    response.put("policy-grant-list", grantEntry);
                }
                else {
                    return Utils.rpcFailure(Message._710192, granteeType.getText());
                }
            }
            catch (PolicyException e) {
                if (e.hasCode()) {
                    if (e.getCause() != null) {
                        return Utils.rpcFailure(Message._705036, e.getCause(), e.getMessage(),
                                Integer.toString(e.getCode()));
                    }
                    else {
                        return Utils
                                .rpcFailure(Message._710203, e.getMessage(), Integer.toString(e.getCode()));
                    }
                }
                else {
                    return Utils.rpcFailure(Message._705037, e.getCause());
                }
            }

            response.put("rpc-status", "success");

            return response;
        }

        /**
         * Adds the role named by "policy-role" through the policy manager for the calling session.
         */
        public Map<String, Object> rpcAddRole(Map<String, Object> parms) {

            if (!m_policyManagementEnabled) {
                return Utils.rpcFailure(Message._710193);
            }

            String sessionId = (String) parms.get("session-id");
            CacheInfoSession session = m_node.getSession(sessionId);

            if (session == null) {
                return Utils.rpcFailure(Message._710194);
            }

            Map<String, Object> response = new TreeMap<String, Object>();

            String role = Utils.getStringValue(parms, "policy-role", true);

            try {
                m_policyManager.addRole(session, role);
            }
            catch (PolicyException e) {
                if (e.hasCode()) {
                    if (e.getCause() != null) {
                        return Utils.rpcFailure(Message._705038, e.getCause(), e.getMessage(),
                                Integer.toString(e.getCode()));
                    }
                    else {
                        return Utils
                                .rpcFailure(Message._710204, e.getMessage(), Integer.toString(e.getCode()));
                    }
                }
                else {
                    return Utils.rpcFailure(Message._705039, e.getCause());
                }
            }

            response.put("rpc-status", "success");

            return response;
        }

        /**
         * Removes the role named by "policy-role" through the policy manager for the calling
         * session.
         */
        public Map<String, Object> rpcRemoveRole(Map<String, Object> parms) {

            if (!m_policyManagementEnabled) {
                return Utils.rpcFailure(Message._710195);
            }

            String sessionId = (String) parms.get("session-id");
            CacheInfoSession session = m_node.getSession(sessionId);

            if (session == null) {
                return Utils.rpcFailure(Message._710196);
            }

            Map<String, Object> response = new TreeMap<String, Object>();

            String role = Utils.getStringValue(parms, "policy-role", true);

            try {
                m_policyManager.removeRole(session, role);
            }
            catch (PolicyException e) {
                if (e.hasCode()) {
                    if (e.getCause() != null) {
                        return Utils.rpcFailure(Message._705040, e.getCause(), e.getMessage(),
                                Integer.toString(e.getCode()));
                    }
                    else {
                        return Utils
                                .rpcFailure(Message._710205, e.getMessage(), Integer.toString(e.getCode()));
                    }
                }
                else {
                    return Utils.rpcFailure(Message._705041, e.getCause());
                }
            }

            response.put("rpc-status", "success");

            return response;
        }

        /**
         * "policy-grantee" names the user whose roles are listed under "policy-role-list".
         */
        public Map<String, Object> rpcGetRoles(Map<String, Object> parms) {
            if (!m_policyManagementEnabled) {
                return Utils.rpcFailure(Message._710197);
            }

            String sessionId = (String) parms.get("session-id");
            CacheInfoSession session = m_node.getSession(sessionId);

            if (session == null) {
                return Utils.rpcFailure(Message._710198);
            }

            Map<String, Object> response = new TreeMap<String, Object>();

            try {
                String user = Utils.getStringValue(parms, "policy-grantee", true);
                List<String> roles = m_policyManager.getRoles(session, user);

                response.put("policy-role-list", roles);
            }
            catch (PolicyException e) {
                if (e.hasCode()) {
                    if (e.getCause() != null) {
                        return Utils.rpcFailure(Message._705042, e.getCause(), e.getMessage(),
                                Integer.toString(e.getCode()));
                    }
                    else {
                        return Utils
                                .rpcFailure(Message._710206, e.getMessage(), Integer.toString(e.getCode()));
                    }
                }
                else {
                    return Utils.rpcFailure(Message._705043, e.getCause());
                }
            }

            response.put("rpc-status", "success");

            return response;
        }

        /**
         * Lists users under "policy-user-list" as returned by the policy manager for the calling
         * session.
         */
        public Map<String, Object> rpcGetUsers(Map<String, Object> parms) {

            if (!m_policyManagementEnabled) {
                return Utils.rpcFailure(Message._710199);
            }

            String sessionId = (String) parms.get("session-id");
            CacheInfoSession session = m_node.getSession(sessionId);

            if (session == null) {
                return Utils.rpcFailure(Message._710200);
            }

            Map<String, Object> response = new TreeMap<String, Object>();

            try {
                List<String> users = m_policyManager.getUsers(session);

                response.put("policy-user-list", users);
            }
            catch (PolicyException e) {
                if (e.hasCode()) {
                    if (e.getCause() != null) {
                        return Utils.rpcFailure(Message._705044, e.getCause(), e.getMessage(),
                                Integer.toString(e.getCode()));
                    }
                    else {
                        return Utils
                                .rpcFailure(Message._710207, e.getMessage(), Integer.toString(e.getCode()));
                    }
                }
                else {
                    return Utils.rpcFailure(Message._705045, e.getCause());
                }
            }

            response.put("rpc-status", "success");

            return response;
        }

    }

}
