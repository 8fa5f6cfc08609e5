/*
 * Fixed XML-RPC client and stream settings: the JVM default time zone, UTF-8, extensions and
 * exceptions enabled, and no gzip.
 */
package com.sybase.esp.cluster.websocket;

import java.util.TimeZone;

import org.apache.xmlrpc.client.XmlRpcClientConfig;
import org.apache.xmlrpc.common.XmlRpcStreamRequestConfig;

public class WebSocketXmlRpcConfig implements XmlRpcStreamRequestConfig, XmlRpcClientConfig {

	public TimeZone getTimeZone() {
		// Read on each call, so later changes to the JVM default time zone apply.
		return TimeZone.getDefault();
	}

	public boolean isEnabledForExtensions() {
		return true;
	}

	public String getEncoding() {
		return "UTF-8";
	}

	public boolean isEnabledForExceptions() {
		return true;
	}

	public boolean isGzipCompressing() {
		return false;
	}

	public boolean isGzipRequesting() {
		return false;
	}

}
