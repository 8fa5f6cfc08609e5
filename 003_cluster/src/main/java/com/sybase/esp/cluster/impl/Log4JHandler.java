/*
 * Forwards java.util.logging records to log4j. Each record's message is looked up in its resource
 * bundle and filled in with its parameters, then sent to the log4j logger of the same name, or to
 * the root logger, together with any throwable. The JUL level is mapped by threshold to error,
 * warn, info, debug or trace.
 */
package com.sybase.esp.cluster.impl;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.log4j.Logger;

/**
 * A java.util.logging handler that forwards records to log4j,
 * mapping each level to the closest log4j level.
 */

public class Log4JHandler extends Handler
{
    @Override
    public void close() throws SecurityException
    {
        // Nothing to do.
    }
  
    @Override
    public void flush()
    {
        // Nothing to do.
    }

    @Override
    public void publish(LogRecord record)
    {
        // Records without a message are dropped, since there is nothing to forward.
        if (record == null)
        {
            return;
        }

        String message = record.getMessage();

        if (message == null)
        {
            return;
        }

        ResourceBundle rb = record.getResourceBundle();
        if (rb != null)
        {
            try
            {
                // A key missing from the bundle leaves the original text as the message.
                message = rb.getString(message);
            }
            catch (MissingResourceException e)
            {
                // ignored
            }
        }

        if (message == null)
        {
            return;
        }

        Object[] parameters = record.getParameters();
        if (parameters != null)
        {
            // MessageFormat runs only when parameters exist, so a message with braces or quotes
            // but no parameters is logged as written.
            message = java.text.MessageFormat.format(message, parameters);
        }

        if (message == null)
        {
            return;
        }

        Logger logger = null;
        String loggerName = record.getLoggerName();
        if (loggerName != null)
        {
            logger = Logger.getLogger(loggerName);
        }
        else
        {
            logger = Logger.getRootLogger();
        }

        // The thresholds go from the highest down. For example, CONFIG (700) is below INFO (800)
        // but at or above FINE (500), so it goes to debug. FINER and FINEST fall to trace.
        int val = record.getLevel().intValue();
        if (val >= Level.SEVERE.intValue())
        {
            logger.error(message, record.getThrown());
        }
        else if (val >= Level.WARNING.intValue())
        {
            logger.warn(message, record.getThrown());
        }
        else if (val >= Level.INFO.intValue())
        {
            logger.info(message, record.getThrown());
        }
        else if (val >= Level.FINE.intValue())
        {
            logger.debug(message, record.getThrown());
        }
        else // FINER, FINEST, ALL
        {
            logger.trace(message, record.getThrown());
        }
    }
}
