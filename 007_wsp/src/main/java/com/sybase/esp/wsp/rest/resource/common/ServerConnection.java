package com.sybase.esp.wsp.rest.resource.common;

import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.ServerController;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.util.deployment.DeploymentUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.LoginException;

import org.apache.commons.configuration.ConfigurationException;

/**
 * This class is responsible for the connection to the ESP Server and each ESP project. It uses esp-sdk classes.
 * It removes itself from its father connection handler as soon as it detects a connection problem
 */
public class ServerConnection {

	/**
	 * Timeout in milliseconds, 60000 = one minute, used for project connect, start and stop.
	 */
	private static final int WAIT_TIME_60000_MS = 60000;
	public static final String ALTERNATIVE_SUFFIX = "_alternative";

	private Server server;
	private ServerKey serverKey;
	private Uri suri;
	private ConnectionHandler fatherConnectionHandler;
	/**
	 * Cache of open project connections for this server; cleared whenever the server connection is
	 * replaced.
	 */
	private  ConcurrentHashMap<ProjectInServerKey,ProjectConnection> projectsConnectionMap = null;

	/**
	 * @return the serverKey
	 */
	ServerKey getServerKey() {
		return serverKey;
	}

	/**
	 * @param server
	 *            the server to set
	 */
	void setServer(Server server) {
		this.server = server;
	}

	/**
	 * @return the server
	 */
	Server getServer() {
		return server;
	}

	/**
	 * @return the suri
	 */
	Uri getSuri() {
		return suri;
	}

	/**
	 * @param server
	 * @param serverKey
	 * @param fatherConectionHandler
	 * @param suri
	 */
	public ServerConnection(Server server, ServerKey serverKey,
			ConnectionHandler fatherConectionHandler, Uri suri) {
		this.server = server;
		this.serverKey = serverKey;
		this.suri = suri;
		this.fatherConnectionHandler = fatherConectionHandler;
		projectsConnectionMap = new ConcurrentHashMap<ProjectInServerKey,ProjectConnection>();
	}

	
	/**
	 * 
	 * @param projectName
	 * @param workspaceName
	 * @param requireWsEnabled - whether the project must be web service accessible
	 * @return ProjectConnection
	 * 
	 * @throws IOException - Server is disconnected
	 * @throws EntityNotFoundException
	 * @throws ServerErrorException
	 * @throws LoginException
	 */
	ProjectConnection getProjectConnection(String projectName,
			String workspaceName, boolean requireWsEnabled)
			throws IOException, EntityNotFoundException, ServerErrorException,
			LoginException {
		

		ProjectConnection projectConn = null;

		ProjectInServerKey psk = new ProjectInServerKey(projectName,
				workspaceName);

		// Lock-free lookup first; the map is concurrent, so a hit needs no lock. A connection cached
		// by an existence check is held to web service access as a new one is.
		projectConn = projectsConnectionMap.get(psk);
		if (projectConn != null && requireWsEnabled && !projectConn.wsEnabledChecked) {
			if (!projectConn.getProject().getCurrentDeployment().isWsEnabled())
				throw new IllegalArgumentException("This ESP project is not web service accessible [false]");
			projectConn.wsEnabledChecked = true;
		}
		if (projectConn == null)// double check synchronized
		{
			// The lock is the class, not this instance, so connection creation is serialized
			// across all servers.
			synchronized (ServerConnection.class) {
				// Rechecked under the lock so two threads missing at once do not both create a
				// connection.
				projectConn = projectsConnectionMap.get(psk);
				if (projectConn == null)// not exists
				{
					try {
						projectConn = createProjectConnection(psk, requireWsEnabled);
					} catch (EntityNotFoundException e) {
						// The project may have been deployed after this connection was opened; a
						// fresh connection is asked whether it exists before giving up.
						Server tempServer = getUpdatedConnection();
						boolean projectExists = isProjectExistsOnConnection(
								tempServer, psk.projectName, psk.workspaceName);
						if (projectExists) {
							// Reentrant: this thread already holds the same class lock, so this
							// block does not block.
							synchronized (ServerConnection.class) {
								projectConn = projectsConnectionMap.get(psk);
								if (projectConn == null)// not exists
								{
									// Replaces the server only when the project exists on the
									// fresh connection; otherwise the fresh connection is
									// disconnected.
									updateConnection(tempServer);
									projectConn = createProjectConnection(psk, requireWsEnabled);
								}
							}
						} else {
							tempServer.disconnect();
							throw e;
						}

					} catch (IOException e) {
						// The server is dropped only when it no longer answers; an IOException
						// with a live server is passed on and the connection kept.
						if ( !isConnected() ) {
							disconnect();
							fatherConnectionHandler.removeMe(this);
						}
						throw e;
					}
				}
			}
		}

		return projectConn;

	}
	/**
	 * Disconnects the old server and all its projects before swapping, then empties the cache so
	 * no project connection bound to the old server is returned.
	 */
	private void updateConnection(Server tempServer) throws IOException,
			LoginException {
		disconnect();
		setServer(tempServer);
		projectsConnectionMap.clear();

	}

	/**
	 * this function executes the ProjectAction on the given ESP project.
	 * if the connection to the server was lost it reconnects and retries the action once
	 * @param projectAction
	 * @param projectName
	 * @param workspace
	 * @param deploymentDataBytes
	 * @param deploymentDataFile
	 * @throws Exception
	 */
	synchronized void executeProjectLcmAction(
			final ProjectAction projectAction, String projectName,
			String workspace, byte[] deploymentDataBytes,
			File deploymentDataFile) throws Exception {

		try {
			executeAction(projectAction, projectName, workspace,
					deploymentDataBytes, deploymentDataFile);
		} catch (ServerErrorException e) {
			// A server error on a live connection is a real error; only a lost connection gets one
			// reconnect and a single retry.
			if ( isConnected() ) {
				throw e;
			}
			Server tempServer = getUpdatedConnection();
			updateConnection(tempServer);
			// A failure in this retry is not caught by the next catch, since the catches belong to
			// the first call only.
			executeAction(projectAction, projectName, workspace,
					deploymentDataBytes, deploymentDataFile);
		} catch (Exception e) {
			if ( !isConnected() ) {
				disconnect();
				fatherConnectionHandler.removeMe(this);
			}
			throw e;
		}

	}
	/**
	 * @param projectAction
	 * @param projectName
	 * @param workspace
	 * @param deploymentDataBytes
	 * @param deploymentDataFile
	 * @throws IOException
	 * @throws ServerErrorException
	 * @throws ConfigurationException
	 * @throws LoginException
	 * @throws EntityNotFoundException
	 */
	private void executeAction(final ProjectAction projectAction,
			String projectName, String workspace, byte[] deploymentDataBytes,
			File deploymentDataFile) throws IOException, ServerErrorException,
			ConfigurationException, LoginException, EntityNotFoundException {
		// Only deploy, start, remove and stop do anything; the combined and other actions fall
		// through silently.
		if (projectAction == ProjectAction.deploy) {
			deployProject(projectName, workspace, deploymentDataBytes,
					deploymentDataFile);
		} else if (projectAction == ProjectAction.start) {
			startProject(projectName, workspace);
		} else if (projectAction == ProjectAction.remove) {
			removeProject(projectName, workspace);
		} else if (projectAction == ProjectAction.stop) {
			stopProject(projectName, workspace);
		}
	}

	/**
	 * disconnect server and projects connection
	 * @throws IOException
	 */
	private void disconnect() throws IOException {
		// If the server disconnect throws, the project connections are not closed.
		server.disconnect();
		disconnectProjectsConnection();
	}

	/**
	 * checks if the project exists on the server
	 * @param tempServer
	 * @param projectName
	 * @param workspaceName
	 * @return
	 * @throws IOException
	 * 		   ServerErrorException
	 */
	private boolean isProjectExistsOnConnection(Server tempServer,
			String projectName, String workspaceName) throws IOException,
			ServerErrorException {
		try
		{
			tempServer.getProject(workspaceName, projectName);
			// Only EntityNotFoundException means absence; other errors propagate to the caller.
			return true;
		} catch ( EntityNotFoundException e ) {
			return false;
		}

	}

	private Server getUpdatedConnection() throws LoginException, IOException {
		return fatherConnectionHandler.getUpdatedConnection(serverKey, suri);
	}

	private void disconnectProjectsConnection() throws IOException {
		ProjectConnection projectConn = null;
		Iterator<Entry<ProjectInServerKey, ProjectConnection>> it = projectsConnectionMap
				.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<ProjectInServerKey, ProjectConnection> pairs = (Map.Entry<ProjectInServerKey, ProjectConnection>) it
					.next();
			projectConn = pairs.getValue();
			projectConn.disconnect();
		}
	}

	/**
	 * @param psk
	 * @param requireWsEnabled
	 * @return
	 * @throws EntityNotFoundException
	 * @throws IOException
	 * @throws ServerErrorException
	 * @throws LoginException
	 */
	private ProjectConnection createProjectConnection(ProjectInServerKey psk, boolean requireWsEnabled)
			throws EntityNotFoundException, IOException, ServerErrorException,
			LoginException {
		Project project = getProject(psk, requireWsEnabled);
		ProjectConnection pr = new ProjectConnection(project, psk, this);
		pr.wsEnabledChecked = requireWsEnabled;
		// Puts without checking for an existing entry, so callers must hold the class lock and
		// have rechecked the map.
		projectsConnectionMap.put(psk, pr);

		return pr;
	}

	/**
	 * @param psk
	 * @param requireWsEnabled
	 * @return
	 * @throws EntityNotFoundException
	 * @throws IOException
	 * @throws ServerErrorException
	 * @throws LoginException
	 */
	Project getProject(ProjectInServerKey psk, boolean requireWsEnabled)
			throws EntityNotFoundException, IOException, ServerErrorException,
			LoginException {
		String projectName = psk.projectName;
		String workspaceName = psk.workspaceName;
		Project project = server.getProject ( workspaceName, projectName );

		// The project is connected before checking web service access; on refusal it is
		// disconnected so no open connection leaks.
		project.connect ( WAIT_TIME_60000_MS );
		if ( requireWsEnabled )
		{
			boolean wsEnabled = project.getCurrentDeployment().isWsEnabled();
			if ( ! wsEnabled )
			{
				project.disconnect ();
				throw new IllegalArgumentException(
					"This ESP project is not web service accessible ["
							+ wsEnabled + "]" );
			}
		}

		return project;
	}
	/**
	 * checks if the connection to the server s alive
	 * @return true if the server is connected otherwise false
	 */
	private boolean isConnected() {
		boolean isConnected = false;
		try
		{
			// Any cheap server call serves as a liveness probe; any exception counts as
			// disconnected.
			server.getRegisteredApplications();
			isConnected=true;
		}catch(Exception ex)
		{
			// any failure means the server is not connected
		}
		return isConnected;
	}

	/**
	 * checks if the project connection is alive or not
	 * @param projectName
	 * @param workspaceName
	 * @return true if the project connection is alive otherwise false
	 */
	private boolean isProjectConnected(String projectName, String workspaceName) {
		Project p = null;
		boolean res = false;
		try {
			p = server.getProject(workspaceName, projectName);
			res = p.isConnected();
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	/**
	 * start the given ESP project
	 * @param projectName
	 * @param workspaceName
	 * @throws IOException
	 * @throws ServerErrorException
	 */
	private void startProject(String projectName, String workspaceName)
			throws IOException, ServerErrorException {
		server.getServerController().startApplication(workspaceName,
				projectName, WAIT_TIME_60000_MS);
	}
	/**
	 * stop the given ESP project
	 * @param projectName
	 * @param workspaceName
	 * @throws IOException
	 * @throws ServerErrorException
	 */
	private void stopProject(String projectName, String workspaceName)
			throws IOException, ServerErrorException, LoginException,
			EntityNotFoundException {
		server.getServerController().stopApplication(workspaceName,
				projectName, WAIT_TIME_60000_MS);
	}

	/**
	 * remove the given ESP project
	 * @param projectName
	 * @param workspaceName
	 * @throws IOException
	 * @throws ServerErrorException
	 */
	private void removeProject(String projectName, String workspaceName)
			throws IOException, ServerErrorException {
		server.getServerController().removeApplication(workspaceName,
				projectName);
	}

	/**
	 * deploys the ESP project with the given params
	 * @param projectName
	 * @param workspaceName
	 * @param archive
	 * @param deploymentDataFile
	 * @throws IOException
	 * @throws ServerErrorException
	 * @throws ConfigurationException
	 */
	private void deployProject(String projectName, String workspaceName,
			byte[] archive, File deploymentDataFile) throws IOException,
			ServerErrorException, ConfigurationException {
		ServerController serverController = server.getServerController();
		// the application type is always ESP_PROJECT
		ServerController.ApplicationConfig appConfig = ServerController.ApplicationConfig
				.newInstance(workspaceName, projectName,
						Server.Application.Type.ESP_PROJECT, archive);
		if (deploymentDataFile != null)
			DeploymentUtils.parseDeployment(appConfig, deploymentDataFile);
		serverController.addApplication(appConfig);
	}

	void publish(String projectName, String workspaceName,
			String streamOrWindowName, ArrayList<StreamData> dataList)
			throws LoginException, IOException, EntityNotFoundException,
			ServerErrorException, ParseException, InterruptedException {
		ProjectConnection pr = getProjectConnection(projectName, workspaceName,
				true);
		try {
			pr.publish(streamOrWindowName, dataList);
		} catch (IOException e) {
			// Reconnects only when the server or project is down; otherwise the retry reuses the
			// cached connection.
			synchronized (ServerConnection.class) {
				if (!isConnected() || !isProjectConnected(projectName, workspaceName)) {
					Server tempServer = getUpdatedConnection();
					updateConnection(tempServer);

				}
			}
			// A second IOException here is not caught; the publish is retried once only.
			pr = getProjectConnection(projectName, workspaceName, true);
			pr.publish(streamOrWindowName, dataList);

		}

	}

	String getSchema(String projectName, String workspaceName, String resourceName)
			throws LoginException, IOException, EntityNotFoundException,
			ServerErrorException, Exception {
		ProjectConnection projectConn = getProjectConnection(projectName,
				workspaceName, true);
		// The check and reconnect run under the class lock so concurrent callers do not replace
		// the server twice.
		synchronized (ServerConnection.class) {
			if ( ! projectConn.isConnected() ) {
				Server tempServer = getUpdatedConnection();
				updateConnection(tempServer);
				projectConn = getProjectConnection(projectName, workspaceName, true);
			}
		}	
		return projectConn.getSchema(resourceName);
	}

	String getJSONSchema(String projectName, String workspaceName, String resourceName)
			throws LoginException, IOException, EntityNotFoundException,
			ServerErrorException, Exception {
		ProjectConnection projectConn = getProjectConnection(projectName,
				workspaceName, true);
		synchronized (ServerConnection.class) {
			if ( ! projectConn.isConnected() ) {
				Server tempServer = getUpdatedConnection();
				updateConnection(tempServer);
				projectConn = getProjectConnection(projectName, workspaceName, true);
			}
		}
		return projectConn.getJSONSchema(resourceName);
	}
	
	public void checkExistance(String projectName, String workspaceName) 
			throws LoginException, IOException, EntityNotFoundException, ServerErrorException
	{
		 // Opens and caches a connection only to prove existence, without requiring web service
		 // access.
		 getProjectConnection(projectName, workspaceName, false);
	}

	public String[] getStreams(String projectName, String workspaceName)
			throws LoginException, IOException, EntityNotFoundException,
			ServerErrorException {
		ProjectConnection projectConn = getProjectConnection(projectName,
				workspaceName, true);
		return projectConn.getStreams();
	}

	/**
	 * This action can throw JDK exceptions
	 * @return
	 * @throws EntityNotFoundException
	 * @throws IOException
	 * @throws ServerErrorException
	 * @throws LoginException
	 */
	public Server.Application[] getListOfProjects()
			throws EntityNotFoundException, IOException, ServerErrorException,
			LoginException {
		Server.Application[] res = server.getRegisteredApplications();
		return res;
	}

	/**
	 * This action can throw JDK exceptions
	 * @return
	 * @throws EntityNotFoundException
	 * @throws IOException
	 * @throws ServerErrorException
	 * @throws LoginException
	 */
	public String[] getListOfWorkspaces() throws EntityNotFoundException,
			IOException, ServerErrorException, LoginException {
		return server.getWorkspaces();
	}

	public enum ProjectAction {
		deploy, start, deployAndStart, update, stop, remove, stopAndRemove, check ;
	};
	
	String getProjectMetaData(String projectName, String workspaceName) throws LoginException,
			IOException, EntityNotFoundException, ServerErrorException
	{
		ProjectConnection projectConn =getProjectConnection(projectName,
				workspaceName, true);
		synchronized (ServerConnection.class) {
			if ( ! projectConn.isConnected() ) {
				Server tempServer = getUpdatedConnection();
				updateConnection(tempServer);
				projectConn = getProjectConnection(projectName, workspaceName, true);
			}
		}
		return projectConn.getProjectMetaData();
	}


}
