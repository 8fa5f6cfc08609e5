/*
 * Holds the shared constants of the error framework: resource bundle names, key suffixes, severity
 * levels with their label keys, and the framework's own error keys. ErrorUtility and ModuleErrors
 * implement this interface so they can use the names directly.
 */
package com.sybase.esp.system.errors;

public interface ErrorConsts {

    //
    //     Static constants
    //
    static final String ESP_I18N_ERRORS_RESOURCE_BUNDLE_NAME = "esp-errors";
    /**
     * A module's bundle name is prefix + module + suffix; module "core" gives "esp-core-errors".
     */
    static final String ESP_MODULE_I18N_RESOURCE_BUNDLE_PREFIX = "esp-";
    static final String ESP_MODULE_I18N_RESOURCE_BUNDLE_SUFFIX = "-errors";

    /**
     * An error's text is looked up under key + suffix, for example ERR_NOT_INITIALIZED + "_MSG".
     */
    static final String ERROR_MSG_KEY_SUFFIX = "_MSG";
    static final String ERROR_DESC_KEY_SUFFIX = "_DESC";

    /**
     * getErrorCode parses this many leading characters as an integer; "100002-2_NOT_INITIALIZED"
     * gives 100002.
     */
    static final int ERROR_CODE_LENGTH = 6;

    //
    //   Severity values
    //
    static final int ERR_EMERG = 0;
    public static final int ERR_ALERT = 1;
    static final int ERR_CRIT = 2;
    public static final int ERR_ERROR = 3;
    static final int ERR_WARNING = 4;
    static final int ERR_NOTICE = 5;
    static final int ERR_INFO = 6;
    static final int ERR_DEBUG = 7;

    /**
     * getSeverityCode rejects a severity digit outside this range.
     */
    public static final int ERR_MIN = 0;
    public static final int ERR_MAX = 7;

    public static final int ERR_UNKNOWN = -1;

    //
    //   Severity labels
    //
    static final String ERR_EMERG_KEY = "ERROR_SEVERITY_EMERG";
    static final String ERR_ALERT_KEY = "ERROR_SEVERITY_ALERT";
    static final String ERR_CRIT_KEY = "ERROR_SEVERITY_CRITICAL";
    static final String ERR_ERROR_KEY = "ERROR_SEVERITY_ERROR";
    static final String ERR_WARNING_KEY = "ERROR_SEVERITY_WARN";
    static final String ERR_NOTICE_KEY = "ERROR_SEVERITY_NOTICE";
    static final String ERR_INFO_KEY = "ERROR_SEVERITY_INFO";
    static final String ERR_DEBUG_KEY = "ERROR_SEVERITY_DEBUG";

    //
    //   Error Framework Errors
    //
    public static final String ERR_ERROR_FRAMEWORK_UNKNOWN_ERROR = "100001-2_ERROR_FRAMEWORK_UNKNOWN_ERROR";
    /**
     * Keys follow the form six-digit code, '-', severity digit, '_', name; here the severity is 2,
     * ERR_CRIT.
     */
    public static final String ERR_NOT_INITIALIZED = "100002-2_NOT_INITIALIZED";
    public static final String ERR_ALREADY_INITIALIZED = "100003-3_ALREADY_INITIALIZED";

    /**
     * ErrorUtility also passes these keys as logging formats and appends "_MSG" to them.
     */
    public static final String ERR_UNABLE_TO_INITIALIZE_ERROR_FRAMEWORK = "100004-2_UNABLE_TO_INITIALIZE_ERROR_FRAMEWORK";
    public static final String ERR_UNABLE_TO_LOAD_MODULE_BUNDLE = "100005-2_UNABLE_TO_LOAD_MODULE_BUNDLE";
    public static final String ERR_UNABLE_TO_LOAD_SEVERITY_NAMES = "100006-2_UNABLE_TO_LOAD_SEVERITY_NAMES";
    public static final String ERR_UNABLE_TO_RETRIEVE_ERROR_MSG = "100007-3_UNABLE_TO_RETRIEVE_ERROR_MSG";
    public static final String ERR_UNABLE_TO_RETRIEVE_ERROR_DESC = "100008-3_UNABLE_TO_RETRIEVE_ERROR_DESC";

}// public interface ErrorConsts
