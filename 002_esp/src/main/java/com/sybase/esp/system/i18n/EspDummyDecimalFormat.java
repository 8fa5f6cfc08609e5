/*
 * A decimal format with no pattern or locale. Numbers become text through String.valueOf and null
 * wrappers become an empty string, while every parse method returns null or zero without reading
 * its input or throwing. The name and pattern are both empty, and getType reports NUMBER_FORMAT.
 */
package com.sybase.esp.system.i18n;

import java.math.BigDecimal;

class EspDummyDecimalFormat implements EspDecimalFormat {

	@Override
	public String format(final BigDecimal number) {
		if (number == null) {
			return ""; //$NON-NLS-1$
		}

		// String.valueOf uses BigDecimal.toString, which can show an exponent: new
		// BigDecimal("1E+3") formats as "1E+3".
		return String.valueOf(number);
	}

	@Override
	public String format(final long number) {
		// No grouping or locale symbols are applied, so 1234567 formats as "1234567".
		return String.valueOf(number);
	}

	@Override
	public String format(final Long number) {
		if (number == null) {
			return ""; //$NON-NLS-1$
		}

		return String.valueOf(number);
	}

	@Override
	public String format(final int number) {
		return String.valueOf(number);
	}

	@Override
	public String format(final Integer number) {
		if (number == null) {
			return ""; //$NON-NLS-1$
		}

		return String.valueOf(number);
	}

	@Override
	public String format(final double number) {
		// String.valueOf switches to scientific notation at 10^7 and above: 1.0E7 formats as
		// "1.0E7", while 0.5 formats as "0.5".
		return String.valueOf(number);
	}

	@Override
	public String format(final Double number) {
		if (number == null) {
			return ""; //$NON-NLS-1$
		}

		return String.valueOf(number);
	}

	@Override
	public String format(final float number) {
		return String.valueOf(number);
	}

	@Override
	public String format(final Float number) {
		if (number == null) {
			return ""; //$NON-NLS-1$
		}

		return String.valueOf(number);
	}

	@Override
	public String getName() {
		return ""; //$NON-NLS-1$
	}

	@Override
	public BigDecimal parse2BigDecimal(final String value) throws EspLocaleException {
		// Even valid text such as "12" gives null, the result a real format gives for blank input.
		return null;
	}

	@Override
	public BigDecimal parse2BigDecimal2(final String value) {
		return null;
	}

	@Override
	public Double parse2Double(final String value) throws EspLocaleException {
		return null;
	}

	@Override
	public Double parse2Double2(final String value) {
		return null;
	}

	@Override
	public double parse2DoubleValue(final String value) throws EspLocaleException {
		// Zero is returned for any text, valid or not.
		return 0;
	}

	@Override
	public double parse2DoubleValue2(final String value) {
		return 0;
	}

	@Override
	public Float parse2Float(final String value) throws EspLocaleException {
		return null;
	}

	@Override
	public Float parse2Float2(final String value) {
		return null;
	}

	@Override
	public float parse2FloatValue(final String value) throws EspLocaleException {
		return 0;
	}

	@Override
	public float parse2FloatValue2(final String value) {
		return 0;
	}

	@Override
	public Integer parse2Int(final String value) throws EspLocaleException {
		return null;
	}

	@Override
	public Integer parse2Int2(final String value) {
		return null;
	}

	@Override
	public int parse2IntValue(final String value) throws EspLocaleException {
		return 0;
	}

	@Override
	public int parse2IntValue2(final String value) {
		return 0;
	}

	@Override
	public Long parse2Long(final String value) throws EspLocaleException {
		return null;
	}

	@Override
	public Long parse2Long2(final String value) {
		return null;
	}

	@Override
	public long parse2LongValue(final String value) throws EspLocaleException {
		return 0;
	}

	@Override
	public long parse2LongValue2(final String value) {
		return 0;
	}

	@Override
	public String toPattern() {
		return ""; //$NON-NLS-1$
	}

	@Override
	public DecimalFormatType getType() {
		// NUMBER_FORMAT is reported regardless of what the caller expected.
		return DecimalFormatType.NUMBER_FORMAT;
	}

	@Override
	public String toString() {
		// Always the empty pattern, so toString returns "".
		return toPattern();
	}
}
