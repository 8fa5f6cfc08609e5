/*
 * Shared log4j loggers under one dotted base name. In the log4j hierarchy, settings on BASE_PATH
 * reach all four loggers, and settings on the security or rpc path reach its pair. For example,
 * the security audit logger is named "com.sybase.esp.cluster.loggers.security.Audit".
 */
package com.sybase.esp.cluster.impl;

import org.apache.log4j.Logger;

/**
 * Loggers for this package.
 */

public final class Loggers
{
    public static final String BASE_PATH = "com.sybase.esp.cluster.loggers";
    public static final String SECURITY_PATH = BASE_PATH + ".security";
    public static final String RPC_PATH = BASE_PATH + ".rpc";

    //
    // Security logging.
    //

    public static final Logger SECURITY_LOGGER = Logger.getLogger(SECURITY_PATH + ".Logger");
    public static final Logger SECURITY_AUDIT_LOGGER = Logger.getLogger(SECURITY_PATH + ".Audit");

    //
    // Transport and RPC.
    //

    public static final Logger RPC_LOGGER = Logger.getLogger(RPC_PATH + ".Logger");
    public static final Logger RPC_TRACE_LOGGER = Logger.getLogger(RPC_PATH + ".Trace");
}
