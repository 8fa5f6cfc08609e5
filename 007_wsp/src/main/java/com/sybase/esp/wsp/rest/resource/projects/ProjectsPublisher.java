/*
 * Lists the projects on a server; the connection details supply host, port, SSL flag and
 * credentials, and the handler's result is returned as its toString text.
 */
package com.sybase.esp.wsp.rest.resource.projects;

import com.sybase.esp.wsp.rest.resource.ConnectionDetails;
import com.sybase.esp.wsp.rest.resource.IPublisher;
import com.sybase.esp.wsp.rest.resource.ResourceData;
import com.sybase.esp.wsp.rest.resource.common.ConnectionHandler;
import com.sybase.esp.wsp.socket.rest.ProjectsResourceData;

public class ProjectsPublisher implements IPublisher {

public String publish(ResourceData prd, ConnectionHandler connectionHandler) throws Exception {
		
		// The cast throws ClassCastException for any other ResourceData subtype.
		ConnectionDetails cd = ((ProjectsResourceData)prd).getConnectionDetails();
		return connectionHandler.getListOfProjects(cd.getServerName(), cd.getServerPort(), cd.isServerIsSslEnabled(), cd.getServerCredType(), cd.getServerCredData()).toString();
}
}
