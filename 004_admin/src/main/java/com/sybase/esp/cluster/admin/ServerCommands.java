/*
 * Static handlers for admin console commands that act on an ESP cluster through a Server handle.
 * Most commands pass their arguments straight to the Server's ServerController and then print a
 * completion mark through Console. The list commands walk the registered applications, filter them
 * by type or by name and workspace, and print a block for each match. The add commands read
 * deployment files fully into byte arrays, pick an application type and hand an ApplicationConfig
 * to the controller. The data service commands move DataServices XML between files and the
 * cluster, using PropertySetParser to detect the old XML format. There are no fields, so no call
 * needs another to run first.
 */
package com.sybase.esp.cluster.admin;

import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.Server.Application;
import com.sybase.esp.sdk.Server.Status;
import com.sybase.esp.sdk.ServerController;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.util.deployment.DeploymentUtils;
import com.sybase.esp.util.deployment.DeploymentUtilsEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;

import javax.security.auth.login.LoginException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.configuration.ConfigurationException;
import org.xml.sax.SAXException;

public class ServerCommands
{
	static void addWorkspace(Server server, String workspace, boolean withMetadata) throws IOException, ServerErrorException
	{
		// The controller's second argument is the inverse of withMetadata, so withMetadata=true is
		// sent as false. Any exception propagates to the caller and Console.done is then never
		// printed.
		server.getServerController().addWorkspace(workspace, !withMetadata);
		Console.done();
	}
	
	static void removeWorkspace(Server server, String workspace, boolean withMetadata) throws IOException, ServerErrorException
	{
		// Uses the same inversion of withMetadata as addWorkspace.
		server.getServerController().removeWorkspace(workspace, !withMetadata);
		Console.done();
	}
	
	static void listManagers(Server server) throws IOException, ServerErrorException
	{
		Console.prompt("");
		// n counts the printed managers, so it is still 0 after the loop when the server returns
		// none, and the placeholder line is printed.
		int n=0;
		for(Server.Manager manager : server.getManagers()) {
			Console.prompt("Manager["+n+"]:\t"+manager.getUrl());
			n++;
		}
		if (n <= 0)
		{
			Console.prompt("[no managers found]");
		}
		Console.prompt("");
	}
	
	static void listManagersDisplayNames(Server server) throws IOException, ServerErrorException
	{
		Console.prompt("");
		int n=0;
		for(Server.Manager manager : server.getManagers()) {
			Console.prompt("Manager["+n+"]:\t"+manager.getDisplayName());
			n++;
		}
		if (n <= 0)
		{
			Console.prompt("[no managers found]");
		}
		Console.prompt("");
	}
	
	static void listControllers(Server server) throws IOException, ServerErrorException
	{
		Console.prompt("");
		int n=0;
		for(Server.Controller controller : server.getControllers()) {
			Console.prompt("Controller["+n+"]:\t"+controller.getName());
			n++;
		}
		if (n <= 0)
		{
			Console.prompt("[no controllers found]");
		}
		Console.prompt("");
	}
	
	static void listControllersDisplayNames(Server server) throws IOException, ServerErrorException
	{
		Console.prompt("");
		int n=0;
		for (Server.Controller controller : server.getControllers())
		{
			Console.prompt("Controller["+n+"]:\t"+controller.getDisplayName());
			n++;
		}
		if (n <= 0)
		{
			Console.prompt("[no controllers found]");
		}
		Console.prompt("");
	}

	static void listWorkspaces(Server server) throws IOException, ServerErrorException
	{
		Console.prompt("");		
		String[] workspaces = server.getWorkspaces();
		int n = 0;
		for(String workspace : workspaces) {
			Console.prompt("Workspaces["+n+"]:\t" + workspace);
			n++;
		}
		if (n <= 0)
		{
			Console.prompt("\n[no workspace found]");			
		}
	}

	static void listAdapters(Server server) throws IOException, ServerErrorException
	{
		// listApplications compares types with ==, so the null entry also matches any application
		// whose getType() returns null. Such an application is then printed under the "Project"
		// label, because only ESP_ADAPTER gets the "Adapter" label.
		Application.Type[] types = new Application.Type[] { Application.Type.ESP_ADAPTER, null };
		int n = listApplications(server, types);
		if (n <= 0)
		{
			Console.prompt("[no adapters found]");
		}	
	}
	
	static void listProjects(Server server) throws IOException, ServerErrorException
	{
		// All three project types are accepted, so plain, single and HA projects are listed
		// together. Adapters are left out.
		Application.Type[] types = new Application.Type[] { Application.Type.ESP_PROJECT, Application.Type.ESP_SINGLE_PROJECT, Application.Type.ESP_HA_PROJECT };
		int n = listApplications(server, types);
		if (n <= 0)
		{
			Console.prompt("[no projects found]");
		}	
		Console.prompt("");
	}

	/**
	 * Prints one block per registered application whose type equals any entry of types, and
	 * returns how many blocks it printed. Callers use a result of 0 to print their own not-found
	 * message. An empty types array matches nothing and returns 0.
	 */
	static int listApplications(Server server, Application.Type[] types) throws IOException, ServerErrorException
	{
		int count = 0;
		Console.prompt("");
		for(Application application : server.getRegisteredApplications()) {
			boolean match = false;
			// Linear scan of the small type array. The break stops at the first match, so an
			// application is counted once even if its type appears twice in the array.
			for (int i = 0; i < types.length; i++)
			{
				if (application.getType() == types[i])
				{
					match = true;
					break;
				}
			}
			if (!match)
			{
				continue;
			}
			// Each block opens with a separator row at indent 0. Instance rows use indent 1 and
			// affinity rows indent 2.
			Console.columns(0, "=============================");
			Console.format(0, "Workspace", application.getWorkspace());
			if (application.getType() == Application.Type.ESP_ADAPTER)
			{
				Console.format(0, "Adapter", application.getName());			
			}
			else
			{
				Console.format(0, "Project", application.getName());			
			}
			Console.format(0, "Instance Count", application.getInstanceCount());
			for(Application.Instance instance : application.getInstances()) {
				Console.header(1, "Instance Details", 40);
				Console.format(1, "Instance Name", instance.getName());
				Console.format(1, "Controller Name", instance.getControllerName());
				Console.format(1, "Current Status", instance.getCurrentStatus().status());
				Console.format(1, "Requested Status", instance.getRequestedStatus().status());
				Console.format(1, "Failure Interval", instance.getFailoverInterval());
				Console.format(1, "Failures Per Interval", instance.getFailuresPerInterval());		
				// The Affinities header is printed only when the instance has at least one
				// affinity, so instances without any show no empty section.
				if (instance.getAffinities().length > 0)
				{
					Console.header(2, "Affinities", 40);
				}
				for(Application.Affinity affinity : instance.getAffinities()) {
					Console.format(2, "Affinity Type", affinity.getType());
					Console.format(2, "Affinity Charge", affinity.getCharge());
					Console.format(2, "Affinity Strength", affinity.getStrength());
					Console.format(2, "Affinity Subject", affinity.getSubject());
				}
			}
			// Incremented only after the whole block is printed, so the count equals the number of
			// blocks shown.
			count++;
		}	
		return count;
	}

	static void listAdapter(Server server, String workspace, String adapter) throws IOException, ServerErrorException
	{
		// listApplication does not check the type, so any registered application with this
		// workspace and name is printed here, whether adapter or project.
		int n = listApplication(server, workspace, adapter);
		if (n <= 0)
		{
			Console.prompt("[no adapter found]");
		}	
	}

	/**
	 * Matches by name and workspace, both compared case-insensitively, and returns the number of
	 * matches printed. For example, "WS1"/"proj" matches an application registered as
	 * "ws1"/"Proj".
	 */
	static int listApplication(Server server, String workspace, String application) throws IOException, ServerErrorException
	{
		int count = 0;
		Console.prompt("");
		for(Application app : server.getRegisteredApplications()) {
			// An application is skipped when either its name or its workspace differs. Only
			// applications where both are equal reach the printing below.
			if (!app.getName().equalsIgnoreCase(application) || !app.getWorkspace().equalsIgnoreCase(workspace))
			{
				continue;
			}
			Console.columns(0, "=============================");
			Console.format(0, "Workspace", app.getWorkspace());
			if (app.getType() == Application.Type.ESP_ADAPTER)
			{
				Console.format(0, "Adapter", app.getName());			
			}
			else
			{
				Console.format(0, "Project", app.getName());			
			}
			Console.format(0, "Instance Count", app.getInstanceCount());
			for(Application.Instance instance : app.getInstances()) {
				Console.header(1, "Instance Details", 40);
				Console.format(1, "Instance Name", instance.getName());
				Console.format(1, "Controller Name", instance.getControllerName());
				Console.format(1, "Current Status", instance.getCurrentStatus().status());
				Console.format(1, "Requested Status", instance.getRequestedStatus().status());
				Console.format(1, "Failure Interval", instance.getFailoverInterval());
				Console.format(1, "Failures Per Interval", instance.getFailuresPerInterval());		
				if (instance.getAffinities().length > 0)
				{
					Console.header(2, "Affinities", 40);
				}
				for(Application.Affinity affinity : instance.getAffinities()) {
					Console.format(2, "Affinity Type", affinity.getType());
					Console.format(2, "Affinity Charge", affinity.getCharge());
					Console.format(2, "Affinity Strength", affinity.getStrength());
					Console.format(2, "Affinity Subject", affinity.getSubject());
				}
			}
			count++;
		}	
		return count;
	}

	static void removeProject(Server server, String workspace, String project) throws IOException, ServerErrorException
	{
		server.getServerController().removeApplication(workspace, project);
		Console.done();
	}

	/**
	 * Deploys a project from a required ccx file and an optional ccr file. Both are read fully
	 * into memory before anything is sent to the server.
	 */
	static void addProject(Server server, String workspace, String project, String ccx, String ccr) throws IOException, ConfigurationException, ServerErrorException
	{
		File projectFile = new File(ccx);
		// A missing ccx prints an error and returns normally, without throwing and without
		// Console.done, so the caller sees no exception.
		if (!projectFile.exists())
		{
            Console.error("ccx file not found");
			return;
		}
		
     	InputStream inscx = null;
     	// The stream is opened outside the try, so a FileNotFoundException here propagates without
     	// reaching the finally.
     	inscx = new FileInputStream(projectFile);
     	
     	// The whole file is read, however many reads it takes.
     	byte[] projectBuffer = null;

    	try 
    	{
    	    projectBuffer = inscx.readAllBytes();
    	}
    	finally
    	{
    		if(inscx != null) {
    			inscx.close();
    		}
    	}
    	byte[] deploymentBuffer = null;
    	File ccrFile = null;
    	Application.Type type = null;
    	// With no ccr, the type is always ESP_PROJECT, and neither parseDeployment nor the "ccr"
    	// option is applied below.
    	if (null != ccr)
    	{
    		ccrFile = new File(ccr);
			// The ccx bytes have already been read, so returning here discards them and nothing
			// reaches the server.
			if (!ccrFile.exists())
			{
                Console.error("ccr file not found");
				return;
			}
           	// The same variable is reused for the ccr stream. The ccx stream was closed in the
           	// finally above before this point.
           	inscx = new FileInputStream(ccrFile);
        	try 
        	{
        	    deploymentBuffer = inscx.readAllBytes();
        	}
        	finally
        	{
        		if(inscx != null) {
        			inscx.close();
        		}
        	}
        	// DeploymentUtils.isHa inspects the ccr file and decides between ESP_HA_PROJECT and
        	// ESP_PROJECT. ESP_SINGLE_PROJECT is never chosen by this method.
        	if (DeploymentUtils.isHa(ccrFile))
        	{
				type = Application.Type.ESP_HA_PROJECT;
        	}
        	else
        	{
    			type = Application.Type.ESP_PROJECT;			
        	}
    	}
    	else
    	{
			type = Application.Type.ESP_PROJECT;
    	}
		// The ccx bytes become the project content of the config. The ccr settings are added
		// afterwards, because parseDeployment needs this config object to fill.
		ServerController.ApplicationConfig appconfig = ServerController.ApplicationConfig.newInstance(workspace, project, type, projectBuffer);
		if (ccrFile != null)
		{
			// ccrFile is non-null only when a ccr path was given and the file exists, so this runs
			// exactly in the ccr case.
			DeploymentUtils.parseDeployment(appconfig, ccrFile);
		}
		if (deploymentBuffer != null)
		{
			// Besides the settings parsed into the config, the raw ccr bytes are also attached
			// under the "ccr" option.
			appconfig.addOption("ccr", deploymentBuffer);
		}
		// The request goes to the server only after every local file check has passed, so a failed
		// check leaves the cluster unchanged.
		server.getServerController().addApplication(appconfig);
		Console.done();
	}
	
	static void startProject(Server server, String workspace, String project, int instanceCount) throws IOException, ServerErrorException
	{
		// Starts instanceCount instances of the named project without naming a particular
		// instance.
		server.getServerController().startApplication(workspace, project, instanceCount);
		Console.done();
	}
	
	static void startProject(Server server, String workspace, String project, int instanceIndex, int instanceCount) throws IOException, ServerErrorException
	{
		// This overload takes (instanceIndex, instanceCount) but passes them to the controller as
		// (instanceCount, instanceIndex). The order must be kept if either signature changes.
		server.getServerController().startApplication(workspace, project, instanceCount, instanceIndex);
		Console.done();
	}
	
	static void stopProject(Server server, String workspace, String project, int instanceCount) throws IOException, ServerErrorException
	{
		// Counterpart of the first startProject overload, calling stopApplication with
		// instanceCount.
		server.getServerController().stopApplication(workspace, project, instanceCount);
		Console.done();
	}
	
	static void stopProject(Server server, String workspace, String project, int instanceIndex, int instanceCount) throws IOException, ServerErrorException
	{
		// Swaps the argument order in the same way as the indexed startProject overload.
		server.getServerController().stopApplication(workspace, project, instanceCount, instanceIndex);
		Console.done();
	}
		
	static void removeAdapter(Server server, String workspace, String adapter) throws IOException, ServerErrorException
	{
		// Removes the adapter through the same removeApplication call that removeProject uses.
		server.getServerController().removeApplication(workspace, adapter);
		Console.done();
	}
	
	/**
	 * Deploys an adapter from a required adapter configuration file (arc) and an optional
	 * deployment file (ccr). Missing files are reported and the method returns without contacting
	 * the server.
	 */
	static void addAdapter(Server server, String workspace, String adapter, String arc, String ccr) throws IOException, ConfigurationException, ServerErrorException
	{
		File adapterFile = new File(arc);
		if (!adapterFile.exists())
		{
            Console.error("adapter configuration file not found");
			return;
		}
		
     	InputStream insconfig = null;
     	insconfig = new FileInputStream(adapterFile);
     	byte[] adapterBuffer = null;
    	try 
    	{
    	    adapterBuffer = insconfig.readAllBytes();
    	}
    	finally
    	{
    		if(insconfig != null) {
    			insconfig.close();
    		}
    	}

		// ESP_ADAPTER is kept only when no ccr is given. With a ccr file, the type is replaced by
		// the one read from that file.
		Application.Type type = Application.Type.ESP_ADAPTER;
		byte[] deploymentBuffer = null;
    	File ccrFile = null;
    	if (null != ccr)
    	{
    		ccrFile = new File(ccr);
			if (!ccrFile.exists())
			{
                Console.error("adapter deployment config file not found");
				return;
			}
           	insconfig = new FileInputStream(ccrFile);
        	try 
        	{
        	    deploymentBuffer = insconfig.readAllBytes();
        	}
        	finally
        	{
        		if(insconfig != null) {
        			insconfig.close();
        		}
        	}
    		// The type string read by DeploymentUtilsEx is turned into an Application.Type by
    		// parseString, so the result can be a type other than ESP_ADAPTER.
    		type = Application.Type.parseString(DeploymentUtilsEx.getApplicationType(ccrFile));
    	}

		// Unlike addProject, this config is built without a content buffer. The adapter file bytes
		// are attached as an option instead.
		ServerController.ApplicationConfig appconfig = ServerController.ApplicationConfig.newInstance(workspace, adapter, type);
		// The adapter configuration bytes are sent under the "arc" option and, as in addProject,
		// the ccr bytes under "ccr".
		appconfig.addOption("arc", adapterBuffer);
		if (ccrFile != null)
		{
			// Uses DeploymentUtilsEx rather than the DeploymentUtils used by addProject to apply
			// the ccr settings to the config.
			DeploymentUtilsEx.parseDeployment(appconfig, ccrFile);
		}
		if (deploymentBuffer != null)
		{
			appconfig.addOption("ccr", deploymentBuffer);
		}
		server.getServerController().addApplication(appconfig);
        Console.done();
	}
	
	static void startAdapter(Server server, String workspace, String adapter, int instanceCount) throws IOException, ServerErrorException
	{
		// Same controller call as startProject, because adapters and projects are both registered
		// applications.
		server.getServerController().startApplication(workspace, adapter, instanceCount);
		Console.done();
	}
	
	static void startAdapter(Server server, String workspace, String adapter, int instanceIndex, int instanceCount) throws IOException, ServerErrorException
	{
		// Passes (instanceCount, instanceIndex) to the controller in swapped order, like the
		// indexed startProject overload.
		server.getServerController().startApplication(workspace, adapter, instanceCount, instanceIndex);
		Console.done();
	}
	
	static void stopAdapter(Server server, String workspace, String adapter, int instanceCount) throws IOException, ServerErrorException
	{
		server.getServerController().stopApplication(workspace, adapter, instanceCount);
		Console.done();
	}
	
	static void stopAdapter(Server server, String workspace, String adapter, int instanceIndex, int instanceCount) throws IOException, ServerErrorException
	{
		// Passes (instanceCount, instanceIndex) to the controller in swapped order, like the
		// indexed stopProject overload.
		server.getServerController().stopApplication(workspace, adapter, instanceCount, instanceIndex);
		Console.done();
	}

	/**
	 * Before stopping the named controller node, prints a warning and a table of the application
	 * instances that are active on it. The node is stopped whether or not any rows were printed.
	 */
	static void stopNode(Server server, String controller) throws IOException, ServerErrorException
	{
		boolean found = false;
		Application[] apps = server.getRegisteredApplications();
		for(Application application : apps) {
			if (apps.length > 0)
			{
				for(Application.Instance instance : application.getInstances()) {
					if (instance.getControllerName() == null || instance.getControllerName().length() == 0)
					{
						// Unassigned instances have no name.
						continue;
					}
					// The controller name is compared exactly and case-sensitively, unlike the
					// case-insensitive matching in listApplication.
					if (!instance.getControllerName().equals(controller))
					{
						continue;
					}
					// RUNNING, STARTED, STARTING, STOPPING and UNDEFINED count as active. An
					// instance in any other status is left out of the table.
					if (instance.getCurrentStatus() != Status.RUNNING && 
						instance.getCurrentStatus() != Status.STARTED &&
						instance.getCurrentStatus() != Status.STARTING &&
						instance.getCurrentStatus() != Status.STOPPING &&
						instance.getCurrentStatus() != Status.UNDEFINED)
					{
						continue;
					}
					// The found flag makes the warning and the column header print once, just
					// before the first active instance. When no instance matches, nothing is
					// printed before the stop.
					if (!found)
					{
						Console.prompt("");
						Console.warning("Stopping a node does not stop applications running on the node unless it is the only manager node in a cluster. Following is a list of applications that are active on this node:");	
						Console.columns(0, "Workspace", "Application", "Instance", "Status");
						found = true;
					}
					Console.columns(0, application.getWorkspace(), application.getName(), instance.getName(), instance.getCurrentStatus().status());
				}
			}
		}
		// The listing above is informational only. The stop is requested even when no active
		// instance was found.
		server.getServerController().stopNode(controller);
		Console.done();
	}
	
	static void reloadPolicy(Server server) throws IOException, ServerErrorException
	{
		server.getServerController().reloadPolicy();
		Console.done();
	}
	
	static void deployUserPublicKey(Server server, String alias, String keyStoreFile,
			String password, String certAlias, String certType) throws EntityNotFoundException, IOException, ServerErrorException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		// Loads the bytes from the local keystore first, so a keystore error throws before
		// anything is sent to the server.
		byte[] encoded = getUserPublicKey(keyStoreFile, password, certAlias, certType);
		server.getServerController().deployPublicKey(alias, encoded);
		Console.done();
	}

	static byte[] getUserPublicKey(String keyStoreFile, String password,
			String certAlias, String certType) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		X509Certificate cert = getCertificate(keyStoreFile, password, certAlias, certType);
		// The spec is built from cert.getEncoded(), the encoding of the whole certificate. Its
		// getEncoded() returns that same content, so the result is the certificate's encoded form.
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(cert.getEncoded());
		return keySpec.getEncoded();
	}

	static X509Certificate getCertificate(String keyStoreFile, String password,
			String certAlias, String certType) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		// certType is the keystore type handed to KeyStore.getInstance, for example "JKS" or
		// "PKCS12". An unknown type throws KeyStoreException.
		KeyStore ks = KeyStore.getInstance(certType);
     	InputStream insstore = new FileInputStream(keyStoreFile);
     	try {
     		// A null password throws NullPointerException at toCharArray. A wrong password or a
     		// corrupt file makes load throw IOException, and the finally still closes the stream.
     		ks.load(insstore, password.toCharArray());
     	}
     	finally
     	{
     		if(insstore != null) {
     			insstore.close();
     		}
     	}
     	// KeyStore.getCertificate returns null for an unknown alias, which leads to the
     	// KeyStoreException below. The cast assumes the entry holds an X.509 certificate.
     	X509Certificate cert = (X509Certificate) ks.getCertificate(certAlias);
     	if (cert != null) {
     		return cert;
     	}
     	else
     	{
     		throw new KeyStoreException("No alias is found in the keystore: " + certAlias);
     	}
	}
	
	static void getEncryptedText(Server server, String text) throws EntityNotFoundException, IOException, ServerErrorException
	{	
		byte[] encrypted = server.getServerController().getEncryptedBytes(text);
		Console.prompt("\n");
		// The returned bytes are turned into text with the platform default charset before
		// printing.
		Console.prompt(new String(encrypted));
		Console.done();
	}
	
	static void addDataServices(Server server, String file) throws LoginException,IOException, ServerErrorException
	{
		// add=true, update=false: only services missing on the cluster are added, and existing
		// ones are reported as "already exists".
		putDataServices(server, file, true, false);
	}

	static void updateDataServices(Server  server, String file) throws LoginException,IOException, ServerErrorException
	{
		// add=false, update=true: only existing services are replaced, and missing ones are
		// reported as "does not exist".
		putDataServices(server, file, false, true);
	}

	static void addDataServicesUpdateIfExist(Server server, String file) throws LoginException,IOException, ServerErrorException
	{
		// add=true, update=true: each service is added or replaced depending on whether it already
		// exists.
		putDataServices(server, file, true, true);
	}
	
	/**
	 * Each data service of a DataServices file is added when it is not on the cluster (if add is
	 * set) or has its attributes and properties replaced when it is (if update is set); any other
	 * case, and any server error, is reported for that service and the rest go on.
	 */
	private static void putDataServices(Server server, String file, boolean add, boolean update) throws LoginException, IOException, ServerErrorException
	{
		File dsFile = new File(file);
		if (!dsFile.exists())
		{
			Console.error("Data service file not found");
			return;
		}
		// An old-format file stops here. notOldFormat has already printed the error, and
		// Console.done is not printed.
		if (!notOldFormat(dsFile))
		{
			return;
		}
		ServerController controller = server.getServerController();
		try {
			// A parse failure in fromXml is caught by the outer catch, so no service from that
			// file is processed.
			for (ServerController.DataServiceConfig config : ServerController.DataServiceConfig.fromXml(dsFile)) {
				// Display name: "ws/svc" when a workspace is set, otherwise just "svc".
				String dsName = config.getWorkspace() != null ? config.getWorkspace() + "/" + config.getName() : config.getName();
				// This lookup is inside the outer try only, so a server error here ends the loop
				// for all remaining services.
				Server.DataService[] existing = server.getDataServices(new Server.DataServiceFilter(config.getWorkspace(), config.getName()));
				try {
					if (existing.length == 0 && add) {
						controller.addDataService(config);
						Console.prompt("Added service " + dsName);
					} else if (existing.length > 0 && update) {
						// existing[0] supplies the version the update is built against. Any
						// further matches are ignored.
						controller.updateDataService(toUpdate(config, existing[0].getVersion()));
						Console.prompt("Updated service " + dsName);
					} else {
						// Example: existing.length == 0 with add=false prints "Service svc does
						// not exist". A match with update=false prints "already exists".
						Console.error("Service " + dsName + (existing.length == 0 ? " does not exist" : " already exists"));
					}
				} catch (ServerErrorException e) {
					Console.error("server returned : " + e.getLocalizedMessage());
				}
			}
		} catch (Exception e) {
			Console.error("Error processing data service file " + file + ", reason: " + e.getMessage());
		}
		// Reached after per-service errors and after the outer catch, but not after the early
		// returns above.
		Console.done();
	}

	/**
	 * An update against the given version that replaces all attributes and properties of the
	 * service with those of config.
	 */
	private static ServerController.DataServiceUpdate toUpdate(ServerController.DataServiceConfig config, Server.DataService.Version version)
	{
		ServerController.DataServiceUpdate update = new ServerController.DataServiceUpdate(config.getWorkspace(), config.getName(), version);
		// Both remove-all flags are set before anything is added, so the update carries only what
		// config holds.
		update.setRemoveAllAttributes(true);
		update.setRemoveAllProperties(true);
		for (Server.DataService.AttributeName key : config.attributeKeySet()) {
			// Attribute is an inner class, so each one is created through the update instance it
			// is added to.
			update.addAttribute(update.new Attribute(key.getName(), config.getAttribute(key).getValue()));
		}
		for (Server.DataService.PropertyName key : config.propertyKeySet()) {
			Server.DataService.Property from = config.getProperty(key);
			Server.DataService.Property property = update.new Property(key.getName());
			// The protected flag is copied per property, so masking on the cluster follows the
			// source config.
			property.setProtected(from.isProtected());
			for (Server.DataService.Property.ValueName valueName : from.valueKeySet()) {
				Server.DataService.Property.ValueObject object = from.getValue(valueName).getObject();
				// The value kind is chosen from the runtime class of the value name. Any other
				// name falls through to DefaultValue, which is built without the name.
				if (valueName instanceof Server.DataService.Property.NodeValueName)
					property.addValue(property.new NodeValue(valueName.getName(), object));
				else if (valueName instanceof Server.DataService.Property.OsNameValueName)
					property.addValue(property.new OsNameValue(valueName.getName(), object));
				else if (valueName instanceof Server.DataService.Property.OsFamilyValueName)
					property.addValue(property.new OsFamilyValue(valueName.getName(), object));
				else if (valueName instanceof Server.DataService.Property.OsTypeValueName)
					property.addValue(property.new OsTypeValue(valueName.getName(), object));
				else
					property.addValue(property.new DefaultValue(object));
			}
			update.addProperty(property);
		}
		return update;
	}
	
	static void getDataServices(Server server) throws LoginException,IOException, ServerErrorException
	{
		// A null name reaches the filter, which the Javadoc below describes as listing every data
		// service.
		getDataServices(server, null);
	}
	
	/**
	 * Prints the named data service ("name" or "workspace/name"), or all of them for a null name,
	 * as DataServices XML with protected values masked.
	 */
	static void getDataServices(Server server, String dataservice) throws LoginException,IOException, ServerErrorException
	{
		String workspace = null;
		// The string is split at the first '/' only. For example, "ws/svc/x" gives workspace "ws"
		// and name "svc/x", while "svc" keeps a null workspace.
		if (dataservice != null && dataservice.indexOf('/') >= 0)
		{
			workspace = dataservice.substring(0, dataservice.indexOf('/'));
			dataservice = dataservice.substring(dataservice.indexOf('/') + 1);
		}
		Server.DataService[] dataServices = server.getDataServices(new Server.DataServiceFilter(workspace, dataservice));
		// Returns before Console.done, so an empty result prints only this message.
		if (dataServices.length == 0)
		{
			Console.prompt("No data services found");
			return;
		}
		ServerController.DataServiceConfig[] configs = new ServerController.DataServiceConfig[dataServices.length];
		for (int i = 0; i < dataServices.length; i++)
		{
			// Each service is wrapped in a DataServiceConfig so the whole set can be rendered by
			// the single toXml call.
			configs[i] = new ServerController.DataServiceConfig(dataServices[i]);
		}
		try {
			Console.prompt(ServerController.DataServiceConfig.toXml(configs));
		} catch (Exception e) {
			Console.error("Error printing data services, reason: " + e.getMessage());
		}
		Console.done();
	}
	
	
	static void removeDataService(Server server, String workspace, String name) throws LoginException,IOException, ServerErrorException
	{
		server.getServerController().removeDataService(workspace, name);
		Console.done();
	}
	
	static void removeDataService(Server server, String name) throws LoginException,IOException, ServerErrorException
	{
		// Delegates with a null workspace, so only the name identifies the service.
		removeDataService(server, null, name);
	}
	
	/**
	 * Rewrites an old-format DataServices file at path into the new format at path2. The input is
	 * parsed with PropertySetParser and the result is saved with saveNewXML.
	 */
	static void convertService(String path, String path2) {
		
		// Input file 
    	File inputFile = new java.io.File(path);
        // Output file 
        File outputFile = new java.io.File(path2);
  		Console.prompt("input  XML file:" + inputFile.getAbsolutePath());	
  		Console.prompt("output XML file:" + outputFile.getAbsolutePath());	
  	    PropertySetParser parser = new PropertySetParser();
  	    try {
	  	    // A successful new-format parse that returns true means nothing needs converting. Any
	  	    // exception from it is ignored and conversion goes on.
	  	    boolean newVersion = parser.parseDataServicesTag(inputFile);
  	    	if (newVersion) {
  	    		Console.error("The service is already converted: No need to convert it");
    			Console.done();
    			return;
	  	    }
  	    } catch (Exception e) {
  	    	// not in the new format; go on with the conversion
  	    }
  	    
  		/* try to parse the XML document */
  	 	try {
  	 		// saveNewXML runs only when parseServicesTag returns true, so a false result writes no
  	 		// output file.
  	 		if (parser.parseServicesTag(inputFile)) {
  	 			Console.prompt("The file was parsed successfully");
  	 			parser.saveNewXML(outputFile);
  	 			Console.prompt("The new file was saved successfully");
  	 		} else {
  	 			Console.error("Can't parse XML File");
  	 		}
  	    } catch (ParserConfigurationException e) {
  	    	Console.error("Can't create SAX parser / DOM builder.");
  	    } catch (SAXException e) {
  	    	Console.error("The given file is not XML file. The file must be XML");
  	    } catch (IOException e) {
  	    	Console.error("There was error on reading file. Make sure the file does exist");
  	    } catch(PropertySetParser.ParserException e) {
          	    	// The parser's own exception supplies the message text through printMessege.
          	    	Console.error(e.printMessege());
        } catch (Exception e) {
            // Any exception not matched above is printed as a stack trace, and Console.done still
            // follows.
            e.printStackTrace();
        }
		 Console.done();
	}

    /**
     * Adds every service in the file without checking whether it already exists and without the
     * old-format check that putDataServices makes.
     */
    static void loadDataServices(Server server, String fileName) throws IOException, ServerErrorException
    {
        File dsFile = null;
        // A null fileName skips the existence check and passes a null File to fromXml.
        if (fileName != null)
        {
            dsFile = new File(fileName);
            if (!dsFile.exists())
            {
                Console.error("Data service file not found");
                return;
            }
        }
        ServerController controller = server.getServerController();
        try {
            ServerController.DataServiceConfig[] configs = ServerController.DataServiceConfig.fromXml(dsFile);
            if (configs == null || configs.length == 0) {
                Console.warning("No data service configuration read from file");
            } else {
                for (ServerController.DataServiceConfig config : configs) {
                    String dsName = config.getWorkspace() != null? config.getWorkspace() + "/" + config.getName() : config.getName();
                    // Each service has its own catch for any exception, so one failure is reported
                    // and the loop moves on to the next service.
                    try {
                        controller.addDataService(config);
                        Console.prompt("Loaded service " + dsName);
                    } catch (ServerErrorException e) {
                        Console.error("server returned : " + e.getLocalizedMessage());
                    } catch (Exception e) {
                        Console.error("Error processing data service configuration " + dsName + ", reason: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Console.error("Error loading data services");
            e.printStackTrace();
        }
        Console.done();
    }

    static void exportDataServices(Server server, String fileName, String filter) throws IOException, ServerErrorException
    {
        File dsFile = null;

        if (fileName != null)
        {
            dsFile = new File(fileName);
            // Refuses to overwrite an existing target file, so an export never replaces earlier
            // output.
            if (dsFile.exists())
            {
                Console.error("Target data service file already exists");
                return;
            }
        }

        String workspace = null;
        String name = null;

        if (filter != null) {
            // String.split drops trailing empty strings. "svc" gives name "svc", "ws/svc" gives
            // both parts, "ws/" gives name "ws", "/svc" gives an empty workspace, and "a/b/c" is
            // rejected.
            String[] components = filter.split("/");
            if(components.length > 2) {
                Console.error("Invalid data service filter '" + filter + "'");
                return;
            } else if(components.length == 1) {
                name = components[0];
            } else {
                workspace = components[0];
                name = components[1];
            }
        }
        try {
            // Protected values are left unmasked, so the written file contains them in full.
            Server.DataService[] dataServices = server.getDataServices(new Server.DataServiceFilter(workspace, name).setMaskProtected(false));
            // Only a null result counts as nothing to export. An empty array still goes through
            // toXml and a file is written.
            if (dataServices != null) {
                ServerController.DataServiceConfig[] configs = new ServerController.DataServiceConfig[dataServices.length];
                for (int i=0; i<dataServices.length; i++) {
                    configs[i] = new ServerController.DataServiceConfig(dataServices[i]);
                }
                String xml = ServerController.DataServiceConfig.toXml(configs);
                PrintStream ps = new PrintStream(fileName);
                ps.println(xml);
                ps.close();
            } else {
                Console.prompt("No data services found to export");
            }
        } catch (Exception e) {
        	Console.error("Error exporting data services");
            e.printStackTrace();
        }
        Console.done();
    }

    static void listDataServices(Server server) throws IOException, ServerErrorException
    {
        try {
            // A list-only filter with no workspace or name, so every service is included.
            Server.DataService[] dataServices = server.getDataServices(new Server.DataServiceFilter().setListOnly(true));
            if (dataServices != null && dataServices.length > 0) {
                for (int i = 0; i < dataServices.length; i++) {
                    // Builds "ws/name" when a workspace is set, otherwise just the name.
                    String workspace = "";
                    if (dataServices[i].getWorkspace() != null) {
                        workspace += dataServices[i].getWorkspace() + "/";
                    }
                    Console.prompt(workspace + dataServices[i].getName());
                }
            } else {
                Console.prompt("No data services found");
            }
        } catch (Exception e) {
        	Console.error("Error listing data services");
            e.printStackTrace();
        }
        Console.done();
    }

    static void removeAllDataServices(Server server) throws IOException, ServerErrorException
    {
        try {
            // Uses the same list-only query as listDataServices, then removes each result by its
            // workspace and name.
            Server.DataService[] dataServices = server.getDataServices(new Server.DataServiceFilter().setListOnly(true));
            if (dataServices != null && dataServices.length > 0) {
                for (int i = 0; i < dataServices.length; i++) {
                    String workspace = "";
                    if (dataServices[i].getWorkspace() != null) {
                        workspace += dataServices[i].getWorkspace() + "/";
                    }
                    String dsName = workspace + dataServices[i].getName();

                    try {
                        server.getServerController().removeDataService(dataServices[i].getWorkspace(), dataServices[i].getName());
                        Console.prompt("Removed dataservice " + dsName);
                    } catch (ServerErrorException e) {
                        Console.error("Failed to remove dataservice " + dsName + ", reason: " + e.getLocalizedMessage());
                    }
                }
            } else {
                Console.prompt("No data services found");
            }
        } catch (Exception e) {
            Console.error("Error removing data services");
            e.printStackTrace();
        }
        Console.done();
    }

	/**
	 * Any parse exception counts as not old format, so an unreadable file passes here and its
	 * failure is reported by the next step.
	 */
	private static boolean notOldFormat(File file) throws  LoginException, IOException, ServerErrorException {
		PropertySetParser parser = new PropertySetParser();
		try {
			// Returns false only when the old-format parse reports the old format, and an error
			// is printed then; otherwise returns true.
			boolean oldVersion = parser.parseServicesTag(file);
			if(oldVersion)
			{
				Console.error("The given file is written using the old XML format. First, convert the XML File to the new XML format");
			}
			return !oldVersion;
		} catch (Exception e){return  true;}
	}

	/**
	 * Returns false whenever the new-format parse completes, printing an error only when it
	 * reports true. It returns true only when that parse throws.
	 */
	private static boolean notNewFormat(File file) throws  LoginException, IOException, ServerErrorException {
		PropertySetParser parser = new PropertySetParser();
		try {
			boolean isConverted = parser.parseDataServicesTag(file);
			if (isConverted)
				Console.error("The file is already converted: No need to convert it");
			return false;
		}
		catch (Exception e) {
			return true;
		}
	}

	/**
	 * Returns true whenever parseDataServicesTag completes without throwing, whatever value it
	 * returns. Each failure is mapped to a printed message and the method returns false.
	 */
	private static boolean parseNewFormat(PropertySetParser parser,File file){
		try{
			boolean parse = parser.parseDataServicesTag(file);
			Console.prompt("The file was parsed successfully");
			return true;
		}
		catch (ParserConfigurationException e) {
			Console.error("Can't create SAX parser / DOM builder.");
		} catch (SAXException e) {
			Console.error("The given file is not XML file. The file must be XML");
		} catch (IOException e) {
			Console.error("There was error on reading file. Make sure the file does exist");
		} catch (PropertySetParser.ParserException e) {
			Console.error(e.printMessege());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
