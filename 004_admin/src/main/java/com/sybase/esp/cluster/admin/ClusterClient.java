/*
 * Command-line administration client for a cluster server. It runs in one of two modes: a batch
 * mode that runs one command taken from parsed options and exits with its status, or an
 * interactive loop that reads lines and dispatches each on its first word. run parses the
 * arguments with commons-cli and handles help, version and local text encoding itself. It then
 * hands the parsed line to executeCommand or doInteractive. Both paths build credentials with
 * createCredentials, get a Server from m_sdk, connect, call a static helper in ServerCommands,
 * ProjectCommands or PolicyCommands, and disconnect. Interactive mode keeps one connected server
 * for all lines, and each process_ method reads its own arguments from a StreamTokenizer
 * positioned after the command word.
 */
package com.sybase.esp.cluster.admin;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.InvalidUriException;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.sdk.internal.CertTrustProvider;
import com.sybase.security.core.PasswordUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConversionException;

/**
 * Entry point and dispatcher. Batch handlers named do...Operation each open and close their own
 * connection. Interactive handlers named process_... reuse the server passed in by doInteractive
 * and never connect or disconnect it themselves.
 */
public class ClusterClient {

    /**
     * Holds the option definitions and the usage printers. run builds the commons-cli Options from
     * it, and the error, help and interactive "help" paths print usage through it.
     */
    ClientOptions m_options;
    /**
     * Every operation gets its Server from this object. executeCommand calls start before it
     * dispatches and stop in its finally block, so each batch command runs between one start and
     * one stop.
     */
    SDK m_sdk = SDK.getInstance();

    public static void main(String[] args) throws Exception
    {
        // Installed before any client is built, so it is in place before the first connection is
        // opened by either mode.
        CertTrustProvider.install();
        ClusterClient client = new ClusterClient();
        // run ends the process with System.exit on every batch, help, version and error path. It
        // returns here only after an interactive session finishes.
        client.run(args);
    }

    public ClusterClient()
    {
        m_options  = new ClientOptions();
    }

    /**
     * Parses the command line and settles the mode. Parse errors exit with 1, and help, helpi and
     * version exit with 0, all before any connection is made. encode_text is handled locally.
     * Otherwise the presence of any batch option selects executeCommand, leftover non-option words
     * are an error, and an empty command selects the interactive loop.
     */
    public void run(String[] args) throws IOException, MissingOptionException,
        MissingArgumentException
    {
        Options clioptions = m_options.setupOptions();
        CommandLineParser parser = new PosixParser();
        CommandLine line = null;

        try
        {
            // PosixParser reports a required option that is absent as MissingOptionException. It
            // is caught before the more general ParseException so that it gets the short usage
            // instead of the batch usage.
            line = parser.parse(clioptions, args);
        }
        catch (MissingOptionException ex)
        {
            Console.error("Missing required option");
            m_options.shortUsage();
            System.exit(1);
        }
        catch (ParseException e)
        {
            Console.error(e.getMessage());
            m_options.batchUsage();
            System.exit(1);
        }

        // line is non-null here only because both catch blocks above end the process with
        // System.exit.
        if (line.hasOption("help")) {
            m_options.shortUsage();
            m_options.batchUsage();
            System.exit(0);
        }

        // helpi pairs the short usage with the interactive command list, while help pairs it with
        // the batch option list.
        if (line.hasOption("helpi")) {
            m_options.shortUsage();
            m_options.interactiveUsage();
            System.exit(0);
        }

        if (line.hasOption("version"))
        {
            System.out.println(BuildInfo.getProduct() + " "
                + BuildInfo.getFullVersion());
            System.out.println();
            System.out.println(BuildInfo.getCopyright());
            System.out.println();
            System.exit(0);
        }

        // Needs no URI, credentials or server. The text comes from --text, or is read twice from
        // the console without echo, and only the locally encoded form is printed.
        if (line.hasOption("encode_text"))
        {
            String text = null;
            if (line.hasOption("text"))
            {
                text = line.getOptionValue("text");
            }
            else
            {
                char [] buf1 = null;
                char [] buf2 = null;

                // System.console() returns null when the JVM has no interactive console, for
                // example when input or output is redirected. The client then cannot read the text
                // without echo and exits with 1.
                java.io.Console con = System.console();
                if (con == null)
                {
                    Console.error("Could not acquire console handle to read text");
                    System.exit(1);
                }

                // An empty first entry is rejected before the second prompt is shown, so the user
                // is not asked to repeat nothing.
                buf1 = System.console().readPassword("Please enter text to be encoded: ");
                if (buf1 != null && buf1.length < 1)
                {
                    Console.error("Text to encode must not be empty");
                    System.exit(1);
                }

                buf2 = System.console().readPassword("Please re-enter text to be encoded: ");

                // Arrays.equals compares length and every character. For example, entries "abc"
                // and "abd" differ and the client exits with 1 without encoding anything.
                if (! Arrays.equals(buf1, buf2))
                {
                    Console.error("Text entries did not match");
                    System.exit(1);
                }
                text = new String(buf1);
            }
            try
            {
                // On success the encoded text is printed and the process exits with 0. A
                // PasswordException prints its message and falls through to the exit with 1 below.
                Console.prompt(PasswordUtils.getEncodedPassword(text.toCharArray()));
                System.exit(0);
            }
            catch (PasswordUtils.PasswordException e)
            {
                Console.error(e.getLocalizedMessage());
            }
            System.exit(1);
        }

        // Commands run on this instance, which builds its own ClientOptions, so any usage printed
        // during an interactive session comes from this instance's m_options.
        ClusterClient client = new ClusterClient();
        // Any one of these options selects batch mode. With none of them the client goes
        // interactive, unless words are left over that are no option (a misspelled command).
        if (line.hasOption("add_project")
            || line.hasOption("add_workspace")
            || line.hasOption("get_projectdetail")
            || line.hasOption("stop_project")
            || line.hasOption("start_project")
            || line.hasOption("get_controllers")
            || line.hasOption("get_managers")
            || line.hasOption("get_projects")
            || line.hasOption("get_adapters")
            || line.hasOption("add_adapter")
            || line.hasOption("start_adapter")
            || line.hasOption("stop_adapter")
            || line.hasOption("remove_adapter")
            || line.hasOption("get_streams")
            || line.hasOption("get_workspaces")
            || line.hasOption("remove_project")
            || line.hasOption("remove_workspace")
            || line.hasOption("stop_node")
            || line.hasOption("deploy_key")
            || line.hasOption("encrypt_text")
            || line.hasOption("get_schema")
            || line.hasOption("admin_policy")
            || line.hasOption("load_dataservices")
            || line.hasOption("export_dataservices")
            || line.hasOption("list_dataservices")
            || line.hasOption("remove_dataservice")
            || line.hasOption("remove_all_dataservices")
            )
        {
            // batch mode: run a single command and exit with its status
            int rc = client.executeCommand(line);
            // rc is 0 or 1, as returned by executeCommand, and becomes the process exit status.
            System.exit(rc);
        }
        else if (line.getArgs().length > 0)
        {
            // getArgs holds the words the parser did not take as options or option values. Only
            // the first is reported.
            Console.error("unrecognized command : " + line.getArgs()[0]);
            m_options.batchUsage();
            System.exit(1);
        }
        else
        {
            // Blocks until the user quits, input ends or authentication fails. run then returns
            // normally and main ends.
            client.doInteractive(line);
        }
    }

    /**
     * Runs one batch command and maps its outcome to an exit status. The URI from --uri must be of
     * server type. The option groups below are tested in a fixed order and the first group that
     * matches wins. For example, --get_projects together with --add_workspace runs only the server
     * operation. Each exception type prints its own prefix and gives 1. The finally block runs on
     * every exit from the try, including the early return for a non-server URI that happens before
     * start is called.
     */
    int executeCommand(CommandLine line)
    {
        try
        {
            String uriarg = line.getOptionValue("uri");
            Uri uri = new Uri.Builder(uriarg).create();
            // Checked before the SDK is started, so a project, stream or other non-server URI
            // fails fast with 1.
            if (uri.getType() != Uri.UriType.SERVER)
            {
                Console.error("Need server uri");
                return(1);
            }

            // Started only after the URI is accepted. It is stopped by the finally block below
            // whether the command succeeds or throws.
            m_sdk.start();

            // Every option listed in run's batch test falls into exactly one of these groups, so
            // when called from run one handler always runs.
            if (line.hasOption("get_managers") 
                || line.hasOption("get_controllers") 
                || line.hasOption("get_projects")
                || line.hasOption("get_adapters")
                || line.hasOption("get_workspaces")
                || line.hasOption("deploy_key")
                || line.hasOption("stop_node")
                || line.hasOption("encrypt_text")
                )
            {
                doServerOperation(uri, line);
            }
            else if (line.hasOption("add_workspace")
                || line.hasOption("remove_workspace"))
            {
                doWorkspaceOperation(uri, line);
            }
            else if (line.hasOption("get_streams")
                || line.hasOption("add_project")
                || line.hasOption("remove_project")
                || line.hasOption("start_project")
                || line.hasOption("stop_project")
                || line.hasOption("get_projectdetail")
                || line.hasOption("get_schema"))
            {
                doProjectOperation(uri, line);
            }
            else if (line.hasOption("add_adapter") || line.hasOption("remove_adapter")
                     || line.hasOption("start_adapter") || line.hasOption("stop_adapter")) 
            {
                doAdapterOperation(uri, line);
            }
            else if (line.hasOption("load_dataservices")
                || line.hasOption("export_dataservices")
                || line.hasOption("list_dataservices")
                || line.hasOption("remove_dataservice")
                || line.hasOption("remove_all_dataservices")
                )
            {
                doDataServiceOperation(uri, line);
            }
            else if (line.hasOption("admin_policy"))
            {
                doPolicyAdmin(uri, line);
            }
        }
        catch (IOException ex)
        {
            // This also catches FileNotFoundException from createCredentials when the --keystore
            // path does not exist. Only the path is printed, with no prefix.
            Console.error(ex.getLocalizedMessage());
            return(1);
        }
        catch (ServerErrorException ex)
        {
            Console.error("server returned :\n" + ex.getLocalizedMessage());
            return(1);
        }
        catch (EntityNotFoundException ex)
        {
            Console.error("no such entity : " + ex.getLocalizedMessage());
            return(1);
        }
        catch (KeyStoreException ex)
        {
            Console.error("security : " + ex.getLocalizedMessage());
            return(1);
        }
        catch (NoSuchAlgorithmException ex)
        {
            Console.error("security : " + ex.getLocalizedMessage());
            return(1);
        }
        catch (CertificateException ex)
        {
            Console.error("security : " + ex.getLocalizedMessage());
            return(1);
        }
        catch (LoginException ex)
        {
            // A LoginException whose message contains this handler name is taken as a sign that
            // the URI points at a controller node. The user is told to use a manager node instead
            // of being shown the raw message.
            if (ex.getLocalizedMessage() != null 
                && ex.getLocalizedMessage().contains("No such handler: Cluster.getPublicKey")) {
                Console.error("Looks like an attempt has been made to connect to a controller node. " +
                        "This tool must only be used against a manager node.");
            } else {
                Console.error("security : " + ex.getLocalizedMessage());
            }
            return(1);
        }
        catch (AuthenticationOptionException ex)
        {
            // Thrown by createCredentials with the auth type and the names of the options it found
            // missing. Its own message is printed without a prefix.
            Console.error(ex.getLocalizedMessage());
            return(1);
        }
        catch (MissingOptionException ex)
        {
            // Raised for absent names such as project-name, ccx or stream-name. It is also raised
            // when a password prompt is needed but no console exists, or when the typed password
            // is empty.
            Console.error("missing options : " + ex.getLocalizedMessage());
            return(1);
        }
        catch (MissingArgumentException ex)
        {
            Console.error("missing arguments : " + ex.getLocalizedMessage());
            return(1);
        }
        catch (ConfigurationException ex)
        {
            // Both configuration exception types are reported as ccr parsing errors.
            // ConversionException is unchecked, so it must be caught here ahead of the generic
            // Exception handler to get this prefix.
            Console.error("parsing ccr file : " + ex.getLocalizedMessage());
            return(1);
        }
        catch (ConversionException ex)
        {
            Console.error("parsing ccr file : " + ex.getLocalizedMessage());
            return(1);
        }
        catch (Exception ex)
        {
            // Catches anything else, for example the NumberFormatException that Integer.parseInt
            // throws for --timeout=abc or a non-numeric --instance-index.
            Console.error(ex.getLocalizedMessage());
            return(1);
        }
        finally
        {
            m_sdk.stop();
        }
        // Reached when no handler threw. Handlers that report a problem with Console.error and
        // return normally, such as a missing workspace name, also end here with 0.
        return(0);
    }

    /**
     * Builds Credentials from the command line for one of three schemes chosen by --auth, with
     * user-password as the default. Required options are collected into a list and reported
     * together through AuthenticationOptionException. Passwords that are not given as options are
     * read from the console without echo. An unrecognised --auth value throws
     * MissingOptionException with the accepted forms. Any console prompt fails with
     * MissingOptionException when System.console() is null.
     */
    Credentials createCredentials(CommandLine line) throws FileNotFoundException, MissingOptionException
    {
        String auth = null;

        if (!line.hasOption("auth"))
        {
            auth = "user-password";
        }
        else
        {
            auth = line.getOptionValue("auth");
        }

        if (auth.equals("user-password"))
        {
            String username = line.getOptionValue("username");
            String password = line.getOptionValue("password");

            // Only username is required up front. A missing password is not an error, because it
            // triggers the console prompt below.
            List<String> missing = new ArrayList<String>();

            if (username == null)
            {
                missing.add("username");
            }

            if (missing.size() > 0)
            {
                throw new AuthenticationOptionException("user-password", missing);
            }

            // Prompts only when --password is absent. An empty entry, or a null read at end of
            // input, is rejected, so a blank password can never reach the Credentials builder
            // through the prompt.
            if (password == null)
            {
                java.io.Console con = System.console();
                if (con == null) {
                    throw new MissingOptionException("Could not read password from console");
                }

                char[] buf = System.console().readPassword("Password: ");
                if (buf != null && buf.length > 0) {
                    password = new String(buf);
                } else {
                    throw new MissingOptionException("Password must not be empty");
                }
            }
            return new Credentials.Builder(Credentials.Type.USER_PASSWORD).setUser(username).setPassword(password).create();
        }
        else if (auth.equals("rsa"))
        {
            // RSA needs key-alias and keystore. storepass and keypass are optional, because they
            // can be prompted for or derived as described below.
            String alias = line.getOptionValue("key-alias");
            String ks = line.getOptionValue("keystore");
            String storepass = line.getOptionValue("storepass");
            String password = line.getOptionValue("keypass");

            List<String> missing = new ArrayList<String>();

            if (alias == null)
            {
                missing.add("key-alias");
            }

            if (ks == null)
            {
                missing.add("keystore");
            }

            if (missing.size() > 0)
            {
                throw new AuthenticationOptionException("rsa", missing);
            }

            // The keystore path is checked locally before any password prompt, so a wrong path
            // fails at once with FileNotFoundException carrying the path.
            File keystore = new File(ks);

            if (!keystore.exists())
            {
                throw new FileNotFoundException(ks);
            }
            
            // The key password is prompted for only inside this branch; when storepass is given on
            // the command line and keypass is not, the keystore password is also the key password.
            if (storepass == null)
            {
                java.io.Console con = System.console();
                if (con == null) {
                    throw new MissingOptionException("Could not read keystore password from console");
                }
                char[] sb = System.console().readPassword("Keystore Password: ");
                if (sb != null && sb.length > 0)
                {
                    storepass = new String(sb);

                    if (password == null)
                    {
                        // An empty entry at this prompt reuses the keystore password. For example,
                        // typing "s" then just Enter gives both passwords "s".
                        char[] pb = System.console().readPassword("Key Password or press enter to use Keystore Password): ");
                        if (pb != null && pb.length > 0)
                        {
                            password = new String(pb);
                        } 
                        else
                        {
                            password = storepass;
                        }
                    }
                }
                else
                {
                    throw new MissingOptionException("Keystore Password must not be empty");
                }
            }
            if (password == null)
                password = storepass;

            // The key alias is passed as the user, and the keystore file is passed together with
            // its password.
            return new Credentials.Builder(Credentials.Type.SERVER_RSA).setUser(alias).setKeystore(keystore, storepass).setPassword(password).create();
        }
        else if (auth.equals("krb"))
        {
            // Kerberos needs kdc, realm and service. username and krb-cache are optional and may
            // reach the builder as null.
            String user = line.getOptionValue("username");
            String kdc = line.getOptionValue("krb-kdc");
            String realm = line.getOptionValue("krb-realm");
            String cache = line.getOptionValue("krb-cache");
            String service = line.getOptionValue("krb-service");

            List<String> missing = new ArrayList<String>();

            if (kdc == null)
            {
                missing.add("krb-kdc");
            }

            if (realm == null)
            {
                missing.add("krb-realm");
            }

            if (service == null)
            {
                missing.add("krb-service");
            }

            if (missing.size() > 0)
            {
                throw new AuthenticationOptionException("krb", missing);
            }

            // These are JVM-wide system properties, so they stay set for the rest of the process
            // and apply to any later Kerberos use in it. They are set before the credentials are
            // built.
            System.setProperty("java.security.krb5.realm", realm);
            System.setProperty("java.security.krb5.kdc", kdc);
            
            return new Credentials.Builder(Credentials.Type.KERBEROS).setUser(user).setTicketCache(cache).setService(service).create();
        }
        else
        {
            throw new MissingOptionException("Missing credentials. Need one of\n" +
                                             "\t[--auth=user-password] --username --pasword\n" +
                                             "\t--auth=rsa --key-alias --keystore --storepass [--keypass]\n" +
                                             "\t--auth=krb --username --krb-kdc --krb-realm --krb-service [--krb-cache]\n");
        }
    }

    /**
     * Handles commands that act on the server as a whole. Credentials are created and the
     * connection opened before the option is examined, so even a command that then lacks an
     * argument prompts for a password and connects first. Exactly one branch runs, chosen by the
     * first matching option. Errors from disconnect are ignored, so they never change the exit
     * status.
     */
    void doServerOperation(Uri uri, CommandLine line) throws MissingOptionException, MissingArgumentException, LoginException, IOException, ServerErrorException, KeyStoreException, NoSuchAlgorithmException, CertificateException, EntityNotFoundException
    {
        Credentials creds = createCredentials(line);
        Server server = m_sdk.getServer(uri, creds);

        server.connect();

        if (line.hasOption("get_managers"))
        {
            ServerCommands.listManagersDisplayNames(server);
        }
        else if (line.hasOption("get_controllers"))
        {
            ServerCommands.listControllersDisplayNames(server);
        }
        else if (line.hasOption("get_projects"))
        {
            ServerCommands.listProjects(server);
        }
        else if (line.hasOption("get_adapters"))
        {
            ServerCommands.listAdapters(server);
        }
        else if (line.hasOption("get_workspaces"))
        {
            ServerCommands.listWorkspaces(server);
        }
        else if (line.hasOption("stop_node"))
        {
            // A missing node name is reported by executeCommand, which then returns 1.
            String nodename = line.getOptionValue("node-name");
            if (null ==  nodename)
            {
                throw new MissingOptionException("node-name");
            }       
            ServerCommands.stopNode(server, nodename);
        }
        else if (line.hasOption("deploy_key"))
        {
            // The deploy options are separate from the login options. The login key in --keystore
            // authenticates the session, while these name the keystore and alias whose public key
            // is deployed.
            String username = line.getOptionValue("deploy-key-as-alias");
            String keystore = line.getOptionValue("deploy-keystore");
            String storepass = line.getOptionValue("deploy-storepass");
            String keystoreAlias = line.getOptionValue("deploy-key-alias");
            String storeType = line.getOptionValue("deploy-storetype");
            // The store type defaults to "JKS". The target user name defaults to the keystore
            // alias, so giving only --deploy-key-alias=k, --deploy-keystore and --deploy-storepass
            // deploys for user "k".
            if (null == storeType)
            {
                storeType = "JKS";
            }
            if (null == username)
            {
                username = keystoreAlias;
            }
            // username can be null here only when both alias options are absent, so this test
            // amounts to requiring the keystore and the key alias.
            if (null == username || null == keystore || null == keystoreAlias)
            {
                Console.error("expecting deploy-keystore deploy-storepass deploy-key-alias [deploy-key-as-alias] [deploy-storetype]");
                return;
            }
            // Prompted without echo when not given on the command line, with the same rule as the
            // login prompts: an empty entry is refused.
            if (storepass == null)
            {
                java.io.Console con = System.console();
                if (con == null) {
                    throw new MissingOptionException("Could not read deploy keystore password from console");
                }
                char[] buf = System.console().readPassword("Deploy Keystore Password: ");
                if (buf != null && buf.length > 0) {
                    storepass = new String(buf);
                } else {
                    throw new MissingOptionException("Deploy Keystore Password must not be empty");
                }
            }            
            ServerCommands.deployUserPublicKey(server, username, keystore, storepass, keystoreAlias, storeType);
        }
        else if (line.hasOption("encrypt_text"))
        {
            // Uses the same --text option as the local encode_text path, but here the server does
            // the work over the open connection.
            String text = line.getOptionValue("text");
            if (null == text)
            {
                Console.error("missing text");
                return;
            }
            ServerCommands.getEncryptedText(server, text);
        }
        try
        {
            server.disconnect();
        }
        catch (Exception e)
        {}
    }

    /**
     * Adds or removes one workspace. The name is checked before credentials are created, so a
     * missing --workspace-name prints an error without prompting for a password or connecting. The
     * presence of --ignore-error is passed through as a boolean.
     */
    void doWorkspaceOperation(Uri uri, CommandLine line) throws MissingOptionException, MissingArgumentException, LoginException, IOException, ServerErrorException
    {
        String workspace = line.getOptionValue("workspace-name");

        if (workspace == null)
        {
            Console.error("missing workspace name");
            return;
        }

        Credentials creds = createCredentials(line);
        Server server = m_sdk.getServer(uri, creds);

        server.connect();

        if (line.hasOption("add_workspace"))
        {
            ServerCommands.addWorkspace(server, workspace,
                line.hasOption("ignore-error"));
        }
        else if (line.hasOption("remove_workspace"))
        {
            ServerCommands.removeWorkspace(server, workspace,
                line.hasOption("ignore-error"));
        }

        try
        {
            server.disconnect();
        }
        catch (Exception e)
        {}
    }

    /**
     * Handles project-level commands. --project-name is required. The workspace comes from
     * --workspace-name, or else from splitting the project name. Credentials and the connection
     * are created only after the names are settled. Timeouts are given in seconds, default 20, and
     * passed on in milliseconds. --instance-index selects the overloads that act on one instance.
     */
    void doProjectOperation(Uri uri, CommandLine line) throws MissingOptionException, MissingArgumentException, LoginException, IOException, ServerErrorException, EntityNotFoundException, ConfigurationException
    {
        String workspace = null;
        String project = null;

        line.getOptionValue("project-name");

        if (!line.hasOption("project-name"))
        {
            throw new MissingOptionException("project-name");
        }

        project = line.getOptionValue("project-name");
        
        workspace = line.getOptionValue("workspace-name");

        if (workspace == null)
        {
            // Splitting on a forward slash is tried first. For example, "ws/proj" gives workspace
            // "ws" and project "proj". "a/b/c" gives three parts, so the backslash form is tried,
            // and since it yields one part the call fails with workspace-name missing.
            // String.split drops trailing empty strings, so "ws/" yields one part.
            String[] tokens = project.split("/");

            if (tokens.length == 2)
            {
                workspace = tokens[0];
                project = tokens[1];
            }
            else
            {
                // The Java literal "\\\\" is the regex \\, which matches a single backslash. This
                // accepts "ws\proj" in the same way as "ws/proj".
                String[] tokens2 = project.split("\\\\");

                if (tokens2.length == 2)
                {
                    workspace = tokens2[0];
                    project = tokens2[1];
                }
                else
                {
                    throw new MissingOptionException("workspace-name");
                }
            }
        }

        // Built only after every name check above, so a missing project or workspace name never
        // causes a password prompt.
        Credentials creds = createCredentials(line);
        Server server = m_sdk.getServer(uri, creds);

        server.connect();
        // Seconds. For example, --timeout=30 becomes 30000 at the calls below. A non-numeric value
        // throws NumberFormatException after the connection is already open.
        int timeout = 20;

        if (line.hasOption("timeout"))
        {
            timeout = Integer.parseInt(line.getOptionValue("timeout"));
        }
            
        if (line.hasOption("add_project"))
        {
            // The ccx file is required for add_project. The ccr file is optional and stays null
            // when --ccr is absent.
            if (!line.hasOption("ccx"))
            {
                throw new MissingOptionException("ccx");
            }

            String ccx = line.getOptionValue("ccx");
            String ccr = null;

            if (line.hasOption("ccr")) {
                ccr = line.getOptionValue("ccr");
            }

            ServerCommands.addProject(server, workspace, project, ccx, ccr);
        }
        else if (line.hasOption("remove_project"))
        {
            ServerCommands.removeProject(server, workspace, project);
        }
        else if (line.hasOption("start_project"))
        {
            // With --instance-index the five-argument overload acts on that instance. Without it
            // the four-argument overload is used.
            if (line.hasOption("instance-index"))
            {
                ServerCommands.startProject(server, workspace, project,
                    (timeout*1000), Integer.parseInt(line.getOptionValue("instance-index")));
            }
            else
            {
                ServerCommands.startProject(server, workspace, project,
                    (timeout*1000));
            }
        }
        else if (line.hasOption("stop_project"))
        {
            if (line.hasOption("instance-index"))
            {
                ServerCommands.stopProject(server, workspace, project,
                    (timeout*1000), Integer.parseInt(line.getOptionValue("instance-index")));
            }
            else
            {
                ServerCommands.stopProject(server, workspace, project,
                    (timeout*1000));
            }
        }
        else if (line.hasOption("get_projectdetail"))
        {
            ProjectCommands.getProjectDetail(server, workspace, project);
        }
        else if (line.hasOption("get_streams"))
        {
            ProjectCommands.listAllStreams(server, workspace, project);
        }
        else if (line.hasOption("get_schema"))
        {
            // get_schema needs the stream name in addition to the workspace and project.
            if (!line.hasOption("stream-name"))
            {
                throw new MissingOptionException("stream-name");
            }

            ProjectCommands.listSchema(server, workspace, project, line.getOptionValue("stream-name"));
        }
        
        try
        {
            server.disconnect();
        }
        catch (Exception e)
        {}
    }

    /**
     * Handles adapter commands. Unlike project commands, both --workspace-name and --adapter-name
     * must be given as separate options; a combined "ws/adapter" name is not split here. Both
     * checks run before credentials are created. Timeouts follow the same seconds-to-milliseconds
     * rule as projects, with a default of 20.
     */
    void doAdapterOperation(Uri uri, CommandLine line) throws MissingOptionException, MissingArgumentException, LoginException, IOException, ServerErrorException, EntityNotFoundException, ConfigurationException
    {
        String workspace = line.getOptionValue("workspace-name");
        String adapter = line.getOptionValue("adapter-name");

        if (!line.hasOption("workspace-name"))
        {
            throw new MissingOptionException("workspace-name");
        }

        if (!line.hasOption("adapter-name"))
        {
            throw new MissingOptionException("adapter-name");
        }

        Credentials creds = createCredentials(line);
        Server server = m_sdk.getServer(uri, creds);

        server.connect();
        int timeout = 20;
            
        if (line.hasOption("timeout"))
        {
            timeout = Integer.parseInt(line.getOptionValue("timeout"));
        }

        if (line.hasOption("add_adapter"))
        {
            if (!line.hasOption("arc"))
            {
                throw new MissingOptionException("arc");
            }

            // The arc option is required and checked above. adc is optional, and getOptionValue
            // returns null when it is absent.
            ServerCommands.addAdapter(server, workspace, adapter,
                line.getOptionValue("arc"), line.getOptionValue("adc"));
        }
        else if (line.hasOption("remove_adapter"))
        {
            ServerCommands.removeAdapter(server, workspace, adapter);
        }
        else if (line.hasOption("start_adapter"))
        {
            if (line.hasOption("instance-index"))
            {
                ServerCommands.startAdapter(server, workspace, adapter,
                    (timeout*1000), Integer.parseInt(line.getOptionValue("instance-index")));
            }
            else
            {
                ServerCommands.startAdapter(server, workspace, adapter,
                    (timeout*1000));
            }
        }
        else if (line.hasOption("stop_adapter"))
        {
            if (line.hasOption("instance-index"))
            {
                ServerCommands.stopAdapter(server, workspace, adapter,
                    (timeout*1000), Integer.parseInt(line.getOptionValue("instance-index")));
            }
            else
            {
                ServerCommands.stopAdapter(server, workspace, adapter,
                    (timeout*1000));
            }
        }

        try
        {
            server.disconnect();
        }
        catch (Exception e)
        {}
    }

    /**
     * Handles data service commands. Credentials and the connection are created before any option
     * check, so a missing --dataservices-file is reported only after the user has authenticated.
     */
    void doDataServiceOperation(Uri uri, CommandLine line) throws MissingOptionException, MissingArgumentException, LoginException, IOException, ServerErrorException
    {
        Credentials creds = createCredentials(line);
        Server server = m_sdk.getServer(uri, creds);

        server.connect();
           
        if (line.hasOption("load_dataservices"))
        {
            if (!line.hasOption("dataservices-file"))
            {
                throw new MissingOptionException("dataservices-file");
            }

            ServerCommands.loadDataServices(server, line.getOptionValue("dataservices-file"));
        }
        else if (line.hasOption("export_dataservices"))
        {
            if (!line.hasOption("dataservices-file"))
            {
                throw new MissingOptionException("dataservices-file");
            }

            String file = line.getOptionValue("dataservices-file");
            String dataService = null;

            // Builds an optional qualified name for export. --workspace-name=w with
            // --dataservice-name=d gives "w/d". Only d gives "d". Only w gives "w". Neither gives
            // null, and the null is passed on as is.
            if (line.hasOption("workspace-name"))
            {
                dataService = line.getOptionValue("workspace-name");
            }
            if (line.hasOption("dataservice-name"))
            {
                if (dataService != null)
                {
                    dataService += "/";
                }
                else
                {
                    dataService = "";
                }
                dataService += line.getOptionValue("dataservice-name");
            }

            ServerCommands.exportDataServices(server, file, dataService);
        }
        else if (line.hasOption("list_dataservices"))
        {
            ServerCommands.listDataServices(server);
        }
        else if (line.hasOption("remove_dataservice"))
        {
            if (!line.hasOption("dataservice-name"))
            {
                throw new MissingOptionException("dataservice-name");
            }

            // An explicit --workspace-name wins. Otherwise "w/d" or "w\d" is split into workspace
            // and name. Any other form, such as plain "d", leaves the workspace null and passes
            // the whole string as the name.
            String dataService = null;
            String workspace = line.getOptionValue("dataservice-name");
            dataService = line.getOptionValue("dataservice-name");
            workspace = line.getOptionValue("workspace-name");
            if (workspace == null)
            {
                String[] tokens = dataService.split("/");

                if (tokens.length == 2)
                {
                    workspace = tokens[0];
                    dataService = tokens[1];
                }
                else
                {
                    String[] tokens2 = dataService.split("\\\\");

                    if (tokens2.length == 2)
                    {
                        workspace = tokens2[0];
                        dataService = tokens2[1];
                    }
                }
            }
            ServerCommands.removeDataService(server, workspace, dataService);
        }
        else if (line.hasOption("remove_all_dataservices"))
        {
            ServerCommands.removeAllDataServices(server);
        }

        try
        {
            server.disconnect();
        }
        catch (Exception e)
        {}
    }

    /**
     * Sends one policy command, given whole in --command, to PolicyCommands. Unlike the other
     * batch handlers, a failure to disconnect is printed instead of being ignored, although
     * executeCommand still returns 0 after it.
     */
    void doPolicyAdmin(Uri uri, CommandLine line) throws MissingOptionException, MissingArgumentException, LoginException, IOException, ServerErrorException
    {
        Credentials creds = createCredentials(line);
        Server server = m_sdk.getServer(uri, creds);

        server.connect();

        if (line.hasOption("admin_policy"))
        {
            if (!line.hasOption("command"))
            {
                throw new MissingOptionException("command");
            }

            PolicyCommands.executeCommand(server, line.getOptionValue("command"));
        }

        try
        {
            server.disconnect();
        }
        catch (Exception e)
        {
            Console.error(e.getLocalizedMessage());
        }
    }

    /**
     * Handles "get <what> ...". The tokenizer is positioned after "get", and each handler reads
     * the rest of the line from it. A token that is not a word (sval null) is no supported option.
     */
    void process_Get_Arg(StreamTokenizer tokenizer, Server server) throws IOException, ServerErrorException, LoginException, EntityNotFoundException, ConfigurationException {
        // A bare "get" shows the supported words as a prompt rather than as an error.
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.prompt("supported options for get : managers, controllers, workspaces, projects, project, streams, schema, adapters, adapter, users, roles, permissions, propertysets");
            return;
        }

        if (null == tokenizer.sval)
        {
            Console.error("supported options for get : managers, controllers, workspaces, projects, project, streams, schema, adapters, adapter, users, roles, permissions, propertysets");
            return;
        }

        // The lowercased copy is used only for the permissions test below; every other word is
        // matched exactly, ignoring case.
        String p = tokenizer.sval.toLowerCase();
                
        if ("managers".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            ServerCommands.listManagersDisplayNames(server);
        }
        else if ("controllers".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            ServerCommands.listControllersDisplayNames(server);
        }
        else if ("workspaces".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            ServerCommands.listWorkspaces(server);
        }
        else if ("projects".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            ServerCommands.listProjects(server);
        }
        else if ("adapters".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            ServerCommands.listAdapters(server);
        }
        else if ("project".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            // "get project" and "get streams" share the workspace/project parser and differ only
            // in the op string that picks the call.
            process_XXX_Project_Arg("get", tokenizer, server);
        }
        else if ("adapter".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_XXX_Adapter_Arg("get", tokenizer, server);
        }
        else if ("streams".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_XXX_Project_Arg("get-streams", tokenizer, server);
        }
        else if ("schema".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_Get_Project_Stream_Arg(tokenizer, server);
        }
        else if ("roles".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            PolicyCommands.processGetRoles(server, tokenizer);
        }
        else if ("users".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            PolicyCommands.processGetUsers(server, tokenizer);
        }
        else if (p.length() >= "perm".length()
            && "permissions".startsWith(p))
        {
            PolicyCommands.processGetPermissions(server, tokenizer);
        }
        else if ("propertysets".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            // The propertysets word leads to the data service getter, which takes an optional
            // name.
            process_getDataServices_Arg(tokenizer, server);
        }
        else
        {
            Console.error("supported options for get : managers, controllers, workspaces, projects, project, streams, schema, adapters, adapter, users, roles, permissions, propertysets");
        }
    }

    /**
     * Dispatches "add <what>". The supported words are matched case-insensitively, and each
     * handler reads its own remaining arguments from the tokenizer.
     */
    void process_Add_Arg(StreamTokenizer tokenizer, Server server) throws IOException, ServerErrorException, ConfigurationException, LoginException, EntityNotFoundException {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.prompt("supported options for add : workspace, project, adapter, role, propertysets");
            return;
        }
                
        if ("workspace".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_XXX_Workspace_Arg("add", tokenizer, server);
        }
        else if ("propertysets".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            // Propertysets are added from a file, with an optional UpdateIfExist word handled by
            // process_addDataServices_Arg.
            process_addDataServices_Arg(tokenizer, server);
        }
        else if ("project".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_Add_Project_Arg(tokenizer, server);
        }
        else if ("adapter".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_Add_Adapter_Arg(tokenizer, server);
        }
        else if (tokenizer.sval.equalsIgnoreCase("ROLE"))
        {
            PolicyCommands.processAddRole(server, tokenizer);
        }
        else
        {
            Console.error("supported options for add : workspace, project, adapter, role, propertysets");
        }
    }

    /**
     * Dispatches "update <what>", where propertysets is the only supported word.
     */
    void process_Update_Arg(StreamTokenizer tokenizer, Server server) throws IOException, ServerErrorException, ConfigurationException, LoginException, EntityNotFoundException {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.prompt("supported options for update : propertysets");
            return;
        }
                
        if ("propertysets".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_updateDataServices_Arg(tokenizer, server);
        }
        else
        {
            Console.error("supported options for update : propertysets");
        }
    }

    /**
     * Dispatches "remove <what>". Data services are removed with the singular word "dataservice",
     * while "remove all dataservices" removes every one of them.
     */
    void process_Remove_Arg(StreamTokenizer tokenizer, Server server) throws IOException, ServerErrorException, ConfigurationException, LoginException, EntityNotFoundException {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.prompt("supported options for add : workspace, project, adapter, role");
            return;
        }
                
        if ("workspace".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_XXX_Workspace_Arg("remove", tokenizer, server);
        }
        else if ("project".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_XXX_Project_Arg("remove", tokenizer, server);
        }
        else if ("dataservice".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_removeDataService_Arg(tokenizer, server);
        }
        else if ("adapter".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_XXX_Adapter_Arg("remove", tokenizer, server);
        }
        else if ("role".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            PolicyCommands.processRemoveRole(server, tokenizer);
        }
        else if ("all".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_remove_All_Arg(tokenizer, server);
        }
        else
        {
            Console.error("supported options for remove : workspace, project, adapter, role, all");
        }
    }

    /**
     * Dispatches "start project" or "start adapter". Both share the start/stop handlers, with the
     * op string choosing the call.
     */
    void process_Start_Arg(StreamTokenizer tokenizer, Server server) throws IOException, LoginException, ConfigurationException, EntityNotFoundException, ServerErrorException  {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.prompt("supported options for start : project, adapter");
            return;
        }
                
        if ("project".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_StartStop_Project_Arg("start", tokenizer, server);
        }
        else if ("adapter".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_StartStop_Adapter_Arg("start", tokenizer, server);
        }
        else
        {
            Console.error("supported options for start : project, adapter");
        }
    }

    /**
     * Like start, but also accepts "node", which stops the named node.
     */
    void process_Stop_Arg(StreamTokenizer tokenizer, Server server) throws IOException, LoginException, ConfigurationException, EntityNotFoundException, ServerErrorException {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.prompt("supported options for stop : project, adapter, node");
            return;
        }
                
        if ("project".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_StartStop_Project_Arg("stop", tokenizer, server);
        }
        else if ("adapter".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_StartStop_Adapter_Arg("stop", tokenizer, server);
        }
        else if ("node".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            process_XXX_Node_Arg("stop", tokenizer, server);
        }
        else
        {
            Console.error("supported options for stop : project, adapter, node");
        }
    }

    /**
     * Dispatches "grant role ..." or "grant permission ...". A bare "grant" is reported as an
     * error, not shown as a prompt.
     */
    void process_Grant_Arg(StreamTokenizer tokenizer, Server server) throws IOException, LoginException, EntityNotFoundException, ServerErrorException {

        String errorMsg = "supported options for grant: role, permission";
        
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF) 
        {
            Console.error(errorMsg);
            return;
        }
        
        String p = tokenizer.sval.toUpperCase();
        // The word is uppercased, then it must be a prefix of "PERMISSION" of at least four
        // letters. For example, "perm" and "Permission" match, but "permissions" is longer than
        // "PERMISSION" and so falls to the error.
        if (p.length() >= "PERM".length() 
                && "PERMISSION".startsWith(p))
        {
            PolicyCommands.processGrantPermission(server, tokenizer);
        }
        else if (p.equals("ROLE"))
        {
            PolicyCommands.processGrantRole(server, tokenizer);
        }
        else
        {
            Console.error(errorMsg);
        }
    }

    /**
     * Mirror of process_Grant_Arg for revoking. The same word rules apply: a four-letter-or-longer
     * prefix of "permission", or exactly "role".
     */
    void process_Revoke_Arg(StreamTokenizer tokenizer, Server server) throws IOException, LoginException, EntityNotFoundException, ServerErrorException {

        String errorMsg = "supported options for revoke: role, permission";
        
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF) 
        {
            Console.error(errorMsg);
            return;
        }
        
        String p = tokenizer.sval.toUpperCase();
        if (p.length() >= "PERM".length() 
                && "PERMISSION".startsWith(p))
        {
            PolicyCommands.processRevokePermission(server, tokenizer);
        }
        else if (p.equals("ROLE"))
        {
            PolicyCommands.processRevokeRole(server, tokenizer);
        }
        else
        {
            Console.error(errorMsg);
        }
    }

    /**
     * Parses one "workspace/project" token and runs the action named by op. An op other than get,
     * remove or get-streams parses the spec and then does nothing.
     */
    void process_XXX_Project_Arg(String op, StreamTokenizer tokenizer, Server server) throws IOException, LoginException, EntityNotFoundException, ServerErrorException, ConfigurationException {
        ProjectSpec spec = new ProjectSpec();

        if (!parseProjectSpec(tokenizer, spec, ""))
        {
            return;
        }

        if ("get".compareToIgnoreCase(op) == 0)
        {
            ProjectCommands.getProjectDetail(server, spec.workspace, spec.project);
        }
        else if ("remove".compareToIgnoreCase(op) == 0)
        {
            ServerCommands.removeProject(server, spec.workspace, spec.project);
        }
        else if ("get-streams".compareToIgnoreCase(op) == 0)
        {
            ProjectCommands.listAllStreams(server, spec.workspace, spec.project);
        }
    }

    /**
     * Parses one "workspace/adapter" token, then either shows that one adapter or removes it, as
     * op says.
     */
    void process_XXX_Adapter_Arg(String op, StreamTokenizer tokenizer, Server server) throws IOException, LoginException, EntityNotFoundException, ServerErrorException, ConfigurationException {
        AdapterSpec spec = new AdapterSpec();

        if (!parseAdapterSpec(tokenizer, spec, ""))
        {
            return;
        }

        if ("get".compareToIgnoreCase(op) == 0)
        {
            ServerCommands.listAdapter(server, spec.workspace, spec.adapter);
        }
        else if ("remove".compareToIgnoreCase(op) == 0)
        {
            ServerCommands.removeAdapter(server, spec.workspace, spec.adapter);
        }
    }

    /**
     * Expects "<workspace>/<project> <stream>". For example, "get schema ws/p trades" lists the
     * schema of stream "trades" in project "p" of workspace "ws".
     */
    void process_Get_Project_Stream_Arg(StreamTokenizer tokenizer, Server server) throws IOException, LoginException, EntityNotFoundException, ServerErrorException {
        ProjectSpec spec = new ProjectSpec();

        if (!parseProjectSpec(tokenizer, spec, "<stream-name>"))
        {
            return;
        }

        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF) 
        {
            Console.error("missing stream name");
            Console.prompt("need : <workspace-name>/<project-name> <stream-name>");
            return;
        }

        String streamName = tokenizer.sval;

        ProjectCommands.listSchema(server, spec.workspace, spec.project, streamName);
    }

    /**
     * Expects "<workspace>/<project> [timeout] [instance]". For example, "start project ws/p 30 2"
     * starts instance 2 with a 30000 ms timeout, while "start project ws/p" uses 20000 ms and no
     * instance. An instance of -1, whether left out or typed, selects the overloads without an
     * instance.
     */
    void process_StartStop_Project_Arg(String op, StreamTokenizer tokenizer, Server server) throws IOException, ServerErrorException {
        ProjectSpec spec = new ProjectSpec();
        int instance = -1;
        int timeout = 20;

        if (!parseProjectSpec(tokenizer, spec, "[timeout] [instance-id]"))
        {
            return;
        }

        if (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
        {
            // StreamTokenizer parses numbers by default, so "30" arrives as TT_NUMBER with nval
            // 30.0. The cast truncates, so "2.5" becomes 2. The word branch covers tokens read as
            // words, whose parseInt throws NumberFormatException for text such as "abc".
            if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
            {
                timeout = (int)tokenizer.nval;
            }
            else if (tokenizer.ttype == StreamTokenizer.TT_WORD)
            {
                timeout = Integer.parseInt(tokenizer.sval);
            }
            else
            {
                // Any other token type, such as a quoted string, is rejected here before any
                // server call is made.
                Console.error("invalid timeout value");
                Console.prompt("need: <workspace-name>/<project-name> [timeout] [instance-id]");
                return;
            }
        }

        if (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
        {
            if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
            {
                instance = (int)tokenizer.nval;
            }
            else if (tokenizer.ttype == StreamTokenizer.TT_WORD)
            {
                instance = Integer.parseInt(tokenizer.sval);
            }
            else
            {
                Console.error("invalid instance");
                Console.prompt("need: <workspace-name>/<project-name> [timeout] [instance-id]");
                return;
            }
        }

        if (instance == -1)
        {
            if ("start".compareToIgnoreCase(op) == 0)
            {
                ServerCommands.startProject(server, spec.workspace, spec.project, (timeout*1000));
            }
            else if ("stop".compareToIgnoreCase(op) == 0)
            {
                ServerCommands.stopProject(server, spec.workspace, spec.project, (timeout*1000));
            }
        }
        else
        {
            if ("start".compareToIgnoreCase(op) == 0)
            {
                ServerCommands.startProject(server, spec.workspace, spec.project, (timeout*1000), instance);
            }
            else if ("stop".compareToIgnoreCase(op) == 0)
            {
                ServerCommands.stopProject(server, spec.workspace, spec.project, (timeout*1000), instance);
            }
        }
    }

    /**
     * Expects "<workspace>/<adapter> [timeout]". Adapters take no instance index here, and the
     * timeout rules match the project form: seconds, default 20, passed on in milliseconds.
     */
    void process_StartStop_Adapter_Arg(String op, StreamTokenizer tokenizer, Server server) throws IOException, ServerErrorException {
        AdapterSpec spec = new AdapterSpec();
        int timeout = 20;

        if (!parseAdapterSpec(tokenizer, spec, "[timeout]"))
        {
            return;
        }

        if (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
        {
            if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
            {
                timeout = (int)tokenizer.nval;
            }
            else if (tokenizer.ttype == StreamTokenizer.TT_WORD)
            {
                timeout = Integer.parseInt(tokenizer.sval);
            }
            else
            {
                Console.error("invalid timeout value");
                Console.prompt("need: <workspace-name>/<adapter-name> [timeout]");
                return;
            }
        }

        if ("start".compareToIgnoreCase(op) == 0)
        {
            ServerCommands.startAdapter(server, spec.workspace, spec.adapter, (timeout*1000));
        }
        else if ("stop".compareToIgnoreCase(op) == 0)
        {
            ServerCommands.stopAdapter(server, spec.workspace, spec.adapter, (timeout*1000));
        }
    }

    /**
     * Reads the node name as the next token. "stop" is the only op acted on; any other op reads
     * the token and returns.
     */
    void process_XXX_Node_Arg(String op, StreamTokenizer tokenizer, Server server) throws IOException, ServerErrorException {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.prompt("need <node-name>");
            return;
        }

        if ("stop".compareToIgnoreCase(op) == 0)
        {
            ServerCommands.stopNode(server, tokenizer.sval);
        }
    }

    /**
     * Expects "<workspace> [ignore-error]". The optional word must be exactly "ignore-error",
     * ignoring case, or nothing is called. It arrives as one token only because doInteractive
     * makes '-' a word character. Words after the second one are ignored.
     */
    void process_XXX_Workspace_Arg(String op, StreamTokenizer tokenizer, Server server) throws IOException, ServerErrorException {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF) 
        {
            if ("add".compareToIgnoreCase(op) == 0)
            {
                Console.prompt("need <workspace-name> [ignore-error]");
            }
            else if ("remove".compareToIgnoreCase(op) == 0)
            {
                Console.prompt("need <workspace-name> [ignore-error]");
            }
            return;
        }

        String workspace = tokenizer.sval;
        String ignoreError = null;

        if (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
        {
            ignoreError = tokenizer.sval;
        }

        if ("add".compareToIgnoreCase(op) == 0)
        {
            if (null == ignoreError)
            {
                ServerCommands.addWorkspace(server, workspace, false);
            }
            else if ("ignore-error".compareToIgnoreCase(ignoreError) == 0)
            {
                ServerCommands.addWorkspace(server, workspace, true);
            }
            else
            {
                Console.error("expecting <workspace-name> [ignore-error]");
            }
        }
        else if ("remove".compareToIgnoreCase(op) == 0)
        {
            if (null == ignoreError)
            {
                ServerCommands.removeWorkspace(server, workspace, false);
            }
            else if ("ignore-error".compareToIgnoreCase(ignoreError) == 0)
            {
                ServerCommands.removeWorkspace(server, workspace, true);
            }
            else
            {
                Console.error("expecting <workspace-name> [ignore-error]");
            }
        }
    }

    /**
     * Expects "<workspace>/<project> <ccx> [<ccr>]". File names such as "app.ccx" or paths with
     * '/', '\' or ':' stay one token because doInteractive makes those characters word characters.
     * Tokens after the ccr are ignored.
     */
    void process_Add_Project_Arg(StreamTokenizer tokenizer, Server server) throws IOException, ConfigurationException, ServerErrorException {
        ProjectSpec spec = new ProjectSpec();

        if (!parseProjectSpec(tokenizer, spec, "<ccx> [<ccr>]"))
        {
            return;
        }

        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF) 
        {
            Console.error("missing ccx filename");
            Console.prompt("need : <workspace-name>/<project-name> <ccx> [<ccr>]");
            return;
        }

        String ccx = tokenizer.sval;
        String ccr = null;

        if (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
        {
            ccr = tokenizer.sval;
        }

        ServerCommands.addProject(server, spec.workspace, spec.project, ccx, ccr);
    }

    /**
     * Expects "<workspace>/<adapter> <arc> [<adc>]", with the same token rules as the project
     * form. adc stays null when omitted.
     */
    void process_Add_Adapter_Arg(StreamTokenizer tokenizer, Server server) throws IOException, ConfigurationException, ServerErrorException {
        AdapterSpec spec = new AdapterSpec();

        if (!parseAdapterSpec(tokenizer, spec, "<arc> [<adc>]"))
        {
            return;
        }

        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF) 
        {
            Console.error("missing adapter config filename");
            Console.prompt("need : <workspace-name>/<adapter-name> <arc> [<adc>]");
            return;
        }

        String arc = tokenizer.sval;
        String adc = null;

        if (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
        {
            adc = tokenizer.sval;
        }

        ServerCommands.addAdapter(server, spec.workspace, spec.adapter, arc, adc);
    }

    /**
     * Only the next token is encrypted. A quoted argument such as "two words" is a single token,
     * because double quotes are a quote character by default in StreamTokenizer.
     */
    void process_Encrypt(StreamTokenizer tokenizer, Server server) throws IOException, EntityNotFoundException, ServerErrorException {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.error("missing string");
            return;
        }

        ServerCommands.getEncryptedText(server, tokenizer.sval);
    }

    /**
     * Expects "<user> <keystore> <storepass> <alias> [store-type]" in that order, and each missing
     * piece is reported by name. Unlike the batch path, the store password is taken from the line
     * and never prompted for. The store type defaults to "JKS".
     */
    void process_Deploykey(StreamTokenizer tokenizer, Server server) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, EntityNotFoundException, ServerErrorException {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.error("missing user name");
            Console.prompt("need <user-name> <keystore> <storepass> <key-alias> [store-type]");
            return;
        }
        
        String username = tokenizer.sval;

        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.error("missing keystore");
            Console.prompt("need <user-name> <keystore> <storepass> <key-alias> [store-type]");
            return;
        }
        
        String keystore = tokenizer.sval;

        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.error("missing store password");
            Console.prompt("need <user-name> <keystore> <storepass> <key-alias> [store-type]");
            return;
        }
        
        String password = tokenizer.sval;

        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.error("missing alias");
            Console.prompt("need <user-name> <keystore> <storepass> <key-alias> [store-type]");
            return;
        }
        
        String alias = tokenizer.sval;
        String storeType = "JKS";

        if (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
        {
            storeType = tokenizer.sval;
        }

        ServerCommands.deployUserPublicKey(server, username, keystore, password, alias, storeType);
    }

    void process_Load_Arg(StreamTokenizer tokenizer, Server server) throws IOException, LoginException, ConfigurationException, EntityNotFoundException, ServerErrorException {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.prompt("supported options for load : dataservices");
            return;
        }
                
        if ("dataservices".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
            {
                Console.error("missing dataservice file");
                Console.prompt("need : dataservice file");
                return;
            }

            ServerCommands.loadDataServices(server, tokenizer.sval);
        }
        else
        {
            Console.error("supported options for load : dataservices");
        }
    }
    
    void process_Export_Arg(StreamTokenizer tokenizer, Server server) throws IOException, LoginException, ConfigurationException, EntityNotFoundException, ServerErrorException {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.prompt("supported options for export : dataservices");
            return;
        }
                
        if ("dataservices".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
            {
                Console.error("missing dataservice file");
                Console.prompt("need : dataservice file");
                return;
            }

            String file = tokenizer.sval;
            String dataService = null;

            if (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
            {
                dataService = tokenizer.sval;
            }

            ServerCommands.exportDataServices(server, file, dataService);
        }
        else
        {
            Console.error("supported options for load : dataservices");
        }
    }
    
    /**
     * Expects "list dataservices"; any further tokens are ignored.
     */
    void process_List_Arg(StreamTokenizer tokenizer, Server server) throws IOException, LoginException, ConfigurationException, EntityNotFoundException, ServerErrorException {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.prompt("supported options for list : dataservices");
            return;
        }
                
        if ("dataservices".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            ServerCommands.listDataServices(server);
        }
        else
        {
            Console.error("supported options for list : dataservices");
        }
    }
    
    /**
     * Reached from "remove all"; only "dataservices" is accepted after it.
     */
    void process_remove_All_Arg(StreamTokenizer tokenizer, Server server) throws IOException, LoginException, ConfigurationException, EntityNotFoundException, ServerErrorException {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.prompt("supported options for all : dataservices");
            return;
        }
                
        if ("dataservices".compareToIgnoreCase(tokenizer.sval) == 0)
        {
            ServerCommands.removeAllDataServices(server);
        }
        else
        {
            Console.error("supported options for all : dataservices");
        }
    }
    
    

    /**
     * Converts one file into another by name only. The server argument is not used here, so the
     * conversion does not depend on the session's server.
     */
    void process_convert_Arg(StreamTokenizer tokenizer, Server server) throws IOException, ConfigurationException, ServerErrorException,
            ClassCastException, LoginException
    {

        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.error("missing <input-xml> <output-xml>");
            Console.prompt("need : <input-xml> <output-xml>");
            return;
        }

        String srcFile = tokenizer.sval;

        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.error("missing <output-xml>");
            Console.prompt("need : <input-xml> <output-xml>");
            return;
        }

        ServerCommands.convertService(srcFile, tokenizer.sval);

    }
    
    /**
     * Collects at most three tokens and stops reading after the third, so a count of three stands
     * for "too many" without reading the rest of the line. For example, "add propertysets f.xml
     * updateifexist" calls addDataServicesUpdateIfExist with "f.xml", and "add propertysets f.xml"
     * calls addDataServices.
     */
    void process_addDataServices_Arg(StreamTokenizer tokenizer, Server server) throws IOException, ConfigurationException, ServerErrorException,
            ClassCastException, LoginException
    {

        ArrayList<String> args = new ArrayList<String>();
        
        while ((tokenizer.nextToken() != StreamTokenizer.TT_EOF))
        {
            args.add(tokenizer.sval);
            if (args.size() > 2)
            {
                break;
            }
        }
        final String usage = "need : add propertysets <DataServices-file> [UpdateIfExist]";
        if (args.size() == 0)
        {
            Console.error("missing <DataServices-file>");
            Console.prompt(usage);
            return;
        }
        else if (args.size() == 1)
        {
            ServerCommands.addDataServices(server, args.get(0));
            return;
        }
        else if (args.size() == 2 && args.get(1).equalsIgnoreCase("UpdateIfExist"))
        {
            ServerCommands.addDataServicesUpdateIfExist(server, args.get(0));
            return;
        }
        else if (args.size() == 2 && ! args.get(1).equalsIgnoreCase("UpdateIfExist"))
        {
            Console.error("Supported optional argument is: UpdateIfExist");
            Console.prompt(usage);
            return;
        }
        else if (args.size() > 2)
        {
            Console.error("Too many arguments");
            Console.prompt(usage);
            return;
        }

    }
    
    /**
     * Same token rules as the add form, with AddIfMissing as the optional word. One token calls
     * updateDataServices, and the AddIfMissing form calls addDataServicesUpdateIfExist.
     */
    void process_updateDataServices_Arg(StreamTokenizer tokenizer, Server server) throws IOException, ConfigurationException, ServerErrorException,
            ClassCastException, LoginException
    {

        ArrayList<String> args = new ArrayList<String>();
        
        while ((tokenizer.nextToken() != StreamTokenizer.TT_EOF))
        {
            args.add(tokenizer.sval);
            if (args.size() > 2)
            {
                break;
            }
        }
        final String usage = "need : update propertysets <DataServices-file> [AddIfMissing]";
        if (args.size() == 0)
        {
            Console.error("missing <DataServices-file>");
            Console.prompt(usage);
            return;
        }
        else if (args.size() == 1)
        {
            ServerCommands.updateDataServices(server, args.get(0));
            return;
        }
        else if (args.size() == 2 && args.get(1).equalsIgnoreCase("AddIfMissing"))
        {
            ServerCommands.addDataServicesUpdateIfExist(server, args.get(0));
            return;
        }
        else if (args.size() == 2 && ! args.get(1).equalsIgnoreCase("AddIfMissing"))
        {
            
            Console.error("Supported optional argument is: AddIfMissing");
            Console.prompt(usage);
            return;
        }
        else if (args.size() > 2)
        {
            Console.error("Too many arguments");
            Console.prompt(usage);
            return;
        }

    }
    
    /**
     * Reads at most two tokens. None lists every property set, one names a single set, and two or
     * more report too many arguments.
     */
    void process_getDataServices_Arg(StreamTokenizer tokenizer, Server server) throws IOException, ConfigurationException, ServerErrorException,
            ClassCastException, LoginException
    {

        ArrayList<String> args = new ArrayList<String>();
        
        while ((tokenizer.nextToken() != StreamTokenizer.TT_EOF))
        {
            args.add(tokenizer.sval);
            if (args.size() > 1)
            {
                break;
            }
        }
        final String usage = "need : get propertysets [propertysetName]";
        if (args.size() == 0)
        {
            ServerCommands.getDataServices(server);
            return;
        }
        else if (args.size() == 1)
        {
            ServerCommands.getDataServices(server, args.get(0));
            return;
        }
        else if (args.size() > 1)
        {
            Console.error("Too many arguments");
            Console.prompt(usage);
            return;
        }

    }
    
    /**
     * Takes one name, either "name" or "workspace/name". For example, "w/d" calls the two-argument
     * overload with "w" and "d", "d" calls the one-argument overload, and "a/b/c" is rejected.
     * Because split drops trailing empties, "w/" counts as the single name "w".
     */
    void process_removeDataService_Arg(StreamTokenizer tokenizer, Server server) throws IOException, ConfigurationException, ServerErrorException,
            ClassCastException, LoginException
    {

        ArrayList<String> args = new ArrayList<String>();
        
        while ((tokenizer.nextToken() != StreamTokenizer.TT_EOF))
        {
            args.add(tokenizer.sval);
            if (args.size() > 1)
            {
                break;
            }
        }
        final String usage = "need : remove dataservice <dataservice-name>";
        if (args.size() == 0)
        {
            Console.error("missing dataservice");
            Console.prompt(usage);
            return;
        }
        else if (args.size() == 1)
        {
            String[] tokens = args.get(0).split("/");
            if (tokens.length > 2)
            {
                Console.error("incorrect dataservice name specification");
                Console.prompt(usage);
                return;
            }
            if (tokens.length == 1)
            {
                ServerCommands.removeDataService(server, tokens[0]);                
            }
            else
            {
                ServerCommands.removeDataService(server, tokens[0], tokens[1]);
            }
            return;
        }
        else if (args.size() > 1)
        {
            Console.error("Too many arguments");
            Console.prompt(usage);
            return;
        }

    }
    
    /**
     * Runs the interactive session. The outer try covers setup: URI check, credentials and the
     * first connect. Its failures print a message and return without entering the loop. Inside the
     * loop, each line's errors are printed and the loop goes on, except a LoginException, which
     * ends the session. The server is closed only after the loop ends normally.
     */
    void doInteractive(CommandLine line) throws IOException
    {
        String uriarg = line.getOptionValue("uri");
        Uri uri = null;
        Server server = null;
        Credentials creds = null;

        try
        {
            uri = new Uri.Builder(uriarg).create();
            if (uri.getType() != Uri.UriType.SERVER)
            {
                // Reported like the other setup failures below.
                Console.error("Need server uri");
                return;
            }

            creds = createCredentials(line);
            server = m_sdk.getServer(uri, creds);
            server.connect();

            boolean reconnect = false;
            boolean quit = false;

            while (!quit)
            {
                try
                {
                    // A null line means input has ended and is handled just below.
                    String cmd = Console.readLine();
                    // The end of input ends the session as quit does.
                    if (null == cmd)
                    {
                        quit = true;
                        continue;
                    }
    
                    // A fresh tokenizer per line means tokens a handler leaves unread are
                    // discarded and never leak into the next command.
                    StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(cmd));
    
                    // allow - . / : ; < = > ? @ \ _ to be part of a word
                    tokenizer.wordChars('-', '/');
                    tokenizer.wordChars(':', '@');
                    tokenizer.wordChars('\\', '\\');
                    tokenizer.wordChars('_', '_');
    
                    // Blank lines are skipped. A first token that is not a word, such as a bare
                    // number, leaves sval null and is also skipped silently.
                    if (tokenizer.nextToken() == StreamTokenizer.TT_EOF || null == tokenizer.sval)
                        {
                        continue;
                    }
    
                    // Command words are matched ignoring case, so "GET", "Get" and "get" are the
                    // same. "quit" and "exit" both end the loop.
                    if ("get".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        process_Get_Arg(tokenizer, server);
                    }
                    else if ("add".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        process_Add_Arg(tokenizer, server);
                    }
                    else if ("remove".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        process_Remove_Arg(tokenizer, server);
                    }
                    else if ("start".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        process_Start_Arg(tokenizer, server);
                    }
                    else if ("stop".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        process_Stop_Arg(tokenizer, server);
                    }
                    else if ("grant".equalsIgnoreCase(tokenizer.sval))
                    {
                        process_Grant_Arg(tokenizer, server);
                    }
                    else if ("revoke".equalsIgnoreCase(tokenizer.sval))
                    {
                        process_Revoke_Arg(tokenizer, server);
                    }
                    else if ("encrypt".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        process_Encrypt(tokenizer, server);
                    }
                    else if ("deploykey".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        process_Deploykey(tokenizer, server);
                    }
                    else if ("help".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        // Prints the interactive command list without touching the connection.
                        m_options.interactiveUsage();
                    }
                    else if ("quit".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        quit = true;
                    }
                    else if ("exit".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        quit = true;
                    }
                    else if ("connect".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        // Replaces the session's server with a new one built from the same URI and
                        // credentials. Later commands use it, and no password is prompted for
                        // again because the credentials object is reused.
                        server = m_sdk.getServer(uri, creds);
                        server.connect();
                    }
                    else if ("load".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        process_Load_Arg(tokenizer, server);
                    }
                    else if ("export".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        process_Export_Arg(tokenizer, server);
                    }
                    else if ("list".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        process_List_Arg(tokenizer, server);
                    }
                    else if ("update".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        process_Update_Arg(tokenizer, server);
                    }
                    else if ("convert".compareToIgnoreCase(tokenizer.sval) == 0)
                    {
                        process_convert_Arg(tokenizer, server);
                    }
                    else
                    {
                        Console.error("supported commands : get, grant, add, update, revoke, remove, start, stop, encrypt, deploykey, load, export, list, convert, revoke, quit/exit, connect");
                    }
                }
                catch (IOException ex)
                {
                    Console.error(ex.getLocalizedMessage());
                }
                catch (ServerErrorException ex)
                {
                    Console.error("server returned : " + ex.getLocalizedMessage());
                }
                catch (EntityNotFoundException ex)
                {
                    Console.error("no such entity : " + ex.getLocalizedMessage());
                }
                catch (KeyStoreException ex)
                {
                    Console.error("security : " + ex.getLocalizedMessage());
                }
                catch (NoSuchAlgorithmException ex)
                {
                    Console.error("security : " + ex.getLocalizedMessage());
                }
                catch (CertificateException ex)
                {
                    Console.error("security : " + ex.getLocalizedMessage());
                }
                catch (LoginException ex)
                {
                    // An authentication failure in the middle of a session ends the loop, while
                    // every other error leaves the user at the prompt.
                    quit = true;
                    Console.error("authentication : " + ex.getLocalizedMessage());
                }
                catch (ConfigurationException ex)
                {
                    Console.error("parsing ccr file : " + ex.getLocalizedMessage());
                }
                catch (ConversionException ex)
                {
                    Console.error("parsing ccr file : " + ex.getLocalizedMessage());
                }
                catch (Exception ex)
                {
                    Console.error(ex.getLocalizedMessage());
                }
                finally
                {
                    if (reconnect)
                    {
                        try 
                        {
                            server.close();
                            server = m_sdk.getServer(uri, creds);
                            server.connect();
                        }
                        catch (LoginException ex)
                        {
                            quit = true;
                            Console.error("authentication : " + ex.getLocalizedMessage());
                        }
                        catch (FileNotFoundException ex)
                        {
                            quit = true;
                            Console.error("invalid credentials : " + ex.getLocalizedMessage());
                        }
                        catch (IOException ex)
                        {
                            // suppress this here
                        }
                    }
                }
            }
        }
        catch (LoginException ex)
        {
            // Same controller-node check as executeCommand, applied here to a failure of the
            // initial connect.
            if (ex.getLocalizedMessage() != null 
                && ex.getLocalizedMessage().contains("No such handler: Cluster.getPublicKey")) {
                Console.error("Looks like an attempt has been made to connect to a controller node. " +
                        "This tool must only be used against a manager node.");
            } else {
                Console.error("authentication : " + ex.getLocalizedMessage());
            }
            return;
        }
        catch (FileNotFoundException ex)
        {
            // Raised by createCredentials when the RSA keystore file does not exist.
            Console.error("invalid credentials : " + ex.getLocalizedMessage());
            return;
        }
        catch (IOException ex)
        {
            Console.error("connection : " + ex.getLocalizedMessage());
            return;
        }
        catch (AuthenticationOptionException ex)
        {
            Console.error(ex.getLocalizedMessage());
            return;
        }
        catch (MissingOptionException ex)
        {
            Console.error("missing options : " + ex.getLocalizedMessage());
            return;
        }
        catch (InvalidUriException ex)
        {
            Console.error("uri : " + ex.getLocalizedMessage());
            return;
        }

        // Reached only when the loop ends; every setup failure above returns before this point.
        server.close();
    }

    /**
     * Reads one token and requires exactly two '/'-separated parts. For example, "ws/p" fills
     * workspace "ws" and project "p", while "ws" or "ws/p/x" prints the usage with msg appended
     * and returns false. End of input is shown as a prompt, a malformed token as an error. Unlike
     * the batch path, a backslash separator is not accepted here.
     */
    static boolean parseProjectSpec(StreamTokenizer tokenizer, ProjectSpec proj, String msg) throws IOException
    {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.prompt("need: <workspace-name>/<project-name> " + msg);
            return false;
        }
        String[] tokens = tokenizer.sval.split("/");

        if (tokens.length != 2)
        {
            Console.error("need: <workspace-name>/<project-name> " + msg);
            return false;
        }
        proj.workspace = tokens[0];
        proj.project = tokens[1];

        return(true);
    }

    /**
     * Same rules as parseProjectSpec, for a "workspace/adapter" token. For example, "ws/feed"
     * fills workspace "ws" and adapter "feed".
     */
    static boolean parseAdapterSpec(StreamTokenizer tokenizer, AdapterSpec adapter, String msg) throws IOException
    {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
        {
            Console.prompt("need: <workspace-name>/<adapter-name> " + msg);
            return false;
        }
        String[] tokens = tokenizer.sval.split("/");

        if (tokens.length != 2)
        {
            Console.error("need: <workspace-name>/<adapter-name> " + msg);
            return false;
        }
        adapter.workspace = tokens[0];
        adapter.adapter = tokens[1];

        return(true);
    }

    /**
     * Holder for the two halves of a parsed "workspace/project" token. It is an inner class, so it
     * is created only from instance methods and then passed to the static parser to fill.
     */
    class ProjectSpec
    {
        String workspace;
        String project;
    }

    /**
     * Holder for the two halves of a parsed "workspace/adapter" token, filled by parseAdapterSpec.
     */
    class AdapterSpec
    {
        String workspace;
        String adapter;
    }
}
