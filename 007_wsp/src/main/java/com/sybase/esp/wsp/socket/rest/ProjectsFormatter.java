/*
 * Builds a ProjectsResourceData for the "projects" resource from a REST request. It reads the JSON
 * body, takes connection details from the URI, and then collects project content from the content
 * element. Exactly one of ccxContent or cclContent must be present. CCL content may bring extra
 * files, and ccrContent is always optional.
 */
package com.sybase.esp.wsp.socket.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.sybase.esp.wsp.rest.resource.ConnectionDetails;
import com.sybase.esp.wsp.rest.resource.IFormatter;
import com.sybase.esp.wsp.rest.resource.ResourceData;
import com.sybase.esp.wsp.rest.resource.common.RestWSPUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.cli.MissingArgumentException;

public class ProjectsFormatter implements IFormatter
{

    @Override
    public ResourceData format(HttpServletRequest request) throws IOException,
        JsonParseException, MissingArgumentException
    {
        ProjectsResourceData resourceData = new ProjectsResourceData();
        JsonElement jsonElement = RestWSPUtils.getJsonElementFromRequest(request);

        ConnectionDetails connectionDetails = RestWSPUtils.getConnectionDetailsFromUri(
            "projects", request, jsonElement);
        resourceData.setConnectionDetails(connectionDetails);

        JsonElement contentElement = RestWSPUtils.getContentElement(jsonElement);

        // The project name from the URL is required; it is checked only after the connection
        // details are already set on the result.
        String name = connectionDetails.getResourceName();
        if (name == null)
        {
            throw new MissingArgumentException("Missing project name in URL");
        }

        boolean hasCcl = false;

        // getAsJsonObject throws IllegalStateException if the content element is not a JSON
        // object.
        JsonElement ccxContent = contentElement.getAsJsonObject().get(
            "ccxContent");
        if (ccxContent != null)
        {
            hasCcl = true;
            resourceData.setCcxContent(ccxContent.getAsString());
        }

        JsonElement cclContent = contentElement.getAsJsonObject().get(
            "cclContent");
        if (cclContent != null)
        {
            if (hasCcl)
            {
                // A body holding both ccxContent and cclContent is rejected here, even though the
                // CCX text was already stored.
                throw new JsonParseException("Request cannot contain both CCL and CCX content");
            }
            hasCcl = true;
            // The main file is keyed by the project name, so project "p1" stores its text under
            // "p1.ccl".
            resourceData.setFileContent(name + ".ccl", cclContent.getAsString());

            JsonElement additionalFiles = contentElement.getAsJsonObject().get(
                "additionalCclContent");

            if (null != additionalFiles)
            {
                for (Map.Entry<String, JsonElement> entry : additionalFiles.getAsJsonObject().entrySet())
                {
                    // Each key becomes a file name; a key equal to the main file's name, such as
                    // "p1.ccl", replaces the main content, because put overwrites.
                    resourceData.setFileContent(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }

        if (!hasCcl)
        {
            // Reached when neither ccxContent nor cclContent was given.
            throw new JsonParseException("Missing element in request body: "
                + "content");
        }

        JsonElement ccrContent = contentElement.getAsJsonObject().get(
            "ccrContent");
        if (null != ccrContent)
        {
            resourceData.setCcrContent(ccrContent.getAsString());
        }

        return resourceData;
    }

    @Override
    public ProjectsResourceData format(String jsondata)
        throws IOException, JsonParseException, MissingArgumentException
    {
        return null;
    }

}
