package com.sybase.esp.system.i18n;

import java.io.File;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EspLocale provides datetime, number, currency and percent formats, 
 * character encodings, icons and resource bundles for a specified locale.
 */
public class EspLocale
{
  // constants for xml element
  private static final String ELEMENT_CHARACTER_ENCODINGS                   = "character-encodings";
  private static final String ELEMENT_CHARACTER_ENCODING                    = "character-encoding";
  private static final String ELEMENT_DEFAULT_CHARACTER_ENCODING            = "default-character-encoding";
  private static final String ELEMENT_DATETIME_FORMATS                      = "datetime-formats";
  private static final String ELEMENT_DATETIME_FORMAT                       = "datetime-format";
  private static final String ELEMENT_DEFAULT_DATE_FORMAT                   = "default-date-format";
  private static final String ELEMENT_DEFAULT_TIME_FORMAT                   = "default-time-format";
  private static final String ELEMENT_DEFAULT_DATETIME_FORMAT               = "default-datetime-format";
  private static final String ELEMENT_NUMBER_FORMATS                        = "number-formats";
  private static final String ELEMENT_NUMBER_FORMAT                         = "number-format";
  private static final String ELEMENT_DEFAULT_INT_FORMAT                    = "default-int-format";
  private static final String ELEMENT_DEFAULT_DECIMAL_FORMAT                = "default-decimal-format";
  private static final String ELEMENT_PERCENT_FORMATS                       = "percent-formats";
  private static final String ELEMENT_PERCENT_FORMAT                        = "percent-format";
  private static final String ELEMENT_DEFAULT_PERCENT_FORMAT                = "default-percent-format";
  private static final String ELEMENT_CURRENCY_FORMATS                      = "currency-formats";
  private static final String ELEMENT_CURRENCY_FORMAT                       = "currency-format";
  private static final String ELEMENT_DEFAULT_INT_CURRENCY_FORMAT           = "default-int-currency-format";
  private static final String ELEMENT_DEFAULT_DECIMAL_CURRENCY_FORMAT       = "default-decimal-currency-format";
  private static final String ELEMENT_RESOURCE_BUNDLES                      = "resource-bundles";
  private static final String ELEMENT_RESOURCE_BUNDLE                       = "resource-bundle";
  private static final String ELEMENT_DEFAULT_RESOURCE_BUNDLE               = "default-resource-bundle";

  // constants for attributes
  private static final String ATTR_NAME                                     = "name";
  private static final String ATTR_CLASS                                    = "class";
  private static final String ATTR_PATTERN                                  = "pattern";
  private static final String ATTR_MAX_INTEGER_DIGITS                       = "max-integer-digits";
  private static final String ATTR_MIN_INTEGER_DIGITS                       = "min-integer-digits";
  private static final String ATTR_MAX_FRACTION_DIGITS                      = "max-fraction-digits";
  private static final String ATTR_MIN_FRACTION_DIGITS                      = "min-fraction-digits";
  private static final String ATTR_DECIMAL_SEPARATOR                        = "decimal-separator";
  private static final String ATTR_ROUNDING_MODE                            = "rounding-mode";
  private static final String ATTR_GROUPING_USED                            = "grouping-used";
  private static final String ATTR_GROUPING_SIZE                            = "grouping-size";
  private static final String ATTR_GROUPING_SEPARATOR                       = "grouping-separator";
  private static final String ATTR_POSITIVE_PREFIX                          = "positive-prefix";
  private static final String ATTR_POSITIVE_SUFFIX                          = "positive-suffix";
  private static final String ATTR_MINUS_SIGN                               = "minus-sign";
  private static final String ATTR_NEGATIVE_PREFIX                          = "negative-prefix";
  private static final String ATTR_NEGATIVE_SUFFIX                          = "negative-suffix";
  private static final String ATTR_NAN_SYMBOL                               = "nan-symbol";
  private static final String ATTR_INFINITY_SYMBOL                          = "infinity-symbol";
  private static final String ATTR_ZERO_SYMBOL                              = "zero-symbol";
  private static final String ATTR_PERCENT_SYMBOL                           = "percent-symbol";
  private static final String ATTR_CURRENCY_SYMBOL                          = "currency-symbol";
  
  // icon folder
  private static final String FOLDER_ICONS                                  = "icons";
  
  // resource bundle configuration file
  private static final String RESOURCE_BUNDLE_COFNIG_FILE                   = "resource-bundle-config.xml";
  
  // i18n error resource file
  private static final String I18N_ERROR_RESOURCE                           = "i18n-exceptions";
  
  // the base name of the locale configuration file
  private static final String LOCALE_CONFIG_BASE_NAME                       = "locale-config";
  
  // dummy lock 
  private static final Object LOCK                                          = new Object();
  
  // dummy map
  private static final HashMap<?, ?>            DUMMY_MAP                    = new HashMap<Object, Object> (1);
  
  // EspLocale map, key is the locale object
  private static HashMap<Locale, EspLocale>     EspLOCALE_MAP                = null;
  
  // esp default locale
  private static EspLocale                      DEFAULT                     = null;
  
  // resource bundle name and class map
  // the key is the resource bundle name, the value is the resource bundle class.
  private static String                         DEFAULT_RESOURCE_BUNDLE      = null;
  private static Map<String, String>            RESOURCE_BUNDLE_MAP          = null;
  private static EspLocaleException             ROOT_EXCEPTION_4_RESOURCE_BUNDLE 
                                                                             = null;
  
  // the root path containing all i18n environment
  private static File                           I18N_ROOT_PATH               = null;
  
  // the root path containing specified module's i18n information
  private static File                           MODULE_ROOT_PATH             = null;
  
  // the root path containing the icons
  private static File                           ICON_ROOT_PATH               = null;
  
  // the root exeption for ICON_ROOT_PATH
  private static EspLocaleException             ROOT_EXCEPTION_4_ICON_ROOT   = null;
  
  // the resource bundle class loader
  private static ClassLoader                    RESOURCE_BUNDLE_CLASS_LOADER = null;
  
  // the error resource bundle clas loader
  private static ClassLoader                    ERROR_RESOURCE_BUNDLE_CLASS_LOADER 
                                                                             = null;
  
  // the default file encoding if not configured
  private static final String                   DEFAULT_ENCODING             = "UTF-8";
  
  // the dummy date format
  private static final EspDateFormat            DUMMY_DATE_FORMAT            = new EspDummyDateFormat ();
  
  // the dummy decimal format
  private static final EspDecimalFormat         DUMMY_DECIMAL_FORMAT         = new EspDummyDecimalFormat ();
  
  // flag of the initialization status
  private static boolean                        INITIALIZED                  = false;
  
  // instance variables
  
  // the dummy resource bundle
  // READ ONLY
  private EspResourceBundle                     _dummyResourceBundle;
  
  // the locale associated with this esp locale
  // (READ ONLY) 
  private Locale                                _locale;
  
  // the default date format, date format config by 'default-date-format'
  // (READ ONLY) null if not configured or error occurred
  private EspDateFormat                         _dateFormat;
  
  // the default time format, date format config by  'default-time-format'
  // (READ ONLY) null if not configured or error occurred
  private EspDateFormat                         _timeFormat;
  
  // the default datetime format, date format config by  'default-datetime-format'
  // (READ ONLY) null if not configured or error occurred
  private EspDateFormat                         _datetimeFormat;
  
  // the HashMap to look up date format, 
  // key will be the date format name, value will be the date format
  // the date format config by 'datetime-format'
  // (READ ONLY) 
  private HashMap<String, EspDateFormat>        _dateFormatMap;
  
  // the default int currency format, currency format config by  'default-int-currency-format'
  // (READ ONLY) null if not configured or error occurred
  private EspDecimalFormat                      _intCurrencyFormat;
  
  // the default decimal currency format, currency format config by  'default-decimal-currency-format'
  // (READ ONLY) null if not configured or error occurred
  private EspDecimalFormat                      _decimalCurrencyFormat;

  // the HashMap to look up currency format, 
  // key will be the currency format name, value will be the corresponding currency format
  // (READ ONLY) 
  private HashMap<String, EspDecimalFormat>     _currencyFormatMap;
  
  // the default integer number format, number format config by  'default-int-format'
  // (READ ONLY) null if not configured or error occurred
  private EspDecimalFormat                      _intFormat;
  
  // the default decimal number format, number format config by  'default-decimal-format'
  // (READ ONLY) null if not configured or error occurred
  private EspDecimalFormat                      _decimalFormat;

  // the HashMap to look up number format, 
  // key will be the number format name, value will be the corresponding number format
  // (READ ONLY) 
  private HashMap<String, EspDecimalFormat>     _numberFormatMap;
  
  // the default percent format, percent format config by  'default-percent-format'
  // (READ ONLY) null if not configured or error occurred
  private EspDecimalFormat                      _percentFormat;

  // the HashMap to look up percent format, 
  // key will be the percent format name, value will be the corresponding percent format
  // (READ ONLY) 
  private HashMap<String, EspDecimalFormat>     _percentFormatMap;
  
  // the default resource bundle, config by default-resource-bundle
  // (READ ONLY)
  private EspResourceBundle                     _defaultResourceBundle;
  
  // the HashMap to look up resource bundle, 
  // key will be the resource bundle name, value will be the resource bundle
  // (READ ONLY)
  private HashMap<String, EspResourceBundle>    _resourceBundleMap;
  
  // the default character encoding
  // (READ ONLY) XML element 'default-character-encoding', 
  //             null if not configured or error occurred
  private String                                _fileEncoding;
  
  // the HashMap to look up character encoding , key will be the character encoding name, 
  // value will be the corresponding character encoding
  // (READ ONLY)  XML element 'character-encoding'
  private HashMap<String, String>               _fileEncodingMap;
  
  // the icon path for this locale
  // (READ ONLY)
  private File                                  _iconPath;
  
  // the URI to locate the configuration file used by this locale
  private String                                _configureFile;
  
  // map to store exceptions, key is the error key, value is the corresponding exception
  // (READ ONLY) 
  private HashMap<String, EspLocaleException>   _errorMap;
  
  // the root exception if error occurred
  // READ ONLY
  private EspLocaleException                    _rootException;
  
  // the i18n exception resource bundle, 
  // if it's initialization failed, the value will be the dummy resource bundle
  // READ ONLY
  private EspResourceBundle                     _i18nResourceBundle;
  
  // private contructor
  private EspLocale (Locale locale) {
    _locale                 = locale;
    _dateFormat             = null;
    _timeFormat             = null;
    _datetimeFormat         = null;
    // Every map starts as the one shared empty DUMMY_MAP, so lookups before or without
    // configuration return null instead of failing. Nothing is ever put into it: initEspLocale
    // replaces a map with a new HashMap before adding entries.
    _dateFormatMap          = (HashMap<String, EspDateFormat>) DUMMY_MAP;
    _intCurrencyFormat      = null;
    _decimalCurrencyFormat  = null;
    _currencyFormatMap      = (HashMap<String, EspDecimalFormat>)DUMMY_MAP;
    _intFormat              = null;
    _decimalFormat          = null;
    _numberFormatMap        = (HashMap<String, EspDecimalFormat>)DUMMY_MAP;
    _percentFormat          = null;
    _percentFormatMap       = (HashMap<String, EspDecimalFormat>)DUMMY_MAP;
    _defaultResourceBundle  = null;
    _resourceBundleMap      = (HashMap<String, EspResourceBundle>)DUMMY_MAP;
    _fileEncoding           = null;
    _fileEncodingMap        = (HashMap<String, String>)DUMMY_MAP;
    _iconPath               = null;
    _configureFile          = null;
    _errorMap               = null;
    _rootException          = null;
    _i18nResourceBundle     = null;
    // The dummy bundle is bound to this locale. It is returned by the "2" getters and used if the
    // i18n error bundle cannot be loaded.
    _dummyResourceBundle    = new EspDummyResourceBundle (this);
  }
  
  private void initializeI18NResoruceBundle () {
    try {
      if (_locale != null) {
        // The error messages come from the i18n-exceptions bundle, loaded through the loader
        // rooted at the i18n root path rather than the module path.
        _i18nResourceBundle = new EspDefaultResourceBundle (I18N_ERROR_RESOURCE, 
                                                            I18N_ERROR_RESOURCE, 
                                                            ResourceBundle.getBundle (I18N_ERROR_RESOURCE, 
                                                                                      _locale, 
                                                                                      ERROR_RESOURCE_BUNDLE_CLASS_LOADER), 
                                                            this, 
                                                            true);
      } else {
        _i18nResourceBundle = new EspDefaultResourceBundle (I18N_ERROR_RESOURCE, 
                                                            I18N_ERROR_RESOURCE, 
                                                            ResourceBundle.getBundle (I18N_ERROR_RESOURCE, 
                                                                                      Locale.getDefault (), 
                                                                                      ERROR_RESOURCE_BUNDLE_CLASS_LOADER), 
                                                            this, 
                                                            true);
      }
    } catch (Throwable e) {
      EspLocaleException ex = new EspLocaleException (10045, 
                                                      "Load property file({1}) for the resource bundle({0}) failed because of {2}!", 
                                                      new Object [] {"I18NExceptionResourceBundle", 
                                                                     I18N_ERROR_RESOURCE, 
                                                                     e.getMessage()});
      // From here on, messages for this locale come from the dummy bundle.
      _i18nResourceBundle = _dummyResourceBundle;
      EspLocaleUtil.logException (ex);
    }
  }
  
  /**
   * Get the EspLocale object for the specified locale.
   * If the specified locale is null, the default locale returned.
   * @param   locale      - if this parameter is specified, return a EspLocale object according to it;
   *                        if the parameter is null, default locale will be returned;
   * @return              EspLocale object for the specified locale.
   * @exception           Throw EspLocaleException immediately if any error occurred.
   */
  public static EspLocale getEspLocale (Locale locale) 
    throws EspLocaleException
  {
    // Every public lookup requires initialize to have run first. Otherwise DEFAULT and the root
    // paths are not set.
    if (! INITIALIZED) {
      throw new EspLocaleException (10001, "I18N environment is not initialized!");
    }
    EspLocale esp = null;
    if (locale == null) {
      // A null locale returns the current default and never creates a new EspLocale.
      esp = DEFAULT;
    } else {
      // The first lookup takes the class lock, which also guards creation, removal and shutdown,
      // so that an EspLocale already created is returned without building a new one.
      synchronized (EspLocale.class) {
        esp = (EspLOCALE_MAP == null) ? null : EspLOCALE_MAP.get (locale);
      }
      if (esp == null) {
        synchronized (EspLocale.class) {
          // The lookup is repeated under the class lock so that two threads asking for the same
          // new locale do not each create and register one.
          esp = (EspLOCALE_MAP == null) ? null : EspLOCALE_MAP.get (locale);
          if (esp == null) {
            if (EspLOCALE_MAP == null) {
              EspLOCALE_MAP = new HashMap<Locale, EspLocale> (5);
            }
            // createEspLocale puts the new object into EspLOCALE_MAP itself. The map must
            // therefore exist before this call.
            esp = createEspLocale (locale);
          }
        }
      }
    }
    return esp;
  }
  
  /**
   * Get the EspLocale object for the specified locale, the method will not throw any exception.
   * When error occurred, the error will be logged with EspLocaleUtil.logException 
   * method and return null.
   * Please note this method will not throw any exception.
   * If the specified locale is null, the default locale returned.
   * @param   locale      - if this parameter is specified, return a EspLocale object according to it;
   *                        if the parameter is null, default locale will be returned;
   * @return              EspLocale object for the specified locale
   *                      - null if any error occurred
   */
  public static EspLocale getEspLocale2 (Locale locale) 
  {
    EspLocale esp = null;
    try {
      esp = getEspLocale (locale);
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e);
    }
    return esp;
  }

  /**
   * Get the EspLocale object for the specified locale name.
   * If the specified locale name is null or empty, the default locale returned.
   * @param   localeName  - the locale name
   * @return              EspLocale object for the specified locale name.
   * @exception           Throw EspLocaleException immediately if any error occurred.
   */
  public static EspLocale getEspLocale (String localeName) 
    throws EspLocaleException
  {
    if (! INITIALIZED) {
      throw new EspLocaleException (10001, "I18N environment is not initialized!");
    }
    Locale locale;
    // An empty name is treated as null and yields the current default EspLocale.
    if (localeName == null || localeName.length () == 0) {
      locale = null;
    } else {
      locale = EspLocaleUtil.getLocale (localeName);
    }
    return getEspLocale (locale);
  }
  
  /**
   * Get the default EspLocale object.
   * @return              EspLocale object for the default locale.
   * @exception           Throw EspLocaleException if the I18N environment is not initialized.
   */
  public static EspLocale getDefault () 
    throws EspLocaleException
  {
    if (! INITIALIZED) {
      throw new EspLocaleException (10001, "I18N environment is not initialized!");
    }
    return DEFAULT;
  }
  
  /**
   * Get the default EspLocale object, the method will not throw any exception.
   * @return              EspLocale object for the default locale
   *                      - null if the I18N environment is not initialized
   */
  public static EspLocale getDefault2 ()
  {
    if (! INITIALIZED) {
      return null;
    } else {
      return DEFAULT;
    }
  }
  
  /**
   * Change the default locale to the specified locale.
   * If the parameter is null, the default java locale will be used.
   * @param locale  - the locale to use as default
   * @exception     - thrown if the I18N environment is not initialized
   */
  public static synchronized void setDefault (Locale locale) 
    throws EspLocaleException
  {
    if (! INITIALIZED) {
      throw new EspLocaleException (10001, "I18N environment is not initialized!");
    }
    if (locale == null) {
      locale = Locale.getDefault ();
    }
    // getEspLocale2 returns null on failure, so DEFAULT can become null and getDefault then
    // returns null.
    DEFAULT = getEspLocale2 (locale);
  }
  
  /**
   * Change the default locale to the specified locale, any error (if I18N environment has been 
   * initialized) will be logged with the EspLocaleUtil.logException method.
   * If the parameter is null, the default java locale will be used.
   * If the I18N environment is not initialized, the method will return immediately.
   * @param locale  - the locale to use as default
   */
  public static synchronized void setDefault2 (Locale locale)
  {
    if (INITIALIZED) {
      if (locale == null) {
        locale = Locale.getDefault ();
      }
      DEFAULT = getEspLocale2 (locale);
    }
  }
  
  /**
   * Change the default locale to the locale with the specified name.
   * If the locale name is null or empty, the default java locale will be used.
   * @param localeName  - the name of the locale to use as default
   * @exception         - occurred if the I18N environment is not initialized or any other error occurred
   */
  public static synchronized void setDefault (String localeName) 
    throws EspLocaleException
  {
    if (! INITIALIZED) {
      throw new EspLocaleException (10001, "I18N environment is not initialized!");
    }
    Locale locale;
    if (localeName == null || localeName.length () == 0) {
      // An empty or null name selects the JVM default locale here. getEspLocale(String) maps it to
      // the current DEFAULT instead.
      locale = Locale.getDefault ();
    } else {
      locale = EspLocaleUtil.getLocale (localeName);
    }
    DEFAULT = getEspLocale2 (locale);
  }
  
  /**
   * Initialize the I18N environment, must be called first before use a EspLocale object. 
   * This method can be called more than once.
   * I18n environment will be initialized with java system environment.
   * The system property 'ESP_I18N_DIR' will be used first or environment 'ESP_I18N_DIR' if 
   * system property 'ESP_I18N_DIR' is not set. 
   * If none of them is set, the system property 'ESP_HOME' will be used first or environment 
   * 'ESP_HOME' if system property 'ESP_HOME' is not set. 
   * The default i18n configuration path will be 'ESP_HOME'/bin/i18n if 'ESP_HOME' is set.
   * The system property 'ESP_I18N_LOCALE' will be used first or environment 'ESP_I18N_LOCALE' if
   * system property 'ESP_I18N_LOCALE' is not set. 
   * If none of them is set, the java default locale will be used. 
   * Please refer method initialize (String, String, String) for the details. 
   * @param   moduleName  - the module name
   * @exception           occurred if the initialization parameter is incorrect or any other error occurred
   */
  public synchronized static void initialize (String moduleName)
    throws EspLocaleException
  {
    initialize (moduleName, null, null);
  }
  
  /**
   * Initialize the I18N environment, must be called first before use a EspLocale object. 
   * This method can be called more than once.
   * I18n environment will be initialized with java system environment.
   * If the i18n configuration path is not specified, the system property 'ESP_I18N_DIR' will 
   * be used first or environment 'ESP_I18N_DIR' if system property 'ESP_I18N_DIR' is not set.
   * If none of them is set, the system property 'ESP_HOME' will be used first or environment 
   * 'ESP_HOME' if system property 'ESP_HOME' is not set. 
   * The default i18n configuration path will be 'ESP_HOME'/bin/i18n if 'ESP_HOME' is set.
   * If the locale name is not specified ('localeName' is null), the system property 
   * 'ESP_I18N_LOCALE' will be used first or environment 'ESP_I18N_LOCALE' if system property 
   * 'ESP_I18N_LOCALE' is not set. 
   * If none of them is set, the java default locale will be used. 
   * The default locale of an EspLocale object can be changed with method 'setDefault'.
   * If a directory with the module name exists under the configuration path, it will be used 
   * as the module root path, otherwise the configuration path itself will be used.
   * @param   moduleName  - the module name
   * @param   dirPath     - the i18n configuration path, if the configuration path is null,
   *                        the system property 'ESP_I18N_DIR' will be used or the environment 
   *                        variable 'ESP_I18N_DIR' if system property 'ESP_I18N_DIR' is not set.
   * @param   localeName  - the java locale name to use, if it is null, the system property 
   *                        'ESP_I18N_LOCALE' will be used or the environment variable 
   *                        'ESP_I18N_LOCALE' if system property 'ESP_I18N_LOCALE' is not set
   *                        The default esp locale will be set to this locale.
   * @exception           occurred if the initialization parameter is incorrect or any other error occurred
   */
  public synchronized static void initialize (String moduleName, 
                                              String dirPath, 
                                              String localeName)
    throws EspLocaleException
  {
    // if I18N has been initialized before, shut it down
    if (INITIALIZED == true) {
      // Reinitializing first clears all cached locales and static state. EspLocale objects
      // obtained before this call are cleared and should not be used.
      shutdown ();
    }
    //
    // check the directory path
    //
    if (dirPath == null) {
      // get the i18n configuration path first from system property
      dirPath = System.getProperty ("ESP_I18N_DIR");
      // System properties take precedence over environment variables for every setting read here.
      if (dirPath == null) {
        // get the path from os environment if it is not set in system property
        dirPath = System.getenv ("ESP_I18N_DIR");
      }
    }
    // if we still can not get path from system property and system environment, 
    // use ESP_HOME setting
    if (dirPath == null) {
      String espHome = System.getProperty ("ESP_HOME");
      if (espHome == null) {
        // get the path from os environment if it is not set in system property
        espHome = System.getenv ("ESP_HOME");
      }
      if (espHome != null) {
        // Example: with ESP_HOME set to /opt/esp, the configuration path becomes
        // /opt/esp/bin/i18n.
        dirPath = new File (new File (espHome, "bin"), "i18n").getAbsolutePath();
      }
    }
    if (dirPath == null) {
      throw new EspLocaleException (10006, 
                                    "The configuration path is not specified!");
    }
    
    // get locale name if it is not specified
    if (localeName == null) {
      // get the locale name from system property first
      localeName = System.getProperty ("ESP_I18N_LOCALE");
      if (localeName == null) {
        // get the locale name from os environment if it is not set in system property
        localeName = System.getenv ("ESP_I18N_LOCALE");
      }
    }
    
    // try to initialize EspLocaleUtil
    EspLocaleUtil.initialize ();
    
    // try to create a java locale object with the locale name
    Locale locale = EspLocaleUtil.getLocale (localeName);
    
    // get the I18N root folder
    String tempPath = (dirPath==null) ? "" : dirPath.trim ();
    // A path made only of blanks is rejected here, after trimming.
    if (tempPath.length () == 0) {
      throw new EspLocaleException (10005, 
                                    "The configuration path is not specified!");
    }
    File temp = new File (tempPath);
    if (! temp.exists ()) {
      throw new EspLocaleException (10007, 
                                   "The configuration path {0} is not exist!", 
                                   new Object [] {tempPath});
    } else if (temp.isFile ()) {
      throw new EspLocaleException (10008, 
                                   "The configuration path {0} is not a directory!", 
                                   new Object [] {tempPath});
    } else {
      I18N_ROOT_PATH      = temp;
      MODULE_ROOT_PATH    = null;
      
      // try to get the root path of the specified module, if the root path does not exist, 
      // the I18N_ROOT_PATH will be used instead
      tempPath = (moduleName == null) ? "" : moduleName.trim ();
      // A module directory is used only if it exists as a directory under the i18n root. Otherwise
      // the i18n root serves as the module root.
      if (tempPath.length () > 0) {
        temp = new File (I18N_ROOT_PATH, tempPath);
        if (temp.exists () && temp.isDirectory ()) {
          MODULE_ROOT_PATH  = temp;
        }
      }
      if (MODULE_ROOT_PATH == null) {
        MODULE_ROOT_PATH = I18N_ROOT_PATH;
      }
      
      // try to set up the folder for icons and the icon path
      ICON_ROOT_PATH = new File (MODULE_ROOT_PATH, FOLDER_ICONS);
      // A missing or invalid icons folder does not stop initialization. The cause is kept and
      // reported only when an icon is requested.
      if (! ICON_ROOT_PATH.exists ()) {
        ROOT_EXCEPTION_4_ICON_ROOT = new EspLocaleException 
                                            (10010, 
                                             "The icon root path {0} is not exist!", 
                                             new Object [] {ICON_ROOT_PATH.toURI ().toString ()});
        ICON_ROOT_PATH = null;
      } else if (ICON_ROOT_PATH.isFile ()) {
        ROOT_EXCEPTION_4_ICON_ROOT = new EspLocaleException 
                                            (10011, 
                                             "The icon root path {0} is not directory!", 
                                             new Object [] {ICON_ROOT_PATH.toURI ().toString ()});
        ICON_ROOT_PATH = null;
      } else {
        ROOT_EXCEPTION_4_ICON_ROOT = null;
      }

      // try to load the resource bundle configuration file for the specified module
      try {
        initializeResourceBundle ();
      } catch (EspLocaleException e) {
        EspLocaleUtil.logException (e);
        // A broken resource bundle config does not stop initialization. The error is logged and
        // returned by every later bundle lookup.
        ROOT_EXCEPTION_4_RESOURCE_BUNDLE = e;
      }
      
      // set up the initializing flag
      INITIALIZED = true;
      
      // set up the default locale esp locale
      setDefault (locale);
    }
  }
  
  /**
   * Shut down the EspLocale environment, reset all environment to be uninitialized.
   * All the resources associated with the EspLocale will be deleted or cleared.
   */
  public synchronized static void shutdown ()
  {
    // remove the default esp locale
    if (DEFAULT != null) {
      // The default locale is also in EspLOCALE_MAP, so it may be cleared twice, which clear
      // tolerates.
      DEFAULT.clear ();
      DEFAULT = null;
    }
    
    // clear resource bundle class loader
    RESOURCE_BUNDLE_CLASS_LOADER = null;
    ERROR_RESOURCE_BUNDLE_CLASS_LOADER = null;
    
    // clear default resource bundle name
    DEFAULT_RESOURCE_BUNDLE = null;
    
    // clear resource bundle Map
    if (RESOURCE_BUNDLE_MAP != null) {
      RESOURCE_BUNDLE_MAP.clear ();
      RESOURCE_BUNDLE_MAP = null;
    }
    
    // reset module root path and icon root path
    ROOT_EXCEPTION_4_RESOURCE_BUNDLE = null;
    MODULE_ROOT_PATH = null;
    ICON_ROOT_PATH = null;
    ROOT_EXCEPTION_4_ICON_ROOT = null;
    
    // remove the esp locale objects
    if (EspLOCALE_MAP != null) {
      // Every cached EspLocale is cleared, so references held by callers become empty objects.
      Iterator<EspLocale> it = EspLOCALE_MAP.values ().iterator ();
      while (it.hasNext ()) {
        EspLocale temp = it.next ();
        temp.clear ();
      }
      EspLOCALE_MAP.clear ();
      EspLOCALE_MAP = null;
    }
    
    // shutdown EspLocaleUtil
    EspLocaleUtil.shutdown ();
    
    // reset initialized flag
    INITIALIZED = false;
  }
  
  /**
   * Remove the specified EspLocale object from the EspLocale environment.
   * All the resources associated with the EspLocale will be deleted or cleared.
   * The default EspLocale can not be removed.
   */
  public synchronized static boolean remove (EspLocale esp)
  {
    if (esp == null) {
      return false;
    } else if (DEFAULT == esp) {
      return false;
    } else {
      // After removal, the next request for this locale builds a fresh EspLocale from the
      // configuration files.
      EspLOCALE_MAP.remove (esp.getLocale ());
      esp.clear ();
      return true;
    }
  }
  
  // clear the resource associated with this locale
  private void clear ()
  {
    // After clear the object holds no locale, formats or bundles. Callers still holding it get
    // "not configured" errors or nulls.
    _locale                 = null;
    _dateFormat             = null;
    _timeFormat             = null;
    _datetimeFormat         = null;
    // The shared DUMMY_MAP is compared by identity and never cleared, because every EspLocale
    // refers to it.
    if (_dateFormatMap != DUMMY_MAP) {
      _dateFormatMap.clear ();
      _dateFormatMap        = (HashMap<String, EspDateFormat>) DUMMY_MAP;
    }
    _intCurrencyFormat      = null;
    _decimalCurrencyFormat  = null;
    if (_currencyFormatMap != DUMMY_MAP) {
      _currencyFormatMap.clear ();
      _currencyFormatMap    = (HashMap<String, EspDecimalFormat>) DUMMY_MAP;
    }
    _intFormat              = null;
    _decimalFormat          = null;
    if (_numberFormatMap != DUMMY_MAP) {
      _numberFormatMap.clear ();
      _numberFormatMap      = (HashMap<String, EspDecimalFormat>) DUMMY_MAP;
    }
    _percentFormat          = null;
    if (_percentFormatMap != DUMMY_MAP) {
      _percentFormatMap.clear ();
      _percentFormatMap     = (HashMap<String, EspDecimalFormat>) DUMMY_MAP;
    }
    _defaultResourceBundle   = null;
    if (_resourceBundleMap != DUMMY_MAP) {
      _resourceBundleMap.clear ();
      _resourceBundleMap    = (HashMap<String, EspResourceBundle>) DUMMY_MAP;
    }
    _fileEncoding           = null;
    if (_fileEncodingMap != DUMMY_MAP) {
      _fileEncodingMap.clear ();
      _fileEncodingMap      = (HashMap<String, String>) DUMMY_MAP;
    }
    _iconPath               = null;
    _configureFile          = null;
    if (_errorMap != null) {
      _errorMap.clear ();
      _errorMap             = null;
    }
    _rootException          = null;
    _i18nResourceBundle     = null;
    // The dummy bundle is dropped as well, so the "2" getters may return null for a cleared
    // object.
    _dummyResourceBundle    = null;
  }
  
  // initialize the resource bundle map from resource bundle configuration file
  private static void initializeResourceBundle () 
    throws EspLocaleException
  {
    // set up class loader
    try {
      // Locale bundles are loaded from the module root, while the i18n error bundle is loaded from
      // the overall i18n root.
      RESOURCE_BUNDLE_CLASS_LOADER = new EspURLClassLoader 
                                        (new URL [] {MODULE_ROOT_PATH.toURI ().toURL ()}, 
                                         EspLocale.class.getClassLoader ());
      ERROR_RESOURCE_BUNDLE_CLASS_LOADER = new EspURLClassLoader 
                                                (new URL [] {I18N_ROOT_PATH.toURI ().toURL ()}, 
                                                 EspLocale.class.getClassLoader ());
    } catch (MalformedURLException e) {
        // ignored
    }

    // read the resource configuration file, if it's not found, ignore it
    File espResource  = new File (MODULE_ROOT_PATH, RESOURCE_BUNDLE_COFNIG_FILE);
    // A missing resource-bundle-config.xml is not an error. The static bundle map then stays null
    // and locales without their own resource-bundles element get no bundles.
    if (espResource.exists () && espResource.isFile ()) {
      Document    doc = null;
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
        // do not resolve external entities
        factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder ();
        doc = builder.parse (espResource.toURI ().toString ());
      } catch (Exception e) {
        // A parse failure is thrown to initialize. It is kept there as
        // ROOT_EXCEPTION_4_RESOURCE_BUNDLE, which every bundle getter reports first.
        throw new EspLocaleException (10041, 
                                      "Parsing resource bundle configuration file ({0}) failed because of ({1})!", 
                                      new Object [] {espResource.toURI ().toString (), 
                                                     e.getMessage ()});
      }
      Element     root = doc.getDocumentElement ();
      Element     temp = null;
      // initialize default resource bundle name and class
      temp = (Element) getNodeByName (root, ELEMENT_DEFAULT_RESOURCE_BUNDLE);
      if (temp != null) {
        DEFAULT_RESOURCE_BUNDLE = getAttribute (temp, ATTR_CLASS);
        if (DEFAULT_RESOURCE_BUNDLE == null) {
          EspLocaleUtil.logException (new EspLocaleException 
                                              (10047,  
                                               "The class of the default resource bundle can not be null!"));
          // "" is stored instead of null so that initResourceBundle can tell "no default element"
          // (null) apart from "element without a class" (empty), and report the latter for every
          // locale.
          DEFAULT_RESOURCE_BUNDLE = "";
        }
      }
      // initialize resource bundle name class Map
      NodeList    list = getNodesByName (root, ELEMENT_RESOURCE_BUNDLE);
      int         size = (list == null) ? 0 : list.getLength ();
      String      name = null;
      String      pathName = null;
      if (size > 0) {
        RESOURCE_BUNDLE_MAP = new HashMap <String, String> (size);
        for (int i = 0; i < size; i ++) {
          temp = (Element) list.item (i);
          name = getAttribute (temp, ATTR_NAME);
          if (name == null) {
            EspLocaleUtil.logException (new EspLocaleException 
                                                (10046, 
                                                 "The name of the resource bundle can not be null!"));
            // A bundle without a name cannot be looked up, so it is only logged.
            continue;
          }
          pathName = getAttribute (temp, ATTR_CLASS);
          if (pathName == null) {
            EspLocaleUtil.logException (new EspLocaleException 
                                                (10048,  
                                                 "The class of the resource bundle({0}) can not be null!", 
                                                 new Object [] {name}));
            // The name is still registered with an empty class. Each locale then records a
            // per-name error instead of just "not configured".
            RESOURCE_BUNDLE_MAP.put (name, "");
          } else {
            RESOURCE_BUNDLE_MAP.put (name, pathName);
          }
        }
      }
    }
  }
  
  // create one EspLocale object
  private static EspLocale createEspLocale (Locale l) 
  {
    EspLocale esp = null;
    esp = new EspLocale (l);
    // initialize I18N resource bundle firstly because all the errors will use this resource bundle
    esp.initializeI18NResoruceBundle ();
    try {
      // get configure file URI
      esp._configureFile = getConfigFileURI (l);
      // initialize this resource bundle with the locale configuration file
      initEspLocale (esp);
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, esp);
      // When no configuration file is found, the error is kept as _rootException. The object is
      // still created and cached, and every later getter rethrows this error.
      esp._rootException = e;
    }
    // put the new esp locale to the esp locale map, a null locale is never put in the map
    if (l != null) {
      EspLOCALE_MAP.put (l, esp);
    }
    return esp;
  }
  
  // initialize the esp locale from its locale configuration file
  private static void initEspLocale (EspLocale esp) 
  {
    Document    doc = null;
    String      xmlPath = esp._configureFile;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
      // do not resolve external entities
      factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = factory.newDocumentBuilder ();
      // The parse takes the file URI string produced by getConfigFileURI.
      doc = builder.parse (xmlPath);
    } catch (Exception e) {
      // A parse failure leaves every format unset and records _rootException. Each getter then
      // reports this one cause rather than "not configured".
      EspLocaleException ex = new EspLocaleException 
                                  (10023, 
                                   "Parsing locale configuration file ({0}) failed because of ({1})!", 
                                   new Object [] {xmlPath, e.getMessage ()});
      EspLocaleUtil.logException (ex, esp);
      // The early return also skips the icon path setup, so _iconPath stays null for this locale.
      esp._rootException = ex;
      return;
    }
    Element     root = doc.getDocumentElement ();
    if (root == null) {
      return;
    }
    Element     temp = null;
    Element     temp2 = null;
    NodeList    list = null;
    int         size = 0;
    String      name = null;
    /*
     * initialize character encodings
     */
    EspLocaleException ex1 = null;
    // getNodeByName searches all descendants and returns the first match in document order. A
    // later duplicate element is ignored.
    temp = (Element) getNodeByName (root, ELEMENT_CHARACTER_ENCODINGS);
    if (temp != null) {
      // initialize default character encoding
      temp2 = (Element) getNodeByName (temp, ELEMENT_DEFAULT_CHARACTER_ENCODING);
      if (temp2 != null) {
        try {
          esp._fileEncoding = initFileEncoding (ELEMENT_DEFAULT_CHARACTER_ENCODING, temp2);
        } catch (EspLocaleException e) {
          EspLocaleUtil.logException (e, esp);
          // Per-item failures are stored under "<element>_<name>" keys. The matching getter
          // rethrows the stored error when the item is missing.
          esp.putException (ELEMENT_CHARACTER_ENCODING + "_" + ELEMENT_DEFAULT_CHARACTER_ENCODING, e);
        }
      }
      list = getNodesByName (temp, ELEMENT_CHARACTER_ENCODING);
      size = (list == null) ? 0 : list.getLength ();
      if (size > 0) {
        // The fresh map replaces the shared DUMMY_MAP before any put. If two entries share a name,
        // the later one overwrites the earlier.
        esp._fileEncodingMap = new HashMap<String, String> (size);
        for (int i = 0; i < size; i ++) {
          temp2 = (Element) list.item (i);
          name = getAttribute (temp2, ATTR_NAME);
          // Entries without a name are logged and skipped, and they leave no entry in the error
          // map.
          if (name == null) {
            ex1 = new EspLocaleException 
                        (10061, 
                         "The character encoding name can not be null!");
            EspLocaleUtil.logException (ex1, esp);
            continue;
          }
          try {
            esp._fileEncodingMap.put (name, initFileEncoding (name, temp2));
          } catch (EspLocaleException e) {
            EspLocaleUtil.logException (e, esp);
            esp.putException (ELEMENT_CHARACTER_ENCODING + "_" + name, e);
          }
        }
      }
    }
    /*
     * initialize datetime format
     */
    temp = (Element) getNodeByName (root, ELEMENT_DATETIME_FORMATS);
    if (temp != null) {
      // initialize default date format
      temp2 = (Element) getNodeByName (temp, ELEMENT_DEFAULT_DATE_FORMAT);
      if (temp2 != null) {
        try {
          esp._dateFormat = initDateFormat (esp, ELEMENT_DEFAULT_DATE_FORMAT, temp2);
        } catch (EspLocaleException e) {
          EspLocaleUtil.logException (e, esp);
          esp.putException (ELEMENT_DATETIME_FORMAT + "_" + ELEMENT_DEFAULT_DATE_FORMAT, e);
        }
      }
      // initialize default time format
      temp2 = (Element) getNodeByName (temp, ELEMENT_DEFAULT_TIME_FORMAT);
      if (temp2 != null) {
        try {
          esp._timeFormat = initDateFormat (esp, ELEMENT_DEFAULT_TIME_FORMAT, temp2);
        } catch (EspLocaleException e) {
          EspLocaleUtil.logException (e, esp);
          esp.putException (ELEMENT_DATETIME_FORMAT + "_" + ELEMENT_DEFAULT_TIME_FORMAT, e);
        }
      }
      // initialize default datetime format
      temp2 = (Element) getNodeByName (temp, ELEMENT_DEFAULT_DATETIME_FORMAT);
      if (temp2 != null) {
        try {
          esp._datetimeFormat = initDateFormat (esp, ELEMENT_DEFAULT_DATETIME_FORMAT, temp2);
        } catch (EspLocaleException e) {
          EspLocaleUtil.logException (e, esp);
          esp.putException (ELEMENT_DATETIME_FORMAT + "_" + ELEMENT_DEFAULT_DATETIME_FORMAT, e);
        }
      }
      // initialize date format map
      list = getNodesByName (temp, ELEMENT_DATETIME_FORMAT);
      size = (list == null) ? 0 : list.getLength ();
      if (size > 0) {
        // Each named date format is stored under its name attribute. A failed pattern leaves no
        // entry but records the error for the getter.
        esp._dateFormatMap = new HashMap<String, EspDateFormat> (size);
        for (int i = 0; i < size; i ++) {
          temp2 = (Element) list.item (i);
          name = getAttribute (temp2, ATTR_NAME);
          if (name == null) {
            EspLocaleUtil.logException (new EspLocaleException 
                                                (10105, 
                                                 "The name of the specified date format can not be null!"), esp);
            continue;
          }
          try {
            esp._dateFormatMap.put (name, initDateFormat (esp, name, temp2));
          } catch (EspLocaleException e) {
            EspLocaleUtil.logException (e, esp);
            esp.putException (ELEMENT_DATETIME_FORMAT + "_" + name, e);
          }
        }
      }
    }
    /*
     * initialize number format
     */
    temp = (Element) getNodeByName (root, ELEMENT_NUMBER_FORMATS);
    if (temp != null) {
      // initialize default int format
      temp2 = (Element) getNodeByName (temp, ELEMENT_DEFAULT_INT_FORMAT);
      if (temp2 != null) {
        try {
          esp._intFormat = initNumberFormat (esp, 
                                             ELEMENT_DEFAULT_INT_FORMAT, 
                                             temp2, 
                                             EspDecimalFormat.DecimalFormatType.INT_FORMAT);
        } catch (EspLocaleException e) {
          EspLocaleUtil.logException (e, esp);
          esp.putException (ELEMENT_NUMBER_FORMAT + "_" + ELEMENT_DEFAULT_INT_FORMAT, e);
        }
      }
      // initialize default decimal format
      temp2 = (Element) getNodeByName (temp, ELEMENT_DEFAULT_DECIMAL_FORMAT);
      if (temp2 != null) {
        try {
          esp._decimalFormat = initNumberFormat (esp, 
                                                 ELEMENT_DEFAULT_DECIMAL_FORMAT, 
                                                 temp2, 
                                                 EspDecimalFormat.DecimalFormatType.DECIMAL_FORMAT);
        } catch (EspLocaleException e) {
          EspLocaleUtil.logException (e, esp);
          esp.putException (ELEMENT_NUMBER_FORMAT + "_" + ELEMENT_DEFAULT_DECIMAL_FORMAT, e);
        }
      }
      // initialize number format map
      list = getNodesByName (temp, ELEMENT_NUMBER_FORMAT);
      size = (list == null) ? 0 : list.getLength ();
      if (size > 0) {
        // Named number formats use the NUMBER_FORMAT type, which falls to the plain locale number
        // instance.
        esp._numberFormatMap = new HashMap<String, EspDecimalFormat> (size);
        for (int i = 0; i < size; i ++) {
          temp2 = (Element) list.item (i);
          name = getAttribute (temp2, ATTR_NAME);
          if (name == null) {
            EspLocaleUtil.logException (new EspLocaleException 
                                                (10124, 
                                                 "The name of the specified number format({0}) can not be null!"), esp);
            continue;
          }
          try {
            esp._numberFormatMap.put (name, initNumberFormat (esp, 
                                                              name, 
                                                              temp2, 
                                                              EspDecimalFormat.DecimalFormatType.NUMBER_FORMAT));
          } catch (EspLocaleException e) {
            EspLocaleUtil.logException (e, esp);
            esp.putException (ELEMENT_NUMBER_FORMAT + "_" + name, e);
          }
        }
      }
    }
    /*
     * initialize percent format
     */
    temp = (Element) getNodeByName (root, ELEMENT_PERCENT_FORMATS);
    if (temp != null) {
      // initialize default percent format
      temp2 = (Element) getNodeByName (temp, ELEMENT_DEFAULT_PERCENT_FORMAT);
      if (temp2 != null) {
        try {
          esp._percentFormat = initNumberFormat (esp, 
                                                 ELEMENT_DEFAULT_PERCENT_FORMAT, 
                                                 temp2, 
                                                 EspDecimalFormat.DecimalFormatType.PERCENT_FORMAT);
        } catch (EspLocaleException e) {
          EspLocaleUtil.logException (e, esp);
          esp.putException (ELEMENT_PERCENT_FORMAT + "_" + ELEMENT_DEFAULT_PERCENT_FORMAT, e);
        }
      }
      // initialize percent format map
      list = getNodesByName (temp, ELEMENT_PERCENT_FORMAT);
      size = (list == null) ? 0 : list.getLength ();
      if (size > 0) {
        esp._percentFormatMap = new HashMap<String, EspDecimalFormat> (size);
        for (int i = 0; i < size; i ++) {
          temp2 = (Element) list.item (i);
          name = getAttribute (temp2, ATTR_NAME);
          if (name == null) {
            EspLocaleUtil.logException (new EspLocaleException 
                                                (10143, 
                                                 "The name of the specified percent format({0}) can not be null!"), esp);
            continue;
          }
          try {
            // Named percent formats use the same settings path as the default percent format.
            esp._percentFormatMap.put (name, initNumberFormat (esp, 
                                                               name, 
                                                               temp2, 
                                                               EspDecimalFormat.DecimalFormatType.PERCENT_FORMAT));
          } catch (EspLocaleException e) {
            EspLocaleUtil.logException (e, esp);
            esp.putException (ELEMENT_PERCENT_FORMAT + "_" + name, e);
          }
        }
      }
    }
    /*
     * initialize currency format
     */
    temp = (Element) getNodeByName (root, ELEMENT_CURRENCY_FORMATS);
    if (temp != null) {
      // initialize default int currency format
      temp2 = (Element) getNodeByName (temp, ELEMENT_DEFAULT_INT_CURRENCY_FORMAT);
      if (temp2 != null) {
        try {
          esp._intCurrencyFormat = initNumberFormat (esp, 
                                                     ELEMENT_DEFAULT_INT_CURRENCY_FORMAT, 
                                                     temp2, 
                                                     EspDecimalFormat.DecimalFormatType.INT_CURRENCY_FORMAT);
        } catch (EspLocaleException e) {
          EspLocaleUtil.logException (e, esp);
          esp.putException (ELEMENT_CURRENCY_FORMAT + "_" + ELEMENT_DEFAULT_INT_CURRENCY_FORMAT, e);
        }
      }
      // initialize default decimal currency format
      temp2 = (Element) getNodeByName (temp, ELEMENT_DEFAULT_DECIMAL_CURRENCY_FORMAT);
      if (temp2 != null) {
        try {
          esp._decimalCurrencyFormat = initNumberFormat (esp, 
                                                         ELEMENT_DEFAULT_DECIMAL_CURRENCY_FORMAT, 
                                                         temp2, 
                                                         EspDecimalFormat.DecimalFormatType.DECIMAL_CURRENCY_FORMAT);
        } catch (EspLocaleException e) {
          EspLocaleUtil.logException (e, esp);
          esp.putException (ELEMENT_CURRENCY_FORMAT + "_" + ELEMENT_DEFAULT_DECIMAL_CURRENCY_FORMAT, e);
        }
      }
      // initialize currency format map
      list = getNodesByName (temp, ELEMENT_CURRENCY_FORMAT);
      size = (list == null) ? 0 : list.getLength ();
      if (size > 0) {
        esp._currencyFormatMap = new HashMap<String, EspDecimalFormat> (size);
        for (int i = 0; i < size; i ++) {
          temp2 = (Element) list.item (i);
          name = getAttribute (temp2, ATTR_NAME);
          if (name == null) {
            EspLocaleUtil.logException (new EspLocaleException 
                                                (10164, 
                                                 "The name of the specified currency format({0}) can not be null!"), esp);
            continue;
          }
          try {
            // Named currency formats use CURRENCY_FORMAT and keep the locale's currency fraction
            // digits.
            esp._currencyFormatMap.put (name, initNumberFormat (esp, 
                                                                name, 
                                                                temp2, 
                                                                EspDecimalFormat.DecimalFormatType.CURRENCY_FORMAT));
          } catch (EspLocaleException e) {
            EspLocaleUtil.logException (e, esp);
            esp.putException (ELEMENT_CURRENCY_FORMAT + "_" + name, e);
          }
        }
      }
    }
    /*
     * initialize resource bundle
     */
    Element rbTemp = (Element) getNodeByName (root, ELEMENT_RESOURCE_BUNDLES);
    // A null rbTemp, when the locale file has no resource-bundles element, makes
    // initResourceBundle fall back to the module-wide resource-bundle-config.xml.
    initResourceBundle (esp, rbTemp);
    
    /*
     * initialize the icon path
     */
    esp._iconPath = getIconDirectory (esp.getLocale ());
  }
  
  // get the esp locale configuration file for the specified locale
  private static final String getConfigFileURI (Locale l) 
    throws EspLocaleException
  {
    File f = null;
    // A null locale means the end of the fallback chain. Only the base locale-config.xml is tried,
    // and if it is missing or is a directory an exception is thrown instead of a URI.
    if (l == null) {
      // the default locale configuration file
      f = new File (MODULE_ROOT_PATH, LOCALE_CONFIG_BASE_NAME + ".xml");
      if (f.exists ()) {
        if (f.isDirectory ()) {
          throw new EspLocaleException (10022, 
                                        "The default locale configuration file ({0}) is not a file!", 
                                        new Object [] {f.getAbsolutePath ()});
        } else {
          return f.toURI ().toString ();
        }
      } else {
        throw new EspLocaleException (10021, 
                                      "The default locale configuration file ({0}) is not exist!", 
                                      new Object [] {f.getAbsolutePath ()});
      }
    } else {
      // The file name is built from Locale.toString, for example locale-config_fr_CA.xml for
      // fr_CA.
      f = new File (MODULE_ROOT_PATH, LOCALE_CONFIG_BASE_NAME + "_" + l.toString () + ".xml");
    }
    if (f.exists () && f.isFile ()) {
      return f.toURI ().toString ();
    } else if (l.getVariant () != null && l.getVariant ().length () > 0) {
      // The configuration file is looked up from most to least specific locale. For example, for
      // en_US_WIN the order is locale-config_en_US_WIN.xml, then locale-config_en_US.xml, then
      // locale-config_en.xml, then locale-config.xml.
      return getConfigFileURI (new Locale (l.getLanguage (), l.getCountry ()));
    } else if (l.getCountry () != null && l.getCountry ().length () > 0) {
      return getConfigFileURI (new Locale (l.getLanguage ()));
    } else {
      // A language-only locale with no matching file falls back to the base configuration file.
      return getConfigFileURI (null);
    }
  }
  
  // get the icon directory for the specified locale
  private static final File getIconDirectory (Locale l) 
  {
    // With no valid icons root, every locale gets a null icon path. The icon getters then report
    // ROOT_EXCEPTION_4_ICON_ROOT.
    if (ICON_ROOT_PATH == null) {
      return null;
    } else if (l == null) {
      // A null locale is the last step of the fallback and returns the icons root directly.
      return ICON_ROOT_PATH;
    } else {
      File f = new File (ICON_ROOT_PATH, l.toString ());
      if (f.exists () && f.isDirectory ()) {
        return f;
      } else if (l.getVariant () != null && l.getVariant ().length () > 0) {
        // The icon directory uses the same fallback as the configuration file. For example,
        // icons/en_US_WIN, then icons/en_US, then icons/en, and finally the icons root itself.
        return getIconDirectory (new Locale (l.getLanguage (), l.getCountry ()));
      } else if (l.getCountry () != null && l.getCountry ().length () > 0) {
        return getIconDirectory (new Locale (l.getLanguage ()));
      } else {
        return getIconDirectory (null);
      }
    }
  }
  
  // get the node object with the specified node name
  private static final Node getNodeByName (Element e, String name)
  {
    Node node = null;
    NodeList list = e.getElementsByTagName (name);
    // getElementsByTagName matches at any depth, so a same-named element nested deeper is also
    // found.
    if (list == null || list.getLength () == 0) {
      node = null;
    } else {
      node = list.item (0);
    }
    return node;
  }

  // get the node list with the specified node name
  private static final NodeList getNodesByName (Element e, String name)
  {
    NodeList list = null;
    list = e.getElementsByTagName (name);
    // An empty result is turned into null so that callers can test for null only.
    if (list == null || list.getLength () == 0) {
      list = null;
    }
    return list;
  }

  // get the value of the specified attribute
  private static final String getAttribute (Element e, String name) 
  {
    // A missing attribute gives null, while an attribute present but empty gives "". Most callers
    // treat only null as absent.
    Attr a = e.getAttributeNode (name);
    if (a == null) {
      return null;
    } else {
      return a.getValue ();
    }
  }

  // try to initialize resource bundle from the specified element
  // 'root' is the element for ELEMENT_RESOURCE_BUNDLES 
  private static final void initResourceBundle (EspLocale esp, Element root) 
  {
    Element     temp = null;
    String      name = null;
    NodeList    list = null;
    int         size = 0;
    String      pathName = null;
    EspLocaleException e = null;

    // if root is null, the resource bundles from the resource bundle configuration file are used
    if (root != null) {
      temp = (Element) getNodeByName (root, ELEMENT_DEFAULT_RESOURCE_BUNDLE);
      if (temp != null) {
        name = ELEMENT_DEFAULT_RESOURCE_BUNDLE;
        pathName = getAttribute (temp, ATTR_CLASS);
        if (pathName == null) {
          e = new EspLocaleException 
                    (10047,  
                     "The class of the default resource bundle can not be null!");
          esp.putException (ELEMENT_RESOURCE_BUNDLE + "_" + name, e);
          EspLocaleUtil.logException (e);
        } else {
          try {
            ResourceBundle rb = ResourceBundle.getBundle (pathName, 
                                                          esp.getLocale (), 
                                                          RESOURCE_BUNDLE_CLASS_LOADER);
            esp._defaultResourceBundle = new EspDefaultResourceBundle (name, pathName, rb, esp);
          } catch (Throwable ex) {
            e = new EspLocaleException (10045, 
                                        "Load property file({1}) for the resource bundle({0}) failed because of {2}!", 
                                        new Object [] {name, pathName, ex.getMessage ()});
            EspLocaleUtil.logException (e, esp);
            esp.putException (ELEMENT_RESOURCE_BUNDLE + "_" + name, e);
          }
        }
      }
      list = getNodesByName (root, ELEMENT_RESOURCE_BUNDLE);
      size = (list == null) ? 0 : list.getLength ();
      if (size > 0) {
        esp._resourceBundleMap = new HashMap <String, EspResourceBundle> (size);
        for (int i = 0; i < size; i ++) {
          temp = (Element) list.item (i);
          name = getAttribute (temp, ATTR_NAME);
          if (name == null) {
            EspLocaleUtil.logException (new EspLocaleException 
                                                (10046, 
                                                 "The name of the resource bundle can not be null!"));
            continue;
          }
          pathName = getAttribute (temp, ATTR_CLASS);
          if (pathName == null) {
            e = new EspLocaleException 
                      (10048,  
                       "The class of the resource bundle({0}) can not be null!", 
                       new Object [] {name});
            EspLocaleUtil.logException (e);
            esp.putException (ELEMENT_RESOURCE_BUNDLE + "_" + name, e);
          } else {
            try {
              ResourceBundle rb = ResourceBundle.getBundle (pathName, 
                                                            esp.getLocale (), 
                                                            RESOURCE_BUNDLE_CLASS_LOADER);
              esp._resourceBundleMap.put (name, new EspDefaultResourceBundle (name, pathName, rb, esp));
            } catch (Throwable ex) {
              e = new EspLocaleException (10045, 
                                          "Load property file({1}) for the resource bundle({0}) failed because of {2}!", 
                                          new Object [] {name, pathName, ex.getMessage ()});
              EspLocaleUtil.logException (e, esp);
              esp.putException (ELEMENT_RESOURCE_BUNDLE + "_" + name, e);
            }
          }
        }
      }
    } else {
      // DEFAULT_RESOURCE_BUNDLE is null when the module config had no default element. It is ""
      // when the element was present but had no class, and that case is reported here.
      if (DEFAULT_RESOURCE_BUNDLE != null) {
        name = ELEMENT_DEFAULT_RESOURCE_BUNDLE;
        if (DEFAULT_RESOURCE_BUNDLE.length () == 0) {
          e = new EspLocaleException 
                    (10047,  
                     "The class of the default resource bundle can not be null!");
          EspLocaleUtil.logException (e);
          esp.putException (ELEMENT_RESOURCE_BUNDLE + "_" + name, e);
        } else {
          try {
            ResourceBundle rb = ResourceBundle.getBundle (DEFAULT_RESOURCE_BUNDLE, 
                                                          esp.getLocale (), 
                                                          RESOURCE_BUNDLE_CLASS_LOADER);
            esp._defaultResourceBundle = new EspDefaultResourceBundle (name, DEFAULT_RESOURCE_BUNDLE, rb, esp);
          } catch (Throwable ex) {
            e = new EspLocaleException (10045, 
                                        "Load property file({1}) for the resource bundle({0}) failed because of {2}!", 
                                        new Object [] {name, DEFAULT_RESOURCE_BUNDLE, ex.getMessage ()});
            EspLocaleUtil.logException (e, esp);
            esp.putException (ELEMENT_RESOURCE_BUNDLE + "_" + name, e);
          }
        }
      }
      if (RESOURCE_BUNDLE_MAP != null) {
        // Each locale builds its own bundle objects from the shared name-to-class map, so the same
        // name resolves against this locale's properties.
        esp._resourceBundleMap = new HashMap <String, EspResourceBundle> (RESOURCE_BUNDLE_MAP.size ());
        Iterator<String> it = RESOURCE_BUNDLE_MAP.keySet ().iterator ();
        while (it.hasNext ()) {
          name = it.next ();
          pathName = RESOURCE_BUNDLE_MAP.get (name);
          // An empty class name is the marker stored when the module config gave a bundle name
          // without a class. It is reported per bundle.
          if (pathName.length () == 0) {
            e = new EspLocaleException 
                      (10048,  
                       "The class of the resource bundle({0}) can not be null!", 
                       new Object [] {name});
            EspLocaleUtil.logException (e);
            esp.putException (ELEMENT_RESOURCE_BUNDLE + "_" + name, e);
          } else {
            try {
              ResourceBundle rb = ResourceBundle.getBundle (pathName, 
                                                            esp.getLocale (), 
                                                            RESOURCE_BUNDLE_CLASS_LOADER);
              esp._resourceBundleMap.put (name, new EspDefaultResourceBundle (name, pathName, rb, esp));
            } catch (Throwable ex) {
              e = new EspLocaleException (10045, 
                                          "Load property file({1}) for the resource bundle({0}) failed because of {2}!", 
                                          new Object [] {name, pathName, ex.getMessage ()});
              EspLocaleUtil.logException (e, esp);
              esp.putException (ELEMENT_RESOURCE_BUNDLE + "_" + name, e);
            }
          }
        }
      }
    }
  }
  
  // try to initialize one character encoding from the specified element
  // root is the character encoding element, the encoding is given by its 'encoding' attribute
  private static final String initFileEncoding (String name, Element root) 
    throws EspLocaleException
  {
    // The encoding value comes from the "encoding" attribute, which has no named constant above.
    String encoding = getAttribute (root, "encoding");
    if (encoding == null) {
      throw new EspLocaleException (10062, 
                                    "The character encoding of the name({0}) can not be null!", 
                                    new Object [] {name});
    } else {
      try {
        "encoding".getBytes (encoding);
        return encoding;
      } catch (Exception e) {
        throw new EspLocaleException (10063, 
                                      "The specified character encoding ({1}) for character encoding({0}) is not supported!", 
                                      new Object [] {name, encoding});
      }
    }
  }
  
  // try to initialize one datetime format from the specified element
  // the value assigned to name is one of ELEMENT_DEFAULT_DATE_FORMAT, ELEMENT_DEFAULT_TIME_FORMAT,
  // ELEMENT_DEFAULT_DATETIME_FORMAT and the name attribute of ELEMENT_DATETIME_FORMAT
  private static final EspDateFormat initDateFormat (EspLocale esp, String name, Element root) 
    throws EspLocaleException
  {
    // A LONG date instance supplies the locale's symbols, such as month names. The configured
    // pattern then replaces its layout.
    SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.LONG, 
                                                                                  esp.getLocale ());
    String pattern = getAttribute (root, ATTR_PATTERN);
    if (pattern == null) {
      throw new EspLocaleException (10106, 
                                    "The pattern of the specified date format({0}) can not be null!", 
                                    new Object [] {name});
    } else {
      try {
        // applyPattern rejects malformed patterns, for example an unknown letter, and that is
        // reported as an invalid pattern.
        format.applyPattern (pattern);
      } catch (Exception ex) {
        throw new EspLocaleException (10107, 
                                      "The pattern({1}) of the specified date format({0}) is invalid!", 
                                      new Object [] {name, pattern});
      }
      return new EspDefaultDateFormat (name, format, esp);
    }
  }
  
  // try to initialize one decimal format from the specified element
  // the value assigned to name is the element name of a default format or the name attribute 
  // of a number, percent or currency format
  private static final EspDecimalFormat initNumberFormat (EspLocale esp, 
                                                          String name, 
                                                          Element root, 
                                                          EspDecimalFormat.DecimalFormatType type)
    throws EspLocaleException
  {
    DecimalFormat   format = null;
    String          value = null;
    int             code = 0;
    String          message  = null;
    String          pureSymbol = null;
    
    switch (type) {
      case INT_FORMAT: {
        format = (DecimalFormat) DecimalFormat.getNumberInstance (esp.getLocale ());
        // The integer number format is forced to zero fraction digits. For example, 12.7 formats
        // as "13" under the default rounding, and the fraction attributes are skipped later so
        // this cannot be undone.
        format.setMinimumFractionDigits (0);
        format.setMaximumFractionDigits (0);
        // code and message pick the error text family (number, currency or percent) for every
        // invalid attribute reported below.
        code = 10125;
        message = "The value({2}) of attribute({1}) of number format({0}) is invalid!";
        break;
      }
      // DECIMAL_FORMAT and any type not listed share the plain locale number instance with its own
      // fraction settings. The NUMBER_FORMAT type used for named formats lands here.
      case DECIMAL_FORMAT:
      default: {
        format = (DecimalFormat) DecimalFormat.getNumberInstance (esp.getLocale ());
        code = 10125;
        message = "The value({2}) of attribute({1}) of number format({0}) is invalid!";
        break;
      }
      case INT_CURRENCY_FORMAT: {
        format = (DecimalFormat) DecimalFormat.getCurrencyInstance (esp.getLocale ());
        // The integer currency format likewise shows no fraction digits.
        format.setMinimumFractionDigits (0);
        format.setMaximumFractionDigits (0);
        code = 10165;
        message = "The value({2}) of attribute({1}) of currency format({0}) is invalid!";
        break;
      }
      // Named currency formats and the default decimal currency format share the locale currency
      // instance and keep its fraction digits.
      case DECIMAL_CURRENCY_FORMAT:
      case CURRENCY_FORMAT: {
        format = (DecimalFormat) DecimalFormat.getCurrencyInstance (esp.getLocale ());
        code = 10165;
        message = "The value({2}) of attribute({1}) of currency format({0}) is invalid!";
        break;
      }
      case PERCENT_FORMAT: {
        format = (DecimalFormat) DecimalFormat.getPercentInstance (esp.getLocale ());
        code = 10144;
        message = "The value({2}) of attribute({1}) of percent format({0}) is invalid!";
        break;
      }
    }
    // The format hands back a copy of its symbols. Every change below is made on this copy and
    // applied later with setDecimalFormatSymbols.
    DecimalFormatSymbols symbols = format.getDecimalFormatSymbols ();
    // percent sign
    if (type == EspDecimalFormat.DecimalFormatType.PERCENT_FORMAT) {
      value = getAttribute (root, ATTR_PERCENT_SYMBOL);
      if (value != null) {
        try {
          // Only the first character of the attribute is used. An empty value makes charAt throw,
          // and that is reported as an invalid attribute value.
          symbols.setPercent (value.charAt (0));
        } catch (Throwable ex) {
          throw new EspLocaleException (code, message, new Object [] {name, ATTR_PERCENT_SYMBOL, value});
        }
      }
      // pureSymbol is the percent character actually in effect, whether configured or from the
      // locale. It is used below to keep the symbol when user prefixes or suffixes replace the
      // locale's.
      pureSymbol = String.valueOf (symbols.getPercent ());
    }
    // currency sign
    if (type == EspDecimalFormat.DecimalFormatType.CURRENCY_FORMAT 
        || type == EspDecimalFormat.DecimalFormatType.INT_CURRENCY_FORMAT
        || type == EspDecimalFormat.DecimalFormatType.DECIMAL_CURRENCY_FORMAT) {
      value = getAttribute (root, ATTR_CURRENCY_SYMBOL);
      if (value != null) {
        try {
          symbols.setCurrencySymbol (value);
        } catch (Throwable ex) {
          throw new EspLocaleException (code, message, new Object [] {name, ATTR_CURRENCY_SYMBOL, value});
        }
      }
      // For the three currency types, pureSymbol is the currency symbol in effect. For plain
      // number formats it stays null, and the prefix and suffix attributes are then applied
      // exactly as written.
      pureSymbol = symbols.getCurrencySymbol ();
    }
    // decimal mark
    if (type != EspDecimalFormat.DecimalFormatType.INT_CURRENCY_FORMAT 
        && type != EspDecimalFormat.DecimalFormatType.INT_FORMAT) {
      value = getAttribute (root, ATTR_DECIMAL_SEPARATOR);
      if (value != null) {
        try {
          symbols.setDecimalSeparator (value.charAt (0));
        } catch (Throwable ex) {
          throw new EspLocaleException (code, message, new Object [] {name, ATTR_DECIMAL_SEPARATOR, value});
        }
      }
    }
    // grouping sign
    value = getAttribute (root, ATTR_GROUPING_SEPARATOR);
    if (value != null) {
      try {
        symbols.setGroupingSeparator (value.charAt (0));
      } catch (Throwable ex) {
        throw new EspLocaleException (code, message, new Object [] {name, ATTR_GROUPING_SEPARATOR, value});
      }
    }
    // not a number
    value = getAttribute (root, ATTR_NAN_SYMBOL);
    if (value != null) {
      try {
        symbols.setNaN (value);
      } catch (Throwable ex) {
        throw new EspLocaleException (code, message, new Object [] {name, ATTR_NAN_SYMBOL, value});
      }
    }
    // infinity
    value = getAttribute (root, ATTR_INFINITY_SYMBOL);
    if (value != null) {
      try {
        symbols.setInfinity (value);
      } catch (Throwable ex) {
        throw new EspLocaleException (code, message, new Object [] {name, ATTR_INFINITY_SYMBOL, value});
      }
    }
    // zero digit
    value = getAttribute (root, ATTR_ZERO_SYMBOL);
    if (value != null) {
      try {
        symbols.setZeroDigit (value.charAt (0));
      } catch (Throwable ex) {
        throw new EspLocaleException (code, message, new Object [] {name, ATTR_ZERO_SYMBOL, value});
      }
    }
    
    // The symbols are applied before the prefixes and suffixes are read. That way the
    // negative-prefix checks below see the configured currency or percent symbol, not the locale
    // default.
    format.setDecimalFormatSymbols (symbols);
    
    // minus
    value = getAttribute (root, ATTR_MINUS_SIGN);
    if (value != null) {
      try {
        if (pureSymbol != null) {
          String tempString = format.getNegativePrefix ();
          // The prefix is rewritten only if the locale's default negative prefix already contains
          // the symbol. Otherwise it is left as the locale made it, and only the minus-sign symbol
          // changes below.
          if (tempString.indexOf (pureSymbol) >= 0) {
            if (tempString.endsWith (pureSymbol)) {
              // When a minus sign is configured for a percent or currency format, the negative
              // prefix is rebuilt around the symbol. For example, a locale prefix "-$" ends with
              // "$", so a minus-sign value "~" gives "~$". A prefix that does not end with the
              // symbol, such as "$-", gives "$~" instead. Only the first character of the
              // attribute is used.
              tempString = value.charAt (0) + pureSymbol;
            } else {
              tempString = pureSymbol + value.charAt (0);
            }
            format.setNegativePrefix (tempString);
          }
          if (format.getNegativeSuffix ().indexOf (pureSymbol) >= 0) {
            // If the default negative suffix carries the symbol, the suffix is reduced to the
            // symbol alone. This drops any other suffix text the locale placed around it.
            format.setNegativeSuffix (pureSymbol);
          }
        }
        // The minus sign is stored into the local symbols copy. It takes effect only through the
        // second setDecimalFormatSymbols call that follows.
        symbols.setMinusSign (value.charAt (0));
      } catch (Throwable ex) {
        throw new EspLocaleException (code, message, new Object [] {name, ATTR_MINUS_SIGN, value});
      }
    }
    // DecimalFormat keeps its own copy of the symbols, so the minus sign changed above must be set
    // again. Without this second call the configured minus sign would never reach the format.
    format.setDecimalFormatSymbols (symbols);
    
    // maximum integer digits
    value = getAttribute (root, ATTR_MAX_INTEGER_DIGITS);
    if (value != null) {
      try {
        // A value that is not an integer is reported as invalid. The digit setters themselves
        // clamp negative counts rather than failing.
        format.setMaximumIntegerDigits (Integer.parseInt(value));
      } catch (Throwable ex) {
        throw new EspLocaleException (code, message, new Object [] {name, ATTR_MAX_INTEGER_DIGITS, value});
      }
    }
    // minimum integer digits
    value = getAttribute (root, ATTR_MIN_INTEGER_DIGITS);
    if (value != null) {
      try {
        format.setMinimumIntegerDigits (Integer.parseInt(value));
      } catch (Throwable ex) {
        throw new EspLocaleException (code, message, new Object [] {name, ATTR_MIN_INTEGER_DIGITS, value});
      }
    }
    // maximum fraction digits
    if (type != EspDecimalFormat.DecimalFormatType.INT_CURRENCY_FORMAT 
        && type != EspDecimalFormat.DecimalFormatType.INT_FORMAT) {
      value = getAttribute (root, ATTR_MAX_FRACTION_DIGITS);
      if (value != null) {
        try {
          format.setMaximumFractionDigits (Integer.parseInt(value));
        } catch (Throwable ex) {
          throw new EspLocaleException (code, message, new Object [] {name, ATTR_MAX_FRACTION_DIGITS, value});
        }
      }
      // minimum fraction digits
      value = getAttribute (root, ATTR_MIN_FRACTION_DIGITS);
      if (value != null) {
        try {
          format.setMinimumFractionDigits (Integer.parseInt(value));
        } catch (Throwable ex) {
          throw new EspLocaleException (code, message, new Object [] {name, ATTR_MIN_FRACTION_DIGITS, value});
        }
      }
      // rounding mode
      value = getAttribute (root, ATTR_ROUNDING_MODE);
      if (value != null) {
        // the rounding mode is set through reflection
        Method roundingMode = null;
        try {
          // setRoundingMode is looked up by reflection. If the lookup fails, the rounding
          // attribute is ignored silently and the format keeps its default rounding.
          roundingMode = DecimalFormat.class.getMethod ("setRoundingMode", RoundingMode.class);
        } catch (Throwable ex) {
        }
        if (roundingMode != null) {
          try {
            // Names are matched case-insensitively against the RoundingMode constants. For example
            // "half_up" selects HALF_UP. Any other text is an invalid-value error.
            if (value.equalsIgnoreCase ("UP")) {
              roundingMode.invoke (format, RoundingMode.UP);
            } else if (value.equalsIgnoreCase ("DOWN")) {
              roundingMode.invoke (format, RoundingMode.DOWN);
            } else if (value.equalsIgnoreCase ("CEILING")) {
              roundingMode.invoke (format, RoundingMode.CEILING);
            } else if (value.equalsIgnoreCase ("FLOOR")) {
              roundingMode.invoke (format, RoundingMode.FLOOR);
            } else if (value.equalsIgnoreCase ("HALF_UP")) {
              roundingMode.invoke (format, RoundingMode.HALF_UP);
            } else if (value.equalsIgnoreCase ("HALF_DOWN")) {
              roundingMode.invoke (format, RoundingMode.HALF_DOWN);
            } else if (value.equalsIgnoreCase ("HALF_EVEN")) {
              roundingMode.invoke (format, RoundingMode.HALF_EVEN);
            } else {
              throw new EspLocaleException (code, message, new Object [] {name, ATTR_ROUNDING_MODE, value});
            }
          } catch (EspLocaleException ex) {
            // The invalid-name error is rethrown unchanged so it is not swallowed by the generic
            // catch below.
            throw ex;
          } catch (Exception ex) {
            // A failure while invoking the method is only printed. The format is still returned,
            // using its previous rounding mode.
            ex.printStackTrace ();
          }
        }
      }
    }
    // grouping used
    value = getAttribute (root, ATTR_GROUPING_USED);
    if (value != null) {
      try {
        // Boolean.parseBoolean never throws. Any value other than "true" in any case turns
        // grouping off.
        format.setGroupingUsed (Boolean.parseBoolean (value));
      } catch (Throwable ex) {
        throw new EspLocaleException (code, message, new Object [] {name, ATTR_GROUPING_USED, value});
      }
    }
    // grouping size
    value = getAttribute (root, ATTR_GROUPING_SIZE);
    if (value != null) {
      try {
        // Integer.parseInt fails on non-numeric text, and that is reported as an invalid grouping
        // size.
        format.setGroupingSize (Integer.parseInt(value));
      } catch (Throwable ex) {
        throw new EspLocaleException (code, message, new Object [] {name, ATTR_GROUPING_SIZE, value});
      }
    }
    // positive prefix and suffix
    boolean hasCurrencySymbol = false;
    String positivePrefix = getAttribute (root, ATTR_POSITIVE_PREFIX);
    String positiveSuffix = getAttribute (root, ATTR_POSITIVE_SUFFIX);
    // hasCurrencySymbol is true when either the configured prefix or suffix already contains the
    // symbol. In that case both are applied exactly as written and the symbol is not added again.
    if (positivePrefix != null && pureSymbol != null) {
      hasCurrencySymbol = positivePrefix.indexOf (pureSymbol) >= 0;
    }
    // The suffix is tested only if the prefix did not already contain the symbol. A single hit on
    // either side is enough to suppress the automatic insertion on both.
    if (positiveSuffix != null && pureSymbol != null && hasCurrencySymbol == false) {
      hasCurrencySymbol = positiveSuffix.indexOf (pureSymbol) >= 0;
    }
    if (positivePrefix != null) {
      try {
        if (pureSymbol != null && hasCurrencySymbol == false) {
          String tempString = format.getPositivePrefix ();
          if (tempString.indexOf (pureSymbol) >= 0) {
            if (tempString.endsWith (pureSymbol)) {
              // If the user prefix lacks the symbol but the locale's default prefix had it, the
              // symbol is kept on the same side it was on. For example, default "$" (ends with it)
              // and user "+" give "+$". A default "$ " not ending with it gives "$+".
              positivePrefix += pureSymbol;
            } else {
              positivePrefix = pureSymbol + positivePrefix;
            }
          }
        }
        format.setPositivePrefix (positivePrefix);
      } catch (Throwable ex) {
        throw new EspLocaleException (code, message, new Object [] {name, ATTR_POSITIVE_PREFIX, positivePrefix});
      }
    }
    if (positiveSuffix != null) {
      try {
        if (pureSymbol != null && hasCurrencySymbol == false) {
          String tempString = format.getPositiveSuffix ();
          if (tempString.indexOf (pureSymbol) >= 0) {
            if (tempString.endsWith (pureSymbol)) {
              // Same rule as for the prefix. The symbol is appended or prepended to the user
              // suffix depending on where it sat in the locale's default suffix.
              positiveSuffix += pureSymbol;
            } else {
              positiveSuffix = pureSymbol + positiveSuffix;
            }
          }
        }
        format.setPositiveSuffix (positiveSuffix);
      } catch (Throwable ex) {
        throw new EspLocaleException (code, message, new Object [] {name, ATTR_POSITIVE_SUFFIX, positiveSuffix});
      }
    }
    // negative prefix and suffix
    hasCurrencySymbol = false;
    String negativePrefix = getAttribute (root, ATTR_NEGATIVE_PREFIX);
    String negativeSuffix = getAttribute (root, ATTR_NEGATIVE_SUFFIX);
    if (negativePrefix != null && pureSymbol != null) {
      hasCurrencySymbol = negativePrefix.indexOf (pureSymbol) >= 0;
    }
    if (negativeSuffix != null && pureSymbol != null && hasCurrencySymbol == false) {
      hasCurrencySymbol = negativeSuffix.indexOf (pureSymbol) >= 0;
    }
    if (negativePrefix != null) {
      try {
        if (pureSymbol != null && hasCurrencySymbol == false) {
          String tempString = format.getNegativePrefix ();
          if (tempString.indexOf (pureSymbol) >= 0) {
            if (tempString.endsWith (pureSymbol)) {
              // Same insertion rule as for the positive prefix, using the negative prefix in
              // effect now. That may already be the one rebuilt for the minus-sign attribute.
              negativePrefix += pureSymbol;
            } else {
              negativePrefix = pureSymbol + negativePrefix;
            }
          }
        }
        format.setNegativePrefix (negativePrefix);
      } catch (Throwable ex) {
        throw new EspLocaleException (code, message, new Object [] {name, ATTR_NEGATIVE_PREFIX, negativePrefix});
      }
    }
    if (negativeSuffix != null) {
      try {
        if (pureSymbol != null && hasCurrencySymbol == false) {
          String tempString = format.getNegativeSuffix ();
          if (tempString.indexOf (pureSymbol) >= 0) {
            if (tempString.endsWith (pureSymbol)) {
              // The symbol is added to the user negative suffix on the same side as in the current
              // negative suffix, unless the user text already contains it.
              negativeSuffix += pureSymbol;
            } else {
              negativeSuffix = pureSymbol + negativeSuffix;
            }
          }
        }
        format.setNegativeSuffix (negativeSuffix);
      } catch (Throwable ex) {
        throw new EspLocaleException (code, message, new Object [] {name, ATTR_NEGATIVE_SUFFIX, negativeSuffix});
      }
    }
    // The returned wrapper holds the fully configured DecimalFormat together with its name and
    // type.
    return new EspDefaultDecimalFormat (esp, name, format, type);
  }
  
  /**
   * Get the java locale of this esp locale.
   * @return  java locale of this esp locale.
   */
  public Locale getLocale ()
  {
    return _locale;
  }
  
  /**
   * Get the default character encoding from the configuration file.
   * @return                - the default encoding
   * @exception             - occurred if no encoding is specified in the configuration file.
   */
  public String getDefaultEncoding () 
    throws EspLocaleException
  {
    // The checks run in order: a whole-file failure, then the recorded error for this item, then
    // "not configured".
    if (_fileEncoding == null) {
      if (_rootException != null) {
        throw _rootException;
      } else {
        EspLocaleException temp = getException (ELEMENT_CHARACTER_ENCODING + "_" + ELEMENT_DEFAULT_CHARACTER_ENCODING);
        if (temp != null) {
          throw temp;
        } else {
          throw new EspLocaleException (10064, 
                                        "The default character encoding is not configured!");
        }
      }
    } else {
      return _fileEncoding;
    }
  }
  
  /**
   * Get the default character encoding from the configuration file. 
   * @return                - the default encoding. if no encoding configured, 
   *                          "UTF-8" will be returned and the exception will be 
   *                          logged.
   */
  public String getDefaultEncoding2 () 
  {
    try {
      return getDefaultEncoding ();
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);
      // When no encoding is available, UTF-8 is returned after logging.
      return DEFAULT_ENCODING;
    }
  }
  
  /**
   * Get the character encoding for the specified character encoding name from 
   * the configuration file.
   * @param name  - the specified character encoding name
   * @return      - the character encoding for the specified character encoding name
   * @exception   - thrown if the character encoding for the specified name is 
   *                not configured or any other error occurred
   */
  public String getEncoding (String name) 
    throws EspLocaleException
  {
    if (name == null) {
      throw new EspLocaleException (10066, 
                                    "Please specify the specified character encoding name in method call!");
    } else {
      // With no character-encoding entries, this is the shared empty map, and every name falls
      // through to an error.
      String ret = _fileEncodingMap.get (name);
      if (ret == null) {
        if (_rootException != null) {
          throw _rootException;
        } else {
          EspLocaleException temp = getException (ELEMENT_CHARACTER_ENCODING + "_" + name);
          if (temp != null) {
            throw temp;
          } else {
            throw new EspLocaleException (10065, 
                                          "The character encoding({0}) is not configured!", 
                                          new Object [] {name});
          }
        }
      } else {
        return ret;
      }
    }
  }
  
  /**
   * Get the character encoding for the specified character name from the 
   * configuration file.
   * @param name  - the specified character encoding name
   * @return      - the character encoding for the specified format name. if any 
   *                error occurred, "UTF-8" will be returned and the exception 
   *                will be logged.
   */
  public String getEncoding2 (String name) 
  {
    try {
      return getEncoding (name);
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);          
      return DEFAULT_ENCODING;
    }
  }

  /**
   * Get the default resource bundle.
   * The default resource bundle is configured with xml element 'default-resource-bundle'.
   * @return                - the default resource bundle
   * @exception             - thrown if the default resource bundle is not configured or any other 
   *                          error occurred
   */
  public EspResourceBundle getDefaultResourceBundle () 
    throws EspLocaleException
  {
    if (_defaultResourceBundle == null) {
      // A failure of the module-wide resource bundle config takes precedence over this locale's
      // own errors.
      if (ROOT_EXCEPTION_4_RESOURCE_BUNDLE != null) {
        throw ROOT_EXCEPTION_4_RESOURCE_BUNDLE;
      } else if (_rootException != null) {
        throw _rootException;
      } else {
        EspLocaleException temp = getException (ELEMENT_RESOURCE_BUNDLE + "_" + ELEMENT_DEFAULT_RESOURCE_BUNDLE);
        if (temp != null) {
          throw temp;
        } else {
          throw new EspLocaleException (10042, 
                                        "Please configure the resource bundles in file 'resource-bundle-configuration.xml'.");
        }
      }
    } else {
      return _defaultResourceBundle;
    }
  }
  
  /**
   * Get the default resource bundle.
   * The default resource bundle is configured with xml element 'default-resource-bundle'.
   * @return          - the default resource bundle. if any error occurred, a 
   *                    dummy resource bundle will be returned and the exception 
   *                    will be logged.
   */
  public EspResourceBundle getDefaultResourceBundle2 ()
  {
    try {
      return getDefaultResourceBundle ();
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);
      // The dummy bundle is returned so that callers of the "2" variants never get an exception.
      return _dummyResourceBundle;
    }
  }

  /**
   * Get the resource bundle with the specified name.
   * The resource bundle is configured with xml element 'resource-bundle'.
   * @param name  - the specified resource bundle name
   * @return      - the resource bundle with this name
   * @exception   - thrown if the resource bundle with the specified name is not configured or any 
   *                other error occurred
   */
  public EspResourceBundle getResourceBundle (String name) 
    throws EspLocaleException
  {
    if (name == null) {
      throw new EspLocaleException (10201, 
                                    "Please specify the specified resource bundle name in method call!");
    }
    // A bundle whose class could not be loaded has no map entry. Its stored error is rethrown
    // below.
    EspResourceBundle ret = _resourceBundleMap.get (name);
    if (ret == null) {
      if (ROOT_EXCEPTION_4_RESOURCE_BUNDLE != null) {
        throw ROOT_EXCEPTION_4_RESOURCE_BUNDLE;
      } else if (_rootException != null) {
        throw _rootException;
      } else {
        EspLocaleException temp = getException (ELEMENT_RESOURCE_BUNDLE + "_" + name);
        if (temp != null) {
          throw temp;
        } else {
          throw new EspLocaleException (10043, 
                                        "Please configure the resource bundles in file 'resource-bundle-configuration.xml'.");
        }
      }
    } else {
      return ret;
    }
  }
  
  /**
   * Get the resource bundle with the specified name.
   * The resource bundle is configured with xml element 'resource-bundle'.
   * @param name  - the specified resource bundle name
   * @return      - the resource bundle with this name. if any error occurred, a 
   *                dummy resource bundle will be returned and the exception will 
   *                be logged.
   */
  public EspResourceBundle getResourceBundle2 (String name) 
  {
    try {
      return getResourceBundle (name);
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);
      return _dummyResourceBundle;
    }
  }
  
  /**
   * Get the i18n exception resource bundle with the java locale of this esp 
   * locale, this resource bundle will be used by EspLocale.
   * @return  i18n exception resource bundle with the java locale of this esp 
   *          locale. it could be a dummy resource bundle if error occurred.
   */
  public EspResourceBundle getI18NResourceBundle ()
  {
    return _i18nResourceBundle;
  }
  
  /**
   * Get the default date format.
   * @return                - the default date format
   * @exception             - thrown if the default date format is not configured or 
   *                          any other error occurred
   */
  public EspDateFormat getDefaultDateFormat () 
    throws EspLocaleException
  {
    if (_dateFormat == null) {
      if (_rootException != null) {
        throw _rootException;
      } else {
        EspLocaleException temp = getException (ELEMENT_DATETIME_FORMAT + "_" + ELEMENT_DEFAULT_DATE_FORMAT);
        if (temp != null) {
          throw temp;
        } else {
          throw new EspLocaleException (10101, 
                                        "The default date format is not configured with xml tag <default-date-format>!");
        }
      }
    } else {
      return _dateFormat;
    }
  }
  
  /**
   * Get the default date format.
   * @return                - the default date format
   *                          If any error occurred, a dummy date format will be 
   *                          returned and the exception will be logged.
   */
  public EspDateFormat getDefaultDateFormat2 ()
  {
    try {
      return getDefaultDateFormat ();
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);
      return DUMMY_DATE_FORMAT;
    }
  }

  /**
   * Get the default time format.
   * @return                - the default time format
   * @exception             - thrown if the default time format is not configured or 
   *                          any other error occurred
   */
  public EspDateFormat getDefaultTimeFormat () 
    throws EspLocaleException
  {
    if (_timeFormat == null) {
      if (_rootException != null) {
        throw _rootException;
      } else {
        EspLocaleException temp = getException (ELEMENT_DATETIME_FORMAT + "_" + ELEMENT_DEFAULT_TIME_FORMAT);
        if (temp != null) {
          throw temp;
        } else {
          throw new EspLocaleException (10102, 
                                        "The default time format is not configured with xml tag <default-date-format>!");
        }
      }
    } else {
      return _timeFormat;
    }
  }

  /**
   * Get the default time format.
   * @return                - the default time format
   *                          If any error occurred, a dummy date format will be 
   *                          returned and the exception will be logged.
   */
  public EspDateFormat getDefaultTimeFormat2 ()
  {
    try {
      return getDefaultTimeFormat ();
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);
      return DUMMY_DATE_FORMAT;
    }
  }

  /**
   * Get the default datetime format.
   * @return                - the default datetime format
   * @exception             - thrown if the default datetime format is not configured or 
   *                          any other error occurred
   */
  public EspDateFormat getDefaultDatetimeFormat () 
    throws EspLocaleException
  {
    if (_datetimeFormat == null) {
      if (_rootException != null) {
        throw _rootException;
      } else {
        EspLocaleException temp = getException (ELEMENT_DATETIME_FORMAT + "_" + ELEMENT_DEFAULT_DATETIME_FORMAT);
        if (temp != null) {
          throw temp;
        } else {
          throw new EspLocaleException (10103, 
                                        "The default datetime format is not configured with xml tag <default-date-format>!");
        }
      }
    } else {
      return _datetimeFormat;
    }
  }
  
  /**
   * Get the default datetime format.
   * @return                - the default datetime format
   *                          If any error occurred, a dummy date format will be 
   *                          returned and the exception will be logged.
   */
  public EspDateFormat getDefaultDatetimeFormat2 ()
  {
    try {
      return getDefaultDatetimeFormat ();
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);
      return DUMMY_DATE_FORMAT;
    }
  }

  /**
   * Get the date format with the specified name.
   * The date format is configured in the configuration file with xml tag <datetime-format>.
   * @param name            - the specified date format name
   * @return                - the date format with this name
   * @exception             - thrown if the date format with specified name is not configured or 
   *                          any other error occurred
   */
  public EspDateFormat getDatetimeFormat (String name) 
    throws EspLocaleException
  {
    if (name == null) {
      throw new EspLocaleException (10221, 
                                    "Please specify a non empty date format name to format a date or parse a date string in method call!");
    }
    EspDateFormat format = _dateFormatMap.get (name);
    if (format == null) {
      if (_rootException != null) {
        throw _rootException;
      } else {
        EspLocaleException temp = getException (ELEMENT_DATETIME_FORMAT + "_" + name);
        if (temp != null) {
          throw temp;
        } else {
          throw new EspLocaleException (10104, 
                                        "The specified date format name({0}) is not configured with xml tag <date-format>!", 
                                        new Object [] {name});
        }
      }
    } else {
      return format;
    }
  }

  /**
   * Get the date format with the specified name.
   * The date format is configured in the configuration file with xml tag <datetime-format>.
   * @param name            - the specified date format name
   * @return                - the date format with specified name
   *                          If any error occurred, a dummy date format will be 
   *                          returned and the exception will be logged.
   */
  public EspDateFormat getDatetimeFormat2 (String name)
  {
    try {
      return getDatetimeFormat (name);
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);
      return DUMMY_DATE_FORMAT;
    }
  }

  /**
   * Get the default decimal currency format.
   * @return                - the default decimal currency format
   * @exception             - thrown if the default decimal currency format is not configured 
   *                          or any other error occurred
   */
  public EspDecimalFormat getDefaultDecimalCurrencyFormat ()
    throws EspLocaleException
  {
    if (_decimalCurrencyFormat == null) {
      if (_rootException != null) {
        throw _rootException;
      } else {
        EspLocaleException temp = getException (ELEMENT_CURRENCY_FORMAT + "_" + ELEMENT_DEFAULT_DECIMAL_CURRENCY_FORMAT);
        if (temp != null) {
          throw temp;
        } else {
          throw new EspLocaleException (10161, 
                                        "The default decimal currency format is not configured with xml tag <default-decimal-currency-format>!");
        }
      }
    } else {
      return _decimalCurrencyFormat;
    }
  }
  
  /**
   * Get the default decimal currency format.
   * @return                - the default decimal currency format
   *                          If any error occurred, a dummy decimal format will 
   *                          be returned and the exception will be logged.
   */
  public EspDecimalFormat getDefaultDecimalCurrencyFormat2 ()
  {
    try {
      return getDefaultDecimalCurrencyFormat ();
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);
      return DUMMY_DECIMAL_FORMAT;
    }
  }
  
  /**
   * Get the default integer currency format.
   * @return                - the default integer currency format
   * @exception             - thrown if the default integer currency format is not configured 
   *                          or any other error occurred
   */
  public EspDecimalFormat getDefaultIntCurrencyFormat ()
    throws EspLocaleException
  {
    if (_intCurrencyFormat == null) {
      if (_rootException != null) {
        throw _rootException;
      } else {
        EspLocaleException temp = getException (ELEMENT_CURRENCY_FORMAT + "_" + ELEMENT_DEFAULT_INT_CURRENCY_FORMAT);
        if (temp != null) {
          throw temp;
        } else {
          throw new EspLocaleException (10162, 
                                        "The default integer currency format is not configured with xml tag <default-int-currency-format>!");
        }
      }
    } else {
      return _intCurrencyFormat;
    }
  }
  
  /**
   * Get the default integer currency format.
   * @return                - the default integer currency format
   *                          If any error occurred, a dummy decimal format will 
   *                          be returned and the exception will be logged.
   */
  public EspDecimalFormat getDefaultIntCurrencyFormat2 ()
  {
    try {
      return getDefaultIntCurrencyFormat ();
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);
      return DUMMY_DECIMAL_FORMAT;
    }
  }
  
  /**
   * Get the currency format object with the specified currency format name.
   * The currency format is configured in the configuration file with xml tag <currency-format>.
   * @param name            - the specified currency format name
   * @return                - the currency format with specified name
   * @exception             - thrown if the currency format with specified currency format name is not configured 
   *                          or any other error occurred
   */
  public EspDecimalFormat getCurrencyFormat (String name)
    throws EspLocaleException
  {
    if (name == null) {
      throw new EspLocaleException (10241, 
                                    "Please specify a non empty currency format name to format a currency value or parse a currency string in method call!");
    }
    EspDecimalFormat format = _currencyFormatMap.get (name);
    if (format == null) {
      if (_rootException != null) {
        throw _rootException;
      } else {
        EspLocaleException temp = getException (ELEMENT_CURRENCY_FORMAT + "_" + name);
        if (temp != null) {
          throw temp;
        } else {
          throw new EspLocaleException (10163, 
                                        "The specified currency format({0}) is not configured with xml tag <currency-format>!", 
                                        new Object [] {name});
        }
      }
    } else {
      return format;
    }
  }
  
  /**
   * Get the currency format object with the specified currency format name.
   * The currency format is configured in the configuration file with xml tag <currency-format>.
   * @param name            - the specified currency format name
   * @return                - the currency format with specified name
   *                          If any error occurred, a dummy decimal format will 
   *                          be returned and the exception will be logged.
   */
  public EspDecimalFormat getCurrencyFormat2 (String name)
  {
    try {
      return getCurrencyFormat (name);
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);
      return DUMMY_DECIMAL_FORMAT;
    }
  }

  /**
   * Get the default percent format.
   * @return                - the default percent format
   * @exception             - thrown if the percent format is not configured or any other error occurred
   */
  public EspDecimalFormat getDefaultPercentFormat ()
    throws EspLocaleException
  {
    if (_percentFormat == null) {
      if (_rootException != null) {
        throw _rootException;
      } else {
        EspLocaleException temp = getException (ELEMENT_PERCENT_FORMAT + "_" + ELEMENT_DEFAULT_PERCENT_FORMAT);
        if (temp != null) {
          throw temp;
        } else {
          throw new EspLocaleException (10141, 
                                        "The default percent format is not configured with xml tag <default-int-currency-format>!");
        }
      }
    } else {
      return _percentFormat;
    }
  }
  
  /**
   * Get the default percent format.
   * @return                - the default percent format.
   *                          If any error occurred, a dummy decimal format will 
   *                          be returned and the exception will be logged.
   */
  public EspDecimalFormat getDefaultPercentFormat2 ()
  {
    try {
      return getDefaultPercentFormat ();
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);
      return DUMMY_DECIMAL_FORMAT;
    }
  }
  
  /**
   * Get the percent format object with the specified percent format name.
   * The percent format is configured in the configuration file with xml tag <percent-format>.
   * @param name            - the specified percent format name
   * @return                - the percent format with specified name
   * @exception             - thrown if the percent format with specified percent format name is not configured 
   *                          or any other error occurred
   */
  public EspDecimalFormat getPercentFormat (String name)
    throws EspLocaleException
  {
    if (name == null) {
      throw new EspLocaleException (10261, 
                                    "Please specify a non empty percent format name to format a percent value or parse a percent string in method call!");
    }
    EspDecimalFormat format = _percentFormatMap.get (name);
    if (format == null) {
      if (_rootException != null) {
        throw _rootException;
      } else {
        EspLocaleException temp = getException (ELEMENT_PERCENT_FORMAT + "_" + name);
        if (temp != null) {
          throw temp;
        } else {
          throw new EspLocaleException (10142, 
                                        "The specified percent format({0}) is not configured with xml tag <percent-format>!", 
                                        new Object [] {name});
        }
      }
    } else {
      return format;
    }
  }
  
  /**
   * Get the percent format object with the specified percent format name.
   * The percent format is configured in the configuration file with xml tag <percent-format>.
   * @param name            - the specified percent format name
   * @return                - the percent format with specified name
   *                          If any error occurred, a dummy decimal format will 
   *                          be returned and the exception will be logged.
   */
  public EspDecimalFormat getPercentFormat2 (String name)
  {
    try {
      return getPercentFormat (name);
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);
      return DUMMY_DECIMAL_FORMAT;
    }
  }

  /**
   * Get the default integer decimal format.
   * @return                - the default integer numeric format
   * @exception             - thrown if the default integer numeric format is not configured 
   *                          or any other error occurred
   */
  public EspDecimalFormat getDefaultIntFormat ()
    throws EspLocaleException
  {
    if (_intFormat == null) {
      if (_rootException != null) {
        throw _rootException;
      } else {
        EspLocaleException temp = getException (ELEMENT_NUMBER_FORMAT + "_" + ELEMENT_DEFAULT_INT_FORMAT);
        if (temp != null) {
          throw temp;
        } else {
          throw new EspLocaleException (10122, 
                                        "The default integer number format is not configured with xml tag <default-int-format>!");
        }
      }
    } else {
      return _intFormat;
    }
  }
  
  /**
   * Get the default integer number format. If any error occurred, an exception 
   * will be logged and a dummy decimal format will be returned.
   * @return  - the default integer numeric format.
   */
  public EspDecimalFormat getDefaultIntFormat2 ()
  {
    try {
      return getDefaultIntFormat ();
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);
      return DUMMY_DECIMAL_FORMAT;
    }
  }
  
  /**
   * Get the default decimal number format.
   * @return                - the default decimal numeric format
   * @exception             - thrown if the default decimal numeric format is not configured 
   *                          or any other error occurred
   */
  public EspDecimalFormat getDefaultDecimalFormat ()
    throws EspLocaleException
  {
    if (_decimalFormat == null) {
      if (_rootException != null) {
        throw _rootException;
      } else {
        EspLocaleException temp = getException (ELEMENT_NUMBER_FORMAT + "_" + ELEMENT_DEFAULT_DECIMAL_FORMAT);
        if (temp != null) {
          throw temp;
        } else {
          throw new EspLocaleException (10121, 
                                        "The default decimal number format is not configured with xml tag <default-decimal-format>!");
        }
      }
    } else {
      return _decimalFormat;
    }
  }
  
  /**
   * Get the default decimal number format. If any error occurred, an exception 
   * will be logged and a dummy decimal format will be returned.
   * @return  - the default decimal numeric format.
   */
  public EspDecimalFormat getDefaultDecimalFormat2 ()
  {
    try {
      return getDefaultDecimalFormat ();
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);
      return DUMMY_DECIMAL_FORMAT;
    }
  }
  
  /**
   * Get the number format object with the specified number format name.
   * The number format is configured in the configuration file with xml tag <number-format>.
   * @param name            - the specified number format name
   * @return                - the number format with specified name
   * @exception             - thrown if the number format with specified hame is not configured or 
   *                          any other error occurred
   */
  public EspDecimalFormat getNumberFormat (String name)
    throws EspLocaleException
  {
    if (name == null) {
      throw new EspLocaleException (10281, 
                                    "Please specify a non empty number format name to format a number value or parse a number string in method call!");
    }
    EspDecimalFormat format = _numberFormatMap.get (name);
    if (format == null) {
      if (_rootException != null) {
        throw _rootException;
      } else {
        EspLocaleException temp = getException (ELEMENT_NUMBER_FORMAT + "_" + name);
        if (temp != null) {
          throw temp;
        } else {
          throw new EspLocaleException (10123, 
                                        "The specified number format({0}) is not configured with xml tag <number-format>!", 
                                        new Object [] {name});
        }
      }
    } else {
      return format;
    }
  }
  
  /**
   * Get the number format object with the specified number format name.
   * The number format is configured in the configuration file with xml tag <number-format>.
   * @param name            - the specified number format name
   * @return                - the number format with specified name.
   *                          If any error occurred, a dummy decimal format will be 
   *                          returned and the exception will be logged.
   */
  public EspDecimalFormat getNumberFormat2 (String name)
  {
    try {
      return getNumberFormat (name);
    } catch (EspLocaleException e) {
      EspLocaleUtil.logException (e, this);
      return DUMMY_DECIMAL_FORMAT;
    }
  }
  
  /**
   * Get the icon with the specified name.
   * @param fileName        - the icon file name
   * @return                - the handle to the icon named 'fileName'
   * @exception             - thrown if the icon path is not available
   */
  public File getIcon (String fileName) 
    throws EspLocaleException
  {
    if (_iconPath == null) {
      // _iconPath is null when the icons root is unusable or the locale file failed to parse. The
      // icon-root error is thrown if there is one, otherwise the locale's root error.
      throw (ROOT_EXCEPTION_4_ICON_ROOT != null) ? ROOT_EXCEPTION_4_ICON_ROOT : _rootException;
    } else {
      // The file is only located, not checked for existence.
      return new File (_iconPath, fileName);
    }
  }
  
  /**
   * Get the icon with the specified name.
   * @param fileName        - the icon file name
   * @return                - the handle to the icon named 'fileName'.
   *                          If the icon path is not available, the error will be logged and 
   *                          a file with the plain file name will be returned
   */
  public File getIcon2 (String fileName) 
  {
    if (_iconPath == null) {
      EspLocaleUtil.logException ((ROOT_EXCEPTION_4_ICON_ROOT != null) ? ROOT_EXCEPTION_4_ICON_ROOT : _rootException, this);
      // Without an icon path, the bare file name is returned. It resolves against the process
      // working directory.
      return new File (fileName);
    } else {
      return new File (_iconPath, fileName);
    }
  }
  
  /**
   * Get the icon URL with the specified name.
   * @param fileName        - the icon file name
   * @return                - the URL to the icon named 'fileName', null if the URL is malformed
   * @exception             - thrown if the icon path is not available
   */
  public URL getIconURL (String fileName) 
    throws EspLocaleException
  {
    try {
      return getIcon (fileName).toURI ().toURL ();
    } catch (MalformedURLException e) {
      // A MalformedURLException yields null, while an unavailable icon path still throws.
      return null;
    }
  }
  
  /**
   * Get the icon URL with the specified name.
   * @param fileName        - the icon file name
   * @return                - the URL to the icon named 'fileName', null if the URL is malformed.
   *                          If the icon path is not available, the error will be logged and 
   *                          a URL to a file with the plain file name will be returned
   */
  public URL getIconURL2 (String fileName) 
  {
    try {
      return getIcon2 (fileName).toURI ().toURL ();
    } catch (MalformedURLException e) {
      return null;
    }
  }
  
  /**
   * Get the icon URI with the specified name.
   * @param fileName        - the icon file name
   * @return                - the URI to the icon named 'fileName'
   * @exception             - thrown if the icon path is not available
   */
  public URI getIconURI (String fileName) 
    throws EspLocaleException
  {
    return getIcon (fileName).toURI ();
  }
  
  /**
   * Get the icon URI with the specified name.
   * @param fileName        - the icon file name
   * @return                - the URI to the icon named 'fileName'.
   *                          If the icon path is not available, the error will be logged and 
   *                          a URI to a file with the plain file name will be returned
   */
  public URI getIconURI2 (String fileName) 
  {
    return getIcon2 (fileName).toURI ();
  }
  
  /**
   * Get the URI of the configuration file used by this EspLocale.
   * @return   the URI as a String.
   */
  public String getConfigureFile ()
  {
    return _configureFile;
  }
  
  /**
   * Get the icon path as a String.
   * @return  the icon path of this EspLocale.
   *          It will be an empty string if the URL is malformed.
   * @exception   - occurred if the icon path is not available.
   */
  public String getIconPath ()
    throws EspLocaleException
  {
    try {
      if (_iconPath == null) {
        throw (ROOT_EXCEPTION_4_ICON_ROOT != null) ? ROOT_EXCEPTION_4_ICON_ROOT : _rootException;
      } else {
        return _iconPath.toURI ().toURL ().toString ();
      }
    } catch (MalformedURLException e) {
      // A malformed URL is reported as an empty string rather than an error.
      return "";
    }
  }
  
  /**
   * Get the icon path as a String.
   * @return  the icon path of this EspLocale.
   *          If any error occurred, the error will be logged if the icon path is 
   *          not available and an empty string will be returned.
   */
  public String getIconPath2 ()
  {
    try {
      if (_iconPath == null) {
        EspLocaleUtil.logException ((ROOT_EXCEPTION_4_ICON_ROOT != null) ? ROOT_EXCEPTION_4_ICON_ROOT : _rootException, this);
        return "";
      } else {
        return _iconPath.toURI ().toURL ().toString ();
      }
    } catch (MalformedURLException e) {
      return "";
    }
  }
  
  /**
   * Clone of EspLocale is not supported
   */
  @Override
  public Object clone ()
  {
    // Cloning is refused. Each locale exists as one cached object per Locale and is cleared as a
    // unit.
    throw new UnsupportedOperationException ("EspLocale doesn't support clone!");
  }
  
  private void putException (String key, EspLocaleException error)
  {
    if (_errorMap == null) {
      // The map is created lazily under LOCK, and the null check is repeated inside so that only
      // one map is ever installed.
      synchronized (LOCK) {
        if (_errorMap == null) {
          _errorMap = new HashMap<String, EspLocaleException> ();
        }
      }
    }
    // A later error for the same key replaces the earlier one.
    _errorMap.put (key, error);
  }
  
  private EspLocaleException getException (String key)
  {
    // With no error ever recorded the map is null, and every key reads as no error.
    if (_errorMap == null) {
      return null;
    } else {
      return _errorMap.get (key);
    }
  }
}
