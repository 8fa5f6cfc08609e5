/*
 * Checked exception for a failed authentication that keeps the map returned by the handler, so the
 * caller can read it through getRetMap.
 */
package com.sybase.esp.cluster.impl;

import java.util.Map;

/**
 * Exception thrown when a authentication fails
 */
public class RpcAuthException extends Exception {
	private static final long serialVersionUID = 1L;
	Map<String, Object> m_retMap; // Return map passed back from handler

	public RpcAuthException(Map<String, Object> retMap) {
		// Default message used when no message is given.
		super("Security exception");
		m_retMap = retMap;
	}
	
	public RpcAuthException(String message, Map<String, Object> retMap) {
		super(message);
		m_retMap = retMap;
	}
	
	public RpcAuthException(String message, Map<String, Object> retMap, Throwable cause) {
		super(message, cause);
		m_retMap = retMap;
	}
	
	public Map<String, Object> getRetMap() {
		return m_retMap;
	}
}
