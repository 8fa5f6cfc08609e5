/*
 * Turns plugin configuration and per-deployment maps into a ready-to-start ESP server process.
 * initialize must run first: it resolves the ESP home, checks or creates an optional base
 * directory, and caches plugin-wide defaults, returning false at the first bad value.
 * factoryProcessBuilder then assembles the server command line, where most options take a value
 * from the deployment's runtime map and fall back to the cached plugin default. It then writes the
 * ccx bytes, and any ccr bytes, into a per-instance working directory and sets the environment the
 * server reads. A missing manager list or runtime map, or a failed directory or file write, yields
 * a logged warning and null instead of a builder.
 */
package com.sybase.esp.cluster.plugins.apptypes;

import com.sybase.esp.cluster.ApplicationType;
import com.sybase.esp.cluster.Services;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.impl.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Application type adapter implementation for managing ESP Server applications.
 *
 */
public class Project
    implements ApplicationType
{
    /**
     * Shared by all instances; every message goes through the Message constants rather than
     * literal text.
     */
    private static Logger LOGGER = Logger.getLogger(Project.class);

    // services
    private Services  m_services;
    /**
     * Set by initialize; when true, factoryProcessBuilder logs the whole command line it built at
     * debug level.
     */
    private boolean   m_pluginDebug;

    // ESP home
    private File      m_espHome;

    // ESP binary
    private String    m_binary;                // ESP server executable

    // configuration values
    private String    m_hostname;              // hostname for network binding
    /**
     * Never placed on the command line; factoryProcessBuilder only exports it as the ESP_LICENSES
     * environment variable.
     */
    private String    m_licenseFile;           // e.g. starter.xml
    /**
     * Exported as ESP_LICENSES_PROPERTIES when set; absent means the variable is not added.
     */
    private String    m_licensePropertiesFile; // e.g. ESPServerEdition.properties
    /**
     * Plugin-wide only; there is no runtime override, so when set every deployment gets the same
     * --schema value.
     */
    private String    m_schemaFile;            // alternative schema.xml
    /**
     * Plugin-wide only and passed verbatim as --services-file.
     */
    private String    m_servicesFile;          // alternative services.xml
    /**
     * Appended after any runtime classpath entries; entries are trimmed but, unlike runtime
     * entries, not macro-expanded.
     */
    private List<String>    m_javaClasspath;         // list of jar files or directories for the Java classpath
    /**
     * Second of three levels for --sql-port: a runtime sql-port wins, then this value, then 0.
     */
    private Integer   m_sqlPort;               // default sql port
    /**
     * Null means not configured, in which case --java-max-heap is emitted only if the runtime map
     * supplies one.
     */
    private Long      m_javaMaxHeap;           // size of the maximum allocation pool for the Java VM
    /**
     * Fallback for --memory when the runtime map has no memory value.
     */
    private Long      m_memory;                // Total amount of memory to use in bytes.
    /**
     * Fallback for --time-granularity; a runtime value takes precedence.
     */
    private Integer   m_timeGranularity;
    /**
     * Fallback for --precision; a runtime value takes precedence.
     */
    private Integer   m_precision;
    /**
     * Fallback for --debug-level; a runtime value takes precedence.
     */
    private Integer   m_debugLevel;
    /**
     * Tri-state: null means unset, and only TRUE adds --utf8 when the runtime map gives no utf8
     * value.
     */
    private Boolean   m_utf8;
    /**
     * Tri-state; when used, both TRUE and FALSE produce --optimize followed by an explicit true or
     * false.
     */
    private Boolean   m_optimize;
    /**
     * Tri-state; when set, emitted as --on-error-log with an explicit true or false value.
     */
    private Boolean   m_onErrorLog;            // Specifies whether to log the input event when an error occurs
    /**
     * Tri-state; when set, emitted as --on-error-discard-record with an explicit true or false
     * value.
     */
    private Boolean   m_onErrorDiscardRecord;  // Specifies whether to discard the input event when an error occurs
    private String    m_sslKeyFile;            // SSL key file
    /**
     * Read with an explicit false fallback argument; like the key file, it only matters when a
     * secure manager is present.
     */
    private boolean   m_sslKeyFileEncrypted;   // SSL file is encrypted
    /**
     * Fallback for --debug-flags when the runtime map has no debug-flags value.
     */
    private String    m_debugFlags;            // Set debugging flags for features
    /**
     * Exported as LD_PRELOAD_64 on SunOS and as LD_PRELOAD elsewhere.
     */
    private String    m_ldPreload;             // Specifies a path to use with LD_PRELOAD environment variable as a Unix option.
    /**
     * When null, per-instance directories go under a directory named after the controller,
     * resolved against the JVM's current directory.
     */
    private File      m_baseDirectory;         // local work directory, NULL for default
    /**
     * Tri-state fallback; a runtime consistent-recovery value, true or false, always takes
     * precedence.
     */
    private Boolean   m_consistentRecovery;
    /**
     * Fallback for --meta-store-dir.
     */
    private String    m_metaStoreDir;
    /**
     * Fallback for --meta-store-size.
     */
    private Integer   m_metaStoreSize;


    /**
     * Get the base directory for this class.
     *
     * @return canonical path of the base directory
     * @throws IOException
     */
    public String getBaseDirectoryPath()
            throws IOException
    {
        // Callable only once initialize has accepted a base-directory setting; otherwise
        // m_baseDirectory is still null and this dereference throws.
        return m_baseDirectory.getCanonicalPath();
    }

    // public API

    @Override // ApplicationType
    public boolean initialize(Map<String, Object> config, Services services)
    {

        // Logs the concrete class name, so a subclass instance reports its own name rather than
        // Project.
        Message._700166.info(LOGGER, getClass().getSimpleName());

        // save the services
        m_services = services;


        // expand plugin debug flag
        Boolean pluginDebug = Utils.getBooleanValue(config, "plugin-debug");
        // A missing flag means plugin debugging is off.
        if (pluginDebug != null)
            m_pluginDebug = pluginDebug.booleanValue();
        else
            m_pluginDebug = false;


        // expand esp sdk home
        String espHome = Utils.getStringValue(config, "esp-home");
        // Lookup order is the esp-home key, then the ESP_HOME key, then the ESP_HOME environment
        // variable; the first non-null value wins.
        if (espHome == null)
            espHome = Utils.getStringValue(config, "ESP_HOME");
        // Reached only when neither configuration key produced a value.
        if (espHome == null)
            espHome = Utils.trim(System.getenv("ESP_HOME"));

        // trim esp home
        espHome = Utils.trim(espHome);

        // A null result here, after the trim just above, stops initialization; fields read later
        // in this method stay unset.
        if (espHome == null)
        {
            Message._700167.warn(LOGGER);
            return false;
        }
        // The server binary path is built from this absolute path, so a home of /opt/esp gives
        // /opt/esp/bin/esp_server.
        m_espHome = new File(espHome);


        // determine esp binary
        m_binary = m_espHome.getAbsolutePath() + "/bin/esp_server";

        // retrieve the configuration settings global to this plugin
        m_hostname          = Utils.getStringValue  (config, "hostname");
        // License settings are not checked here; they reach the server only through environment
        // variables.
        m_licenseFile       = Utils.getStringValue  (config, "license");
        m_licensePropertiesFile = Utils.getStringValue(config, "license-properties");
        m_schemaFile        = Utils.getStringValue  (config, "schema");
        m_servicesFile      = Utils.getStringValue  (config, "services-file");
        // Kept as given; trimming and dropping of entries that trim to null happen when the
        // command line is built.
        m_javaClasspath     = Utils.getListValue    (config, "java-classpath");
        // Unlike the numeric reads further down, this one has no NumberFormatException handler.
        m_sqlPort           = Utils.getIntegerValue (config, "sql-port");


        // use local base directory
        String baseDirectory = Utils.getStringValue(config, "base-directory");
        // Without this key m_baseDirectory stays null and the controller-named directory layout is
        // used.
        if (baseDirectory != null)
        {
            // local base directory specified, create it if necessary
            m_baseDirectory = new File(baseDirectory);
            if (!m_baseDirectory.exists())
            {
                // mkdirs also creates missing parent directories; a false result aborts
                // initialization.
                boolean status = m_baseDirectory.mkdirs();
                if (!status)
                {
                    Message._700168.warn(LOGGER);
                    return false;
                }
            }

            // file directory, read, and write checks
            if (!m_baseDirectory.isDirectory())
            {
                // Catches a path that already exists as a regular file.
                Message._700169.warn(LOGGER);
                return false;
            }
            if (!m_baseDirectory.canRead())
            {
                // The directory must be both readable and writable, because each deployment
                // creates subdirectories and files inside it.
                Message._700170.warn(LOGGER);
                return false;
            }
            if (!m_baseDirectory.canWrite())
            {
                Message._700171.warn(LOGGER);
                return false;
            }
        }


        // Each numeric read has its own handler, so the first malformed value logs its own message
        // and returns false, while fields read before it keep their values.
        try { m_javaMaxHeap = Utils.getLongValue(config, "java-max-heap"); }
        catch (NumberFormatException e)
        { Message._700172.warn(LOGGER, e); return false; }

        // Same pattern as above; the value is later passed unchanged as --memory.
        try { m_memory = Utils.getLongValue(config, "memory"); }
        catch (NumberFormatException e)
        { Message._700173.warn(LOGGER, e); return false; }

        // A malformed precision stops initialization just like the other numeric settings.
        try { m_precision = Utils.getIntegerValue(config,"precision"); }
        catch (NumberFormatException e)
        { Message._700174.warn(LOGGER, e); return false; }

        // Boolean reads have no handler; null means the setting was not configured.
        m_consistentRecovery = Utils.getBooleanValue(config,"consistent-recovery");

        m_metaStoreDir = Utils.getStringValue(config, "meta-store-dir");
        // Read alongside meta-store-dir; each falls back separately in factoryProcessBuilder.
        try { m_metaStoreSize = Utils.getIntegerValue(config, "meta-store-size"); }
        catch (NumberFormatException e)
        { Message._700213.warn(LOGGER, e); return false; }

        // Parsed here so that a bad value is reported at startup rather than when a deployment is
        // launched.
        try { m_debugLevel = Utils.getIntegerValue(config,"debug-level"); }
        catch (NumberFormatException e)
        { Message._700175.warn(LOGGER, e); return false; }

        // Parsing failures get their own message constant.
        try { m_timeGranularity = Utils.getIntegerValue(config, "time-granularity"); }
        catch (NumberFormatException e)
        { Message._700190.warn(LOGGER, e); return false; }

        // The two booleans are stored tri-state so that "unset" can be told apart from false.
        m_utf8   = Utils.getBooleanValue(config,"utf8");
        m_optimize = Utils.getBooleanValue(config,"optimize");
        // Optional SSL key file for secure manager interface
        m_sslKeyFile = Utils.getStringValue(config, "ssl-key-file" );
        // Stored as a primitive, unlike the other booleans, so it has no unset state.
        m_sslKeyFileEncrypted = Utils.getBooleanValue(config,"ssl-key-file-encrypted", false );
        m_debugFlags = Utils.getStringValue(config, "debug-flags");
        m_ldPreload = Utils.getStringValue(config, "ld-preload");
        m_onErrorLog = Utils.getBooleanValue(config, "on-error-log");
        m_onErrorDiscardRecord = Utils.getBooleanValue(config, "on-error-discard-record");


        // Reaching this point means every check passed, and factoryProcessBuilder can rely on
        // m_espHome and m_binary being set.
        return true;
    }

    /**
     * Builds arguments first and touches the file system only afterwards, so the manager-list and
     * runtime checks return null before any directory or file is created. Most options follow one
     * rule: a value in the runtime map wins, then the plugin default cached by initialize,
     * otherwise the option is left out.
     */
    @SuppressWarnings("unchecked")
    @Override // ApplicationType
    public ProcessBuilder factoryProcessBuilder(Map<String, Object> deployment)
    {
        // container specific settings
        List<String> commandLine = new ArrayList<String>();

        // start with ESP Server binary
        commandLine.add(m_binary);


        // application settings
        commandLine.add("--cluster-container");

        // The same application-id value is also exported as ESP_APPLICATION_INSTANCE_ID below.
        commandLine.add("--cluster-container-id");
        commandLine.add((String) deployment.get("application-id"));

        commandLine.add("--log-to");
        commandLine.add("4");

        // An absent manager-primary key adds nothing.
        if (((String) deployment.get("manager-primary")) != null)
        {
            // setting manager primary is optional
            commandLine.add("--cluster-container-manager-primary");
            commandLine.add((String) deployment.get("manager-primary"));
        }


        // Unchecked cast: the elements are assumed to be Strings, and each one becomes its own
        // --cluster-container-manager argument.
        List<String>managers = (List<String>)deployment.get("manager-list");
        if (managers == null)
        {
            Message._700176.warn(LOGGER);
            return null;
        }
        // An empty list is rejected separately from a missing one, with its own message.
        if (managers.size() == 0)
        {
            Message._700177.warn(LOGGER);
            return null;
        }
        int numberOfSecureManagerInterfaces = 0;
        for (String manager: managers)
        {
            commandLine.add("--cluster-container-manager");
            commandLine.add(manager);
            if (manager.startsWith("https://")) numberOfSecureManagerInterfaces++;
        }
        if (( numberOfSecureManagerInterfaces > 0 ) && ( numberOfSecureManagerInterfaces != managers.size()))
        {
            // mixed manager URL protocols
            numberOfSecureManagerInterfaces = -1;
        }


        // A relative name that matches the file written into the working directory below; it
        // resolves because the builder's directory is set to that directory.
        commandLine.add("--ccx");
        commandLine.add("esp_server.ccx");

        // The license file is handled through the environment further down, so nothing is added to
        // the command line here.
        if (m_licenseFile != null)
        {
        }
        // Schema and hostname exist only as plugin-wide settings.
        if (m_schemaFile != null)
        {
            commandLine.add("--schema");
            commandLine.add(m_schemaFile);
        }
        if (m_hostname != null)
        {
            commandLine.add("--hostname");
            commandLine.add(m_hostname);
        }

        // retrieve runtime
        @SuppressWarnings("unchecked")
        Map<String, Object> runtime = (Map<String, Object>) deployment.get("application-runtime");
        // Checked after several arguments have been appended; returning null simply discards them.
        if (runtime == null)
        {
            Message._700178.warn(LOGGER);
            return null;
        }
        // ccr settings
        byte [] ccr = (byte []) runtime.get("ccr");
        // The same condition guards writing esp_server.ccr, so this flag appears only when that
        // file is also written.
        if ((ccr != null) && (ccr.length > 0))
        {
            commandLine.add("--ccr");
            commandLine.add("esp_server.ccr");
        }

        // The flag is always present; when the runtime map has no command port, 0 is passed.
        commandLine.add("--command-port");
        Integer commandPort = Utils.getIntegerValue(runtime, "command-port");
        if (commandPort != null)
        {
            commandLine.add(commandPort.toString());
        }
        else
        {
            // no runtime command-port, resort to default
            commandLine.add("0");
        }

        // Three levels. Example: no runtime sql-port and a plugin default of 9000 gives --sql-port
        // 9000; with neither, it gives --sql-port 0.
        commandLine.add("--sql-port");
        Integer sqlPort = Utils.getIntegerValue(runtime, "sql-port");
        if (sqlPort != null)
        {
            commandLine.add(sqlPort.toString());
        }
        else
        {
            // If sql port not explicitly configured then fall back to the plugin default.
            if (m_sqlPort != null)
            {
                commandLine.add(m_sqlPort.toString());
            }
            else
            {
                // If no default specified use 0
                commandLine.add("0");
            }
        }

        // Runtime-only setting with no plugin default.
        Integer gatewayPort = Utils.getIntegerValue(runtime, "gateway-port");
        if (gatewayPort != null)
        {
            commandLine.add("--gateway-port");
            commandLine.add(gatewayPort.toString());
        }

        // Emitted only when the runtime value is present and true.
        Boolean ignoreConfigTopology = Utils.getBooleanValue(runtime,"ignore-config-topology");
        if( ( ignoreConfigTopology != null ) && ignoreConfigTopology.booleanValue() )
        {
            commandLine.add("--ignore-config-topology");
        }

        // A runtime value overrides the plugin default; with neither, no flag is added.
        Integer time_granularity = Utils.getIntegerValue(runtime,"time-granularity");
        if( time_granularity != null )
        {
            commandLine.add("--time-granularity");
            commandLine.add(time_granularity.toString());
        }
        else if( m_timeGranularity != null)
        {
            commandLine.add("--time-granularity");
            commandLine.add(m_timeGranularity.toString());
        }

        // Passed as a string without any parsing.
        String rate = Utils.getStringValue(runtime,"rate");
        if( rate != null )
        {
            commandLine.add("--rate");
            commandLine.add(rate);
        }

        Integer precision = Utils.getIntegerValue(runtime,"precision");
        if( precision != null )
        {
            commandLine.add("--precision");
            commandLine.add(precision.toString());
        }
        else if ( m_precision != null )
        {
            commandLine.add("--precision");
            commandLine.add(m_precision.toString());
        }

        // Runtime-only setting.
        Integer autoCpTrans = Utils.getIntegerValue(runtime,"auto-cp-trans");
        if (autoCpTrans != null)
        {
            commandLine.add("--auto-cp-trans");
            commandLine.add(autoCpTrans.toString());
        }

        // An explicit runtime false suppresses the flag even when the plugin default is true,
        // because the else branch is not reached in that case.
        Boolean consistent_recovery = Utils.getBooleanValue(runtime,"consistent-recovery");
        if(consistent_recovery != null)
        {
            if(consistent_recovery)
                commandLine.add("--consistent-recovery");
        }
        else if(m_consistentRecovery != null)
        {
            if(m_consistentRecovery)
                commandLine.add("--consistent-recovery");
        }

        // The runtime directory is used verbatim, with no macro expansion.
        String meta_store_dir = Utils.getStringValue(runtime,"meta-store-dir");
        if(meta_store_dir != null)
        {
            commandLine.add("--meta-store-dir");
            commandLine.add(meta_store_dir);
        }
        else if(m_metaStoreDir != null)
        {
            commandLine.add("--meta-store-dir");
            commandLine.add(m_metaStoreDir);
        }

        Integer meta_store_size = Utils.getIntegerValue(runtime,"meta-store-size");
        if(meta_store_size != null)
        {
            commandLine.add("--meta-store-size");
            commandLine.add(meta_store_size.toString());
        }
        else if(m_metaStoreSize != null)
        {
            commandLine.add("--meta-store-size");
            commandLine.add(m_metaStoreSize.toString());
        }

        // The same runtime-then-plugin fallback applies to debug level, memory and the Java heap
        // below.
        Integer debugLevel = Utils.getIntegerValue(runtime,"debug-level");
        if( debugLevel != null )
        {
            commandLine.add("--debug-level");
            commandLine.add(debugLevel.toString());
        }
        else if( m_debugLevel != null )
        {
            commandLine.add("--debug-level");
            commandLine.add(m_debugLevel.toString());
        }

        Long memory = Utils.getLongValue(runtime,"memory");
        if( memory != null )
        {
            commandLine.add("--memory");
            commandLine.add(memory.toString());
        }
        else if( m_memory != null )
        {
            commandLine.add("--memory");
            commandLine.add(m_memory.toString());
        }

        // Same precedence as consistent recovery: a runtime false hides a plugin TRUE.
        Boolean utf8     = Utils.getBooleanValue(runtime,"utf8");
        if( utf8 != null )
        {
            if( utf8.booleanValue() )
                commandLine.add("--utf8");
        }
        // enable utf8 only if set to TRUE
        else if( m_utf8 != null && m_utf8.booleanValue() )
        {
            commandLine.add("--utf8");
        }

        // Runtime-only; the runtime key is ws-enabled and the emitted flag is --ws-enable.
        Boolean ws_enable = Utils.getBooleanValue(runtime, "ws-enabled");
        if( ws_enable != null )
        {
            if ( ws_enable.booleanValue() )
            {
                commandLine.add("--ws-enable");
            }
        }

        // Unlike utf8, this is a valued option, so false is passed explicitly as --optimize false.
        Boolean optimize = Utils.getBooleanValue(runtime,"optimize");
        if( optimize != null )
        {
            commandLine.add("--optimize");
            if( optimize.booleanValue())
            {
                commandLine.add("true");
            }
            else
            {
                commandLine.add("false");
            }
        }
        else if(m_optimize != null )
        {
            commandLine.add("--optimize");
            if( m_optimize.booleanValue())
            {
                commandLine.add("true");
            }
            else
            {
                commandLine.add("false");
            }
        }

        // Same valued-option pattern: runtime value first, then plugin default, with an explicit
        // true or false.
        Boolean onErrorLog = Utils.getBooleanValue(runtime,"on-error-log");
        if ( onErrorLog != null )
        {
            commandLine.add("--on-error-log");
            if (onErrorLog.booleanValue())
            {
                commandLine.add("true");
            }
            else
            {
                commandLine.add("false");
            }
        }
        else if ( m_onErrorLog != null )
        {
            commandLine.add("--on-error-log");
            if (m_onErrorLog.booleanValue())
            {
                commandLine.add("true");
            }
            else
            {
                commandLine.add("false");
            }
        }

        // Same pattern as on-error-log.
        Boolean onErrorDiscardRecord = Utils.getBooleanValue(runtime,"on-error-discard-record");
        if ( onErrorDiscardRecord != null )
        {
            commandLine.add("--on-error-discard-record");
            if (onErrorDiscardRecord.booleanValue())
            {
                commandLine.add("true");
            }
            else
            {
                commandLine.add("false");
            }
        }
        else if ( m_onErrorDiscardRecord != null )
        {
            commandLine.add("--on-error-discard-record");
            if (m_onErrorDiscardRecord.booleanValue())
            {
                commandLine.add("true");
            }
            else
            {
                commandLine.add("false");
            }
        }


        // Add SSL key file details if a secure Manager interface is used
        if ( numberOfSecureManagerInterfaces != 0 )
        {
            // Use SSL key file if specified
            if( m_sslKeyFile != null )
            {
                // Reached whenever the marker is nonzero, so a mix of http and https managers (-1)
                // also gets the key file.
                commandLine.add("--ssl-key-file");
                commandLine.add(m_sslKeyFile);
            }
            // Independent of the key file check above, so this flag can appear without
            // --ssl-key-file.
            if( m_sslKeyFileEncrypted )
            {
                commandLine.add("--ssl-key-file-encrypted");
            }
        }

        // Add debug-flags option, runtime setting first, then plugin configuration
        String debugFlags = Utils.getStringValue(runtime,"debug-flags");
        // The runtime string wins outright; the two flag sets are not merged.
        if( debugFlags != null )
        {
            commandLine.add("--debug-flags");
            commandLine.add(debugFlags);
        }
        else if( m_debugFlags != null )
        {
            commandLine.add("--debug-flags");
            commandLine.add(m_debugFlags);
        }

        // Runtime heap size first, then the plugin default.
        Long   javaMaxHeap = Utils.getLongValue(runtime,"java-max-heap");
        if( javaMaxHeap != null )
        {
            commandLine.add("--java-max-heap");
            commandLine.add(javaMaxHeap.toString());
        }
        else if( m_javaMaxHeap != null)
        {
            commandLine.add("--java-max-heap");
            commandLine.add(m_javaMaxHeap.toString());
        }

        // Each runtime entry is macro-expanded and then trimmed; entries that trim to null are
        // dropped, and each surviving one gets its own --java-classpath pair.
        List<String>javaClasspath = Utils.getListValue(runtime,"java-classpath");
        if (javaClasspath != null)
        {
            for (String entry : javaClasspath)
            {
                // expand potential macros
                String path = m_services.getMacroService().expand(entry);
                String trimmed = Utils.trim(path);
                if (trimmed != null)
                {
                    commandLine.add("--java-classpath");
                    commandLine.add(trimmed);
                }

            }
        }
        // Plugin entries are always appended after the runtime ones, not replaced by them, and
        // they are not macro-expanded.
        if (m_javaClasspath != null)
        {
            for (String entry : m_javaClasspath)
            {
                String trimmed = Utils.trim(entry);
                if (trimmed != null)
                {
                    commandLine.add("--java-classpath");
                    commandLine.add(trimmed);
                }
            }
        }

        // Plugin-wide only, passed verbatim.
        if(m_servicesFile != null)
        {
            commandLine.add("--services-file");
            commandLine.add(m_servicesFile);
        }

        // The expanded and trimmed value is added only when the result is not null.
        String badRecordFile = Utils.getStringValue(runtime,"bad-record-file");
        String trimmed = Utils.trim(m_services.getMacroService().expand(badRecordFile));
        if(trimmed != null)
        {
            commandLine.add("--bad-record-file");
            commandLine.add(trimmed);
        }

        // create temporary local directory for container operation
        String controllerName    = (String) deployment.get("controller-name");
        // Example: workspace default, application p1 and index 0 give default.p1.0, placed under
        // the base directory when one is set, otherwise under a directory named after the
        // controller.
        String workspaceName   = (String) deployment.get("workspace-name");
        String applicationName   = (String) deployment.get("application-name");
        // The instance index must be present; unboxing a null Integer throws.
        int    applicationInstanceIndex = (Integer)deployment.get("application-instance-index");
        String localDirectoryName = workspaceName + "." + applicationName + "." + applicationInstanceIndex;
        File   localDirectory = new File(localDirectoryName);
        File   workingDirectory = null;
        if (m_baseDirectory != null)
        {
            // we have a base directory, use it
            workingDirectory = new File(m_baseDirectory, localDirectoryName);
        }
        else
        {
            // no base directory, use controller manager directory
            workingDirectory = new File(controllerName, localDirectoryName);
        }
        // Logs the absolute path, which shows where a relative controller directory actually
        // resolved.
        Message._700179.debug(LOGGER, workingDirectory.getAbsolutePath());


        // create local working directory
        if (!workingDirectory.exists())
        {
            // An existing directory is reused as is; a false result from mkdirs aborts with null.
            boolean status = workingDirectory.mkdirs();
            if (!status)
            {
                Message._700180.warn(LOGGER);
                return null;
            }
        }


        // save the ccx file in the local work directory
        FileOutputStream outputStream = null;
        // ccx is written unconditionally; if it is missing, write(null) throws
        // NullPointerException, which the catch below turns into a warning and a null return.
        byte [] ccx    = (byte []) runtime.get("ccx");
        try
        {
            // deploy CCX file on disk
            outputStream = new FileOutputStream(workingDirectory.getPath() + "/esp_server.ccx");
            // The file name must match the --ccx argument added earlier.
            outputStream.write(ccx);
        }
        catch (Exception e)
        {
            // we have a problem deploying CCX, bail
            Message._700181.warn(LOGGER, e);
            return null;
        }
        finally
        {
            // close runs on both the success and failure paths; a failure while closing is
            // ignored.
            if (outputStream != null)
            {
                // cleanup
                try   { outputStream.close(); }
                catch (IOException e) {};
            }
        }


        // transfer ccr only if present
        if ((ccr != null) && (ccr.length > 0))
        {
            // Reuses outputStream, which is reassigned here, so the finally block closes only this
            // second stream.
            try
            {
                // deploy CCR file on disk
                outputStream = new FileOutputStream(workingDirectory.getPath() + "/esp_server.ccr");
                // The file name must match the --ccr argument added earlier under the same
                // condition.
                outputStream.write(ccr);
            }
            catch (Exception e)
            {
                // we have a problem deploying CCR, bail
                Message._700182.warn(LOGGER, e);
                return null;
            }
            finally
            {
                if (outputStream != null)
                {
                    // cleanup
                    try   { outputStream.close(); }
                    catch (IOException e) {};
                }
            }
        }


        // create process builder
        ProcessBuilder pb = new ProcessBuilder(commandLine);
        // Makes the relative file names in the arguments resolve against the per-instance
        // directory.
        pb.directory(workingDirectory);


        // environment
        pb.environment().put("ESP_HOME", m_espHome.getAbsolutePath());
        // The process environment map rejects null values, so application-session-id and
        // application-id must both be present in the deployment map.
        pb.environment().put("ESP_APPLICATION_SESSION_ID", (String) deployment.get("application-session-id"));
        pb.environment().put("ESP_APPLICATION_INSTANCE_ID", (String) deployment.get("application-id"));
        // License settings reach the server only through these variables.
        if (m_licenseFile != null)
            pb.environment().put("ESP_LICENSES", m_licenseFile);
        if (m_licensePropertiesFile != null)
            pb.environment().put("ESP_LICENSES_PROPERTIES", m_licensePropertiesFile);
        if (m_ldPreload != null)
        {
            // Exact, case-insensitive match on the os.name property.
            if( System.getProperty("os.name").equalsIgnoreCase("SunOS") )
                pb.environment().put("LD_PRELOAD_64", m_ldPreload);
            else
                pb.environment().put("LD_PRELOAD", m_ldPreload);
        }


        // debugging
        if (m_pluginDebug)
        {
            // Used only for the log message; tokens are joined with single spaces and not quoted,
            // so arguments that contain spaces are not shown unambiguously.
            String command = new String();
            for (String token : commandLine)
                command += token + " ";
            Message._700183.debug(LOGGER, command);
        }


        // The builder is returned without starting a process; starting it is left to the caller.
        return pb;
    }
}
