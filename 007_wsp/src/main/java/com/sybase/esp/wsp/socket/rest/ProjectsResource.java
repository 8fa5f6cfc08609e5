package com.sybase.esp.wsp.socket.rest;

import com.sybase.esp.sdk.Server;
import com.sybase.esp.wsp.rest.resource.ConnectionDetails;
import com.sybase.esp.wsp.rest.resource.IResource;
import com.sybase.esp.wsp.rest.resource.common.ConnectionHandler;
import com.sybase.esp.wsp.rest.resource.projects.ProjectsPublisher;

/**
 * REST resource for projects, wiring ProjectsPublisher and ProjectsFormatter into IResource. GET
 * asks the connection handler for the cluster's applications and builds a JSON list by string
 * concatenation. OPTIONS reports that only GET is allowed.
 */
public class ProjectsResource extends IResource
{

    public ProjectsResource()
    {
        super(new ProjectsPublisher(), new ProjectsFormatter(), null);
       
    }

    @Override
    public String processGet(String serverType, ConnectionHandler connectionHandler, String uri)
        throws Exception
    {

        ConnectionDetails connectionDetails = new ConnectionDetails();
        // Fills the details from the request URI using the inherited getConnectionDetails.
        getConnectionDetails(connectionDetails, uri);

        Server.Application[] applications = connectionHandler.getListOfProjects(
            connectionDetails.getServerName(), connectionDetails.getServerPort(),
            connectionDetails.isServerIsSslEnabled(), connectionDetails.getServerCredType(),
            connectionDetails.getServerCredData());

        String response = "{\"clusterProjects\":[";
        // Counts down so a comma follows every entry but the last; three applications get commas
        // after the first and second only, and none yields {"clusterProjects":[]}.
        int loopCnt = applications.length;

        for (Server.Application application : applications)
        {
            response +=
                "{\"name\": \"" + application.getName() + "\""
                    + ",\"type\":" + "\"" + application.getType() + "\","
                    + "\"get\":{" + "\"href\": \"" + REST_API_PREFIX + "workspaces/"
                    + application.getWorkspace() + "/projects/" + application.getName() + "\"}"
                    + "}";

            loopCnt--;
            if (loopCnt != 0)
            {
                response += ",";
            }
        }
        response += "]}";

        return response;
    }

    @Override
    public String processOptions(String serverType, ConnectionHandler connectionHandler)
    {
        // Always yields {"Allow":"GET"}, whatever the server type or handler.
        String response = "{" + "\"Allow\":" + "\"GET\"";

        response += "}";

        return response;
    }

}
