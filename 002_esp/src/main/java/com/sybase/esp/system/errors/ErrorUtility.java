package com.sybase.esp.system.errors;

import com.sybase.esp.system.i18n.EspLocale;
import com.sybase.esp.system.i18n.EspLocaleException;
import com.sybase.esp.system.i18n.EspResourceBundle;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide registry for the error framework: the shared bundle, the severity names and one
 * ModuleErrors per module.
 */
public final class ErrorUtility
    implements ErrorConsts {

    //
    //  Static initialization
    //
    private static boolean INITIALIZED = false;
    private static EspResourceBundle    m_rb = null;

    private static CopyOnWriteArrayList<String> m_severity_names = null;

    private static ConcurrentHashMap<String,ModuleErrors> m_module_errors_map = null;

    //
    //  Initialize the error framework
    //
    public static synchronized boolean initialize() {

        // A second call does not reload anything and returns false, so false does not always mean
        // failure.
        if ( INITIALIZED ) {
            return false;
        }

        try {
            // The bundle is set before the severity names load so their failures can be logged
            // through it.
            m_rb = EspLocale.getDefault().getResourceBundle(ESP_I18N_ERRORS_RESOURCE_BUNDLE_NAME);
        } catch ( EspLocaleException e ) {
            logEspLocaleException("Error framework failed to initialize: ",e);
            return false;
        }

        try {
            // Names are added in severity order so that index n holds the name for severity value
            // n.
            m_severity_names = new CopyOnWriteArrayList<String>();
            m_severity_names.add(m_rb.getMessage(ERR_EMERG_KEY));
            m_severity_names.add(m_rb.getMessage(ERR_ALERT_KEY));
            m_severity_names.add(m_rb.getMessage(ERR_CRIT_KEY));
            m_severity_names.add(m_rb.getMessage(ERR_ERROR_KEY));
            m_severity_names.add(m_rb.getMessage(ERR_WARNING_KEY));
            m_severity_names.add(m_rb.getMessage(ERR_NOTICE_KEY));
            m_severity_names.add(m_rb.getMessage(ERR_INFO_KEY));
            m_severity_names.add(m_rb.getMessage(ERR_DEBUG_KEY));
        } catch ( EspLocaleException e ) {
            logEspLocaleException(ERR_UNABLE_TO_LOAD_SEVERITY_NAMES,e);
            return false;
        }
        
        m_module_errors_map = new ConcurrentHashMap<String,ModuleErrors>();
        
        // The flag is set last, so a failure anywhere above leaves the framework uninitialised and
        // a later call can retry.
        INITIALIZED = true;
        return true;
    } // public synchronized boolean initialize()

    //
    //  Shutdown the error framework
    //
    public static synchronized void shutdown() {

        // Each module is shut down, so ModuleErrors objects callers still hold stop working and
        // return empty or ERR_UNKNOWN results.
        if ( INITIALIZED ) {
            INITIALIZED = false;
            m_rb = null;
            m_severity_names.clear();

            for ( ModuleErrors me : m_module_errors_map.values() ) {
                me.shutdown();
            }
            m_module_errors_map.clear();
        }

    } // public static synchronized void shutdown()

    //
    //  Retrieve the ModuleErrors object for a given module
    //
    //   This makes sure:
    //     -  Only a single ModuleErrors object is created for each module.
    //     -  Only one EspResourceBundle is loaded for each ModuleErrors object.
    //
    public static ModuleErrors getModuleErrors(String module) {
        // This method is not synchronized: two threads may both miss the map and build a
        // ModuleErrors, and the later put replaces the earlier one.
        if ( INITIALIZED ) {
            ModuleErrors me = m_module_errors_map.get(module);
            if ( me != null ) {
                return me;
            }
            //  Create the ModuleErrors instance
            me = new ModuleErrors();
            // A failed module is not cached, so each later call for it tries to load the bundle
            // again.
            if ( !me.initialize(module) ) {
                logError("ModuleErrors for module '" + module + "' could not be initialized");
                return null;
            }
            
            m_module_errors_map.put(module, me);
            return me;
        } else {
            logError("The error framework has not been initialized");
        }
        
        return null;
    }// public static ModuleErrors getModuleErrors(String module)

    //
    //   Log errors that are encountered
    //
    //     These errors are simply logged to stderr.
    //
    static void logError(final String msg) {
        System.err.println(msg);
    }// static void logError(final String msg)

    /**
     * When the bundle is loaded, format is treated as an error key and its "_MSG" text is filled
     * with the exception message; otherwise it is used as a plain prefix.
     */
    static void logEspLocaleException(final String format,final EspLocaleException e) {
        if ( m_rb != null ) {
            String[] ss= { e.getMessage() };
            logError(m_rb.getMessage2(format + ERROR_MSG_KEY_SUFFIX,ss));
        } else {
            logError(format + e.getMessage());
        }
    }// static void logEspLocaleException(final String format,final EspLocaleException e)

    /**
     * In the fallback path the parameter is not printed, only format and the exception message.
     */
    static void logEspLocaleException(final String format,final String parameter,final EspLocaleException e) {
        if ( m_rb != null ) {
            String[] ss= { parameter, e.getMessage() };
            logError(m_rb.getMessage2(format + ERROR_MSG_KEY_SUFFIX,ss));
        } else {
            logError(format + e.getMessage());
        }
    }// static void logEspLocaleException(final String format,final String parameter,final EspLocaleException e)

    static String getSeverityString(final int severity) {
        String severity_name = "";
        // Out-of-range severities give an empty string rather than an exception.
        if ( (severity < 0) || (severity >= m_severity_names.size()) ) {
            // Error
        } else {
            severity_name = m_severity_names.get(severity);
        }

        return severity_name;
    }// static String getSeverityString(int severity)

}// public final class ErrorUtility
