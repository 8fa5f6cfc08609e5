/*
 * Folds a single-node legacy configuration into a cluster configuration and writes the result
 * either to an XML file or as a new version in the config database. main collects options from the
 * command line and an optional properties file, mergeConfig picks file or database mode, and the
 * public merge overloads load both configs, run the section merges and save the result.
 * merge(Config, Config) records the legacy node's name in m_fromNode, adds that node to the
 * target, then calls one merge method per section, and each of them reads m_fromNode. m_isInitial
 * is set by the public merge methods. It chooses between copying legacy cluster-level settings
 * into a new target and only checking them against an existing one, where a conflict gives a
 * warning or a MergeException. Database mode needs initializeDatabase before merge and
 * deinitialize afterwards.
 */
package com.sybase.esp.cluster.config;

import com.sybase.esp.cluster.BuildInfo;
import com.sybase.esp.cluster.impl.ConfigDatabaseAccessor;
import com.sybase.esp.cluster.impl.ConfigDatabaseManager;
import com.sybase.esp.cluster.impl.DatabaseConnection;
import com.sybase.esp.cluster.impl.DatabasePool;
import com.sybase.esp.cluster.impl.MacroConfig;
import com.sybase.esp.cluster.impl.Utils;
import com.sybase.security.core.XmlConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;

public class ConfigMigrator
{
    /**
     * Long option names that also serve as keys in the arguments map and in the properties file
     * read through --config, so a file line such as jdbc-url=... sets the same entry as
     * --jdbc-url.
     */
    private final static String S_CMD_HELP = "help";
    private final static String S_CMD_VERSION = "version";
    private final static String S_ARG_CONFIG = "config";
    private final static String S_ARG_CIPHER_FILE = "cipher-file";
    private final static String S_ARG_JDBC_USERNAME = "jdbc-username";
    private final static String S_ARG_JDBC_PASSWORD = "jdbc-password";
    private final static String S_ARG_JDBC_PASSWORD_IS_ENCRYPTED = "jdbc-password-is-encrypted";
    private final static String S_ARG_JDBC_URL = "jdbc-url";
    private final static String S_ARG_JDBC_TYPE = "jdbc-type";
    private final static String S_ARG_JDBC_SQLA_HA = "jdbc-sqla-ha";
    private final static String S_ARG_JDBC_SQLA_HA_MIRROR_PRIMARY = "jdbc-sqla-ha-mirror-primary";
    private final static String S_ARG_JDBC_SQLA_HA_MIRROR_PARTNER_1 = "jdbc-sqla-ha-mirror-partner-1";
    private final static String S_ARG_JDBC_SQLA_HA_MIRROR_PARTNER_2 = "jdbc-sqla-ha-mirror-partner-2";
    private final static String S_ARG_LEGACY_CONFIG_FILE = "config-file";
    private final static String S_ARG_TARGET_CONFIG_FILE = "target-file";
    private final static String S_ARG_TARGET_CONFIG_VERSION = "target-version";

    /**
     * Built by main and read again by printUsage, so printUsage works only after main has filled
     * them.
     */
    private static Options s_options;
    private static OptionGroup s_args;

    /**
     * Name of the single node in the legacy config. It is set at the start of merge(Config,
     * Config) and used by every section merge to find the matching node in both configs.
     */
    private String m_fromNode;
    /**
     * True when the target is brand new (database version 0 or a missing target file), in which
     * case cluster-level legacy settings are copied. False when merging into an existing target,
     * in which case those settings are only compared and a conflict gives a warning or a
     * MergeException.
     */
    private boolean m_isInitial;
    /**
     * Configured for the from-node in mergeSecurity and used there to expand macros in the CSI
     * file path.
     */
    private MacroConfig m_macroConfig = new MacroConfig();
    /**
     * Null until initializeDatabase succeeds, and null again after deinitialize. merge(String,
     * int) loads and stores configs through it.
     */
    private ConfigDatabaseManager m_cdm;

    /**
     * Returns false after printing the reason for any error. By then the target may already be
     * partly changed, which is why both callers save it only when true is returned.
     */
    protected boolean merge(Config legacyConfig, Config targetConfig)
    {
        // Configure "from node" and add it to target config
        Map<String, Config.Node> nodes = legacyConfig.getNodes();
        // The legacy file must define exactly one node; a file with no nodes also fails here.
        if (nodes.size() != 1) {
            System.err.println("Error: Legacy node config file contains more than one node definition");
            return false;
        }
        // Because the map has exactly one key, the loop leaves that key in m_fromNode.
        Iterator<String> iterator = nodes.keySet().iterator();
        while (iterator.hasNext()) {
            // store the name of the only node in the legacy config file as "from node"
            m_fromNode = iterator.next();
        }
        // A name already present in the target is an error, so the migration only ever adds a new
        // node.
        if (targetConfig.getNodes().containsKey(m_fromNode)) {
            System.err.println("Error: Target cluster config already contains node named " + m_fromNode);
            return false;
        }

        // Add from node to target node config file
        try {
            // The node must exist in the target before the section merges run, because each of
            // them fetches it with targetConfig.getNode(m_fromNode).
            Config.Node node = targetConfig.addNode(m_fromNode);
            node.setEnabled(legacyConfig.getNode(m_fromNode).isEnabled());
        }
        catch (InvalidNameException e) {
            System.err.println("Error: Cannot create new target node, reason: " + e.getMessage());
            return false;
        }

        // Sections are merged one after another, and the first MergeException stops the rest. Its
        // message is printed unchanged, which is why every message already carries its own Error:
        // prefix.
        try {
            // Update top-level configuration sections
            mergeMacros(legacyConfig, targetConfig);
            mergeSystemProperties(legacyConfig, targetConfig);
            mergeManager(legacyConfig, targetConfig);
            mergeController(legacyConfig, targetConfig);
            mergeCache(legacyConfig, targetConfig);
            mergeRpc(legacyConfig, targetConfig);
            mergeSecurity(legacyConfig, targetConfig);
            mergeServiceProvider(legacyConfig, targetConfig);
        }
        catch (MergeException e) {
            System.err.println(e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Missing cluster-level service types are added to the target with their class and start
     * disabled. A type already present must name the same class or the merge fails. Each legacy
     * type is then applied to the from-node's per-node service provider.
     */
    protected void mergeServiceProvider(Config legacyConfig, Config targetConfig)
        throws MergeException
    {
        // Update top-level service provider section
        System.out.println("Merging ServiceProvider section");
        Config.ServiceProvider targetServiceProvider = targetConfig.getServiceProvider();
        Config.ServiceProvider legacyServiceProvider = legacyConfig.getServiceProvider();

        // Merge cluster service providers to target config if not already present
        Map<String, Config.ServiceProvider.ServiceType> tgtServiceTypes = targetServiceProvider.getServiceTypes();
        Map<String, Config.ServiceProvider.ServiceType> legServiceTypes = legacyServiceProvider.getServiceTypes();

        // Only legacy types are visited, so target types absent from the legacy file stay as they
        // are.
        for (Map.Entry<String, Config.ServiceProvider.ServiceType> entry : legServiceTypes.entrySet()) {
            if (tgtServiceTypes.containsKey(entry.getKey())) {
                Config.ServiceProvider.ServiceType targetServiceType =
                    tgtServiceTypes.get(entry.getKey());
                // Example: legacy type X with class A against target X with class B throws; the
                // same class A leaves the target entry unchanged.
                if (!targetServiceType.getClazz().equals(entry.getValue().getClazz())) {
                    throw new MergeException("Error: Service Type " + entry.getKey() + " class is already set in target");
                }
            }
            else {
                // New Service Type
                try {
                    Config.ServiceProvider.ServiceType st = targetServiceProvider.addServiceType(entry.getKey());
                    st.setClazz(entry.getValue().getClazz());
                    // New cluster-level types start disabled, while the per-node entry filled
                    // below takes the legacy enabled flag in mergeServiceType.
                    st.setEnabled(false);
                }
                catch (InvalidNameException e) {
                    throw new MergeException("Error: Cannot process service provider section, reason: "
                        + e.getMessage());
                }
            }
        }
        // Per node service providers
        Config.Node legacyNode = legacyConfig.getNode(m_fromNode);
        Config.Node targetNode = targetConfig.getNode(m_fromNode);
        Config.Node.ServiceProvider targetNodeServiceProvider = targetNode.getServiceProvider();
        // Merge all from node and cluster properties
        try {
            // The first call copies cluster-level type properties and enabled flags onto the node.
            // The second call resolves to the Config.Node.ServiceProvider overload and copies only
            // the legacy node's enabled flag.
            mergeServiceProvider(legacyServiceProvider, targetNodeServiceProvider);
            mergeServiceProvider(legacyNode.getServiceProvider(), targetNodeServiceProvider);
        }
        catch (InvalidNameException e) {
            throw new MergeException("Error: Cannot process controller section, reason: " + e.getMessage());
        }


    }
    /**
     * Copies only the enabled flag of the node-level service provider.
     */
    protected void mergeServiceProvider(Config.Node.ServiceProvider legNodeServiceProvider,
        Config.Node.ServiceProvider targetNodeServiceProvider)
    {
        targetNodeServiceProvider.setEnabled(legNodeServiceProvider.isEnabled());
    }

    /**
     * For each legacy cluster-level service type, fetches the same-named type in the target node's
     * provider and copies the properties into it. The earlier loop in mergeServiceProvider(Config,
     * Config) has already added any cluster-level type that was missing.
     */
    protected void mergeServiceProvider(Config.ServiceProvider legServiceProvider,
        Config.Node.ServiceProvider targetNodeServiceProvider)
        throws InvalidNameException
    {
        Map<String, Config.ServiceProvider.ServiceType> legServiceTypes = legServiceProvider.getServiceTypes();
        for (Map.Entry<String, Config.ServiceProvider.ServiceType> legServiceType :legServiceTypes.entrySet()) {
            Config.Node.ServiceProvider.ServiceType targetServiceType =
                targetNodeServiceProvider.getServiceType(legServiceType.getKey());
            mergeServiceType(legServiceType.getValue(), targetServiceType);
        }
    }

    protected void mergeServiceType(Config.ServiceProvider.ServiceType legServiceType,
        Config.Node.ServiceProvider.ServiceType targetServiceType)
    {

        // Each value is turned into its string form and stored as a Config.StringValue, so the
        // node-level copy holds a string whatever value kind the legacy property had.
        for (Map.Entry<String, Config.Property> property:legServiceType.getProperties().entrySet()) {
            Config.Property targetProperty = targetServiceType.addProperty(property.getKey());
            String value = property.getValue().getValue().getValueAsString();
            targetProperty.setValue(new Config.StringValue(value));
        }
        targetServiceType.setEnabled(legServiceType.isEnabled());
    }

    /**
     * Reads the CSI file named in the legacy section, expands macros in its path using the
     * from-node's macros, and loads the file as a flat key/value map for the authenticator merge.
     * The authorizer and keystore are merged straight from the two security sections.
     */
    protected void mergeSecurity(Config legacyConfig, Config targetConfig)
            throws MergeException
    {
        // Update top-level security configuration section
        System.out.println("Merging Security section");

        // Must run before expand below so that the from-node's macros are available for the CSI
        // path.
        m_macroConfig.configure(legacyConfig, m_fromNode);

        XmlConfiguration xmlConfig = new XmlConfiguration();
        Map<String, String> csiProps = null;

        // Every failure in this block is rewrapped by the catch with the Cannot process legacy csi
        // file prefix, including the MergeException thrown for a missing path.
        try {
            Config.StringValue valueV = legacyConfig.getLegacy().getCSiFile();
            if (valueV == null || valueV.getValue().isEmpty()) {
                throw new MergeException("Error: Legacy node config security csi file is null or empty");
            }
            String csiFile = m_macroConfig.getMacroManager().expand(valueV.getValue());
            // XmlConfiguration reads the CSI file into string keys and values. Only keys starting
            // with CSI.loginModule. are used afterwards.
            xmlConfig.setFile(new File(csiFile));
            csiProps = xmlConfig.getConfiguration();
        }
        catch (Exception e) {
            throw new MergeException("Error: Cannot process legacy csi file, reason: " + e.getMessage(), e);
        }

        mergeAuthenticator(legacyConfig.getSecurity(), targetConfig.getSecurity(), csiProps);
        mergeAuthorizer(legacyConfig.getSecurity().getAuthorizer(), targetConfig.getSecurity().getAuthorizer());
        mergeKeyStore(legacyConfig.getSecurity().getKeyStore(), targetConfig.getSecurity().getKeyStore());
    }

    /**
     * Groups the CSI login module properties by module name into authenticators that are appended
     * to the legacy security section. For a new target it then copies every legacy authenticator;
     * for an existing target it checks that each has an identical counterpart there and warns when
     * none does.
     */
    protected void mergeAuthenticator(Config.Security legacySecurity, Config.Security targetSecurity, Map<String, String> csiProps)
    {
        // Update security authenticator configuration section
        System.out.println("Merging Authenticator section");
        HashMap<String, HashMap<String, String>> csiLoginModules = new HashMap<String, HashMap<String, String>>();

        // Add all the legacy node file security loginModule properties to our hash map
        for (Map.Entry<String, String> loginProp : csiProps.entrySet()) {
            String key = loginProp.getKey();
            // Example: CSI.loginModule.1.provider splits after the 16-character prefix into module
            // 1 and item provider, and CSI.loginModule.1.options.debug gives module 1 and item
            // options.debug.
            if (key.startsWith("CSI.loginModule.")) {
                String authMethod = key.substring(16);
                int authIndex = authMethod.indexOf(".");
                String authName = authMethod.substring(0, authIndex);
                String authItem = authMethod.substring(authIndex+1);

                // One sub-map per module name collects all of that module's items, whatever order
                // the keys arrive in.
                HashMap<String, String> subMap = csiLoginModules.get(authName);
                if (null == subMap) {
                    subMap = new HashMap<String, String>();
                    csiLoginModules.put(authName, subMap);
                }
                subMap.put(authItem, loginProp.getValue());
            }
        }

        // Add authenticator elements to the authenticator array
        for (Map.Entry<String, HashMap<String, String>> csiLoginModule : csiLoginModules.entrySet()) {
            // Each module becomes one new authenticator on the legacy section. Items other than
            // provider and options.* are not carried over.
            Config.Security.Authenticator authenticator = legacySecurity.addAuthenticator();
            for (Map.Entry<String, String> subEntry : csiLoginModule.getValue().entrySet()) {
                String key = subEntry.getKey();
                if (key.equals("provider")) {
                    authenticator.setProvider(subEntry.getValue());
                }
                else if (key.startsWith("options.")) {
                    // The option name is the text after the first dot, so options.debug becomes
                    // the option debug.
                    authenticator.
                        addOption(key.substring(subEntry.getKey().indexOf(".") + 1)).
                        setValue(new Config.StringValue(subEntry.getValue()));
                }
            }
        }

        List<Config.Security.Authenticator> legacyAuthenticators =
                legacySecurity.getAuthenticators();
        List<Config.Security.Authenticator> targetAuthenticators =
                targetSecurity.getAuthenticators();

        // Covers the authenticators the legacy file already had plus those just built from the CSI
        // file.
        for (Config.Security.Authenticator legacy : legacyAuthenticators) {

            // For an existing target the target is left unchanged; this branch only prints
            // warnings.
            if (!m_isInitial) {
                // merge -> verify only the provider:option/value pairs
                boolean found = false;
                for (Config.Security.Authenticator target : targetAuthenticators) {
                    // A target matches when it has the same provider, the same number of options,
                    // and every legacy option with an equal string value. Example: legacy
                    // {debug=true} matches target {debug=true}, but not {debug=false} or
                    // {debug=true, x=1}.
                    if (target.getProvider().equals(legacy.getProvider()) == true) {
                        Map<String, Config.Security.Authenticator.Option> legacyOptions = legacy.getOptions();
                        Map<String, Config.Security.Authenticator.Option> targetOptions = target.getOptions();
                        if (targetOptions.size() != legacyOptions.size()) {
                            continue;
                        }
                        boolean good = true;
                        for (Map.Entry<String, Config.Security.Authenticator.Option> legacyOption : legacyOptions.entrySet()) {
                            if (false == targetOptions.containsKey(legacyOption.getKey())) {
                                good = false;
                                break;
                            }
                            String leg = targetOptions.get(legacyOption.getKey()).getValue().getValue();
                            String targ = legacyOption.getValue().getValue().getValue();
                            if (false == leg.equals(targ)) {
                                good = false;
                                break;
                            }
                        }
                        if (good) {
                            // match
                            found = true;
                        }
                    }
                }
                // Matching is all or nothing for each authenticator, so a near match still warns.
                if (!found) {
                    System.err.println("Warning: Security Csi authentication provider "
                            + legacy.getProvider() + " is not defined in target cluster config, this authentication provider is ignored");
                }
            }
            else {
                // create new auth with options
                Config.Security.Authenticator authenticator = targetSecurity.addAuthenticator();
                // For a new target, each legacy authenticator is added with its provider and all
                // its option values.
                authenticator.setProvider(legacy.getProvider());
                for (Map.Entry<String, Config.Security.Authenticator.Option> entry : legacy.getOptions().entrySet()) {
                    authenticator.addOption(entry.getKey()).setValue(entry.getValue().getValue());
                }
            }
        }
    }

    /**
     * For an existing target a differing enabled flag only warns and the target keeps its value.
     * For a new target the legacy flag is copied.
     */
    protected void mergeAuthorizer(Config.Security.Authorizer legacy, Config.Security.Authorizer target)
    {
        // Update security authorizer configuration section
        System.out.println("Merging Authorizer section");

        // merge mode and must have match
        if (!m_isInitial) {
            if (target.isEnabled() != legacy.isEnabled()) {
                System.err.println("Warning: Security Csi has conflicting "
                        + "authorizer value between legacy node config and target cluster config, "
                        + "legacy node config value is ignored");
            }
        }
        else {
            // if merge mode and config not initialized copy legacy settings
            target.setEnabled(legacy.isEnabled());
        }
    }

    /**
     * For an existing target, compares algorithm, type, file, key password and password, warns for
     * each one that differs, and never changes the target. For a new target, all five are copied
     * from the legacy keystore.
     */
    protected void mergeKeyStore(Config.Security.KeyStore legacy, Config.Security.KeyStore target)
    {
        // Update security keyStore configuration section
        System.out.println("Merging KeyStore section");

        // merge mode and must have match
        if (!m_isInitial) {
            // Algorithm and type are compared without null checks, so both keystores need them
            // set.
            if (!target.getAlgorithm().getValue().equals(legacy.getAlgorithm().getValue()) ) {
                System.err.println("Warning: Security KeyStore has conflicting "
                        + "\"Algorithm\" value between legacy node config and target cluster config, "
                        + "legacy node config value is ignored");
            }
            if (!target.getType().getValue().equals(legacy.getType().getValue())) {
                System.err.println("Warning: Security KeyStore has conflicting "
                        + "\"Type\" value between legacy node config and target cluster config, "
                        + "legacy node config value is ignored");
            }
            // File, key password and password may be absent. A value present on only one side
            // counts as a conflict, and both absent counts as a match. Example: target file null
            // with the legacy file set warns; both null is silent.
            if (target.getFile() != null) {
                if (legacy.getFile() == null || !target.getFile().getValue().equals(legacy.getFile().getValue())) {
                    System.err.println("Warning: Security KeyStore has conflicting "
                            + "\"File\" value between legacy node config and target cluster config, "
                            + "legacy node config value is ignored");
                }
            }
            else {
                if (legacy.getFile() != null) {
                    System.err.println("Warning: Security KeyStore has conflicting "
                            + "\"File\" value between legacy node config and target cluster config, "
                            + "legacy node config value is ignored");
                }
            }
            if (target.getKeyPassword() != null) {
                if (legacy.getKeyPassword() == null || !target.getKeyPassword().getValue().equals(legacy.getKeyPassword().getValue())) {
                    System.err.println("Warning: Security KeyStore has conflicting "
                            + "\"KeyPassword\" value between legacy node config and target cluster config, "
                            + "legacy node config value is ignored");
                }
            }
            else {
                if (legacy.getKeyPassword() != null) {
                    System.err.println("Warning: Security KeyStore has conflicting "
                            + "\"KeyPassword\" value between legacy node config and target cluster config, "
                            + "legacy node config value is ignored");
                }
            }
            if (target.getPassword() != null) {
                if (legacy.getPassword() == null || !target.getPassword().getValue().equals(legacy.getPassword().getValue())) {
                    System.err.println("Warning: Security KeyStore has conflicting "
                            + "\"Password\" value between legacy node config and target cluster config, "
                            + "legacy node config value is ignored");
                }
            }
            else {
                if (legacy.getPassword()!= null) {
                    System.err.println("Warning: Security KeyStore has conflicting "
                            + "\"Password\" value between legacy node config and target cluster config, "
                            + "legacy node config value is ignored");
                }
            }



        }
        else {
            // if merge mode and config not initialized copy legacy settings
            target.setAlgorithm(legacy.getAlgorithm());
            target.setFile(legacy.getFile());
            target.setKeyPassword(legacy.getKeyPassword());
            target.setPassword(legacy.getPassword());
            target.setType(legacy.getType());
        }
   }

    /**
     * Cluster-level ssl is compared or copied depending on the mode, while the node-level host and
     * ports are always copied.
     */
    protected void mergeRpc(Config legacyConfig, Config targetConfig)
        throws MergeException
    {
        // Update top-level rpc section
        System.out.println("Merging Rpc section");
        mergeRpc(legacyConfig.getRpc(), targetConfig.getRpc());

        // Update per node implementation
        mergeRpc(legacyConfig.getNode(m_fromNode).getRpc(), targetConfig.getNode(m_fromNode).getRpc());
    }

    /**
     * Only the ssl setting is handled. For an existing target a difference warns and the target
     * value stays.
     */
    protected void mergeRpc(Config.Rpc legacy, Config.Rpc target)
        throws MergeException
    {
        if (!m_isInitial) {
            if (legacy.getSsl() != target.getSsl()) {
                System.err.println("Warning: Rpc has conflicting "
                        + "\"ssl\" value between legacy node config and target cluster config, "
                        + "legacy node config value is ignored");
            }
        }
        else {
            // if merge mode and config not initialized copy legacy settings
            target.setSsl(legacy.getSsl());
        }
    }

    /**
     * Copies admin host, admin port, host and port in both modes, so the new node keeps the
     * addresses it had in the legacy file.
     */
    protected void mergeRpc(Config.Node.Rpc legacy, Config.Node.Rpc target)
    {
        target.setAdminHost(legacy.getAdminHost());
        target.setAdminPort(legacy.getAdminPort());
        target.setHost(legacy.getHost());
        target.setPort(legacy.getPort());
    }

    /**
     * Cluster-level multicast and persistence settings are merged according to the mode, and then
     * the node's cache host and port are copied.
     */
    protected void mergeCache(Config legacyConfig, Config targetConfig) throws MergeException
    {
        // Update top-level cache configuration sections
        System.out.println("Merging Cache section");
        mergeCache(legacyConfig.getCache(), targetConfig.getCache());

        // Update per node implementation
        mergeCache(legacyConfig.getNode(m_fromNode).getCache(), targetConfig.getNode(m_fromNode).getCache());
    }

    protected void mergeCache(Config.Cache legacy, Config.Cache target) throws MergeException
    {
        mergeMulticast(legacy.getMulticast(), target.getMulticast());
        mergePersistence(legacy.getPersistence(), target.getPersistence());
    }

    /**
     * The node cache host and port are copied in both modes.
     */
    protected void mergeCache(Config.Node.Cache legacy, Config.Node.Cache target)
    {
        target.setHost(legacy.getHost());
        target.setPort(legacy.getPort());
    }

    /**
     * For an existing target the enabled flags must agree or the whole merge fails, and when both
     * are enabled a differing group or port only warns. For a new target the flag is copied, and
     * group and port are copied only when it is enabled.
     */
    protected void mergeMulticast(Config.Cache.Multicast legacy, Config.Cache.Multicast target)
            throws MergeException
    {
        // Update cache multicast configuration section
        System.out.println("Merging Multicast section");

        // if merge mode - must match enable state, check group/port on cluster merge only
        if (!m_isInitial) {
            if (target.isEnabled() != legacy.isEnabled()) {
                throw new MergeException("Error: Cache multicast has conflicting "
                        + "\"enabled\" values between legacy node and target cluster config");
            }
            else {
                // Example: both enabled with the same group but port 5000 in the target and 5001
                // in the legacy file prints the warning and keeps 5000.
                if (target.isEnabled()) {
                    if (!target.getGroup().getValue().equals(legacy.getGroup().getValue())
                        || !target.getPort().getValue().equals(legacy.getPort().getValue()))
                    {
                        System.err.println("Warning: Cache multicast has conflicting values "
                                + "between legacy node config and target cluster config, "
                                + "legacy node config values are ignored");
                    }
                }
            }
        }
        else {
            // if merge mode and cluster config not initialized copy legacy settings
            target.setEnabled(legacy.isEnabled());
            if (target.isEnabled()) {
                target.setGroup(legacy.getGroup());
                target.setPort(legacy.getPort());
            }
        }
    }

    /**
     * Works like multicast: mismatched enabled flags throw MergeException, and when both are
     * enabled a different type or directory only warns. For a new target the flag is copied, and
     * type and directory are copied only when it is enabled.
     */
    protected void mergePersistence(Config.Cache.Persistence legacy, Config.Cache.Persistence target)
            throws MergeException
    {
        // Update cache persistence configuration section
        System.out.println("Merging Persistence section");

        // if merge mode - must match enable state, check type/directory on cluster merge only
        if (!m_isInitial) {
            if (target.isEnabled() != legacy.isEnabled()) {
                throw new MergeException("Error: Cache persistence has conflicting "
                        + "\"enabled\" values between legacy node and target cluster config");
            }
            else {
                if (target.isEnabled()) {
                    if (target.getType() != legacy.getType()
                        || !target.getDirectory().getValue().equals(legacy.getDirectory().getValue()))
                    {
                        System.err.println("Warning: Cache persistence has conflicting values "
                                + "between legacy node config and target cluster config, "
                                + "legacy node config values are ignored");
                    }
                }
            }
        }
        else {
            // if merge mode and cluster config not initialized copy legacy settings
            target.setEnabled(legacy.isEnabled());
            if (target.isEnabled()) {
                target.setDirectory(legacy.getDirectory());
                target.setType(legacy.getType());
            }

        }

    }

    /**
     * Merges cluster application types the same way as service types, but also carries their
     * standard stream logging flag. A type already in the target must have the same class, and a
     * differing logging flag only warns. New types get their class and logging flag, and
     * properties and enabled flags then go to the from-node's per-node controller.
     */
    protected void mergeController(Config legacyConfig, Config targetConfig)
        throws MergeException
    {
        // Update top-level controller configuration section
        System.out.println("Merging Controller section");
        Config.Controller targetController = targetConfig.getController();
        Config.Controller legacyController = legacyConfig.getController();

        // Merge cluster application types to target config if not already present
        Map<String, Config.Controller.ApplicationType> targetApplicationTypes = targetController.getApplicationTypes();
        Map<String, Config.Controller.ApplicationType> legacyApplicationTypes = legacyController.getApplicationTypes();

        // Only legacy types are visited; types that exist only in the target are not touched.
        for (Map.Entry<String, Config.Controller.ApplicationType> entry : legacyApplicationTypes.entrySet()) {
            if (targetApplicationTypes.containsKey(entry.getKey())) {
                Config.Controller.ApplicationType targetApplicationType =
                        targetApplicationTypes.get(entry.getKey());
                if (!targetApplicationType.getClazz().equals(entry.getValue().getClazz())) {
                    throw new MergeException("Error: Application Type " + entry.getKey() + " class is already set in target");
                }

                // A logging mismatch does not stop the merge, and the target's flag is kept.
                if (targetApplicationType.isStandardStreamLogging() != entry.getValue().isStandardStreamLogging()) {
                    System.err.println("Warning: Controller application type "
                            + entry.getKey() + " StandardStreamLog has conflicting \"enabled\" value " + "between legacy node config and target cluster config, "
                            + "legacy node config value is ignored");

                }
            }
            else {
                // new application type, add it to the target
                try {
                    Config.Controller.ApplicationType at = targetController.addApplicationType(entry.getKey());
                    at.setClazz(entry.getValue().getClazz());
                    at.setStandardStreamLogging(entry.getValue().isStandardStreamLogging());
                }
                catch (InvalidNameException e) {
                    throw new MergeException("Error: Cannot process controller section, reason: " + e.getMessage());
                }
            }
        }

        // Per node controllers
        Config.Node legacyNode = legacyConfig.getNode(m_fromNode);
        Config.Node targetNode = targetConfig.getNode(m_fromNode);
        Config.Node.Controller targetNodeController = targetNode.getController();
        // Merge all from node and cluster properties
        try {
            // The first call copies cluster-level application type properties onto the node. The
            // second resolves to the node-controller overload and copies only the enabled flag.
            mergeController(legacyController, targetNodeController);
            mergeController(legacyNode.getController(), targetNodeController);
        }
        catch (InvalidNameException e) {
            throw new MergeException("Error: Cannot process controller section, reason: " + e.getMessage());
        }
    }

    /**
     * Looks up each legacy application type by name in the target node controller. The loop in
     * mergeController(Config, Config) has already added any cluster-level type that was missing.
     */
    protected void mergeController(Config.Controller legController, Config.Node.Controller targetNodeController)
        throws InvalidNameException
    {
        for (Map.Entry<String, Config.Controller.ApplicationType> legApplType : legController.getApplicationTypes().entrySet()) {

            Config.Node.Controller.ApplicationType targetApplicationType =
                    targetNodeController.getApplicationType(legApplType.getKey());

            mergeApplicationTypes(legApplType.getValue(), targetApplicationType);

        }
    }

    protected void mergeController(Config.Node.Controller legNodeController, Config.Node.Controller targetNodeController)
    {
        targetNodeController.setEnabled(legNodeController.isEnabled());
    }

    /**
     * Properties are stored as string values, as in mergeServiceType, and the node-level type
     * takes the legacy enabled flag.
     */
    protected void mergeApplicationTypes(Config.Controller.ApplicationType legacy, Config.Node.Controller.ApplicationType target)
    {
        // Update controller ApplicationTypes configuration section
        System.out.println("Merging ApplicationTypes section");
        for (Map.Entry<String, Config.Property> property:legacy.getProperties().entrySet()) {
            Config.Property targetProperty = target.addProperty(property.getKey());
            String value = property.getValue().getValue().getValueAsString();
            targetProperty.setValue(new Config.StringValue(value));
        }
        target.setEnabled(legacy.isEnabled());
    }

    /**
     * At cluster level only the application heartbeat timeout is handled; at node level only the
     * manager's enabled flag is handled.
     */
    protected void mergeManager(Config legacyConfig, Config targetConfig)
            throws MergeException
    {
        // Update manager configuration section
        System.out.println("Merging Manager section");

        // fill in cluster level manager settings if merged or just initialized
        Config.Manager targetManager = targetConfig.getManager();
        Integer targetAppHbto = targetManager.getApplicationHeartbeatTimeout();
        Integer legacyAppHbto = legacyConfig.getManager().getApplicationHeartbeatTimeout();

        // if merge mode target must be empty or the same
        if (!m_isInitial) {
            // For an existing target a warning is printed when exactly one side is set or when
            // both are set and differ, and the target is not changed. Example: target 30 and
            // legacy 60 warns and keeps 30; both null is silent.
            if (targetAppHbto != null) {
                if (legacyAppHbto == null || (targetAppHbto.intValue() != legacyAppHbto.intValue())) {
                    System.err.println("Warning: A different manager application heartbeat timeout "
                            + "is already set in target, legacy node config value is ignored");
                }
            }
            else {
                if (legacyAppHbto != null) {
                    System.err.println("Warning: A different manager application heartbeat timeout "
                            + "is already set in target, legacy node config value is ignored");
                }
            }
        }
        else if (legacyAppHbto != null) {
            // For a new target nothing is set when the legacy file has no timeout.
            targetManager.setApplicationHeartbeatTimeout(new Integer(legacyAppHbto.intValue()));
        }

        // per node
        Config.Node.Manager legacyNodeManager = legacyConfig.getNode(m_fromNode).getManager();
        // The node manager enabled flag is copied in both modes.
        targetConfig.getNode(m_fromNode).getManager().setEnabled(legacyNodeManager.isEnabled());
    }

    /**
     * System properties go only to the from-node, never to the target's cluster level.
     * Cluster-level legacy properties are added first, then the legacy node's own.
     */
    protected void mergeSystemProperties(Config legacyConfig, Config targetConfig)
        throws MergeException
    {
        // Update system properties configuration section
        System.out.println("Merging SystemProperties section");
        Config.Node legacyNode = legacyConfig.getNode(m_fromNode);
        Config.Node targetNode = targetConfig.getNode(m_fromNode);

        // Merge all from node and cluster properties
        try {
            mergeSystemProperties(legacyConfig.getSystemProperties(), targetNode);
            mergeSystemProperties(legacyNode.getSystemProperties(), targetNode);
        }
        catch (InvalidNameException e) {
            throw new MergeException("Error: Cannot process system properties section, reason: " + e.getMessage());
        }
    }

    /**
     * Adds each property by name to the node and copies its value; an empty map adds nothing.
     */
    protected void mergeSystemProperties(Map<String, Config.SystemProperty> sysprops, Config.Node target)
        throws InvalidNameException
    {
        for (Map.Entry<String, Config.SystemProperty> prop:sysprops.entrySet()) {
            Config.SystemProperty targetSystemProperty = target.addSystemProperty(prop.getKey());
            targetSystemProperty.setValue(prop.getValue().getValue());
        }
    }

    /**
     * As with system properties, both cluster-level and node-level legacy macros land on the
     * from-node, cluster-level ones first.
     */
    protected void mergeMacros(Config legacyConfig, Config targetConfig)
        throws MergeException
    {
        // Update macros configuration section
        System.out.println("Merging Macros section");
        Config.Node legacyNode = legacyConfig.getNode(m_fromNode);
        Config.Node targetNode = targetConfig.getNode(m_fromNode);

        // First merge all top-level macros to target node
        try {
            mergeMacros(legacyConfig.getMacros(), targetNode);
            mergeMacros(legacyNode.getMacros(), targetNode);
        }
        catch (InvalidNameException e) {
            throw new MergeException("Error: Cannot process macros section, reason: " + e.getMessage());
        }

    }

    /**
     * Each macro is recreated with the setter for its kind, so environment, prompted and system
     * property macros keep that kind instead of becoming plain values. Hidden prompted macros also
     * keep their verify flag.
     */
    protected void mergeMacros(Map<String, Config.Macro> macros, Config.Node target) throws InvalidNameException
    {
        for (Map.Entry<String, Config.Macro> mac : macros.entrySet()) {
            Config.Macro targetMacro = target.addMacro(mac.getKey());
            switch (mac.getValue().getType()) {
                case VALUE:
                    targetMacro.setValue(mac.getValue().getValue());
                    break;
                case ENVAR:
                    targetMacro.setEnvarValue(mac.getValue().getValue());
                    break;
                case PROMPTED:
                    targetMacro.setPromptedValue(mac.getValue().getValue());
                    break;
                case PROMPTED_HIDDEN:
                    targetMacro.setPromptedValue(mac.getValue().getValue(), mac.getValue().getVerify());
                    break;
                case SYSTEM_PROPERTY:
                    targetMacro.setSystemPropertyValue(mac.getValue().getValue());
                    break;
            }
        }
    }

    /**
     * Merge a legacy node config file into a target cluster configuration
     * @param path the path to the legacy node config file
     * @param version version to connect to, if 0 create new version
     * @return whether the legacy node config file was merged into the cluster config successfully
     */
    public boolean merge(String path, int version)
    {
        File file = new File(path);
        if (!file.exists()) {
            System.err.println("Error: Legacy node config file " + path + " does not exist");
            return false;
        }

        Config legacyConfig = null;
        try {
            legacyConfig = LegacyConfig.fromXml(file);
        }
        catch (Exception e) {
            System.err.println("Error: Parsing legacy node config file, reason: " + e.getMessage());
            return false;
        }

        // create blank or load to merge to.
        Config targetConfig = null;

        // Version 0 starts a blank config in copy mode. Any other version loads that stored config
        // and merges into it in check mode, because m_isInitial is still false on a fresh
        // migrator.
        if (version == 0) {
            targetConfig = new Config();
            m_isInitial = true;
        }
        else {
            try {
                // m_cdm is set only by initializeDatabase, which must have succeeded before this
                // call.
                targetConfig = m_cdm.load(version);
            }
            catch (Exception e) {
                System.err.println("Error: Cannot load cluster config version " + version
                                   + ", reason: " + e.getMessage());
                return false;
            }
        }

        if (merge(legacyConfig, targetConfig)) {
            try {
                // The returned number is reported as the newly stored version. The comment text
                // records the version the merge was based on, for example base version 3, or base
                // version 0 for a new config.
                long storedVersion = m_cdm.store(targetConfig, "esp_cluster_util -c",
                                                 "cluster config base version " + version);
                System.out.println("Version " + storedVersion + " generated and stored in database");
            }
            catch (Exception e) {
                System.err.println("Error: Cannot write to output file, reason: " + e.getMessage());
                return false;
            }

        }
        else {
            return false;
        }
        return true;
    }
    /**
     * Merge a legacy node config file into a target cluster configuration
     * @param srcPath source path
     * @param targetPath target path
     * @return whether the legacy node config file was merged into the cluster config successfully
     */
    public boolean merge(String srcPath, String targetPath)
    {
        File src = new File(srcPath);
        if (!src.exists()) {
            System.err.println("Error: Legacy node config file " + srcPath + " does not exist");
            return false;
        }

        Config legacyConfig = null;
        try {
            legacyConfig = LegacyConfig.fromXml(src);
        }
        catch (Exception e) {
            System.err.println("Error: Parsing legacy node config file, reason: " + e.getMessage());
            return false;
        }

        File tgt = new File(targetPath);
        Config targetConfig = null;

        // An existing target file is parsed and merged in check mode. Otherwise a blank config is
        // used in copy mode, and an empty file is created at the path to be written later.
        if (tgt.exists()) {
            m_isInitial = false;
            try {
                targetConfig = Config.fromXml(Utils.getDocumentBuilder().parse(targetPath));
            }
            catch (Exception e) {
                e.printStackTrace();
                System.err.println("Error: Parsing cluster config file, reason: " + e.getMessage());
                return false;
            }
        }
        else {
            targetConfig = new Config();
            m_isInitial = true;
            try {
                // If the merge then fails, this empty file is left on disk.
                tgt.createNewFile();
            }
            catch (IOException e) {
                System.err.println("Error: Cannot open target cluster config file");
                return false;
            }
        }

        if (merge(legacyConfig, targetConfig)) {
            try {
                // FileOutputStream already truncates an existing file when it opens it. The XML is
                // encoded with the platform default charset, since getBytes() is called without
                // one.
                FileOutputStream outf = new FileOutputStream(tgt);
                outf.getChannel().truncate(0);
                outf.write(targetConfig.toXml().getBytes());
                outf.close();
                System.out.println("Config file " + targetPath + " generated");
            }
            catch (Exception e) {
                System.err.println("Error: Cannot write to output file, reason: " + e.getMessage());
                return false;
            }

        }
        else {
            return false;
        }
        return true;
    }

    /**
     * initialize database connection for database migration.
     * @param jdbcInfo db connection config
     */
    public boolean initializeDatabase(DatabaseConnection.Factory jdbcInfo)
    {
        // The pool holds one connection. Acquiring and releasing a connection up front shows the
        // JDBC settings work before any merge starts.
        DatabasePool<ConfigDatabaseAccessor> pool = new DatabasePool<ConfigDatabaseAccessor>(1,
            new ConfigDatabaseAccessor.Factory(jdbcInfo));
        ConfigDatabaseAccessor accessor = null;
        try {
            accessor = pool.acquire();
            pool.release(accessor);
        }
        catch (Exception e) {
            System.err.println("Unable to establish connection to database");
            e.printStackTrace();
            return false;
        }
        // The manager is created only after the connection test passes, so m_cdm stays null on
        // failure.
        m_cdm = new ConfigDatabaseManager(pool);
        return true;
    }

    /**
     * de-initialize
     */
    public void deinitialize() {
        // Calling this again, or before initialization, does nothing because m_cdm is null.
        if (m_cdm != null ) {
            m_cdm.shutdown();
            m_cdm = null;
        }
    }

    /**
     * Launch an ESP Cluster config migration tool.
     */
    public static void main(String[] args)
    {
        // Parse command line arguments
        s_options = new Options();
        // All options share one OptionGroup, and commons-cli accepts at most one option from a
        // group on a command line. Other settings can still come from the properties file given
        // with --config.
        s_args = new OptionGroup();
        // Leaving the group optional allows an empty command line, which the help check below
        // answers with the usage text.
        s_args.setRequired(false);

        Option option;

        // Help
        option = new Option(null, S_CMD_HELP, false, "help");
        s_args.addOption(option);

        // Version
        option = new Option(null, S_CMD_VERSION, false, "version");
        s_args.addOption(option);

        // Config File
        option = new Option(null, S_ARG_CONFIG, true, "Config file containing command options");
        option.setArgName("file");
        s_args.addOption(option);

        // Encryption Cipher File
        option = new Option(null, S_ARG_CIPHER_FILE, true, "Cipher file");
        option.setArgName("file");
        s_args.addOption(option);

        // JDBC Username
        option = new Option(null, S_ARG_JDBC_USERNAME, true, "JDBC username");
        s_args.addOption(option);

        // JDBC Password
        option = new Option(null, S_ARG_JDBC_PASSWORD, true, "JDBC password");
        s_args.addOption(option);

        // JDBC Password encrypted
        option = new Option(null, S_ARG_JDBC_PASSWORD_IS_ENCRYPTED, true, "JDBC password is encrypted");
        // With an optional argument, a bare --jdbc-password-is-encrypted is later stored as
        // "true" by setOption.
        option.setOptionalArg(true);
        s_args.addOption(option);

        // JDBC URL
        option = new Option(null, S_ARG_JDBC_URL, true, "JDBC URL");
        s_args.addOption(option);

        // JDBC Database Type
        option = new Option(null, S_ARG_JDBC_TYPE, true, "JDBC database type");
        s_args.addOption(option);

        // JDBC SQLA HA flag
        option = new Option(null, S_ARG_JDBC_SQLA_HA, true, "JDBC sqla ha enabled");
        s_args.addOption(option);

        // JDBC SQLA HA Mirror Primary
        option = new Option(null, S_ARG_JDBC_SQLA_HA_MIRROR_PRIMARY, true, "SQLA mirror primary");
        s_args.addOption(option);

        // JDBC SQLA HA Mirror Partner 1
        option = new Option(null, S_ARG_JDBC_SQLA_HA_MIRROR_PARTNER_1, true, "SQLA mirror partner 1");
        s_args.addOption(option);

        // JDBC SQLA HA Mirror Partner 2
        option = new Option(null, S_ARG_JDBC_SQLA_HA_MIRROR_PARTNER_2, true, "SQLA mirror partner 2");
        s_args.addOption(option);

        // Legacy Node config path
        option = new Option(null, S_ARG_LEGACY_CONFIG_FILE, true, "Legacy node config file");
        s_args.addOption(option);

        // Target cluster config version
        option = new Option(null, S_ARG_TARGET_CONFIG_VERSION, true, "Target cluster config version");
        // With an optional argument, a bare --target-version adds nothing to the arguments,
        // because setOption gets no default for it. A bare --target-file behaves the same way.
        option.setOptionalArg(true);
        s_args.addOption(option);

        // Target cluster config file
        option = new Option(null, S_ARG_TARGET_CONFIG_FILE, true, "Target cluster config file");
        option.setOptionalArg(true);
        s_args.addOption(option);

        s_options.addOptionGroup(s_args);

        CommandLineParser parser = new PosixParser();
        CommandLine rawCommandLine = null;
        try {
            // A second option from the group makes parse throw AlreadySelectedException, which is
            // a ParseException. Every parse failure exits with status 1 before rawCommandLine is
            // used.
            rawCommandLine = parser.parse(s_options, args);
        }
        catch (UnrecognizedOptionException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
        catch (ParseException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
        catch (Exception e) {
            System.err.println("Error: Unknown error parsing command line");
            e.printStackTrace();
            System.exit(1);
        }

        // Process the command line arguments
        if (rawCommandLine.hasOption(S_CMD_HELP) || rawCommandLine.getOptions().length == 0) {
            printUsage();
            System.exit(0);
        }
        if (rawCommandLine.hasOption(S_CMD_VERSION)) {
            System.err.println(BuildInfo.getProduct() + " Legacy Node Config Migrator " + BuildInfo.getFullVersion());
            System.err.println();
            System.err.println(BuildInfo.getCopyright());
            System.err.println();
            System.exit(0);
        }

        // Setup properties from -config file, if specified
        Properties properties = new Properties();
        // The file is a Java properties file whose keys are the long option names.
        if (rawCommandLine.hasOption(S_ARG_CONFIG)) {
            String filename = rawCommandLine.getOptionValue(S_ARG_CONFIG);
            File file = new File(filename);
            if (!file.exists()) {
                System.err.println("Error: Config file " + filename + " does not exist");
                System.exit(1);
            }

            try {
                properties.load(new FileReader(file));
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                System.exit(1);
            }
            catch (IOException e) {
                e.printStackTrace();
                System.exit(1);
            }
        }

        // Add parameters to arguments map
        Map<String, Object> arguments = new TreeMap<String, Object>();
        // File properties are entered first, and setOption then overwrites any key also given on
        // the command line. Example: jdbc-url in the file plus --jdbc-url on the command line
        // keeps the command-line URL.
        for (String key : properties.stringPropertyNames()) {
            arguments.put(key, properties.getProperty(key));
        }
        setOption(rawCommandLine, S_ARG_LEGACY_CONFIG_FILE, arguments, null);
        setOption(rawCommandLine, S_ARG_TARGET_CONFIG_VERSION, arguments, null);
        setOption(rawCommandLine, S_ARG_TARGET_CONFIG_FILE, arguments, null);
        setOption(rawCommandLine, S_ARG_CIPHER_FILE, arguments, null);
        setOption(rawCommandLine, S_ARG_JDBC_USERNAME, arguments, null);
        setOption(rawCommandLine, S_ARG_JDBC_PASSWORD, arguments, null);
        setOption(rawCommandLine, S_ARG_JDBC_PASSWORD_IS_ENCRYPTED, arguments, "true");
        setOption(rawCommandLine, S_ARG_JDBC_URL, arguments, null);
        setOption(rawCommandLine, S_ARG_JDBC_TYPE, arguments, null);
        setOption(rawCommandLine, S_ARG_JDBC_SQLA_HA, arguments, null);
        setOption(rawCommandLine, S_ARG_JDBC_SQLA_HA_MIRROR_PRIMARY, arguments, null);
        setOption(rawCommandLine, S_ARG_JDBC_SQLA_HA_MIRROR_PARTNER_1, arguments, null);
        setOption(rawCommandLine, S_ARG_JDBC_SQLA_HA_MIRROR_PARTNER_2, arguments, null);

        // The exit status is mergeConfig's result: 0 on success, 1 on any error.
        int exitval = mergeConfig(arguments);
        System.exit(exitval);
    }

    /**
     * A non-empty target-file selects file mode and ignores the database options and
     * target-version. Otherwise database settings are required, and target-version, when given,
     * must be a positive integer. Without target-version the value stays 0, which merge(String,
     * int) reads as a new config.
     */
    private static int mergeConfig(Map<String, Object> arguments)
    {
        DatabaseConnection.Factory dbFactory = null;
        String legacyConfigFile = (String)arguments.get(S_ARG_LEGACY_CONFIG_FILE);
        String targetFile = (String)arguments.get(S_ARG_TARGET_CONFIG_FILE);
        String version  = (String)arguments.get(S_ARG_TARGET_CONFIG_VERSION);
        boolean mergeToFile = false;
        int targetVersion = 0;
        ConfigMigrator migrator = null;

        // verify input
        if (null == legacyConfigFile || legacyConfigFile.isEmpty()) {
            System.err.println("Error: Legacy node config file is null");
            return 1;
        }

        if (null != targetFile && !targetFile.isEmpty()) {
            // merge to file
            mergeToFile = true;
        }
        else {
            // merge to database
            // Get the database connection info
            try {
                // The connection settings are read from the same arguments map; a failure prints
                // its message and gives status 1.
                dbFactory = Utils.getDatabaseConnectionFactory(arguments);
            }
            catch (Utils.ExceptionMessage e) {
                System.err.println("Error: "+ e.getMessage());
                return 1;
            }

            if (null != version && !version.isEmpty()) {
                try {
                    targetVersion = Integer.parseInt(version);
                    // Example: 5 loads version 5, while 0, -2 or abc are rejected, so version 0 is
                    // reached only by leaving the option out.
                    if (0 >= targetVersion) {
                        System.err.println("Error: Target cluster config version is invalid");
                        return 1;
                    }
                }
                catch (NumberFormatException e) {
                    System.err.println("Error: Target cluster config version is invalid");
                    return 1;
                }
            }
        }
        // The finally block shuts down the database manager on every path, including early
        // returns. In file mode m_cdm is null and deinitialize does nothing.
        try {
            migrator = new ConfigMigrator();
            if (mergeToFile) {
                if (migrator.merge(legacyConfigFile, targetFile) == false) {
                    System.err.println("Error: Cannot migrate node config file");
                    return 1;
                }

            }
            else {
                if (migrator.initializeDatabase(dbFactory) == false) {
                    System.err.println("Error: Failed to initialize config database connection");
                    return 1;
                }
                if (migrator.merge(legacyConfigFile, targetVersion) == false) {
                    System.err.println("Error: Cannot migrate node config file");
                    return 1;
                }
            }
        }
        finally {
            if (migrator != null) {
                migrator.deinitialize();
            }
        }
        return 0;
    }

    /**
     * Copies an option's value into the arguments map only when the option was given: its own
     * value if it has one, otherwise def, and nothing when def is null. Example: --jdbc-url x
     * stores x, while an absent option leaves any value from the properties file untouched.
     */
    private static void setOption(CommandLine line, String key, Map<String, Object> arguments, String def)
    {
        if (line.hasOption(key)) {
            String value = line.getOptionValue(key);

            if (value == null) {
                value = def;

                if (value == null) {
                    return;
                }
            }
            arguments.put(key, value);
        }
    }

    private static void printUsage()
    {
        // Prints a fixed usage line and then every grouped option, wrapped at 120 columns with 5
        // columns of left and description padding.
        HelpFormatter formatter = new HelpFormatter();
        PrintWriter out = new PrintWriter(System.out, true);

        System.out.println();
        formatter.printWrapped(out, 120, "usage: esp_cluster_util -c <command-options>");

        // Setup the generic cmd options that New HelpFormatter can understand.
        Options rawOptions = new Options();
        for (Object obj : s_args.getOptions()) {
            rawOptions.addOption((Option)obj);
        }

        formatter.printWrapped(out, 120, " command options:");
        formatter.printOptions(out, 120, rawOptions, 5, 5);
    }

    /**
     * Checked exception whose message is complete and ready for the user. merge(Config, Config)
     * prints it and returns false, and only the security merge attaches a cause.
     */
    private static class MergeException
        extends Exception
    {
        private static final long serialVersionUID = 1L;

        public MergeException() { super(); }
        public MergeException(String msg) { super(msg); }
        public MergeException(String msg, Throwable cause) { super(msg, cause); }
        public MergeException(Throwable cause) { super(cause); }
    }
}
