/*
 * Holds one typed argument for a localized message and turns it into text for an EspLocale. Each
 * constructor resolves a type, either given directly or looked up by name through
 * EspMessageParameterType.parseType. It then either converts a string with parseValue or tests an
 * object with checkValue. The four two-argument constructors and the two three-argument String
 * constructors drop to STRING, holding the raw input, when that step fails. The instance format
 * method hands its stored type, format name and value to the static format, which switches on the
 * type and uses a named locale format when one is given, or the locale's default for that kind
 * otherwise. A null value renders as an empty string for every type.
 */
package com.sybase.esp.system.i18n;

import java.math.BigDecimal;
import java.util.Date;

public class EspMessageParameter
{
    /**
     * Every constructor overwrites this initial STRING; the type ends as STRING only because the
     * caller asked for it, the type name was not recognized, or the value did not fit the
     * requested type.
     */
    private EspMessageParameterType _type = EspMessageParameterType.STRING;
    /**
     * Holds what the static format casts according to _type: an Integer, Long, Float, Double,
     * BigDecimal or Date for the matching kinds, a Long for the millisecond and macrosecond kinds,
     * any object for STRING, or null, which formats as an empty string.
     */
    private Object _value = null;
    /**
     * Name of a locale-defined format that format looks up; null, which the two-argument
     * constructors leave in place, selects the locale's default format for the type.
     */
    private String _formatName = null;

    /**
     * The text goes through the type's parseValue, which trims it and returns null for blank text
     * on every non-STRING type, so "  " with INT stays INT with a null value that formats as an
     * empty string.
     */
    public EspMessageParameter (EspMessageParameterType type, String value)
    {
        _type = type;

        // Any exception from parseValue lands in the catch: NumberFormatException for "1.5" or
        // "3000000000" with INT, ParseException for date text that does not match the pattern, and
        // NullPointerException when type itself is null.
        try
        {
            _value = type.parseValue(value);
        }
        catch (Exception e)
        {
            // assume type mismatch
            _value = value;
            // The fallback keeps the caller's original text, not the trimmed copy parseValue
            // worked on, so " 1.5 " with INT is stored as " 1.5 " of type STRING.
            _type = EspMessageParameterType.STRING;
        }
    }
    
    /**
     * The object is kept as is when checkValue says its class matches the type; null always
     * matches, so a null value keeps the requested type.
     */
    public EspMessageParameter (EspMessageParameterType type, Object value)
    {
        _type = type;

        // checkValue returns false for any non-null value when the type is STRING, so a STRING
        // parameter built here always goes through String.valueOf below; an Integer passed with
        // LONG also fails, because the check is on the exact wrapper class.
        if (_type.checkValue(value))
        {
            _value = value;
        }
        else
        {
            // assume type mismatch
            _type = EspMessageParameterType.STRING;
            // The object's toString text is captured here, so from now on the parameter formats
            // that fixed text, with no locale formatting.
            _value = String.valueOf(value);
        }
    }
    
    /**
     * Same as the typed String constructor, but the type comes from parseType, which matches names
     * such as "int-currency" in any letter case and maps any unknown or null name to STRING.
     */
    public EspMessageParameter (String typeName, String value)
    {
        _type = EspMessageParameterType.parseType(typeName);

        try
        {
            // An unknown name gives STRING, whose parseValue returns the trimmed text, so " abc "
            // with the name "text" is stored as "abc"; only the failure path below keeps the
            // untrimmed text.
            _value = _type.parseValue(value);
        }
        catch (Exception e)
        {
            // assume type mismatch
            _value = value;
            _type = EspMessageParameterType.STRING;
        }
    }
    
    /**
     * Name-based twin of the typed Object constructor: parseType resolves the name, then
     * checkValue decides between keeping the object and converting it to STRING text.
     */
    public EspMessageParameter (String typeName, Object value)
    {
        _type = EspMessageParameterType.parseType(typeName);

        if (_type.checkValue(value))
        {
            _value = value;
        }
        else
        {
            // assume type mismatch
            _type = EspMessageParameterType.STRING;
            _value = String.valueOf(value);
        }
    }
    
    /**
     * Like the typed String constructor, plus a format name that is kept even when the parse fails
     * and the type falls back to STRING, where format never reads it.
     */
    public EspMessageParameter (EspMessageParameterType type, String value, String formatName)
    {
        _type = type;

        try
        {
            _value = type.parseValue(value);
        }
        catch (Exception e)
        {
            // assume type mismatch
            _value = value;
            _type = EspMessageParameterType.STRING;
        }

        _formatName = formatName;
    }
    
    /**
     * Stores type, value and format name as given, with no checkValue and no STRING fallback, so
     * value must already be of the class the static format casts to for this type, for example a
     * Long for DATETIME_MILLISECOND.
     */
    public EspMessageParameter (EspMessageParameterType type, Object value, String formatName)
    {
        _type = type;
        _value = value;
        _formatName = formatName;
    }
    
    /**
     * Name-based form of the three-argument String constructor: parseType resolves the name,
     * parseValue converts the text, and a failed parse stores the untrimmed text as STRING while
     * still keeping formatName.
     */
    public EspMessageParameter (String typeName, String value, String formatName)
    {
        _type = EspMessageParameterType.parseType(typeName);

        try
        {
            _value = _type.parseValue(value);
        }
        catch (Exception e)
        {
            // assume type mismatch
            _value = value;
            _type = EspMessageParameterType.STRING;
        }

        _formatName = formatName;
    }
    
    /**
     * Name-based form of the three-argument Object constructor; an unknown name yields STRING,
     * which format renders with String.valueOf whatever the object's class or the format name.
     */
    public EspMessageParameter (String typeName, Object value, String formatName)
    {
        _type = EspMessageParameterType.parseType(typeName);
        _value = value;
        _formatName = formatName;
    }
    
    /**
     * Passes the state fixed at construction to the static format; for a parameter that fell back
     * to STRING, neither the locale nor the format name affects the result.
     */
    public String format (EspLocale locale)
    {
        return format(locale, _type, _formatName, _value);
    }

    /**
     * Convenience form with no format name, so the locale's default format for the type is always
     * used.
     */
    public static String format (EspLocale locale, EspMessageParameterType type, Object obj)
    {
        return format(locale, type, null, obj);
    }
    
    /**
     * Each case returns "" for a null obj, uses the locale's default format for that kind when
     * formatName is null, and otherwise asks the locale for the named format, going back to the
     * default if EspLocaleException is thrown. Only that exception is caught: obj must be of the
     * class the case casts to, or the cast throws ClassCastException to the caller.
     */
    public static String format (EspLocale locale, EspMessageParameterType type, String formatName, Object obj)
    {
        switch (type)
        {
        // INT and LONG share getDefaultIntFormat2 as their default and getNumberFormat for named
        // formats; they differ only in whether obj is cast to Integer or Long.
        case INT:
            if (obj == null) 
            {
                return "";
            }

            if (formatName == null)
            {
                return locale.getDefaultIntFormat2().format((Integer)obj);
            }
            
            // An EspLocaleException raised anywhere on the next line, whether by the lookup or by
            // the formatting call, sends the value to the default format instead.
            try
            {
                return locale.getNumberFormat(formatName).format((Integer)obj);
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultIntFormat2().format((Integer)obj);
            }
            
        case LONG:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultIntFormat2().format((Long)obj);
            }
            
            try
            {
                return locale.getNumberFormat(formatName).format((Long)obj);
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultIntFormat2().format((Long)obj);
            }
            
        // FLOAT, DOUBLE and BIGDECIMAL share getDefaultDecimalFormat2 as their default, but named
        // formats come from the same getNumberFormat lookup as the integer kinds, so one format
        // name can serve both.
        case FLOAT:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultDecimalFormat2().format((Float)obj);
            }
            
            try
            {
                return locale.getNumberFormat(formatName).format((Float)obj);
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultDecimalFormat2().format((Float)obj);
            }
            
        case DOUBLE:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultDecimalFormat2().format((Double)obj);
            }
            
            try
            {
                return locale.getNumberFormat(formatName).format((Double)obj);
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultDecimalFormat2().format((Double)obj);
            }
            
        case BIGDECIMAL:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultDecimalFormat2().format((BigDecimal)obj);
            }
            
            try
            {
                return locale.getNumberFormat(formatName).format((BigDecimal)obj);
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultDecimalFormat2().format((BigDecimal)obj);
            }
           
        // Currency kinds use getCurrencyFormat for named formats; the integer kinds default to
        // getDefaultIntCurrencyFormat2, while FLOAT_CURRENCY, DOUBLE_CURRENCY and
        // BIGDECIMAL_CURRENCY below default to getDefaultDecimalCurrencyFormat2.
        case INT_CURRENCY:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultIntCurrencyFormat2().format((Integer)obj);
            }
            
            try
            {
                return locale.getCurrencyFormat(formatName).format((Integer)obj);
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultIntCurrencyFormat2().format((Integer)obj);
            }
            
        case LONG_CURRENCY:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultIntCurrencyFormat2().format((Long)obj);
            }
            
            try
            {
                return locale.getCurrencyFormat(formatName).format((Long)obj);
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultIntCurrencyFormat2().format((Long)obj);
            }
            
        case FLOAT_CURRENCY:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultDecimalCurrencyFormat2().format((Float)obj);
            }
            
            try
            {
                return locale.getCurrencyFormat(formatName).format((Float)obj);
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultDecimalCurrencyFormat2().format((Float)obj);
            }
            
        case DOUBLE_CURRENCY:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultDecimalCurrencyFormat2().format((Double)obj);
            }
            
            try
            {
                return locale.getCurrencyFormat(formatName).format((Double)obj);
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultDecimalCurrencyFormat2().format((Double)obj);
            }
            
        case BIGDECIMAL_CURRENCY:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultDecimalCurrencyFormat2().format((BigDecimal)obj);
            }
            
            try
            {
                return locale.getCurrencyFormat(formatName).format((BigDecimal)obj);
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultDecimalCurrencyFormat2().format((BigDecimal)obj);
            }
            
        // All five percent kinds, integer and decimal alike, default to getDefaultPercentFormat2
        // and use getPercentFormat for named formats; they differ only in the cast.
        case INT_PERCENT:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultPercentFormat2().format((Integer)obj);
            }
            
            try
            {
                return locale.getPercentFormat(formatName).format((Integer)obj); 
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultPercentFormat2().format((Integer)obj);
            }
            
        case LONG_PERCENT:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultPercentFormat2().format((Long)obj);
            }
            
            try
            {
                return locale.getPercentFormat(formatName).format((Long)obj); 
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultPercentFormat2().format((Long)obj);
            }
            
        case FLOAT_PERCENT:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultPercentFormat2().format((Float)obj);
            }
            
            try
            {
                return locale.getPercentFormat(formatName).format((Float)obj); 
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultPercentFormat2().format((Float)obj);
            }
            
        case DOUBLE_PERCENT:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultPercentFormat2().format((Double)obj);
            }
            
            try
            {
                return locale.getPercentFormat(formatName).format((Double)obj); 
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultPercentFormat2().format((Double)obj);
            }
            
        case BIGDECIMAL_PERCENT:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultPercentFormat2().format((BigDecimal)obj);
            }
            
            try
            {
                return locale.getPercentFormat(formatName).format((BigDecimal)obj); 
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultPercentFormat2().format((BigDecimal)obj);
            }
            
        // DATE, TIME and DATETIME each have their own default (getDefaultDateFormat2,
        // getDefaultTimeFormat2, getDefaultDatetimeFormat2), but a named format for any of them
        // comes from getDatetimeFormat, so the name alone decides the output once it is given.
        case DATE:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultDateFormat2().format((Date)obj);
            }
            
            try
            {
                return locale.getDatetimeFormat(formatName).format((Date)obj);
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultDateFormat2().format((Date)obj);
            }
            
        // The _MILLISECOND kinds carry a Long rather than a Date; it is unboxed and passed as a
        // long to the chosen format's format method.
        case DATE_MILLISECOND:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultDateFormat2().format(((Long)obj).longValue());
            }
            
            try
            {
                return locale.getDatetimeFormat(formatName).format(((Long)obj).longValue());
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultDateFormat2().format(((Long)obj).longValue());
            }
            
        // The _MACROSECOND kinds also carry a Long, but send it to formatMacroseconds instead of
        // format, on both the default and the named format.
        case DATE_MACROSECOND:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultDateFormat2().formatMacroseconds(((Long)obj).longValue());
            }

            try
            {
                return locale.getDatetimeFormat(formatName).formatMacroseconds(((Long)obj).longValue());
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultDateFormat2().formatMacroseconds(((Long)obj).longValue());
            }
            
        case TIME:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultTimeFormat2().format((Date)obj);
            }
            
            try
            {
                return locale.getDatetimeFormat(formatName).format((Date)obj);
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultTimeFormat2().format((Date)obj);
            }
            
        case TIME_MILLISECOND:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultTimeFormat2().format(((Long)obj).longValue());
            }
            
            try
            {
                return locale.getDatetimeFormat(formatName).format(((Long)obj).longValue());
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultTimeFormat2().format(((Long)obj).longValue());
            }
            
        case TIME_MACROSECOND:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultTimeFormat2().formatMacroseconds(((Long)obj).longValue());
            }
            
            try
            {
                return locale.getDatetimeFormat(formatName).formatMacroseconds(((Long)obj).longValue());
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultTimeFormat2().formatMacroseconds(((Long)obj).longValue());
            }
            
        case DATETIME:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultDatetimeFormat2().format((Date)obj);
            }
            
            try
            {
                return locale.getDatetimeFormat(formatName).format((Date)obj);
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultDatetimeFormat2().format((Date)obj);
            }
            
        case DATETIME_MILLISECOND:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultDatetimeFormat2().format(((Long)obj).longValue());
            }
            
            try
            {
                return locale.getDatetimeFormat(formatName).format(((Long)obj).longValue());
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultDatetimeFormat2().format(((Long)obj).longValue());
            }
            
        case DATETIME_MACROSECOND:
            if (obj == null) 
            {
                return "";
            }
            
            if (formatName == null)
            {
                return locale.getDefaultDatetimeFormat2().formatMacroseconds(((Long)obj).longValue());
            }

            try
            {
                return locale.getDatetimeFormat(formatName).formatMacroseconds(((Long)obj).longValue());
            }
            // bad format, revert to default
            catch (EspLocaleException ex0)
            {
                return locale.getDefaultDatetimeFormat2().formatMacroseconds(((Long)obj).longValue());
            }

        // Reached only for STRING, the one constant without its own case; formatName and the
        // locale are ignored and obj is rendered with String.valueOf.
        default:
            if (obj == null) 
            {
                return "";
            }
            
            return String.valueOf(obj);
        }
    }
    
    /**
     * Gives the stored value's own text with no locale or format name, such as a Date's toString
     * form, and "" for null, matching format's null handling.
     */
    @Override
    public String toString()
    {
        if (_value == null)
        {
            return "";
        }
        return String.valueOf(_value);
    }
}
