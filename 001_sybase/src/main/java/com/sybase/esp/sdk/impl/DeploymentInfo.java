/*
 * Groups a deployment's project path, status, host, port and pid.
 */
package com.sybase.esp.sdk.impl;

class DeploymentInfo {
	String projectpath;
	String status;
	String host;
	int port;
	int pid;
}
