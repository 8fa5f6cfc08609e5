/*
 * Answers the REST request for the web socket provider with a small JSON document giving the
 * provider's enabled flag, its port and a ws or wss link to it. processGet fills a
 * ConnectionDetails from the decoded Authorization text and checks the URI with the formatter; any
 * parsing error is only printed. It then calls getWebSocketProvider, which contacts the server
 * with those credentials before building the reply. OPTIONS always answers that only GET is
 * allowed.
 */
package com.sybase.esp.wsp.socket.rest;

import com.google.gson.JsonParseException;
import com.sybase.esp.wsp.WSProvider;
import com.sybase.esp.wsp.rest.resource.ConnectionDetails;
import com.sybase.esp.wsp.rest.resource.IFormatter;
import com.sybase.esp.wsp.rest.resource.IInitialzer;
import com.sybase.esp.wsp.rest.resource.IPublisher;
import com.sybase.esp.wsp.rest.resource.IResource;
import com.sybase.esp.wsp.rest.resource.common.ConnectionHandler;
import com.sybase.esp.wsp.rest.resource.projects.ProjectsPublisher;
import com.sybase.esp.wsp.socket.WebSocketProviderConnection;

import java.io.IOException;

import org.apache.commons.cli.MissingArgumentException;

public class WebSocketProviderResource extends  IResource {
	
	public WebSocketProviderResource(IPublisher publisher, IFormatter formatter, IInitialzer initialzer) {
		super(publisher, formatter, initialzer);
	}

	/**
	 * The no-argument form wires a ProjectsPublisher and a ProjectsFormatter with no initializer.
	 */
	public WebSocketProviderResource() {
		super(new ProjectsPublisher(), new ProjectsFormatter(), null);
	}

	@Override
	public String processGet(String uri, ConnectionHandler connectionHandler, String connectionDetailsStr) {
		ConnectionDetails connectionDetails = new ConnectionDetails();
		String connectionDetailsJson = null;
		try {
			getConnectionDetails(connectionDetails, connectionDetailsStr);
			WebSocketProviderFormatter formatter = new WebSocketProviderFormatter();
			formatter.format(uri);
		}
		catch (JsonParseException e) {
			e.printStackTrace();
		}
		catch (MissingArgumentException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// This runs even when parsing above failed, so connectionDetails may be empty or only
		// partly filled.
		connectionDetailsJson = getWebSocketProvider(connectionHandler, connectionDetails);
		return connectionDetailsJson;
	}

	private String getWebSocketProvider(ConnectionHandler connectionHandler, ConnectionDetails connectionDetails) {
		// The reply is built by string concatenation, and the catch below replaces it with the
		// exception message, so on failure the caller gets plain text rather than JSON.
		String str = "{\"webSocketProvider\":[";

		try {
			// If the server cannot be reached or refuses the credentials, this throws, and the
			// provider JSON is never built.
			connectionHandler.getListOfWorkspaces(connectionDetails.getServerName(),connectionDetails.getServerPort(),
				connectionDetails.isServerIsSslEnabled(),
				connectionDetails.getServerCredType(), connectionDetails.getServerCredData());
			WebSocketProviderConnection webSocketProviderConnection = WSProvider.s_webSocketProviderConnection;
			String rest = REST_API_PREFIX.replace(WSProvider._restPort, webSocketProviderConnection.getPort());
			String prot = rest.substring(0, rest.indexOf(":"));
			if (!Boolean.valueOf(webSocketProviderConnection.getSecured()).booleanValue()) {
				rest = rest.replace(prot, "ws");
			}
			else {
				rest = rest.replace(prot, "wss");
			}
			int idx = rest.indexOf(webSocketProviderConnection.getPort());
			str += "{\"enabled\": \"" + String.valueOf(webSocketProviderConnection.getEnabled()) + "\"" + ",";
			str += "\"port\": \"" + webSocketProviderConnection.getPort() + "\"" + ",";
			str += "\"get\":{\"href\": \"" + rest.substring(0, idx + webSocketProviderConnection.getPort().length()) + "\"}";
			str += "}";
			str += "]}";
		} 
		catch (Exception e) {
			str = e.getMessage();
		}
		return str;
	}

	@Override
	public String processOptions(String uri, ConnectionHandler connectionHandler) {
		// The reply ignores the uri and the handler and advertises GET only.
		String str = "{" + "\"Allow\":\"GET\"";
		str += "}";
		return str;
	}
}
