/*
 * Turns a REST URI into name/value pairs, starting at the first "workspaces" segment.
 */
package com.sybase.esp.wsp.socket.rest;

import com.google.gson.JsonParseException;
import com.sybase.esp.wsp.rest.resource.IFormatter;
import com.sybase.esp.wsp.rest.resource.ResourceData;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.cli.MissingArgumentException;

public class WorkspacesFormatter implements IFormatter {

	@Override
	public ResourceData format(HttpServletRequest req) throws IOException, JsonParseException, MissingArgumentException {
		// The request form returns null.
		return null;
	}
	
	@Override
	public WorkspacesResourceData format(String uri) throws IOException, JsonParseException, MissingArgumentException {
		WorkspacesResourceData ret = new WorkspacesResourceData();
		// Example: "/api/workspaces/ws1/projects" splits into [workspaces, ws1, projects], which
		// gives put("workspaces","ws1") and then set("projects") for the unpaired last segment. A
		// URI without "workspaces" makes indexOf return -1, and substring throws.
		String[] parts = uri.substring(uri.indexOf("workspaces")).split("/");
		int index = 0;
		while (index < parts.length) {
			if (index == (parts.length - 1)) {
				ret.set(parts[index]);
				index++;
			}else {
				// Java evaluates arguments left to right, so the first increment yields the key
				// and the second yields the value.
				ret.put(parts[index++], parts[index++]);
			}
		}
		return ret;  
	}
}
