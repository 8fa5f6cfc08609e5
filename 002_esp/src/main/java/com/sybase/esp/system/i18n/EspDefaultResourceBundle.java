/*
 * Serves localized message text from a java.util.ResourceBundle under a given name and fills
 * message parameters in. The getMessage methods throw EspLocaleException when the key is null or
 * empty or cannot be read, except that the variants with a default return that default for a key
 * the bundle lacks. Each getMessage2 method calls its getMessage counterpart and, on
 * EspLocaleException, logs it for the locale unless the bundle is flagged as an i18n resource,
 * then returns a fallback built from the key or the default. Parameter variants look up the raw
 * text first and then format it.
 */
package com.sybase.esp.system.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class EspDefaultResourceBundle extends EspResourceBundle {

    /**
     * Leaves _i18nResource false, so every failure handled below is logged.
     */
    public EspDefaultResourceBundle(final String name, final String message_file, final ResourceBundle resourceBundle, final EspLocale locale) {
        super(name, locale);

        _baseName = message_file;
        _resourceBundle = resourceBundle;
    }

    /**
     * Passing true turns off logging in every fallback path; getMessage still throws as usual.
     */
    public EspDefaultResourceBundle(final String name, final String message_file, final ResourceBundle resourceBundle, final EspLocale locale, boolean i18nResource) {
        super(name, locale);

        _baseName = message_file;
        _resourceBundle = resourceBundle;
        _i18nResource = i18nResource;
    }

    @Override
	public String getMessage(final String messageKey) throws EspLocaleException {
        // A null or empty key is reported with code 10202, distinct from the 10203 used when a key
        // is not found.
        if ((messageKey == null) || (messageKey.length() == 0)) {
            throw new EspLocaleException(10202, "Please specify the message key for locating the localized message from resource bundle({0})!", new Object[] { _name }); //$NON-NLS-1$
        }

        String message = null;
        try {
            // Every lookup failure becomes 10203, whether the key is missing
            // (MissingResourceException) or its value is not a string (ClassCastException).
            message = _resourceBundle.getString(messageKey);
        } catch (final Throwable e) {
            throw new EspLocaleException(10203, "Can not locate the localized message for message key({2}),because the message key({2}) is not declared in resource bundle({0}) whose base name is ({1})!", new Object[] { _name, _baseName, messageKey }); //$NON-NLS-1$
        }

        if (message == null) {
            throw new EspLocaleException(10203, "Can not locate the localized message for message key({2}),because the message key({2}) is not declared in resource bundle({0}) whose base name is ({1})!", new Object[] { _name, _baseName, messageKey }); //$NON-NLS-1$
        }

        return message;
    }

    @Override
	public String getMessage2(final String messageKey) {
        try {
            return getMessage(messageKey);
        } catch (final EspLocaleException ex) {
        	if (_i18nResource == false) {
        		EspLocaleUtil.logException(ex, _locale);
        	}
            // The key itself is returned, so a missing "app.title" shows as "app.title".
            return messageKey;
        }
    }

    @Override
	public String getMessage(final String messageKey, final String defaultMessage) throws EspLocaleException {
        if ((messageKey == null) || (messageKey.length() == 0)) {
            throw new EspLocaleException(10202, "Please specify the message key for locating the localized message from resource bundle({0})!", new Object[] { _name }); //$NON-NLS-1$
        }

        String message = null;
        try {
            // Only MissingResourceException falls back to the default, and it is logged rather
            // than thrown. A non-string value still throws, and a null or empty key still throws
            // 10202 even when a default is given.
            message = _resourceBundle.getString(messageKey);
        } catch (final MissingResourceException e) {
        	if (_i18nResource == false) {
        		EspLocaleUtil.logException(new EspLocaleException(10203, "Can not locate the localized message for message key({2}),because the message key({2}) is not declared in resource bundle({0}) whose base name is ({1})!", new Object[] { _name, _baseName, messageKey }), _locale); //$NON-NLS-1$
        	}
            return defaultMessage;
        } catch (final Throwable e) {
            throw new EspLocaleException(10203, "Can not locate the localized message for message key({2}),because the message key({2}) is not declared in resource bundle({0}) whose base name is ({1})!", new Object[] { _name, _baseName, messageKey }); //$NON-NLS-1$
        }

        if (message == null) {
            return defaultMessage;
        }

        return message;
    }

    @Override
	public String getMessage2(final String messageKey, final String defaultMessage) {
        try {
            // A missing key was already logged inside getMessage, which returned normally, so it
            // is logged only once; this catch handles the other errors.
            return getMessage(messageKey, defaultMessage);
        } catch (final EspLocaleException ex) {
        	if (_i18nResource == false) {
        		EspLocaleUtil.logException(ex, _locale);
        	}
            return defaultMessage;
        }
    }

    @Override
	public String getMessage(final String messageKey, final Object[] parameters) throws EspLocaleException {
        // The raw text is looked up first, so a missing key throws before any formatting.
        return formatMessage(getMessage(messageKey), parameters);
    }

    @Override
	public String getMessage2(final String messageKey, final Object[] parameters) {
        try {
            return getMessage(messageKey, parameters);
        } catch (final EspLocaleException ex) {
        	if (_i18nResource == false) {
        		EspLocaleUtil.logException(ex, _locale);
        	}
            // The fallback for key "k" and parameters {"a", 3} is "k([a, 3])"; a null array
            // appears as "null".
            return messageKey + "(" + Arrays.toString(parameters) + ")"; //$NON-NLS-1$
        }
    }

    @Override
    public String getMessage(final String messageKey, final Object[] parameters, final String defaultMessage) throws EspLocaleException {
        // The default goes through the same formatting as found text, so a default may hold
        // placeholders.
        return formatMessage(getMessage(messageKey, defaultMessage), parameters);
    }

    @Override
    public String getMessage2(final String messageKey, final Object[] parameters, final String defaultMessage) {
        try {
            return getMessage(messageKey, parameters, defaultMessage);
        } catch (final EspLocaleException ex) {
        	if (_i18nResource == false) {
        		EspLocaleUtil.logException(ex, _locale);
        	}
            return defaultMessage + "(" + Arrays.toString(parameters) + ")"; //$NON-NLS-1$
        }
    }

    @Override
	public String getMessage(final String messageKey, final String[] parameters) throws EspLocaleException {
        // MessageFormat fills {n} from the array: "{0} of {1}" with {"3", "5"} gives "3 of 5".
        return MessageFormat.format(getMessage(messageKey), (Object[]) parameters);
    }

    @Override
	public String getMessage2(final String messageKey, final String[] parameters) {
        try {
            // A malformed pattern makes MessageFormat throw IllegalArgumentException, which passes
            // through because only EspLocaleException is caught.
            return getMessage(messageKey, parameters);
        } catch (final EspLocaleException ex) {
        	if (_i18nResource == false) {
        		EspLocaleUtil.logException(ex, _locale);
        	}
            return messageKey + "(" + Arrays.toString(parameters) + ")"; //$NON-NLS-1$
        }
    }

    @Override
    public String getMessage(final String messageKey, final String[] parameters, final String defaultMessage) throws EspLocaleException {
        return MessageFormat.format(getMessage(messageKey, defaultMessage), (Object[]) parameters);
    }

    @Override
    public String getMessage2(final String messageKey, final String[] parameters, final String defaultMessage) {
        try {
            return getMessage(messageKey, parameters, defaultMessage);
        } catch (final EspLocaleException ex) {
        	if (_i18nResource == false) {
        		EspLocaleUtil.logException(ex, _locale);
        	}
            return defaultMessage + "(" + Arrays.toString(parameters) + ")"; //$NON-NLS-1$
        }
    }

    @Override
	public String getMessage(final String messageKey, final EspMessageParameter[] parameters) throws EspLocaleException {
        return formatMessage(getMessage(messageKey), parameters);
    }

    @Override
	public String getMessage2(final String messageKey, final EspMessageParameter[] parameters) {
        try {
            return getMessage(messageKey, parameters);
        } catch (final EspLocaleException ex) {
        	if (_i18nResource == false) {
        		EspLocaleUtil.logException(ex, _locale);
        	}
            return messageKey + "(" + Arrays.toString(parameters) + ")"; //$NON-NLS-1$
        }
    }

    @Override
    public String getMessage(final String messageKey, final EspMessageParameter[] parameters, final String defaultMessage) throws EspLocaleException {
        return formatMessage(getMessage(messageKey, defaultMessage), parameters);
    }

    @Override
    public String getMessage2(final String messageKey, final EspMessageParameter[] parameters, final String defaultMessage) {
        try {
            return getMessage(messageKey, parameters, defaultMessage);
        } catch (final EspLocaleException ex) {
        	if (_i18nResource == false) {
        		EspLocaleUtil.logException(ex, _locale);
        	}
            return defaultMessage + "(" + Arrays.toString(parameters) + ")"; //$NON-NLS-1$
        }
    }

    @Override
    public String toString() {
        // Shows the bundle name followed by the base name in parentheses.
        return _name + "(" + _baseName + ")"; //$NON-NLS-1$
    }

    protected ResourceBundle _resourceBundle;
    /**
     * Used only in error messages and toString, not for lookup.
     */
    protected String _baseName = null;
    /**
     * When true, failures are returned as fallbacks without being logged.
     */
    protected boolean _i18nResource = false;
}
