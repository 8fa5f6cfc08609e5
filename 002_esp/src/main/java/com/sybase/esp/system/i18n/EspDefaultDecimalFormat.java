/*
 * Wraps one java.text.DecimalFormat so that numbers of every boxed and primitive type can be
 * formatted, and text can be parsed back to BigDecimal, Long, Integer, Double or Float. Each
 * format overload passes a non-null value straight to the wrapped format and turns a null wrapper
 * into an empty string. Parsing comes in pairs. The plain method treats null, empty or blank text
 * as no value (null or zero) and turns a ParseException into an EspLocaleException built by
 * createException. The method ending in 2 calls the plain one, logs any such exception for the
 * held locale and returns null or zero instead.
 */
package com.sybase.esp.system.i18n;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * The DecimalFormat handed in is stored as is, not copied, so changes made to it elsewhere show up
 * here. DecimalFormat keeps internal state while it works, so concurrent calls on one instance
 * need outside synchronization.
 */
class EspDefaultDecimalFormat implements EspDecimalFormat {

    /**
     * No argument is checked here, so a null format only fails at the first format or parse call.
     */
    public EspDefaultDecimalFormat(final EspLocale locale, final String name, final DecimalFormat format, final DecimalFormatType type) {
        _name = name;
        _format = format;
        _locale = locale;
        _type = type;

        // getRoundingMode is looked up by reflection so this class still constructs where
        // DecimalFormat lacks that method. A null _getRoundingModeMethod makes parse2BigDecimal
        // use HALF_UP rounding.
        try {
            _getRoundingModeMethod = DecimalFormat.class.getMethod("getRoundingMode"); //$NON-NLS-1$
        } catch (final Throwable t) {
            _getRoundingModeMethod = null;
        }
    }

    @Override
	public String getName() {
        return _name;
    }

    @Override
	public String toPattern() {
        // Returns the pattern in the locale's own symbols. For example, "#,##0.00" shows as
        // "#.##0,00" in a locale whose decimal separator is a comma.
        return _format.toLocalizedPattern();
    }

    @Override
	public String format(final BigDecimal number) {
        // A null wrapper becomes an empty string so callers can insert the result without a check;
        // the primitive overloads have no such case.
        if (number == null) {
            return ""; //$NON-NLS-1$
        }

        // DecimalFormat formats a BigDecimal without converting it to double, so digits beyond
        // double precision are kept, up to the maximum fraction digits.
        return _format.format(number);
    }

    @Override
	public String format(final long number) {
        return _format.format(number);
    }

    @Override
	public String format(final Long number) {
        if (number == null) {
            return ""; //$NON-NLS-1$
        }

        return _format.format(number);
    }

    @Override
	public String format(final int number) {
        return _format.format(number);
    }

    @Override
	public String format(final Integer number) {
        if (number == null) {
            return ""; //$NON-NLS-1$
        }

        return _format.format(number);
    }

    @Override
	public String format(final double number) {
        return _format.format(number);
    }

    @Override
	public String format(final Double number) {
        if (number == null) {
            return ""; //$NON-NLS-1$
        }

        return _format.format(number);
    }

    @Override
	public String format(final float number) {
        return _format.format(number);
    }

    @Override
	public String format(final Float number) {
        if (number == null) {
            return ""; //$NON-NLS-1$
        }

        return _format.format(number);
    }

    /**
     * The text is parsed to a double first and then rounded to the format's maximum fraction
     * digits, used as the scale. For example, 1 digit turns "12.345" into 12.3. A maximum of 0
     * rounds to a whole number.
     */
    @Override
	public BigDecimal parse2BigDecimal(final String value) throws EspLocaleException {
        try {
            // Null, empty and blank text all give null, so the caller cannot tell these three
            // inputs apart.
            if (value == null) {
                return null;
            }

            if (value.length() == 0) {
                return null;
            }

            // Whitespace is trimmed because DecimalFormat.parse throws a ParseException on a
            // leading space.
            final String number = value.trim();
            if (number.length() == 0) {
                return null;
            }

            if (_getRoundingModeMethod == null) {
                // HALF_UP rounds a tie away from zero. For example, "0.125" (exact as a double)
                // with 2 fraction digits gives 0.13.
                return new BigDecimal(_format.parse(number).doubleValue())
                        .setScale(_format.getMaximumFractionDigits(), RoundingMode.HALF_UP);
            }

            try {
                // Uses the format's own rounding mode, which is HALF_EVEN unless it was changed,
                // so "0.125" with 2 fraction digits gives 0.12 here.
                final RoundingMode roundingMode = (RoundingMode) _getRoundingModeMethod.invoke(_format);
                return new BigDecimal(_format.parse(number).doubleValue())
                        .setScale(_format.getMaximumFractionDigits(), roundingMode);
            } catch (final Exception ex) {
                // fall back to the default rounding mode below
            }

            // Reached when invoke fails, or when setScale throws, such as an ArithmeticException
            // under UNNECESSARY when digits must be dropped. A ParseException from the inner parse
            // is also swallowed by that catch, so the text is parsed again here and the second
            // failure reaches the outer catch.
            return new BigDecimal(_format.parse(number).doubleValue())
                    .setScale(_format.getMaximumFractionDigits(), RoundingMode.HALF_UP);
        } catch (final ParseException ex) {
            // value cannot be null here, because null returns before any parse, and the message
            // shows the trimmed text.
            throw createException(ex, value.trim());
        }
    }

    @Override
	public BigDecimal parse2BigDecimal2(final String value) {
        try {
            return parse2BigDecimal(value);
        } catch (final EspLocaleException ex) {
            // The failure is logged with this format's locale and then reported as null, the same
            // result as blank input.
            EspLocaleUtil.logException(ex, _locale);
            return null;
        }
    }

    @Override
	public Long parse2Long(final String value) throws EspLocaleException {
        try {
            if (value == null) {
                return null;
            }

            if (value.length() == 0) {
                return null;
            }

            final String number = value.trim();
            if (number.length() == 0) {
                return null;
            }

            // parse returns a Long when the text is whole and fits, otherwise a Double, and
            // longValue truncates the fraction: "12.9" gives 12. Parsing stops at the first
            // character it cannot use, so "12abc" gives 12 without an exception.
            return new Long(_format.parse(number).longValue());
        } catch (final ParseException ex) {
            throw createException(ex, value.trim());
        }
    }

    @Override
	public Long parse2Long2(final String value) {
        try {
            return parse2Long(value);
        } catch (final EspLocaleException ex) {
            EspLocaleUtil.logException(ex, _locale);
            return null;
        }
    }

    @Override
	public long parse2LongValue(final String value) throws EspLocaleException {
        try {
            if (value == null) {
                // Blank input gives zero, so "" and "0" produce the same result.
                return 0L;
            }

            if (value.length() == 0) {
                return 0L;
            }

            final String number = value.trim();
            if (number.length() == 0) {
                return 0L;
            }

            // A Double beyond the long range saturates at Long.MAX_VALUE or Long.MIN_VALUE instead
            // of failing.
            return _format.parse(number).longValue();
        } catch (final ParseException ex) {
            throw createException(ex, value.trim());
        }
    }

    @Override
	public long parse2LongValue2(final String value) {
        try {
            return parse2LongValue(value);
        } catch (final EspLocaleException ex) {
            EspLocaleUtil.logException(ex, _locale);
            return 0L;
        }
    }

    @Override
	public Integer parse2Int(final String value) throws EspLocaleException {
        try {
            if (value == null) {
                return null;
            }

            if (value.length() == 0) {
                return null;
            }

            final String number = value.trim();
            if (number.length() == 0) {
                return null;
            }

            // intValue narrows a Long by dropping high bits, so "3000000000" parses to the Long
            // 3000000000 and then becomes -1294967296.
            return new Integer(_format.parse(number).intValue());
        } catch (final ParseException ex) {
            throw createException(ex, value.trim());
        }
    }

    @Override
	public Integer parse2Int2(final String value) {
        try {
            return parse2Int(value);
        } catch (final EspLocaleException ex) {
            EspLocaleUtil.logException(ex, _locale);
            return null;
        }
    }

    @Override
	public int parse2IntValue(final String value) throws EspLocaleException {
        try {
            if (value == null) {
                return 0;
            }

            if (value.length() == 0) {
                return 0;
            }

            final String number = value.trim();
            if (number.length() == 0) {
                return 0;
            }

            // Same narrowing as parse2Int, with zero rather than null for blank input.
            return _format.parse(number).intValue();
        } catch (final ParseException ex) {
            throw createException(ex, value.trim());
        }
    }

    @Override
	public int parse2IntValue2(final String value) {
        try {
            return parse2IntValue(value);
        } catch (final EspLocaleException ex) {
            EspLocaleUtil.logException(ex, _locale);
            return 0;
        }
    }

    @Override
	public Double parse2Double(final String value) throws EspLocaleException {
        try {
            if (value == null) {
                return null;
            }

            if (value.length() == 0) {
                return null;
            }

            final String number = value.trim();
            if (number.length() == 0) {
                return null;
            }

            return new Double(_format.parse(number).doubleValue());
        } catch (final ParseException ex) {
            throw createException(ex, value.trim());
        }
    }

    @Override
	public Double parse2Double2(final String value) {
        try {
            return parse2Double(value);
        } catch (final EspLocaleException ex) {
            EspLocaleUtil.logException(ex, _locale);
            return null;
        }
    }

    @Override
	public double parse2DoubleValue(final String value) throws EspLocaleException {
        try {
            if (value == null) {
                return 0.0D;
            }

            if (value.length() == 0) {
                return 0.0D;
            }

            final String number = value.trim();
            if (number.length() == 0) {
                return 0.0D;
            }

            return _format.parse(number).doubleValue();
        } catch (final ParseException ex) {
            throw createException(ex, value.trim());
        }
    }

    @Override
	public double parse2DoubleValue2(final String value) {
        try {
            return parse2DoubleValue(value);
        } catch (final EspLocaleException ex) {
            EspLocaleUtil.logException(ex, _locale);
            return 0.0D;
        }
    }

    @Override
	public Float parse2Float(final String value) throws EspLocaleException {
        try {
            if (value == null) {
                return null;
            }

            if (value.length() == 0) {
                return null;
            }

            final String number = value.trim();
            if (number.length() == 0) {
                return null;
            }

            // Narrowing to float loses precision beyond 24 bits: "16777217" becomes 1.6777216E7.
            return new Float(_format.parse(number).floatValue());
        } catch (final ParseException ex) {
            throw createException(ex, value.trim());
        }
    }

    @Override
	public Float parse2Float2(final String value) {
        try {
            return parse2Float(value);
        } catch (final EspLocaleException ex) {
            EspLocaleUtil.logException(ex, _locale);
            return null;
        }
    }

    @Override
	public float parse2FloatValue(final String value) throws EspLocaleException {
        try {
            if (value == null) {
                return 0.0F;
            }

            if (value.length() == 0) {
                return 0.0F;
            }

            final String number = value.trim();
            if (number.length() == 0) {
                return 0.0F;
            }

            return _format.parse(number).floatValue();
        } catch (final ParseException ex) {
            throw createException(ex, value.trim());
        }
    }

    @Override
	public float parse2FloatValue2(final String value) {
        try {
            return parse2FloatValue(value);
        } catch (final EspLocaleException ex) {
            EspLocaleUtil.logException(ex, _locale);
            return 0.0F;
        }
    }

    @Override
	public DecimalFormatType getType() {
        return _type;
    }

    @Override
	public String toString() {
        // Produces the name followed by the localized pattern in parentheses.
        final StringBuffer sb = new StringBuffer(_name);
        sb.append("("); //$NON-NLS-1$
        sb.append(_format.toLocalizedPattern());
        sb.append(")");
        return sb.toString();
    }

    /**
     * Picks the error code by type: 10282 for the number types, 10242 for the currency types and
     * 10262 for every other type. Placeholder {0} is the text, {1} the name, {2} the non-localized
     * pattern and {3} the ParseException message.
     */
    private EspLocaleException createException(final ParseException ex, final String value) {
        switch (_type) {
        case NUMBER_FORMAT:
        case INT_FORMAT:
        case DECIMAL_FORMAT:
            return new EspLocaleException(10282, "Can not parse the number string({0}) to a valid number with the pattern({2}) configured by the format name({1}) because of ({3})!", new Object[] { value, _name, _format.toPattern(), ex.getMessage() }); //$NON-NLS-1$

        case CURRENCY_FORMAT:
        case INT_CURRENCY_FORMAT:
        case DECIMAL_CURRENCY_FORMAT:
            return new EspLocaleException(10242, "Can not parse the currency string({0}) to a valid number with the pattern({2}) configured by the format name({1}) because of ({3})!", new Object[] { value, _name, _format.toPattern(), ex.getMessage() }); //$NON-NLS-1$

        // Any type not listed in the cases above gets the percent message.
        default:
            return new EspLocaleException(10262, "Can not parse the percent string({0}) to a valid number with the pattern({2}) configured by the format name({1}) because of ({3})!", new Object[] { value, _name, _format.toPattern(), ex.getMessage() }); //$NON-NLS-1$

        }
    }

    private String _name;
    /**
     * The wrapped format does all the formatting and parsing; this class adds null handling,
     * trimming, rounding and error wrapping.
     */
    private DecimalFormat _format;
    private EspLocale _locale;
    private DecimalFormatType _type;
    /**
     * Null when the lookup in the constructor failed; parse2BigDecimal checks it on every call to
     * choose its rounding.
     */
    private Method _getRoundingModeMethod;
}
