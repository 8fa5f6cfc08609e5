package com.sybase.esp.cluster.admin;

import java.io.PrintWriter;
import java.util.Iterator;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * Options and command strings parsed by an admin client.
 *
 * @see org.apache.commons.cli.Options
 */
public class ClientOptions
{

	/**
	 * Option name for private key alias name in the keystore file
	 */
	static final String s_key_alias = "key-alias";

	/**
	 * Option name for keystore file name
	 */
	static final String s_keystore = "keystore";

	/**
	 * Option name for keystore file password
	 */
	static final String s_storepass = "storepass";

	/**
	 * Option name for private key password
	 */
	static final String s_keypass = "keypass";

	/**
	 * Option name for keystore type
	 */
	static final String s_storetype = "storetype";
	
	/**
	 * Option name for deploy public key alias name in the keystore file
	 */
	static final String s_deploy_key_alias = "deploy-key-alias";

	/**
	 * Option name for deploy alias name
	 */
	static final String s_deploy_key_as_alias = "deploy-key-as-alias";
	
	/**
	 * Option name for keystore file name of a deployed user public key 
	 */
	static final String s_deploy_keystore = "deploy-keystore";
	
	/**
	 * Option name for keystore file password of a deployed user public key 
	 */
	static final String s_deploy_storepass = "deploy-storepass";
	
	/**
	 * Option name for deploy keystore type
	 */
	static final String s_deploy_storetype = "deploy-storetype";

	/**
	 * Option name for user name credential
	 */
	static final String s_user = "username";

	/**
	 * Option name for creating a user name credential
	 */
	static final String s_newuser = "new-user";

	/**
	 * Option name for password credential
	 */
	static final String s_password = "password";

	/**
	 * Option name for esp server adress
	 */
	static final String s_uri = "uri";

	/**
	 * Option name for esp stream name
	 */
	static final String s_stream = "stream-name";

	/**
	 * Option name for esp workspace name
	 */
	static final String s_workspace = "workspace-name";

	/**
	 * Option name for esp dataservice name
	 */
	static final String s_dataservice = "dataservice-name";

	/**
	 * Option name for ignoring a failed workspace operation (add or remove)
	 */
	static final String s_ignore_error = "ignore-error";

	/**
	 * Option name for esp project name
	 */
	static final String s_project = "project-name";

	/**
	 * Option name for esp node name
	 */
	static final String s_node = "node-name";

	/**
	 * Option name for esp project compiled ccl file
	 */
	static final String s_ccx = "ccx";

	/**
	 * Option name for esp project configuration file
	 */
	static final String s_ccr = "ccr";

	/**
	 * Option name for esp adapter name
	 */
	static final String s_adapter = "adapter-name";

	/**
	 * Option name for esp adapter runtime configuration file
	 */
	static final String s_adapterconfig = "arc";

	/**
	 * Option name for esp adapter type
	 */
	static final String s_adaptertype = "adapter-type";

	/**
	 * Option name for esp adapter deployment configuration file
	 */
	static final String s_adapterdeployconfig = "adc";

	/**
	 * Option name for esp project or adapter configuration
	 */
	static final String s_pconfig = "project-config";

	/**
	 * Option name for esp controller name
	 */
	static final String s_controller = "controller-name";

	/**
	 * Option name for text typically used for encoding or encryption
	 */
	static final String s_text = "text";

	/**
	 * Option name for esp project or adapter instance index
	 */
	static final String s_instance_index = "instance-index";

	/**
	 * Option name for timeout in seconds
	 */
	static final String s_timeout = "timeout";

	/**
	 * Option name for kerberos realm name
	 */
	static final String s_krb_realm = "krb-realm";

	/**
	 * Option name for kerberos KDC name
	 */
	static final String s_krb_kdc = "krb-kdc";

	/**
	 * Option name for kerberos service name
	 */
	static final String s_krb_service = "krb-service";

	/**
	 * Option name for kerberos ticket cache name
	 */
	static final String s_krb_cache = "krb-cache";

	/**
	 * Option name for type of authentication : default is user-password
	 */
	static final String s_auth = "auth";

	/**
	 * RSA authentication value of the auth option
	 */
	static final String s_auth_type_rsa = "rsa";

	/**
	 * User/password authentication value of the auth option
	 */
	static final String s_auth_type_user_password = "user-password";

	/**
	 * Kerberos authentication value of the auth option
	 */
	static final String s_auth_type_krb = "krb";

	/**
	 * Option name for dataservices file
	 */
	static final String s_dataservices_file = "dataservices-file";

	/**
	 * Short option name for version request
	 */
	static final String s_versionShort = "v";

	/**
	 * Long option name for version request
	 */
	static final String s_version = "version";

	/**
	 * Option name for batch help
	 */
	static final String s_help = "help";

	/**
	 * Option name for interactive help
	 */
	static final String s_helpi = "helpi";

	/**
	 * Command name to list all installed cluster managers
	 */
	static final String s_list_managers = "get_managers";

	/**
	 * Command name to list all installed controllers
	 */
	static final String s_list_controllers = "get_controllers";

	/**
	 * Command name to list all installed workspaces
	 */
	static final String s_list_workspaces = "get_workspaces";

	/**
	 * Command name to add a workspace
	 */
	static final String s_add_workspace = "add_workspace";

	/**
	 * Command name to remove a workspace
	 */
	static final String s_remove_workspace = "remove_workspace";

	/**
	 * Command name to list all projects deployed in a workspace
	 */
	static final String s_list_projects = "get_projects";

	/**
	 * Command name to add a project to a workspace
	 */
	static final String s_add_project = "add_project";

	/**
	 * Command name to start a project in a workspace
	 */
	static final String s_start_project = "start_project";

	/**
	 * Command name to stop a project in a workspace or a particular project instance
	 */
	static final String s_stop_project = "stop_project";

	/**
	 * Command name to remove a project from a workspace
	 */
	static final String s_remove_project = "remove_project";

	/**
	 * Command name to list all adapters on a esp model
	 */
	static final String s_list_adapters = "get_adapters";
	
	/**
	 * Command name to add an adapter to a workspace
	 */
	static final String s_add_adapter = "add_adapter";

	/**
	 * Command name to start an adapter in a workspace
	 */
	static final String s_start_adapter = "start_adapter";

	/**
	 * Command name to stop an adapter in a workspace
	 */
	static final String s_stop_adapter = "stop_adapter";

	/**
	 * Command name to remove an adapter from a workspace
	 */
	static final String s_remove_adapter = "remove_adapter";
	
	/**
	 * Command name to stop a node by name
	 */
	static final String s_stop_node = "stop_node";

	/**
	 * Command name to get a detailed printout of a projects configuration
	 */
	static final String s_show_prjdetail = "get_projectdetail";

	/**
	 * Command name to get all streams of a project
	 */
	static final String s_list_streams = "get_streams";

	/**
	 * Command name to display schema of a stream
	 */
	static final String s_display_streamdef = "get_schema";

	/**
	 * Command name to deploy a public key on an esp model
	 */
	static final String s_deploykey = "deploy_key";

	/**
	 * Command name to encrypt text
	 */
	static final String s_encrypt = "encrypt_text";

	/**
	 * Command name to encode text
	 */
	static final String s_encode_text = "encode_text";

	/**
	 * Command name to load dataservices
	 */
	static final String s_load_dataservices = "load_dataservices";

	/**
	 * Command name to remove a dataservice
	 */
	static final String s_remove_dataservice = "remove_dataservice";

	/**
	 * Command name to dump dataservices
	 */
	static final String s_export_dataservices = "export_dataservices";

	/**
	 * Command name to list dataservices
	 */
	static final String s_list_dataservices = "list_dataservices";

	/**
	 * Command name to remove all dataservices
	 */
	static final String s_remove_all_dataservices = "remove_all_dataservices";

	/**
	 * Command name to run an admin policy command
	 */
	static final String s_admin_policy = "admin_policy";

	/**
	 * Option name for command in the command list
	 */
	static final String s_command = "command";

	/**
	 * Command line options
	 */
	Options m_options;

	/**
	 * Group of commands
	 */
	OptionGroup m_commands;

	/**
	 * Group of options used to specify security (authentication and authorization)
	 */
	OptionGroup m_security;

	/**
	 * Group of optionals options
	 */
	OptionGroup m_args;

	/**
	 * Option with ESP node/server uri
	 */
	Option m_uriOpt;

	/**
	 * Group of required options
	 */
	OptionGroup m_required;

	/**
	 * Package-private constructor
	 */
	ClientOptions()
	{
	}

	/**
	 * Configure command line options supported by arguments supported by the esp cluster admin client
	 * 
	 * @return command line options all supported commands and their arguments
	 */
	Options setupOptions()
	{

		// Every call builds fresh groups and overwrites the fields, so the usage printers read
		// whatever the most recent call left; they throw NullPointerException if this has never
		// run.
		m_options = new Options();

		// Commands form one group, so commons-cli rejects two commands on a single line; the group
		// is optional because a bare uri with credentials enters interactive mode.
		m_commands = new OptionGroup();
		m_commands.setRequired(false);

		// Command options take no argument; the description text lists the argument options the
		// command uses, with optional ones in square brackets.
		Option getManagers = new Option(null, s_list_managers, false, "");
		m_commands.addOption(getManagers);
		Option getControllers = new Option(null, s_list_controllers, false, "");
		m_commands.addOption(getControllers);
		Option getProjects = new Option(null, s_list_projects, false, "");
		m_commands.addOption(getProjects);
		Option getWorkspaces = new Option(null, s_list_workspaces, false, "");
		m_commands.addOption(getWorkspaces);
		Option addWorkspace = new Option(null, s_add_workspace, false, s_workspace + " [" + s_ignore_error
				+ "]");
		m_commands.addOption(addWorkspace);
		Option removeWorkspace = new Option(null, s_remove_workspace, false, s_workspace + " ["
				+ s_ignore_error + "]");
		m_commands.addOption(removeWorkspace);
		Option getAdapters = new Option(null, s_list_adapters, false, "");
		m_commands.addOption(getAdapters);
		Option addProject = new Option(null, s_add_project, false, s_workspace + " " + s_project + " "
				+ s_ccx + " [" + s_ccr + "]");
		m_commands.addOption(addProject);
		Option startProject = new Option(null, s_start_project, false, s_workspace + " " + s_project
				+ " [" + s_instance_index + "]");
		m_commands.addOption(startProject);
		Option stopProject = new Option(null, s_stop_project, false, s_workspace + " " + s_project + " ["
				+ s_instance_index + "]");
		m_commands.addOption(stopProject);
		Option removeProject = new Option(null, s_remove_project, false, s_workspace + " " + s_project);
		m_commands.addOption(removeProject);
		Option addAdapter = new Option(null, s_add_adapter, false, s_workspace + " " + s_adapter + " ["
				+ s_adaptertype + "] " + s_adapterconfig + " [" + s_adapterdeployconfig + "]");
		m_commands.addOption(addAdapter);
		Option startAdapter = new Option(null, s_start_adapter, false, s_workspace + " " + s_adapter);
		m_commands.addOption(startAdapter);
		Option stopAdapter = new Option(null, s_stop_adapter, false, s_workspace + " " + s_adapter);
		m_commands.addOption(stopAdapter);
		Option removeAdapter = new Option(null, s_remove_adapter, false, s_workspace + " " + s_adapter);
		m_commands.addOption(removeAdapter);
		Option stopNode = new Option(null, s_stop_node, false, s_node);
		m_commands.addOption(stopNode);
		Option showProject = new Option(null, s_show_prjdetail, false, s_workspace + " " + s_project);
		m_commands.addOption(showProject);
		Option listStreams = new Option(null, s_list_streams, false, s_workspace + " " + s_project);
		m_commands.addOption(listStreams);
		Option showSchema = new Option(null, s_display_streamdef, false, s_workspace + " " + s_project
				+ " stream");
		m_commands.addOption(showSchema);
		Option encryptText = new Option(null, s_encrypt, false, s_text);
		m_commands.addOption(encryptText);
		// The bracketed hint is built as deploy-key-alias + "-as", which gives the same text as
		// s_deploy_key_as_alias.
		Option deployKey = new Option(null, s_deploykey, false, s_deploy_keystore + " " + s_deploy_storepass + " "
				+ s_deploy_key_alias + " [" + s_deploy_key_alias + "-as]" + " [" + s_deploy_storetype + "]");
		m_commands.addOption(deployKey);
		Option loadDataservices = new Option(null, s_load_dataservices, false, s_dataservices_file);
		m_commands.addOption(loadDataservices);
		Option removeDataservice = new Option(null, s_remove_dataservice, false, "[" + s_workspace + "] "
				+ s_dataservice);
		m_commands.addOption(removeDataservice);
		Option dumpDataservices = new Option(null, s_export_dataservices, false, "[" + s_workspace + "] "
				+ s_dataservice);
		m_commands.addOption(dumpDataservices);
		Option listDataservices = new Option(null, s_list_dataservices, false, "");
		m_commands.addOption(listDataservices);
		Option removeAllDataservices = new Option(null, s_remove_all_dataservices, false, "");
		m_commands.addOption(removeAllDataservices);
		Option adminPolicy = new Option(null, s_admin_policy, false, s_command);
		m_commands.addOption(adminPolicy);
		m_options.addOptionGroup(m_commands);

		// Exactly one of uri, help, helpi, encode_text or version must appear; since they share a
		// required group, giving uri together with help is rejected by the parser.
		m_required = new OptionGroup();
		m_required.setRequired(true);
		// Only uri takes a value here; the other members of this group are flags.
		Option uri = new Option(null, s_uri, true, "esp[s]://host-name:port");
		uri.setArgName("uri");
		m_required.addOption(uri);
		Option help = new Option("h", s_help, false, "batch help");
		m_required.addOption(help);
		Option helpi = new Option(null, s_helpi, false, "interactive help");
		m_required.addOption(helpi);
		// encode_text sits in the required group rather than among the commands, so it runs
		// without uri or credentials.
		Option encodeToBase64 = new Option(null, s_encode_text, false, "encode text");
		m_required.addOption(encodeToBase64);
		Option version = new Option(s_versionShort, s_version, false, "version info");
		m_required.addOption(version);
		m_options.addOptionGroup(m_required);

		// In commons-cli an OptionGroup allows at most one selected member per command line; this
		// group holds every credential option, including combinations such as username with
		// password.
		m_security = new OptionGroup();
		Option auth = new Option(null, s_auth, true,
				"authentication method : 'user-password' (default), 'rsa', 'krb'");
		auth.setArgName(s_auth);
		m_security.addOption(auth);
		Option key_alias = new Option(null, s_key_alias, true, "private key alias name from the keystore");
		key_alias.setArgName("alias");
		m_security.addOption(key_alias);
		Option keystore = new Option(null, s_keystore, true, "java keystore name");
		keystore.setArgName("keystore");
		m_security.addOption(keystore);
		Option storepass = new Option(null, s_storepass, true, "java keystore password");
		storepass.setArgName("storepass");
		m_security.addOption(storepass);
		Option keypass = new Option(null, s_keypass, true, "private key password");
		keypass.setArgName("keypass");
		m_security.addOption(keypass);
		Option username = new Option(null, s_user, true, "username for authentication");
		username.setArgName("username");
		m_security.addOption(username);
		Option password = new Option(null, s_password, true, "password for authentication");
		password.setArgName("password");
		m_security.addOption(password);
		Option krb_kdc = new Option(null, s_krb_kdc, true, "kerberos key distribution center");
		krb_kdc.setArgName("kdc");
		m_security.addOption(krb_kdc);
		Option krb_realm = new Option(null, s_krb_realm, true, "kerberos realm");
		krb_realm.setArgName("realm");
		m_security.addOption(krb_realm);
		Option krb_cache = new Option(null, s_krb_cache, true, "kerberos ticket cache");
		krb_cache.setArgName("cache");
		m_security.addOption(krb_cache);
		Option krb_service = new Option(null, s_krb_service, true, "kerberos service principal name");
		krb_service.setArgName("service");
		m_security.addOption(krb_service);
		// krb_service is added a second time; the group keys options by name, so this leaves a
		// single entry.
		m_security.addOption(krb_service);
		m_options.addOptionGroup(m_security);

		// The argument options also form one exclusive group, although commands such as
		// add_project list several of them together.
		m_args = new OptionGroup();
		m_args.setRequired(false);
		Option workspaceName = new Option(null, s_workspace, true, "workspace name");
		workspaceName.setArgName("workspace");
		m_args.addOption(workspaceName);
		Option projectName = new Option(null, s_project, true, "project name");
		projectName.setArgName("project");
		m_args.addOption(projectName);
		// No argName is set, so help shows the library default placeholder for this option.
		Option projectConfig = new Option(null, s_pconfig, true, "project configuration");
		m_args.addOption(projectConfig);
		Option controllerName = new Option(null, s_controller, true, "controller name");
		controllerName.setArgName("controller");
		m_args.addOption(controllerName);
		Option ccxfile = new Option(null, s_ccx, true, "compiled ccl");
		ccxfile.setArgName("ccx");
		m_args.addOption(ccxfile);
		Option ccrfile = new Option(null, s_ccr, true, "configuration file");
		ccrfile.setArgName("ccr");
		m_args.addOption(ccrfile);
		Option adapterName = new Option(null, s_adapter, true, "adapter name");
		adapterName.setArgName(s_adapter);
		m_args.addOption(adapterName);
		Option adapterconfig = new Option(null, s_adapterconfig, true, "adapter runtime config name");
		adapterconfig.setArgName("arc");
		m_args.addOption(adapterconfig);
		Option adapterdeployconfig = new Option(null, s_adapterdeployconfig, true, "adapter deployment config name");
		adapterdeployconfig.setArgName(s_adapterdeployconfig);
		m_args.addOption(adapterdeployconfig);
		Option adapterType = new Option(null, s_adaptertype, true, "adapter type");
		adapterType.setArgName(s_adaptertype);
		m_args.addOption(adapterType);
		Option dataservicesFile = new Option(null, s_dataservices_file, true, "dataservices file");
		dataservicesFile.setArgName(s_dataservices_file);
		m_args.addOption(dataservicesFile);
		Option dataserviceName = new Option(null, s_dataservice, true, "dataservice name");
		dataserviceName.setArgName(s_dataservice);
		m_args.addOption(dataserviceName);
		Option cmdStr = new Option(null, s_command, true, "command (within quotes)");
		cmdStr.setArgName("command");
		m_args.addOption(cmdStr);
		Option stream = new Option(null, s_stream, true, "name of stream");
		stream.setArgName("stream");
		m_args.addOption(stream);
		Option encryptTextArg = new Option(null, s_text, true, "text to encrypt or encode");
		encryptTextArg.setArgName(s_text);
		m_args.addOption(encryptTextArg);
		Option newUser = new Option(null, s_newuser, true, "new username");
		newUser.setArgName("user");
		m_args.addOption(newUser);
		Option storetype = new Option(null, s_storetype, true, "keystore type");
		storetype.setArgName("type");
		m_args.addOption(storetype);
		Option instanceIndex = new Option(null, s_instance_index, true, "instance index");
		instanceIndex.setArgName("index");
		m_args.addOption(instanceIndex);
		Option timeout = new Option(null, s_timeout, true, "timeout (in seconds)");
		timeout.setArgName(s_timeout);
		m_args.addOption(timeout);
		Option nodename = new Option(null, s_node, true, "node name");
		nodename.setArgName("node");
		m_args.addOption(nodename);
		Option deployKeystore = new Option(null, s_deploy_keystore, true, "java deploy keystore name");
		deployKeystore.setArgName("keystore");
		m_args.addOption(deployKeystore);
		Option deployStoretype = new Option(null, s_deploy_storetype, true, "java deploy keystore type");
		deployStoretype.setArgName("type");
		m_args.addOption(deployStoretype);
		Option deployStorepass = new Option(null, s_deploy_storepass, true, "java deploy keystore password");
		deployStorepass.setArgName("storepass");
		m_args.addOption(deployStorepass);
		Option deployKeyAlias = new Option(null, s_deploy_key_alias, true,
				"public key alias name from the deploy keystore");
		deployKeyAlias.setArgName("alias");
		m_args.addOption(deployKeyAlias);
		Option deployKeyAsAlias = new Option(null, s_deploy_key_as_alias, true,
				"alias name to deploy public key as");
		deployKeyAsAlias.setArgName("as-alias");
		m_args.addOption(deployKeyAsAlias);
		// A flag with no value; the argName set next is not shown in help for options that take no
		// argument.
		Option ignoreError = new Option(null, s_ignore_error, false, "ignore workspace error");
		ignoreError.setArgName(s_ignore_error);
		m_args.addOption(ignoreError);
		m_options.addOptionGroup(m_args);

		return m_options;
	}

	/**
	 * Print usage string for security options
	 * 
	 * @param helpFormatter
	 *            - to format output to meet desired characters per line
	 * @param writer
	 *            - to output the formatted usage string
	 */
	void credentialUsage(HelpFormatter helpFormatter, PrintWriter writer)
	{

		// Copies the group into a standalone Options object because HelpFormatter prints Options,
		// not groups. Output is wrapped at 120 columns, with left padding and description padding
		// both set to 5.
		Options securityOptions = new Options();
		for (Iterator i = m_security.getOptions().iterator(); i.hasNext();)
		{
			Option opt = (Option) i.next();
			securityOptions.addOption(opt);
		}
		helpFormatter.printWrapped(writer, 120, "Credentials : <auth> <auth specific options>");
		helpFormatter.printOptions(writer, 120, securityOptions, 5, 5);
	}

	/**
	 * Print the required options overview with text formatting.
	 */
	void shortUsage()
	{
		HelpFormatter hpf = new HelpFormatter();
		PrintWriter writer = new PrintWriter(System.out, true);

		System.out.println();

		Options requiredOptions = new Options();
		for (Iterator i = m_required.getOptions().iterator(); i.hasNext();)
		{
			Option opt = (Option) i.next();
			requiredOptions.addOption(opt);
		}
		// Prints the required group as the command synopsis; the empty footer is followed by the
		// separate mode note below.
		hpf.printHelp(
				120,
				"esp_cluster_admin <version> | <encode_text> | <help> | <helpi> | <uri credentials [command] [options]>",
				"Required (one of)", requiredOptions, "");

		// PrintWriter was created with autoflush, so the wrapped line reaches System.out at once
		// and is not left behind the println output.
		hpf.printWrapped(writer, 120, "\nIf <uri> is specified and a command is provided it is executed. Otherwise enters interactive mode");
	}

	/**
	 * Print batch mode usage text. A string is presented for each option as followes
	 * 
	 * <ul>
	 * <li>Option name
	 * <li>Description
	 * </ul>
	 */
	void batchUsage()
	{
		// Prints three sections in order: commands, argument options, then credentials.
		HelpFormatter hpf = new HelpFormatter();
		PrintWriter writer = new PrintWriter(System.out, true);
		Options cmdLineOptions;

		// Commands
		cmdLineOptions = new Options();
		for (Iterator i = m_commands.getOptions().iterator(); i.hasNext();)
		{
			Option opt = (Option) i.next();
			cmdLineOptions.addOption(opt);
		}

		hpf.printWrapped(writer, 120, "\nBatch mode. All commands need a <uri> and <credentials> argument.");
		hpf.printOptions(writer, 120, cmdLineOptions, 5, 5);

		// Arguments used by command
		cmdLineOptions = new Options();
		for (Iterator i = m_args.getOptions().iterator(); i.hasNext();)
		{
			Option opt = (Option) i.next();
			cmdLineOptions.addOption(opt);
		}

		hpf.printWrapped(writer, 120, "Arguments");
		hpf.printOptions(writer, 120, cmdLineOptions, 5, 5);

		// Security related options
		cmdLineOptions = new Options();
		// This copy of the security group is never printed; credentialUsage builds its own copy
		// from m_security.
		for (Iterator i = m_security.getOptions().iterator(); i.hasNext();)
		{
			Option opt = (Option) i.next();
			cmdLineOptions.addOption(opt);
		}

		credentialUsage(hpf, writer);
	}

	/**
	 * Print interactive command list
	 */
	void interactiveUsage()
	{
		System.out.println("\nSupported interactive commands:");
		// Interactive input is tokenised elsewhere; per this notice, tokens starting with a digit
		// must be quoted to be read as names.
		System.out.println("(Values starting with a digit must be within quotation marks)");

		System.out.println("\tget managers");
		System.out.println("\tget controllers");
		System.out.println("\tget workspaces");
		System.out.println("\tget projects");
		System.out.println("\tget adapters");
		System.out.println("\tget roles [for user <user-name>]");
		System.out.println("\tget users");
		System.out.println("\tget permissions for user <user-name>");
		System.out.println("\tget permissions for role <role-name>");
		System.out.println("\tstop node <node-name>");

		System.out.println("\tget project <workspace-name>/<project-name>");
		System.out.println("\tget adapter <workspace-name>/<adapter-name>");
		System.out.println("\tget streams <workspace-name/<project-name>");
		System.out.println("\tget schema <workspace-name>/<project-name> <stream-name>");

		System.out.println("\tadd role <role-name>");
		System.out.println("\tadd workspace <workspace-name> [ignore-error]");
		System.out.println("\tremove role <role-name>");
		System.out.println("\tremove workspace <workspace-name> [ignore-error]");
		System.out.println("\trevoke permission <privilege> <privilege-type> from role <role-name>");
		System.out
				.println("\trevoke permission <privilege> [privilege-type] on <resource-type> <resource-name> from role <role-name>");
		System.out
				.println("\trevoke permission <privilege> [privilege-type] on <resource-type> <resource-name> from user <user-name>");
		System.out.println("\tadd project <workspace-name>/<project-name> <ccx> [<ccr>]");
		System.out.println("\tremove project <workspace-name>/<project-name>");

		System.out.println("\tadd adapter <workspace-name>/<adapter-name> <arc> [<adc>]");
		System.out.println("\tremove adapter <workspace-name>/<adapter-name>");

		// In interactive mode timeout and instance-index are positional, so an instance index
		// cannot be given without a timeout first.
		System.out.println("\tstart project <workspace-name>/<project-name> [<timeout> (sec)] [<instance-index>]");
		System.out.println("\tstop project <workspace-name>/<project-name> [<timeout> (sec)] [<instance-index>]");
		System.out
				.println("\tstart adapter <workspace-name>/<adapter-name> [<timeout> (sec)]");
		System.out
				.println("\tstop adapter <workspace-name>/<adapter-name> [<timeout> (sec)]");

		System.out.println("\tencrypt <clear-text>");
		System.out.println("\tdeploykey <new-username> <keystore> <storepass> <key-alias> [<store-type>]");
		System.out.println("\tload dataservices <dataservices-file>");
		System.out.println("\tlist dataservices");
		System.out.println("\texport dataservices <dataservices-file>");
		System.out.println("\texport dataservices <dataservices-file> <dataservice-name>");
		System.out.println("\texport dataservices <dataservices-file> <workspace-name>/<dataservice-name>");
		System.out.println("\tremove dataservice <dataservice-name>");
		System.out.println("\tremove dataservice <workspace-name>/<dataservice-name>");
		System.out.println("\tremove all dataservices");
		System.out.println("\tadd propertysets <DataServices-file> [UpdateIfExist]");
		System.out.println("\tupdate propertysets <DataServices-file> [AddIfMissing]");
		System.out.println("\tget propertysets [<dataservice-name>]");
		System.out.println("\tconvert <input-xml> <output-xml>");
		System.out
				.println("\tgrant permission <privilege> [privilege-type] on <resource-type> <resource-name> to role <role-name>");
		System.out
				.println("\tgrant permission <privilege> [privilege-type] on <resource-type> <resource-name> to user <user-name> [with grant option]");
		System.out
				.println("\tgrant role <role-name> to user <user-name> [with grant option]");
		System.out.println("\tconnect");
		System.out.println("\tquit or exit");

	}
}
