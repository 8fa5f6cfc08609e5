/*
 * Carries out a stream request. A get action returns the stream's schema text from the handler.
 * Any other action sends every collected StreamData entry to the handler's publish call, along
 * with the server, project, workspace and credential details. The action name is passed on as
 * given, so the handler receives insert, update, upsert or remove unchanged.
 */
package com.sybase.esp.wsp.rest.resource.stream;

import com.sybase.esp.wsp.rest.resource.ConnectionDetails;
import com.sybase.esp.wsp.rest.resource.IPublisher;
import com.sybase.esp.wsp.rest.resource.ResourceData;
import com.sybase.esp.wsp.rest.resource.common.ConnectionHandler;
import com.sybase.esp.wsp.rest.resource.common.Constants;
import com.sybase.esp.wsp.rest.resource.common.StreamData;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public class StreamPublisher implements IPublisher {

	public StreamPublisher() {
	}

	public String publish(ResourceData resourceData, ConnectionHandler connectionHandler) throws Exception {
		
		// A null request yields null without touching the handler.
		if (resourceData == null)
			return null;
		
		StreamResourceData sd = (StreamResourceData)resourceData;
		ConnectionDetails cd = sd.getConnectionDetails();
		
		if (Constants.StreamAction.valueOf(cd.getAction()) == Constants.StreamAction.get) {
			return getSchema(cd, connectionHandler);
		}
		
		boolean serverIsSslEnabled = cd.isServerIsSslEnabled();
		String projectName = cd.getProjectName();
		String workspace = cd.getWorkspace();
		String serverName = cd.getServerName();
		String serverPort = cd.getServerPort();
		String serverCredType = cd.getServerCredType();
		String serverCredData = cd.getServerCredData();
		
		ArrayList<StreamData> eventsArrayList = sd.getStreamsArrayList();
		
		connectionHandler.publish(serverName, serverPort, serverIsSslEnabled, serverCredType, serverCredData, projectName, workspace, cd.getAction(), eventsArrayList);

		// Publishing gives no text back; only the get path returns the handler's result.
		return null;
	}
	
	public String getSchema(ConnectionDetails cd, ConnectionHandler connectionHandler) throws Exception {
		boolean serverIsSslEnabled = cd.isServerIsSslEnabled();
		String projectName = cd.getProjectName();
		String workspace = cd.getWorkspace();
		String serverName = cd.getServerName();
		String serverPort = cd.getServerPort();
		String serverCredType = cd.getServerCredType();
		String serverCredData = cd.getServerCredData();
		String streamName = cd.getResourceName();
		
		
		// A NoSuchElementException from the handler is replaced by one with a fixed message, so
		// the original message and stack trace are not kept.
		try {
			return connectionHandler.getSchema(serverName, serverPort, serverIsSslEnabled, serverCredType, serverCredData, projectName, workspace, streamName);
		} catch (NoSuchElementException e) {
			 throw new NoSuchElementException("Specified stream does not exist: ");
		}
	}
}
