/*
 * Publishes single records from web-service calls into one stream of one project, and the five
 * public methods differ only in the operation character they hand to publishToWindow. That method
 * reads esp_wsp.xml for connection settings and builds credentials from the caller's session ID.
 * It reuses a project already connected for that session from validProjects, or connects a new one
 * after checking that it is web-service enabled. It then writes one row with the chosen operation
 * through a new publisher, commits, and closes the publisher while leaving the project open. Every
 * call fills and returns the same WSPResponse instance, and the stream schema is fetched once per
 * instance.
 */
package com.sybase.esp.wsp;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.Schema;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.configuration.XMLConfiguration;

public class SERVERTEMPLATE_WORKSPACETEMPLATE_WSPPROJECTWINDOWNAMETEMPLATE {

	private static final SDK s_sdk = SDK.getInstance();

	String projectName = "PROJECTNAMETEMPLATE";
	String streamName = "WINDOWNAMETEMPLATE";

	private Schema schema = null;

	Stream stream = null;
	WSPOperations operations = new WSPOperations();

	WSPResponse response = new WSPResponse();
	Credentials creds = null;
	boolean wsEnabled = false;
	Publisher publisher = null;
	Project project = null;
	/**
	 * Projects keyed by session ID. An entry is added only after the web-service check passes and
	 * is never removed in this class, so a session keeps its connected project for later calls.
	 */
	HashMap<String, Project> validProjects = new HashMap<String, Project>();

	int tranCount = 0;
	int cacheSize = 10;

	public WSPResponse insertWINDOWNAMETEMPLATE(String sessionID,
			SERVERTEMPLATE_WORKSPACETEMPLATE_PROJECTWINDOWNAMETEMPLATE record) {
		// Each public method passes a single character ('i', 'u', 'd', 'p' or 's'), which
		// parseCharacter later turns into the row operation.
		return publishToWindow("i", sessionID, record);
	}

	public WSPResponse updateWINDOWNAMETEMPLATE(String sessionID,
			SERVERTEMPLATE_WORKSPACETEMPLATE_PROJECTWINDOWNAMETEMPLATE record) {
		return publishToWindow("u", sessionID, record);
	}

	public WSPResponse deleteWINDOWNAMETEMPLATE(String sessionID,
			SERVERTEMPLATE_WORKSPACETEMPLATE_PROJECTWINDOWNAMETEMPLATE record) {
		return publishToWindow("d", sessionID, record);
	}

	public WSPResponse upsertWINDOWNAMETEMPLATE(String sessionID,
			SERVERTEMPLATE_WORKSPACETEMPLATE_PROJECTWINDOWNAMETEMPLATE record) {
		return publishToWindow("p", sessionID, record);
	}
	
	public WSPResponse safedeleteWINDOWNAMETEMPLATE(String sessionID,
			SERVERTEMPLATE_WORKSPACETEMPLATE_PROJECTWINDOWNAMETEMPLATE record) {
		return publishToWindow("s", sessionID, record);
	}


	private WSPResponse publishToWindow(String operation, String sessionID,
			SERVERTEMPLATE_WORKSPACETEMPLATE_PROJECTWINDOWNAMETEMPLATE record) {
		// A null record is rejected before any configuration is read or any connection is made.
		if (record == null) {
			response.status = false;
			response.message = "No record to process on ESP server.";
			return response;
		}
		try {
			// The configuration is read again on every call, so an edit to esp_wsp.xml affects the
			// next request.
			XMLConfiguration config = new XMLConfiguration("esp_wsp.xml");

			String argValue = config.getString("DefaultCluster.Authtype") != null ?
					config.getString("DefaultCluster.Authtype") : "user";
			String cacheSize_String = config.getString("cacheSize") != null ? config.getString("cacheSize")	: "10";
			if (cacheSize_String != null && cacheSize_String.length() > 0) {
				cacheSize = Integer.valueOf(cacheSize_String);
			}
			String uriString="SERVERURITEMPLATE";
			
			String Hostname=config.getString("DefaultCluster.Hostname") != null ?
					config.getString("DefaultCluster.Hostname") : "localhost";
			String Port=config.getString("DefaultCluster.Port") != null ?
					config.getString("DefaultCluster.Port") : "9786";
			boolean SslEnabled =config.getString("DefaultCluster.SslEnabled") != null ? 
					Boolean.valueOf(config.getString("DefaultCluster.SslEnabled")) : false;
			
			String Scheme = SslEnabled ? "esps://" : "esp://";
			
			uriString = Scheme + Hostname + ":" + Port;
			
			String projectUri="WORKSPACETEMPLATE";
			// A non-empty workspace literal is used as is; an empty one falls back to
			// DefaultCluster.Workspace and then to default.
			if (projectUri == null || projectUri.length()==0) {
				projectUri = config.getString("DefaultCluster.Workspace") != null ?
						config.getString("DefaultCluster.Workspace") : "default";
			}
			Uri projectNameUri = new Uri.Builder(uriString).create();
			// The parsed URI serves only to extract the server name for the server-type URI that
			// getServer needs.
			Uri serverNameUri = new Uri.Builder(Uri.UriType.SERVER).setServer(projectNameUri.getServerName()).create();

			// A null sessionID throws here, and the catch below turns that into a failed response
			// with the message Missing credentials.
			if (argValue != null && sessionID != null)
				creds = ESPWSUtils.createCredentials(argValue, sessionID);
			else
				throw new IllegalArgumentException("Missing credentials");

			if (creds != null) {
				
				project = validProjects.get(sessionID);
				
				// On the first call for a session, connect to the server and the project, then
				// verify that the project accepts web-service traffic before caching it.
				if (project == null) {
					Server s = s_sdk.getServer(serverNameUri, creds);

					s.connect();

					project = s.getProject(projectUri, projectName);

					project.connect(60000);
					
					wsEnabled = operations.verifyWSEnabled(project);
					
					// A project that fails the check is disconnected and not cached, so the next
					// call for the same session repeats the check.
					if (!wsEnabled)	{
							project.disconnect();
							s.disconnect();
							response.status = false;
							response.message = "<error>This ESP project is not web service accessible ["
										+ wsEnabled + "]</error>";
							return response;
					}
					
					if (project != null) {
						validProjects.put(sessionID, project);
					}
				}

				project.connect(60000);

				publisher = project.createPublisher();
	 
				stream = project.getStream(streamName);

				// The schema is kept after the first lookup and reused for every session, because
				// all calls target the same stream name.
				if (schema == null)
					schema = stream.getEffectiveSchema(); 

				publisher.connect();

				MessageWriter writer = publisher.getMessageWriter(stream);

				RelativeRowWriter rowWriter = writer.getRelativeRowWriter();
				rowWriter.startRow();

				rowWriter.setOperation(Stream.Operation.parseCharacter(operation
						.charAt(0)));

				// setRowValue fills the row's columns from the record according to the schema;
				// WSPDeploy replaces the last argument with true or false from its -s option.
				rowWriter = operations.setRowValue(rowWriter, record, schema,"SETDATETIMETOSTRING");

				rowWriter.endRow();

				publisher.publish(writer);

				// The publisher is closed at the end of every call, so the row is committed here
				// and success is reported only after the commit.
				publisher.commit();

				response.status = true;
				response.message = "Record(s) processed successfully on ESP server.";

			}

		} catch (Exception ex) {
			response.status = false;
			response.message = ex.getMessage();
		} finally {
			/** close publisher which closes the reader but leave the project alive */
			try {
				// Closing in finally runs on both success and failure, and a close error
				// overwrites even a successful response with status false.
				if (publisher != null) {
					publisher.closeNow();
				}
			} catch (IOException e) {
				response.status = false;
				response.message = e.getMessage();
			}

		}
		return response;
	}
}
