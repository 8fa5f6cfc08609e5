/*
 * Reports a wrong mix of authentication options as a commons-cli MissingOptionException; the
 * two-argument constructor records the auth type and missing option names, and getLocalizedMessage
 * builds the full text from them.
 */
package com.sybase.esp.cluster.admin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.MissingOptionException;

/**
 * Create meaningful error message when wrong option combinations of authentication are provided.
 */
public class AuthenticationOptionException extends MissingOptionException {

	private static final long serialVersionUID = 1L;
	
	String m_authType;
	List<String> m_missingOption = new ArrayList<String>();
	
	public AuthenticationOptionException(List list) {
		super(list);
	}

	public AuthenticationOptionException(String authType, List<String> optionList) {
		// The stored message is empty, so getMessage returns ""; the real text comes only from
		// getLocalizedMessage, which Throwable.toString also calls.
		super("");
		m_authType = authType;
		m_missingOption.addAll(optionList);
	}
	
	public String getLocalizedMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("Credentials error. Using authentication type '");
		sb.append(m_authType).append("'\n");
		// For auth "rsa" and missing [keystore] this adds "Missing option(s) : keystore "; an
		// empty list skips this line, but the usage hint still follows.
		if (m_missingOption.size() > 0) {
			sb.append("Missing option(s) : ");
			for (String opt: m_missingOption) sb.append(opt).append(" ");
			sb.append("\n");
		}
		sb.append("Need one of\n");
		sb.append("\t--auth=user-password --username=user --password=pass (default)\n");
		sb.append("\t--auth=rsa --key-alias=alias --keystore=store --storepass=pass [--keypass=pass]\n");
		sb.append("\t--auth=krb --username=user --krb-kdc=kdc --krb-realm=realm --krb-service=service [--krb-cache=cache]");
		
		return sb.toString();
	}
}
