package com.sybase.esp.wsp;

public class WSPConstants {
	/**
	 * Taken from the running JVM, so it differs between platforms.
	 */
	public static final String NEWLINE = System.getProperty("line.separator");
	public static final String QUOTE = "'";
	public static final String SUB = "26";// the SUB character in ANSI is '26'
	public static final long INVALID_AUTH_DELAY = 1000;
}
