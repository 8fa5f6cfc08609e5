/*
 * Holds the URI pairs that WorkspacesFormatter parses; all behaviour comes from ResourceData.
 */
package com.sybase.esp.wsp.socket.rest;

import com.sybase.esp.wsp.rest.resource.ResourceData;

public class WorkspacesResourceData extends  ResourceData { 
	public WorkspacesResourceData() {
		super();
	}
}
