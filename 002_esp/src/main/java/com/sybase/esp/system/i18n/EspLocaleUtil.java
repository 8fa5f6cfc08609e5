/*
 * Turns locale names of the form language, language_country or language_country_variant into
 * java.util.Locale objects. It checks the language and country codes and caches each validated
 * result in a shared map keyed by the trimmed name. getLocale reads and fills that map under its
 * lock and reports bad codes as EspLocaleException. initialize creates the map if it is missing,
 * while shutdown clears it and sets it to null, after which getLocale throws
 * I18N_UTIL_NOT_INITIALIZED until initialize runs again. The logException helpers print an
 * exception's localized text to standard output.
 */
package com.sybase.esp.system.i18n;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;

public class EspLocaleUtil
{
    /**
     * Created when the class loads, so getLocale works before initialize is ever called. It is a
     * plain HashMap, which is why every read and write goes through synchronized (LOCALES).
     */
    private static HashMap<String, Locale> LOCALES = new HashMap<String, Locale>(5);
    
    /**
     * The private constructor prevents instances; only the static members are used.
     */
    private EspLocaleUtil()
    {

    }
    
    /**
     * A null or empty name returns the JVM default Locale without touching the cache. Other names
     * are trimmed first, so " en_US " and "en_US" share one cache entry.
     */
    public static Locale getLocale(String localeName) throws EspLocaleException
    {
        if (LOCALES == null)
        {
            throw new EspLocaleException(EspLocaleException.I18N_UTIL_NOT_INITIALIZED,EspLocaleException.I18N_UTIL_NOT_INITIALIZED_MSG);
        }
        
        Locale ret = null;
        if (localeName == null || localeName.length() == 0)
        {
            // default
            ret = Locale.getDefault();
        }
        else
        {
            // remove space
            localeName = localeName.trim();
            
            // The first lookup is made under a brief hold of the lock. The lookup is repeated under
            // the lock so that two threads racing on the same new name build and store only one
            // Locale.
            synchronized (LOCALES)
            {
                ret = LOCALES.get(localeName);
            }
            if (ret == null)
            {
                synchronized (LOCALES)
                {
                    ret = LOCALES.get(localeName);
                    // Only a name that is still absent on this second check gets parsed. A thrown
                    // EspLocaleException skips the put after the switch, so invalid names are
                    // never cached and are checked again on every call.
                    if (ret == null)
                    {
                        // not exist
                        String[] tmpNameArray = localeName.split("_", 3);
                        
                        // split with limit 3 yields at most three pieces and keeps any further
                        // underscores in the last one. For example, "ja_JP_JP_X" gives language
                        // ja, country JP and variant JP_X.
                        switch (tmpNameArray.length)
                        {
                            case 1 :
                            {
                                ret = new Locale(tmpNameArray[0]);
                                try
                                {
                                    // Serves only as a check; the return value is discarded.
                                    // getISO3Language throws MissingResourceException when the
                                    // language has no three-letter ISO code, and that is turned
                                    // into LANGUAGE_CODE_INVALID.
                                    ret.getISO3Language();
                                }
                                catch (MissingResourceException e)
                                {
                                    throw new EspLocaleException(EspLocaleException.LANGUAGE_CODE_INVALID,
                                            EspLocaleException.LANGUAGE_CODE_INVALID_MSG,
                                            new Object[]{localeName, 
                                            tmpNameArray[0]});
                                }
                                break;
                            }
                            
                            case 2 :
                            {
                                ret = new Locale(tmpNameArray[0], tmpNameArray[1]);
                                try
                                {
                                    ret.getISO3Language();
                                }
                                catch (MissingResourceException e)
                                {
                                    throw new EspLocaleException(EspLocaleException.LANGUAGE_CODE_INVALID,
                                            EspLocaleException.LANGUAGE_CODE_INVALID_MSG,
                                            new Object[]{localeName,
                                            tmpNameArray[0]});
                                }
                                try
                                {
                                    // The country is checked the same way through getISO3Country,
                                    // and the error reports the country part as argument 1.
                                    ret.getISO3Country();
                                }
                                catch (MissingResourceException e)
                                {
                                    throw new EspLocaleException(EspLocaleException.COUNTRY_CODE_INVALID,
                                            EspLocaleException.COUNTRY_CODE_INVALID_MSG,
                                            new Object[]{localeName,
                                            tmpNameArray[1]});
                                }
                                break;
                            }
                            
                            default :
                            {
                                // Language and country are checked as in the two-part case; the
                                // variant is passed through without any check.
                                ret = new Locale(tmpNameArray[0], tmpNameArray[1], tmpNameArray[2]);
                                try
                                {
                                    ret.getISO3Language();
                                }
                                catch (MissingResourceException e)
                                {
                                    throw new EspLocaleException(EspLocaleException.LANGUAGE_CODE_INVALID,
                                            EspLocaleException.LANGUAGE_CODE_INVALID_MSG,
                                            new Object[]{localeName,
                                            tmpNameArray[0]});
                                }
                                try
                                {
                                    ret.getISO3Country();
                                }
                                catch (MissingResourceException e)
                                {
                                    throw new EspLocaleException(EspLocaleException.COUNTRY_CODE_INVALID,
                                            EspLocaleException.COUNTRY_CODE_INVALID_MSG,
                                            new Object[]{localeName,
                                            tmpNameArray[1]});
                                }
                                break;
                            }
                        }
                        
                        // all successfully
                        LOCALES.put(localeName, ret);
                    }
                }
            }
        }
        
        // Names seen before return the cached instance, so all callers that use the same name
        // share one Locale object.
        return ret;
    }
    
    static void logException(EspLocaleException exception, EspLocale locale)
    {
        // The output goes to standard output. A null locale makes localize use the EspLocale
        // default, which is how the one-argument overload below works.
        System.out.println(exception.localize(locale));
    }
    
    static void logException(EspLocaleException exception)
    {
        logException(exception, null);
    }
    
    /**
     * <p>Initialize the util environment for EspLocale</p>
     */
    synchronized static void initialize()
    {
        // Recreates the map only after shutdown has set it to null, so repeated calls keep the
        // existing cache entries.
        if (LOCALES == null)
        {
            LOCALES = new HashMap<String, Locale>(5);
        }
    }
    
    /**
     * <p>Shutdown the util environment for EspLocale</p>
     */
    synchronized static void shutdown()
    {
        if (LOCALES != null)
        {
            // Clears the map before dropping the reference, so the cached Locale objects are
            // released.
            LOCALES.clear();
            LOCALES = null;
        }
    }
}
