/*
 * Command-line tool that rewrites a legacy data service XML file into the current data service XML
 * format. main builds one commons-cli option group, loads optional properties from a --config
 * file, lets command-line values override them, and hands the merged map to convertLegacyServices.
 * That method checks the required values, then calls initializeFromCipher (which sets
 * m_fromCipher), initializeToCipher (which sets m_toCipher) and convert, in that order, because
 * convert passes both ciphers to LegacyService.fromXml. Each step prints its error on stderr and
 * returns false on failure, and the caller then exits with status 1.
 */
package com.sybase.esp.cluster.admin;

import com.sybase.esp.sdk.ServerController;
import com.sybase.esp.sdk.internal.LegacyService;
import com.sybase.esp.system.crypto.AsymmetricCipher;
import com.sybase.esp.system.crypto.Cipher;
import com.sybase.esp.system.crypto.CipherException;
import com.sybase.esp.system.crypto.SymmetricCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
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

public class ServiceConverter {
    private static final String S_CMD_HELP = "help";
    private static final String S_CMD_VERSION = "version";

    private static final String S_ARG_CONFIG = "config";
    private static final String S_ARG_CIPHER_FILE = "cipher-file";
    private static final String S_ARG_LEGACY_SERVICE_FILE = "service-file";
    private static final String S_ARG_OUTPUT_SERVICE_FILE = "output-file";
    private static final String S_ARG_KEY_STORE_FILE = "key-store-file";
    private static final String S_ARG_KEY_STORE_PASSWORD = "key-store-password";
    private static final String S_ARG_KEY_PASSWORD = "key-password";

    private static Options s_options;
    private static OptionGroup s_args;

    /**
     * Built from the first private key found in the JKS key store; stays null when no key store
     * path is given. Passed to LegacyService.fromXml as its first cipher.
     */
    protected Cipher m_fromCipher;
    /**
     * Built from the symmetric key read from the cipher file; stays null when no cipher file is
     * given. Passed to LegacyService.fromXml as its second cipher.
     */
    protected Cipher m_toCipher;

    /**
     * Reads the legacy file at filePath with both ciphers, serializes the resulting
     * DataServiceConfig array back to XML and writes it to outputFilePath. Returns true only after
     * the write succeeds; every failure prints a message and returns false, and an empty output
     * file may already exist when parsing fails.
     */
    protected boolean convert(String filePath, String outputFilePath) {
        File serviceFile = new File(filePath);
        if (!serviceFile.exists()) {
            System.err.println("Error: Service file " + filePath + " does not exist");
            return false;
        }

        File outputFile = new File(outputFilePath);
        try {
            // createNewFile returns false without error when the file already exists, so an
            // existing output file is accepted; only an IOException, such as one for a missing
            // parent directory, aborts here.
            outputFile.createNewFile();
            FileInputStream inputStream = null;
            FileChannel inputChannel = null;
        } catch (IOException e) {
            System.err.println("Error: Cannot open output file");
            return false;
        }

        String localXml;
        try {
            ServerController.DataServiceConfig[] config = LegacyService.fromXml(serviceFile, m_fromCipher, m_toCipher);
            localXml = ServerController.DataServiceConfig.toXml(config);
        } catch (Exception e) {
            System.err.println("Error: converting service file, reason: " + e.getMessage());
            return false;
        }

        try {
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            // Truncating to zero ensures no bytes of an earlier, longer file remain after the
            // write; getBytes below encodes with the platform default charset.
            outputStream.getChannel().truncate(0);
            outputStream.write(localXml.getBytes());
            outputStream.close();
            System.out.println("Service file converted successfully");
            return true;
        } catch (Exception e) {
            System.err.println("Error: Cannot write to output file, reason: " + e.getMessage());
        }

        return false;
    }

    /**
     * Loads a JKS key store and builds m_fromCipher from the first alias whose key can be
     * recovered as a private key with keyPassword, or with keyStorePassword when keyPassword is
     * null or empty. A null or empty keyStorePath means no key store: it returns true and leaves
     * m_fromCipher null. convertLegacyServices ensures keyStorePassword is non-empty whenever a
     * path is given.
     */
    protected boolean initializeFromCipher(String keyStorePath, String keyStorePassword, String keyPassword) {
        if (keyStorePath == null || keyStorePath.isEmpty()) {
            return true;
        }

        File keyStoreFile = new File(keyStorePath);
        if (!keyStoreFile.exists()) {
            System.err.println("Error: Key store " + keyStorePath + " does not exist");
            return false;
        }

        FileInputStream inputStream = null;
        KeyStore keyStore = null;
        PrivateKey privateKey = null;
        PublicKey publicKey = null;
        try {
            inputStream = new FileInputStream(keyStoreFile);
            keyStore = KeyStore.getInstance("jks");
            keyStore.load(inputStream, keyStorePassword.toCharArray());

            char[] password = (keyPassword == null || keyPassword.isEmpty()) ? keyStorePassword.toCharArray() : keyPassword.toCharArray();
            String keyName = null;

            // Aliases are tried in the key store's enumeration order; exceptions from getKey, for
            // example a wrong password for that entry, are ignored so the next alias is still
            // tried.
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                try {
                    privateKey = (PrivateKey) keyStore.getKey(alias, password);
                } catch (Exception e) {
                    // key not found
                }
                if (privateKey != null) {
                    keyName = alias;
                    break;
                }
            }

            // Only look up the certificate when a private key was found
            if (keyName != null) {
                publicKey = keyStore.getCertificate(keyName).getPublicKey();
            }

        } catch (Exception e) {
            // Any failure while loading the store ends up here, including a wrong store password
            // or a chosen alias that has no certificate.
            System.err.println("Error: Failed to initialize key store, reason: " + e.getMessage());
            keyStore = null;
            return false;
        } finally {
            // The stream is closed on every path, including the early return from the catch block;
            // a failure to close is ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        // When no alias yielded a private key, both halves of this pair are null.
        KeyPair keyPair = new KeyPair(publicKey, privateKey);
        try {
            m_fromCipher = AsymmetricCipher.getInstance(keyPair);
        } catch (CipherException e) {
            System.err.println("Error: Failed to initialize cipher from key store, reason: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Builds m_toCipher from the symmetric key stored in the cipher file. A null or empty path
     * returns true and leaves m_toCipher null, which convertLegacyServices allows only when no key
     * store is used.
     */
    protected boolean initializeToCipher(String cipherFilePath) {
        if (cipherFilePath == null || cipherFilePath.isEmpty()) {
            return true;
        }

        File cipherFile = new File(cipherFilePath);
        if (!cipherFile.exists()) {
            System.err.println("Error: Cipher file " + cipherFilePath + " does not exist");
            return false;
        }

        try {
            m_toCipher = SymmetricCipher.getInstance(SymmetricCipher.Key.getInstance(cipherFile));
        } catch (CipherException e) {
            System.err.println("Error: Failed to initialize cipher from cipher file, reason: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Exits with status 1 (usl) for command-line and config errors and with 0 after help or
     * version output; conversion errors exit with 1 inside convertLegacyServices.
     */
    public static void main(String[] args) {
        int usl = 1;
        s_options = new Options();
        // Every option, including help and version, goes into this single group. commons-cli
        // accepts at most one option of a group per command line, so a second one makes parse
        // throw a ParseException, which is reported below with exit status 1.
        s_args = new OptionGroup();
        s_args.setRequired(false);

        Option arg = new Option(null, S_CMD_HELP, false, "help");
        s_args.addOption(arg);
        arg = new Option(null, S_CMD_VERSION, false, "version");
        s_args.addOption(arg);

        arg = new Option(null, S_ARG_CONFIG, true, "Config file containing command options");
        arg.setArgName("file");
        s_args.addOption(arg);
        arg = new Option(null, S_ARG_CIPHER_FILE, true, "Cipher file");
        arg.setArgName("file");
        s_args.addOption(arg);

        arg = new Option(null, S_ARG_LEGACY_SERVICE_FILE, true, "Legacy service file");
        s_args.addOption(arg);
        arg = new Option(null, S_ARG_OUTPUT_SERVICE_FILE, true, "Output service file");
        s_args.addOption(arg);
        arg = new Option(null, S_ARG_KEY_STORE_FILE, true, "Key store");
        s_args.addOption(arg);
        arg = new Option(null, S_ARG_KEY_STORE_PASSWORD, true, "Key store password");
        s_args.addOption(arg);
        arg = new Option(null, S_ARG_KEY_PASSWORD, true, "Key password");
        s_args.addOption(arg);

        s_options.addOptionGroup(s_args);

        CommandLineParser parser = new PosixParser();
        CommandLine commandLine = null;
        try {
            commandLine = parser.parse(s_options, args);
        } catch (UnrecognizedOptionException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(usl);
        } catch (ParseException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(usl);
        } catch (Exception e) {
            System.err.println("Error: Unknown error parsing command line");
            e.printStackTrace();
            System.exit(usl);
        }

        // Giving no options at all behaves like --help and prints the usage text.
        if (commandLine.hasOption(S_CMD_HELP) || commandLine.getOptions().length == 0) {
            printUsage();
            System.exit(0);
        }

        if (commandLine.hasOption(S_CMD_VERSION)) {
            // Version text is written to stderr, not stdout.
            System.err.println(BuildInfo.getProduct() + " Legacy Services Converter " + BuildInfo.getFullVersion());
            System.err.println();
            System.err.println(BuildInfo.getCopyright());
            System.err.println();
            System.exit(0);
        }

        Properties props = new Properties();
        // The config file is read as Java properties whose keys are the option long names, e.g.
        // service-file=legacy.xml.
        if (commandLine.hasOption(S_ARG_CONFIG)) {
            String configFile = commandLine.getOptionValue(S_ARG_CONFIG);
            File f = new File(configFile);
            if (!f.exists()) {
                System.err.println("Error: Config file " + configFile + " does not exist");
                System.exit(usl);
            }
            try {
                props.load(new FileReader(f));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                System.exit(usl);
            } catch (IOException e) {
                e.printStackTrace();
                System.exit(usl);
            }
        }

        // Config values go in first, and setOption then overwrites any key that was also given on
        // the command line. A TreeMap keeps the keys sorted.
        Map<String, Object> optionsMap = new TreeMap<String, Object>();
        for (String key : props.stringPropertyNames()) {
            optionsMap.put(key, props.getProperty(key));
        }
        setOption(commandLine, S_ARG_LEGACY_SERVICE_FILE, optionsMap, null);
        setOption(commandLine, S_ARG_OUTPUT_SERVICE_FILE, optionsMap, null);
        setOption(commandLine, S_ARG_KEY_STORE_FILE, optionsMap, null);
        setOption(commandLine, S_ARG_KEY_STORE_PASSWORD, optionsMap, null);
        setOption(commandLine, S_ARG_KEY_PASSWORD, optionsMap, null);
        setOption(commandLine, S_ARG_CIPHER_FILE, optionsMap, null);

        convertLegacyServices(optionsMap);
    }

    /**
     * Validates the merged options and runs the conversion. service-file and output-file are
     * always required. A key store additionally needs its password and a cipher file, while
     * without a key store the cipher file stays optional. Any failure exits the JVM with status 1.
     */
    private static void convertLegacyServices(Map<String, Object> optionsMap) {
        String serviceFile = (String)optionsMap.get(S_ARG_LEGACY_SERVICE_FILE);
        String outputFile = (String)optionsMap.get(S_ARG_OUTPUT_SERVICE_FILE);
        String keyStore = (String)optionsMap.get(S_ARG_KEY_STORE_FILE);
        String keyStorePassword = (String)optionsMap.get(S_ARG_KEY_STORE_PASSWORD);
        String keyPassword = (String)optionsMap.get(S_ARG_KEY_PASSWORD);
        String cipherFile = (String)optionsMap.get(S_ARG_CIPHER_FILE);

        if (serviceFile == null || serviceFile.isEmpty()) {
            System.err.println("Error: Legacy data service file is null");
            System.exit(1);
        }
        if (outputFile == null || outputFile.isEmpty()) {
            System.err.println("Error: Output file is null");
            System.exit(1);
        }
        if (keyStore != null && !keyStore.isEmpty()) {
            if (keyStorePassword == null || keyStorePassword.isEmpty()) {
                System.err.println("Error: Key store password is null");
                System.exit(1);
            }
            if (cipherFile == null || cipherFile.isEmpty()) {
                System.err.println("Error: Cipher file is null");
                System.exit(1);
            }
        }

        // Both cipher fields must be set before convert reads them, which fixes the order of the
        // three calls.
        ServiceConverter converter = new ServiceConverter();
        if (!converter.initializeFromCipher(keyStore, keyStorePassword, keyPassword)) {
            System.err.println("Error: Failed to initialize cipher from key store");
            System.exit(1);
        }

        if (!converter.initializeToCipher(cipherFile)) {
            System.err.println("Error: Failed to initialize cipher from cipher file");
            System.exit(1);
        }

        if (!converter.convert(serviceFile, outputFile)) {
            System.err.println("Error: Cannot convert service file");
            System.exit(1);
        }
    }

    /**
     * Copies one option from the command line into optionsMap, overwriting any value from the
     * config file. A present option with no value falls back to defValue, and when that is also
     * null the map is left unchanged; every caller here passes null.
     */
    private static void setOption(CommandLine commandLine, String optionName, Map<String, Object> optionsMap, String defValue) {
        if (commandLine.hasOption(optionName)) {
            String val = commandLine.getOptionValue(optionName);
            if (val == null) {
                val = defValue;
                if (val == null) {
                    return;
                }
            }
            optionsMap.put(optionName, val);
        }
    }

    /**
     * Prints usage on stdout, wrapped at 120 columns. The group's options are copied into a fresh
     * Options object so that printOptions can list them, each indented 5 columns with a 5-column
     * gap before its description.
     */
    private static void printUsage() {
        HelpFormatter formatter = new HelpFormatter();
        PrintWriter stdout = new PrintWriter(System.out, true);

        System.out.println();
        formatter.printWrapped(stdout, 120, "usage: esp_cluster_util -s <command-options>");

        Options options = new Options();

        for (Object option : s_args.getOptions()) {
            options.addOption((Option)option);
        }
        formatter.printWrapped(stdout, 120, " command options:");
        formatter.printOptions(stdout, 120, options, 5, 5);
    }
}
