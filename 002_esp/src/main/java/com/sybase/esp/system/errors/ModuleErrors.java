package com.sybase.esp.system.errors;

import com.sybase.esp.system.i18n.EspLocale;
import com.sybase.esp.system.i18n.EspLocaleException;
import com.sybase.esp.system.i18n.EspMessageParameter;
import com.sybase.esp.system.i18n.EspResourceBundle;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Error lookups for one module, backed by its own bundle, with parsed codes and severities cached
 * per key.
 */
public class ModuleErrors
    implements ErrorConsts
{

    //
    //  Member Variables
    //
    private boolean m_initialized = false;
    private EspResourceBundle m_rb_module = null;
    
    private ConcurrentHashMap<String,Integer> m_error_code_map = null;
    private ConcurrentHashMap<String,Integer> m_error_severity_map = null;

    //
    //  Constructor
    //
    //    Package-private to restrict access
    //
    ModuleErrors()
    {
        m_initialized = false;

        m_rb_module = null;
        
        m_error_code_map = null;
        m_error_severity_map = null;
    }// ModuleErrors()

    //
    //  Initialize the module
    //
    //    Package-private to restrict access
    //
    synchronized boolean initialize(String module)
    {
        // One instance is bound to one module; initialising it again returns false.
        if ( m_initialized ) {
            return false;
        }

        // For module "core" this loads bundle "esp-core-errors".
        String bundle = ESP_MODULE_I18N_RESOURCE_BUNDLE_PREFIX + module + ESP_MODULE_I18N_RESOURCE_BUNDLE_SUFFIX;
        try {
            m_rb_module = EspLocale.getDefault().getResourceBundle(bundle);
        } catch ( EspLocaleException e ) {
            ErrorUtility.logEspLocaleException(ERR_UNABLE_TO_LOAD_MODULE_BUNDLE,module,e);
            return false;
        }
    
        // Caches are created only after the bundle loads, so a failed instance keeps them null.
        m_error_code_map = new ConcurrentHashMap<String,Integer>();
        m_error_severity_map = new ConcurrentHashMap<String,Integer>();
        
        m_initialized = true;
        return true;
    }// synchronized boolean initialize(String module)

    //
    //  Shutdown the module
    //
    //    Package-private to restrict access
    //
    synchronized void shutdown()
    {
        if ( m_initialized ) {
            m_initialized = false;
            m_rb_module = null;
            // After shutdown every public method sees m_initialized false and returns "" or
            // ERR_UNKNOWN instead of reaching the null fields.
            m_error_code_map = null;
            m_error_severity_map = null;
        }

    }// synchronized void shutdown()

    //
    //  Retrieve an error message for this module by its key
    //
    public String getMessage(String key)
    {
        if ( !m_initialized ) {
            ErrorUtility.logError("This ModuleErrors instance is no longer valid");
            return "";
        }

        String message = "";

        // Bundle entries carry the "_MSG" suffix; callers pass the bare error key.
        String search_key = key + ERROR_MSG_KEY_SUFFIX;
        try {
            message = m_rb_module.getMessage(search_key);
        } catch ( EspLocaleException e ) {
            ErrorUtility.logEspLocaleException(ERR_UNABLE_TO_RETRIEVE_ERROR_MSG,key,e);
            // On failure the message is logged and getMessage2 is used as the fallback result.
            return m_rb_module.getMessage2(search_key);
        }

        return message;
    }// public String getMessage(String key)

    //
    //  Retrieve an error message for this module by its key
    //
    public String getMessage(String key,String[] args)
    {
        if ( !m_initialized ) {
            ErrorUtility.logError("This ModuleErrors instance is no longer valid");
            return "";
        }

        String message = "";

        // The args fill the placeholders in the bundle's message text.
        String search_key = key + ERROR_MSG_KEY_SUFFIX;
        try {
            message = m_rb_module.getMessage(search_key,args);
        } catch ( EspLocaleException e ) {
            ErrorUtility.logEspLocaleException(ERR_UNABLE_TO_RETRIEVE_ERROR_MSG,key,e);
            return m_rb_module.getMessage2(search_key,args);
        }

        return message;
    }// public String getMessage(String key,String[] args)

    //
    //  Retrieve an error message for this module by its key
    //
    public String getMessage(String key,EspMessageParameter[] args)
    {
        if ( !m_initialized ) {
            ErrorUtility.logError("This ModuleErrors instance is no longer valid");
            return "";
        }

        String message = "";

        String search_key = key + ERROR_MSG_KEY_SUFFIX;
        try {
            message = m_rb_module.getMessage(search_key,args);
        } catch ( EspLocaleException e ) {
            ErrorUtility.logEspLocaleException(ERR_UNABLE_TO_RETRIEVE_ERROR_MSG,key,e);
            return m_rb_module.getMessage2(search_key,args);
        }

        return message;
    }// public String getMessage(String key,EspMessageParameter[] args)

    //
    //  Retrieve an error description for this module by its key
    //
    public String getDescription(String key)
    {
        if ( !m_initialized ) {
            ErrorUtility.logError("This ModuleErrors instance is no longer valid");
            return "";
        }

        String description = "";

        // Descriptions use the "_DESC" suffix on the same key.
        String search_key = key + ERROR_DESC_KEY_SUFFIX;
        try {
            description = m_rb_module.getMessage(search_key);
        } catch ( EspLocaleException e ) {
            ErrorUtility.logEspLocaleException(ERR_UNABLE_TO_RETRIEVE_ERROR_DESC,key,e);
            return m_rb_module.getMessage2(search_key);
        }

        return description;
    }// public String getDescription(String key)

    //
    //  Retrieve an error code from the error key
    //
    //    This method assumes that the first six digits of the error key
    //    are the error's 'code' (this is a convention only).
    //
    public int getErrorCode(String key)
    {
        if ( !m_initialized ) {
            ErrorUtility.logError("This ModuleErrors instance is no longer valid");
            return ERR_UNKNOWN;
        }

        //  Check the map
        if ( m_error_code_map.containsKey(key) ) {
            return m_error_code_map.get(key);
        }

        // A null key fails here with a NullPointerException, since no null check comes first.
        if ( key.length() < ERROR_CODE_LENGTH ) {
            ErrorUtility.logError("Unable to get the error code because the error key '" + key + "' is invalid");
            return ERR_UNKNOWN;
        }

        //  Retrieve the error code
        String error_code = key.substring(0,ERROR_CODE_LENGTH);
        int code = ERR_UNKNOWN;
        try {
            // For "100005-2_UNABLE_TO_LOAD_MODULE_BUNDLE" the prefix "100005" gives 100005.
            // parseInt also accepts a sign, so "-12345" parses as well.
            code = Integer.parseInt(error_code);
        } catch ( NumberFormatException ne ) {
            ErrorUtility.logError("Unable to get the error code because the error key '" + key + "' is invalid");
            return ERR_UNKNOWN;
        }

        //  Store the code
        m_error_code_map.put(key,code);

        return code;
    }// public int getErrorCode(String key)

    //
    //  Retrieve a severity from the error key
    //
    //    This method assumes that the 8th character of the error key is
    //    the error's 'severity' (this is a convention only).
    //
    public int getSeverityCode(String key)
    {
        if ( !m_initialized ) {
            ErrorUtility.logError("This ModuleErrors instance is no longer valid");
            return ERR_UNKNOWN;
        }

        //  Check the map
        if ( m_error_severity_map.containsKey(key) ) {
            return m_error_severity_map.get(key);
        }

        //  Get the severity
        if ( key.length() < (ERROR_CODE_LENGTH + 2) ) {
            ErrorUtility.logError("The error key '" + key + "' does not contain a severity code");
            return ERR_UNKNOWN;
        }

        if ( key.charAt(6) != '-' ) {
            ErrorUtility.logError("The error key '" + key + "' does not contain a severity code");
            return ERR_UNKNOWN;
        }

        // Subtracting 48, the char value of '0', turns the digit char into its number: '3' gives
        // 3.
        int severity = key.charAt(7) - 48;
        // Non-digit chars fall outside 0..7 here and are rejected.
        if ( (severity < ERR_MIN) || (severity > ERR_MAX) ) {
            ErrorUtility.logError("The error key '" + key + "' contains an invalid severity code '" + key.charAt(7) + "'");
            return ERR_UNKNOWN;
        }

        //  Store the code
        m_error_severity_map.put(key,severity);

        return severity;
    }// public int getSeverityCode(String key)

    //
    //  Retrieve a severity string from the error key
    //
    public String getSeverityString(String key)
    {
        if ( !m_initialized ) {
            ErrorUtility.logError("This ModuleErrors instance is no longer valid");
            return "";
        }

        int severity = getSeverityCode(key);
        // -1 is ERR_UNKNOWN, already logged by getSeverityCode.
        if ( severity == -1 ) {
            ErrorUtility.logError("Unable to get the severity code for the error key '" + key + "'");
            return "";
        } else {
            // The name comes from the shared framework list, so it follows the framework's locale.
            return ErrorUtility.getSeverityString(severity);
        }

    }// public String getSeverityString(String key)

}// public class ModuleErrors
