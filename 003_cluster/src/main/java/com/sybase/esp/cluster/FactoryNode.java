/*
 * Configures logging once when the class loads, then builds and starts one cluster node. Callers
 * can pass a config object, a map, a file, a stream or a DOM document, and every factory overload
 * delegates to the implementation Node's initialize. main handles the short -c/-h/-v form, where
 * -c names a config file; any other long option sends the arguments to main2. main2 merges a
 * properties file with individual command-line options into one map. That map either drives a
 * one-shot config-database action, deploy or show, whose return value becomes the exit code, or is
 * passed to factory to create the node. A node that starts lets the entry point return normally,
 * and each failure to parse, find, build or start ends in System.exit(1).
 */
package com.sybase.esp.cluster;

import com.sybase.esp.cluster.config.Config;
import com.sybase.esp.cluster.config.ConfigException;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.impl.ConfigDatabaseManager;
import com.sybase.esp.cluster.impl.DatabaseConnection;
import com.sybase.esp.cluster.impl.Utils;
import com.sybase.esp.sdk.internal.CertTrustProvider;
import com.sybase.esp.system.i18n.EspLocale;
import com.sybase.esp.system.i18n.EspLocaleException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.LogManager;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;

/**
 * All members are static and the only state is the logger; the static block below runs once, on
 * first use of the class, before any factory call or main.
 */
public class FactoryNode
{
    static {
        // The log4j properties path is resolved in order: system property, then environment
        // variable, then cluster.log.properties relative to the working directory; each later
        // source is used only when Utils.trim of the earlier one yields null.
        String propertyFile = Utils.trim(System.getProperty("esp.cluster.log.properties"));
        if (propertyFile == null) {
            propertyFile=Utils.trim(System.getenv("ESP_CLUSTER_LOG_PROPERTIES"));
        }
        if (propertyFile == null) {
            propertyFile="cluster.log.properties";
        }

        // The log file name is published as a system property only when none is set yet, so a
        // value passed with -Dcom.sybase.esp.cluster.logfile wins; otherwise esp.cluster.log.file,
        // then ESP_CLUSTER_LOGFILE, then cluster.log is used. It is set before
        // PropertyConfigurator runs so a log4j properties file can refer to it as
        // ${com.sybase.esp.cluster.logfile}.
        if (Utils.trim(System.getProperty("com.sybase.esp.cluster.logfile")) ==null) {
            String logFile = Utils.trim(System.getProperty("esp.cluster.log.file"));
            if (logFile == null)
                logFile = Utils.trim(System.getenv("ESP_CLUSTER_LOGFILE"));
            if (logFile == null)
                logFile = "cluster.log";
            if (logFile!=null)
                System.setProperty("com.sybase.esp.cluster.logfile", logFile);
        }

        // Force log4j for Hazelcast
        System.setProperty("hazelcast.logging.type", "log4j");

        File propFile = new File(propertyFile);
        // A missing path or a directory falls through to the console-only setup below.
        if (propFile.exists() && propFile.isFile()) {
            PropertyConfigurator.configure(propFile.getPath());
            try {
                // For any Java libraries that use java.util.logging handler
                System.setProperty("java.util.logging.config.file", propertyFile);
                // readConfiguration reads the file named by java.util.logging.config.file, so that
                // property must be set before this call; any failure here is swallowed and leaves
                // the log4j setup in place.
                LogManager.getLogManager().readConfiguration();
            } catch (Exception ee) {
                // Ignore
            }
        }
        else {
            // Set up a simple configuration that logs on the console.  Default will be info
            Properties props = new Properties();
            // Root logger at INFO with one console appender named A; SimpleLayout prints only
            // level and message, and nothing goes to a log file in this case.
            props.setProperty("log4j.rootLogger", "info, A");
            props.setProperty("log4j.appender.A","org.apache.log4j.ConsoleAppender");
            props.setProperty("log4j.appender.A.layout","org.apache.log4j.SimpleLayout");
            PropertyConfigurator.configure(props);
        }
    }

    /**
     * Declared after the static block, so Java's textual initialization order ensures log4j is
     * already configured when this logger is obtained.
     */
    private static Logger LOGGER = Logger.getLogger(FactoryNode.class);

	
    /**
     * Create a node from the given config.
     *
     * @param config the Cluster config
     * @param jvmProps the JVM properties
     * @return null on error, an initialized Node on success
     */

    public static Node factory(Config config, Map<String, Object> jvmProps) {

        // Pass-through to the implementation class; callers such as main and main2 treat a null
        // result as a failed initialization.
        return com.sybase.esp.cluster.impl.Node.initialize(config, jvmProps);

    }

    /** 
     * Create a node from the given map of parameters.
     *
     * @param properties the Cluster parameters
     * @return null on error, an initialized Node on success
     */

    public static Node factory(Map<String, Object> properties) {

        return com.sybase.esp.cluster.impl.Node.initialize(properties);

    }
    
    /**
     * Create a node from the given config file.
     *
     * @param configFile the config file
     * @return null on error, an initialized Node on success
     */

    public static Node factory(File configFile) {

        return com.sybase.esp.cluster.impl.Node.initialize(configFile);

    }

    /**
     * Create a node from the given InputStream and encoding.
     *
     * @param in    the config InputStream
     * @param charset the config encoding
     * @return null on error, an initialized Node on success
     */

    public static Node factory(InputStream in, String charset) {
        
                return com.sybase.esp.cluster.impl.Node.initialize(in, charset);
    }
    /**
     * Create a node from the given InputStream with the default encoding.
     *
     * @param in the InputStream
     * @return null on error, an initialized Node on success
     */
    public static Node factory(InputStream in) {

                // The null charset is handed to the two-argument overload unchanged, so both
                // stream forms reach the same initialize call.
                return factory(in, null);
    }

    /**
     * Create a node from the given Document
     *
     * @param configDoc the Document
     * @return null on error, an initialized Node on success
     */
    public static Node factory(Document configDoc) {

                return com.sybase.esp.cluster.impl.Node.initialize(configDoc);
    }

    
	/**
	 * Entry point for the short-option form, e.g. esp_cluster_node -c node.cfg: it checks the
	 * option and file, builds the node with factory(File) and starts it. Because --config, --help
	 * and --version also pass the regex below, a command line using only those long names is still
	 * handled here.
	 */
	public static void main(String[] args)
	{
	    // A long option that only main2 knows (--config-type, --deploy, --show, --jdbc-url, ...)
	    // selects the long-option start, where --config names a properties file.
	    for (String arg : args)
	        if (arg.startsWith("--") && !arg.matches("--(config|help|version)(=.*)?")) { main2(args); return; }
	    // A locale initialization failure is logged but does not stop startup.
	    try {
            EspLocale.initialize ("node");
        } catch (EspLocaleException e1) {
            Message._700188.error(LOGGER);
        }
		  // Installed once, before options are parsed and before any node is created.
		  CertTrustProvider.install();
         
            Options options = new Options();
            // config, help and version share one group, so commons-cli accepts at most one of them
            // per command line; the group is optional, so an empty command line parses and is
            // rejected later by the config check.
            OptionGroup group = new OptionGroup();
            group.setRequired(false);
            Option cOpt = new Option("c", "config", true, Message._700001.getMessage());
            cOpt.setArgName(Message._700002.getMessage());
            group.addOption(cOpt);
            Option help = new Option("h", "help", false, Message._700003.getMessage());
            group.addOption(help);
            Option version = new Option("v", "version", false, Message._700004.getMessage());
            group.addOption(version);
            options.addOptionGroup(group);
            CommandLineParser parser = new PosixParser();
            CommandLine cmd = null;
            try
            {
                // A second option from the group, e.g. -c a.cfg -v, is reported by commons-cli as
                // AlreadySelectedException, a ParseException subclass; each parse failure logs and
                // exits with status 1.
                cmd = parser.parse(options, args);
            }
            catch (MissingOptionException u)
            {
                Message._700005.error(LOGGER, u);
                System.exit(1);
            }
            catch (ParseException q)
            {
                    Message._700007.error(LOGGER, q);
                    System.exit(1);
            }
            catch (Exception x)
            {
                Message._700008.error(LOGGER, x);
                System.exit(1);
            }
            // Help is checked first, so it wins over the config path and exits 0 without loading
            // anything.
            if (cmd.hasOption("help"))
            {
                HelpFormatter formatter = new HelpFormatter();
                PrintWriter out = new PrintWriter(System.out, true);
                System.out.println();
                // The help lists only the group options, under a header reading required, wrapped
                // at 120 columns.
                Options oo = new Options();
                oo.addOptionGroup(group);
                String toolId = "esp_cluster_node <" + "config" + "|help|version> [options]";
                formatter.printHelp(120, toolId, "required", oo, "");
                formatter.printWrapped(out, 120, "");
                System.exit(0);
            }
            if (cmd.hasOption("version")) {
                System.err.println(BuildInfo.getProduct()+" Node "+ BuildInfo.getFullVersion());
                System.err.println();

                System.err.println(BuildInfo.getCopyright()); 
                System.err.println();
                System.exit(0);
            }
            // Reached with no option at all because the group is optional; e.g. running with no
            // arguments logs the missing -c,--config message and exits 1.
            if (!cmd.hasOption("config"))
            {
                Message._700006.error(LOGGER, "-c,--config");
                System.exit(1);
            }
            LOGGER.info(BuildInfo.getProduct()+" Node "+BuildInfo.getFullVersion());

            String configPath = cmd.getOptionValue("config");
            // Only existence is checked, so a directory path passes this test.
            File configFile = new File (configPath);
            Message._700009.debug(LOGGER, configPath);
            if (!configFile.exists())
            {
                Message._700014.fatal(LOGGER, configFile.getPath());
                System.exit(1);
            }
            try
            {
                // factory may return null or throw; both lead to a fatal log and the exit at the
                // end of the method.
                Node container = factory(configFile);
                if (container == null)
                {
                    Message._700012.fatal(LOGGER, configFile.getPath());
                }
                else
                {
                    try
                    {
                        // On success main returns instead of exiting, so the process lives on
                        // through any non-daemon threads still running after start().
                        container.start();
                        return;
                    }
                    catch (Exception x)
                    {
                        // A failed start still calls stop to release what start may have acquired;
                        // a stop failure is only warned about so the exit below still happens.
                        Message._700010.fatal(LOGGER, x);
                        try {
                            container.stop();
                        }
                        catch (Exception ee) {
                            Message._700011.warn(LOGGER,ee);
                        }
                    }
                }
            }
            catch (Exception x)
            {
                Message._700013.fatal(LOGGER, x);
            }
            // Reached on every path that did not return after a successful start: a null node, a
            // failed start or an exception from factory.
            System.exit(1);
	}

	   /**
	    * Long-option entry point: settings come from an optional Java properties file named by
	    * --config plus individual options such as --node-name, merged into one map that drives
	    * deploy, show or node startup. Unlike main, --config here is a properties file and no
	    * option is mandatory.
	    */
	   public static void main2(String[] args)
	    {
	        try {
	            EspLocale.initialize ("node");
	        } catch (EspLocaleException e1) {
	            Message._700415.error(LOGGER);
	        }
	          CertTrustProvider.install();
	         
	            Options options = new Options();
	            OptionGroup group = new OptionGroup();
	            group.setRequired(false);
	            // Options are long-only, with no short name, so they are written --config, --help
	            // and so on.
	            Option cOpt = new Option(null, "config", true, Message._700401.getMessage());
	            cOpt.setArgName(Message._700002.getMessage());
	            group.addOption(cOpt);
	            Option help = new Option(null, "help", false, Message._700403.getMessage());
	            group.addOption(help);
	            Option version = new Option(null, "version", false, Message._700404.getMessage());
	            group.addOption(version);
	            // deploy and show join config, help and version in the same mutually exclusive
	            // group, so e.g. --config p.properties --deploy fails to parse; a deploy must take
	            // its settings from the individual options instead.
	            group.addOption(new Option(null, "deploy", false, "Deploy config to database"));
	            group.addOption(new Option(null, "show", false, "Show deployed config from database"));
	            options.addOptionGroup(group);

	            // Options outside the group combine freely with each other and with one group
	            // member; each option name is also the key under which its value is stored in the
	            // settings map.
	            options.addOption(new Option(null, "config-type", true, "Config type (jdbc or file)"));
                options.addOption(new Option(null, "config-version", true, "Config verion to use (jdbc)"));
	            options.addOption(new Option(null, "node-name", true, "Node name"));
	            options.addOption(new Option(null, "cluster-name", true, "Cluster name"));
	            options.addOption(new Option(null, "cluster-password", true, "Cluster password"));
	            Option clusterPasswordIsEncryptedOpt =
	                    new Option(null, "cluster-password-is-encrypted", true, "Cluster password is encrypted");
	            // These flags may be given with no value; setOption then stores "true" for the
	            // password ones.
	            clusterPasswordIsEncryptedOpt.setOptionalArg(true);
	            options.addOption(clusterPasswordIsEncryptedOpt);
	            options.addOption(new Option(null, "file", true, "Config file"));
	            Option fileIsLegacyOpt = new Option(null, "file-is-legacy", true, "File is a legacy config file");
	            fileIsLegacyOpt.setOptionalArg(true);
	            options.addOption(fileIsLegacyOpt);
	            options.addOption(new Option(null, "jdbc-username", true, "Jdbc username"));
	            options.addOption(new Option(null, "jdbc-password", true, "Jdbc password"));
	            Option jdbcPasswordIsEncryptedOpt =
	                    new Option(null, "jdbc-password-is-encrypted", true, "Jdbc password is encrypted");
	            jdbcPasswordIsEncryptedOpt.setOptionalArg(true);
	            options.addOption(jdbcPasswordIsEncryptedOpt);
	            options.addOption(new Option(null, "jdbc-url", true, "Jdbc URL"));
	            options.addOption(new Option(null, "jdbc-type", true, "Jdbc database type"));
	            options.addOption(new Option(null, "jdbc-sqla-ha", true, "Database is SQLA"));
	            options.addOption(new Option(null, "jdbc-sqla-ha-mirror-primary", true, "SQLA HA enabled"));  
	            options.addOption(new Option(null, "jdbc-sqla-ha-mirror-partner-1", true, "SQLA HA mirror 1"));  
	            options.addOption(new Option(null, "jdbc-sqla-ha-mirror-partner-2", true, "SQLA HA mirror 2"));  
	            options.addOption(new Option(null, "cipher-file", true, "Cipher file"));  

	            
	            CommandLineParser parser = new PosixParser();
	            CommandLine cmd = null;
	            try
	            {
	                // As in main, each parse failure is logged and exits 1; an unknown option such
	                // as --foo is a ParseException.
	                cmd = parser.parse(options, args);
	            }
	            catch (MissingOptionException u)
	            {
	                Message._700405.error(LOGGER, u);
	                System.exit(1);
	            }
	            catch (ParseException q)
	            {
	                    Message._700407.error(LOGGER, q);
	                    System.exit(1);
	            }
	            catch (Exception x)
	            {
	                Message._700408.error(LOGGER, x);
	                System.exit(1);
	            }
	            if (cmd.hasOption("help"))
	            {
	                HelpFormatter formatter = new HelpFormatter();
	                PrintWriter out = new PrintWriter(System.out, true);
	                System.out.println();
	                Options oo = new Options();
	                oo.addOption(new Option("X", null, true, "JVM arg"));
	                oo.addOption(new Option("D", null, true, "Java property define"));
	                // -X and -D are printed only as text here; they are not among the options this
	                // parser accepts.
	                String toolId1 = "usage: esp_cluster_node <program-options> <cluster-options>";
	                formatter.printWrapped(out, 120, toolId1);
                    toolId1 = " note: if any <program-options> are specified, they must preceed the <cluster-options>";
                    formatter.printWrapped(out, 120, toolId1);
	                toolId1 = " program-options:";
	                formatter.printWrapped(out, 120, toolId1);
	                toolId1 = "         -X<arg>                                    JVM option";
	                formatter.printWrapped(out, 120, toolId1);
                    toolId1 = "         -D<arg>                                    Java property define";
                    formatter.printWrapped(out, 120, toolId1);
	                toolId1 = " cluster-options:";
	                formatter.printWrapped(out, 120, toolId1);
	                // printOptions lists every option in options, group members included, with a
	                // left pad of 5 and a description pad of 5 within 120 columns.
	                formatter.printOptions(out, 120, options, 5, 5);
	                System.exit(0);
	            }
	            if (cmd.hasOption("version")) {
	                System.err.println(BuildInfo.getProduct()+" Node "+ BuildInfo.getFullVersion());
	                System.err.println();

	                System.err.println(BuildInfo.getCopyright()); 
	                System.err.println();
	                System.exit(0);
	            }
	            Properties props = new Properties();
	            // Without --config the map starts empty and only individual options fill it.
	            if (cmd.hasOption("config"))
	            {

	                String configPath = cmd.getOptionValue("config");
	                File configFile = new File (configPath);
	                Message._700409.debug(LOGGER, configPath);
	                if (!configFile.exists())
	                {
	                    Message._700414.fatal(LOGGER, configFile.getPath());
	                    System.exit(1);
	                }
	                try
	                {
	                    // Properties.load reads key=value lines; FileReader decodes them with the
	                    // platform default charset.
	                    props.load(new FileReader(configFile));
	                }
                    catch (FileNotFoundException fnf)
	                    {
                        // Either read failure prints the stack trace and exits 1 before any node
                        // or database work.
                        fnf.printStackTrace();
                        System.exit(1);
	                    }
                    catch (IOException ioe)
	                    {
	                        ioe.printStackTrace();
                        System.exit(1);
	                    }
	            }

	            // Individual command-line properties override config-file properties
	            Map<String, Object> jvmProperties = new TreeMap<>();
	            // The TreeMap keeps keys sorted; every file entry is copied as a String before the
	            // command-line options are applied on top.
	            Set<String> keys = props.stringPropertyNames();
	            for (String key : keys) {
	                jvmProperties.put(key, props.getProperty(key));
	            }
	            // Example: node-name=n1 in the file and --node-name n2 on the command line leave
	            // node-name mapped to n2.
	            setOption(cmd, "config-type", jvmProperties, null);
	            setOption(cmd, "config-version", jvmProperties, null);
	            setOption(cmd, "node-name", jvmProperties, null);
	            setOption(cmd, "cluster-name", jvmProperties, null);
	            setOption(cmd, "cluster-password", jvmProperties, null);
	            // An explicit value such as --cluster-password-is-encrypted=false is stored as
	            // given; the "true" default applies only to the bare flag.
	            setOption(cmd, "cluster-password-is-encrypted", jvmProperties, "true");
	            setOption(cmd, "file", jvmProperties, null);
	            // file-is-legacy takes an optional value but has no default, so a bare
	            // --file-is-legacy leaves the map untouched and any value from the file stands.
	            setOption(cmd, "file-is-legacy", jvmProperties, null);
	            setOption(cmd, "jdbc-username", jvmProperties, null);
	            setOption(cmd, "jdbc-password", jvmProperties, null);
	            setOption(cmd, "jdbc-password-is-encrypted", jvmProperties, "true");
	            setOption(cmd, "jdbc-url", jvmProperties, null);
	            setOption(cmd, "jdbc-type", jvmProperties, null);
	            setOption(cmd, "jdbc-sqla-ha", jvmProperties, null);  
	            setOption(cmd, "jdbc-sqla-ha-mirror-primary", jvmProperties, null); 
	            setOption(cmd, "jdbc-sqla-ha-mirror-partner-1", jvmProperties, null); 
	            setOption(cmd, "jdbc-sqla-ha-mirror-partner-2", jvmProperties, null); 
	            setOption(cmd, "cipher-file", jvmProperties, null); 

                // deploy and show run against the merged map and end the process with their return
                // code, 0 or 1, so no node is started.
                if (cmd.hasOption("deploy"))
                    System.exit(deploy(jvmProperties));

                if (cmd.hasOption("show"))
                    System.exit(show(jvmProperties));

	            LOGGER.info(BuildInfo.getProduct()+" Node "+BuildInfo.getFullVersion());
	            try
	            {
	                // The map form of factory receives the merged settings; as in main, null or an
	                // exception leads to the fatal log and exit 1, while a successful start
	                // returns.
	                Node container = factory(jvmProperties);
	                if (container == null)
	                    Message._700412.fatal(LOGGER, "Factory of new node failed");
	                else
	                {
	                    try
	                    {
	                        container.start();
	                        return;
	                    }
	                    catch (Exception x)
	                    {
	                        // As in main, stop is attempted after a failed start, and its own
	                        // failure is only warned about.
	                        Message._700410.fatal(LOGGER, x);
	                        try {
	                            container.stop();
	                        }
	                        catch (Exception ee) {
	                            Message._700411.warn(LOGGER,ee);
	                        }
	                    }
	                }
	            }
	            catch (Exception x)
	            {
	                Message._700413.fatal(LOGGER, x);
	            }
	            System.exit(1);
	    }

	   /**
	    * Copies one option into the map only when it was given. Absent leaves the map, including
	    * any value from the file, untouched; present with a value stores it; present without a
	    * value stores def, or does nothing when def is null. Example: --jdbc-url u puts
	    * jdbc-url=u, and a bare --jdbc-password-is-encrypted with def "true" puts "true".
	    */
	   private static void setOption(CommandLine cmd, String name, Map<String, Object> jvmProperties, String def) {
	        if (!cmd.hasOption(name)) return;
	        String value = cmd.getOptionValue(name);
	        if (value==null) {
	            if (def==null) return;
	            value = def;
	        }
	        jvmProperties.put(name, value);	                
   }

	   /**
	    * Deploy the specified config to the config database.
	    * 
	 * @param jvmProperties
	 * @return exit code
	    */
	   public static int deploy(Map<String, Object> jvmProperties) {
           // The connection factory is built from the settings map; a Utils.ExceptionMessage is
           // printed as its message on stderr and returns 1 before any manager exists.
           DatabaseConnection.Factory connectionFactory = null;
           Config config = null;
           try {
               connectionFactory =
                       Utils.getDatabaseConnectionFactory(jvmProperties);
           } catch (Utils.ExceptionMessage e) {
               System.err.println("Error: " + e.getMessage());
               return 1;
           }
           // The manager is shut down in the finally block on every return after this point,
           // success or failure.
           ConfigDatabaseManager configDatabaseManager =
                   new ConfigDatabaseManager(1, connectionFactory);
           try {
               long version = -1;
               String configType =
                       (String) jvmProperties.get("config-type");
              // config-type defaults to jdbc and is compared ignoring case; any other value, e.g.
              // xml, leaves version at -1 and is rejected by the version check.
              if (configType == null)
                   configType = "jdbc";
               // The file branch parses the XML named by file into a Config, stores it in the
               // database and deploys the version number that store returns; any parse or store
               // error prints the trace and returns 1.
               if (configType.equalsIgnoreCase("file")) {
                   String filename =
                           (String) jvmProperties.get("file");
                   if (filename == null) {
                       System.err.println("Error: file property is null");
                       return 1;
                   }
                   try {
                       File file = new File (filename);
                       Document document = null;
                       DocumentBuilder documentBuilder = Utils.getDocumentBuilder();
                       document = documentBuilder.parse(file);
                       config = Config.fromXml(document);
                       version = configDatabaseManager.store(config, "", "");
                   }
                   catch(Exception e) {
                       e.printStackTrace();
                       return 1;
                   }
               }
               else
               if (configType.equalsIgnoreCase("jdbc")) {
                   // The jdbc branch deploys an already stored version; a missing or blank
                   // config-version returns 1 without a message. Example: config-version 3 gives
                   // version 3.
                   String temp =
                           (String) jvmProperties.get("config-version");
                   if (temp == null || temp.trim().isEmpty())
                       return 1;
                   version = Long.valueOf(temp);
               }
               System.err.println("Want to deploy config-version " + version);
               // Versions below 1 are rejected, which also catches the -1 left by an unrecognized
               // config type.
               if (version < 1) {
                   System.err.println("Error: invalid version");
                   return 1;
               }
               try {
                   // deploy returning false and a ConfigException both print the failure line and
                   // return 1; only true reaches the success message and exit code 0.
                   if (!configDatabaseManager.deploy(version, "", ""))
                   {
                       System.err.println("Failed to deploy version " + version);
                       return 1;
                   }
                   else
                       System.err.println("Successfully deployed version " + version);
               }
               catch(ConfigException e) {
                   System.err.println("Failed to deploy version " + version);
                   return 1;
               }
           }
           finally {
               if (configDatabaseManager != null)
                   configDatabaseManager.shutdown();
           }
           return 0;
       }

       /**
        * Show the deployed config (in the config database).
        * 
     * @param jvmProperties
     * @return exit code
        */
       public static int show(Map<String, Object> jvmProperties) {
           // As in deploy, a connection-factory error is printed and returns 1 before any manager
           // exists.
           DatabaseConnection.Factory connectionFactory = null;
           Config config = null;
           try {
               connectionFactory =
                       Utils.getDatabaseConnectionFactory(jvmProperties);
           } catch (Utils.ExceptionMessage e) {
               System.err.println("Error: " + e.getMessage());
               return 1;
           }
           ConfigDatabaseManager configDatabaseManager = null;
           String temp = (String) jvmProperties.get("config-version");
           try {
               // The manager is created inside the try so the finally block shuts it down on every
               // path, including the early return for an invalid version.
               configDatabaseManager = new ConfigDatabaseManager(1, connectionFactory);
               // Without a non-blank config-version, load() with no argument is used; with one,
               // e.g. 2, load(2) reads that version after the same below-1 check as deploy.
               if (temp == null || temp.trim().isEmpty())
                   config = configDatabaseManager.load();
               else {
                   long version = -1;
                   version = Long.valueOf(temp);
                   System.err.println("Want to show config-version " + version);
                   if (version < 1) {
                       System.err.println("Error: invalid version");
                       return 1;
                   }
                   else
                       config = configDatabaseManager.load(version);
               }
           }
           catch(ConfigException pe) {
               pe.printStackTrace();
               return 1;
           }
           finally {
               if (configDatabaseManager != null)
                   configDatabaseManager.shutdown();
           }
           // Printing happens after shutdown, using the Config already loaded; status text goes to
           // stderr and only the XML to stdout, so redirecting stdout captures just the config.
           try {
               System.err.println("config...");
               System.out.println(config.toXml());
           }
           catch(ConfigException pe) {
               pe.printStackTrace();
               return 1;
           }
           return 0;
       }
	   
}
