/*
 * A command-line tool that copies cache-map persistence entries from a file store directory into a
 * database store. main builds the options, parses the arguments, handles help and version, loads
 * an optional properties config file, overlays the command-line values on it and passes the merged
 * map to importPersistence. That method builds a database connection factory, creates an importer,
 * sets overwrite, initializes the file store and then the database store, runs the import over the
 * four cache-info stores and deinitializes in a finally block. Each per-type import reads the file
 * keys and copies a key-value pair unless the key already exists in the database and overwrite is
 * off. The process exits with status 1 on reported setup failures and 0 otherwise.
 */
package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;
import com.sybase.esp.cluster.BuildInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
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

/**
 * Imports cache map persistence data from a file store into a database store.
 */
public class CacheMapImporter
{
    /* Command line arguments/options. */
    private static final String S_CMD_HELP = "help";
    /**
     * These long option names also serve as keys in the merged options map and as the property
     * names read from the config file.
     */
    private static final String S_CMD_VERSION = "version";
    private static final String S_ARG_CONFIG = "config";
    private static final String S_ARG_OVERWRITE = "overwrite";
    private static final String S_ARG_CIPHER_FILE = "cipher-file";
    private static final String S_ARG_PERSISTENCE_DIRECTORY = "persistence-directory";
    private static final String S_ARG_JDBC_USERNAME = "jdbc-username";
    private static final String S_ARG_JDBC_PASSWORD = "jdbc-password";
    private static final String S_ARG_JDBC_PASSWORD_IS_ENCRYPTED = "jdbc-password-is-encrypted";
    private static final String S_ARG_JDBC_URL = "jdbc-url";
    private static final String S_ARG_JDBC_TYPE = "jdbc-type";
    private static final String S_ARG_JDBC_SQLA_HA = "jdbc-sqla-ha";
    private static final String S_ARG_JDBC_SQLA_HA_MIRROR_PRIMARY = "jdbc-sqla-ha-mirror-primary";
    private static final String S_ARG_JDBC_SQLA_HA_MIRROR_PARTNER_1 = "jdbc-sqla-ha-mirror-partner-1";
    private static final String S_ARG_JDBC_SQLA_HA_MIRROR_PARTNER_2 = "jdbc-sqla-ha-mirror-partner-2";

    /* Command line options */
    private static Options s_options;
    /**
     * Holds every option; printUsage lists its members, so it must be populated before usage is
     * printed.
     */
    private static OptionGroup s_args;

    /**
     * The different cache map stores.
     * Each controls a different cache map type.
     */
    private CacheMapStore.DataServicesStore  m_dataServices;
    private CacheMapStore.WorkspacesStore  m_workspaces;
    private CacheMapStore.ApplicationsStore  m_applications;
    private CacheMapStore.ApplicationRuntimesStore  m_applicationRuntimes;

    /* File store. */
    private CacheMapStore.FileStore m_fileStore;

    /* Database store. */
    private CacheMapStore.DbStore m_dbStore;

    /* Overwrite existing key in database or not. */
    private boolean m_overwrite = false;

    /**
     * Builds the four cache-info stores with a null argument; the file and database stores stay
     * null until initializeFileStore and initializeDatabaseStore succeed, and importInfo needs
     * both.
     */
    public CacheMapImporter()
    {
        m_dataServices = new CacheMapStore.DataServicesStore(null);
        m_workspaces = new CacheMapStore.WorkspacesStore(null);
        m_applications = new CacheMapStore.ApplicationsStore(null);
        m_applicationRuntimes = new CacheMapStore.ApplicationRuntimesStore(null);
    }

    /**
     * Takes caller-supplied cache-info stores; the file and database stores still have to be set
     * up through the two initialize methods.
     */
    public CacheMapImporter(final CacheMapStore cacheStore, final CacheMapStore.DataServicesStore dataServices, final CacheMapStore.WorkspacesStore workspaces, final CacheMapStore.ApplicationsStore applications, final CacheMapStore.ApplicationRuntimesStore applicationRuntimes)
    {
        m_dataServices = dataServices;
        m_workspaces = workspaces;
        m_applications = applications;
        m_applicationRuntimes = applicationRuntimes;
    }

    /**
     * Initialize file store by given persistence directory.
     */
    public boolean initializeFileStore(final String persistenceDirectory)
    {
        // Only the directory's existence is checked; a missing path prints a message and returns
        // false instead of throwing.
        final File persistenceDir = new File(persistenceDirectory);
        if (!persistenceDir.exists())
        {
            System.err.println("Persistence directory " + persistenceDirectory + " does not exist");
            return false;
        }
        
        m_fileStore = new CacheMapStore.FileStore(persistenceDir);
        m_fileStore.initialize();
        return true;
    }

    /**
     * Initialize database store.
     */
    public boolean initializeDatabaseStore(final DatabaseConnection.Factory factory)
    {
        // Create database pool with one database connection only.
        DatabasePool<CacheDatabaseAccessor> dbPool = new DatabasePool<CacheDatabaseAccessor>(1, new CacheDatabaseAccessor.Factory(factory));

        // The pool holds a single connection, and acquiring then releasing it up front makes a bad
        // database configuration fail here with false rather than partway through an import.
        try
        {
            // Test database connection. 
            CacheDatabaseAccessor dbAccessor = dbPool.acquire();
            dbPool.release(dbAccessor);
        }
        catch (Exception e)
        {
            System.err.println("Unable to establish connection to database");
            e.printStackTrace();
            return false;
        }

        // The store is built only after the connection test passes and is initialized before true
        // is returned.
        CacheDatabaseManager dbManager = new CacheDatabaseManager(dbPool);
        m_dbStore = new CacheMapStore.DbStore(dbManager);
        
        m_dbStore.initialize();
        return true;
    }

    /**
     * De-initialize stores.
     */
    public void deinitialize()
    {
        // Only the database store is torn down; clearing the field makes a second call do nothing.
        if (m_dbStore != null)
        {
            m_dbStore.deinitialize();
            m_dbStore = null;
        }
    }

    /**
     * import persistence data.
     */
    public boolean importInfo()
    {
        // The types are processed in a fixed order and each call's boolean result is discarded, so
        // a failure on one type does not stop the others, and this method always returns true.
        importInfo(m_fileStore, m_dbStore, m_dataServices);
        importInfo(m_fileStore, m_dbStore, m_workspaces);
        importInfo(m_fileStore, m_dbStore, m_applications);
        importInfo(m_fileStore, m_dbStore, m_applicationRuntimes);
        return true;
    }

    /**
     * Read persistence data from file store and write to database store.
     */
    private <_Class extends DataSerializable> boolean importInfo(final CacheMapStore.Store fileStore, final CacheMapStore.Store dbStore, final CacheMapStore.CacheInfoStore<?, _Class> cacheInfoStore)
    {
        String cacheInfoTypeName = "";
        // The type code is mapped to a label used only in messages; for example, a type of 3
        // prints as "application".
        switch (cacheInfoStore.getType())
        {
        case 1:
            cacheInfoTypeName = "data service";
            break;
        case 2:
            cacheInfoTypeName = "workspace";
            break;
        case 3:
            cacheInfoTypeName = "application";
            break;
        case 4:
            cacheInfoTypeName = "application runtime";
            break;
        default:
            cacheInfoTypeName = "unknown";
            break;
        }

        Set<String> keys = null;
        
        // Try to read from file store.
        try
        {
            // A file-store read error aborts only this type: the message goes to stdout and false
            // is returned.
            keys = fileStore.keySet(cacheInfoStore);
        }
        catch (Exception e)
        {
            System.out.println("Error reading " + cacheInfoTypeName + " persistence data, data might be corrupted");
            return false;
        }
        
        // Database keys are fetched once per type; an exception here is not caught locally and
        // reaches the catch in importPersistence, which then exits with 1.
        Set<String> dbKeys = dbStore.keySet(cacheInfoStore);
        
        // A null key set and an empty key set both report "No persistence data" and count as
        // success.
        if (keys != null)
        {
            if (keys.isEmpty())
            {
                System.out.println("No persistence data for type " + cacheInfoTypeName);
                return true;
            }

            for (final String key : keys)
            {
                System.out.println("Importing key: " + key);
                // For example, a key present in both stores is skipped when overwrite is false;
                // when overwrite is true, the file value replaces the database value.
                if (dbKeys.contains(key) && !m_overwrite)
                    System.out.println("Key " + key + " already exists, this key-value pair is not imported");
                else
                {
                    // Each value is loaded from the file store just before it is written, one key
                    // at a time.
                    _Class value = fileStore.load(cacheInfoStore, key);
                    dbStore.store(cacheInfoStore, key, value);
                }
            }
        }
        else
            System.out.println("No persistence data for type " + cacheInfoTypeName);
                    
        return true;
    }

    /**
     * Must be set before importInfo runs; importPersistence sets it from the merged options.
     */
    public void setOverwrite(final boolean flag)
    {
        m_overwrite = flag;
    }

    /* Program entry. */
    public static void main(final String[] args)
    {
        // The static fields are filled here and read later by printUsage.
        s_options = new Options();
        s_args = new OptionGroup();
        s_args.setRequired(false);

        final Option optHelp = new Option(null, S_CMD_HELP, false, S_CMD_HELP);
        s_args.addOption(optHelp);

        final Option optVersion = new Option(null, S_CMD_VERSION, false, S_CMD_VERSION);
        s_args.addOption(optVersion);

        final Option optConfig = new Option(null, S_ARG_CONFIG, true, "Config file containing command options");
        optConfig.setArgName("file");
        s_args.addOption(optConfig);

        final Option optOverwrite = new Option(null, S_ARG_OVERWRITE, false, "Overwrite existing key");
        optOverwrite.setOptionalArg(true);
        s_args.addOption(optOverwrite);

        final Option optCipherFile = new Option(null, S_ARG_CIPHER_FILE, true, "Cipher file");
        optCipherFile.setArgName("file");
        s_args.addOption(optCipherFile);

        final Option optPersistenceDirectory = new Option(null, S_ARG_PERSISTENCE_DIRECTORY, true, "Persistence directory");
        s_args.addOption(optPersistenceDirectory);

        final Option optJdbcUsername = new Option(null, S_ARG_JDBC_USERNAME, true, "JDBC username");
        s_args.addOption(optJdbcUsername);

        final Option optJdbcPassword = new Option(null, S_ARG_JDBC_PASSWORD, true, "JDBC password");
        s_args.addOption(optJdbcPassword);

        final Option optJdbcPasswordIsEncrypted = new Option(null, S_ARG_JDBC_PASSWORD_IS_ENCRYPTED, true, "JDBC password is encrypted");
        // Marked as taking an optional value; when the flag is given bare, setOption substitutes
        // "true".
        optJdbcPasswordIsEncrypted.setOptionalArg(true);
        s_args.addOption(optJdbcPasswordIsEncrypted);

        final Option optJdbcUrl = new Option(null, S_ARG_JDBC_URL, true, "JDBC URL");
        s_args.addOption(optJdbcUrl);

        final Option optJdbcType = new Option(null, S_ARG_JDBC_TYPE, true, "JDBC database type");
        s_args.addOption(optJdbcType);

        final Option optJdbcSqlaHa = new Option(null, S_ARG_JDBC_SQLA_HA, true, "JDBC sqla ha enabled");
        s_args.addOption(optJdbcSqlaHa);

        final Option optJdbcSqlaHaMirrorPrimary = new Option(null, S_ARG_JDBC_SQLA_HA_MIRROR_PRIMARY, true, "SQLA mirror primary");
        s_args.addOption(optJdbcSqlaHaMirrorPrimary);

        final Option optJdbcSqlaHaMirrorPartner1 = new Option(null, S_ARG_JDBC_SQLA_HA_MIRROR_PARTNER_1, true, "SQLA mirror partner 1");
        s_args.addOption(optJdbcSqlaHaMirrorPartner1);

        final Option optJdbcSqlaHaMirrorPartner2 = new Option(null, S_ARG_JDBC_SQLA_HA_MIRROR_PARTNER_2, true, "SQLA mirror partner 2");
        s_args.addOption(optJdbcSqlaHaMirrorPartner2);

        s_options.addOptionGroup(s_args);

        final CommandLineParser parser = new PosixParser();
        CommandLine cmd = null;

        try
        {
            // Every parse failure prints an error and exits with 1, so cmd is non-null after this
            // block.
            cmd = parser.parse(s_options, args);
        }
        catch (final UnrecognizedOptionException e)
        {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
        catch (final ParseException e)
        {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
        catch (final Exception e)
        {
            System.err.println("Error: Unknown error parsing command line");
            e.printStackTrace();
            System.exit(1);
        }

        // Running with no options at all also prints usage and exits with status 0.
        if (cmd.hasOption(S_CMD_HELP) || cmd.getOptions().length == 0)
        {
            printUsage();
            System.exit(0);
        }

        if (cmd.hasOption(S_CMD_VERSION))
        {
            System.err.println(BuildInfo.getProduct() + " Persistence Import " + BuildInfo.getFullVersion());
            System.err.println();
            System.err.println(BuildInfo.getCopyright());
            System.err.println();
            System.exit(0);
        }

        /*
         * If --config option is specified, load command options from the config file.
         */
        final Properties config = new Properties();
        // The config file must exist and is read as Java properties; any load error prints a stack
        // trace and exits with 1.
        if (cmd.hasOption(S_ARG_CONFIG))
        {
            final String configFilePath = cmd.getOptionValue(S_ARG_CONFIG);
            final File configFile = new File(configFilePath);
            if (!configFile.exists())
            {
                System.err.println("Error: Config file " + configFilePath + " does not exist");
                System.exit(1);
            }
            try
            {
                config.load(new FileReader(configFile));
            }
            catch (final FileNotFoundException e)
            {
                e.printStackTrace();
                System.exit(1);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                System.exit(1);
            }
        }

        /*
         * Convert the config file options to internal options map.
         */
        final Map<String, Object> options = new TreeMap<String, Object>();
        // Config entries are copied first, so the later setOption calls let command-line values
        // replace them. For example, jdbc-url=A in the file plus --jdbc-url B on the command line
        // leaves B in the map.
        for (String name : config.stringPropertyNames())
        {
            options.put(name, config.getProperty(name));
        }

        /*
         * Set command line arguments to options map.
         * An argument set in command line overrides the one from config file;
         * an option given without a value takes the default value below.
         */
        setOption(cmd, S_ARG_JDBC_USERNAME, options, null);
        setOption(cmd, S_ARG_JDBC_PASSWORD, options, null);
        // A bare --jdbc-password-is-encrypted becomes "true"; an explicit value is kept as given.
        setOption(cmd, S_ARG_JDBC_PASSWORD_IS_ENCRYPTED, options, "true");
        setOption(cmd, S_ARG_JDBC_URL, options, null);
        setOption(cmd, S_ARG_JDBC_TYPE, options, null);
        setOption(cmd, S_ARG_JDBC_SQLA_HA, options, null);
        setOption(cmd, S_ARG_JDBC_SQLA_HA_MIRROR_PRIMARY, options, null);
        setOption(cmd, S_ARG_JDBC_SQLA_HA_MIRROR_PARTNER_1, options, null);
        setOption(cmd, S_ARG_JDBC_SQLA_HA_MIRROR_PARTNER_2, options, null);
        setOption(cmd, S_ARG_CIPHER_FILE, options, null);
        // A bare --overwrite becomes "true"; help, version and config are not copied into the map.
        setOption(cmd, S_ARG_OVERWRITE, options, "true");
        setOption(cmd, S_ARG_PERSISTENCE_DIRECTORY, options, null);

        // The process exit status is the value returned by importPersistence: 0 or 1.
        System.exit(importPersistence(options));
    }

    private static int importPersistence(final Map<String, Object> options)
    {
        // Values from both sources are strings, so the cast holds for keys set by config or
        // setOption.
        final String persistenceDirectory = (String) options.get(S_ARG_PERSISTENCE_DIRECTORY);
        if (persistenceDirectory == null || persistenceDirectory.isEmpty())
        {
            System.err.println("Error: Persistence directory is null");
            return 1;
        }

        DatabaseConnection.Factory dbFactory;

        try
        {
            // Only a Utils.ExceptionMessage failure is turned into an error message and a return
            // of 1 here.
            dbFactory = Utils.getDatabaseConnectionFactory(options);
        }
        catch (final Utils.ExceptionMessage e)
        {
            System.err.println("Error: " + e.getMessage());
            return 1;
        }

        CacheMapImporter cacheMapImporter = null;

        try
        {
            cacheMapImporter = new CacheMapImporter();

            // Reads the overwrite value from the merged map through Utils.isTrue, passing false as
            // the second argument.
            cacheMapImporter.setOverwrite(Utils.isTrue((String) options.get(S_ARG_OVERWRITE), false));

            // The file store is set up first; the database store is attempted only if the file
            // store succeeds.
            if (!cacheMapImporter.initializeFileStore(persistenceDirectory))
            {
                System.err.println("Error: Failed to initialize file storage on persistence data");
                return 1;
            }
            
            if (!cacheMapImporter.initializeDatabaseStore(dbFactory))
            {
                System.err.println("Error: Failed to initialize database storage on persistence data");
                return 1;
            }
            
            // The result is ignored, so per-type read errors are printed but the tool still exits
            // with 0.
            cacheMapImporter.importInfo();
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            return 1;
        }
        finally
        {
            // This also runs on the early returns above, so an initialized database store is
            // always deinitialized.
            if (cacheMapImporter != null)
                cacheMapImporter.deinitialize();
        }

        return 0;
    }

    private static void setOption(final CommandLine cmd, final String optionName, final Map<String, Object> options, final String defaultValue)
    {
        // Acts only when the option is present. A value given on the command line always wins; if
        // the option is bare, the default is used, and a null default leaves the map unchanged,
        // keeping any config-file value.
        if (cmd.hasOption(optionName))
        {
            String optionValue = cmd.getOptionValue(optionName);
            if (optionValue == null)
            {
                optionValue = defaultValue;
                if (optionValue == null)
                    return;
            }
            options.put(optionName, optionValue);
        }
    }

    /* Print usage. */
    private static void printUsage()
    {
        // Wraps the text at 120 columns and lists every option in s_args as a command option.
        final HelpFormatter formatter = new HelpFormatter();
        final PrintWriter pw = new PrintWriter(System.out, true);

        System.out.println();
        formatter.printWrapped(pw, 120, "usage: esp_cluster_util -p <command-options>");

        final Options commands = new Options();
        @SuppressWarnings("unchecked")
        Collection<Option> coll = s_args.getOptions();
        for (final Option option : coll)
        {
            commands.addOption(option);
        }

        formatter.printWrapped(pw, 120, " command options:");
        formatter.printOptions(pw, 120, commands, 5, 5);
    }
}
