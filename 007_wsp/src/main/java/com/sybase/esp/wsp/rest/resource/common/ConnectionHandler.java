/*
 * Routes REST bridge operations to servers reached through the SDK, using a cache of
 * ServerConnection objects keyed by server name, credential type and credential data. A connection
 * is created and connected on first use of a key. Deploy, start, stop and remove all pass through
 * executeProjectAction. Deployment writes the request's files into a per-project temp directory,
 * runs the external compiler and sends the resulting bytes. During updateProject a project is
 * marked as in update mode, and publish sends its data to a parallel project with an _alternative
 * suffix.
 */
package com.sybase.esp.wsp.rest.resource.common;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.wsp.WSPConstants;
import com.sybase.esp.wsp.rest.resource.ConnectionDetails;
import com.sybase.esp.wsp.rest.resource.project.ProjectResourceData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Manages all server connections within the REST API bridge. Handles routing requests over existing severConnections when possible, otherwise establishes
 * new ones.
 */
public class ConnectionHandler {

  // connection related static strings
  private static final String ESPS_STRING = "esps";
  /**
   * These are the URI schemes chosen by getServerUriStr: esps when SSL is on, esp otherwise.
   */
  private static final String ESP_STRING = "esp";

  /**
   * These are the credential type names recognized by createCredentials; a null or empty type is
   * treated as user.
   */
  private static final String USER_STRING = "user";
  private static final String PRSA_STRING = "prsa";
  private static final String RSA_STRING = "rsa";
  private static final String KERBEROS_STRING = "kerberos";
  /**
   * These compiler flags precede the input .ccl path and the output .ccx path.
   */
  private static final String I_STRING = "-i";
  private static final String O_STRING = "-o";
  private static final String CMD_STRING = "cmd";

  /**
   * On Windows the compiler is launched through cmd with /c.
   */
  private static final String SLASH_C_STRING = "/c";
  private final static String ESP_HOME = "ESP_HOME";
  /**
   * These bin paths are appended to the ESP_HOME environment value to locate the compiler.
   */
  private static final String BIN_PATH_WINDOWS = "\\bin\\";
  private static final String BIN_PATH_LINUX = "//bin//";
  private static final String COMPILE_COMMAND = "esp_compiler";

  // combined connection and project string
  private static final String QUOTE = "'";
  /**
   * Each colon inside a quoted part of the credential data is replaced by this placeholder, so
   * that split(":") does not break that part; validatePath turns it back into a colon.
   */
  private static final String SUB = "\032";
  
  /**
   * Matches any string containing two consecutive dots, e.g. temp/p/../x.ccl. It is used with
   * matches(), which tests the whole string, so the leading and trailing .* are needed.
   */
  private static final String REGEX_DOUBLEDOT = ".*\\.\\..*"; 
  private static final Pattern doubleDotPattern = Pattern.compile(REGEX_DOUBLEDOT);

  // connection
  private final SDK s_sdk = SDK.getInstance();
  /**
   * Holds one cached connection per ServerKey; entries are added by createNewServerConnection and
   * dropped by removeMe.
   */
  private ConcurrentHashMap<ServerKey, ServerConnection> serversConnectionMap = new ConcurrentHashMap<ServerKey, ServerConnection>();
  /**
   * Membership is changed only by updateProject and read by publish and isProjectInUpdateMode; the
   * set is wrapped with Collections.synchronizedSet.
   */
  private Set<ProjectKey> projectsInUpdateModeSet = Collections.synchronizedSet(new HashSet<ProjectKey>());

  /**
   * Starts the shared SDK instance; every Server this handler connects comes from that instance.
   */
  public ConnectionHandler() throws IOException {
    s_sdk.start();
  }
  
  /**
   * Returns true only while updateProject holds the key built from these three names.
   */
  public boolean isProjectInUpdateMode(String serverName, String projectName, String workspaceName) {
    ProjectKey prjKey = new ProjectKey(serverName, projectName, workspaceName);
    return projectsInUpdateModeSet.contains(prjKey);
  }

  public void publish(String serverName, String serverPort, boolean isSsl, String credType, String credData, String projectName, String workspaceName, String resource,
      ArrayList<StreamData> streams) throws LoginException, IOException, EntityNotFoundException, ServerErrorException, ParseException, InterruptedException {
    // Check if the project is in update mode. we have to do the publish to the alternative project.
    String publishProjectName = projectName;
    // Example: while project p in workspace w on server s is being updated, data for p goes to
    // p_alternative in w.
    if (projectsInUpdateModeSet.contains(new ProjectKey(serverName, projectName, workspaceName))) {
      publishProjectName += "_alternative";
    }
    // Reuses or creates the cached connection for these credentials before publishing.
    getServerConnection(serverName, serverPort, isSsl, credType, credData).publish(publishProjectName, workspaceName, resource, streams);
  }

  public String[] getListOfWorkspaces(String serverName, String serverPort, boolean isSsl, String credType, String credData) throws Exception {
    ServerConnection conn = getServerConnection(serverName, serverPort, isSsl, credType, credData);
    return conn.getListOfWorkspaces();
  }

  public String[] getListOfStreams(String serverName, String serverPort, boolean isSsl, String credType, String credData, String projectName, String workspaceName)
      throws IOException, LoginException, EntityNotFoundException, ServerErrorException {
    ServerConnection conn = getServerConnection(serverName, serverPort, isSsl, credType, credData);
    String[] pathList = null;
    pathList = conn.getStreams(projectName, workspaceName);
    return pathList;
  }

  public String getProjectMetaData(String serverName, String serverPort, boolean isSsl, String credType, String credData, String projectName, String workspaceName)
      throws LoginException, IOException, EntityNotFoundException, ServerErrorException {
    ServerConnection conn = getServerConnection(serverName, serverPort, isSsl, credType, credData);
    return conn.getProjectMetaData(projectName, workspaceName);
  }

  public Server.Application[] getListOfProjects(String serverName, String serverPort, boolean isSsl, String credType, String credData) throws Exception {
    ServerConnection conn = getServerConnection(serverName, serverPort, isSsl, credType, credData);
    return conn.getListOfProjects();
  }

  public String getSchema(String serverName, String serverPort, boolean isSsl, String credType, String credData, String projectName, String workspaceName, String streamName)
      throws LoginException, IOException, EntityNotFoundException, ServerErrorException, Exception {
    ServerConnection conn = getServerConnection(serverName, serverPort, isSsl, credType, credData);
    String schema = conn.getSchema(projectName, workspaceName, streamName);
    return schema;
  }
  
  public String getJSONSchema(String serverName, String serverPort, boolean isSsl, String credType, String credData, String projectName, String workspaceName, String streamName)
      throws LoginException, IOException, EntityNotFoundException, ServerErrorException, Exception {
    ServerConnection conn = getServerConnection(serverName, serverPort, isSsl, credType, credData);
    return conn.getJSONSchema(projectName, workspaceName, streamName);
  }
  
  /**
   * Start, stop and remove carry no ccx bytes or CCR file; only deployProject supplies them.
   */
  public void startProject(ConnectionDetails connectionDetails) throws Exception {
    executeProjectAction(ServerConnection.ProjectAction.start, connectionDetails, null, null);
  }

  public void stopProject(ConnectionDetails connectionDetails) throws Exception {
    executeProjectAction(ServerConnection.ProjectAction.stop, connectionDetails, null, null);
  }

  public void removeProject(ConnectionDetails connectionDetails) throws Exception {
    executeProjectAction(ServerConnection.ProjectAction.remove, connectionDetails, null, null);
  }

  /**
   * Start runs only if deploy returns without throwing.
   */
  public void deployAndStartProject(ConnectionDetails connectionDetails, ProjectResourceData resourceData) throws Exception {
    deployProject(connectionDetails, resourceData);
    startProject(connectionDetails);
  }

  /**
   * Remove runs only if stop returns without throwing.
   */
  public void stopAndRemove(ConnectionDetails connectionDetails) throws Exception {
    stopProject(connectionDetails);
    removeProject(connectionDetails);
  }

  /**
   * First deploys and starts a copy named <name>_alternative, then marks the original as in update
   * mode so that publish goes to the copy. It then stops, removes, redeploys and restarts the
   * original. Finally it clears the mark and stops and removes the copy.
   */
  public void updateProject(ConnectionDetails prjConnDetails, ProjectResourceData resourceData) throws Exception {
    // Deal with the alternative project
    ConnectionDetails altPrjConnDetails = new ConnectionDetails(prjConnDetails);
    // altPrjConnDetails shares the Cluster object of prjConnDetails, so only the resource name
    // differs between the two.
    String origProjectName = prjConnDetails.getResourceName();
    String altProjectName = origProjectName + "_alternative";
    altPrjConnDetails.setResourceName(altProjectName);
    // deployProject compiles temp/<name>/<name>.ccl, so the CCL text is also stored under the
    // alternate name; for example, the content of p.ccl is copied to p_alternative.ccl.
    resourceData.setFileContent(altProjectName + ".ccl", resourceData.getFileContent(origProjectName + ".ccl"));
    deployAndStartProject(altPrjConnDetails, resourceData);
    // Removing the alternate entry restores the file map to its original state before the original
    // is redeployed.
    resourceData.removeFileContent(altProjectName + ".ccl");
    
    ProjectKey prjKey = null;
    try {
      prjKey = new ProjectKey(prjConnDetails.getServerName(), origProjectName, prjConnDetails.getWorkspace());
      projectsInUpdateModeSet.add(prjKey);
      // Waits 3000 ms after marking before stopping the original.
      Thread.sleep(3000);
      stopAndRemove(prjConnDetails);
      deployAndStartProject(prjConnDetails, resourceData);
    } catch (Exception e) {
      // The exception is rethrown unchanged, and the finally block still runs.
      throw e;
    } finally {
      // This block runs on success or failure, so publish goes back to the original project and
      // the copy is torn down. An exception thrown in this block replaces any exception from the
      // try block.
      projectsInUpdateModeSet.remove(prjKey);
      Thread.sleep(3000);
      stopAndRemove(altPrjConnDetails);
    }
  }

  /**
   * Checks a project without deploying it. It requires <name>.ccl in the file map, compiles all
   * files in the temp directory, and fails with the compiler's error log on a nonzero exit. It
   * then opens and closes an uncached server connection, so bad connection details surface as
   * LoginException.
   */
  public void verifyProjectSuccess(ConnectionDetails connectionDetails, ProjectResourceData resourceData) throws Exception, IOException, LoginException, InterruptedException {
    String projectName = connectionDetails.getResourceName();
    String basePath = getProjectTempPath(projectName);
    Object fileContent = resourceData.getFileContent(projectName + ".ccl");
    if (fileContent == null) {
      throw new Exception("Missing CCL content");
    }

    try {
      populateDirectoryWithFiles(basePath, resourceData.getFileContentMap());
      Process p = compileCclFile(basePath + projectName);
      // exitValue can be read here because compileCclFile waits for the process to end.
      if (p.exitValue() != 0) {
        String log = readFileAsString(basePath + projectName + ".log");
        throw new IOException("Failed to compile CCL content: " + log);
      }
    } finally {
      // The temp directory is deleted whether compilation passed or failed.
      deleteDirectory(basePath);
    }

    Server server = connectToServer(getServerUri(connectionDetails.getServerName(), connectionDetails.getServerPort(), connectionDetails.isServerIsSslEnabled()), new ServerKey(
        connectionDetails.getServerName(), connectionDetails.getServerCredType(), connectionDetails.getServerCredData()));
    server.disconnect();
  }

  /**
   * Builds the deployable bytes and sends a deploy action. Supplied ccx content is sent as
   * String.getBytes, which uses the platform default charset. Otherwise every map file is written
   * under the temp path and <name>.ccl is compiled to <name>.ccx. An optional CCR text becomes
   * <name>.xml in the same directory.
   */
  public void deployProject(ConnectionDetails connectionDetails, ProjectResourceData resourceData) throws Exception {
    File ccrFile = null;
    byte[] ccxBytes = null;
    String path = null;
    String projectName = connectionDetails.getResourceName();
    String basePath = getProjectTempPath(projectName);
    // Example: project p gives basePath temp/p/ and refBasePath temp/p/p, so the compiler reads
    // temp/p/p.ccl and writes temp/p/p.ccx.
    String refBasePath = basePath + projectName;

    try {
      if (resourceData.getCcrContent() != null) {
        ccrFile = createFile(refBasePath + ".xml", resourceData.getCcrContent());
      }

      if (resourceData.getCcxContent() != null) {
        ccxBytes = resourceData.getCcxContent().getBytes();
      } else {
        populateDirectoryWithFiles(basePath, resourceData.getFileContentMap());
        // always compile project to ccx
        Process p = compileCclFile(refBasePath);
        if (p.exitValue() != 0) {
          String log = readFileAsString(refBasePath + ".log");
          throw new IOException("Failed to compile CCL content: " + log);
        }

        try {
          path = refBasePath + ".ccx";
          ccxBytes = getFileContent(path);
        } catch (IOException e) {
          // A missing or unreadable .ccx is reported as a compile failure.
          throw new IOException("Failed to compile CCL content");
        }
      }
      // This call runs before the finally block deletes the temp directory, so ccrFile still
      // exists while the deploy uses it.
      executeProjectAction(ServerConnection.ProjectAction.deploy, connectionDetails, ccxBytes, ccrFile);
    } finally {
      // delete temp directory
      deleteDirectory(basePath);
    }
  }

  /**
   * Looks up the connection from the details and applies the action to the project named by the
   * resource name, in the details' workspace.
   */
  private void executeProjectAction(ServerConnection.ProjectAction action, ConnectionDetails connectionDetails, byte[] ccxBytes, File ccrFile) throws Exception {
    ServerConnection conn = getServerConnection(connectionDetails.getServerName(), connectionDetails.getServerPort(), connectionDetails.isServerIsSslEnabled(),
        connectionDetails.getServerCredType(), connectionDetails.getServerCredData());
    conn.executeProjectLcmAction(action, connectionDetails.getResourceName(), connectionDetails.getWorkspace(), ccxBytes, ccrFile);
  }

  /**
   * Uses a double-checked lookup. The first get avoids locking when a connection is already
   * cached. The second get, under the handler's lock, stops two threads that both missed from each
   * creating a connection for the same key.
   */
  private ServerConnection getServerConnection(String serverName, String serverPort, boolean isSsl, String credentialType, String credentialsData) throws LoginException,
      IOException {
    // use a key to get servers, 2 servers from same endpoint must have 2 credentials
    ServerKey key = new ServerKey(serverName, credentialType, credentialsData);

    // check if server connection already exists
    ServerConnection conn = serversConnectionMap.get(key);
    if (conn == null) {
      // we might need to recreate a server, get lock on map so we dont create multiple servers
      synchronized (this) {
        conn = serversConnectionMap.get(key);
        if (conn == null) {
          conn = createNewServerConnection(getServerUri(serverName, serverPort, isSsl), key);
        }
      }
    }
    return conn;
  }

  /**
   * Reads the file into an array sized from File.length(), cast to int, with a single read call.
   */
  private byte[] getFileContent(String path) throws IOException {
    File file = new File(path);
    InputStream is = new FileInputStream(file);
    byte[] ccxBytes = new byte[(int) file.length()];
    is.read(ccxBytes);
    is.close();
    return ccxBytes;
  }

  /**
   * Compile the given CCL file. The command line tool esp_compiler from the bin directory under ESP_HOME will be used.
   * 
   * @param basePath
   *          Base path of the CCL file to compile. The extensions, .ccl and .ccx, will be added to this to define the input and output file paths.
   * @return The process that was used to compile the CCL file.
   * @throws IOException
   * @throws InterruptedException
   */
  private Process compileCclFile(String basePath) throws IOException, InterruptedException {
    String espHomePath = System.getenv(ESP_HOME);
    ArrayList<String> commandList = new ArrayList<String>();
    String cclFileRef = basePath + ".ccl";
    String ccxFileRef = basePath + ".ccx";
    if (SystemUtils.IS_OS_WINDOWS) {
      String compilerPath = espHomePath + BIN_PATH_WINDOWS + COMPILE_COMMAND ;
      commandList.add(CMD_STRING);
      commandList.add(SLASH_C_STRING);
      commandList.add(compilerPath);
    } else {
      commandList.add(espHomePath + BIN_PATH_LINUX + COMPILE_COMMAND);
    }
    commandList.add(I_STRING);
    commandList.add(cclFileRef);
    commandList.add(O_STRING);
    commandList.add(ccxFileRef);

    // Example on a non-Windows host with basePath temp/p/p: <ESP_HOME>//bin//esp_compiler -i
    // temp/p/p.ccl -o temp/p/p.ccx.
    ProcessBuilder pb = new ProcessBuilder().command(commandList);
    String errorPath = basePath + ".log";
    try {
      File logFile = new File(errorPath);
      // Creates the project directory if needed, because the redirect files are placed in it.
      logFile.getParentFile().mkdirs();
      // Standard error goes to <basePath>.log, which callers read on failure; standard output goes
      // to <basePath>.out.
      pb.redirectError(logFile);
      pb.redirectOutput(new File(basePath + ".out"));
      Process p = pb.start();
      // Blocks until the compiler exits, so callers can read exitValue directly.
      p.waitFor();
      return p;
    } catch (IOException e) {
      // Any I/O failure while starting the process is rethrown with the log path in the message.
      throw new IOException("Failed to create CCL file: " + errorPath);
    }
  }
  
  /**
   * Returns the relative path temp/<projectName>/ after checking that its canonical form lies
   * strictly inside the canonical temp directory. For example, p gives temp/p/. A name like ../x
   * resolves outside temp and throws IOException. An empty name or . resolves to temp itself and
   * also throws IOException.
   */
  private String getProjectTempPath(String projectName) throws IOException {
    String basePath = "temp/" + projectName + "/";
    String tempDir = new File("temp").getCanonicalPath() + File.separator;
    String projectDir = new File(basePath).getCanonicalPath() + File.separator;
    if (!projectDir.startsWith(tempDir) || projectDir.equals(tempDir)) {
      throw new IOException("Invalid project name: " + projectName);
    }
    return basePath;
  }

  /**
   * Creates the directory if it is absent, then deletes it and all its contents with FileUtils.
   */
  private void deleteDirectory(String path) throws Exception {
    File dir = new File(path);
    dir.mkdir();
    FileUtils.deleteDirectory(dir);
  }

  /**
   * Writes the text to the path, creating any parent directories, and returns the File. Any path
   * containing .., such as temp/p/../q.ccl, is refused. Write failures are rethrown with only the
   * path in the message.
   */
  private File createFile(String absolutePath, String fileContent) throws IOException {
    // reject paths containing ".."
    if ( doubleDotPattern.matcher(absolutePath).matches()) {
      throw new IOException("Failed to create CCL file: " + absolutePath + "; " + "Directory traversal not permitted in file paths");
    }
    try {
      File resourcePath = new File(absolutePath);
      resourcePath.getParentFile().mkdirs();
      BufferedWriter writer = new BufferedWriter(new FileWriter(resourcePath));
      writer.write(fileContent);
      writer.close();
      return resourcePath;
    } catch (IOException e) {
      throw new IOException("Failed to create CCL file: " + absolutePath);
    }
  }

  /**
   * Each map key is a file name relative to tempPath and each value is that file's text; an empty
   * map writes nothing.
   */
  private void populateDirectoryWithFiles(String tempPath, HashMap<String, String> fileContent) throws IOException {
    for (Map.Entry<String, String> entry : fileContent.entrySet()) {
      createFile(tempPath + entry.getKey(), entry.getValue());
    }

  }

  private Uri getServerUri(String serverName, String serverPort, boolean isSslEnable) {
    String serverUriStr = getServerUriStr(serverName, serverPort, isSslEnable);
    Uri uri = new Uri.Builder(serverUriStr).create();
    return uri;
  }

  /**
   * Caches the connection only after connectToServer succeeds, so a failed login leaves the map
   * unchanged.
   */
  private ServerConnection createNewServerConnection(Uri uri, ServerKey key) throws LoginException, IOException {
    Server server = connectToServer(uri, key);
    ServerConnection conn = new ServerConnection(server, key, this, uri);
    serversConnectionMap.put(key, conn);
    return conn;
  }

  /**
   * Builds credentials only when both type and data are present; otherwise it passes null to the
   * SDK. Any failure, including the argument and file errors from createCredentials, becomes a
   * LoginException with a generic message.
   */
  private Server connectToServer(Uri uri, ServerKey key) throws LoginException {
    Credentials creds = null;
    Server server = null;
    try {
      if ((key.credType != null) && (key.credData != null)) {
        creds = createCredentials(key.credType, key.credData);
      }
      server = s_sdk.getServer(uri, creds);
      server.connect();
      return server;
    } catch (Exception ex) {
      throw new LoginException("Invalid connection details");
    }
  }

  /**
   * Returns a newly connected Server for the key without reading or changing the cache.
   */
  Server getUpdatedConnection(ServerKey serverKey, Uri uri) throws IOException, LoginException {
    return connectToServer(uri, serverKey);
  }

  /**
   * Drops the cached entry under the connection's key, so the next getServerConnection for that
   * key connects again.
   */
  void removeMe(ServerConnection conn) {
    serversConnectionMap.remove(conn.getServerKey());
  }

  /**
   * Prefixes every line with WSPConstants.NEWLINE, so lines a and b yield NEWLINE a NEWLINE b; an
   * empty file yields an empty string.
   */
  private String readFileAsString(String filePath) throws IOException, IllegalArgumentException {
    BufferedReader reader = new BufferedReader(new FileReader(filePath));
    StringBuffer fileData = new StringBuffer();
    String line = new String();

    while (null != (line = reader.readLine())) {
      fileData.append(WSPConstants.NEWLINE);
      fileData.append(line);
    }
    reader.close();
    return fileData.toString();
  }

  /**
   * Parses colon-separated credential data according to the type and builds SDK credentials. Fewer
   * than two fields, or an unknown type, throws MissingArgumentException.
   */
  private Credentials createCredentials(String credentialType, String credentialsData) throws FileNotFoundException, MissingArgumentException, IllegalArgumentException {
    if ((credentialType == null) || (credentialType.length() == 0)) {
      credentialType = USER_STRING; // set credential type to user as default
    }
    // Encode any ":" inside the quoted part as SUB and drop the quotes
    if (credentialsData != null) {
      // Only the span between the first and last quote is treated. Example: user:'pa:ss' has
      // quotes at 5 and 11, which gives user: followed by pa SUB ss, so the split yields two
      // fields. validatePath later restores pa:ss. A lone quote is left as is.
      int first = credentialsData.indexOf(QUOTE);
      if (first > -1) {
        int last = credentialsData.lastIndexOf(QUOTE);
        if (last > first) {
          credentialsData = credentialsData.substring(0, first) + credentialsData.substring(first + 1, last).replaceAll(":", SUB) + credentialsData.substring(last + 1);
        }
      }
    }
    // rsa : keystore path, user and optional keystore password
    if (credentialType.equals(RSA_STRING)) {
      // The fields are keystore path, user and an optional keystore password; any further fields
      // are ignored.
      String[] credentialsArgs = credentialsData.split(":");
      if (credentialsArgs.length < 2) {
        throw new MissingArgumentException("Invalid credentials");
      }
      String keystorePath = validatePath(credentialsArgs[0]);
      // check path to credentials for double dot entries
      if ( RestWSPUtils.isPath(keystorePath) ) {
        throw new IllegalArgumentException (keystorePath);
      }
      File file = new File(keystorePath);
      // The keystore must already exist on this host.
      if (!file.exists()) {
        throw new FileNotFoundException(keystorePath);
      }
      String keyPass = null;
      if (credentialsArgs.length > 2) {
        keyPass = validatePath(credentialsArgs[2]);
      }
      return new Credentials.Builder(Credentials.Type.SERVER_RSA).setUser(validatePath(credentialsArgs[1])).setKeystore(file, keyPass).create();
    // prsa : private key file path and user
    } else if (credentialType.equals(PRSA_STRING)) {
      // The fields are private key file path and user; any third field is ignored.
      String[] credentialsArgs = credentialsData.split(":");
      if (credentialsArgs.length < 2) {
        throw new MissingArgumentException("Invalid credentials");
      }
      String keystorePath = validatePath(credentialsArgs[0]);
      if ( RestWSPUtils.isPath(keystorePath) ) {
        throw new IllegalArgumentException (keystorePath);
      }
      File file = new File(keystorePath);
      if (!file.exists()) {
        throw new FileNotFoundException(keystorePath);
      }
      return new Credentials.Builder(Credentials.Type.PROJECT_RSA).setUser(validatePath(credentialsArgs[1])).setPrivateKeyFile(file).create();
    // user : user and password
    } else if (credentialType.equals(USER_STRING)) {
      // The fields are user and password; a password containing a colon must be quoted to stay one
      // field.
      String[] args = credentialsData.split(":");
      if (args.length < 2) {
        throw new MissingArgumentException("Invalid credentials");
      }
      return new Credentials.Builder(Credentials.Type.USER_PASSWORD).setUser(validatePath(args[0])).setPassword(validatePath(args[1])).create();
    // kerberos : user, service and optional ticket cache path
    } else if (credentialType.equals(KERBEROS_STRING)) {
      String[] credentialsArgs = credentialsData.split(":");
      if (credentialsArgs.length < 2) {
        throw new MissingArgumentException("Invalid credentials");
      }
      String ticketCachePath = null;
      // With only two fields the ticket cache stays null.
      if (credentialsArgs.length > 2) {
        ticketCachePath = validatePath(credentialsArgs[2]);
        if ( RestWSPUtils.isPath(ticketCachePath) ) {
          throw new IllegalArgumentException (ticketCachePath);
        }
      }
      Credentials.Builder builder = new Credentials.Builder(Credentials.Type.KERBEROS); 
      // set user
      builder.setUser(validatePath(credentialsArgs[0]));
      // set service
      builder.setService(validatePath(credentialsArgs[1]));
      // set ticket cache
      builder.setTicketCache(ticketCachePath);
      // create credentials
      return builder.create();
    }
    // Reached for any other type name, e.g. foo.
    throw new MissingArgumentException("Invalid credentials");
  }
  
  /**
   * Restores ":" characters that were encoded as SUB.
   * @param path original path string passed from client side
   * @return path string with SUB replaced by ":"
   */
  private String validatePath (String path) {
    // A null path is returned as null, and text without SUB comes back unchanged.
    String ret = path;
    if (path != null) {
      if (path.indexOf(SUB) > -1) {
        ret = path.replaceAll(SUB, ":");
      }
    }
    return ret;
  }

  private String getServerUriStr(String serverName, String serverPort, boolean isSslEnable) {
    StringBuffer serverUri = new StringBuffer();
    String protocol = "";

    if (isSslEnable) {
      protocol = ESPS_STRING;
    } else {
      protocol = ESP_STRING;
    }
    serverUri.append(protocol).append("://").append(serverName).append(":").append(serverPort);
    return serverUri.toString();
  }

}
