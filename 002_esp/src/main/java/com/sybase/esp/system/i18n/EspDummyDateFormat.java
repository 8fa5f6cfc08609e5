/*
 * A date format that does nothing: every format method returns an empty string, and every parse
 * method returns null or zero for any text without throwing. Callers therefore get empty output
 * rather than an error.
 */
package com.sybase.esp.system.i18n;

import java.util.Date;

class EspDummyDateFormat implements EspDateFormat {

    public EspDummyDateFormat() {
    }

    @Override
	public String getName() {
        return "DummyDateFormat"; //$NON-NLS-1$
    }

    @Override
	public String toPattern() {
        return ""; //$NON-NLS-1$
    }

    @Override
	public String format(final Date date) {
        return ""; //$NON-NLS-1$
    }

    @Override
	public String format(final long milliseconds) {
        return ""; //$NON-NLS-1$
    }

    @Override
	public String format(final Long milliseconds) {
        return ""; //$NON-NLS-1$
    }

    @Override
	public String formatMacroseconds(final long macroseconds) {
        return ""; //$NON-NLS-1$
    }

    @Override
	public String formatMacroseconds(final Long macroseconds) {
        return ""; //$NON-NLS-1$
    }

    /**
     * Even valid text gives null, so the result never holds a date.
     */
    @Override
	public Date parse(final String text) throws EspLocaleException {
        return null;
    }

    @Override
	public Date parse2(final String text) {
        return null;
    }

    @Override
	public long parse2Milliseconds(final String text) throws EspLocaleException {
        return 0;
    }

    @Override
	public long parse2Milliseconds2(final String text) {
        return 0;
    }

    /**
     * Zero is returned for every input, so it cannot be told apart from a real time value of zero.
     */
    @Override
	public long parse2Macroseconds(final String text) throws EspLocaleException {
        return 0;
    }

    @Override
	public long parse2Macroseconds2(final String text) {
        return 0;
    }

    @Override
	public String toString() {
        // The fixed name followed by empty parentheses.
        return "DummyDateFormat()"; //$NON-NLS-1$
    }
}
