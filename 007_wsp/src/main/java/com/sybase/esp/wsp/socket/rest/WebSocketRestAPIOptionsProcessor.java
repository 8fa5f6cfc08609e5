/*
 * Handles HTTP OPTIONS calls by resolving the resource for the request URI and returning its
 * processOptions answer. No credentials are read. An init failure in the constructor is only
 * printed.
 */
package com.sybase.esp.wsp.socket.rest;

import com.sybase.esp.wsp.rest.RestRequestProcessor;
import com.sybase.esp.wsp.rest.RestWSProviderProcessor;

import javax.servlet.http.HttpServletRequest;

public class WebSocketRestAPIOptionsProcessor extends RestWSProviderProcessor implements RestRequestProcessor {

	public WebSocketRestAPIOptionsProcessor() {
        try {
			init();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String process(String msg) throws Exception {
		// The string-message form returns null.
		return null;
	}
	
	@Override
	public String process(HttpServletRequest request) throws Exception {
        String uriStr = request.getRequestURI();
        return getResource(uriStr.toString()).processOptions(uriStr, connectionHandler);
	}
}
