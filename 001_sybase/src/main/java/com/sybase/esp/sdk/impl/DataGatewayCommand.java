package com.sybase.esp.sdk.impl;

/**
 * Gateway command codes.
 */
@Deprecated
public enum DataGatewayCommand {
	
	/**
	 * Send stream exit
	 */
	SEND_STREAM_EXIT   			(67),
	/**
	 * Sync base streams
	 */
	SYNC_BASE_STREAMS 			(68),
	/**
	 * Sdk initiated authentication
	 */
	AUTHENTICATE_CLIENT 		(69),
	/**
	 * Request SSL mode. 
	 */
	REQUEST_SSL_MODE			(70),
	/**
	 * GAPI authentication
	 */
	AUTHENTICATE_CLIENT_RSA		(71),
	/**
	 * GAPI authentication
	 */
	AUTHENTICATE_CLIENT_KERBV5	(72),
	

	/**
	 * Subscribe to stream
	 */
	SUBSCRIBE_TO_STREAM			(128),
	/**
	 * Subscribe heartbeat
	 */
	SUBSCRIBE_HEARTBEAT			(129),
	/**
	 * SQL subscription
	 */
	SUBSCRIBE_SQL				(130),
	/**
	 * Sets the connection name
	 */
	GWOP_SET_CONNECTION_NAME	(131),
	/**
	 * Stale Handle mode
	 */
	PUBLISH_HANDLE_STALE		(132),
	/**
	 * Publish heartbeat
	 */
	PUBLISH_HEARTBEAT			(133),
	/**
	 * Exit on drop
	 */
	EXIT_ON_DROP				(134),
	/**
	 * Exit when no heartbeat
	 */
	EXIT_NO_BEAT				(135),
	/**
	 * Subscription buffer maximum
	 */
	SUBSCRIBE_BUFFER_MAX	    (136),
	/**
	 * Subscription base drain timeout
	 */
	SUBSCRIBE_BASEDRAIN_TIMEOUT(137);
	
	/**
	 * The command tag
	 */
	short m_code;
	
	/**
	 * The code is narrowed to a short, so values must stay within 16 bits to survive the
	 * constructor cast.
	 */
	short code() {return m_code;}
	
	DataGatewayCommand(int code) {
		this.m_code = (short)code;
	}
}
