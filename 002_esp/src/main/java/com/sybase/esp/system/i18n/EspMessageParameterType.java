/*
 * Lists the kinds a message parameter can have and converts values to match them. Each constant
 * carries a lowercase, hyphenated tag: parseType maps a tag to its constant, parseValue turns
 * trimmed text into the object for that kind, and checkValue tests an existing object against the
 * same class. For every kind but STRING, the class parseValue returns is the one checkValue
 * accepts and the one EspMessageParameter.format casts to. Those classes are Integer, Long, Float,
 * Double or BigDecimal for the number, currency and percent kinds, Date for DATE, TIME and
 * DATETIME, and Long for the _MILLISECOND and _MACROSECOND kinds.
 */
package com.sybase.esp.system.i18n;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public enum EspMessageParameterType
{
    /**
     * Catch-all kind: parseType returns it for any unmatched tag, and values of this kind are
     * rendered with String.valueOf.
     */
    STRING("string"),

    INT("int"),
    LONG("long"),
    FLOAT("float"),
    DOUBLE("double"),
    BIGDECIMAL("bigdecimal"),

    INT_CURRENCY("int-currency"),
    LONG_CURRENCY("long-currency"),
    FLOAT_CURRENCY("float-currency"),
    DOUBLE_CURRENCY("double-currency"),
    BIGDECIMAL_CURRENCY("bigdecimal-currency"),
    
    INT_PERCENT("int-percent"),
    LONG_PERCENT("long-percent"),
    FLOAT_PERCENT("float-percent"),
    DOUBLE_PERCENT("double-percent"),
    BIGDECIMAL_PERCENT("bigdecimal-percent"),
    
    DATE("date"),
    DATE_MILLISECOND("date-millisecond"),
    DATE_MACROSECOND("date-macrosecond"),
    
    TIME("time"),
    TIME_MILLISECOND("time-millisecond"),
    TIME_MACROSECOND("time-macrosecond"),
    
    DATETIME("datetime"),
    DATETIME_MILLISECOND("datetime-millisecond"),
    DATETIME_MACROSECOND("datetime-macrosecond"),
    
    ;

    /**
     * These SimpleDateFormat instances are shared static fields and parse in the JVM default time
     * zone. SimpleDateFormat is not thread-safe, so parseValue locks each shared parser while it
     * parses.
     */
    private static final SimpleDateFormat DEFAULT_DATETIME_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
    private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
    private static final SimpleDateFormat DEFAULT_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * The tag matched by parseType and returned by getName; it is separate from name(), which
     * gives the upper-case constant identifier such as INT_CURRENCY.
     */
    private final String _name;
    
    EspMessageParameterType (String name)
    {
        _name = name;
    }

    /**
     * Tests each tag in declaration order with equalsIgnoreCase, so "DATE-Millisecond" gives
     * DATE_MILLISECOND; null, an unknown tag and the literal "string" all fall through to STRING,
     * and nothing is trimmed, so " int" also gives STRING.
     */
    public static EspMessageParameterType parseType (String value)
    {
        if (INT._name.equalsIgnoreCase(value))
        {
            return INT;
        }
        else if (LONG._name.equalsIgnoreCase(value))
        {
            return LONG;
        }
        else if (FLOAT._name.equalsIgnoreCase(value))
        {
            return FLOAT;
        }
        else if (DOUBLE._name.equalsIgnoreCase(value))
        {
            return DOUBLE;
        }
        else if (BIGDECIMAL._name.equalsIgnoreCase(value))
        {
            return BIGDECIMAL;
        }
        else if (INT_CURRENCY._name.equalsIgnoreCase(value))
        {
            return INT_CURRENCY;
        }
        else if (LONG_CURRENCY._name.equalsIgnoreCase(value))
        {
            return LONG_CURRENCY;
        }
        else if (FLOAT_CURRENCY._name.equalsIgnoreCase(value))
        {
            return FLOAT_CURRENCY;
        }
        else if (DOUBLE_CURRENCY._name.equalsIgnoreCase(value))
        {
            return DOUBLE_CURRENCY;
        }
        else if (BIGDECIMAL_CURRENCY._name.equalsIgnoreCase(value))
        {
            return BIGDECIMAL_CURRENCY;
        }
        else if (INT_PERCENT._name.equalsIgnoreCase(value))
        {
            return INT_PERCENT;
        }
        else if (LONG_PERCENT._name.equalsIgnoreCase(value))
        {
            return LONG_PERCENT;
        }
        else if (FLOAT_PERCENT._name.equalsIgnoreCase(value))
        {
            return FLOAT_PERCENT;
        }
        else if (DOUBLE_PERCENT._name.equalsIgnoreCase(value))
        {
            return DOUBLE_PERCENT;
        }
        else if (BIGDECIMAL_PERCENT._name.equalsIgnoreCase(value))
        {
            return BIGDECIMAL_PERCENT;
        }
        else if (DATE._name.equalsIgnoreCase(value))
        {
            return DATE;
        }
        else if (DATE_MILLISECOND._name.equalsIgnoreCase(value))
        {
            return DATE_MILLISECOND;
        }
        else if (DATE_MACROSECOND._name.equalsIgnoreCase(value))
        {
            return DATE_MACROSECOND;
        }
        else if (TIME._name.equalsIgnoreCase(value))
        {
            return TIME;
        }
        else if (TIME_MILLISECOND._name.equalsIgnoreCase(value))
        {
            return TIME_MILLISECOND;
        }
        else if (TIME_MACROSECOND._name.equalsIgnoreCase(value))
        {
            return TIME_MACROSECOND;
        }
        else if (DATETIME._name.equalsIgnoreCase(value))
        {
            return DATETIME;
        }
        else if (DATETIME_MILLISECOND._name.equalsIgnoreCase(value))
        {
            return DATETIME_MILLISECOND;
        }
        else if (DATETIME_MACROSECOND._name.equalsIgnoreCase(value))
        {
            return DATETIME_MACROSECOND;
        }
        else
        {
            return STRING;
        }
    }
    
    /**
     * Returns the tag that parseType accepts, so parseType(t.getName()) gives back t for every
     * constant.
     */
    public String getName()
    {
        return _name;
    }
    
    /**
     * Returns null for null text, trims the rest, then converts by kind; every kind but STRING
     * returns null for text that is blank after trimming, while STRING returns the trimmed text,
     * possibly empty. Conversion failures propagate as exceptions, which the EspMessageParameter
     * String constructors catch to fall back to STRING.
     */
    public Object parseValue (String value) throws Exception
    {
        if (value == null)
        {
            return null;
        }
        
        // Trimming happens before the blank check, so "   " counts as empty and " 42 " parses as
        // Integer 42.
        value = value.trim();
        
        switch (this)
        {
        case STRING:
            return value;
            
        // The three integer kinds use new Integer, which accepts an optional sign and decimal
        // digits only; "1,000", "1.0" and "2147483648" all throw NumberFormatException.
        case INT:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Integer(value);
            }
        case INT_CURRENCY:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Integer(value);
            }
        case INT_PERCENT:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Integer(value);
            }
        // The long kinds accept the same digit form within the long range; longer numbers throw
        // NumberFormatException.
        case LONG:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Long(value);
            }
        case LONG_CURRENCY:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Long(value);
            }
        case LONG_PERCENT:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Long(value);
            }
        // new Float and new Double accept the same text as Float.valueOf and Double.valueOf, such
        // as "1.5e3" or "NaN"; a value too large for float gives Infinity rather than an
        // exception.
        case FLOAT:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Float(value);
            }
        case FLOAT_CURRENCY:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Float(value);
            }
        case FLOAT_PERCENT:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Float(value);
            }
        case DOUBLE:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Double(value);
            }
        case DOUBLE_CURRENCY:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Double(value);
            }
        case DOUBLE_PERCENT:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Double(value);
            }
        // BigDecimal keeps the exact digits and scale of the text, so "1.50" stays 1.50, and it
        // rejects "NaN" and "Infinity" with NumberFormatException.
        case BIGDECIMAL:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new BigDecimal(value);
            }
        case BIGDECIMAL_CURRENCY:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new BigDecimal(value);
            }
        case BIGDECIMAL_PERCENT:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new BigDecimal(value);
            }
        // Date text must start with the MM/dd/yyyy pattern; parse reads from the start and ignores
        // trailing text, and the default lenient mode rolls out-of-range fields over instead of
        // failing.
        case DATE:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                synchronized (DEFAULT_DATE_FORMAT)
                {
                    return DEFAULT_DATE_FORMAT.parse(value);
                }
            }
        // The millisecond kinds take plain long digits and return a Long with no date parsing;
        // EspMessageParameter.format turns it into text later.
        case DATE_MILLISECOND:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Long(value);
            }
        case DATE_MACROSECOND:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Long(value);
            }
        // TIME uses HH:mm:ss.SSS, so the text needs seconds and milliseconds after the hours and
        // minutes, and the parsed Date takes no day from the text.
        case TIME:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                synchronized (DEFAULT_TIME_FORMAT)
                {
                    return DEFAULT_TIME_FORMAT.parse(value);
                }
            }
        case TIME_MILLISECOND:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Long(value);
            }
        case TIME_MACROSECOND:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Long(value);
            }
        // DATETIME needs the full date-and-time pattern; date-only text fails with ParseException
        // because the time fields are missing.
        case DATETIME:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                synchronized (DEFAULT_DATETIME_FORMAT)
                {
                    return DEFAULT_DATETIME_FORMAT.parse(value);
                }
            }
        case DATETIME_MILLISECOND:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Long(value);
            }
        case DATETIME_MACROSECOND:
            if (value.length() == 0)
            {
                return null;
            }
            else
            {
                return new Long(value);
            }
        }
        
        // Java needs a return after this switch because it has no default; a constant added
        // without a case would return the trimmed text here.
        return value;
    }
    
    /**
     * A null value matches every kind, so the Object constructors keep the requested type for
     * null. The check uses exact wrapper classes with no widening: an Integer fails for LONG and a
     * Double fails for FLOAT.
     */
    public boolean checkValue (Object value)
    {
        if (value == null)
        {
            return true;
        }
        
        // STRING has no case, so any non-null value reaches the false at the end; the Object
        // constructors then replace it with its String.valueOf text even when it is already a
        // String.
        switch (this)
        {
        case INT:
            return (value instanceof Integer);
        case INT_CURRENCY:
            return (value instanceof Integer);
        case INT_PERCENT:
            return (value instanceof Integer);
        case LONG:
            return (value instanceof Long);
        case LONG_CURRENCY:
            return (value instanceof Long);
        case LONG_PERCENT:
            return (value instanceof Long);
        case FLOAT:
            return (value instanceof Float);
        case FLOAT_CURRENCY:
            return (value instanceof Float);
        case FLOAT_PERCENT:
            return (value instanceof Float);
        case DOUBLE:
            return (value instanceof Double);
        case DOUBLE_CURRENCY:
            return (value instanceof Double);
        case DOUBLE_PERCENT:
            return (value instanceof Double);
        case BIGDECIMAL:
            return (value instanceof BigDecimal);
        case BIGDECIMAL_CURRENCY:
            return (value instanceof BigDecimal);
        case BIGDECIMAL_PERCENT:
            return (value instanceof BigDecimal);
        // DATE, TIME and DATETIME accept any Date, subclasses such as java.sql.Timestamp included.
        case DATE:
            return (value instanceof Date);
        case DATE_MILLISECOND:
            return (value instanceof Long);
        case DATE_MACROSECOND:
            return (value instanceof Long);
        case TIME:
            return (value instanceof Date);
        case TIME_MILLISECOND:
            return (value instanceof Long);
        case TIME_MACROSECOND:
            return (value instanceof Long);
        case DATETIME:
            return (value instanceof Date);
        case DATETIME_MILLISECOND:
            return (value instanceof Long);
        case DATETIME_MACROSECOND:
            return (value instanceof Long);
        }
        
        return false;
    }
}
