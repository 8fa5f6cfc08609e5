/*
 * A resource bundle with no messages, registered under a fixed name. Lookups without a default
 * give back the key, with the parameters' Arrays.toString text appended when parameters are
 * passed. Lookups with a default ignore the key and return the default, formatted with the
 * parameters when given. Each getMessage2 method matches its getMessage counterpart, and no method
 * here throws EspLocaleException itself.
 */
package com.sybase.esp.system.i18n;

import java.text.MessageFormat;
import java.util.Arrays;

class EspDummyResourceBundle extends EspResourceBundle {

    public EspDummyResourceBundle(final EspLocale locale) {
        // The fixed name is passed to the superclass in place of a real bundle name.
        super("DummyResourceBundle", locale); //$NON-NLS-1$
    }

    @Override
	public String getMessage(final String messageKey) throws EspLocaleException {
        // The key is returned unchanged, so "app.title" gives "app.title" and a null key gives
        // null.
        return messageKey;
    }

    @Override
	public String getMessage2(final String messageKey) {
        return messageKey;
    }

    @Override
	public String getMessage(final String messageKey, final String defaultMessage) throws EspLocaleException {
        // The key is ignored and the default is returned, even when it is null.
        return defaultMessage;
    }

    @Override
	public String getMessage2(final String messageKey, final String defaultMessage) {
        return defaultMessage;
    }

    @Override
	public String getMessage(final String messageKey, final Object[] parameters) throws EspLocaleException {
        // For parameters {"a", 3} the appended array text is "[a, 3]"; a null array appears as
        // "null".
        return messageKey + "(" + Arrays.toString(parameters) + ""; //$NON-NLS-1$
    }

    @Override
	public String getMessage2(final String messageKey, final Object[] parameters) {
        return messageKey + "(" + Arrays.toString(parameters) + ""; //$NON-NLS-1$
    }

    @Override
    public String getMessage(final String messageKey, final Object[] parameters, final String defaultMessage) throws EspLocaleException {
        // Only the default is formatted, through the inherited formatMessage; the key plays no
        // part.
        return formatMessage(defaultMessage, parameters);
    }

    @Override
    public String getMessage2(final String messageKey, final Object[] parameters, final String defaultMessage) {
        return formatMessage(defaultMessage, parameters);
    }

    @Override
	public String getMessage(final String messageKey, final String[] parameters) throws EspLocaleException {
        return messageKey + "(" + Arrays.toString(parameters) + ""; //$NON-NLS-1$
    }

    @Override
	public String getMessage2(final String messageKey, final String[] parameters) {
        return messageKey + "(" + Arrays.toString(parameters) + ""; //$NON-NLS-1$
    }

    @Override
    public String getMessage(final String messageKey, final String[] parameters, final String defaultMessage) throws EspLocaleException {
        // MessageFormat fills the default's placeholders, so "Hi {0}" with {"x"} gives "Hi x"; a
        // malformed default throws IllegalArgumentException.
        return MessageFormat.format(defaultMessage, (Object[]) parameters);
    }

    @Override
    public String getMessage2(final String messageKey, final String[] parameters, final String defaultMessage) {
        return MessageFormat.format(defaultMessage, (Object[]) parameters);
    }

    @Override
	public String getMessage(final String messageKey, final EspMessageParameter[] parameters) throws EspLocaleException {
        return messageKey + "(" + Arrays.toString(parameters) + ""; //$NON-NLS-1$
    }

    @Override
	public String getMessage2(final String messageKey, final EspMessageParameter[] parameters) {
        return messageKey + "(" + Arrays.toString(parameters) + ""; //$NON-NLS-1$
    }

    @Override
    public String getMessage(final String messageKey, final EspMessageParameter[] parameters, final String defaultMessage) throws EspLocaleException {
        // As with the Object array variant, the key is unused and the default is formatted.
        return formatMessage(defaultMessage, parameters);
    }

    @Override
    public String getMessage2(final String messageKey, final EspMessageParameter[] parameters, final String defaultMessage) {
        return formatMessage(defaultMessage, parameters);
    }

    @Override
    public String toString() {
        // The same fixed name that was given to the superclass.
        return "DummyResourceBundle"; //$NON-NLS-1$
    }
}
