/*
 * Handles HTTP GET calls to the web socket REST API. It finds the resource that matches the
 * request URI, decodes any Basic credentials from the Authorization header, and returns the
 * resource's processGet result. The constructor runs init and only prints a failure, so a failed
 * init does not stop the object from being created.
 */
package com.sybase.esp.wsp.socket.rest;

import com.sybase.esp.wsp.rest.RestRequestProcessor;
import com.sybase.esp.wsp.rest.RestWSProviderProcessor;
import com.sybase.esp.wsp.rest.resource.IResource;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

public class WebSocketRestAPIGetProcessor  extends RestWSProviderProcessor implements RestRequestProcessor  {

	public WebSocketRestAPIGetProcessor() {
		try {
			init();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public String process(String msg) throws Exception {
		// The string-message form is not used for GET and returns null.
		return null;
	}
	
	@Override
	public String process(HttpServletRequest request) throws Exception {
        String uriStr = request.getRequestURI();
        IResource resource = getResource(uriStr.toString());
        String connectionDetailsStr = null;
		String auth = request.getHeader("Authorization");
		// "Basic " is six characters long, and what follows it is Base64. If the header is
		// missing, has another scheme or holds invalid Base64, connectionDetailsStr stays null and
		// is passed on as null.
		if (auth != null && auth.startsWith("Basic ")) {
			String base64str = auth.substring(6);
			try {
				connectionDetailsStr = new String(DatatypeConverter.parseBase64Binary(base64str));
			}
			catch (IllegalArgumentException e) {
				// intentionally left blank
			}
		}
        String ret = resource.processGet(uriStr, connectionHandler, connectionDetailsStr);
		return ret;
	}
}
