/*
 * Serves the workspace tree of the REST API as JSON: workspaces, the projects in a workspace, a
 * project's metadata, its streams, and a stream's schema. processGet turns the URI into pairs with
 * WorkspacesFormatter and chooses one private builder from the shape of the URI. processHead
 * instead reads the workspace, project and stream names straight from the URI and returns the
 * stream schema. Every builder contacts the server through ConnectionHandler, using the
 * credentials that getConnectionDetails parsed into a fresh ConnectionDetails. The builders
 * assemble their JSON by concatenation and link back with REST_API_PREFIX.
 */
package com.sybase.esp.wsp.socket.rest;

import com.google.gson.JsonPrimitive;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.wsp.rest.resource.ConnectionDetails;
import com.sybase.esp.wsp.rest.resource.IFormatter;
import com.sybase.esp.wsp.rest.resource.IInitialzer;
import com.sybase.esp.wsp.rest.resource.IPublisher;
import com.sybase.esp.wsp.rest.resource.IResource;
import com.sybase.esp.wsp.rest.resource.common.ConnectionHandler;
import com.sybase.esp.wsp.rest.resource.projects.ProjectsPublisher;

import org.apache.commons.cli.MissingArgumentException;

public class WorkspacesResource extends  IResource {
	public WorkspacesResource(IPublisher publisher, IFormatter formatter, IInitialzer initialzer) {
		super(publisher, formatter, initialzer);
	}

	/**
	 * The no-argument form wires a ProjectsPublisher and a ProjectsFormatter with no initializer.
	 */
	public WorkspacesResource() {
		super(new ProjectsPublisher(), new ProjectsFormatter(), null);
	}

	/**
	 * Scans the segments from last to first and returns the segment that follows the last
	 * occurrence of arg. Segment 0 is never checked. If arg is the final segment, reading index +
	 * 1 throws, and if arg is absent it throws MissingArgumentException.
	 */
	private String extractValue(String uri, String arg) throws MissingArgumentException {
		String value = null;
		String[] parts = uri.split("/");
		int index = parts.length - 1;
		while (index > 0) {
			if (parts[index].equals(arg)) {
				value = parts[index + 1];
				break;
			}
			index--;
		}
		if (value == null) {
			throw new MissingArgumentException("Missing query parameter in URL: ");
		}
		return value;
	}
	
	@Override
	public String processHead(String uriStr, ConnectionHandler connectionHandler, String connectionDetailsStr) throws Exception {
		ConnectionDetails connectionDetails = new ConnectionDetails();
		getConnectionDetails(connectionDetails, connectionDetailsStr);
		// All three names must appear in the URI. For example,
		// ".../workspaces/w/projects/p/streams/s" yields w, p and s.
		String workspace = extractValue(uriStr, "workspaces");
		String project = extractValue(uriStr, "projects");
		String stream = extractValue(uriStr, "streams");
		String description = connectionHandler.getSchema(connectionDetails.getServerName(), connectionDetails.getServerPort(),
			connectionDetails.isServerIsSslEnabled(), connectionDetails.getServerCredType(),
			connectionDetails.getServerCredData(), project, workspace, stream);

		// Wrapping the schema in a JsonPrimitive quotes and escapes it as a JSON string.
		return "{\"schema\":" + new JsonPrimitive(description) + "}";
	}
	
	/**
	 * The workspace name is the segment after the first "workspaces". If that is the last segment,
	 * ++i runs past the array and throws.
	 */
	private String getListOfProjects(String uriStr, ConnectionHandler connectionHandler, ConnectionDetails connectionDetails) throws Exception {
		String[] parts = uriStr.split("/");
		String workspace = null;
		
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("workspaces")) {
				workspace = parts[++i];
				break;
			}
		}
		
		String str = "{\"workspaceProjects\":[";

		String[] workspaceList = connectionHandler.getListOfWorkspaces(connectionDetails.getServerName(),connectionDetails.getServerPort(),
			connectionDetails.isServerIsSslEnabled(),
			connectionDetails.getServerCredType(), connectionDetails.getServerCredData());
		// The count drops once for each entry before the first case-insensitive match, so it
		// reaches 0 only when nothing matches. Example: with [a,b,c] and "b" it stops at 2, while
		// with "x" it reaches 0 and throws.
		int returnedEntries = workspaceList.length;
		
		for (String entry : workspaceList) {
			if (entry.equalsIgnoreCase(workspace)) {
				break;
			}
			else {
				returnedEntries--;
			}
		}
		if (returnedEntries == 0) {
			throw new Exception("The workspace does not exist  " + workspace);
		}
		
		Server.Application[] list = connectionHandler.getListOfProjects(connectionDetails.getServerName(), connectionDetails.getServerPort(),
			connectionDetails.isServerIsSslEnabled(),
			connectionDetails.getServerCredType(), connectionDetails.getServerCredData());
		int index = 0;
		for (Server.Application app : list) {
			String ws = app.getWorkspace(); 
			String name = app.getName();
			// Projects are filtered by exact case, unlike the existence check above, which ignores
			// case.
			if (ws.equals(workspace)) {
				// The index counts the projects already written, so a comma separates each entry
				// from the one before it.
				if (index > 0) {
					str += ",";
				}
				str += "{\"name\": \"" + app.getName() + "\"" + ",";
				str += "\"type\":\"" + app.getType() + "\",";
				str += "\"get\":{\"href\": \"" + REST_API_PREFIX + "workspaces/" + ws + "/projects/" + name + "\"}";
				str += "}";
				index++;
			}
		}
		return str + "]}";
	}

	private String getListOfWorkspaces(ConnectionHandler connectionHandler, ConnectionDetails connectionDetails) throws Exception {
		String[] list = connectionHandler.getListOfWorkspaces(connectionDetails.getServerName(),connectionDetails.getServerPort(),
			connectionDetails.isServerIsSslEnabled(),
			connectionDetails.getServerCredType(), connectionDetails.getServerCredData());
		String str = "{\"clusterWorkspaces\":[";

		// The countdown adds a comma after every entry except the last. An empty list gives
		// {"clusterWorkspaces":[]}.
		int numEntries = list.length;
		for (String entry : list) {
			str += "{\"name\": \"" + entry + "\"" + ",";
			str += "\"get\":{\"href\": \"" + REST_API_PREFIX + "workspaces/" + entry + "/projects\"}";
			str += "}";

			if (--numEntries != 0) {
				str += ",";
			}
		}
		str += "]}";
		return str;
	}

	private String getListOfStreams(WorkspacesResourceData urlValues, ConnectionHandler connectionHandler, ConnectionDetails connectionDetails) throws Exception {
		String project = urlValues.get("projects");
		String workspace = urlValues.get("workspaces");
		String[] streams = connectionHandler.getListOfStreams(connectionDetails.getServerName(),connectionDetails.getServerPort(),
			connectionDetails.isServerIsSslEnabled(),
			connectionDetails.getServerCredType(), connectionDetails.getServerCredData(),
			project, workspace);
		String str = "{\"streams\":[";
		int streamCount = streams.length;
		for (String stream : streams) {
			str += "{\"name\": \"" + stream + "\"" + ",";
			str += "\"get\":{\"href\": \"" + REST_API_PREFIX + "workspaces/" + urlValues.get("workspaces") + "/projects/" + urlValues.get("projects") + "/streams/" + stream +"\"}";
			str += "}";

			// Same separator scheme as the workspace list: no comma follows the last stream.
			if (--streamCount != 0) {
				str += ",";
			}
		}
		str += "]}";
		return str;
	}

	/**
	 * Returns the project's schema JSON for one stream, with a link back to the project.
	 */
	private String getJSONSchema(WorkspacesResourceData urlValues, ConnectionHandler connectionHandler, ConnectionDetails connectionDetails) throws Exception {
		String project = urlValues.get("projects");
		String workspace = urlValues.get("workspaces");
		String stream = urlValues.get("streams");

		String response = connectionHandler.getJSONSchema(connectionDetails.getServerName(), connectionDetails.getServerPort(),
			connectionDetails.isServerIsSslEnabled(),
			connectionDetails.getServerCredType(), connectionDetails.getServerCredData(), project, workspace, stream);
		
		if (response == null) {
			throw new Exception("Response does not contain any data.");
		}
		String str = "{\"streamSchema\":{";
		// The response is spliced in raw, directly before the "get" member. The result is valid
		// JSON only if the response is a list of members that ends with a comma.
		str += response;
		str += "\"get\":{\"href\": \"" + REST_API_PREFIX + "workspaces/" + workspace + "/projects/" + project + "\"}";
		str += "}}";
		return str;
	}

	/**
	 * Reports how the project was reached (server, port, SSL, credential type, workspace, project)
	 * along with links to its streams and to its workspace's project list.
	 */
	private String getProjectMetadata(WorkspacesResourceData urlValues, ConnectionHandler connectionHandler, ConnectionDetails connectionDetails) throws Exception {
		String project = urlValues.get("projects");
		String workspace = urlValues.get("workspaces");
		String response = connectionHandler.getProjectMetaData(connectionDetails.getServerName(), connectionDetails.getServerPort(),
			connectionDetails.isServerIsSslEnabled(),
			connectionDetails.getServerCredType(), connectionDetails.getServerCredData(),
			project, workspace);
		if (response == null) {
			throw new Exception("Response does not contain any data.");
		}
		String str = "{\"projectMetaData\":{";
		str += "\"server\": \"" + connectionDetails.getServerName() + "\"" + ",";
		str += "\"port\": \"" + connectionDetails.getServerPort() + "\"" + ",";
		str += "\"isSSLEnabled\": \"" + connectionDetails.isServerIsSslEnabled() + "\"" + ",";
		str += "\"credType\": \"" + connectionDetails.getServerCredType() + "\"" + ",";
		str += "\"workspace\": \"" + workspace + "\"" + ",";
		str += "\"project\": \"" + project + "\"" + ",";
		str += "\"get streams\": {\"href\": \"" + REST_API_PREFIX + "workspaces/" + workspace + "/projects/" + project + "/streams\"},";
		str += "\"get workspace projects\": {\"href\": \"" + REST_API_PREFIX + "workspaces/" + workspace + "/projects\"},";
		// The deployment text is placed inside quotes without escaping.
		str += "\"deployment\": \"" + response + "\"";
		str += "";
		str += "}}";
		return str;
	}

	@Override
	public String processGet(String requestUriStr, ConnectionHandler connectionHandler, String connectionDetailsStr) throws Exception {
		ConnectionDetails connectionDetails = new ConnectionDetails();
		WorkspacesFormatter formatter = new WorkspacesFormatter();
		WorkspacesResourceData urlValues = null;
		getConnectionDetails(connectionDetails, connectionDetailsStr);
		// The formatter stores the URI's unpaired last segment through set, and the isSet checks
		// below test for it.
		urlValues = formatter.format(requestUriStr);
		// The branches are tried in order and the first match wins. Example: ".../workspaces"
		// lists workspaces, ".../workspaces/w/projects" lists projects and
		// ".../projects/p/streams" lists streams.
		if (urlValues.isSet("workspaces")) {
			return getListOfWorkspaces(connectionHandler, connectionDetails);
		}
		if (urlValues.isSet("projects")) {
			return getListOfProjects(requestUriStr, connectionHandler, connectionDetails);
		}
		if (urlValues.isSet("streams")) {
			return getListOfStreams(urlValues, connectionHandler, connectionDetails);
		}
		// Fully paired URIs end here. ".../projects/p/streams/s" gives the schema and
		// ".../projects/p" gives the metadata; ".../workspaces/w" alone matches nothing and
		// returns null.
		if (urlValues.get("projects") != null && urlValues.get("streams") != null) {
			return getJSONSchema(urlValues, connectionHandler, connectionDetails);
		}
		else if (urlValues.get("projects") != null) {
			return getProjectMetadata(urlValues, connectionHandler, connectionDetails);
		}
		return null;
	}
	
	
	@Override
	public String processOptions(String uri, ConnectionHandler connectionHandler) {
		// The reply ignores the uri and the handler and advertises GET only.
		String str = "{" + "\"Allow\":\"GET\"";
		str += "}";
		return str;
	}
	
}
