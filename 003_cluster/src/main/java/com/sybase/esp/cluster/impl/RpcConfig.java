/*
 * Works out the HTTP endpoints of the RPC server: a main URL and an admin URL, both with the path
 * /xmlrpc. Either of two configure methods fills them, one from an XML server element and one from
 * a Config model for a named node. Each returns false after logging a fatal message on failure.
 * When no host is given, local host names are gathered into m_hosts, and the admin list reuses
 * them when no admin host is given. An admin port of zero is replaced by a free port chosen by the
 * OS.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.MacroService;
import com.sybase.esp.cluster.config.Config;
import com.sybase.esp.cluster.i18n.Message;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gather configuration info about the RPC server, printing out error messages on failure
 */
public class RpcConfig {
	private static Logger LOGGER = Logger.getLogger(RpcConfig.class);

	protected URL m_url; // URL for primary slave HTTP port
	protected List<String> m_hosts = new LinkedList<String>(); 
	protected URL m_adminUrl; // URL for admin HTTP port
	protected List<String> m_adminHosts = new LinkedList<String>();

	/**
	 * Parse the XML configuration for the server endpoint
	 */
	protected boolean configure(Element serverEl, MacroService macroSvc,
			CipherService cipherSvc) {
		// Used when no Port element appears.
		int port = 18080; // Default port
		int adminPort = 0;
		String host = null; 
		URL url;
		String scheme = "http"; // Default to unsecure socket
		Element el;
		String adminScheme = null;
		String adminHost = null;
		boolean adminSsl = false;
		
		NodeList nl = serverEl.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			// Only element children count, so text and comment nodes are skipped. Tag names match
			// case-insensitively, and a later duplicate tag overwrites an earlier one.
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				el = (Element) nl.item(i);

				if (el.getTagName().equalsIgnoreCase("Port")) {
					// The ssl attribute defaults to false, so a Port without it gives http.
					if (Utils.isTrue(Utils.trim(el.getAttribute("ssl")), false))
						scheme = "https";
					else
						scheme = "http";
					Message._700033.info(LOGGER, scheme);
					
					String s = el.getTextContent().trim();
					try {
						port = Integer.parseInt(s);
						Message._700034.info(LOGGER, Integer.toString(port));
					} catch (NumberFormatException ex) {
						Message._700035.fatal(LOGGER, s);
						return false;
					}
				} else if (el.getTagName().equalsIgnoreCase("Host")) {
					host = el.getTextContent().trim();
					// Macro expansion is on unless expand is set to false.
					if (Utils.isTrue(Utils.trim(el.getAttribute("expand")), true))
						host = macroSvc.expand(host);
				} else if (el.getTagName().equalsIgnoreCase("AdminPort")) {
					adminSsl = Utils.isTrue(Utils.trim(el
							.getAttribute("ssl")), false);
					if (adminSsl)
						adminScheme = "https";
					else
						adminScheme = "http";
					Message._700244.info(LOGGER, adminScheme);
					
					String s = el.getTextContent().trim();
					try {
						adminPort = Integer.parseInt(s);
						Message._700245.info(LOGGER, Integer.toString(adminPort));
					} catch (NumberFormatException ex) {
						Message._700246.fatal(LOGGER, s);
						return false;
					}
				} else if (el.getTagName().equalsIgnoreCase("AdminHost")) {
					adminHost = el.getTextContent().trim();
					if (Utils.isTrue(Utils.trim(el.getAttribute("expand")), true))
						adminHost = macroSvc.expand(adminHost);
				}
			}
		}
		
		try {
			// With no Host element, the canonical local name becomes the URL host. m_hosts
			// collects the loopback name, the local name and the canonical name, skipping
			// case-insensitive repeats, so it holds one to three entries.
			if (host == null) {
				// Local host
				InetAddress localHost = InetAddress.getLocalHost();
				InetAddress loopbackAddress = InetAddress.getLoopbackAddress();
				host = localHost.getCanonicalHostName();
				// One of these is usually right :-)
				m_hosts.add(loopbackAddress.getHostName());
				if (!loopbackAddress.getHostName().equalsIgnoreCase(localHost.getHostName()))
					m_hosts.add(localHost.getHostName());
				if (!localHost.getHostName().equalsIgnoreCase(host))
					m_hosts.add(host);
			}
			// The admin host list is filled only from m_hosts, which stays empty when a Host
			// element was given.
			if (adminHost == null) {
				m_adminHosts.addAll(m_hosts);
				adminHost = host;
			}
		} catch (UnknownHostException ex) {
			Message._700036.fatal(LOGGER, ex);
			return false;
		}
		
		try {
			// A free port is found by binding an ephemeral socket and closing it, so the port is
			// free at that moment but not reserved. The admin scheme then follows the main scheme.
			if (adminPort == 0) {
				// Pick an OS assigned port value
				ServerSocket ss = new ServerSocket(0);
				adminPort = ss.getLocalPort();
				ss.close();
				adminScheme = scheme;
			}

			// Create URL with "host" connection info in it
			// URL for slave port
			url = new URL(scheme, host, port,"/xmlrpc");
			m_url = url;
			
			// URL for admin port
			url = new URL(adminScheme, adminHost, adminPort, "/xmlrpc");
			m_adminUrl = url;
			
			return true;
		} catch (Exception ex) {
			// Covers socket failures and malformed URLs alike.
			Message._700037.fatal(LOGGER, ex);
		}
		
		return false;
	}
	
	/**
	 * Unlike the XML form, a single ssl flag from the global rpc settings sets the scheme for both
	 * URLs. A port that is not a number throws NumberFormatException here rather than returning
	 * false.
	 */
	public boolean configure(Config config, NodeConfig node) {
		String scheme;
		Config.Node myNode = config.getNode(node.m_name);
		String h;
		int port = 0;
		String adminHost = null;
		int adminPort = 0;
		
		scheme = "http"; // Default to unsecure socket
		if (config.getRpc().getSsl())
			scheme = "https";
			
		h = node.getValueAsString(myNode.getRpc().getHost());
		port = Integer.parseInt(node.getValueAsString(myNode.getRpc().getPort()));
		adminHost = node.getValueAsString(myNode.getRpc().getAdminHost());
		// With no admin port on the node, it stays zero and the OS picks it below.
		if (myNode.getRpc().getAdminPort() != null)		
			adminPort = Integer.parseInt(node.getValueAsString(myNode.getRpc().getAdminPort()));
		
		try {
			// Same host discovery as the XML form.
			if (h == null) {
				// Local host
				InetAddress localHost = InetAddress.getLocalHost();
				InetAddress loopbackAddress = InetAddress.getLoopbackAddress();
				h = localHost.getCanonicalHostName();
				// One of these is usually right :-)
				m_hosts.add(loopbackAddress.getHostName());
				if (!loopbackAddress.getHostName().equalsIgnoreCase(localHost.getHostName()))
					m_hosts.add(localHost.getHostName());
				if (!localHost.getHostName().equalsIgnoreCase(h))
					m_hosts.add(h);
			}
			if (adminHost == null) {
				m_adminHosts.addAll(m_hosts);
				adminHost = h;
			}
		} catch (UnknownHostException ex) {
			Message._700420.fatal(LOGGER, ex);
			return false;
		}
		
		try {
			if (adminPort == 0) {
				// Pick an OS assigned port value
				ServerSocket ss = new ServerSocket(0);
				adminPort = ss.getLocalPort();
				ss.close();
			}

			// Create URL with "host" connection info in it
			// URL for slave port
			m_url = new URL(scheme, h, port,"/xmlrpc");
			
			// URL for admin port
			m_adminUrl = new URL(scheme, adminHost, adminPort, "/xmlrpc");
			
			return true;
		} catch (Exception ex) {
			Message._700421.fatal(LOGGER, ex);
		}
		
		return false;
	}

}
