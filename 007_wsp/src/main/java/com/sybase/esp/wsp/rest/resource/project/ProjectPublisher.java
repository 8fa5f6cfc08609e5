/*
 * Carries out a project request by mapping the action named in its connection details to the
 * matching ConnectionHandler call. The ProjectResourceData itself goes only to the calls that need
 * project files: deploy, deployAndStart, update and check.
 */
package com.sybase.esp.wsp.rest.resource.project;

import com.sybase.esp.wsp.rest.resource.ConnectionDetails;
import com.sybase.esp.wsp.rest.resource.IPublisher;
import com.sybase.esp.wsp.rest.resource.ResourceData;
import com.sybase.esp.wsp.rest.resource.common.ConnectionHandler;
import com.sybase.esp.wsp.rest.resource.common.ServerConnection;
import com.sybase.esp.wsp.rest.resource.common.ServerConnection.ProjectAction;

public class ProjectPublisher implements IPublisher {

	public ProjectPublisher() {
	}
	public String publish (ResourceData resource, ConnectionHandler connectionHandler) throws Exception {
		
		ProjectResourceData prd = (ProjectResourceData)resource;
		ConnectionDetails cd = prd.getConnectionDetails();
		
		// valueOf throws IllegalArgumentException for an action name that is not in the enum.
		ProjectAction a = ServerConnection.ProjectAction.valueOf(cd.getAction());
		
		if (a == ProjectAction.deploy)
		{
			connectionHandler.deployProject(cd,prd );
		}
		else if (a == ProjectAction.start)
			connectionHandler.startProject(cd);
		else if (a == ProjectAction.deployAndStart)
			connectionHandler.deployAndStartProject(cd,prd );

		else if (a == ProjectAction.remove)
			connectionHandler.removeProject(cd);
		else if (a == ProjectAction.update)
			connectionHandler.updateProject(cd, prd);
		else if (a == ProjectAction.stop)
			connectionHandler.stopProject(cd);
		else if (a == ProjectAction.stopAndRemove)
			connectionHandler.stopAndRemove(cd);
		else if (a == ProjectAction.check)
			connectionHandler.verifyProjectSuccess(cd,prd);
		// Every action ends here with null; no result from the handler call is passed back.
		return null;
	}

}
