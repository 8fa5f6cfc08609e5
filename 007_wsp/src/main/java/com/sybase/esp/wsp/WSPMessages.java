/*
 * Holds the fixed console and error texts of the web service provider as string constants.
 * WSPDeploy uses several of them. START_DEPLOY opens a deployment, and CLEAN_UP_EXISTING follows
 * removal of an old service folder. DEPLOY_IS_SUCCESSFUL is followed directly by the WSDL URL.
 * MISSING_OPTION is printed before usage, and NEED_SERVER_URI is the message for a -uri that is
 * not a server URI.
 */
package com.sybase.esp.wsp;

public class WSPMessages {

	public static final String STARTING_WSP_SOAP_AND_REST = "Starting the ESP Web Service Provider and configuring the SOAP server and REST server...";
	public static final String WSP_STARTED = "ESP Web Service Provider server has been started";
	public static final String WSP_STOPPED = "ESP Web Service Provider server has been stopped";
	/**
	 * Texts ending in a colon and a space expect their value to be appended directly.
	 */
	public static final String SET_SOAP_PROTOCOL_AND_PORT = "Set the SOAP connector protocol and port: ";
	public static final String SET_REST_PROTOCOL_AND_PORT = "Set the REST connector protocol and port: ";
	public static final String STARTING_WEB_SOCKET = "Starting the ESP Web Service Provider and configuring the Web Socket server...";
	public static final String SET_WSS_PORT = "Set the WebSocket connector port: ";
	public static final String START_DEPLOY = "Start deploying web service. Please be patient...";
	public static final String CLEAN_UP_EXISTING = "Clean up the existing service.";
	/**
	 * The leading and embedded newlines set the success text apart from earlier output, and the
	 * URL follows the final space.
	 */
	public static final String DEPLOY_IS_SUCCESSFUL = "\nWeb Service is deployed successfully. \n\nWSDL Url is: ";
	public static final String MISSING_OPTION = "!-- Missing required option";
	public static final String CONVERT_RECORD = "Converting record for stream: ";
	public static final String NOT_FOR_PUBLISH = "is not configured for publish.";
	public static final String WSP_CONFIG_PARSE_EXCEPTION = "ConfigurationException occurred while parsing WSP configuration file: ";
	public static final String PASSWORD_DECRYPT_EXCEPTION = "Exception occurred while decrypting password: ";
	public static final String INVALID_DEFAULT_CLUSTER_CONFIG = "Warning: Default cluster configuration is not valid";
	public static final String WSP_CONFIG_NOT_ENABLED = "The ESP Web Service Provider feature is not enabled in the configuration";
	
	public static final String FAIL_GET_PROJECT = "WindowEventSubscriber: failed to get project";
	public static final String NEED_PROJECT_URI = "Need project uri";
	public static final String NEED_SERVER_URI = "Need server uri";
	public static final String ENTITY_NOT_FOUND = "Neither streamName nor sql is provided in subscription request.";
	public static final String CAUGHT_EXCEPTION_PUBLISH = "Caught exception formatting publishing record for ESP.";

	public static final String FIXED_DECIMAL_FORMAT = "The decimal data should be Decimal";
	/**
	 * The {0} and {1} markers follow java.text.MessageFormat pattern syntax, where a single quote
	 * starts quoted text, so any literal apostrophe added to these patterns must be doubled.
	 */
	public static final String NO_SUBSCRIPTION_TO_WINDOW = "Could not establish subscription to window {0} for sessionID {1}";
	public static final String MESSAGE_TYPE_IS_REQUIRED = "Message did not contain element: {0}. Cannot process messages without a valid messageType. Valid message types are: {1}";
	public static final String INVALID_MESSAGE_TYPE_TO_SERVER = "Invalid message type ( {0} ) is to send to server: {1}";
	public static final String NOT_VALID_JSON_MESSAGE = "Message is not a valid JSON message: {0}";
	public static final String INVALID_MESSAGE_TYPE = "Invalid MessageType received: {0}";
	public static final String ILLEGAL_ARGUMENT = "Illegale argument received.";
	public static final String NOT_CONFIGURED_FOR_SUBSCRIBE = "onSubscribe::The topicUri {0} is not configured for Subscribing.";
		
}
