package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.i18n.Message;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Handler for the Administration service.
 */
public class AdminServiceHandler implements AdminService {

	/**
	 * Exposes AdminService over RPC, tagging each call with the caller's address before delegating
	 * to the node.
	 */
	private static Logger LOGGER = Logger.getLogger(AdminServiceHandler.class);

	protected RpcService m_service;
	
	/**
	 * Helper to set the session token on an incoming parameter object.
	 * @param params
	 */
	private void setSessionToken(Map<String, Object> params) {
		// A null parameter map is passed through untouched and gets no token.
		if(params != null) {
			// Session tokens are all IP addresses.
			params.put("session-token", m_service.getClientIpAddress());
		}
	}
	
	/**
	 * @see AdminService#stopNode(Map)
	 */
	@Override
	public Map<String, Object> stopNode(Map<String, Object> arg) {
		// Any exception, including a null map rejected downstream, becomes an RPC failure result
		// instead of propagating.
		try {
			setSessionToken(arg);
			return m_service.m_node.adminStopNode(arg);
		} catch(Exception e) {
			return handleException("Admin.stopNode", e);
		}
	}

	/**
	 * Converts an exception to a remote invocation error.
	 * Log the exception.
	 * 
	 * Params:
	 * 		method  String   Method name used for parameter
	 * 		ex      Exception
	 */	
	public Map<String, Object> handleException(String method, Exception ex) {
		// Logged at debug only; the caller receives the failure map built from the same exception.
		Message._700223.debug(LOGGER, ex, method);
		return Utils.rpcFailure(Message._705031, ex, method);
	}
}
