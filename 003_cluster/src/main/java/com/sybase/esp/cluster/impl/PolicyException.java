/*
 * Checked exception for policy operations that can carry a numeric code from a Message alongside
 * its text.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.i18n.Message;

public class PolicyException extends java.lang.Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1, with hasCode false, unless built from a Message, so check hasCode before using
	 * getCode.
	 */
	private int m_code = -1;
	private boolean m_hasCode = false;

	public PolicyException(String message) {
		super(message);
	}

	public PolicyException(String message, Throwable cause) {
		super(message, cause);
	}

	public PolicyException(Throwable cause) {
		super(cause);
	}
	
	public PolicyException(Message m, String... args) {
		// The text comes from formatting the Message with args, and its code is recorded.
		super(m.getMessage(args));
		m_code = m.getCode();
		m_hasCode = true;
	}
	
	public PolicyException(Message m, Throwable cause, String... args) {
		super(m.getMessage(args), cause);
		m_code = m.getCode();
		m_hasCode = true;
	}
	
	public boolean hasCode() {
		return m_hasCode;
	}
	
	public int getCode() {
		return m_code;
	}
}
