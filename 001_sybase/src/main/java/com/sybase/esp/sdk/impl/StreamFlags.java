/*
 * Each constant other than NULLFLAG is a distinct power of two, so constants combine as bit flags.
 */
package com.sybase.esp.sdk.impl;

public enum StreamFlags {
	NULLFLAG (0),
	SHINE	(1),
	DELETE_BLOCK (2),
	NOACK	(4),
	CHAINED (8),
	BIGENDIAN (16),
	INTRANS	(32),
	GUARANTEED	(64);
	
	int m_flag;
	public final int flag() {
		return this.m_flag;
	}
	private StreamFlags(int flag) {
		this.m_flag = flag;
	}
	
}
