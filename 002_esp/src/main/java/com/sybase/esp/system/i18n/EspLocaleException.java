/*
 * Defines the checked exception raised by the i18n layer, pairing a numeric error code with an
 * English MessageFormat pattern and optional arguments. The public constants come in code and text
 * pairs, grouped by area into number blocks: environment and paths from 10001, icons from 10010,
 * locale configuration from 10021, resource bundles from 10041, character encodings from 10061,
 * format configuration from 10101 to 10165, and lookup and parsing failures from 10201. Text is
 * built only when asked for: getMessage delegates to localize, which turns the code into a
 * resource key and asks the locale's I18N resource bundle for the message, or formats the built-in
 * pattern directly when no locale is available. The four constructors differ only in the parameter
 * array they accept, and each records which kind it got so that localize can hand the array back
 * with its original type.
 */
package com.sybase.esp.system.i18n;

import java.text.MessageFormat;

/**
 * Never passes a message to the Throwable constructor, so the Throwable detail message stays null
 * and all text comes from the overridden getMessage.
 */
public class EspLocaleException extends Exception
{

    private static final long serialVersionUID = 4646521341L;
    private static final int ERROR_CODE_OFFSET = 10000;

    /**
     * Each code is followed by its default text, and the {n} placeholders are MessageFormat
     * indexes into the constructor's parameter array. For LANGUAGE_CODE_INVALID, for example, the
     * array must hold the full locale name at index 0 and the language part at index 1.
     */
    public static final int I18N_NOT_INITIALIZED = 10001;
    public static final String I18N_NOT_INITIALIZED_MSG = "I18N environment is not initialized!";
    public static final int I18N_UTIL_NOT_INITIALIZED = 10002;
    public static final String I18N_UTIL_NOT_INITIALIZED_MSG = "I18N utility environment is not initialized!";
    public static final int LANGUAGE_CODE_INVALID = 10003;
    public static final String LANGUAGE_CODE_INVALID_MSG = "The language code({1}) is invalid in locale identity({0})";
    public static final int COUNTRY_CODE_INVALID = 10004;
    public static final String COUNTRY_CODE_INVALID_MSG = "The country code({1}) is invalid in locale identity({0})";
    public static final int I18N_PATH_IS_NULL = 10005;
    public static final String I18N_PATH_IS_NULL_MSG = "The configuration path is not specified!";
    public static final int I18N_PATH_NOT_SPECIFIED = 10006;
    public static final String I18N_PATH_NOT_SPECIFIED_MSG = "The configuration path is not specified!";
    public static final int I18N_PATH_NOT_EXIST = 10007;
    public static final String I18N_PATH_NOT_EXIST_MSG = "The configuration path {0} is not exist!";
    public static final int I18N_PATH_NOT_DIRECTORY = 10008;
    public static final String I18N_PATH_NOT_DIRECTORY_MSG = "The configuration path {0} is not a directory!";
    
    public static final int ICON_ROOT_PATH_NOT_EXIST = 10010;
    public static final String ICON_ROOT_PATH_NOT_EXIST_MSG = "The icon root path {0} is not exist!";
    public static final int ICON_ROOT_PATH_NOT_DIRECTORY = 10011;
    public static final String ICON_ROOT_PATH_NOT_DIRECTORY_MSG = "The icon root path {0} is not directory!";
    
    public static final int DEFAULT_LOCALE_CONFIGURATION_FILE_NOT_EXIST = 10021;
    public static final String DEFAULT_LOCALE_CONFIGURATION_FILE_NOT_EXIST_MSG = "The default locale configuration file ({0}) is not exist!";
    public static final int DEFAULT_LOCALE_CONFIGURATION_FILE_NOT_FILE = 10022;
    public static final String DEFAULT_LOCALE_CONFIGURATION_FILE_NOT_FILE_MSG = "The default locale configuration file ({0}) is not a file!";
    public static final int PARSING_LOCALE_CONFIGURATION_FILE_FAILED = 10023;
    public static final String PARSING_LOCALE_CONFIGURATION_FILE_FAILED_MSG = "Parsing locale configuration file ({0}) failed because of ({1})!";
    
    public static final int PARSING_RESOURCE_BUNDLE_CONFIGURATION_FILE_FAILED = 10041;
    public static final String PARSING_RESOURCE_BUNDLE_CONFIGURATION_FILE_FAILED_MSG = "Parsing resource bundle configuration file ({0}) failed because of ({1})!";
    public static final int DEFAULT_RESOURCE_BUNDLES_NOT_CONFIGURED = 10042;
    public static final String DEFAULT_RESOURCE_BUNDLES_NOT_CONFIGURED_MSG = "Please configure the resource bundles in file 'resource-bundle-configuration.xml'.";
    public static final int RESOURCE_BUNDLES_NOT_CONFIGURED = 10043;
    public static final String RESOURCE_BUNDLES_NOT_CONFIGURED_MSG = "Please configure the resource bundles in file 'resource-bundle-configuration.xml'.";
    public static final int RESOURCE_BUNDLE_NOT_CONFIGURED = 10044;
    public static final String RESOURCE_BUNDLE_NOT_CONFIGURED_MSG = "Please configure the resource bundle({0}) in file 'resource-bundle-configuration.xml'.";
    public static final int RESOURCE_BUNDLE_LOAD_FAILED = 10045;
    public static final String RESOURCE_BUNDLE_LOAD_FAILED_MSG = "Load property file({1}) for the resource bundle({0}) failed because of {2}!";
    public static final int RESOURCE_BUNDLE_NAME_IS_NULL = 10046;
    public static final String RESOURCE_BUNDLE_NAME_IS_NULL_MSG = "The name of the resource bundle can not be null!";
    public static final int DEFAULT_RESOURCE_BUNDLE_CLASS_IS_NULL = 10047;
    public static final String DEFAULT_RESOURCE_BUNDLE_CLASS_IS_NULL_MSG = "The class of the default resource bundle can not be null!";
    public static final int RESOURCE_BUNDLE_CLASS_IS_NULL = 10048;
    public static final String RESOURCE_BUNDLE_CLASS_IS_NULL_MSG = "The class of the resource bundle({0}) can not be null!";
    
    public static final int CHARACTER_ENCODING_NAME_IS_NULL = 10061;
    public static final String CHARACTER_ENCODING_NAME_IS_NULL_MSG = "The character encoding name can not be null!";
    public static final int CHARACTER_ENCODING_IS_NULL = 10062;
    public static final String CHARACTER_ENCODING_IS_NULL_MSG = "The character encoding of the name({0}) can not be null!";
    public static final int CHARACTER_ENCODING_UNSUPPORTED = 10063;
    public static final String CHARACTER_ENCODING_UNSUPPORTED_MSG = "The specified character encoding ({1}) for character encoding({0}) is not supported!";
    public static final int DEFAULT_CHARACTER_ENCODING_NOT_CONFIGURED = 10064;
    public static final String DEFAULT_CHARACTER_ENCODING_NOT_CONFIGURED_MSG = "The default character encoding is not configured!";
    public static final int CHARACTER_ENCODING_NOT_CONFIGURED = 10065;
    public static final String CHARACTER_ENCODING_NOT_CONFIGURED_MSG = "The character encoding({0}) is not configured!";
    public static final int CHARACTER_ENCODING_NAME_NOT_SPECIFIED = 10066;
    public static final String CHARACTER_ENCODING_NAME_NOT_SPECIFIED_MSG = "Please specify the specified character encoding name in method call!";
    
    public static final int DEFAULT_DATE_FORMAT_NOT_CONFIGURED = 10101;
    public static final String DEFAULT_DATE_FORMAT_NOT_CONFIGURED_MSG = "The default date format is not configured with xml tag <default-date-format>!";
    public static final int DEFAULT_TIME_FORMAT_NOT_CONFIGURED = 10102;
    public static final String DEFAULT_TIME_FORMAT_NOT_CONFIGURED_MSG = "The default time format is not configured with xml tag <default-date-format>!";
    public static final int DEFAULT_DATETIME_FORMAT_NOT_CONFIGURED = 10103;
    public static final String DEFAULT_DATETIME_FORMAT_NOT_CONFIGURED_MSG = "The default datetime format is not configured with xml tag <default-date-format>!";
    public static final int DATE_FORMAT_NOT_CONFIGURED = 10104;
    public static final String DATE_FORMAT_NOT_CONFIGURED_MSG = "The specified date format name({0}) is not configured with xml tag <date-format>!";
    public static final int DATE_FORMAT_NAME_IS_NULL = 10105;
    public static final String DATE_FORMAT_NAME_IS_NULL_MSG = "The name of the specified date format can not be null!";
    public static final int DATE_FORMAT_PATTERN_IS_NULL = 10106;
    public static final String DATE_FORMAT_PATTERN_IS_NULL_MSG = "The pattern of the specified date format({0}) can not be null!";
    public static final int DATE_FORMAT_PATTERN_IS_INVALID = 10107;
    public static final String DATE_FORMAT_PATTERN_IS_INVALID_MSG = "The pattern({1}) of the specified date format({0}) is invalid!";
    
    public static final int DEFAULT_DECIMAL_FORMAT_NOT_CONFIGURED = 10121;
    public static final String DEFAULT_DECIMAL_FORMAT_NOT_CONFIGURED_MSG = "The default decimal number format is not configured with xml tag <default-decimal-format>!";
    public static final int DEFAULT_INT_FORMAT_NOT_CONFIGURED = 10122;
    public static final String DEFAULT_INT_FORMAT_NOT_CONFIGURED_MSG = "The default integer number format is not configured with xml tag <default-int-format>!";
    public static final int NUMBER_FORMAT_NOT_CONFIGURED = 10123;
    public static final String NUMBER_FORMAT_NOT_CONFIGURED_MSG = "The specified number format({0}) is not configured with xml tag <number-format>!";
    public static final int NUMBER_FORMAT_NAME_IS_NULL = 10124;
    public static final String NUMBER_FORMAT_NAME_IS_NULL_MSG = "The name of the specified number format({0}) can not be null!";
    public static final int NUMBER_FORMAT_CONFIG_INVALID = 10125;
    public static final String NUMBER_FORMAT_CONFIG_INVALID_MSG = "The value({2}) of attribute({1}) of number format({0}) is invalid!";
    
    public static final int DEFAULT_PERCENT_FORMAT_NOT_CONFIGURED = 10141;
    public static final String DEFAULT_PERCENT_FORMAT_NOT_CONFIGURED_MSG = "The default percent format is not configured with xml tag <default-int-currency-format>!";
    public static final int PERCENT_FORMAT_NOT_CONFIGURED = 10142;
    public static final String PERCENT_FORMAT_NOT_CONFIGURED_MSG = "The specified percent format({0}) is not configured with xml tag <percent-format>!";
    public static final int PERCENT_FORMAT_NAME_IS_NULL = 10143;
    public static final String PERCENT_FORMAT_NAME_IS_NULL_MSG = "The name of the specified percent format({0}) can not be null!";
    public static final int PERCENT_FORMAT_CONFIG_INVALID = 10144;
    public static final String PERCENT_FORMAT_CONFIG_INVALID_MSG = "The value({2}) of attribute({1}) of percent format({0}) is invalid!";
    
    public static final int DEFAULT_DECIMAL_CURRENCY_FORMAT_NOT_CONFIGURED = 10161;
    public static final String DEFAULT_DECIMAL_CURRENCY_FORMAT_NOT_CONFIGURED_MSG = "The default decimal currency format is not configured with xml tag <default-decimal-currency-format>!";
    public static final int DEFAULT_INT_CURRENCY_FORMAT_NOT_CONFIGURED = 10162;
    public static final String DEFAULT_INT_CURRENCY_FORMAT_NOT_CONFIGURED_MSG = "The default integer currency format is not configured with xml tag <default-int-currency-format>!";
    public static final int CURRENCY_FORMAT_NOT_CONFIGURED = 10163;
    public static final String CURRENCY_FORMAT_NOT_CONFIGURED_MSG = "The specified currency format({0}) is not configured with xml tag <currency-format>!";
    public static final int CURRENCY_FORMAT_NAME_IS_NULL = 10164;
    public static final String CURRENCY_FORMAT_NAME_IS_NULL_MSG = "The name of the specified currency format({0}) can not be null!";
    public static final int CURRENCY_FORMAT_CONFIG_INVALID = 10165;
    public static final String CURRENCY_FORMAT_CONFIG_INVALID_MSG = "The value({2}) of attribute({1}) of currency format({0}) is invalid!";

    public static final int RESOURCE_BUNDLE_NAME_NOT_SPECIFIED = 10201;
    public static final String RESOURCE_BUNDLE_NAME_NOT_SPECIFIED_MSG = "Please specify the specified resource bundle name in method call!";
    public static final int MESSAGE_KEY_NOT_SPECIFIED = 10202;
    public static final String MESSAGE_KEY_NOT_SPECIFIED_MSG = "Please specify the message key for locating the localized message from resource bundle({0})!";
    public static final int MESSAGE_KEY_MISSING = 10203;
    /**
     * The message key appears twice as {2}, so callers supply three arguments in this order:
     * bundle name, base name, key.
     */
    public static final String MESSAGE_KEY_MISSING_MSG = "Can not locate the localized message for message key({2}),because the message key({2}) is not declared in resource bundle({0}) whose base name is ({1})!";
    
    public static final int DATE_FORMAT_NAME_NOT_SPECIFIED = 10221;
    public static final String DATE_FORMAT_NAME_NOT_SPECIFIED_MSG = "Please specify a non empty date format name to format a date or parse a date string in method call!";
    public static final int PARSE_DATE_FAILED = 10222;
    /**
     * Parsing failures take four arguments in this order: the input string, the format name, the
     * configured pattern and the cause text.
     */
    public static final String PARSE_DATE_FAILED_MSG = "Can not parse the date string({0}) to a valid date object with the pattern({2}) configured by the format name({1}) because of ({3})!";
    
    public static final int CURRENCY_FORMAT_NAME_NOT_SPECIFIED = 10241;
    public static final String CURRENCY_FORMAT_NAME_NOT_SPECIFIED_MSG = "Please specify a non empty currency format name to format a currency value or parse a currency string in method call!";
    public static final int PARSE_CURRENCY_FAILED = 10242;
    public static final String PARSE_CURRENCY_FAILED_MSG = "Can not parse the currency string({0}) to a valid number with the pattern({2}) configured by the format name({1}) because of ({3})!";
    
    public static final int PERCENT_FORMAT_NAME_NOT_SPECIFIED = 10261;
    public static final String PERCENT_FORMAT_NAME_NOT_SPECIFIED_MSG = "Please specify a non empty percent format name to format a percent value or parse a percent string in method call!";
    public static final int PARSE_PERCENT_FAILED = 10262;
    public static final String PARSE_PERCENT_FAILED_MSG = "Can not parse the percent string({0}) to a valid number with the pattern({2}) configured by the format name({1}) because of ({3})!";
    
    public static final int NUMBER_FORMAT_NAME_NOT_SPECIFIED = 10281;
    public static final String NUMBER_FORMAT_NAME_NOT_SPECIFIED_MSG = "Please specify a non empty number format name to format a number value or parse a number string in method call!";
    public static final int PARSE_NUMBER_FAILED = 10282;
    public static final String PARSE_NUMBER_FAILED_MSG = "Can not parse the number string({0}) to a valid number with the pattern({2}) configured by the format name({1}) because of ({3})!";
    
    /**
     * Prefix for resource keys; getErrorKey appends the decimal error code, so
     * RESOURCE_BUNDLE_LOAD_FAILED becomes exception.i18n.10045.
     */
    public static final String RESOURCE_BUNDLE_PREFIX = "exception.i18n.";
    
    /**
     * Tags for the runtime type of _parameters, set by the constructors and switched on in
     * localize. They let the array be cast back to String[] or EspMessageParameter[] without a
     * ClassCastException.
     */
    protected static final int PARAM_TYPE_None = 1;
    protected static final int PARAM_TYPE_Object = 2;
    protected static final int PARAM_TYPE_String = 3;
    protected static final int PARAM_TYPE_EspMessageParameter = 4;
    
    /**
     * Storing the exception code for the exception thrown
     */
    protected int _errorCode;
    /**
     * Storing the error message. If <code>parameters</code> is not empty, the object array
     * will be used to filling the message, otherwise the message will be used to logging
     */
    protected String _errorMsg;
    /**
     * If <code>parameters</code> is not empty, the object array will be used to filling
     * the message, otherwise the message will be used to logging
     */
    protected Object[] _parameters;
    /**
     * Holds one of the PARAM_TYPE_ values. It is protected, so subclasses can set it, and any
     * other value sends localize to its default branch, which casts the parameters to String[].
     */
    protected int _paramType;

    /**
     * Used for messages without placeholders. A call with only a code and a text resolves here
     * rather than to a varargs overload, because non-varargs overloads are preferred.
     */
    public EspLocaleException(int errcode, String errmsg)
    {
        _errorCode = errcode;
        _errorMsg = errmsg;       
        _parameters = null;
        _paramType = PARAM_TYPE_None;
    }

    /**
     * Stores the array as received; for an explicit new Object[]{...} that is the caller's own
     * array. The tag is Object only when the array is non-empty, so a null or zero-length array is
     * localized like the no-parameter form.
     */
    public EspLocaleException(int errcode, String errmsg, Object... params)
    {
        _errorCode = errcode;
        _errorMsg = errmsg;
        _parameters = params;
        _paramType = (_parameters == null || _parameters.length == 0) ? PARAM_TYPE_None : PARAM_TYPE_Object;
    }
    
    /**
     * Chosen by overload resolution when every argument is an EspMessageParameter. The array keeps
     * that component type, which the cast in localize relies on.
     */
    public EspLocaleException(int errcode, String errmsg, EspMessageParameter... params)
    {
        _errorCode = errcode;
        _errorMsg = errmsg;
        _parameters = params;
        _paramType = (_parameters == null || _parameters.length == 0) ? PARAM_TYPE_None : PARAM_TYPE_EspMessageParameter;
    }
    
    /**
     * Chosen over the Object overload when all arguments are Strings, because String... is the
     * more specific match. An empty array again yields PARAM_TYPE_None.
     */
    public EspLocaleException(int errcode, String errmsg, String... params)
    {
        _errorCode = errcode;
        _errorMsg = errmsg;       
        _parameters = params;
        _paramType = (_parameters == null || _parameters.length == 0) ? PARAM_TYPE_None : PARAM_TYPE_String;
    }
    
    /**
     * Renders the message for the given locale, or for the EspLocale default when locale is null.
     * Example: code 10003 with parameters {"xx_YY", "xx"} and no locale available formats to "The
     * language code(xx) is invalid in locale identity(xx_YY)". With a locale, the lookup key is
     * exception.i18n.10003, and the built-in pattern is passed along with the key.
     */
    public String localize(EspLocale locale)
    {
        String ret = null;
        
        if (locale == null)
        {
            locale = EspLocale.getDefault2();
        }
        
        // Reached when no locale was given and EspLocale.getDefault2 also returned null. The
        // built-in English pattern is then formatted with the stored parameters, which are null
        // for the two-argument constructor.
        if (locale == null)
        {
            // localization is impossible
            ret = MessageFormat.format(_errorMsg, _parameters);
        }
        else
        {
            // Each branch casts _parameters back to the array type its constructor stored, so the
            // matching getMessage2 overload is chosen at compile time. The None branch passes no
            // argument array at all.
            switch(_paramType)
            {
                case PARAM_TYPE_None:
                    ret = locale.getI18NResourceBundle().getMessage2(getErrorKey(), _errorMsg);
                    break;
                case PARAM_TYPE_Object:
                    ret = locale.getI18NResourceBundle().getMessage2(getErrorKey(), (Object[])_parameters, _errorMsg);
                    break;
                case PARAM_TYPE_String:
                    ret = locale.getI18NResourceBundle().getMessage2(getErrorKey(), (String[])_parameters, _errorMsg);
                    break;
                case PARAM_TYPE_EspMessageParameter:
                    ret = locale.getI18NResourceBundle().getMessage2(getErrorKey(), (EspMessageParameter[])_parameters, _errorMsg);
                    break;
                // Not reached through the constructors here, since they only set the four known
                // tags.
                default:
                    ret = locale.getI18NResourceBundle().getMessage2(getErrorKey(), (String[])_parameters, _errorMsg);
                    break;
            }
        }
        
        return ret;
    }
    
    /**
     * Overrides Throwable.getMessage, so toString, getLocalizedMessage and printed stack traces
     * all show text localized for the default locale. The text is recomputed on every call.
     */
    @Override
    public String getMessage()
    {
        return localize(null);
    }

    /**
     * <p>Get the i18n resource key for the instance of EspLocaleException</p>
     * 
     * @return
     *      the resource key for the instance of EspLocaleException
     */
    protected String getErrorKey()
    {
        // Concatenates the prefix and the decimal code, so 10201 gives exception.i18n.10201. The
        // method is protected and non-final, so a subclass can replace the key scheme.
        return RESOURCE_BUNDLE_PREFIX + _errorCode;
    }
    
    /**
     * <p>Get the error code of the exception</p>
     * 
     * @return
     */
    public int errorCode()
    {
        return _errorCode;
    }
    
    /**
     * <p>Get the error message parameter list</p>
     * 
     * @return
     */
    public Object[] parameters()
    {
        // Returns the stored array itself, not a copy, so changes made through it affect later
        // calls to localize.
        return _parameters;
    }
}
