/*
 * Handles HTTP HEAD calls. It resolves the resource from the request URI and passes it the URI,
 * the shared connection handler and the credentials read from the HTTP header. An init failure in
 * the constructor is only printed.
 */
package com.sybase.esp.wsp.socket.rest;

import com.sybase.esp.wsp.rest.RestRequestProcessor;
import com.sybase.esp.wsp.rest.RestWSProviderProcessor;
import com.sybase.esp.wsp.rest.resource.common.RestWSPUtils;

import javax.servlet.http.HttpServletRequest;

public class WebSocketRestAPIHeadProcessor extends RestWSProviderProcessor implements RestRequestProcessor {

	public WebSocketRestAPIHeadProcessor() {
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
        return getResource(uriStr.toString()).processHead(uriStr, connectionHandler, RestWSPUtils.getCredentialsFromHTTPHeader(request));
	}
}
