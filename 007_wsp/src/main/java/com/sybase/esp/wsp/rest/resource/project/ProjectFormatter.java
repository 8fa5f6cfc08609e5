/*
 * Turns an HTTP request for the project resource into a ProjectResourceData. It reads the JSON
 * body, takes connection details from the URI and checks the action. For actions that carry
 * project files, it copies either the CCX content or the CCL content, plus optional CCR content,
 * into the result. Start, stop, remove and stopAndRemove return right after the connection details
 * are set, without reading the content element. Errors are raised as JsonParseException or
 * MissingArgumentException.
 */
package com.sybase.esp.wsp.rest.resource.project;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.sybase.esp.wsp.rest.resource.ConnectionDetails;
import com.sybase.esp.wsp.rest.resource.IFormatter;
import com.sybase.esp.wsp.rest.resource.ResourceData;
import com.sybase.esp.wsp.rest.resource.common.Constants;
import com.sybase.esp.wsp.rest.resource.common.RestWSPUtils;
import com.sybase.esp.wsp.rest.resource.common.ServerConnection.ProjectAction;
import com.sybase.esp.wsp.socket.rest.ProjectsResourceData;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.cli.MissingArgumentException;

public class ProjectFormatter implements IFormatter {

	@Override
	public ResourceData format(HttpServletRequest request) throws IOException, JsonParseException, MissingArgumentException 
	{
		ProjectResourceData pd = new ProjectResourceData();
		
		JsonElement content = RestWSPUtils.getJsonElementFromRequest(request);
		ConnectionDetails details = RestWSPUtils.getConnectionDetailsFromUri("project", request, content);
		pd.setConnectionDetails(details);
		
		String action = details.getAction();
			
		// Any action other than these eight names is rejected before valueOf is used on it below.
		if (!action.equals(ProjectAction.deploy.toString()) &&
			!action.equals(ProjectAction.start.toString())  &&
			!action.equals(ProjectAction.stop.toString())   &&
			!action.equals(ProjectAction.update.toString()) &&
			!action.equals(ProjectAction.remove.toString()) &&
			!action.equals(ProjectAction.stopAndRemove.toString()) &&
			!action.equals(ProjectAction.deployAndStart.toString()) &&
			!action.equals(ProjectAction.check.toString())
		   )
				throw new JsonParseException("Illegal action for resource: "+Constants.PROJECT);
		
		// These four actions need only the URI's connection details, so no content element is read
		// for them.
		if (ProjectAction.valueOf(action) == ProjectAction.start || ProjectAction.valueOf(action) == ProjectAction.stop
				             || ProjectAction.valueOf(action) == ProjectAction.remove  || ProjectAction.valueOf(action) == ProjectAction.stopAndRemove)
			return pd;
		
		JsonElement contentDetails = RestWSPUtils.getContentElement(content);
		 //pull out the content elements from the request
		String projectName = details.getResourceName();
		if (projectName == null) {
			throw new MissingArgumentException("Missing project name in URL");
		}
		boolean isContentFound = false;
		
		// ccxContent and cclContent are exclusive; isContentFound records that one was seen so
		// that a second can be refused.
		JsonElement ccxContentElement = null;
		//check if CCX content submitted
		if ((ccxContentElement = contentDetails.getAsJsonObject().get("ccxContent")) != null) {
			isContentFound = true;
			pd.setCcxContent(ccxContentElement.getAsString());
		}
		JsonElement cclContentElement = null;
		//check if cclContent is present
		if ((cclContentElement = contentDetails.getAsJsonObject().get("cclContent")) != null) {
			if (isContentFound) {
				throw new JsonParseException("Request cannot contain both CCL and CCX content");
			}
			isContentFound = true;
			String cclContent = cclContentElement.getAsString();
			// The project name also names the main CCL file, so project p1 stores its CCL under
			// the key p1.ccl.
			pd.setFileContent(projectName+".ccl", cclContent);			
			// now get the additional content
			JsonElement additionalContent = contentDetails.getAsJsonObject().get("additionalCclContent");
			// Each additionalCclContent entry maps a file name to its text and goes into the same
			// map, so a key equal to the main file name replaces the main CCL.
			if (null != additionalContent) {
				Set<Map.Entry<String, JsonElement>> additionalContentMap = additionalContent.getAsJsonObject().entrySet();
				for (Map.Entry<String, JsonElement> e: additionalContentMap) {
					pd.setFileContent(e.getKey(), e.getValue().getAsString());
				}
			}
		} if (!isContentFound) {
			// Reached when neither ccxContent nor cclContent is present.
			throw new JsonParseException("Missing element in request body: content");
		}
		
		JsonElement ccrContentElement = contentDetails.getAsJsonObject().get("ccrContent");

		// CCR content is optional and is only read once the content check has passed.
		if (null != ccrContentElement) {
			pd.setCcrContent(ccrContentElement.getAsString());
		}
		
		return pd;
		
	}

	@Override
	public ProjectsResourceData format(String contentString)
			throws IOException, JsonParseException, MissingArgumentException {
		// Returns null for any input.
		return null;
	}

}
