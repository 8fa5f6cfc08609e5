/*
 * Command-line tool that generates, compiles and lays out an Axis2 web service for publishing into
 * one window of an ESP project. main parses the options, records the -s choice in the static
 * simple flag, starts the SDK, runs deployWebService when -deploy is given, and stops the SDK in
 * finally. deployWebService connects to the server to read the window's schema and derives a
 * service name from the server, workspace, project and window. It then recreates the service
 * folder and copies two Java sources and services.xml from the ESPWebService folder, replacing
 * tokens as it goes. schemaToJava and getJavaType produce the generated fields, and the sources
 * are compiled before services.xml is written.
 */
package com.sybase.esp.wsp;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.LossOfPrecisionException;
import com.sybase.esp.sdk.exception.RangeOverflowException;
import com.sybase.esp.sdk.exception.ServerErrorException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.security.auth.login.LoginException;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.configuration.XMLConfiguration;

public class WSPDeploy {
	private static final String s_deploy = "deploy";
	private static final String s_uri = "uri";
	private static final String s_window = "window";
	private static final String s_auth_type = "auth-type";
	private static final String s_auth_cred = "auth-cred";
	private static final String s_workspace = "workspace";
	private static final String s_project = "project";
	private static final String s_help = "help";
	private static final String s_string = "s";
	

	private static final SDK s_sdk = SDK.getInstance();
	/**
	 * Set by -s in main before deployment. It makes date and time columns String instead of
	 * Calendar, and it becomes the true/false text written into the generated publisher.
	 */
	static boolean simple = false;

	/**
	 * Returns the WSDL URL of the deployed service; connection errors, missing options and file
	 * errors propagate to main.
	 */
	String deployWebService(CommandLine cmdline) throws Exception {
		String wsdlUrl = "";
		System.out.println(WSPMessages.START_DEPLOY);
		Uri uri = null;
		Server server = null;
		String authType = cmdline.getOptionValue(s_auth_type);
		String authArg = cmdline.getOptionValue(s_auth_cred); //user:password
		String projectUri = "";

		/* -uri is required */
		if (!cmdline.hasOption(s_uri)) {
			throw new MissingArgumentException(s_uri);
		} 

		String uriStr = cmdline.getOptionValue(s_uri);
		
		uri = new Uri.Builder(uriStr).create();

		// Only a server URI is accepted, so a project or stream URI fails here before any
		// credentials are built.
		if (uri.getType() != Uri.UriType.SERVER) {
			throw new IllegalArgumentException(WSPMessages.NEED_SERVER_URI);
		} 
		// Colons and dots are stripped from the server name to form the prefix used in folder and
		// class names; for example esp1.corp:9786 becomes esp1corp9786, giving typeName
		// wspesp1corp9786.
		String name = uri.getServerName().replaceAll(":", "");
		if (name.indexOf(".") >= 0)
			name = name.replaceAll("\\.", ""); 
		String typeName = "wsp"+name;

		// Credentials are built and the connection is forced first, so a bad server or login fails
		// before any files are touched.
		Credentials creds = ESPWSUtils.createCredentials(authType, authArg);
		server =  s_sdk.getServer(uri, creds); 
		/* force the connnection */
		server.connect();
		

		projectUri = cmdline.getOptionValue(s_workspace);
		// A missing -workspace defaults to default, while -project and -window have no default.
		if (null == projectUri) 
			projectUri = "default";

		String projectName = cmdline.getOptionValue(s_project);
		if (null == projectName) 
			throw new MissingArgumentException(s_project);

		String windowName = cmdline.getOptionValue(s_window);
		if (null == windowName) 
			throw new MissingArgumentException(s_window);

		Stream stream = null;
		Schema schema = null;
		Project project = null;


		// The project and window are opened only to read the window's effective schema, which
		// drives the generated fields.
		project = server.getProject(projectUri, projectName);
		project.connect(60000);
		stream = project.getStream(windowName);
		schema = stream.getEffectiveSchema();
		Schema.DataType[] columnTypes = schema.getColumnTypes();
		String[] columnNames = schema.getColumnNames();
		boolean[] keyIndicators = schema.getKeyIndicatorArray();

		String sep = "_";
		int serverNumber = 0;

		// For example, typeName wspesp1corp9786, workspace default, project p1 and window w1 give
		// webapps/axis2/WEB-INF/services/wspesp1corp9786_default_WSPp1w1; the same name is used
		// for the publisher class and the service.
		String destinationFolderPath = "webapps/axis2/WEB-INF/services/"
				+ typeName + sep + projectUri + "_WSP" + projectName
				+ windowName;

		File destinationFolder = new File(destinationFolderPath);
		
		// An earlier deployment of the same service is removed so that its old sources and classes
		// do not remain.
		if (destinationFolder.exists()){
			delete(destinationFolder);
			System.out
					.println(WSPMessages.CLEAN_UP_EXISTING);
		}
			
		destinationFolder.mkdirs();

		destinationFolderPath += "/com/sybase/esp/wsp/";

		File webInfServicesDestinationFileDirectory = new File(
				destinationFolderPath);

		webInfServicesDestinationFileDirectory.mkdirs();

		// Cuts the path back to the service folder, so META-INF sits beside the com package tree.
		String destinationMetaInfServicesDirectoryPath = destinationFolderPath
				.substring(0, destinationFolderPath.indexOf("/com")) + "/META-INF";

		File metaInfServicesDestinationFileDirectory = new File(
				destinationMetaInfServicesDirectoryPath);

		metaInfServicesDestinationFileDirectory.mkdirs();

		String BASE_SERVER_NAME = "SERVERTEMPLATE";

		String BASE_WORKSPACE_NAME = "WORKSPACETEMPLATE";

		String BASE_STREAM_NAME = "WINDOWNAMETEMPLATE";

		String BASE_PROJECT_NAME = "PROJECTNAMETEMPLATE";

		String userInvokeBaseFileName = "SERVERTEMPLATE_WORKSPACETEMPLATE_WSPPROJECTWINDOWNAMETEMPLATE.java";

		String espWSPBaseFileName = "SERVERTEMPLATE_WORKSPACETEMPLATE_PROJECTWINDOWNAMETEMPLATE.java";

		// The templates and services.xml are read from the ESPWebService folder relative to the
		// working directory, so the tool must run from the directory that holds webapps.
		Path wsUserInvokeBaseServerFileLocation = Paths
				.get("webapps/axis2/WEB-INF/services/ESPWebService/com/sybase/esp/wsp/"
						+ userInvokeBaseFileName);

		Path wspBaseServerFileLocation = Paths
				.get("webapps/axis2/WEB-INF/services/ESPWebService/com/sybase/esp/wsp/"
						+ espWSPBaseFileName);

		String serverName = typeName + sep + projectUri + "_WSP" + projectName
				+ windowName;

		Path insertUpdateServiceFileOutputLocation = Paths
				.get(destinationFolderPath
						+ serverName
						+ ".java");

		byte[] readBaseBytes = Files.readAllBytes(wsUserInvokeBaseServerFileLocation);

		String baseFileValue = new String(readBaseBytes);

		// replaceAll treats each token as a regular expression. PROJECTWINDOWNAMETEMPLATE is
		// replaced first because it contains WINDOWNAMETEMPLATE; the reverse order would leave
		// PROJECT followed by the window name. SETDATETIMETOSTRING becomes true or false from
		// simple.
		baseFileValue = baseFileValue
				.replaceAll("PROJECTWINDOWNAMETEMPLATE",
						projectName+windowName)
				.replaceAll(BASE_SERVER_NAME, typeName)
				.replaceAll("SERVERURITEMPLATE",uriStr)
				.replaceAll(BASE_WORKSPACE_NAME, projectUri)
				.replaceAll(BASE_PROJECT_NAME, projectName)
				.replaceAll(BASE_STREAM_NAME, windowName)
				.replaceAll("SETDATETIMETOSTRING",simple+"");

		// CREATE without TRUNCATE_EXISTING does not shorten an existing file, so this relies on
		// the folder having been deleted above.
		Files.write(insertUpdateServiceFileOutputLocation, baseFileValue
				.getBytes(), StandardOpenOption.CREATE);

		// The record class name has no _WSP part, for example wspesp1corp9786_default_p1w1.java,
		// which matches the record type named in the substituted publisher source.
		Path processedInsertUpdateBaseHandlerOutputLocation = Paths
				.get(destinationFolderPath
						+ typeName
						+ sep + projectUri + "_" + projectName + windowName
						+ ".java");

		byte[] readBaseTypeHandlerBytes = Files.readAllBytes(wspBaseServerFileLocation);

		String baseTypeHandlerValue = new String(readBaseTypeHandlerBytes);

		// The marker comment in the record template is replaced with one field, getter and setter
		// per schema column.
		baseTypeHandlerValue = baseTypeHandlerValue
				.replaceAll("SERVERTEMPLATE", typeName)
				.replaceAll(
						"WORKSPACETEMPLATE",
						projectUri)
				.replaceAll("PROJECTWINDOWNAMETEMPLATE", projectName+windowName)
				.replaceAll(
						"// GENERATED MEMBER VARIABLES //",
						schemaToJava(schema));

		Files.write(processedInsertUpdateBaseHandlerOutputLocation,
				baseTypeHandlerValue.getBytes(), StandardOpenOption.CREATE);

		// getSystemJavaCompiler needs a runtime that ships a compiler, such as a JDK, and returns
		// null otherwise. With no -d option, the class files are written next to the sources
		// inside the service folder.
		JavaCompiler javaCompiler = ToolProvider.getSystemJavaCompiler();

		// A compile error stops the deployment before services.xml is written.
		if (javaCompiler.run(null, null, null, "-g",
				processedInsertUpdateBaseHandlerOutputLocation
						.toAbsolutePath().toString(),
				insertUpdateServiceFileOutputLocation.toAbsolutePath().toString()) != 0)
			throw new IOException("Failed to compile the web service classes in " + destinationFolderPath);

		Path baseMetaServicesLocation = Paths
				.get("webapps/axis2/WEB-INF/services/ESPWebService/META-INF/services.xml");

		Path processedMetaBase = Paths.get(metaInfServicesDestinationFileDirectory
				+ "/services.xml");

		byte[] readBaseMetaBytes = Files
				.readAllBytes(baseMetaServicesLocation);

		String baseMetaValue = new String(readBaseMetaBytes);

		// Every ESPWebService in the service descriptor becomes the generated service name, which
		// ties the descriptor to the folder and the class.
		baseMetaValue = baseMetaValue.replaceAll("ESPWebService", typeName
				+ sep + projectUri + "_WSP" + projectName + windowName);

		byte[] processedMetaBytes = baseMetaValue.getBytes();

		Files.write(processedMetaBase, processedMetaBytes,
				StandardOpenOption.CREATE);

		
		XMLConfiguration config = new XMLConfiguration("esp_wsp.xml");
		
		String port=config.getString("soapPort");
		String protocol=config.getString("protocol");
		
		wsdlUrl = protocol + "://localhost:" + port
				+ "/espws/services/" + typeName
				+ sep + projectUri + "_WSP"
				+ projectName + windowName + "?wsdl";
		System.out.println(WSPMessages.DEPLOY_IS_SUCCESSFUL+ wsdlUrl);

		return wsdlUrl;
	}

	/**
	 * Builds Java member text by filling an int ID template once per column. int is replaced
	 * before ID so that a column name containing int stays intact; for example a DOUBLE column
	 * price yields public double price with getprice and setprice(double _price).
	 */
	public String schemaToJava(Schema schema) {
		String publishMethodImplementationTemplate = "";
		String result = "";
		String baseMemberTemplate = "\tpublic int ID; \t"
				+ "\n"
				+ "\tpublic int getID()\t" + "\n"
				+ "\t{" + "\n"
				+ "\t\treturn ID;\t\t" + "\n"
				+ "\t}\t\t\t\t" + "\n"
				+ "\tpublic void setID(int _ID)\t"
				+ "\n"
				+ "\t{\t\t\t\t\t"
				+ "\n"
				+ "\t\tID = _ID;\t\t\t\t"
				+ "\n"
				+ "\t}" + "\n";

		Schema.DataType[] columnTypes = schema.getColumnTypes();

		String[] columnNames = schema.getColumnNames();

		for (int i = 0; i < columnNames.length; i++) {
			String newPart = baseMemberTemplate.replaceAll("int",
					 getJavaType(columnTypes[i])).replaceAll("ID",
					columnNames[i]);
			result += newPart;
		}
		

		return result;
	}

	/**
	 * Depth-first removal; a directory is deleted only if its listing is empty after its children
	 * have been processed.
	 */
	public static void delete(File file) throws IOException {
		if (file.isDirectory()) {
			// directory is empty, then delete it
			if (file.list().length == 0) {
				file.delete();
			} else {
				// list all the directory contents
				String files[] = file.list();
				for (String temp : files) {
					// construct the file structure
					File fileDelete = new File(file, temp);

					// recursive delete
					delete(fileDelete);
				}
				// check the directory again, if empty then delete it
				if (file.list().length == 0) {
					file.delete();
				}
			}
		} else {
			// if file, then delete it
			file.delete();
		}
	}
	
 
	/**
	 * Maps an ESP column type to the Java type text used in generated members, and any type not
	 * listed falls back to String.
	 */
	public String getJavaType(Schema.DataType esp) {
		String result = "String";
		switch(esp){
		case BOOLEAN:
			result = "boolean";
			break;
		case INTEGER:
			result = "int";
			break;
		case LONG:
			result = "long";
			break;
		case DOUBLE:
			result = "double";
			break;
		// DATE, TIMESTAMP and BIGDATETIME follow the -s flag: String when it is set, Calendar
		// otherwise.
		case DATE: 
			if (simple) {
				result = "String";
			} else {
				result = "Calendar";
			}
			break;
		case TIMESTAMP:
			if (simple) {
				result = "String";
			} else {
				result = "Calendar";
			}
			break;
		case BIGDATETIME: 
			if (simple) {
				result = "String";
			} else {
				result = "Calendar";
			}
			break;
		case STRING:   
			result = "String";
			break;
		// INTERVAL maps to long, while MONEY, every numbered MONEY variant and FIXEDDECIMAL map to
		// double.
		case INTERVAL:    
			result = "long"; 
			break;
		case MONEY: 
			result = "double";
			break;
		case MONEY01:
		case MONEY02:
		case MONEY03:
		case MONEY04:
		case MONEY05:
		case MONEY06:
		case MONEY07:
		case MONEY08:
		case MONEY09:
		case MONEY10:
		case MONEY11:
		case MONEY12:
		case MONEY13:
		case MONEY14:
		case MONEY15:
			result = "double";
			break; 
		case BINARY:
			result = "String";
			break;
		case TIME:
			result = "String";
			break;
		case FIXEDDECIMAL:
			result= "double";
			break;
		default:
			result = "String";
		}

		return result;
	}

	public static void main(String[] args) throws Exception {
		Options options = new Options();
		// Exactly one of -deploy or -help must appear; leaving both out raises
		// MissingOptionException, which prints usage and exits with 1.
		OptionGroup operations = new OptionGroup();
		
		operations.addOption(new Option(null, s_deploy, false, s_deploy));
		operations.addOption(new Option(null, s_help, false, s_help));
		operations.setRequired(true);
		
		// -s takes no value and only switches date and time columns to String.
		options.addOption(new Option(null, s_string, false, "string for dateTime"));

		options.addOptionGroup(operations);
		
		OptionGroup espServerOptionGroup = new OptionGroup();
		Option uriPropertyOption = new Option(null, "uri", true, "server uri");
		uriPropertyOption.setArgName("uri");
		espServerOptionGroup.addOption(uriPropertyOption);
		options.addOptionGroup(espServerOptionGroup);

		options.addOption(null, "window", true, "window");
		
		options.addOption(null, "workspace", true, "workspace");
		options.addOption(null, "project", true, "project");
		OptionGroup espServerAuthTypeOptionGroup = new OptionGroup();
		Option auType = new Option(null, "auth-type", true, "user/rsa/kerberos");
		auType.setArgName("user");
		espServerAuthTypeOptionGroup.addOption(auType);
		Option auCred = new Option(null, "auth-cred", true, "User[user:password] or RSA[key:user:pass] or Kerberos[user:service:cache]");
		auCred.setArgName("user:password");
		espServerAuthTypeOptionGroup.addOption(auCred);
		options.addOptionGroup(espServerAuthTypeOptionGroup);
		CommandLineParser parser = new PosixParser();
		CommandLine cmdline = null;
		try {
			cmdline = parser.parse(options, args);
		} catch (MissingOptionException ex) {
			System.err.println(WSPMessages.MISSING_OPTION);
			usage(options);
			System.exit(1);
		} catch (ParseException ex) {
			System.err.println("!-- " + ex.getLocalizedMessage());
			usage(options);
			System.exit(1);
		}
		// Help exits before the SDK is started, so nothing needs stopping.
		if (cmdline.hasOption(s_help)) {
			usage(options);
			System.exit(0);
		}
		
		if (cmdline.hasOption(s_string)) {
			simple=true;
		}
		
		 WSPDeploy deploy = new WSPDeploy();
		
		// The SDK runs only around deployment and is stopped in finally, even when
		// deployWebService throws.
		s_sdk.start();
		try {
			if (cmdline.hasOption(s_deploy)) {
				deploy.deployWebService(cmdline);
			}
		}catch (IOException ex) {
			System.err.println("!-- " + ex.getLocalizedMessage());
		} catch (EntityNotFoundException ex) {
			System.err.println("!-- " + ex.getLocalizedMessage());
		} catch (LoginException ex) {
			System.err.println("!-- " + ex.getLocalizedMessage());
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			System.err.println("!-- " + ex.getLocalizedMessage());
		} catch (RangeOverflowException ex) {
			System.err.println("!-- " + ex.getLocalizedMessage());
		} catch (LossOfPrecisionException ex) {
			System.err.println("!-- " + ex.getLocalizedMessage());
		} catch (MissingOptionException ex) {
			System.err.println("!-- " + ex.getLocalizedMessage());
		} catch (MissingArgumentException ex) {
			System.err.println("!-- " + ex.getLocalizedMessage());
		} catch (ServerErrorException ex) {
			System.err.println("!-- " + ex.getLocalizedMessage());
		} finally {
			s_sdk.stop();
		}
		
	}
	/**
	 * Prints the options as 120-column help text under the given invocation syntax.
	 */
	public static void usage(Options cli_options) {
		HelpFormatter formatter = new HelpFormatter();
		String syntax = "java -cp <classpath> com.sybase.esp.wsp.WSPDeploy <options>";

		int help_option_width = 120;
		formatter.printHelp(help_option_width, syntax, "", cli_options, "");
	}
}
