package com.sybase.esp.wsp.rest;

import javax.servlet.http.HttpServletRequest;

/**
 * Produces the body text written back for a REST request; a null result writes no body.
 */
public interface RestRequestProcessor {
	
	/**
	 * Process a request given by its URI
	 * 
	 * @param URI
	 * 
	 * @return
	 *            result string
	 * @throws Exception
	 */
	public String process(String URI) throws Exception;

	/**
	 * Process a servlet request
	 * 
	 * @param request
	 * @return
	 *            result string
	 * @throws Exception
	 * 
	 */
	public String process(HttpServletRequest request) throws Exception;
}
