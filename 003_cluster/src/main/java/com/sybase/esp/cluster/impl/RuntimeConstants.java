package com.sybase.esp.cluster.impl;

/**
 * Shared runtime constants.
 * 
 * 
 */
public abstract class RuntimeConstants
{
  // Shared names

  /**
   * Application name member.
   */
  public static final String s_applicationName = "application-name";

  /**
   * Application ID member.
   */
  public static final String s_applicationId = "application-id";

  /**
   * Application session ID member.
   */
  public static final String s_applicationSessionId = "application-session-id";

  /**
   * Instance index member.
   */
  public static final String s_instanceIndex = "instance-index";

  /**
   * Workspace name member.
   */
  public static final String s_workspaceName = "workspace-name";

  /**
   * Request ID member.
   */
  public static final String s_requestId = "request-id";

  /**
   * Service type member.
   */
  public static final String s_serviceType = "service-type";

  /**
   * Service method member.
   */
  public static final String s_serviceMethod = "service-method";

  /**
   * Service args member.
   */
  public static final String s_serviceArgs = "service-args";

  /**
   * Service ID member.
   */
  public static final String s_serviceId = "service-id";

  /**
   * Strings for no affinity.
   */
  public static final String s_affinityNone = "none";

  /**
   * Strings for weak affinity.
   */
  public static final String s_affinityWeak = "weak";

  /**
   * Strings for strong affinity.
   */
  public static final String s_affinityStrong = "strong";
  
  /**
   * Strings for controller affinity.
   */
  public static final String s_affinityController= "controller";

  /**
   * Strings for application start requests.
   */
  public static final String s_applicationStart = "start";

  /**
   * Application starting status.
   */
  public static final String s_applicationStarting = "starting";

  /**
   * Application started status.
   */
  public static final String s_applicationStarted = "started";

  /**
   * Application started and running status.
   */
  public static final String s_applicationStartedRunning = "started-running";

  /**
   * Application stopping status.
   */
  public static final String s_applicationStopping = "stopping";

  /**
   * Application stopped status.
   */
  public static final String s_applicationStopped = "stopped";

  /**
   * Application stopped-failed status.
   */
  public static final String s_applicationStoppedFailed = "stopped-failed";

  /**
   * Application stopped-failed-start status.
   */
  public static final String s_applicationStoppedFailedStart = "stopped-failed-start";

  /**
   * Session token member.
   */
  public static final String s_sessionToken = "session-token";

}
